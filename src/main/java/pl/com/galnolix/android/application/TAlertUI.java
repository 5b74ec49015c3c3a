/*
 * Shows Android alert dialogs (info, warning, error, yes/no question, single-choice selection and
 * fiscal module notifications) and lets background threads block until the user closes or answers
 * them. A blocking call posts dialog building to the UI thread with runOnUiThread, then polls a
 * volatile, synchronized flag or answer every 100 ms through TTools.sleep. On the main thread,
 * info, warning and error dialogs are shown and the call returns at once. After info, warning and
 * error dialogs, the message text goes to every registered IMessagesListener. High-priority
 * variants start a separate activity and wait on a static field that a broadcast receiver fills.
 */
package pl.com.galnolix.android.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.tools.IMessagesDispatcher;
import pl.com.galnolix.android.tools.IMessagesListener;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilitiesandroid.R;
import pl.novitus.k17jsrv.IK17Service;

/**
 * SYSTEM_UI_FLAG_IMMERSIVE_STICKY comes from API 19 (KITKAT), and each place that sets it also
 * checks checkApiVersion(19) at runtime.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TAlertUI implements IAlertUI, IMessagesListener, IMessagesDispatcher {
    
    /**
     * Holds the dialog last built by showFiscalModuleMessage so the next call can dismiss it; it
     * is read and written only inside runnables run on the UI thread.
     */
    private Dialog fiscalModuleDialog;
    
    /**
     * Listeners that receive each shown message text through notifyMsg; no member of this class
     * removes entries.
     */
    private ArrayList<IMessagesListener> msgListeners = new ArrayList<IMessagesListener>();
    
        

    //-----------------------------------------------------
    //      INFORMATION
    //-----------------------------------------------------
   
    @Override
    public void showInfoMessage(Activity activity, String title, String message) {
        
        // Info icon with sound and no caller listeners, so the OK button only closes the dialog.
        showMessage(activity, title, message, R.drawable.ic_info, true, null, null);        
    }
    
    @Override
    public void showInfoMessage(Activity activity, int titleId, int messageId) {
        // Resource IDs are resolved to strings through the activity before delegating.
        showInfoMessage(activity, activity.getString(titleId), activity.getString(messageId));
    }
    
    @Override
    public void showInfoMessage(Activity activity, int messageId) {
        // Uses the alertUi_info string as the default title.
        showInfoMessage(activity, activity.getString(R.string.alertUi_info), activity.getString(messageId));
    }
    
    @Override
    public void showInfoMessageNoSound(Activity activity, String title, String message) {
        // Same as showInfoMessage except _playSound is false, so no notification tone is played.
        showMessage(activity, title, message, R.drawable.ic_info, false, null, null);
    }
    
    @Override
    public void showInfoMessageNoSound(Activity activity, int titleId, int messageId) {
        showInfoMessageNoSound(activity, activity.getString(titleId), activity.getString(messageId));
    }
    
    @Override
    public void showInfoMessageNoSound(Activity activity, int messageId) {
        showInfoMessageNoSound(activity, activity.getString(R.string.alertUi_info), activity.getString(messageId));
    }

    
    
    //-----------------------------------------------------
    //      WARNING
    //-----------------------------------------------------
    
    @Override
    public void showWarningMessage(Activity activity, String title, String message) {
        
        showMessage(activity, title, message, R.drawable.ic_warning, true, null, null);
    }
    
    @Override 
    public void showWarningMessage(Activity activity, String title, String message, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clickListener) {
        // Caller listeners are attached directly on the main-thread path and wrapped in
        // TDialogCloseListener on the background path, so they run in both cases.
        showMessage(activity, title, message, R.drawable.ic_warning, true, cancelListener, clickListener);
            
    }
    
    @Override
    public void showWarningMessage(Activity activity, int titleId, int messageId) {
        showWarningMessage(activity, activity.getString(titleId), activity.getString(messageId));
    }
    
    @Override
    public void showWarningMessage(Activity activity, int messageId) {
        // Uses the alertUi_warning string as the default title.
        showWarningMessage(activity, activity.getString(R.string.alertUi_warning), activity.getString(messageId));
    }
    

    /**
     * Runs one of two paths: on the main thread it shows the dialog and returns right away; on any
     * other thread it posts the dialog to the UI thread and blocks until the user presses OK or
     * cancels. In both cases notifyMsg runs afterwards, on the main path right after show() and on
     * the background path only after the dialog has closed.
     */
    private void showMessage(final Activity _activity, final String _title, final String _message, final int _iconResId, final boolean _playSound, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnClickListener clickListener) {
      
       // Comparing the main looper's thread with the current one decides whether the dialog can be
       // built here or must be posted.
       if ( Looper.getMainLooper().getThread() == Thread.currentThread() ){
            Builder builder = new AlertDialog.Builder(_activity);
            
            builder.setIcon(_iconResId);
            builder.setTitle(_title);
            builder.setMessage(_message);
            // Not cancelable, so the back key and outside touches do not dismiss it; only the OK
            // button closes it on this path.
            builder.setCancelable(false);
            
            if ( cancelListener != null )
                builder.setOnCancelListener(cancelListener);
            
            // clickListener may be null, in which case OK just dismisses the dialog.
            builder.setPositiveButton(R.string.app_ok, clickListener);
            AlertDialog dl = builder.create();
            dl.show();
            
            // Any exception from the ringtone lookup or playback, including a null Ringtone, is
            // swallowed so a missing sound never stops the dialog; here the tone plays after
            // show().
            if ( _playSound )
                try {
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone tone = RingtoneManager.getRingtone(TApp.getContext(), soundUri);
                    tone.play();
                } catch (Exception exception) {
                    //nic
                }

            // The dialog has its own window and decor view, so on the platform flagged by isK17
            // the status and navigation bars are hidden again on that view.
            if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                dl.getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                   | View.SYSTEM_UI_FLAG_FULLSCREEN
                                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            
        } else {
            
            // Built on the calling thread and shared with the UI runnable; its flag is what the
            // wait loop below polls, and it forwards to the caller's listeners first.
            final TDialogCloseListener dcl = new TDialogCloseListener(cancelListener, clickListener);
            
            _activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    
                    Builder builder = new AlertDialog.Builder(_activity);
                    
                    builder.setIcon(_iconResId);
                    builder.setTitle(_title);
                    builder.setMessage(_message);
                    // Cancelable on this path, unlike the main-thread one; the back key then
                    // cancels the dialog.
                    builder.setCancelable(true);

                    builder.setPositiveButton(R.string.app_ok, dcl);
                    // Registering dcl as cancel listener too is what lets a back-key cancel end
                    // the wait; without it the loop below would only stop on OK.
                    builder.setOnCancelListener(dcl);
                    
                    Dialog dl = builder.create();
                    
                    // On this path the tone is played before show().
                    if ( _playSound )
                        try {
                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone tone = RingtoneManager.getRingtone(TApp.getContext(), soundUri);
                            tone.play();
                        } catch (Exception exception) {
                            //nic
                        }

                    dl.show();

                    if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                        dl.getWindow().getDecorView().setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                           | View.SYSTEM_UI_FLAG_FULLSCREEN
                                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                           | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    
                }
            });
     
            // Blocks the calling thread, checking every 100 ms; there is no timeout, so it returns
            // only after OK or cancel.
            while(!dcl.getDialogClosed()) {
                TTools.sleep(100);
            }
        }
                
        // Listeners get only the message text, not the title, on the calling thread.
        notifyMsg(_message);
    }
    

    
       
    //-----------------------------------------------------
    //      ERROR
    //-----------------------------------------------------
    
    @Override
    public void showErrorMessage(final Activity _activity, final String _title, final String _message) {
        // Same thread split as showMessage: the main thread returns right after show(), any other
        // thread waits until the dialog is closed.
        if ( Looper.getMainLooper().getThread() == Thread.currentThread() ){

             Builder builder = new AlertDialog.Builder(_activity);
             
             builder.setIcon(R.drawable.ic_stop);
             builder.setTitle(_title);
             builder.setMessage(_message);
             builder.setCancelable(true);
             
             // A null listener makes OK simply dismiss the dialog.
             builder.setPositiveButton(R.string.app_ok, null);
             AlertDialog dl = builder.create();

             dl.show();
             
             // Hides the system bars on the dialog's own window, as in showMessage.
             if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                 dl.getWindow().getDecorView().setSystemUiVisibility(
                                     View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
         } else {            
             // No caller listeners; this instance only records that the dialog has closed.
             final TDialogCloseListener dcl = new TDialogCloseListener();
             
             _activity.runOnUiThread( new Runnable() {
                 @Override
                 public void run() {
                     
                     Builder builder = new AlertDialog.Builder(_activity);
                     
                     builder.setIcon(R.drawable.ic_stop);
                     builder.setTitle(_title);
                     builder.setMessage(_message);
                     builder.setCancelable(true);

                     builder.setPositiveButton(R.string.app_ok, dcl);
                     // Cancel also sets the closed flag, so the back key ends the wait just as OK
                     // does.
                     builder.setOnCancelListener(dcl);
                     
                     Dialog dl = builder.create();

                     dl.show();

                     if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                         dl.getWindow().getDecorView().setSystemUiVisibility(
                                             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                     
                 }
             });
     
             // Polls every 100 ms with no timeout until the user closes the dialog.
             while(!dcl.getDialogClosed()) {
                 TTools.sleep(100);
             }
         }
        
        // Every error dialog plays the tone; on the background path it sounds only after the
        // dialog has closed, on the main path right after show().
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone tone = RingtoneManager.getRingtone(TApp.getContext(), soundUri);
            tone.play();
        } catch (Exception exception) {
           //nic
        }
        
        // Listeners receive only the message text after the error dialog.
        notifyMsg(_message);
    }
    

    @Override
    public void showErrorMessage(Activity activity, int titleId, int messageId) {
        String message = activity.getString(messageId);
        
        // The resolved message is logged at SEVERE before the dialog is shown, so it is recorded
        // even if the dialog cannot appear.
        TApp.getEventJournal().logEvent(Level.SEVERE, "OKIENKO ERROR: " + message);
        
        showErrorMessage(activity, activity.getString(titleId), message);
    }
    
    
    @Override
    public void showErrorMessage(Activity activity, int messageId) {
        String message = activity.getString(messageId);
        
        TApp.getEventJournal().logEvent(Level.SEVERE, "OKIENKO ERROR: " + message);
        
        // Uses the alertUi_error string as the default title.
        showErrorMessage(activity, activity.getString(R.string.alertUi_error), message);
    }
    

    @Override
    public void showErrorMessage(Activity activity, String title, String message, Throwable th) {
        
        // Logs only the plain message; the cause chain is added only to the displayed text.
        TApp.getEventJournal().logEvent(Level.SEVERE, "OKIENKO ERROR: " + message);
        
        // For a NullPointerException the dialog shows just that class name, dropping both the
        // message and the cause chain; any other throwable gets the message, a blank line and the
        // formatted causes.
        if ( th instanceof NullPointerException )
            showErrorMessage(activity, title, "NullPointerException" );
        else
            showErrorMessage(activity, title, message + "\n\n" + createExceptionStackMessage(th, activity, message));
    }
    
    
    @Override
    public void showErrorMessage(Activity activity, int titleId, int messageId, Throwable th) {
        
        // Resolves both IDs and goes through the throwable variant, so the message is logged and
        // the causes appended.
        showErrorMessage(activity, activity.getString(titleId), activity.getString(messageId), th);
    }
    
    
    @Override
    public void showErrorMessage(Activity activity, int messageId, Throwable th) {
        
        // Default alertUi_error title with the throwable variant.
        showErrorMessage(activity, activity.getString(R.string.alertUi_error), activity.getString(messageId), th);
        
    }
    
    
    
    /**
     * Walks the cause chain from th and writes one numbered line per throwable message, capped at
     * ten entries. Example: message "X", th has message "X" and one cause with message "Y": the
     * first entry is skipped because it repeats "X", the cause becomes entry 1, and after trimming
     * the result is the alertUi_cause text followed by 1: "Y".
     */
    private String createExceptionStackMessage(Throwable th, Activity activity, String message) {
        
        StringBuilder stringBuilder = new StringBuilder();
        
        Throwable throwable = th;
        // Counts entries actually written, starting at 1; it rises only when an entry is appended.
        int i = 1;
        
        do {
            // Only the first throwable is skipped, and only when its message equals the text
            // already shown above the causes; a null message disables the skip.
            if ( i != 1 || message == null || !message.equals(throwable.getMessage()) ) {
                
                // Each entry is the localized cause label, its number and the quoted throwable
                // message (a null message prints as null), followed by a blank line.
                stringBuilder.append(String.format("%s %d: \"%s\"\n\n", 
                                        activity.getString(R.string.alertUi_cause),
                                        i++, 
                                        throwable.getMessage()
                                     )
                             );
            }
            
            // Stops on a throwable that is its own cause, at the end of the chain, or once ten
            // entries have been written (i is then 11).
            if ( throwable.getCause() == throwable || throwable.getCause() == null || i > 10 )
                break;
                        
            // Moves one level down the cause chain.
            throwable = throwable.getCause();
            
        } while ( true ); 
        
        
        // Czy wystąpiło za dużo wyjątków
        if ( i > 10 && throwable.getCause() != null && throwable.getCause() != throwable )
            stringBuilder.append("(...)");
        
        
        // Usunięcie \n oraz - z końca komunikatu
        if ( stringBuilder.length() != 0 )
            while ( stringBuilder.charAt(stringBuilder.length() - 1) == '\n' || 
                    stringBuilder.charAt(stringBuilder.length() - 1) == '-' ) 
            {
                // Strips the trailing blank lines and any trailing dashes, one character at a time
                // from the end.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
                
        return stringBuilder.toString();
    }
    
    
    
/**
 * Runnable posted to the UI thread by showQuestion; it builds and shows a Yes/No dialog, plus
 * Cancel when cancelable. The answer field is written by the dialog's listeners on the UI thread
 * and polled by the waiting caller thread, with null meaning not answered yet.
 */
private class TRunnableQuestionDialog implements Runnable {

        final private Activity activity;
        final private String title;
        final private String message;
        final private boolean cancelable;
        
        /**
         * Stays null until a button or a cancel sets it; showQuestion keeps waiting while it is
         * null.
         */
        private volatile AnswerType answer = null;
        
        public TRunnableQuestionDialog(Activity activity, String title, String message, boolean cancelable) {
            
            this.activity = activity;
            this.title = title;
            this.message = message;
            this.cancelable = cancelable;
        }
        
        
        @Override
        public void run() {
            
            Builder builder = new AlertDialog.Builder(activity);
            
            builder.setIcon(R.drawable.ic_question);
            builder.setTitle(title);
            builder.setMessage(message);
            // cancelable controls both the back key and whether a Cancel button is added below.
            builder.setCancelable(cancelable);
            
            // One listener serves all three buttons and maps the button code to an answer.
            final OnClickListener ocl = new TOnClickListener();
            
            builder.setPositiveButton(R.string.app_yes, ocl);
            builder.setNegativeButton(R.string.app_no, ocl);
            
            if ( cancelable )
                builder.setNeutralButton(R.string.app_cancel, ocl);
                        
            // A cancel, such as the back key on a cancelable dialog, goes through the same path as
            // the neutral button, so it yields CANCEL and releases the waiting thread.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ocl.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            });
            
            AlertDialog dl = builder.create();
            
            // Tone errors are swallowed; the tone plays before the dialog is shown.
            try {
                android.net.Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone tone = RingtoneManager.getRingtone(TApp.getContext(), soundUri);
                tone.play();
            }
            catch (Exception exception) {
                //nic
            }
            
            dl.show();
            
            // Hides the system bars on the dialog's own window, as in the other dialogs.
            if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                dl.getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                   | View.SYSTEM_UI_FLAG_FULLSCREEN
                                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        

        
        private class TOnClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Any other button code leaves answer unchanged, so the caller keeps waiting.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setAnswer(AnswerType.YES);
                            break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        setAnswer(AnswerType.NO);
                            break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        setAnswer(AnswerType.CANCEL);
                            break;
                }
            }
        }        

     
        /**
         * Synchronized together with the volatile field, so the write from the UI thread is seen
         * by the polling thread.
         */
        private synchronized void setAnswer(AnswerType answer) {
            this.answer = answer;
        }
        
        
        private synchronized AnswerType getAnswer() {
            return answer;
        }
        
    }
    
    
    /**
     * Runnable posted by showSelection that shows a single-choice list with OK, plus Cancel when
     * cancelable, and stores the chosen index for the polling caller thread.
     */
    private class TRunnableSelectionDialog implements Runnable {

        final private Activity activity;
        final private String title;
        final private String message;
        final private String[] values;
        final private boolean cancelable;
        
        /**
         * -999 means no answer yet, -1 means cancelled, and any other value is an index into
         * values.
         */
        private volatile int answer = -999;
        /**
         * Starts at 0 to match item 0, which is checked in advance, so pressing OK without tapping
         * returns 0.
         */
        private volatile int answerSelected = 0;
        
        public TRunnableSelectionDialog(Activity activity, String title, String message, String[] values, boolean cancelable) {
            
            this.activity = activity;
            this.title = title;
            this.message = message;
            this.values = values;
            this.cancelable = cancelable;
        }
        
        

        
        private class TOnClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // No negative button is added, so only OK and the neutral Cancel (or a cancel) end
                // the wait.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Commits whichever item was last tapped.
                        setAnswer(answerSelected);
                            break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        setAnswer(-1);
                            break;
                }
            }
        }        

     
        private synchronized void setAnswer(int answer) {
            this.answer = answer;
        }
        
        
        private synchronized int getAnswer() {
            return answer;
        }


        @Override
        public void run() {
                Builder builder = new AlertDialog.Builder(activity);
                
                builder.setIcon(R.drawable.ic_question);
                // The message string is placed in the title area; the values list fills the dialog
                // body.
                builder.setTitle(message);
                builder.setCancelable(cancelable);
                
                final OnClickListener ocl = new TOnClickListener();
                
                builder.setPositiveButton(R.string.app_ok, ocl);
                
                if ( cancelable )
                    builder.setNeutralButton(R.string.app_cancel, ocl);
                            
                // A cancel is mapped to the neutral button, giving -1 and ending the caller's
                // wait.
                builder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ocl.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                });
                
                // Item 0 is checked first; tapping an item only records its index, and nothing is
                // committed until OK.
                builder.setSingleChoiceItems(values, 0, new OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerSelected = which;
                    }
                });
                

                
                AlertDialog dl = builder.create();
                

                try {
                    android.net.Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone tone = RingtoneManager.getRingtone(TApp.getContext(), soundUri);
                    tone.play();
                }
                catch (Exception exception) {
                    //nic
                }
                
                // Tone errors are swallowed and the tone plays before show().
                dl.show();

                if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                    dl.getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                       | View.SYSTEM_UI_FLAG_FULLSCREEN
                                       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                       | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                       | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
    
    
    
    /**
     * Posts the question dialog and blocks, polling every 100 ms, until it returns YES, NO or
     * CANCEL. The answer is set only by listeners that run on the UI thread, so the caller is
     * expected to be on another thread.
     */
    @Override
    public AnswerType showQuestion(Activity activity, String title, String message, boolean cancelable) {

        TRunnableQuestionDialog questionDialog = new TRunnableQuestionDialog(activity, title, message, cancelable);
        
        activity.runOnUiThread(questionDialog);
        
        // Polls every 100 ms with no timeout.
        while ( questionDialog.getAnswer() == null ) 
            TTools.sleep(100);

        return(questionDialog.getAnswer());
    }
    

    @Override
    public AnswerType showQuestion(Activity activity, int titleId, int messageId, boolean cancelable) {
        // Resolves the title and message IDs, then blocks in the string variant.
        return showQuestion(activity, activity.getString(titleId), activity.getString(messageId), cancelable);
    }

    /**
     * Same posting and polling scheme as showQuestion, returning the selected index or -1 for
     * cancel.
     */
    @Override
    public int showSelection(Activity activity, String title, String message, String[] values, boolean cancelable) {
        
        TRunnableSelectionDialog selectionDialog = new TRunnableSelectionDialog(activity, title, message, values, cancelable);
        
        activity.runOnUiThread(selectionDialog);
        
        // Waits until the value changes from -999, checking every 100 ms.
        while ( selectionDialog.getAnswer() == -999 ) 
            TTools.sleep(100);

        return(selectionDialog.getAnswer());
    }
    
    
    
    
    /**
     * Static nested receiver, so it needs no TAlertUI instance; it hands the answer from the
     * dialog activity to the waiting high-priority call through the static field.
     */
    public static class TQuestionHighPriorityAnswerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            
            // Only intents with this exact action are handled; others are ignored.
            if ( "pl.com.galnolix.android.andropos.activities.ActivityDialog".equals(intent.getAction()) ) {
                
                String s = intent.getExtras().getString("answer");
                
                // The answer extra "n" gives NO, "y" gives YES, and any other value, including a
                // missing one, gives CANCEL.
                if ( "n".equals(s) )
                    showQuestionHighPriorityAnswer = AnswerType.NO;
                else if ( "y".equals(s) )
                    showQuestionHighPriorityAnswer = AnswerType.YES;
                else
                    showQuestionHighPriorityAnswer = AnswerType.CANCEL;
            }
        }
    }
    
    
    /**
     * Static and volatile so the receiver and the waiting methods share it across threads and
     * instances; null means still waiting.
     */
    private static volatile AnswerType showQuestionHighPriorityAnswer = null;
    
    
    /**
     * Wyświetlanie komunikatu z pytaniem
     * 
     * @param packageName
     * @param className
     * @param caption
     * @param message
     * @return odpowiedź odebrana przez TQuestionHighPriorityAnswerReceiver
     */
    @Override
    public AnswerType showQuestionHighPriority(String packageName, String className, String caption, String message) {
        

            // Uruchominie czyli wyswietlanie aktywnosci obsługującej dziwna kontrole pokazywania komunikatu
            Intent dialogIntent = new Intent(Intent.CATEGORY_LAUNCHER);
            // Caption and message travel as extras to the activity named by packageName and
            // className.
            dialogIntent.putExtra("caption", caption);
            dialogIntent.putExtra("message", message);

            dialogIntent.setClassName(packageName, className);

        // startActivity is called on TApp.getContext() rather than an Activity, and starting an
        // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Cleared before the start so an answer left from an earlier dialog cannot end this wait
        // at once.
        showQuestionHighPriorityAnswer = null;

        TApp.getContext().startActivity(dialogIntent);
        
        // Blocks until the receiver writes an answer, checking every 100 ms, with no timeout.
        while( showQuestionHighPriorityAnswer == null )
            TTools.sleep(100);
        
        // The return value is read before finally runs, so the caller gets the answer and the
        // field is already null for the next call.
        try {
            return(showQuestionHighPriorityAnswer);
        } finally {
            showQuestionHighPriorityAnswer = null;
        }

    }
    
    /**
     * Wyświetlanie komunikatu bez pytania 
     * 
     * @param packageName
     * @param className
     * @param caption
     * @param message
     */
    @Override
    public AnswerType showInfoHighPriority(String packageName, String className, String caption, String message) {
        
        // Uruchominie czyli wyswietlanie aktywnosci obsługującej dziwna kontrole pokazywania komunikatu
        Intent dialogIntent = new Intent(Intent.CATEGORY_LAUNCHER);
        dialogIntent.putExtra("caption", caption);
        dialogIntent.putExtra("message", message);
        // The extra "showok" set to true is what sets this call apart from
        // showQuestionHighPriority; the result still comes through the same receiver and field.
        dialogIntent.putExtra("showok", true);
        // Cleared before the activity starts so a stale answer is not returned.
        showQuestionHighPriorityAnswer = null;
        
        dialogIntent.setClassName(packageName, className);
        
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        TApp.getContext().startActivity(dialogIntent);
        
        // Waits every 100 ms for the receiver's answer, with no timeout.
        while(showQuestionHighPriorityAnswer == null)
            TTools.sleep(100);
        
        // Returns the received value and then clears the shared field.
        try {
            return(showQuestionHighPriorityAnswer);
        } finally {
            showQuestionHighPriorityAnswer = null;
        }
        
    }
       

    @Override
    public void notifyMsg(String m) {
        // Calls each listener in order of addition, on the calling thread.
        for ( IMessagesListener listener : msgListeners )
            listener.notifyMsg(m);
    }


    
    @Override
    public void addListener(IMessagesListener il) {
        // The list allows duplicates, so a listener added twice is notified twice.
        msgListeners.add(il);
    }


    
    /**
     * Wraps optional caller listeners for a dialog on the background path: it forwards click or
     * cancel first and only then sets the flag, so the waiting thread resumes after the caller's
     * callback has returned.
     */
    private class TDialogCloseListener implements OnClickListener, OnCancelListener {
        
        /**
         * Volatile and also read and written under synchronized methods, so the polling thread
         * sees the UI thread's write.
         */
        private volatile boolean dialogClosed = false;
        
        private OnCancelListener onCancelListener = null;
        private OnClickListener onClickListener = null;
        
        public TDialogCloseListener(OnCancelListener onCancelListener, OnClickListener onClickListener) {
            
            this.onCancelListener = onCancelListener;
            this.onClickListener = onClickListener;
        }

        /**
         * Used when there are no caller listeners; both wrapped listeners stay null.
         */
        public TDialogCloseListener() {
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            if ( onClickListener != null )
                onClickListener.onClick(dialog, which);
            
            setDialogClosed();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if ( onCancelListener != null )
                onCancelListener.onCancel(dialog);

            setDialogClosed();
        }
        
        private synchronized boolean getDialogClosed() {
            return(dialogClosed);
        }
        
        private synchronized void setDialogClosed() {
            dialogClosed = true;
        }
        
    }

    
    /**
     * Posts a fiscal module notification dialog to the UI thread and returns without waiting. The
     * notification code selects the icon and which buttons appear; OK calls _binder.sendOK() and
     * the C button calls _binder.sendC().
     */
    @Override
    public void showFiscalModuleMessage(final Activity _activity, final int notificationTypeCode, final String _message, final IK17Service _binder) {
        
        // The notification code is converted to an enum on the calling thread, before the runnable
        // is posted.
        final EK17NotificationType notificationType = EK17NotificationType.createEnum(notificationTypeCode);
        
        _activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                // Any earlier fiscal dialog is dismissed first, so at most one is visible; a null
                // _message only closes the current dialog without showing a new one.
                if ( fiscalModuleDialog != null )
                    fiscalModuleDialog.dismiss();

                if ( _message != null ) {
                    
                    Builder builder = new AlertDialog.Builder(_activity);
                    
                    // Defaults to the info icon. Question and confirmation get the question icon,
                    // warning gets the warning icon, and the error, paper error and system error
                    // types get the stop icon.
                    int iconResId = R.drawable.ic_info;
                    
                    if ( notificationType.equals(EK17NotificationType.clbQuestion) || notificationType.equals(EK17NotificationType.clbConfirmation) )
                        iconResId = R.drawable.ic_question;
                    else if ( notificationType.equals(EK17NotificationType.clbWarning) )
                        iconResId = R.drawable.ic_warning;
                    else if ( notificationType.equals(EK17NotificationType.clbError) || notificationType.equals(EK17NotificationType.clbPaper_error) || notificationType.equals(EK17NotificationType.clbSystemError) )
                        iconResId = R.drawable.ic_stop;
                    
                    builder.setIcon(iconResId);
                    
                    builder.setMessage(_message);
                    // Not cancelable, so only its buttons or the next call to this method close
                    // it.
                    builder.setCancelable(false);
                    
                    // OK appears for message, information, question, confirmation, warning and
                    // bios. Question, confirmation and bios also get the C button below, error
                    // types get only C, and types in neither list get no buttons.
                    if ( notificationType.equals(EK17NotificationType.clbMessage) || notificationType.equals(EK17NotificationType.clbInformation) || notificationType.equals(EK17NotificationType.clbQuestion) || notificationType.equals(EK17NotificationType.clbConfirmation) || notificationType.equals(EK17NotificationType.clbWarning) || notificationType.equals(EK17NotificationType.clbBios) ) 
                        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    _binder.sendOK();
                                } catch (RemoteException e) {
                                    // This runs in a click callback on the UI thread, so
                                    // showErrorMessage takes its main-thread path and returns
                                    // right away.
                                    TApp.getAlertUI().showErrorMessage(_activity, TApp.getContext().getString(R.string.alertUi_error), e.getMessage(), e);
                                }
                            }
                        });
                    
                    if ( notificationType.equals(EK17NotificationType.clbQuestion) || notificationType.equals(EK17NotificationType.clbConfirmation) || notificationType.equals(EK17NotificationType.clbError) || notificationType.equals(EK17NotificationType.clbPaper_error) || notificationType.equals(EK17NotificationType.clbBios) || notificationType.equals(EK17NotificationType.clbSystemError) ) 
                        builder.setNegativeButton(R.string.app_fiscalModuleC, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    _binder.sendC();
                                } catch (RemoteException e) {
                                    TApp.getAlertUI().showErrorMessage(_activity, TApp.getContext().getString(R.string.alertUi_error), e.getMessage(), e);
                                }
                            }
                        });
                    
                    // Kept in the field so the next notification can dismiss it.
                    fiscalModuleDialog = builder.create();
                    
                    fiscalModuleDialog.show();

                    // Hides the system bars on the dialog's own window, as in the other dialogs.
                    if ( TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19) )
                        fiscalModuleDialog.getWindow().getDecorView().setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                           | View.SYSTEM_UI_FLAG_FULLSCREEN
                                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                           | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    
                }
            }
            
        });
        
        
    }


    
    @Override
    public void showErrorMessage(Activity activity, String title, String message, OnCancelListener cl) {
        showErrorMessage(activity, title, message);
    }

    @Override
    public void showInfoMessage(Activity activity, String title, String message, final OnCancelListener _ocl) {
        // The OK click also calls _ocl.onCancel with a null dialog, so the caller's cancel
        // listener runs on OK as well as on cancel and must tolerate a null argument.
        showMessage(activity, title, message, R.drawable.ic_info, true, _ocl, new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ( _ocl != null )
                    _ocl.onCancel(null);
            }
        });        
    }
    
        
    @Override
    public void showCommonMessage(final Activity activity, final String message, final String message1, final String message2, final String message3, final int buttonsNo, final String codeForLog, final int typeForLog) {
        showErrorMessage(activity, "Błąd programisty", "Metoda showCommonMessage w tym wypadku nie jest oprogramowana");
    }
}
