/*
 * Runs as a single Robolectric test that prints its result instead of asserting anything. start
 * brings up a PosServerStandIn, points POS 1 at it and rebuilds the connection, then screen walks
 * the MainActivity window depth-first through dump.
 */
package pl.com.galnolix.android.gastrophone;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.galnolix.android.gastrophone.ui.MainActivity;
import pl.com.galnolix.standin.posserver.PosServerStandIn;

/**
 * The README's start command: Robolectric starts the real TAppGastroPhone and MainActivity, and this
 * prints what the screen shows, one visible view a line with its id and text. POS 1 is pointed at
 * the POS server stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // 0 asks for any free port; getPort returns the port actually bound.
        PosServerStandIn pos = PosServerStandIn.start(0);
        TAppGastroPhone app = TAppGastroPhone.getInstance();
        app.getPreferences().edit().putString("PosServer_1_IpAddress", "127.0.0.1")
            .putInt("PosServer_1_PortNumber", pos.getPort()).commit();
        // Without this call, the connection would keep the POS address it was built with before
        // the preferences were changed.
        app.initPosConnection();
        System.out.println("POS server stand-in on 127.0.0.1:" + pos.getPort());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            System.out.println(screen(controller.get()));
        } finally {
            pos.stop();
        }
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        dump(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Prints the id by its resource name; an id with no resource entry falls back to
                // its number.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        String text = "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = " \"" + ((TextView) view).getText() + "\"";
        }
        // A CompoundButton is also a TextView, so a switch gets its text first and then its on or
        // off mark.
        if (view instanceof CompoundButton) {
            text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level down adds two spaces of indent.
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
