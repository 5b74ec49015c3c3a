/*
 * Runs one card-terminal operation for the point-of-sale editor: a sale or refund, an end-of-day
 * report, or a reprint of the terminal's last transaction. executePayment branches on the editor's
 * direction and hands off to doSale, doDailyReport or printLastTransaction. Each of these polls
 * service.terminal.trStatus() every 600 ms and reacts to the status it finds. Terminal queries are
 * answered through dialogs run on a helper thread, and any stored batch report is read, saved as
 * XML and printed before the operation goes on. Results go back to the editor's setters, receipts
 * go to service.printer or service.printContainer, and the terminal is disposed after every
 * executePayment call.
 */
package pl.com.galnolix.cardpayment.eservice2;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEAuthorityLevel;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEDialogType;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEInputMode;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.IVEExtInfo;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.cardpayment.paytel2.ETransactionResult;
import pl.com.galnolix.cardpayment.paytel2.ETransactionStatus;
import pl.com.galnolix.cardpayment.paytel2.PT2DeclinedException;
import pl.com.galnolix.cardpayment.paytel2.PT2HiProtoException;
import pl.com.galnolix.cardpayment.paytel2.PT2LoProtoException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Keeps no per-transaction fields. Each operation reads terminal state afresh through the service
 * and reports its outcome by writing into the editor passed to it.
 */
final class TESV2Transaction implements ICardPaymentTransaction {

    /**
     * UI callback. It is locked when an operation starts and then receives progress messages and
     * dialog requests. It is closed after success or unlocked after a failure.
     */
    private final ICardPaymentVisualEditorListener visualEditor;
    /**
     * Shared holder of the terminal link, the printer and print container, the event log, the
     * cashback and first-receipt flags, the report directory and the handler creator used by the
     * report data.
     */
    private final TESV2Service service;

    public TESV2Transaction(final ICardPaymentVisualEditorListener visualEditor, final TESV2Service service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }

