package pl.com.galnolix.utilities.imagemanagement;

/**
 * Interface for images access. Images are stored locally and remote.
 * @param <T> - data type used to store image identifiers (e.g. String)
 * @param <K> - type representing image/e.g. BufferedImage of Bitmap
 */
public interface IImageManager<T,K> {
    /**
     * When required is set, a missing image gives null instead of a substitute image.
     */
    K getImage(T id, boolean required);
    T addImage(K image, T id, boolean toLocalStorage);
    T addTempImage(K image, T id);
    void clearTempImages();
    void removeImage(T id);
    void changeImageId(T oldId, T newId);
    T[] getIds();
    void setGroup(String groupId);
    String[] getGroups();
    void flush();
}
