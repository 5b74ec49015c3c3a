/*
 * Application base that adds a shared MaterialConfirmDialogs and a DeviceIdentity built from it,
 * and leaves activity attachment and theme choice to subclasses. Because getStorage is overridden,
 * BaseApplication.getSerialNumber reads license entries through this DeviceIdentity rather than
 * the base one.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;

import pl.com.galnolix.android.serial.DeviceIdentity;

abstract public class ActivityApplication extends BaseApplication {
    final static protected ConfirmDialogs appSettings = new MaterialConfirmDialogs();
    /**
     * BaseApplication's static fields are initialised before this class's, so the inherited logger
     * is already set here.
     */
    protected static DeviceIdentity storageHelper = new DeviceIdentity(logger, appSettings);

    public static ActivityApplication getApp() {
        // Throws ClassCastException if the running application is not an ActivityApplication.
        return (ActivityApplication) getInstance();
    }

    /**
     * Dostęp do właściwości aplikacji
     *
     * @return - wspólny obiekt ConfirmDialogs
     */
    public static ConfirmDialogs getSettings() {
        return appSettings;
    }

    public abstract void attachActivity(final Activity activity);

    public abstract int getThemeResId();

    @Override
    public DeviceIdentity getStorage() {
        return storageHelper;
    }
}
