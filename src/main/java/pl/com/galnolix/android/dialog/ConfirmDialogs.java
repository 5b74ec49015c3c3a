/*
 * Contract for asking a confirmation in an activity and getting NO, YES or CANCEL.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;

public interface ConfirmDialogs  {

	public enum Answer {
		NO,
		YES,
		CANCEL
	}


	Answer ask(final Activity activity, String title, String message, boolean changeBackButtonBehaviour);

}
