/*
 * Tests CallStateReceiver's handling of phone state broadcasts through Recorder, a subclass that
 * logs each callback as "event:number" and keeps the last start date. Intents come from
 * GastroPhoneJobsTest.phoneState. Since the call state is static, startIdle first sends IDLE and
 * clears the log, so each test starts idle whatever earlier tests left behind.
 */
package pl.com.galnolix.android.gastrophone;

import static org.junit.Assert.assertEquals;
import static pl.com.galnolix.android.gastrophone.GastroPhoneJobsTest.phoneState;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {

    /** Records the events; the call state itself is static in CallStateReceiver. */
    static final class Recorder extends CallStateReceiver {
        /**
         * Callbacks in arrival order, each as "event:number".
         */
        final List<String> events = new ArrayList<>();
        /**
         * The start date passed to the latest callback.
         */
        Date lastStart;

        @Override protected void onRingingStarted(Context c, String number, Date start) { record("ringing", number, start); }
        @Override protected void onCallEnded(Context c, String number, Date start, Date end) { record("ended", number, start); }
        @Override protected void onCallAnswered(Context c, String number, Date start) { record("answered", number, start); }
        @Override protected void onOutgoingCallEnded(Context c, String number, Date start, Date end) { record("outgoingEnded", number, start); }
        @Override protected void onOutgoingCallStarted(Context c, String number, Date start) { record("outgoingStarted", number, start); }
        @Override protected void onMissedCall(Context c, String number, Date start) { record("missed", number, start); }

        private void record(String event, String number, Date start) {
            events.add(event + ":" + number);
            lastStart = start;
        }

        /**
         * Wraps a phone state intent and passes it to onReceive with the application context.
         */
        void receive(String state, String number) {
            onReceive(RuntimeEnvironment.getApplication(), phoneState(state, number));
        }
    }

    private final Recorder receiver = new Recorder();

    @Before
    public void startIdle() {
        // Drives the shared static state to idle; the events this produces are cleared on the next
        // line.
        receiver.receive(TelephonyManager.EXTRA_STATE_IDLE, "");
        receiver.events.clear();
    }

    @Test
    public void ringingThenIdleIsAMissedCall() {
        receiver.receive(TelephonyManager.EXTRA_STATE_RINGING, "111");
        // A repeated RINGING broadcast produces no second ringing event.
        receiver.receive(TelephonyManager.EXTRA_STATE_RINGING, "111");
        receiver.receive(TelephonyManager.EXTRA_STATE_IDLE, "111");
        assertEquals(Arrays.asList("ringing:111", "missed:111"), receiver.events);
    }

    @Test
    public void answeredCallEndsWithTheOffhookMomentAsStart() {
        receiver.receive(TelephonyManager.EXTRA_STATE_RINGING, "222");
        receiver.receive(TelephonyManager.EXTRA_STATE_OFFHOOK, "222");
        Date answered = receiver.lastStart;
        receiver.receive(TelephonyManager.EXTRA_STATE_IDLE, "222");
        assertEquals(Arrays.asList("ringing:222", "answered:222", "ended:222"), receiver.events);
        // The end of an answered call reports the moment it was answered as its start, not the
        // moment it began ringing.
        assertEquals(answered, receiver.lastStart);
    }

    @Test
    public void outgoingCallTakesTheNumberFromNewOutgoingCall() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "333");
        // The number arrives only with NEW_OUTGOING_CALL; the state intents after it carry an
        // empty number.
        receiver.onReceive(RuntimeEnvironment.getApplication(), outgoing);
        // OFFHOOK with no ringing before it is reported as an outgoing call.
        receiver.receive(TelephonyManager.EXTRA_STATE_OFFHOOK, "");
        receiver.receive(TelephonyManager.EXTRA_STATE_IDLE, "");
        assertEquals(Arrays.asList("outgoingStarted:333", "outgoingEnded:333"), receiver.events);
    }

    @Test
    public void intentWithoutTheNumberExtraIsSkipped() {
        // Only the state extra is set and no number extra, so no event may be recorded.
        Intent noNumber = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        noNumber.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        receiver.onReceive(RuntimeEnvironment.getApplication(), noNumber);
        assertEquals(Arrays.asList(), receiver.events);
    }
}
