/*
 * Callback handed a directory and the entries whose files should be reloaded from it.
 */
package pl.com.galnolix.android.backup;

public interface FileReloadListener {
    void reloadFiles(String dir, FileEntry[] files);
}
