/*
 * Names two configuration parameters as enum constants.
 */
package pl.com.galnolix.pos72db;

public class TDbLibConfigTable {

    public enum Param {
        resourcesUrl,
        incompletedImportedGraphicsForRule
    }

}
