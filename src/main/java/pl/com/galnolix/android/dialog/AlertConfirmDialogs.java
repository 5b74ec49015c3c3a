/*
 * Shows a yes/no/cancel AlertDialog on an activity's UI thread and blocks the calling thread until
 * it gets an answer. askWithButtons posts an AlertDialogRunnable with runOnUiThread and polls it.
 * The runnable builds and shows the dialog, and its ButtonClickListener turns the positive,
 * negative and neutral buttons into YES, NO and CANCEL, with a cancel treated as the neutral
 * button. isGone is also used by MaterialConfirmDialogs, and AlertButtonListener serves
 * ShowDialogRunnable.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

import pl.com.galnolix.res.R;
import pl.com.galnolix.tools.thread.ThreadUtils;

public class AlertConfirmDialogs implements ConfirmDialogs {
	
	private static ConfirmDialogs.Answer lastAnswer;

	private ArrayList<Object> pending = new ArrayList<Object>();

	/**
	 * Blocks the calling thread until a button or cancel sets the answer, or the activity goes away. Calling from the UI
	 * thread would block the only thread able to deliver the click.
	 */
	public ConfirmDialogs.Answer askWithButtons(final Activity activity, final String title, final String message, final String buttonPositiveText, final String buttonNegativeText, final String buttonCancelText, final boolean changeBackButtonBehaviour) {
		// changeBackButtonBehaviour becomes the runnable's cancelable flag.
		AlertDialogRunnable dialogs = new AlertDialogRunnable(activity, title, message, buttonPositiveText,buttonNegativeText,buttonCancelText, changeBackButtonBehaviour);
		activity.runOnUiThread(dialogs);
		
		// 100 ms polling, ending once the activity finishes or is destroyed.
		while(dialogs.getAnswer()==null && !isGone(activity)) {
			ThreadUtils.sleep(100);
		}

		ConfirmDialogs.Answer answer = dialogs.getAnswer();
		// A null answer means the activity went away first, which is reported as CANCEL.
		return answer != null ? answer : ConfirmDialogs.Answer.CANCEL;
	}

	/** True once the activity finishes or is destroyed; both confirm dialogs stop waiting then. */
	static boolean isGone(Activity activity) {
		// Activity.isDestroyed exists only from API 17, so it is consulted only when the SDK check
		// passes.
		return activity.isFinishing()
				|| (BaseApplication.getInstance().isSdkAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed());
	}


	@Override
	public ConfirmDialogs.Answer ask(final Activity activity, final String title, final String message, final boolean changeBackButtonBehaviour) {
		// Button labels come from the app_yes, app_no and app_cancel string resources.
		return askWithButtons(activity, title, message, activity.getString(R.string.app_yes), activity.getString(R.string.app_no), activity.getString(R.string.app_cancel), changeBackButtonBehaviour);
	}
	
	
	private class AlertDialogRunnable implements Runnable {

		/**
		 * Written on the UI thread by the click listener and read by the polling thread; volatile
		 * plus the synchronized accessors make the write visible there.
		 */
		private volatile ConfirmDialogs.Answer answer = null;

		private synchronized ConfirmDialogs.Answer getAnswer() {
			return answer;
		}

		private synchronized void setAnswer(ConfirmDialogs.Answer answer) {
			this.answer = answer;
		}

		private final Activity activity;
		private final String title;
		private final String message;

		private final boolean cancelable;

		private final String positiveText;
		private final String negativeText;
		private final String neutralText;


		public AlertDialogRunnable(Activity activity, String title, String message, String positiveText, String negativeText, String neutralText, boolean cancelable) {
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
			final AlertDialog dialog;
		    AlertDialog.Builder builder;


			builder = new AlertDialog.Builder(activity);
		    builder.setIcon(R.drawable.ic_help_grey_48dp);
			builder.setTitle(title);
			builder.setMessage(message);
		    // When cancelable is false the dialog ignores back presses and outside touches and
		    // shows no neutral button, so only yes or no, or the activity going away, ends the
		    // wait.
		    builder.setCancelable(cancelable);

			final OnClickListener listener = new ButtonClickListener();

			builder.setPositiveButton(positiveText, listener);
			builder.setNegativeButton(negativeText, listener);

			if(cancelable){
				builder.setNeutralButton(neutralText, listener);
			}



			// A back press or outside touch goes through the neutral case and so yields CANCEL.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				}
			});
			
			dialog = builder.create();

			// Any failure to get or play the notification sound is swallowed so the dialog still
			// shows.
			try {
				Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone sound = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notificationSound);
				sound.play();
			} catch (Exception ignored) { ; }

			dialog.show();
			

			// From API 19 the dialog window is made immersive: status and navigation bars are
			// hidden and come back only briefly on a swipe.
			if (BaseApplication.getInstance().isSdkAtLeast(android.os.Build.VERSION_CODES.KITKAT)) {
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
		 * Any other which value leaves the answer null, so polling goes on.
		 */
		private class ButtonClickListener implements OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which){

					case DialogInterface.BUTTON_POSITIVE:
						AlertDialogRunnable.this.setAnswer(ConfirmDialogs.Answer.YES);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						AlertDialogRunnable.this.setAnswer(ConfirmDialogs.Answer.NO);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						AlertDialogRunnable.this.setAnswer(ConfirmDialogs.Answer.CANCEL);
						break;
				}
			}
		}
	}



	/**
	 * Forwards a cancel or click to its delegate when one is set, then records the dismissal; the
	 * same object serves as both listener kinds.
	 */
	class AlertButtonListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

		private OnCancelListener cancelListener;
		private OnClickListener clickListener;
		private volatile boolean dismissed;

		private synchronized void markDismissed() {
			dismissed = true;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if(cancelListener!=null)
				cancelListener.onCancel(dialog);
			markDismissed();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(clickListener!=null)
				clickListener.onClick(dialog, which);
			markDismissed();
		}
		
	}

}
