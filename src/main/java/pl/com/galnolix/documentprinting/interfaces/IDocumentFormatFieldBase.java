/*
 * Common contract for every field placed in a document format section: its kind, the corner it
 * anchors to, position, colour and dynamic data reference name.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldBase {

    public static enum EDocFieldAnchorType {
        atLeftTop, atRightTop, atLeftBottom, atRightBottom
    }

    public static enum EDocFormatFieldType {
        ftStaticText, ftDynamicText, ftBoxLine, ftLine, ftImage, ftImageDynamic,
        ftCopyName, ftPageNo, ftPageCount, ftBarcode
    }

   EDocFormatFieldType getType();

   EDocFieldAnchorType getAnchor();

   Object getPosition();

   Object getColor();

   String getFieldDynamicReference();
}
