/*
 * Robolectric test that starts PreferencesActivity with one preference screen set on the test
 * application, taps the notification check box and checks that the stored value flips and the
 * activity reports a change.
 */
package pl.com.galnolix.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.utilitiesandroid.R;

/** PreferencesActivity shows the preference screens the program gives it and reports a change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TAppPosDependentTest.PosApp.class)
public class PreferencesActivityTest {

    @Test
    public void showsTheGivenScreenAndReportsAChange() {
        TAppPosDependentTest.PosApp app = (TAppPosDependentTest.PosApp) RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the screen list is in place when the activity
        // starts.
        app.preferenceXmlIds = new int[] { R.xml.preferences };

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertNotNull(activity.findPreference("posconnection.instances"));
        CheckBoxPreference notification = (CheckBoxPreference) activity.findPreference("posconnection.notification");
        // No change is reported before any user action.
        assertFalse(activity.getIsPrefsChanged());

        boolean before = notification.isChecked();
        // Drains pending main-looper tasks before the click and again after it, so the click and
        // its effects run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getListView()).performItemClick(1); // the user taps the check box row
        shadowOf(Looper.getMainLooper()).idle();

        // The default passed is before, so this passes only when the key was stored and flipped.
        assertEquals(!before, app.getSharedPreferences().getBoolean("posconnection.notification", before));

        assertTrue(activity.getIsPrefsChanged());
    }
}