    /**
     * Entry point. Sale and refund run doSale and print a confirmation. Day report and last
     * transaction delegate to their own methods, which catch their own exceptions. Any exception
     * from the sale path lands in the outer catch, which prints a decline, cancel or error receipt
     * and marks the editor as not accepted. The finally block disposes the terminal link on every
     * path, including returns from inside the switch.
     */
    public void executePayment(final ICardPaymentEditor editor) {
        visualEditor.lockEditor();
        visualEditor.setMessage("Łączenie z terminalem...");
        try {
            // No default branch: a direction other than these four cases leaves the switch without
            // changing the editor, and only the terminal disposal in finally runs.
            switch (editor.getDirection()) {
                case CPD_Sale:
                case CPD_Refund: {
                    service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", editor.getAmount().toStringFormatted("0.00")));
                    // doSale returns only an accepted result. A decline arrives as
                    // PT2DeclinedException and any other failure as a different exception, and
                    // both skip the printing below and go to the outer catch.
                    TRespTrEnd end = this.doSale(editor);

                    try { // wydruk poprawnej transakcji
                        visualEditor.setMessage("Trwa wydruk...");
                        // The printer is released for this card number before any confirmation is
                        // printed. A failure here raises ECardPaymentPrinterException and skips
                        // every receipt, yet the transaction still counts as accepted below.
                        service.printer.freePrinter(true, true, end.cardNumber);

                        // wydruk potwierdzenia
                        if (end.isContactless()) {
                            // The first copy goes to service.printer when cfgPrintFirstPINReceipt
                            // is set, otherwise to printContainer. In both cases a second copy
                            // flagged true is then printed on service.printer.
                            ICardPaymentPrinter.IEFTPrintableData data = end.asPrintable(editor);
                            if (service.cfgPrintFirstPINReceipt) {
                                service.printer.printRTAN(data, false);
                            } else {
                                service.printContainer.printRTAN(data, true);
                            }
                            service.printer.printRTAN(end.asPrintable(editor), true);
                        } else {
                            switch (end.getAuthorizationMethod()) {
                                case am_PIN: {
                                    ICardPaymentPrinter.IEFTPrintableData data = end.asPrintable(editor);
                                    if (service.cfgPrintFirstPINReceipt) {
                                        service.printer.printRTAP(data, false);
                                    } else {
                                        service.printContainer.printRTAP(data, true);
                                    }
                                    service.printer.printRTAP(end.asPrintable(editor), true);
                                    break;
                                }
                                case am_Signature: {
                                    // Only one copy is printed here because printSignature already
                                    // printed the copy to be signed, flagged false, while doSale
                                    // was handling the wait-for-signature status.
                                    service.printer.printRTAS(end.asPrintable(editor), true);
                                    break;
                                }
                                default: {
                                    service.printer.printRTAN(end.asPrintable(editor), true);
                                    break;
                                }
                            }
                        }
                    } catch (ECardPaymentPrinterException e) {
                        // The money has already been taken at this point, so a printer failure is
                        // only shown to the operator and does not change the accepted result set
                        // below.
                        visualEditor.showErrorMessage("Transakcja UDANA! Pieniądze z konta pobrane. "
                                + "Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką.", e);
                    }

                    // Outcome handed back to the editor: accepted, session finished, no decline
                    // text, and the card number from the terminal's end-of-transaction record as
                    // the account number.
                    editor.setAcceptance(true);
                    editor.setSessionFinished(true);
                    editor.setDeclinedMessage("");
                    editor.setAccountNumber(end != null ? end.cardNumber : "");
                    // Cashback is copied only when the terminal reported a positive amount. A null
                    // or zero cashback leaves the editor's cashback untouched.
                    if (end.cashbackAmount != null && end.cashbackAmount.isPositive()) {
                        editor.setAmountCashback(end.cashbackAmount);
                    }

                    visualEditor.setMessage("Transakcja zaakceptowana.");
                    // Keeps the acceptance message visible for 1.5 s before closeEditor removes
                    // the window.
                    TTools.sleep(1500);
                    visualEditor.closeEditor();
                    return;
                }

                case CPD_DayReport: {
                    service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie raportu zamknięcie dnia");
                    doDailyReport(editor);
                    return;
                }

                case CPD_LastTransaction: {
                    service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");
                    printLastTransaction(editor);
                    return;
                }
            }
        } catch (Exception e) {
            // Every failure of a sale or refund is logged with its message. The same message then
            // becomes the decline text shown on the editor.
            service.eventLog.logEvent(Level.WARNING, "<- " + e.getMessage());
            try { // wydruk nieudanej transakcji
                // The printer is released with an empty card number, because a failed operation
                // may have no card data.
                service.printer.freePrinter(true, false, "");
                // A terminal decline carries the terminal's end record, so its details can be
                // printed. If the result code is tr07 (interrupted by user), the RTC receipt is
                // chosen. For any other result code the RTD receipt is chosen. Either way the
                // first copy is routed by cfgPrintFirstPINReceipt and the second always goes to
                // service.printer.
                if (e instanceof PT2DeclinedException) {
                    PT2DeclinedException e1 = (PT2DeclinedException) e;
                    ICardPaymentPrinter.IEFTPrintableData data = e1.getRespTrEnd().asPrintable(editor);
                    if (e1.getRespTrEnd().transactionResult != ETransactionResult.tr07_TransactionInterruptedByUser) {
                        if (service.cfgPrintFirstPINReceipt) {
                            service.printer.printRTD(data, false);
                        } else {
                            service.printContainer.printRTD(data, false);
                        }
                        service.printer.printRTD(data, true);
                    } else {
                        if (service.cfgPrintFirstPINReceipt) {
                            service.printer.printRTC(data, false);
                        } else {
                            service.printContainer.printRTC(data, false);
                        }
                        service.printer.printRTC(data, true);
                    }
                } else {
                    // Failures that are not terminal declines (timeouts, wrong terminal state,
                    // protocol errors) have no terminal record, so an error receipt is built from
                    // the editor alone and printed twice, first with false and then with true.
                    TESV2PrintableDataRTE rte = new TESV2PrintableDataRTE(editor);
                    service.printer.printRTE(rte, false);
                    service.printer.printRTE(rte, true);
                }
            } catch (ECardPaymentPrinterException e1) {
                // A printer failure while printing the refusal receipt is only reported. The
                // editor is still marked as declined below.
                visualEditor.showErrorMessage("Transakcja nieudana. ODMOWA. "
                        + "Nie udał się też wydruk pokwitowania odmowy. ", e);
            }

            // Failure outcome: not accepted, session finished, and the exception message as the
            // decline reason. The editor is unlocked, not closed, so the operator can see the
            // message and retry.
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(e.getMessage());
            editor.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        } finally {
            // The terminal is disposed on every exit, whether the call returned, threw or fell out
            // of the switch.
            service.terminal.dispose();
        }
    }

