/*
 * Image field extends the dynamic image contract with file name and image.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldImage extends IDocumentFormatFieldImageDynamic {

  String getFileName();

  Object getImage();
}
