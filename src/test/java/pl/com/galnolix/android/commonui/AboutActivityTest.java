/*
 * Robolectric tests, run under the POS test application, of the about screen and the serial port
 * preference. The first test fixes the package install time, starts AboutActivity and reads its
 * text views. The second builds a preference screen in PreferencesActivity, works the port dialog
 * and reads the port string that ends up in the application's shared preferences.
 */
package pl.com.galnolix.android.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.com.galnolix.android.application.PreferencesActivity;
import pl.com.galnolix.android.application.TAppPosDependentTest;
import pl.com.galnolix.android.serialport.TSerialPortNative;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * AboutActivity shows the POS program's versions, serial and licence date; the serial port
 * preference picks a port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TAppPosDependentTest.PosApp.class)
public class AboutActivityTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionsSerialAndTheTrialLicenceDate() {
        TAppPosDependentTest.PosApp app = (TAppPosDependentTest.PosApp) RuntimeEnvironment.getApplication();
        // Not activated: the trial runs 30 days from installation.
        Calendar installed = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, which set() below leaves alone, so the
        // install time is exactly 10:15:00.000.
        installed.clear();
        installed.set(2025, Calendar.JUNE, 1, 10, 15);
        // The install time goes into Robolectric's package info before the activity is built, so
        // the dates shown after setup come from it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = installed.getTimeInMillis();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(android.os.Build.VERSION.RELEASE, text(about, R.id.about_tvAndroidVersion));
        assertEquals("1.0", text(about, R.id.about_tvAppVersion));
        assertEquals("DEMO", text(about, R.id.about_tvAppSerialNo));
        // The trial end is the install time plus 30 days: 2025-06-01 10:15 plus 30 days is
        // 2025-07-01 10:15, because June has 30 days.
        assertEquals("2025-07-01 10:15", text(about, R.id.about_tvAppDemoDate));
        assertEquals("2025-06-01 10:15", text(about, R.id.about_tvAppInstallDate));
        // Only the "ID: " prefix is checked here; the rest of the text is not compared.
        assertTrue(text(about, R.id.about_tvDeviceID).startsWith("ID: "));
    }

    /**
     * The JNI library libserial_port.so behind TSerialPortNative is not in the tree (it is built
     * for Android devices only); its loading is skipped so the port list reads /proc/tty/drivers.
     */
    @Implements(TSerialPortNative.class)
    public static class NoJniSerialPortNative {
        /**
         * This empty method takes the place of TSerialPortNative's static initializer, so none of
         * that class's own static setup runs.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Test
    @Config(shadows = NoJniSerialPortNative.class, instrumentedPackages = "pl.com.galnolix.android.serialport")
    public void serialPortPreferencePicksATcpPort() {
        TAppPosDependentTest.PosApp app = (TAppPosDependentTest.PosApp) RuntimeEnvironment.getApplication();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // A fresh screen holds just the port preference, so its row is item 0 in the list view
        // clicked below.
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        activity.setPreferenceScreen(screen);
        SerialPortPreference port = new SerialPortPreference(activity, Robolectric.buildAttributeSet().build());
        port.setKey("Printer.Port");
        port.setDefaultValue("Native:ttyS0");
        screen.addPreference(port);
        // Idling the main looper lets the list view show the new preference before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking row 0 opens the preference's dialog, and getDialog returns that dialog once the
        // looper has run.
        shadowOf(activity.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) port.getDialog();
        ((Spinner) dialog.findViewById(R.id.lt_portsel_spPortClass)).setSelection(5); // TCP/IP
        // Idling lets any selection handler of the spinner run before the port name is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.lt_portsel_etPortName)).setText("127.0.0.1:9100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The host:port text comes back with the TCPIP class prefix, and its colon becomes a
        // semicolon.
        assertEquals("TCPIP:127.0.0.1;9100", app.getSharedPreferences().getString("Printer.Port", null));
    }
}
