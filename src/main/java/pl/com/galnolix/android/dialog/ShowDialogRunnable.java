/*
 * Builds and shows a one-button, cancelable AlertDialog from fields set before run, and listener
 * receives both the OK click and a cancel. The notification sound plays only when playSound is
 * set, and a failure there is ignored. After showing, the platform title divider is tinted with
 * the su1_red colour resource on devices outside the next family and the listed models.
 * Next-family devices from API 19 get an immersive window.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import pl.com.galnolix.android.hardware.DeviceProfile;
import pl.com.galnolix.res.R;

class ShowDialogRunnable implements Runnable {

	Activity activity;

	AlertConfirmDialogs.AlertButtonListener listener;

	int iconRes;

	String title;
	String message;

	boolean playSound;


	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(iconRes);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.app_ok, listener);
		builder.setOnCancelListener(listener);

		Dialog dialog = builder.create();
		if (playSound) {
			try {
				Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone sound = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notificationSound);
				sound.play();
			} catch (Exception ignored) {
				;
			}
		}

		dialog.show();

		DeviceProfile device = BaseApplication.getInstance().getDeviceType();
		if (!device.isNextFamily() && !device.getModel().isOneOf(DeviceProfile.PosModel.NexGo, DeviceProfile.PosModel.K2Pay, DeviceProfile.PosModel.SunmiPortrait, DeviceProfile.PosModel.Pax)) {
			// The divider is looked up by resource name; when it is not found the null check skips
			// the tint.
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.su1_red));
		}

		if (BaseApplication.getInstance().getDeviceType().isNextFamily() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
			Window window = dialog.getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

}
