/*
 * Boots the application class named in @Config under Robolectric and checks how it starts. That
 * class is a POS program whose SQLite helper creates a Pos table with numbers 1 and 3, and whose
 * initializeAbstract reads a printer port and writes a start entry to the journal. Each test first
 * calls start, which stores a POS number in shared preferences and a printer port in the config
 * controller, then calls initialize with a live activity. finish then pumps the main looper until
 * the base class reports that initialization has ended, and returns the text of any alert it
 * closed. One test checks the selected row, the port and the journal; the other checks that an
 * unknown number stops the start before initializeAbstract runs.
 */
package pl.com.galnolix.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.com.galnolix.android.backup.FileEntry;
import pl.com.galnolix.progress.ProgressListener;

/**
 * A POS program built on TAppPosDependent starts and initializes: its configuration through
 * TConfigParamController, the event journal, the database through its SQLite helper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TAppPosDependentTest.PosApp.class)
public class TAppPosDependentTest {

    /** The POS program's part: a database with POS numbers 1 and 3, and a printer setting. */
    public static class PosApp extends TAppPosDependent {
        /**
         * Stays null until initializeAbstract runs, which the failing-start test relies on;
         * volatile because the initialization worker writes it and the test thread reads it.
         */
        volatile String printerPort;

        @Override
        protected SQLiteOpenHelper getOpenHelper(Context context, ProgressListener progressListener) {
            // A null database name gives an in-memory database, so each run starts empty and
            // onCreate fills it; version 1 never changes, so onUpgrade has nothing to do.
            return new SQLiteOpenHelper(context, null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // PosId is assigned in insertion order, so number 1 gets PosId 1 and number 3
                    // gets PosId 2; the first test expects getPosId() to be 2 for number 3.
                    db.execSQL("CREATE TABLE Pos (PosId INTEGER PRIMARY KEY AUTOINCREMENT, Number INTEGER, Name TEXT, Type INTEGER DEFAULT 0, IsActive INTEGER DEFAULT 1)");
                    // Only numbers 1 and 3 exist, so any other number, such as 5, is rejected, and
                    // the error lists exactly "1, 3"; Type and IsActive take their defaults 0 and
                    // 1.
                    db.execSQL("INSERT INTO Pos (Number, Name) VALUES (1, 'Kasa 1'), (3, 'Kasa 3')");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        @Override
        protected void initializeAbstract(ProgressListener progressListener, Activity activity) {
            // "COM1" is returned only when no Printer/Port parameter is stored; start writes one
            // before initialize, so the test expects the TCPIP value instead.
            printerPort = getConfigParamController().readParamAsStringWithDefault("Printer", "Port", "COM1");
            // The first test searches the journal file for this text with POS number 3.
            getEventJournal().logEvent(Level.INFO, "Start kasy " + getPosNo());
        }

        // DeviceIdentity's licence store (its licenseClient) is set nowhere in the code, so the
        // base getSerialNumber can't read it; the serial is supplied here as GastroPhone does.
        @Override public String getSerialNumber() { return "DEMO"; }
        @Override public String getAppSerialName() { return "AndroPos"; }
        @Override public void attachActivity(Activity activity) { }
        @Override public int getThemeResId() { return android.R.style.Theme_DeviceDefault; }
        /** The preference screens the program gives PreferencesActivity. */
        public int[] preferenceXmlIds = new int[0];
        @Override protected int[] getPreferenceXmlIds() { return preferenceXmlIds; }
        @Override public String getAppName() { return "PosApp"; }
        @Override public int getAppVersion() { return 0; }
        @Override public int getDataVersion() { return 0; }
        @Override public FileEntry[] getFileEntries() { return new FileEntry[0]; }
    }

    /**
     * initialize returns before the worker has finished, so every caller must follow this with
     * finish before asserting anything.
     */
    private PosApp start(String posNo) throws Exception {
        PosApp app = (PosApp) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the POS number is stored before initialize reads it.
        app.getSharedPreferences().edit().putString("pl.com.galnolix.android.androbiller.posNo", posNo).commit();
        app.getConfigParamController().writeParamAsString("Printer", "Port", "TCPIP:127.0.0.1;9100");
        // The written port is committed before initialize, so initializeAbstract reads it back
        // rather than its default.
        app.getConfigParamController().commit();
        // setup drives the activity to its resumed state, so dialogs shown during initialization
        // have a window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.initialize(activity);
        return app;
    }

    /** Runs the UI thread until the worker's initialization ends, answering an error dialog with OK. */
    private String finish(PosApp app) {
        String error = null;
        // A 20-second limit keeps a stuck initialization from looping forever; the assertions then
        // report the state it reached.
        long end = System.currentTimeMillis() + 20000;
        while (!app.isInitializationFinished() && System.currentTimeMillis() < end) {
            // Runs the tasks that the worker has posted to the main thread, which is where its
            // dialogs appear and its results are handled.
            shadowOf(Looper.getMainLooper()).idle();
            // ProgressDialog is itself an AlertDialog, so it is excluded; only a showing alert is
            // answered, never the progress window.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    && ShadowDialog.getLatestDialog().isShowing()) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                error = shadowOf(dialog).getMessage().toString();
                // Pressing OK lets the base class go on and mark initialization finished; only the
                // message of the last alert is kept.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.yield();
        }
        // A final idle runs whatever was posted after the finished flag was set, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return error;
    }

    @Test
    public void posApplicationStartsAndInitializes() throws Exception {
        PosApp app = start("3");
        String error = finish(app);

        // The alert text is the assertion message, so a failed start shows why.
        assertTrue(error, app.isInitialized());
        assertEquals(2, app.getPosId());
        // Both inserted rows must come back from the database layer.
        assertEquals(2, app.getDb().getPosList().getCount());
        assertEquals("TCPIP:127.0.0.1;9100", app.printerPort);
        // Reads the whole journal as UTF-8 from the log folder under the app's files directory.
        String journal = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/PosApp.log").toPath()), "UTF-8");
        assertTrue(journal, journal.contains("Start kasy 3"));
    }

    @Test
    public void posNumberMissingFromTheDatabaseStopsInitializationAndListsTheNumbers() throws Exception {
        // Number 5 is not in the Pos table.
        PosApp app = start("5");
        String error = finish(app);

        assertTrue(app.isInitializationFinished());
        assertFalse(app.isInitialized());
        assertTrue(error, error.contains("Nieprawidłowy numer kasy: 5. Dostępne numery kas: 1, 3."));
        // Null here shows that initializeAbstract never ran after the number was rejected.
        assertEquals(null, app.printerPort);
    }
}
