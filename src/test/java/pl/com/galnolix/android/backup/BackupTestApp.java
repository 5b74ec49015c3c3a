package pl.com.galnolix.android.backup;

import android.app.Activity;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.IDatabase;

/**
 * Test host: a POS application on TApp, which the backup and the store chain client reach through
 * TApp.getInstance() and TApp.getContext(). Nothing POS-specific is needed.
 */
public class BackupTestApp extends TApp {
    @Override public void initialize(Activity activity) { }
    @Override public void dispose() { }
    @Override public IDatabase getDb() { return null; }
    @Override public String getAppSerialName() { return "GastroPhone"; }
    @Override public void attachActivity(Activity activity) { }
    @Override public int getThemeResId() { return android.R.style.Theme_DeviceDefault; }
    @Override protected int[] getPreferenceXmlIds() { return new int[0]; }
    @Override public String getAppName() { return "GastroPhone"; }
    @Override public int getAppVersion() { return 0; }
    @Override public int getDataVersion() { return 0; }
    @Override public FileEntry[] getFileEntries() { return new FileEntry[0]; }
}
