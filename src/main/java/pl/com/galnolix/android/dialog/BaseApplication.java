/*
 * Application base that, in onCreate, records the running instance, finishes pending data-file
 * replacements and writes preference defaults from XML resources. The static instance field backs
 * getAppContext and getPreferences, so both need onCreate to have run. Subclasses supply the app
 * name, versions, preference XML ids and the file entries to reload, and may override the device
 * type and timeout. License and serial data come from a DeviceIdentity returned by getStorage.
 */
package pl.com.galnolix.android.dialog;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import java.util.ArrayList;

import pl.com.galnolix.android.backup.ArchiveFileReloader;
import pl.com.galnolix.android.backup.FileEntry;
import pl.com.galnolix.android.backup.FileReloadListener;
import pl.com.galnolix.android.backup.FileReloader;
import pl.com.galnolix.android.hardware.DeviceProfile;
import pl.com.galnolix.android.serial.DeviceIdentity;
import pl.com.galnolix.android.serial.SerialStorage.SerialInfo;
import pl.com.galnolix.android.serial.SerialStorage.SerialKey;
import pl.com.galnolix.datetime.CalendarDate;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;

public abstract class BaseApplication extends Application {
    protected static final ConfirmDialogs settings = new AlertConfirmDialogs();
    protected static Logger logger = LoggerFactory.createConsoleLogger();
    protected static FileReloadListener dataManager;
    private static BaseApplication instance;
    private ArrayList<Object> items = new ArrayList<Object>();

    private Holder holder = null;
    private ArrayList<Service> services = new ArrayList<Service>();
    protected static DeviceIdentity storage = new DeviceIdentity(logger, settings);

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }


    protected abstract int[] getPreferenceXmlIds();

    public abstract String getAppName();

    public abstract int getAppVersion();

    public abstract int getDataVersion();

    public abstract FileEntry[] getFileEntries();

    // Stores the XML default only when the preference has no value yet
    private void applyDefaultPreference(SharedPreferences sharedPreferences, SharedPreferences.Editor editor, final String elementName, final String key, final String defaultValue) {
        if (sharedPreferences.contains(key)) return;

        // Only these three element types store a value; any other preference tag is ignored.
        // Boolean.valueOf yields true only for "true" in any case, so "yes" stores false.
        switch (elementName) {
            case "CheckBoxPreference":
                editor.putBoolean(key, Boolean.valueOf(defaultValue));
                break;
            case "EditTextPreference":
            case "ListPreference":
                editor.putString(key, defaultValue);
                break;
        }
    }

    /**
     * Reads every preference XML and, for each tag that has both a key and a defaultValue
     * attribute, stores the default unless the key already holds a value.
     */
    protected void loadPreferenceDefaults() {
        final SharedPreferences sharedPreferences = getPreferences();
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        try {

            for (int id : getPreferenceXmlIds()) {
                XmlResourceParser parser = getResources().getXml(id);
                try {
                    // The first next() moves past the start of the document to the first real
                    // event.
                    parser.next();
                    int eventType = parser.getEventType();
                    String elementName = "";
                    String key = "";
                    String defaultValue = "";
                    while (eventType != XmlResourceParser.END_DOCUMENT) {
                        if (eventType == XmlResourceParser.START_TAG) {
                            elementName = parser.getName();
                            int count = parser.getAttributeCount();
                            // Cleared for each start tag so attributes from an earlier tag never
                            // pair with this one.
                            key = "";
                            defaultValue = "";
                            for (int i = 0; i < count; i++) {
                                if (parser.getAttributeName(i).equals("key")) {
                                    key = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("defaultValue")) {
                                    defaultValue = parser.getAttributeValue(i);
                                }
                                // Checked after every attribute, so the default is applied as soon
                                // as both are found, whatever their order; a tag with a key but no
                                // defaultValue stores nothing.
                                if ((key.length() != 0) && (defaultValue.length() != 0)) {
                                    applyDefaultPreference(sharedPreferences, editor, elementName, key, defaultValue);
                                    break;
                                }
                            }
                        }

                        eventType = parser.next();
                    }
                } catch (Exception e1) {
                    // A failure in one XML is printed and the loop continues with the next id.
                    e1.printStackTrace();
                } finally {
                    parser.close();
                }
            }
        } finally {
            // Commits whatever was put, even when a parser failed part way.
            editor.commit();
        }
    }

    protected int getTimeout() {
        return 30;
    }

    public CalendarDate getLicenseInfo() {
        // Subclasses change the value passed to computeExpiryDate by overriding getTimeout.
        return storage.computeExpiryDate(getAppContext(), getPackageName(), getTimeout());
    }

    public DeviceProfile getDeviceType() {
        return new DeviceProfile(DeviceProfile.PosModel.Common);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // ArchiveFileReloader is chosen only when the app name is exactly "AndroPos" and the
        // device type reports the Next family; every other case gets FileReloader. Both share the
        // AlertConfirmDialogs instance.
        dataManager = getAppName().equals("AndroPos") && getDeviceType().isNextFamily() ? new ArchiveFileReloader(logger, settings) : new FileReloader(logger, settings);
        // Runs before loadPreferenceDefaults, so file replacements in the data directory finish
        // first.
        dataManager.reloadFiles(getApplicationInfo().dataDir, getFileEntries());

        loadPreferenceDefaults();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public boolean isSdkAtLeast(int version) {
        return android.os.Build.VERSION.SDK_INT >= version;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        if (android.os.Build.VERSION.SDK_INT < 21) {
            // Below API 21 the runtime cannot load several dex files itself, so MultiDex installs
            // them here.
            MultiDex.install(this);
        }
    }

    public DeviceIdentity getStorage() {
        return storage;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    public String getSerialNumber() {
        // Sunmi, SunmiPortrait and K2Pay devices read the SerialElzab entry; all other models read
        // Serial.
        final SerialKey serialKey = getDeviceType().getModel().isOneOf(DeviceProfile.PosModel.Sunmi, DeviceProfile.PosModel.SunmiPortrait, DeviceProfile.PosModel.K2Pay) ? SerialKey.SerialElzab : SerialKey.Serial;
        final SerialInfo serialInfo = getInstance().getStorage().fetchLicenseEntry(serialKey, "SerialNo");

        // With no stored entry the app reports "DEMO".
        return serialInfo == null ? "DEMO" : serialInfo.getValue();
    }
}
