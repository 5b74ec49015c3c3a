/*
 * Decides whether the operator set on the controller may perform a TControlledOperation, using
 * that operator's profile loaded from the database. checkPrivilege reports through the listener,
 * either at once or, when the profile requires authorization, later from a dialog where another
 * operator's card code is typed or scanned. isPermissionFor returns the profile's AuthorityType
 * without any dialog. With no operator set, checkPrivilege allows everything while isPermissionFor
 * denies, so setCurrentOperator decides which regime applies.
 */
package pl.com.galnolix.android.privileges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;

import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.barcodereader.BarcodeListener;
import pl.com.galnolix.barcodereader.IBarcodeReader;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilitiesandroid.R;

class TPrivilegeController implements IPrivilegeController
{
    /**
     * May be null, because both log helpers skip writing when it is.
     */
    private final IEventJournal log;
    private final IDatabase db;
    /**
     * A null value means no operator is set. It is read and written only inside synchronized
     * methods.
     */
    private TOperator currentOperator;
    /**
     * doAuthorization uses this without a null check, so it must be non-null whenever a profile
     * returns AUTHORIZATION.
     */
    private final IBarcodeReader barcodeReader;


    TPrivilegeController(IEventJournal _log, IDatabase _db, IBarcodeReader _barcodeReader)
    {
        log = _log;
        if(_db == null)
            throw new NullPointerException("Brak obieku interfejsu dostępu do bazy danych");
        db = _db;
        barcodeReader = _barcodeReader;
    }


    /**
     * Calls the listener once per call. For AVAILABLE, UNAVAILABLE and the profile or database
     * failures the call happens before returning. For AUTHORIZATION it comes later, from the
     * dialog callbacks. The missing-operator test comes first, so a null operation is still
     * allowed when no operator is set.
     */
    @Override
    public synchronized void checkPrivilege(TControlledOperation _operation, Activity _activity, IPrivilegeActionListener _actionListener)
    {

        if(currentOperator == null)
        {
           _actionListener.actionPerformed(true); //brak operatora, nie sprawdzamy prywilejów
           return;
        }

        if(_operation == null)
        {
            _actionListener.actionPerformed(false); //brak zdefiniowanej współnej akcji prywilejów
            return;
        }

        //operator musi mieć przypisany profil
        int profileCode = currentOperator.getProFileId();
        // -1 marks an operator without a profile. It is tested before any database query.
        if(profileCode == -1)
        {
            log("Brak przypisanego profilu do operatora");
            _actionListener.actionPerformed(false);
            return;
        }
        //sprawdz profil
        TOperatorProfile operatorProfile;
        try
        {
            operatorProfile =db.getOperatorProfileList().getById(profileCode);
        }
        catch (EDatabaseException e)
        {
            log(e);
            _actionListener.actionPerformed(false);
            return;
        }
        if(operatorProfile == null)
        {
            log("Brak przypisanego profilu do operatora");
            _actionListener.actionPerformed(false);
            return;
        }

        AuthorityType authorityType = operatorProfile.getAuthorityType(_operation);

        switch (authorityType)
        {
            case AVAILABLE:
                _actionListener.actionPerformed(true);
                break;
            case UNAVAILABLE:
                _actionListener.actionPerformed(false);
                break;
            case AUTHORIZATION:
                // The current operator is not consulted again. The operation is judged by the
                // profile of whichever operator owns the card code entered in the dialog.
                doAuthorization(_activity, _actionListener, _operation);
                break;
        }
    }


    /**
     * Does the same lookup as checkPrivilege but returns AUTHORIZATION as it is, opens nothing,
     * and answers UNAVAILABLE when no operator is set.
     */
    @Override
    public synchronized AuthorityType isPermissionFor(TControlledOperation _operation)
    {
        if(currentOperator == null)
        {
            return AuthorityType.UNAVAILABLE; //brak operatora
        }

        if(_operation == null)
            return AuthorityType.UNAVAILABLE; //brak zdefiniowanej współnej akcji prywilejów

        //operator musi mieć przypisany profil
        int profileCode = currentOperator.getProFileId();
        if(profileCode == -1)
            return AuthorityType.UNAVAILABLE;
        //sprawdz profil
        TOperatorProfile operatorProfile;
        try
        {
            operatorProfile = db.getOperatorProfileList().getById(profileCode);
        }
        catch (EDatabaseException e)
        {
            log(e);
            return AuthorityType.UNAVAILABLE;
        }
        if(operatorProfile == null)
        {
            log("Brak przypisanego profilu do operatora");
            return AuthorityType.UNAVAILABLE;
        }
        return operatorProfile.getAuthorityType(_operation);
    }


