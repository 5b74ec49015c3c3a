/*
 * Text field with an untyped font, an integer width and left, centre or right justification.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldText extends IDocumentFormatFieldBase {

    public static enum EDocFormatTextJustify {Left, Center, Right};

    Object getFont();

    int getWidth();

    EDocFormatTextJustify getJustify();

}
