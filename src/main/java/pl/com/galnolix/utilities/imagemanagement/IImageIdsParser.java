package pl.com.galnolix.utilities.imagemanagement;

import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Interface for images identifiers management
 */
public interface IImageIdsParser {

    /**
     * Parses string with all identifiers
     *
     * @param content - string with all identifiers
     * @throws EImageIOException
     */
    void parse(String content) throws EImageIOException;

    /**
     * Gets group related with identifier
     *
     * @param id - image identifier
     * @return group
     * @throws EImageIOException
     */
    String getGroup(String id) throws EImageIOException;

    /**
     * Gets identifier related server's map
     *
     * @param id - image identifier
     * @return map identifier
     */
    String getMapId(String id);

    /**
     * Gets last update date related with identifier
     *
     * @param id - image identifier
     * @return last update date
     * @throws EImageIOException
     */
    IDateTime getLastUpdate(String id) throws EImageIOException;

    /**
     * Gets all identifiers
     *
     * @return all identifiers
     * @throws EImageIOException
     */
    String[] getIds() throws EImageIOException;

    /**
     * Creates identifier
     *
     * @param group - group
     * @param id - identifier
     * @param lastUpdate - last update date
     * @param mapId - map identifier
     * @return identifier
     */
    String createId(String group, String id, String lastUpdate, String mapId);

    /**
     * Creates identifier from all identifiers owned by instance
     *
     * @return identifiers string
     */
    String createImageList();

    /**
     * Checks if identifier is contained in instance storage
     *
     * @param id - identifier
     * @return true if identifier is contained in instance storage, false otherwise
     */
    boolean contains(String id);

    /**
     * Adds identifier to instance
     *
     * @param id - identifier
     * @param group - group
     * @param lastUpdateText - last update date
     * @param mapId -map identifier
     * @throws EImageIOException
     */
    void addId(String id, String group, String lastUpdateText, String mapId) throws EImageIOException;

    /**
     * Removes identifier from group
     *
     * @param id - image identifier
     * @param group - group
     */
    void removeId(String id, String group);

    /**
     * Removes group from instance
     *
     * @param group - group to be removed from instance
     */
    void removeGroup(String group);

    /**
     * Gets image group (group assigned to image parts)
     *
     * @return all groups
     */
    String[] getGroups();

    /**
     * Test if map identifer belongs to group
     *
     * @param mapId - map identifier
     * @param group - group
     * @return true if map identifer belongs to group, false otherwise
     */
    boolean containsMapId(String mapId, String group);

    /**
     * Gets image identifier related to group and map identifier
     *
     * @param mapId - map identifier
     * @param group - group
     * @return image identifier
     */
    String getIdByMapId(String mapId, String group);
}
