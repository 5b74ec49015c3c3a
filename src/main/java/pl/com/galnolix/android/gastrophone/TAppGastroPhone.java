/*
 * Application object that holds the shared logger, preferences and PosConnection, and switches
 * call forwarding on and off. onCreate publishes the instance, loads preferences, builds the
 * PosConnection, restores the running flag and starts an ANR watchdog. activate and deactivate
 * enable or disable the CallReceiver component, persist the running flag and show or hide the
 * running notification. Other classes reach this state through getInstance.
 */
package pl.com.galnolix.android.gastrophone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.util.logging.Level;

import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;

public final class TAppGastroPhone extends GastroPhoneBase {
    private static final Logger logger     = LoggerFactory.createConsoleLogger();
    /**
     * Set in onCreate; getInstance returns null and getAppContext throws before then.
     */
    private static TAppGastroPhone instance = null;
    private SharedPreferences prefs;
    private PosConnection posConnection = null;

    /**
     * Copy of the IsRunning preference, restored in onCreate and kept in step by saveRunning.
     */
    private boolean running = false;

    /**
     * Empty callback for the OK button in attachActivity.
     */
    private static void onDialogClicked(DialogInterface dialog, int which) {

    }

    /**
     * Logs the ANR at SEVERE through the shared logger and also prints its stack trace.
     */
    private static void logAnrError(ANRError error) {
        getLogger().log(Level.SEVERE, "Application Not Responding (ANR)", error);
        error.printStackTrace();
    }

    /**
     * apply writes asynchronously, so the field is set first and isRunning reflects the change at
     * once.
     */
    private void saveRunning(boolean value) {
        running = value;

        SharedPreferences.Editor prefs = this.prefs.edit();
        prefs.putBoolean("IsRunning", value);
        prefs.apply();
    }

    public static TAppGastroPhone getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public void attachActivity(Activity activity) {
        new com.b.a.d(activity)
            .a((CharSequence) "Licenses")
            .b("Notices for files:")
            .b(new com.b.a.a_2(
                "Android Support Libraries",
                "https://developer.android.com/topic/libraries/support-library/index.html",
                com.b.a.b.a
            ))
            .b(new com.b.a.a_2(
                "Licenser",
                "https://github.com/marcoscgdev/Licenser",
                com.b.a.b.b
            ))
            .b(new com.b.a.a_2(
                "ANR-WatchDog",
                "https://github.com/SalomonBrys/ANR-WatchDog",
                com.b.a.b.b
            ))
            .a(android.R.string.ok, (dialog, which) -> {
                onDialogClicked(dialog, which);
            })
            .b();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed after super.attachBaseContext, which sets the base context that MultiDex
        // needs.
        MultiDex.install(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public int getAppVersion() {
        return R.drawable.app_background;
    }

    @Override
    public int getDataVersion() {
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first because getAppContext and PosConnection's preference loading both go
        // through the instance.
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        initPosConnection();
        running = prefs.getBoolean("IsRunning", false);

        // Reports when the main thread stays blocked for 6000 ms, and only the main thread's stack
        // is included.
        final ANRWatchDog anrLogger = new ANRWatchDog(6000);
        anrLogger.setANRListener(TAppGastroPhone::logAnrError);
        anrLogger.setReportMainThreadOnly();
        anrLogger.start();
    }

    @Override
    public int getThemeResId() {
        return R.color.colorPrimaryDark;
    }

    /**
     * Replaces the PosConnection, which rereads the server list from preferences.
     */
    public void initPosConnection() {
        posConnection = new PosConnection(
            getLogger(),
            "GastroPhone PosConnection"
        );
    }

    public PosConnection getPosConnection() {
        return posConnection;
    }

    /**
     * Rebuilds PosConnection first so edited server settings apply, then enables CallReceiver so
     * the system delivers call broadcasts to it. The notification follows the
     * posconnection.notification preference, which defaults to on.
     */
    public void activate() {
        initPosConnection();
        getPackageManager().setComponentEnabledSetting(
            new ComponentName(getAppContext(), CallReceiver.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );
        Toast.makeText(getApplicationContext(), "Aktywowano", Toast.LENGTH_LONG).show();
        logger.log(Level.INFO, "Uruchomiono CallReceiver...");
        saveRunning(true);

        if (prefs.getBoolean("posconnection.notification", true)) {
            NotificationHelper.showRunningNotification(getAppContext());
        }
    }

    /**
     * Hides the notification whatever the preference says, so one shown before the preference was
     * turned off is still removed.
     */
    public void deactivate()
    {
        getPackageManager().setComponentEnabledSetting(
            new ComponentName(getAppContext(), CallReceiver.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );
        Toast.makeText(getApplicationContext(), "Zatrzymano", Toast.LENGTH_LONG).show();
        logger.log(Level.INFO, "Zatrzymano CallReceiver...");
        saveRunning(false);
        NotificationHelper.hideRunningNotification(getAppContext());
    }

    public boolean isRunning() {
        return running;
    }
}
