/*
 * Completes pending file replacements: for each listed entry, a sibling file carrying a ".tmp"
 * extension, if present, is renamed over the entry's file. reloadFiles keeps the directory and
 * entries in static fields and logs each outcome through a logger prefixed "BKP". Constructing it
 * also runs the ServerSettings constructor.
 */
package pl.com.galnolix.android.backup;

import java.io.File;
import java.util.logging.Level;

import pl.com.galnolix.android.dialog.ConfirmDialogs;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;

public class ArchiveFileReloader extends ServerSettings implements FileReloadListener {
    private static Logger logger;
    private static String backupDir;
    private static String reloadDir;
    private static String archiveLogPath;

    private static ConfirmDialogs appSettingsRef;
    private static FileEntry[] fileEntries;
    private static String cachedPathG;
    private static String cachedPathH;
    private static String cachedPathI;
    private boolean updated = false;

    public ArchiveFileReloader(Logger logger, ConfirmDialogs appSettings) {
        super();

        setLogger(logger);

        appSettingsRef = appSettings;
    }

    // Absolute names are used as they are, relative ones are resolved against the data directory
    private File resolveFile(String source) {
        return source.startsWith("/") ? new File(source) : new File(reloadDir, source);
    }

    // Replaces the file extension with ".tmp"
    private String buildTempName(String source) {
        // The pattern cannot cross a "/", so only a dot in the last path segment counts as an
        // extension: "prices.db" becomes "prices.tmp", while "cfg.d/items" has no match and
        // becomes "cfg.d/items.tmp".
        return source.replaceFirst("[.][^./]+$", "") + ".tmp";
    }

    @Override
    public void reloadFiles(String path, FileEntry[] files) {
        fileEntries = files;
        reloadDir = path;
        archiveLogPath = reloadDir + "/files/archiveLog.zip";

        for (FileEntry fileEntry : fileEntries) {
            final File pomA = resolveFile(fileEntry.fileName);
            final File pomB = resolveFile(buildTempName(fileEntry.fileName));

            // Entries without a pending .tmp file are left untouched.
            if (pomB.exists()) {
                try {
                    // The old file is removed first because File.renameTo can fail when the target
                    // exists on some platforms.
                    if (pomA.exists()) {
                        pomA.delete();
                    }

                    // On a failed rename the .tmp file stays where it is and the loop moves to the
                    // next entry.
                    if (!pomB.renameTo(pomA)) {
                        logger.log(Level.SEVERE, "Błąd przeładowania pliku: " + pomB.getPath());
                        continue;
                    }
                    logger.log(Level.WARNING, "Przeładowanie pliku: " + pomB.getPath());

                    updated = true;
                } catch (Exception e) {
                }
            }
        }
    }

    public void setLogger(Logger logger) {
        this.logger = LoggerFactory.createPrefixedLogger("BKP", logger);
    }
}
