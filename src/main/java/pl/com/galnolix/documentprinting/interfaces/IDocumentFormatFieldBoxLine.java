/*
 * Box-line field adds an untyped size and integer line thickness.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldBoxLine extends IDocumentFormatFieldBase {

    Object getSize();

    int getThickness();
}
