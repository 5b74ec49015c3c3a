/*
 * Binds to an external Android service by explicit component name and shares its remote interface
 * with other threads. The constructor posts the bind to the UI thread, then polls getService()
 * every 10 ms for about 3 s; the connection callbacks fill or clear the volatile k17Service field.
 * comParamToString and comParamFromString read and write one port's four serial settings as a
 * comma-separated string through that interface. dispose unbinds and clears both fields, after
 * which getService() returns null.
 */
package pl.com.galnolix.android.k17;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import pl.com.galnolix.stela.tools.TTools;
import pl.novitus.k17jsrv.IK17Service;

public class TK17ServiceManager {
	private class TK17ServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Android delivers connection callbacks on the main thread; the volatile field makes
			// the proxy visible to the polling constructor and to worker threads.
			k17Service = IK17Service.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes callers see null and skip remote calls until
			// onServiceConnected runs again.
			k17Service = null;

		}
	}

	private final Context context;
	// k17Service musi pilnowana nad spójnością, bo jest używana w wątkach!!!
	private volatile IK17Service k17Service = null;
	private volatile ServiceConnection k17Connection;

	public TK17ServiceManager(Activity activity) {
		this.context = activity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				k17Connection = new TK17ServiceConnection();
				Intent intent = new Intent() {
					{
						setClassName("pl.novitus.k17jsrv","pl.novitus.k17jsrv.K17JService");
					}
				};
				
				// Flag 0 omits BIND_AUTO_CREATE, so the connection only arrives once the service
				// is running by other means.
				context.bindService(intent, k17Connection, 0);
			}
		});

		// Czekamy maksymalnie 3 s na podlaczenie uslugi
		long td = System.currentTimeMillis();
		// Stops as soon as the service connects or once 3000 ms have passed since td; with td =
		// 1000 the loop ends after time 4000. The constructor can therefore return with
		// getService() still null.
		while (getService()==null
				&& 3000 + td >= System.currentTimeMillis()) {
			TTools.sleep(10);
		}

	}

	/**
	 * Unbinds whenever a connection was registered. Afterwards getService() returns null.
	 */
	public void dispose() {
		// A second dispose call finds the connection null and skips unbinding again.
		if (k17Connection != null)
			context.unbindService(k17Connection);
		k17Service = null;
		k17Connection = null;
	}

	synchronized public IK17Service getService() {
		return k17Service;
	}

	/**
	 * Reads the four values in order and joins them, so 5, 3, 0 and 0 give "5,3,0,0". Returns ""
	 * when the service is unbound or any remote call throws.
	 */
	public String comParamToString(int id) {
		IK17Service k17Service = getService();
		if (k17Service != null) {
			try {
				int speed = k17Service.getPortSpeed(id);
				int dataBit = k17Service.getPortDataBit(id);
				int stopBit = k17Service.getPortStopBit(id);
				int paritySign = k17Service.getPortParity(id);
				return String.format("%d,%d,%d,%d", speed, dataBit, stopBit, paritySign);
			} catch (RemoteException e) {e.printStackTrace();}
		}
		return "";
	}

	/**
	 * Expects at least four comma-separated parts and ignores any beyond the fourth. Each part
	 * goes through TTools.strToIntDef with the positional default 1, 16, 0 or 0. Nothing is sent
	 * when the service is unbound, and a RemoteException reaches the caller.
	 */
	public void comParamFromString(int id, String ports) throws RemoteException {
		IK17Service k17Service = getService();
		if (k17Service != null) {
			String[] strs = TTools.strSplit(ports, ",");
			if (strs.length >= 4) {
				k17Service.setPortOps(id
						, TTools.strToIntDef(strs[0], 1)
						, TTools.strToIntDef(strs[1], 16)
						, TTools.strToIntDef(strs[2], 0)
						, TTools.strToIntDef(strs[3], 0));
			}
		}
	}
}
