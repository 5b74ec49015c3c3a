package pl.com.galnolix.utilities.imagemanagement;

/**
 * Interface for data access to binaries storage
 *
 * @param <T> - type used to store binaries identifiers (e.g. String)
 * @param <K> - type that represents image binaries
 */
public interface IImageIO<T, K> {

    /**
     * Loads image by identifier
     *
     * @param id - image identifier
     * @return image
     * @throws EImageIOException
     */
    K load(T id) throws EImageIOException;

    /**
     * Saves image with given identifier
     *
     * @param id - image identifier
     * @param image - image
     * @return saved image identifier
     * @throws EImageIOException
     */
    T save(T id, K image) throws EImageIOException;

    /**
     * Removes image with given identifier
     *
     * @param id - image identifier
     * @throws EImageIOException
     */
    void remove(T id) throws EImageIOException;

    /**
     * Updates identifier for data with given identifier
     *
     * @param oldId - old identifier
     * @param newId - new identifier
     * @throws EImageIOException
     */
    void changeId(T oldId, T newId) throws EImageIOException;

    /**
     * Gets all identifiers
     *
     * @return all identifiers
     * @throws EImageIOException
     */
    T[] getIds() throws EImageIOException;

    /**
     * Sets current group
     *
     * @param group - group to be associated with new identifiers
     */
    void setGroup(String group);

    /**
     * Gets all groups
     *
     * @return all groups
     */
    String[] getGroups();
}
