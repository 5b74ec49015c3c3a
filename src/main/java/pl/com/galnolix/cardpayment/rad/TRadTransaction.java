/*
 * Runs one card payment by locking the visual editor, delegating to the service's listener and
 * writing the outcome back into the payment editor. Only sales are passed on; any other direction,
 * an inactive listener or a false result raises ECardPaymentException, which executePayment turns
 * into a declined result with the exception message shown and the editor unlocked.
 */
package pl.com.galnolix.cardpayment.rad;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;

class TRadTransaction implements ICardPaymentTransaction {

    private final ICardPaymentVisualEditorListener visualEditor;
    private final TRadCpService service;

    TRadTransaction(ICardPaymentVisualEditorListener visualEditor, TRadCpService service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }

    /**
     * Both the success and failure paths set acceptance, session-finished, declined message and
     * account number, so the editor always ends with a finished session.
     */
    @Override
    public void executePayment(ICardPaymentEditor editor) {
        // BLOKADA EDYTORA

        visualEditor.lockEditor();

        // komunikat
        visualEditor.setMessage("Komunikacja z M/platform...");

        try {
            // pobierz dane
            visualEditor.getMSRTrack2("");

            // The direction is read from the editor here to choose the operation, and read again
            // below to choose how to finish.
            doTransaction(editor.getAmount(), editor.getDirection(), editor);

            // zaakceptuj operacje
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");

            // komunikat o sukcesie/porazce
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                // wylacznie komunikat
                visualEditor.unlockEditor();
            } else {
                visualEditor.setMessage("Transakcja zaakceptowana.");
                // zamknij edytor
                TTools.sleep(1500);
                // The pause just before this keeps the success message visible before the editor
                // is closed.
                visualEditor.closeEditor();
            }
        } catch (ECardPaymentException e) {
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(e.getMessage());
            editor.setAccountNumber("");

            visualEditor.setMessage(e.getMessage());
            // On failure the editor is unlocked rather than closed, so the operator can see the
            // reason.
            visualEditor.unlockEditor();
        }
    }

    /**
     * implementacja transakcji
     *
     * @param amount kwota
     * @param direction kierunek
     * @param editor obiekt editora
     * @throws ECardPaymentException
     */
    private void doTransaction(INumber amount, ICardPaymentEditor.CP_Direction direction, ICardPaymentEditor editor) throws ECardPaymentException {
        // nieznane operacje
        if (direction != ICardPaymentEditor.CP_Direction.CPD_Sale) {
            // Refunds, day reports and any other direction end here, before the listener is
            // contacted.
            throw new ECardPaymentException("Ta operacja nie jest zaimplementowana w M/platform.");
        } else {
            // sprawdz status
            if (service.radCallbacks.isRadActive()) {
                // wykonaj transakcje
                if (service.radCallbacks.doTransaction(amount, service.cfgTimeoutMs)) {
                    // transakcja sie powiodla
                } else {
                    // A false return from the listener carries no detail, so only a generic
                    // message can be shown.
                    throw new ECardPaymentException("Operacja nieudana!");
                }
            } else {
                throw new ECardPaymentException("Usługa M/platform nie jest aktywna.");
            }
        }
    }
}
