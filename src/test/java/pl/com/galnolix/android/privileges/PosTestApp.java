package pl.com.galnolix.android.privileges;

import android.app.Activity;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.backup.FileEntry;
import pl.com.galnolix.android.db.IDatabase;

/**
 * Test host: the POS application that the privilege and SQLite classes reach through
 * TApp.getContext(), TApp.getInstance() and TApp.getAlertUI(). Nothing POS-specific is needed.
 */
public class PosTestApp extends TApp {
    @Override public void initialize(Activity activity) { }
    @Override public void dispose() { }
    @Override public IDatabase getDb() { return null; }
    @Override public String getAppSerialName() { return "AndroPos"; }
    @Override public void attachActivity(Activity activity) { }
    @Override public int getThemeResId() { return android.R.style.Theme_DeviceDefault; }
    @Override protected int[] getPreferenceXmlIds() { return new int[0]; }
    @Override public String getAppName() { return "PosTest"; }
    @Override public int getAppVersion() { return 0; }
    @Override public int getDataVersion() { return 0; }
    @Override public FileEntry[] getFileEntries() { return new FileEntry[0]; }
}
