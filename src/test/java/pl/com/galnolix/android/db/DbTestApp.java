package pl.com.galnolix.android.db;

import android.app.Activity;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.backup.FileEntry;

/**
 * Test host for the POS database: the application the receipt classes reach through
 * TApp.getInstance() (database time, event journal, strings, raw formats), shared by the tests of
 * the classes that reach TApp. A test that needs the database sets it.
 */
public class DbTestApp extends TApp {

    static IDatabase db;

    @Override public void initialize(Activity activity) { }
    @Override public void dispose() { }
    @Override public IDatabase getDb() { return db; }
    @Override public String getAppSerialName() { return "AndroPos"; }
    @Override public void attachActivity(Activity activity) { }
    @Override public int getThemeResId() { return android.R.style.Theme_DeviceDefault; }
    @Override protected int[] getPreferenceXmlIds() { return new int[0]; }
    @Override public String getAppName() { return "PosDbTest"; }
    @Override public int getAppVersion() { return 0; }
    @Override public int getDataVersion() { return 0; }
    @Override public FileEntry[] getFileEntries() { return new FileEntry[0]; }
}
