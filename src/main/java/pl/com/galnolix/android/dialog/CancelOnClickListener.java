/*
 * Turns any button click into a call to cancelListener, when set, passing null instead of the
 * dialog.
 */
package pl.com.galnolix.android.dialog;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {

	DialogInterface.OnCancelListener cancelListener;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(cancelListener!=null)
			cancelListener.onCancel(null);
	}

}