    /**
     * Shows the card-code dialog and returns immediately, so every outcome arrives from its
     * callbacks. It must run on a thread with a Looper, because it creates views, a dialog and a
     * Handler bound to the calling thread.
     */
    private void doAuthorization(final Activity _activity, final IPrivilegeActionListener _actionListener, final TControlledOperation _operation)
    {
        final String title = TApp.getContext().getString(R.string.privileges_authorizationRequired);
        String s =TApp.getContext().getString(R.string.privileges_operation) + " <b>" + _operation.getName() + "</b><br /><br />";
        s = s + TApp.getContext().getString(R.string.privileges_authorizationCode);
        final String message = s;
        final EditText input = new EditText(_activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setMessage(Html.fromHtml(message))
                .setTitle(title);

        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The outer catch turns any exception thrown below, including database errors from
                // the two lookups, into a logged entry, an error dialog and a denial.
                try
                {
                    String cardCode = input.getText().toString().trim();
                    if (cardCode.isEmpty())
                    {
                        log(String.format("AUTORYZACJA (%s): Nie wprowadzono kodu karty identyfikacyjnej!", _operation.getName()));
                        TApp.getAlertUI().showErrorMessage(_activity, R.string.privileges_privilegeCheckFailure, R.string.privileges_identificationCardNotEntered);
                        _actionListener.actionPerformed(false);
                        return;
                    }
                    try
                    {
                        // Only checks that the code parses as an int; the parsed value is
                        // discarded and the lookup uses the trimmed string. For example, "00123"
                        // passes and is searched as "00123", while "12a" or "99999999999" (beyond
                        // int range) is rejected.
                        Integer.valueOf(cardCode);
                    } catch (Throwable e)
                    {
                        log(String.format("AUTORYZACJA (%s): Niepoprawny format kodu karty identyfikacyjnej", _operation.getName()));
                        TApp.getAlertUI().showErrorMessage(_activity, R.string.privileges_privilegeCheckFailure, R.string.privileges_identificationCardIncorrect);

                        _actionListener.actionPerformed(false);
                        return;
                    }
                    //czytanie operatora z bazy danych (przypisanej dla niego karty)
                    TOperator currentOperator = db.getOperatorList(false, true, false).getByIdCardCode(cardCode);
                    if (currentOperator == null)
                    {
                        TApp.getAlertUI().showErrorMessage(_activity, R.string.privileges_privilegeCheckFailure, R.string.privileges_operatorCanNotBeFound);
                        _actionListener.actionPerformed(false);
                        return;
                    }

                    int profileCode = currentOperator.getProFileId();
                    if (profileCode == -1)
                    {
                        log("Brak przypisanego profilu do operatora");
                        _actionListener.actionPerformed(false);
                        return;
                    }
                    //sprawdz profil
                    TOperatorProfile operatorProfile = db.getOperatorProfileList().getById(profileCode);
                    if (operatorProfile == null)
                    {
                        log("Brak przypisanego profilu do operatora");
                        _actionListener.actionPerformed(false);
                        return;
                    }

                    AuthorityType authorityType = operatorProfile.getAuthorityType(_operation);

                    // If the authorizing operator's own profile also returns AUTHORIZATION, the
                    // result is a denial, so authorization never asks for a second card.
                    switch (authorityType)
                    {
                        case AVAILABLE:
                            _actionListener.actionPerformed(true);
                            break;
                        case UNAVAILABLE:
                            _actionListener.actionPerformed(false);
                            break;
                        case AUTHORIZATION:
                            _actionListener.actionPerformed(false);
                            break;
                    }
                }
                catch (Throwable e)
                {
                    log(e);
                    TApp.getAlertUI().showErrorMessage(_activity, R.string.privileges_privilegeCheckFailure, e);
                    _actionListener.actionPerformed(false);
                }
            }
        });

        // A button press dismisses the dialog without firing the cancel listener. Together with
        // onCancel, this gives the listener one answer per dialog.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _actionListener.actionPerformed(false);
                    }
                }
        );

        // Covers closing the dialog without a button, for example with the back key. Without it
        // the caller would get no answer.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                _actionListener.actionPerformed(false);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setView(input, 15, 0, 15, 0);
        alertDialog.show();

        //czytnik barcode'ów
        final TAuthorizationBarcodeListener barcodeListener = new TAuthorizationBarcodeListener(input);
        barcodeReader.registerBarcodeListener(barcodeListener);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                barcodeReader.removeBarcodeListener(barcodeListener);
            }
        });
    }

    /**
     * Synchronized with the check methods, so a check reads the field under the same lock as this
     * write. Passing null switches checkPrivilege to allow everything.
     */
    synchronized void setCurrentOperator(TOperator _operator)
    {
        currentOperator = _operator;
    }


    /**
     * Uses the exception message as the event text. Every entry, plain refusals included, is
     * logged at SEVERE.
     */
    private void log(Throwable _e)
    {
        if(log != null)
            log.logEvent(Level.SEVERE, _e.getMessage(), _e);
    }

    private void log(String _message)
    {
        if(log != null)
            log.logEvent(Level.SEVERE, _message);
    }

    /**
     * Builds the title, the "for operation" phrase, a blank line and the operation name, then adds
     * a blank line and _message when one is given. It reads no controller state, so the result
     * does not depend on the current operator.
     */
    @Override
    public void showNoPrivilegeInfo(TControlledOperation _operation, Activity _activity, String _message,DialogInterface.OnCancelListener _cancelListener)
    {
        final String title = TApp.getInstance().getString(R.string.privileges_noPrivilege);
        String message = _message == null  ? String.format("%s %s\n\n%s", title, TApp.getInstance().getString(R.string.privileges_forOperation), _operation.getName()) :
                String.format("%s %s\n\n%s\n\n%s", title, TApp.getInstance().getString(R.string.privileges_forOperation), _operation.getName(), _message);
        TApp.getAlertUI().showInfoMessage(_activity, title, message, _cancelListener);
    }

    /**
     * Only fills the card-code field; the user must still press OK to run the check.
     */
    private class TAuthorizationBarcodeListener implements BarcodeListener
    {
        /**
         * The no-argument constructor binds to the Looper of the thread that ran doAuthorization,
         * so setText runs there whatever thread calls notifyBarcode.
         */
        private Handler handler = new Handler();
        private final EditText cardCodeInput;

        TAuthorizationBarcodeListener(EditText _cardCodeInput)
        {
            cardCodeInput = _cardCodeInput;
        }

        @Override
        public boolean notifyBarcode(final String _barcode)
        {
            try
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cardCodeInput.setText(_barcode);
                    }
                });
            }
            finally
            {
                barcodeReader.removeBarcodeListener(this);
            }
            return true;
        }
    }
}
