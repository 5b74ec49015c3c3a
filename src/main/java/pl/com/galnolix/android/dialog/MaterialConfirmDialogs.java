/*
 * Gives the same blocking yes/no/cancel flow as AlertConfirmDialogs but builds the dialog with
 * MaterialAlertDialogBuilder and no icon. askWithButtons posts a DialogRunnable to the UI thread
 * and polls its answer, using AlertConfirmDialogs.isGone to stop once the activity is finishing or
 * destroyed. The immersive window flags are applied only on devices whose profile is in the next
 * family, from API 19, and when the dialog has a window.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import pl.com.galnolix.res.R;
import pl.com.galnolix.tools.thread.ThreadUtils;

public final class MaterialConfirmDialogs implements ConfirmDialogs {

	private static ConfirmDialogs.Answer lastAnswer;

	private ArrayList<Object> pending = new ArrayList<Object>();

	/**
	 * Blocks the calling thread until an answer arrives, so it must run off the UI thread, which
	 * has to deliver the click.
	 */
	public ConfirmDialogs.Answer askWithButtons(final Activity activity, final String title, final String message, final String buttonPositiveText, final String buttonNegativeText,
										 final String buttonCancelText, final boolean changeBackButtonBehaviour) {
		DialogRunnable dialogs = new DialogRunnable(activity, title, message, buttonPositiveText,buttonNegativeText,buttonCancelText, changeBackButtonBehaviour);
		activity.runOnUiThread(dialogs);

		// Polls every 100 ms until a button press or a cancel, or until the activity finishes or
		// is destroyed, which gives CANCEL.
		while(dialogs.getAnswer()==null && !AlertConfirmDialogs.isGone(activity)) {
			ThreadUtils.sleep(100);
		}

		ConfirmDialogs.Answer answer = dialogs.getAnswer();
		// null here means the activity went away before any answer, reported as CANCEL.
		return answer != null ? answer : ConfirmDialogs.Answer.CANCEL;
	}


	@Override
	public ConfirmDialogs.Answer ask(final Activity activity, final String title, final String message, final boolean changeBackButtonBehaviour) {
		// Labels come from the app_yes, app_no and app_cancel string resources.
		return askWithButtons(activity, title, message, activity.getString(R.string.app_yes), activity.getString(R.string.app_no), activity.getString(R.string.app_cancel), changeBackButtonBehaviour);
	}


	private class DialogRunnable implements Runnable {

		/**
		 * Set on the UI thread by the listener and read by the polling thread; volatile and the
		 * synchronized accessors make the write visible.
		 */
		private volatile ConfirmDialogs.Answer answer = null;

		private synchronized ConfirmDialogs.Answer getAnswer() {
			return answer;
		}

		private synchronized void setAnswer(ConfirmDialogs.Answer answer) {
			this.answer = answer;
		}

		private final Activity activity;
		private final CharSequence title;
		private final CharSequence message;

		private final boolean cancelable;

		private final String positiveText;
		private final String negativeText;
		private final String neutralText;


		DialogRunnable(Activity activity, CharSequence title, CharSequence message, String positiveText, String negativeText, String neutralText, boolean cancelable) {
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.cancelable = cancelable;
			this.positiveText = positiveText;
			this.negativeText = negativeText;
			this.neutralText = neutralText;

		}


		@Override
		public void run() {
			final androidx.appcompat.app.AlertDialog dialog;
		    MaterialAlertDialogBuilder builder;


			builder = new MaterialAlertDialogBuilder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			// cancelable also decides whether the neutral button exists; without it, back presses
			// and outside touches do nothing and only yes or no ends the dialog.
			builder.setCancelable(cancelable);

			final OnClickListener listener = new ButtonClickListener();

			builder.setPositiveButton(positiveText, listener);
			builder.setNegativeButton(negativeText, listener);

			if(cancelable){
				builder.setNeutralButton(neutralText, listener);
			}


			// A cancel is reported as the neutral button, giving CANCEL.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				}
			});

			dialog = builder.create();

			// Sound failures are ignored so the dialog is still shown.
			try {
				Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone sound = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notificationSound);
				sound.play();
			} catch (Exception ignored) { ; }

			dialog.show();

			// The getWindow check keeps a missing window from being dereferenced before the
			// immersive flags are set.
			if (BaseApplication.getInstance().getDeviceType().isNextFamily() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT) && dialog.getWindow() != null) {
				Window window = dialog.getWindow();
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}


		/**
		 * Maps positive to YES, negative to NO and neutral to CANCEL; other values leave the
		 * answer unset.
		 */
		private class ButtonClickListener implements OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which){

					case DialogInterface.BUTTON_POSITIVE:
						DialogRunnable.this.setAnswer(ConfirmDialogs.Answer.YES);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						DialogRunnable.this.setAnswer(ConfirmDialogs.Answer.NO);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						DialogRunnable.this.setAnswer(ConfirmDialogs.Answer.CANCEL);
						break;
				}
			}
		}
	}

}
