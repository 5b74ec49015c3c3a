/*
 * Turns telephony broadcasts into call-level callbacks: ringing started, answered, incoming ended,
 * missed, outgoing started and outgoing ended. onReceive either stores the dialed number from an
 * outgoing-call broadcast, or maps a phone-state broadcast to a state code and passes it to
 * handleState. handleState compares that code with the previous state to choose a callback. The
 * previous state, its start time, the call direction and the number live in static fields, so they
 * persist across broadcasts delivered to separate receiver instances.
 */
package pl.com.galnolix.android.gastrophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public abstract class CallStateReceiver extends BroadcastReceiver {

    /**
     * Starts at idle, so an initial idle broadcast is dropped as a repeat.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date stateChangedAt;
    private static boolean isIncoming;
    private static String phoneNumber;

    /**
     * Repeated states are ignored, so each transition fires at most one callback. Example: RINGING
     * then IDLE calls onMissedCall with the ringing time; RINGING, OFFHOOK, IDLE calls
     * onCallAnswered, then onCallEnded with the answer time as start.
     */
    private void handleState(Context ctx, int state, String number) {
        if (lastState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                stateChangedAt = new Date();
                // Only ringing stores the supplied number; later transitions report the stored
                // phoneNumber, which onReceive sets for outgoing calls.
                phoneNumber = number;
                onRingingStarted(ctx, number, stateChangedAt);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Reaching off-hook from anything other than ringing is treated as a call the user
                // dialed.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    stateChangedAt = new Date();
                    onOutgoingCallStarted(ctx, phoneNumber, stateChangedAt);
                } else {
                    isIncoming = true;
                    stateChangedAt = new Date();
                    onCallAnswered(ctx, phoneNumber, stateChangedAt);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle straight after ringing means the call was never answered.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(ctx, phoneNumber, stateChangedAt);
                } else if (isIncoming) {
                    onCallEnded(ctx, phoneNumber, stateChangedAt, new Date());
                } else {
                    onOutgoingCallEnded(ctx, phoneNumber, stateChangedAt, new Date());
                }
                break;
        }

        // Updated after dispatch so the branches above still see the previous state.
        lastState = state;
    }

    protected abstract void onRingingStarted(Context context, String number, Date start);
    protected abstract void onCallEnded(Context context, String number, Date start, Date end);
    protected abstract void onCallAnswered(Context context, String number, Date start);
    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);
    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);
    protected abstract void onMissedCall(Context context, String number, Date start);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action or extras are dropped.
        if (intent.getAction() == null || intent.getExtras() == null) return;

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Only records the number; the later OFFHOOK state broadcast triggers
            // onOutgoingCallStarted with it.
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String incomingNumber = null;

            // Phone-state broadcasts lacking the incoming-number key are logged and skipped, so
            // handleState never sees their state change.
            if ( !intent.getExtras().containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER) ) {
                Log.i("Call receiver", "skipping intent=" + intent + ", extras=" + intent.getExtras()+ " - no number was supplied");
                return;
            }

            incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A state string matching none of the three constants is treated as idle.
            int stateCode = TelephonyManager.CALL_STATE_IDLE;

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                stateCode = TelephonyManager.CALL_STATE_IDLE;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                stateCode = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                stateCode = TelephonyManager.CALL_STATE_RINGING;
            }

            handleState(context, stateCode, incomingNumber);
        }
    }
}
