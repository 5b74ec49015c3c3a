/*
 * Line field adds an untyped end position and integer thickness.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldLine extends IDocumentFormatFieldBase {

     Object getPositionEnd();

     int getThickness();

}
