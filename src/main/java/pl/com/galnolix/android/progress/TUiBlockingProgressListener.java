/*
 * Shows blocking-operation progress in an Android ProgressDialog belonging to the given activity.
 * Every dialog change is posted through runOnUiThread, so a worker thread can report progress
 * while the dialog itself is only touched on the UI thread. Both release paths dismiss the dialog,
 * block returns at once, and messages are dropped.
 */
package pl.com.galnolix.android.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.EBlockingOperationAborted;
import pl.com.galnolix.progress.MessageListener;
import pl.com.galnolix.progress.ProgressListener;

public class TUiBlockingProgressListener implements BlockingProgressListener {

	private final ProgressDialog progressDialog;
	private final Activity activity;
	
	public TUiBlockingProgressListener(ProgressDialog _progressDialog, Activity _activity) {
		super();
		progressDialog = _progressDialog;
		activity = _activity;
	}

	@Override
	public void release() {
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void releaseWithError(String _error) {
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void block() throws EBlockingOperationAborted {	
		
	}

	@Override
	public void setOperationProgress(ProgressListener.ProgressValueType _valueType, final int _value) {
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setProgress(_value);		
			}
		});
	}

	@Override
	public void setOperationMainDescription(final String _description) {
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setTitle(_description);			
			}
		});
	}

	@Override
	public void setOperationStageDescription(final String _description) {
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setMessage(_description);
			}
		});
	}

	@Override
	public void addMessage(MessageListener.ProgressMessageLevel _messageLevel, String _messageText) {
	}
	
	public Activity getActivity() {
		return activity;
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
}
