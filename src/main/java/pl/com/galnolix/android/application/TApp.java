/*
 * Abstract application base that, in onCreate, builds shared services: a file-backed event
 * journal, an alert UI, and a config parameter controller over the shared preferences. Most other
 * methods are thin pass-throughs to the base class's preference, device, SDK, serial and license
 * queries. Subclasses supply initialize, dispose, the database and the serial name.
 * initAndCheckSerialisation and initBackup build their helpers from the static journal and alert
 * UI, so they must run after onCreate.
 */
package pl.com.galnolix.android.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.logging.Level;

import pl.com.galnolix.android.backup.IAppBackup;
import pl.com.galnolix.android.backup.TAppBackupGalnolix;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.dialog.ActivityApplication;
import pl.com.galnolix.android.dialog.BaseApplication;
import pl.com.galnolix.android.serialization.TAppSerialization;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Baza aplikacji POS: dziennik zdarzeń, okienka komunikatów, parametry konfiguracyjne,
 * rejestracja i kopia zapasowa. Wersje, numer seryjny, data ważności licencji, logo i tło
 * pochodzą z ActivityApplication/BaseApplication.
 */
public abstract class TApp extends ActivityApplication {

    /**
     * Static, so one journal and one alert UI serve the whole process. Both stay null until
     * onCreate assigns them.
     */
    private static IEventJournal eventJournal;
    private static IAlertUI alertUI;

    private TConfigParamController configParamController;
    protected TAppSerialization serialization;
    protected IAppBackup backup;

    public TApp() {
        super();
    }

    /**
     * Throws ClassCastException if the registered base instance is not a TApp subclass.
     */
    public static TApp getInstance() {
        return (TApp) BaseApplication.getInstance();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static IEventJournal getEventJournal() {
        return eventJournal;
    }

    public static IAlertUI getAlertUI() {
        return alertUI;
    }

    @Override
    public void onCreate() {
        // Base setup runs first, since the lines below use getFilesDir, getAppName and
        // getSharedPreferences.
        super.onCreate();

        // dziennik zdarzeń w katalogu files/log aplikacji
        final File logDir = new File(getFilesDir(), "log");
        // The mkdirs result is ignored, so an existing directory is fine. For an app named Demo,
        // the journal file is <filesDir>/log/Demo.log, logging at INFO and above.
        logDir.mkdirs();
        eventJournal = EventJournalFactory.createFileEventJournal(new File(logDir, getAppName() + ".log").getAbsolutePath(), Level.INFO);
        alertUI = new TAlertUI();
        // The controller keeps the preferences object fetched here; later calls to
        // getConfigParamController return this same instance.
        configParamController = new TConfigParamController(getSharedPreferences());
    }

    /** Inicjalizacja programu po uruchomieniu pierwszej aktywności. */
    public abstract void initialize(Activity activity);

    /** Zwolnienie zasobów programu. */
    public abstract void dispose();

    public abstract IDatabase getDb();

    /** Nazwa modułu w rejestracji aplikacji, np. "AndroPos". */
    public abstract String getAppSerialName();

    public SharedPreferences getSharedPreferences() {
        return getPreferences();
    }

    public TConfigParamController getConfigParamController() {
        return configParamController;
    }

    public ISIngleSectionConfigParams getSingleSectionConfigParams(String sectionName) {
        // Builds a new section view on every call, with no caching, so two calls for one section
        // give two objects over the same preferences.
        return new TSingleSectionConfigParams(getSharedPreferences(), sectionName);
    }

    public int[] getPreferenceResources() {
        return getPreferenceXmlIds();
    }

    public boolean isK17() {
        return getDeviceType().isNextFamily();
    }

    public boolean checkApiVersion(int version) {
        return isSdkAtLeast(version);
    }

    // BaseApplication's getDataVersion and getAppVersion hold the logo and background drawable
    // ids, as AboutAppActivity and TAppGastroPhone use them.
    public int getAppLogoResource() {
        return getDataVersion();
    }

    public int getAppBackgroundResource() {
        return getAppVersion();
    }

    public String getSerialNo() {
        return getSerialNumber();
    }

    public IDateTime getSerialValidDate() {
        // The license date goes to epoch milliseconds and then into the project's date-time type.
        return TDateTimeFactory.createDateTime(getLicenseInfo().toDate().getTime());
    }

    public TAppSerialization getSerialization() {
        return serialization;
    }

    protected void initAndCheckSerialisation(Activity activity, String appName, String serialName) {
        // Needs the static journal and alert UI to exist. Initialization comes before the check,
        // and a second call replaces the serialization field.
        serialization = new TAppSerialization(getEventJournal(), getAlertUI());
        serialization.initialize(activity, appName, serialName);
        serialization.checkSerialization();
    }

    protected void initBackup(Activity activity, String appName, String serialNo) {
        // Each call builds a new backup helper and replaces the previous one in the field.
        backup = new TAppBackupGalnolix(getEventJournal(), getAlertUI());
        backup.initialize(activity, appName, serialNo);
    }
}