    /**
     * Rozpoczyna i przetwarza raport dniowy
     *
     * @param editor parametry transakcji
     */
    private void doDailyReport(final ICardPaymentEditor editor) {
        // Runs in two phases. First it empties any report the terminal still holds, then it starts
        // a new day report and polls until the terminal delivers it. All exceptions are caught at
        // the end of the method, so this method never throws to executePayment.
        try {
            // W pierwszej fazie trzeba sprawdzić czy w terminalu nie ma niewydrukowanego wcześniej raportu.
            // Jeśli jest to trzeba go najpierw wydrukować i skasować z terminala i dopiero wtedy rozpocząć 
            // raport drugi.
            while (true) {
                // Repeats while the terminal reports a completed batch. Each pass reads, saves and
                // prints one stored report, and reading it also deletes it from the terminal.
                // Error 8 from readReportFromTerminal is treated as "no further report" and
                // ignored.
                TRespTrStatus status = service.terminal.trStatus();
                if (status.getStatus() == ETransactionStatus.ts0D_BatchCompleted) {
                    try {
                        readReportFromTerminal();
                    } catch (PT2HiProtoException e) {
                        if (e.getErrorNo() != 8) { // błąd nie raportu - tego, że w terminalu nie
                            throw e;             // ma drugiego, niepuszczonego raportu
                        }
                    }
                } else {
                    break;
                }
            }

            // The timeout clock starts only after the report request is sent, so time spent
            // draining older reports does not count toward the 180 s limit.
            service.terminal.trBeginDailyReport();
            long transactionBeginTime = System.currentTimeMillis();

            // pętla transakcji
            while (true) {
                TRespTrStatus trStatus = service.terminal.trStatus();

                // There is no default branch. Statuses not listed here, such as in-progress
                // states, just fall through to the timeout check and the 600 ms sleep.
                switch (trStatus.getStatus()) {
                    // A completed batch is the signal that the requested report is ready. It is
                    // read, saved and printed the same way as the older reports, and the editor is
                    // then marked accepted and closed.
                    case ts0D_BatchCompleted: {
                        try {
                            readReportFromTerminal();
                        } catch (PT2HiProtoException e) {
                            if (e.getErrorNo() != 8) { // błąd nie raportu - tego, że w terminalu nie
                                throw e;          // ma drugiego, niepuszczonego raportu
                            }
                        }

                        editor.setAcceptance(true);
                        editor.setSessionFinished(true);
                        editor.setDeclinedMessage("");
                        editor.setAccountNumber("");
                        visualEditor.setMessage("Raport wydrukowany.");
                        TTools.sleep(1500);
                        visualEditor.closeEditor();
                        return;
                    }

                    case ts81_ReconciliationNeeded:
                    case Unknown: {
                        throw new ECardPaymentException("Terminal jest w niewłaściwym trybie: \""
                                + trStatus.getStatus().getDescription() + "\"");
                    }

                    case ts80_AppInErrorState: {
                        throw new ECardPaymentException(trStatus.getStatus().getDescription());
                    }

                    case ts06_WaitTrEnd: { // odebranie wyniku operacji - odrzucenie kończy raport błędem
                        TRespTrEnd end = service.terminal.trEnd();
                        // An accepted end result does not finish the report. The loop keeps
                        // polling until the batch-completed status appears.
                        if (end.transactionResult != ETransactionResult.tr00_Accepted) {
                            // A rejected report result becomes PT2DeclinedException and goes to
                            // the catch below like any other failure.
                            throw new PT2DeclinedException(end, false);
                        }
                        break;
                    }
                }

                // sprawdzenie czasu tranzakcji i wyłapanie typowego przypadku zerwania połączenia     
                long timeRemaining = transactionBeginTime + 180000 - System.currentTimeMillis();
                // The remaining time is begin + 180000 − now. For example, with begin = 10 000 ms
                // and now = 190 500 ms it is −500, so the operation is aborted. This limit also
                // catches a lost connection that would otherwise keep the loop polling forever.
                if (timeRemaining <= 0) {
                    throw new ECardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... "
                            + "Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");
                }
                TTools.sleep(600);
            }
        } catch (Exception e) {
            // Every failure here is written into the editor with acceptance set to true and an
            // empty decline message. Only the visual editor shows the exception text, and it is
            // unlocked for another attempt.
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * Wydruk ostatniej transakcji z terminala
     *
     * @param editor parametry transakcji
     */
    private void printLastTransaction(final ICardPaymentEditor editor) throws PT2LoProtoException, PT2HiProtoException {
        // Polls until the terminal is idle, clearing whatever blocks it along the way. A pending
        // end result is collected, a stored batch report is printed, and any other state is
        // cancelled. Once idle, it fetches and prints the last transaction.
        try {
            // pętla transakcji
            while (true) {
                // Each pass re-reads the status, so a cancel or collected result sent in the
                // previous pass is seen before the next decision.
                TRespTrStatus trStatus = service.terminal.trStatus();
                switch (trStatus.getStatus()) {
                    case ts81_ReconciliationNeeded: {
                        throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - "
                                + "zgłasza, że konieczne jest wykonanie uzgodnienie (ang.: reconciliation).");
                    }
                    case ts80_AppInErrorState: {
                        throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - "
                                + "zgłasza, że jest w trybie błędu.");
                    }

                    case ts00_Idle: {
                        visualEditor.setMessage("Pobieranie ostatniej transakcji...");
                        // Fetches the end record of the most recent transaction. It is printed as
                        // a single copy flagged false, whatever its outcome was.
                        TRespTrEnd end = service.terminal.trLastTransaction();

                        try {
                            // A printer problem here is turned into ECardPaymentException. That
                            // exception reaches this method's own catch and ends the reprint, with
                            // its text shown to the operator.
                            service.printer.freePrinter(true, true, end.cardNumber);
                        } catch (ECardPaymentPrinterException e) {
                            service.eventLog.logEvent(Level.SEVERE, "Nie udało się zwolnienie drukarki.", e);
                            throw new ECardPaymentException("Nie udało się zwolnienie drukarki.");
                        }

                        // wydruk pokwitowania                        
                        visualEditor.setMessage("Drukowanie potwierdzenia...");
                        try {
                            // Accepted transactions use the same receipt choice as a live sale:
                            // RTAN for contactless, and otherwise RTAP for PIN, RTAS for signature
                            // and RTAN for anything else.
                            if (end.transactionResult == ETransactionResult.tr00_Accepted) {
                                if (end.isContactless()) {
                                    service.printer.printRTAN(end.asPrintable(editor), false);
                                } else {
                                    switch (end.getAuthorizationMethod()) {
                                        case am_PIN: {
                                            service.printer.printRTAP(end.asPrintable(editor), false);
                                            break;
                                        }
                                        case am_Signature: {
                                            service.printer.printRTAS(end.asPrintable(editor), false);
                                            break;
                                        }
                                        default: {
                                            service.printer.printRTAN(end.asPrintable(editor), false);
                                            break;
                                        }
                                    }
                                }
                            } else if (end.transactionResult == ETransactionResult.tr07_TransactionInterruptedByUser) {
                                // The user-interrupted result code gets the cancel receipt. Every
                                // other non-accepted result gets the decline receipt.
                                service.printer.printRTC(end.asPrintable(editor), false);
                            } else {
                                service.printer.printRTD(end.asPrintable(editor), false);
                            }
                        } catch (ECardPaymentPrinterException e) {
                            service.eventLog.logEvent(Level.SEVERE, "Nie udał się wydruk ostatniej transakcji.", e);
                            throw new ECardPaymentException("Nie udał się wydruk ostatniej transakcji.");
                        }

                        editor.setAcceptance(true);
                        editor.setSessionFinished(true);
                        editor.setDeclinedMessage("");
                        editor.setAccountNumber("");

                        visualEditor.setMessage("Operacja zakończona.");
                        TTools.sleep(1500);
                        visualEditor.closeEditor();
                        return;
                    }

                    case ts0D_BatchCompleted: {
                        try {
                            readReportFromTerminal();
                        } catch (PT2HiProtoException e) {
                            if (e.getErrorNo() != 8) { // błąd nie raportu - tego, że w terminalu nie
                                throw e;          // ma drugiego, niepuszczonego raportu
                            }
                        }
                        break;
                    }

                    case ts06_WaitTrEnd: {
                        // The pending result of an earlier operation is collected and thrown away,
                        // so the terminal can return to idle on a later pass.
                        service.terminal.trEnd(); // odebranie zaległego wyniku poprzedniej operacji
                        break;
                    }

                    default: {
                        // Cancels the current terminal operation and waits an extra second so the
                        // terminal can settle before the status is polled again.
                        cancelTransaction();
                        TTools.sleep(1000);
                        break;
                    }
                }

                TTools.sleep(600);
            }
        } catch (Exception e) {
            // Failures are reported the same way as in doDailyReport: the editor is marked
            // accepted with no decline text, and the error is shown only in the visual editor.
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * Rozpoczyna i przetwarza pojedynczą transakcję
     *
     * @param editor parametry transakcji
     * @return wynik zaakceptowanej transakcji
     */
    private TRespTrEnd doSale(final ICardPaymentEditor editor)
            throws ECardPaymentException, PT2LoProtoException, PT2HiProtoException, PT2DeclinedException {
        // pętla transakcji
        while (true) {
            // The outer loop brings the terminal to idle first. It prints stored reports, collects
            // stale results and cancels other operations. Reconciliation-needed and error states
            // abort at once. The inner loop then drives one purchase or refund until it ends.
            TRespTrStatus trStatus = service.terminal.trStatus();
            switch (trStatus.getStatus()) {
                case ts0D_BatchCompleted: {
                    try {
                        readReportFromTerminal();
                    } catch (PT2HiProtoException e) {
                        if (e.getErrorNo() != 8) { // błąd nie raportu - tego, że w terminalu nie
                            throw e;          // ma drugiego, niepuszczonego raportu
                        }
                    }
                    break;
                }

                case ts81_ReconciliationNeeded: {
                    throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - "
                            + "zgłasza, że konieczne jest wykonanie uzgodnienie (ang.: reconciliation).");
                }
                case ts80_AppInErrorState: {
                    throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - "
                            + "zgłasza, że jest w trybie błędu.");
                }

                case ts00_Idle: { // prawidłowy - rozpoczynamy transakcję
                    // Purchase and refund are both started from here. A refund also passes the POS
                    // transaction number. Any other direction is rejected before anything is sent
                    // to the terminal.
                    if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale) {
                        service.terminal.trBeginPurchase(editor.getAmount(), "");
                    } else if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                        visualEditor.setMessage("Rozpoczęcie zwrotu na terminalu");
                        service.terminal.trBeginRefund(editor.getAmount(), editor.getPOSTransactionNumber());
                    } else {
                        throw new ECardPaymentException("Błąd programisty - nieprawidłowy typ operacji");
                    }

                    // The 180 s transaction limit is measured from this point, after the terminal
                    // has accepted the start command.
                    long transactionBeginTime = System.currentTimeMillis();

                    // obsługa transakcji
                    while (true) {
                        // After the switch, the inner loop handles any query carried by this
                        // status, checks the timeout and sleeps 600 ms. The ts01 wait-card branch
                        // skips all of these through continue.
                        TRespTrStatus trStatus2 = service.terminal.trStatus();

                        switch (trStatus2.getStatus()) {
                            case ts01_WaitCard: {
                                // Blocks in a cancellable dialog until the status leaves
                                // wait-card. It then restarts the loop at once, without the query
                                // handling, timeout check or sleep.
                                waitForStatusChange(trStatus2);
                                continue;
                            }

                            case ts05_WaitSign: {
                                // Fetches the signature slip data and prints the copy to be
                                // signed. The loop then continues, waiting for the status to move
                                // on.
                                printSignature(editor);
                                break;
                            }

                            case ts06_WaitTrEnd: {
                                // The only exit from a running transaction that is not an
                                // exception. An accepted result is returned to executePayment, and
                                // any other result is thrown with the terminal's end record
                                // attached so a refusal receipt can be printed.
                                TRespTrEnd end = service.terminal.trEnd();

                                if (end.transactionResult != ETransactionResult.tr00_Accepted) { // odmowa
                                    throw new PT2DeclinedException(end, false);
                                } else { // płatność zaakceptowana
                                    return end;
                                }
                            }
                            
                            // Once a transaction has started, these states mean it was lost or
                            // never really began, so the operation is aborted instead of
                            // restarted.
                            case ts00_Idle:
                            case ts81_ReconciliationNeeded:
                            case ts0D_BatchCompleted:
                            case Unknown: {
                                throw new ECardPaymentException("Terminal jest w niewłaściwym trybie: \""
                                        + trStatus2.getStatus().getDescription() + "\"");
                            }

                            case ts80_AppInErrorState: {
                                throw new ECardPaymentException(trStatus2.getStatus().getDescription());
                            }

                            case ts02_WaitPIN:
                            case ts03_WaitEMVApp:
                            case ts04_WaitHost:
                            case ts07_WaitNoCard:
                            case ts08_WaitBusy:
                            case ts09_InProgress:
                            case ts0A_WaitCopy:
                            case ts0B_WaitAuthCode:
                            case ts0C_WaitAction:
                            case ts10_CheckCardCompleted:
                            case ts0F_CashBackAmount:
                            case ts0E_DCCCurrency: {
                                // ustawienie komunikatu - tekst terminala, a gdy go brak, opis statusu
                                if (trStatus2.queryText().isEmpty()) {
                                    // The terminal's own text is preferred for the on-screen
                                    // message. When the terminal supplies none, the status
                                    // description is shown.
                                    visualEditor.setMessage(trStatus2.getStatus().getDescription());
                                } else {
                                    visualEditor.setMessage(trStatus2.queryText());
                                }
                                break;
                            }
                            
                            default: {
                                break;
                            }
                        }

                        // dopiero potem obsługa query - czasem query blokuje operację na żądanie klienta
                        if (trStatus2.isQuery()) {
                            // Queries are handled only after the status branch.
                            // processUserInteraction may throw to abort the sale, or send a cancel
                            // that ends the transaction at the customer's request.
                            processUserInteraction(trStatus2, editor);
                        }

                        // sprawdzenie czasu transakcji i wyłapanie typowego przypadku zerwania połączenia     
                        long timeRemaining = transactionBeginTime + 180000 - System.currentTimeMillis();
                        // Same limit as in the day report: once now − begin exceeds 180000 ms, the
                        // sale is abandoned with an instruction to check the terminal and try
                        // again.
                        if (timeRemaining <= 0) {
                            throw new ECardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... "
                                    + "Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");
                        }
                        TTools.sleep(600);
                    }
                }

                case ts06_WaitTrEnd: { // czekamy na powrót na ekran główny terminala
                    // A result left over from an earlier operation is collected, and its content
                    // is discarded, so the terminal can return to idle before a new sale starts.
                    service.terminal.trEnd();
                    break;
                }

                default: { // w każdym innym stanie przerywamy bieżącą operację na terminalu
                    // i czekamy, aż terminal wróci do stanu bezczynności
                    cancelTransaction();
                    // After cancelling, waits 1 s on top of the normal 600 ms poll delay before
                    // the idle state is checked again.
                    TTools.sleep(1000);
                    break;
                }
            }

            TTools.sleep(600);
        }
    }

    /**
     * Pyta, czy na sumę dokonywanej operacji klient nie zechciałby wybrać CashBacka
     *
     * @param editor parametry transakcji
     * @return Wybrana kwota cashback
     */
    private INumber askForCashback(final ICardPaymentEditor editor) {
        // Returns zero unless the service offers cashback, the operation is a sale, the sale is
        // not manual, and the customer answers yes. The amount dialog is shown again whenever it
        // closes with a result other than Ok, Cancel or Yes.
        INumber cashback = TNumbersFactory.ZERO;

        if (service.isCashbackAvailable && editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale && !editor.getManualSale()) {
            if (visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?")) {
                ICardPaymentVisualEditorListener.IVEExtInfo ans;
                do {
                    ans = visualEditor.getExtInfo(
                            ICardPaymentVisualEditorListener.EVEDialogType.OkCancel, "Płatność kartą", "Podaj kwotę wypłaty CashBack",
                            ICardPaymentVisualEditorListener.EVEInputMode.Amount, 7, 30,
                            ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER, null
                    );
                } while (ans != null
                        && ans.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                        && ans.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel
                        && ans.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes
                );
                // Only Ok or Yes turns the typed text into a number. Cancel or a null answer
                // leaves the result at zero.
                if (ans != null
                        && (ans.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                        || ans.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Yes)) {
                    cashback = TNumbersFactory.createNumber(ans.getResultText());
                }
            }
        }

        return cashback;
    }

    /**
     * Wydruk pokwitowania do podpisu
     */
    private void printSignature(final ICardPaymentEditor editor) throws PT2LoProtoException, PT2HiProtoException {
        // Called while the terminal waits for a signature. If the printer cannot be released, the
        // terminal operation is cancelled and the print below is still attempted. Print failures
        // are only logged, never thrown.
        TRespTrEnd end = service.terminal.trEnd();
        try {
            service.printer.freePrinter(true, true, end.cardNumber);
        } catch (ECardPaymentPrinterException e) {
            service.eventLog.logEvent(Level.SEVERE, "Nie udało się zwolnienie drukarki (wydruk potwierdzenia do podpisu).", e);
            cancelTransaction();
        }
        try {
            service.printer.printRTAS(end.asPrintable(editor), false);
        } catch (ECardPaymentPrinterException e) {
            service.eventLog.logEvent(Level.SEVERE, "Nie udał się wydruk pokwitowania do podpisu.", e);
        }
    }

    /**
     * Przerywa bieżącą operację na terminalu
     */
    private void cancelTransaction() throws PT2LoProtoException, PT2HiProtoException {
        TRespTrStatus trStatus;
        // Fetches a fresh status so the cancel is sent with the terminal's current sequence number
        // rather than a stale one. The "\\e" payload is the same one processUserInteraction sends
        // for No or Cancel.
        trStatus = service.terminal.trStatus();
        service.terminal.trData(trStatus.getSeqNo(), "\\e");
    }

    /**
     * Czeka aż terminal zmieni swój stan - wykorzystywane np. do oczekiwania na umieszczenie karty w czytniku
     *
     * @param initialStatus stan początkowy, którego zmiany czeka metoda
     * @throws PT2LoProtoException
     * @throws PT2HiProtoException
     */
    private void waitForStatusChange(final TRespTrStatus initialStatus)
            throws PT2LoProtoException, PT2HiProtoException, ECardPaymentException {
        // wyświetlamy dialog bez interakcji i zamykamy go, jeśli status terminala się zmieni
        // albo użytkownik go przerwie
        TShouldBreakListener listener = new TShouldBreakListener(initialStatus.getStatus());
        // The dialog has no input and a 30 second argument. It closes either when the listener
        // sees a status change or when the operator cancels it. Only an operator cancel, where
        // brokenByTerminal is still false, sends a cancel to the terminal.
        visualEditor.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.Cancel, "", initialStatus.queryText(), ICardPaymentVisualEditorListener.EVEInputMode.None, 0, 30, EVEAuthorityLevel.OPERATOR, listener);
        if (!listener.brokenByTerminal) {
            service.eventLog.logEvent(Level.FINE, "Przerwanie transakcji przez kasjera.");
            cancelTransaction();
        }
    }

    /**
     * Wewnętrzna klasa nasłuchująca dla okna dialogowego typu "cancel" - zamyka okno dialogowe,
     * gdy zmieni się stan terminala.
     */
    private class TShouldBreakListener implements ICardPaymentVisualEditorListener.IVEShouldBreakListener {

        /**
         * The status that was current when the dialog opened. Any different status returned by a
         * later poll closes the dialog.
         */
        private final ETransactionStatus trStatus;
        /**
         * Stays false unless shouldBreak ended the dialog. waitForStatusChange reads it to tell a
         * terminal-driven close from an operator cancel.
         */
        private boolean brokenByTerminal;

        private TShouldBreakListener(final ETransactionStatus trStatus) {
            this.trStatus = trStatus;
        }

        /**
         * Each call polls the terminal once. A protocol error of either kind also closes the
         * dialog and counts as a terminal-driven break, so no cancel is sent afterwards.
         */
        public boolean shouldBreak() {
            try {
                TRespTrStatus status = service.terminal.trStatus();
                if (status.getStatus() != trStatus) {
                    brokenByTerminal = true;
                    return true;
                } else {
                    return false;
                }
            } catch (PT2LoProtoException e) {
                brokenByTerminal = true;
                return true;
            } catch (PT2HiProtoException e) {
                brokenByTerminal = true;
                return true;
            }
        }
    }

    /**
     * Uzyskuje od użytkownika wprowadzenie danych w odpowiedzi na zapytanie terminala
     *
     * @param status aktualny status
     * @param editor parametry dokonywanej transakcji
     */
    private void processUserInteraction(final TRespTrStatus status, final ICardPaymentEditor editor)
            throws PT2LoProtoException, PT2HiProtoException, ECardPaymentException {

        EVEDialogType dlgType;

        // dobór typu okna dialogowego na podstawie dozwolonych znaków specjalnych zapytania
        switch (status.queryAllowedSpecialCharacters()) {
            // Special-character codes 0 and 2 need a non-empty allowed-character set, or no dialog
            // is shown and no reply is sent. Code 1 never shows a dialog. Code 3 gets a yes/no
            // dialog, and any other code an Ok dialog.
            case 0:
                if (status.queryAllowedCharacters().length() == 0) {
                    return;
                }
                dlgType = EVEDialogType.Ok;
                break;

            case 1:
                return;

            case 2:
                if (status.queryAllowedCharacters().length() == 0) {
                    return;
                }
                dlgType = EVEDialogType.Ok;
                break;

            case 3: // tak/nie
                dlgType = EVEDialogType.YesNo;
                break;

            default:
                dlgType = EVEDialogType.Ok;
                break;
        }

        // The input mode comes from the first allowed character. S or s gives AlphaNum. N or n
        // gives Amount when more than 2 characters are allowed (for example 7) and Num otherwise
        // (for example 2). A or a gives Capital. Any other character keeps AlphaNum, and an empty
        // set gives None.
        EVEInputMode inputMode = EVEInputMode.AlphaNum;
        if (status.queryAllowedCharacters().length() == 0) {
            inputMode = EVEInputMode.None;
        } else {
            char t = status.queryAllowedCharacters().charAt(0);
            switch (t) {
                case 'S':
                case 's':
                    inputMode = EVEInputMode.AlphaNum;
                    break;

                case 'N':
                case 'n':
                    if (status.queryMaxChars() > 2) {
                        inputMode = EVEInputMode.Amount;
                    } else {
                        inputMode = EVEInputMode.Num;
                    }
                    break;

                case 'a':
                    inputMode = EVEInputMode.Capital;
                    break;

                case 'A':
                    inputMode = EVEInputMode.Capital;
                    break;
            }
        }

        //if the terminal only asks to press any key,
        if (status.queryText().contains("naciśnij dowolny klawisz")) {
            //then I don't want to bother user.
            return;
        }

        //Obsłużenie pytania, czy jest życzenie wypłaty gotówki:
        if ((status.queryText().toLowerCase().contains("cashback")
                || status.queryText().toLowerCase().contains("wypłatą gotówki") )) {

            // jeśli cashback jest niedostępny dla dokonywanej operacji, to należy przerwać
            if (!(service.isCashbackAvailable && editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale
                    && !editor.getManualSale())) {
                // The cashback question is refused with "\\e" unless cashback is available, the
                // operation is a sale and the sale is not manual. Otherwise it falls through to
                // the normal dialog below.
                service.terminal.trData(status.getSeqNo(), "\\e");
                return;
            }
        } else if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund
                && status.queryText().toLowerCase().contains("zmiana waluty?")) {
            // przy zwrocie zmiana waluty jest zawsze odrzucana
            service.terminal.trData(status.getSeqNo(), "\\e");
            // A currency-change query during a refund is always answered with "\\e", without
            // asking anyone.
            return;
        }

        // Queries that reach this point, which excludes press-any-key prompts, get a dialog on a
        // separate thread. This thread stays free to poll the terminal while the operator decides.
        TDialogTread dialogTread = new TDialogTread(dlgType, status.queryText(), inputMode, status.queryMaxChars());
        Thread thread = new Thread(dialogTread, "TESV2TransactionDialogTread");
        thread.start();

        //wait until the dialog is answered.
        while (!dialogTread.isAnswered()) {
            // sprawdzenie, czy terminal zgłasza odrzucenie transakcji
            if (service.terminal.trStatus().queryText().toLowerCase().contains("transakcja odrzucona")) {
                // Setting abandoned makes the dialog's break listener return true, which closes
                // the window. The thrown exception then aborts the sale.
                dialogTread.abandoned = true;
                visualEditor.setMessage("Transakcja odrzucona");

                throw new ECardPaymentException("Transakcja odrzucona naciśnij dowolny klawisz");
            }
            // sprawdzenie, czy terminal nie zakończył już transakcji
            if (service.terminal.trStatus().getStatus() == ETransactionStatus.ts06_WaitTrEnd) {
                // If the terminal has already moved to waiting for the end result, the query is no
                // longer relevant. The dialog is closed the same way and the operation is aborted.
                dialogTread.abandoned = true;
                visualEditor.setMessage("Transakcja odrzucona");

                throw new ECardPaymentException("Transakcja odrzucona naciśnij dowolny klawisz");
            }
            // The terminal is polled every 2 s while the dialog is open. Each pass makes two
            // status requests.
            TTools.sleep(2000);
        }

        String tranRequestData;

        // A null answer from the dialog is sent to the terminal as a plain "\\e", with no typed
        // text.
        if (dialogTread.getAnswer() == null) {
            service.terminal.trData(status.getSeqNo(), "\\e");
            return;
        }

        // In case of Cancel answered user wants to break the transaction.
        switch (dialogTread.getAnswer().getDialogResult()) {
            // The typed text is always sent, followed by a suffix chosen from the button. No and
            // Cancel add "\\e", Yes adds "\\n", Ok adds nothing, and any other result adds "\\e".
            case No:
            case Cancel:
                tranRequestData = "\\e";
                break;
            case Yes:
                tranRequestData = "\\n";
                break;
            case Ok:
                tranRequestData = "";
                break;
            default:
                tranRequestData = "\\e";
                break;
        }

        // Amount is sent without the decimal point
        String queryText = dialogTread.getAnswer().getResultText();
        // An amount is normalised to two decimals and its dot removed. For example, an entry of
        // 12.5 is formatted as 12.50 and sent as 1250.
        if (inputMode == EVEInputMode.Amount) {
            queryText = TNumbersFactory.createNumber(queryText).toStringFormatted("0.00").replaceAll("\\.", "");
        }
        // The reply is tagged with the sequence number of the query being answered, not with the
        // terminal's current one.
        tranRequestData = queryText + tranRequestData;
        service.terminal.trData(status.getSeqNo(), tranRequestData);
    }

    /**
     * Wewnetrzna klasa modelu interakcji. Jej metoda run jest uruchamiana w osobnym wątku uruchamianym za pomocą
     * klasy Thread, z powodu konieczności oczekiwania na interwencję sprzętu (terminal).
     */
    private class TDialogTread implements Runnable {

        /**
         * Dialog parameters, set once in the constructor before the thread starts.
         */
        String text;
        EVEDialogType dialogType;
        EVEInputMode inputMode;
        int resultTextLength;
        //
        private volatile boolean answered = false;
        /**
         * Written by the dialog thread and read by the polling thread. Volatile makes the value
         * visible once answered is true, because it is written before that flag.
         */
        private volatile IVEExtInfo ans = null;
        /**
         * Set by the polling thread to close the dialog early. The listener passed to getExtInfo
         * reads it each time the dialog asks whether to break.
         */
        private volatile boolean abandoned = false;

        public TDialogTread(final EVEDialogType dialogType, final String text, final EVEInputMode inputMode, int resultTextLength) {
            this.dialogType = dialogType;
            this.text = text;
            this.inputMode = inputMode;
            this.resultTextLength = resultTextLength;
        }

        /**
         * Blocks in getExtInfo until the dialog ends, either by a user answer or by abandonment.
         * It then publishes the answer and sets answered last, so the polling loop in
         * processUserInteraction stops.
         */
        public void run() {
            service.eventLog.logEvent(Level.FINE, "OKNO \"" + this.text + "\"");
            ans = visualEditor.getExtInfo(dialogType, "Terminal pyta...", text, inputMode, resultTextLength, 0, EVEAuthorityLevel.OPERATOR,
                    new ICardPaymentVisualEditorListener.IVEShouldBreakListener() {
                        public boolean shouldBreak() {
                            return abandoned;
                        }
                    });
            answered = true;
        }

        public boolean isAnswered() {
            return this.answered;
        }

        public ICardPaymentVisualEditorListener.IVEExtInfo getAnswer() {
            return ans;
        }
    }

    private void readReportFromTerminal()
            throws PT2LoProtoException, PT2HiProtoException, ECardPaymentException {
        // Reads the stored report record by record, deletes it from the terminal, then builds the
        // report data, saves it as XML and prints it.
        final ArrayList<TRespTrEnd> transactions = new ArrayList<TRespTrEnd>();
        // Records are numbered from 1. The loop asks for 1, 2, 3 and so on until the terminal
        // answers with error 8. For example, three stored records give three successful reads, and
        // the request for record 4 ends the loop.
        int rtNo = 1;

        while (true) {
            try {
                visualEditor.setMessage(String.format("Odczyt raportu dziennego z terminala [%d] ...", rtNo));
                TRespTrEnd trEnd = service.terminal.trReconData(rtNo);
                transactions.add(trEnd);
                rtNo++;
            } catch (PT2HiProtoException e) {
                if (e.getErrorNo() == 8) { // komenda nie odnalazła kolejnego elementu w raporcie - koniec raportu dziennego
                    break;
                } else {
                    throw e;
                }
            }
        }

        visualEditor.setMessage("Kasowanie raportu na terminalu...");
        // Called only after every record has been read, because this call deletes the report from
        // the terminal.
        TRespTrReconInfo reconInfo = service.terminal.trReconInfo(); // kasowanie raportu na terminalu
        visualEditor.setMessage("Wydruk raportu dziennego...");

        TCardPaymentDailyReportData rdata = new TCardPaymentDailyReportData(service.handlerCreator);
        rdata.setDate(reconInfo.dateTime);

        // Merchant and terminal IDs come from the first record. The receipt range runs from the
        // first record's transaction number to the last one's. With no records, only the date is
        // set.
        if (transactions.size() > 0) {
            TRespTrEnd first = transactions.get(0);
            rdata.setMID(first.mid);
            rdata.setTID(first.tid);
            rdata.setReceiptBegin(String.valueOf(transactions.get(0).transactionNumber));
            rdata.setReceiptEnd(String.valueOf(transactions.get(transactions.size() - 1).transactionNumber));
        }

        for (TRespTrEnd trEnd : transactions) {
            rdata.addTransaction(trEnd.getAsDailyReportTransaction());
        }

        // A failure while saving the XML is only logged. Printing still goes ahead.
        try {
            rdata.saveXML(service.reportDir);
        } catch (Exception e) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + e.toString());
        }
        // Nothing is printed when the printable form holds no transactions, as after an empty
        // report.
        if (rdata.getAsPrintableData().getTransactions().size() > 0) {
            printDailyReport(rdata.getAsPrintableData());
        }
    }

    /**
     * Wydruk raportu dziennego
     *
     * @param printabledata
     * @throws ECardPaymentException
     */
    private void printDailyReport(final TCardPaymentDailyReportData.TEFTDailyReportPrintableData printabledata) throws ECardPaymentException {
        // Releases the printer without a card number and prints in UNKNOWN report mode. Printer
        // errors are logged, not thrown, so the caller carries on after a failed print.
        try {
            service.printer.freePrinter(false, false, "");
            service.printer.printCardPaymentDailyReport(printabledata, ICardPaymentPrinter.REPORT_MODE.UNKNOWN);
        } catch (ECardPaymentPrinterException e) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + e.toString());
        }
    }

}
