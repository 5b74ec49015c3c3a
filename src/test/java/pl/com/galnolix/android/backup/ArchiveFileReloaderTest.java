/*
 * Places a file and a ".tmp" copy beside it in a temporary folder, names the file by its absolute
 * path in a FileEntry, and calls reloadFiles with the temporary root as base directory. Afterwards
 * the file must hold the copy's text and the copy must be gone.
 */
package pl.com.galnolix.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.galnolix.logging.LoggerFactory;

/**
 * At start the reloader swaps each pending .tmp copy in over its file.
 */
public class ArchiveFileReloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anAbsoluteNameWithoutExtensionTakesTheCopyBesideIt() throws Exception {
        // Nested folders shaped like an app's files directory, below the root that is passed as
        // base directory.
        File dir = tmp.newFolder("pl.com.galnolix.pos", "files");
        File settings = new File(dir, "settings");
        Files.write(settings.toPath(), "stare".getBytes(StandardCharsets.UTF_8));
        File copy = new File(dir, "settings.tmp");
        Files.write(copy.toPath(), "nowe".getBytes(StandardCharsets.UTF_8));
        FileEntry entry = new FileEntry();
        // An absolute name with no extension; the copy used is this name plus ".tmp" in the same
        // folder.
        entry.fileName = settings.getAbsolutePath();

        new ArchiveFileReloader(LoggerFactory.createConsoleLogger(), null)
            .reloadFiles(tmp.getRoot().getAbsolutePath(), new FileEntry[] {entry});

        assertEquals("nowe", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        assertFalse(copy.exists());
    }
}
