/*
 * Lets worker threads update or close a progress dialog by posting each change with runOnUiThread,
 * which runs it at once when already on the UI thread.
 */
package pl.com.galnolix.android.progress;

import android.app.Activity;

import pl.com.galnolix.android.dialog.ProgressDialog;

public class UiDialogController {

	private final ProgressDialog dialog;
	private final Activity activity;
	
	public UiDialogController(ProgressDialog dialog, Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}
	
	public void dismissDialog(){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();				
			}
		});
	}

    public void showMessage(final String message){
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.setProgressText(message);
            }
        });
    }
	
}
