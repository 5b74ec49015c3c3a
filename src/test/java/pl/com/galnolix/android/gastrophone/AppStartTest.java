/*
 * Starts the GastroPhone application under Robolectric and checks that it registers itself as the
 * singleton and builds a default POS connection with one server on port 6780. It then creates and
 * sets up MainActivity, and checks the toolbar title, that the forwarding switch is off, and the
 * Android and app version labels.
 */
package pl.com.galnolix.android.gastrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.galnolix.android.gastrophone.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsConnectionAndShowsMainScreen() {
        TAppGastroPhone app = (TAppGastroPhone) RuntimeEnvironment.getApplication();
        assertSame(app, TAppGastroPhone.getInstance());
        // No POS configured yet: one server with the defaults.
        assertEquals(1, app.getPosConnection().getServers().size());
        assertEquals(6780, app.getPosConnection().getServers().get(0).getPort());

        // Try-with-resources closes the controller when the checks end, even if one fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals("GastroPhone", toolbar.getTitle().toString());
            Switch forwarding = activity.findViewById(R.id.switch1);
            assertFalse(forwarding.isChecked());
            assertEquals("Wersja Androida: 15",
                ((TextView) activity.findViewById(R.id.main_tvAndroidVersion)).getText().toString());
            assertEquals("Wersja aplikacji: 1.0",
                ((TextView) activity.findViewById(R.id.main_tvAppVersion)).getText().toString());
        }
    }
}
