/*
 * Drives the app end to end under Robolectric against a PosServerStandIn on loopback. Before each
 * test, the server's port is written into the preferences as POS 1, and initPosConnection rebuilds
 * the connection from them. Tests work the MainActivity forwarding switch and its permission round
 * trip, and feed phone-state broadcasts to CallReceiver to read what the server got. They also
 * edit POS entries through SettingsActivity, test a connection, and open the about screen. Results
 * made on other threads are awaited with waitFor, which keeps idling the main looper so callbacks
 * posted there can run.
 */
package pl.com.galnolix.android.gastrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.galnolix.android.commonui.AboutAppActivity;
import pl.com.galnolix.android.dialog.ConfirmDialogs;
import pl.com.galnolix.android.gastrophone.ui.MainActivity;
import pl.com.galnolix.android.gastrophone.ui.PosInstancesFragment;
import pl.com.galnolix.android.gastrophone.ui.SettingsActivity;
import pl.com.galnolix.standin.posserver.PosServerStandIn;

/**
 * The app's jobs from its start, against the POS server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class GastroPhoneJobsTest {

    private TAppGastroPhone app;
    private SharedPreferences prefs;
    /**
     * Started fresh for each test in pointAppAtStandIn and stopped in stopStandIn; its received
     * list is what the call test reads back.
     */
    private PosServerStandIn pos;

    @Before
    public void pointAppAtStandIn() throws Exception {
        app = (TAppGastroPhone) RuntimeEnvironment.getApplication();
        prefs = app.getPreferences();
        // 0 asks for any free port; the port actually bound is read back with getPort for the
        // preferences below.
        pos = PosServerStandIn.start(0);
        // PosCount 1 together with the POS 1 keys leaves a single server entry, pointing at the
        // local server; commit stores the values before the next line runs.
        prefs.edit().putInt("PosCount", 1).putString("PosServer_1_IpAddress", "127.0.0.1")
            .putInt("PosServer_1_PortNumber", pos.getPort()).commit();
        // Makes the app's POS connection take up the address and port just stored, so every later
        // send goes to the local server.
        app.initPosConnection();
    }

    @After
    public void stopStandIn() {
        pos.stop();
    }

    @Test
    public void forwardingSwitchAsksThroughFragmentThenActivatesAndStops() {
        // Closing the controller at the end of the block takes the activity through the rest of
        // its lifecycle.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Switch forwarding = activity.findViewById(R.id.switch1);
            // Checking the switch does not activate at once; it first asks for permissions, and
            // that request is read back from the shadow.
            forwarding.setChecked(true);

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CALL_LOG));
            // The grant is made in the shadow app and then reported to the callback, so both the
            // permission check and the result array say yes.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A fresh int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission reads as granted.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

            // Activation is checked in each place it shows: the in-memory flag, the stored
            // IsRunning flag, the toast, the enabled receiver component and the "Running"
            // notification with id 0.
            assertTrue(app.isRunning());
            assertTrue(prefs.getBoolean("IsRunning", false));
            assertEquals("Aktywowano", ShadowToast.getTextOfLatestToast());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            assertNotNull(shadowOf(notifications()).getNotification("Running", 0));

            // Turning off needs no permission round trip: the app stops straight away, disables
            // the receiver and removes the notification.
            forwarding.setChecked(false);
            assertFalse(app.isRunning());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
            assertNull(shadowOf(notifications()).getNotification("Running", 0));
        }
    }

    @Test
    public void forwardingStaysOffUnlessEveryPermissionIsGranted() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Switch forwarding = activity.findViewById(R.id.switch1);
            forwarding.setChecked(true);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Every slot starts as granted, so only the slot set below is refused; one refusal
            // must be enough to keep forwarding off.
            int[] results = new int[request.requestedPermissions.length];
            results[1] = PackageManager.PERMISSION_DENIED; // outgoing calls refused
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            assertFalse(app.isRunning());
            // The switch is flipped back as well, so the screen never shows forwarding that is not
            // running.
            assertFalse(forwarding.isChecked());

            // an interrupted request comes back with no results
            forwarding.setChecked(true);
            request = shadowOf(activity).getLastRequestedPermission();
            // Empty arrays must count as a refusal, not as nothing refused.
            activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
            assertFalse(app.isRunning());
            assertFalse(forwarding.isChecked());
        }
    }

    @Test
    public void runningStateIsReadBackAtTheNextStart() {
        // Granting all three permissions up front lets activate run without any permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG);
        // With this preference false, activate posts no notification, as the next assertion shows.
        prefs.edit().putBoolean("posconnection.notification", false).commit();
        app.activate();
        assertNull(shadowOf(notifications()).getNotification("Running", 0));

        // Calling onCreate again on the same application plays a restart: the app must come up
        // running, and a new MainActivity must show the switch on.
        app.onCreate();
        assertTrue(app.isRunning());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(((Switch) controller.get().findViewById(R.id.switch1)).isChecked());
        }
    }

    @Test
    public void ringingThenIdleSendsIncomingCallAndMissedCallToThePos() throws Exception {
        new CallStateReceiverTest.Recorder().receive(TelephonyManager.EXTRA_STATE_IDLE, "");
        CallReceiver receiver = new CallReceiver();
        // RINGING and then IDLE for the same number, with no OFFHOOK between them, is a call
        // nobody answered; the server should get both an incoming-call notice and a missed call.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "500600700"));
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, "500600700"));

        // Delivery is awaited, for up to 10 s, rather than taken as done when onReceive returns.
        waitFor(() -> pos.getReceived().size() == 2);
        List<PosServerStandIn.CallInfo> calls = pos.getReceived();
        // The two purposes are compared as sets, so the test passes whichever message arrives
        // first.
        assertEquals(new HashSet<>(Arrays.asList("IncomingCallReceived", "MissedCall")),
            new HashSet<>(Arrays.asList(calls.get(0).purpose, calls.get(1).purpose)));
        for (PosServerStandIn.CallInfo call : calls) {
            assertEquals("500600700", call.number);
            assertNotNull(call.start);
            // A call that was never picked up carries its start time but no end time.
            assertNull(call.end);
        }
    }

    @Test
    public void settingsOpenPosInstancesAndLeavingRebuildsTheConnection() {
        // Not in try-with-resources, because the test steps through pause, stop and destroy itself
        // to see what leaving the screen does.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PosInstancesFragment editor = openPosInstances(controller.get());
        assertNotNull(editor);

        PosConnection before = app.getPosConnection();
        controller.pause().stop().destroy();
        // assertNotSame checks identity: leaving settings must put a new PosConnection in place,
        // not keep the one built in setup.
        assertNotSame(before, app.getPosConnection());
    }

    @Test
    public void posInstancesEditorSavesCountAddressesAndPorts() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            View view = openPosInstances(controller.get()).requireView();
            // Adds a second row after the single POS set up in pointAppAtStandIn.
            view.findViewById(R.id.ksinstances_plus).performClick();
            // The rows only exist as child views once the list has been measured and laid out, so
            // getChildAt(1) depends on this call.
            RecyclerView rows = layOut(view);
            View second = rows.getChildAt(1);
            ((EditText) second.findViewById(R.id.etIp)).setText("127.0.0.2");
            ((EditText) second.findViewById(R.id.etPort)).setText("7001");
            // The plus button raises the typed 7001 to 7002, which is the value the assertions
            // below expect.
            second.findViewById(R.id.port_plus).performClick();
            view.findViewById(R.id.btn_save).performClick();
        }
        // Read after the block closes the activity; both the preferences and the servers that
        // loadServers rebuilds from them must show the two entries.
        assertEquals(2, prefs.getInt("PosCount", 0));
        assertEquals("127.0.0.2", prefs.getString("PosServer_2_IpAddress", ""));
        assertEquals(7002, prefs.getInt("PosServer_2_PortNumber", 0));
        List<PosServer> servers = app.getPosConnection().loadServers();
        assertEquals(2, servers.size());
        assertEquals(7002, servers.get(1).getPort());
    }

    @Test
    public void posInstancesPortTakesATypedOverValueAndOnlyTcpPorts() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            View view = openPosInstances(controller.get()).requireView();
            EditText port = layOut(view).getChildAt(0).findViewById(R.id.etPort);
            Editable text = port.getText();
            // Replacing the whole text at once is how a typed-over value arrives; the field must
            // accept it.
            text.replace(0, text.length(), "7001"); // typed over the whole port
            text.append("0"); // 70010 is no TCP port
            // 70010 is above 65535, the largest TCP port, so the appended digit is rejected and
            // the text stays 7001.
            assertEquals("7001", port.getText().toString());
            view.findViewById(R.id.btn_save).performClick();
        }
        assertEquals(7001, prefs.getInt("PosServer_1_PortNumber", 0));
    }

    @Test
    public void posInstancesCancelDiscardsEdits() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            View view = openPosInstances(controller.get()).requireView();
            // The row added here is dropped by cancel, so the stored count stays at the 1 written
            // in setup.
            view.findViewById(R.id.ksinstances_plus).performClick();
            view.findViewById(R.id.btn_cancel).performClick();
        }
        assertEquals(1, prefs.getInt("PosCount", 0));
    }

    @Test
    public void longPressOnAPosAsksThenTestsTheConnection() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            SettingsActivity activity = controller.get();
            RecyclerView rows = layOut(openPosInstances(activity).requireView());
            View row = rows.getChildAt(0);
            // Presses 5 px inside the first row's top-left corner, so the touch lands on that row.
            float x = row.getLeft() + 5;
            float y = row.getTop() + 5;
            long now = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent, with no ACTION_UP; advancing the main looper by a second
            // then makes the press count as a long press.
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // The question dialog may be posted from another thread, so the test waits for it
            // instead of reading it at once.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            // Answering yes starts the connection test against the local server, whose success is
            // shown in a snackbar.
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertEquals("Połączono ze stanowiskiem", waitForSnackbar(activity));
        }
    }

    @Test
    public void questionBeforeTheTestEndsWhenTheScreenCloses() throws Exception {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            SettingsActivity activity = controller.get();
            AtomicReference<ConfirmDialogs.Answer> answer = new AtomicReference<>();
            // ask is called off the main thread, and its answer is read only after join; while it
            // waits, waitFor keeps the main looper running so the dialog can appear.
            Thread asking = new Thread(() -> answer.set(TAppGastroPhone.getSettings().ask(activity, "Testowanie", "Czy testować?", false)));
            asking.start();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);

            // Closing the screen while the question is open must end the wait with CANCEL; join is
            // capped at 5 s, so a wait that never ends fails the assertion instead of hanging the
            // test.
            activity.finish();
            asking.join(5000);
            assertEquals(ConfirmDialogs.Answer.CANCEL, answer.get());
        }
    }

    @Test
    public void connectionTestWithNothingListeningOffersRetry() throws Exception {
        // Binds a socket to get a free port and closes it again, so nothing is listening on that
        // port.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            SettingsActivity activity = controller.get();
            // Called directly, with no question first, so the failure snackbar is the only outcome
            // to wait for.
            PosInstancesFragment.testConnection(activity, closedPort, "127.0.0.1");
            assertEquals("Błąd połączenia ze stanowiskiem", waitForSnackbar(activity));
            TextView retry = activity.findViewById(R.id.snackbar_action);
            // A failed test offers a retry action on the same snackbar.
            assertEquals("Ponów", retry.getText().toString());
        }
    }

    @Test
    public void aboutShowsVersionsAndInstallDateAndItsLicences() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The about menu item starts AboutAppActivity; its intent is taken from the shadow and
            // started by hand with the controller below.
            shadowOf(main.get()).clickMenuItem(R.id.action_about);
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(AboutAppActivity.class.getName(), next.getComponent().getClassName());

            try (ActivityController<AboutAppActivity> about = Robolectric.buildActivity(AboutAppActivity.class, next).setup()) {
                AboutAppActivity activity = about.get();
                assertEquals("15", text(activity, R.id.about_tvAndroidVersion));
                assertEquals("1.0", text(activity, R.id.about_tvAppVersion));
                // The install date must have the shape of year-month-day and then hours:minutes.
                assertTrue(text(activity, R.id.about_tvAppInstallDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
                // The serial number row is hidden in this setup.
                assertEquals(View.GONE, activity.findViewById(R.id.rowAppSerialNo).getVisibility());

                shadowOf(activity).clickMenuItem(453463);
                // The licence dialog is expected to be showing, with a message that lists the
                // library checked below.
                Dialog licences = ShadowDialog.getLatestDialog();
                assertTrue(licences.isShowing());
                TextView message = licences.findViewById(android.R.id.message);
                assertTrue(message.getText().toString().contains("ANR-WatchDog"));
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicking the preference starts a fragment transaction; idling the main looper runs it, after
     * which the POS editor has replaced the preferences in the same container.
     */
    private PosInstancesFragment openPosInstances(SettingsActivity activity) {
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat)
            activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        preferences.findPreference("posconnection.instances").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (PosInstancesFragment) shown;
    }

    /**
     * Idles first so that work the adapter posted has run, then measures and lays out the list at
     * a fixed 1080 by 1600 so it creates its row views.
     */
    private static RecyclerView layOut(View view) {
        RecyclerView rows = view.findViewById(R.id.kitchenservers_list);
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1600);
        return rows;
    }

    /**
     * The snackbar view only exists after work on another thread ends, so its text is read once
     * the view can be found.
     */
    private static String waitForSnackbar(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        return text(activity, R.id.snackbar_text);
    }

    /** Runs the main looper while other threads work, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The assertion fails the test once the 10 s deadline has passed and the condition
            // still does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep hands time to the other threads between checks of the condition.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    private int receiverState() {
        // Reports whether CallReceiver is enabled or disabled in the package manager, which is how
        // the app switches call handling on and off.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, CallReceiver.class));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the broadcast that a phone-state change carries, with the new state and the incoming
     * number as extras.
     */
    static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }
}
