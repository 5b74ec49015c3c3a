package pl.com.galnolix.android.documentprinting.devices;

import android.app.Activity;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.backup.FileEntry;
import pl.com.galnolix.android.db.IDatabase;

/**
 * Test host for printing: the POS application the printers reach through TApp (context, strings,
 * raw formats, event journal). Printing needs no database.
 */
public class PrintTestApp extends TApp {
    @Override public void initialize(Activity activity) { }
    @Override public void dispose() { }
    @Override public IDatabase getDb() { return null; }
    @Override public String getAppSerialName() { return "AndroPos"; }
    @Override public void attachActivity(Activity activity) { }
    @Override public int getThemeResId() { return android.R.style.Theme_DeviceDefault; }
    @Override protected int[] getPreferenceXmlIds() { return new int[0]; }
    @Override public String getAppName() { return "PrintTest"; }
    @Override public int getAppVersion() { return 0; }
    @Override public int getDataVersion() { return 0; }
    @Override public FileEntry[] getFileEntries() { return new FileEntry[0]; }
}
