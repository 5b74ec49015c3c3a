/*
 * Supplies fixed application identity: a placeholder serial number, the display name, and empty
 * preference-XML and file-entry lists.
 */
package pl.com.galnolix.android.gastrophone;

import pl.com.galnolix.android.backup.FileEntry;
import pl.com.galnolix.android.dialog.ActivityApplication;

abstract class GastroPhoneBase extends ActivityApplication {
    @Override
    public String getSerialNumber() {
        return "NoSerial";
    }

    @Override
    protected int[] getPreferenceXmlIds() {
        return new int[0];
    }

    @Override
    public String getAppName() {
        return "GastroPhone";
    }

    @Override
    public FileEntry[] getFileEntries() {
        return new FileEntry[0];
    }
}
