/*
 * Forwards ringing and missed-call events to every configured POS server and ignores the other
 * call transitions. For each event it takes the server list from the application's current
 * PosConnection. It starts one background thread per server, and each thread makes its own
 * sendCallInfo call, so a slow server does not hold up the others. A RemoteResourceException from
 * that call is shown as a long toast, posted back through a Handler rather than shown from the
 * worker thread.
 */
package pl.com.galnolix.android.gastrophone;

import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.remote.RemoteResourceException;

public final class CallReceiver extends CallStateReceiver {
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the receiver;
     * toasts posted here run there instead of on a worker thread.
     */
    private final Handler uiHandler = new Handler();

    private static void showConnectionFailedToast(Context context) {
        Toast toast = Toast.makeText(context, R.string.connection_failed, Toast.LENGTH_LONG);
        toast.show();
    }

    private void notifyServers(
        final Context context, final String purpose, final String phone, final Date start, final Date end
    ) {
        // Read on each event, so a PosConnection rebuilt by activate is picked up on the next
        // call.
        ArrayList<PosServer> servers = TAppGastroPhone.getInstance().getPosConnection().getServers();
        for(final PosServer server : servers) {
            new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

                try {
                    TAppGastroPhone.getInstance().getPosConnection().sendCallInfo(
                        server.getIpAddress(), server.getPort(), context, purpose, phone, start, end
                    );
                } catch (RemoteResourceException ex) {
                    uiHandler.post(() -> showConnectionFailedToast(context));
                }
            }).start();
        }
    }

    @Override
    protected void onRingingStarted(Context context, String number, Date start) {
        // End time is null here, so buildCallInfo leaves out EndDate.
        notifyServers(context, "IncomingCallReceived", number, start, null);
    }

    /**
     * Left empty: answered, ended and outgoing-call transitions are not sent to servers.
     */
    @Override
    protected void onCallEnded(Context context, String number, Date start, Date end) {

    }

    @Override
    protected void onCallAnswered(Context context, String number, Date start) {

    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {

    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {

    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        // start is the time ringing began, recorded by the RINGING transition.
        notifyServers(context, "MissedCall", number, start, null);
    }
}
