/*
 * Names one file to reload; toString returns that name, or null if unset.
 */
package pl.com.galnolix.android.backup;

public class FileEntry {
    public String fileName;

    @Override
    public String toString() {
        return fileName;
    }
}
