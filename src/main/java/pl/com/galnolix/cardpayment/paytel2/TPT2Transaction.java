/*
 * Runs one card-terminal operation for a POS editor, chosen by the editor's direction: sale,
 * refund, reversal, daily report or last-transaction reprint. Sale, refund and reversal go through
 * doSale. It polls the terminal status every two seconds, shows the terminal's prompts through the
 * visual editor, answers them with trData, and returns the accepted result or throws.
 * executePayment then prints the success receipts, or the decline or cancel receipts, and records
 * the outcome on the editor. Pending batch reports are read page by page, saved and printed
 * whenever the terminal reports ts0D_BatchCompleted. The transactionCanceled field is set during
 * polling and checked when the end result arrives. The terminal is disposed after every
 * executePayment call.
 */
package pl.com.galnolix.cardpayment.paytel2;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.cardpayment.eservice2.TRespTrEnd;
import pl.com.galnolix.cardpayment.eservice2.TRespTrReconInfo;
import pl.com.galnolix.cardpayment.eservice2.TRespTrStatus;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Implements ICardPaymentTransaction. The class keeps only the UI listener, the shared service and
 * the cancel flag; everything else is read from the terminal on each call.
 */
final class TPT2Transaction implements ICardPaymentTransaction {

    /**
     * Flaga transakcji anulowanej - ustawiana, gdy terminal pokaże okno
     * "TRANSAKCJA UNIEWAŻNIONA". Taka transakcja jest wtedy traktowana
     * jako odrzucona, nawet jeśli terminal zwróci wynik zaakceptowany.
     */
    private boolean transactionCanceled = false;

    /**
     * Receives every status message and dialog, and locks, unlocks or closes the payment editor.
     */
    private final ICardPaymentVisualEditorListener visualEditor;
    /**
     * Supplies the terminal, printer, printContainer, eventLog and configuration flags used by
     * every method here.
     */
    private final TPT2Service service;

    public TPT2Transaction(ICardPaymentVisualEditorListener visualEditor,
                           TPT2Service service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }

    /**
     * Locks the editor first. On success the editor is closed; on failure it is unlocked and shows
     * the error. Because the early returns sit inside the try, the finally block disposes the
     * terminal on every path, the report paths included.
     */
    @Override
    public void executePayment(ICardPaymentEditor editor) {

        visualEditor.lockEditor();
        visualEditor.setMessage("Łączenie z terminalem...");
        
       
        try {
            // Assigned only by the three money branches. The other branches return before end is
            // read.
            TRespTrEnd end;
            switch (editor.getDirection()) {
                case CPD_Sale:
                    service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł",
                            editor.getAmount().toStringFormatted("0.00")));
                    // Sale, refund and reversal all use doSale, which picks the terminal command
                    // from editor.getDirection().
                    end = doSale(editor);
                    break;
                case CPD_Refund:
                    service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie zwrotu na kwotę %szł",
                            editor.getAmount().toStringFormatted("0.00")));
                    end = doSale(editor);
                    break;
                case CPD_Reversal:
                    service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie unieważnienia na kwotę %szł",
                            editor.getAmount().toStringFormatted("0.00")));
                    end = doSale(editor);
                    break;
                // The report and reprint helpers set the editor result and handle their own
                // errors, so control returns here instead of reaching the receipt printing below.
                case CPD_DayReport:
                    service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie raportu zamknięcie dnia");
                    doDailyReport(editor);
                    return;
                case CPD_LastTransaction:
                    service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");
                    printLastTransaction(editor);
                    return;
                // Any other direction returns without setting a result on the editor.
                default:
                    return;
            }

            // Printer errors are caught only around printing. The transaction is already accepted
            // at this point, so a print failure must not reach the outer catch and be reported as
            // a decline.
            visualEditor.setMessage("Trwa wydruk...");
            try {
                // Prepares the printer with the card number before any receipt of the accepted
                // transaction is printed.
                service.printer.freePrinter(true, true, end.cardNumber);
                // Contactless payments always get two no-authorization receipts, whatever the
                // authorization method. When cfgPrintFirstPINReceipt is true the first copy is
                // printed at once without a cut; otherwise it goes to printContainer with the cut
                // flag set. The second copy is always printed with a cut.
                if (end.isContactless()) {
                    ICardPaymentPrinter.IEFTPrintableData data = end.asPrintable(editor);

                    if (service.cfgPrintFirstPINReceipt) {
                        service.printer.printRTAN(data, false); // brak gilotyny
                    } else {
                        service.printContainer.printRTAN(data,true);  // jest gilotyna
                    }

                    // A new printable is built here rather than reusing data from above.
                    service.printer.printRTAN(end.asPrintable(editor), true); // jest gilotyna

                } else {
                    // For contact cards the authorization method decides the receipt type. PIN and
                    // the default case follow the same two-copy pattern as contactless.
                    switch (end.getAuthorizationMethod()) {
                        case am_PIN:
                            { // jest zwykła karta trzeba drukować dwa wydruki
                                ICardPaymentPrinter.IEFTPrintableData data = end.asPrintable(editor);
                                if (service.cfgPrintFirstPINReceipt) {
                                    service.printer.printRTAP(data, false); // nie urywaj
                                } else {
                                    service.printContainer.printRTAP(data,true);  // tak urywaj
                                }

                                service.printer.printRTAP(end.asPrintable(editor), true); // tak urywaj
                                break;
                            }
                        // Signature receipts get one cut copy here. If the terminal passed through
                        // ts05_WaitSign, printSignature already printed an uncut copy during
                        // polling.
                        case am_Signature:
                            service.printer.printRTAS(end.asPrintable(editor), true);   // jest gilotyna
                            break;
                        default:
                            if (service.cfgPrintFirstPINReceipt) {
                                service.printer.printRTAN(end.asPrintable(editor), false);  // brak gilotyny
                            } else {
                                service.printContainer.printRTAN(end.asPrintable(editor),true);   // jest gilotyna
                            }

                            service.printer.printRTAN(end.asPrintable(editor), true);   // jest gilotyna
                    }
                }
            } catch (ECardPaymentPrinterException ex) {
                visualEditor.showErrorMessage("Transakcja UDANA! Pieniądze z konta pobrane."
                                              + " Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką.", ex);
            }
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(""); 
            // end is always non-null here, because every branch that reaches this line assigned it
            // from doSale, which returns only a non-null result or throws.
            editor.setAccountNumber(end != null ? end.cardNumber : "");
            // Cashback is recorded only when the terminal reported a non-null, positive amount.
            // Otherwise the editor's cashback is left as it was.
            if(end.cashbackAmount != null && end.cashbackAmount.isPositive())
                 editor.setAmountCashback(end.cashbackAmount);
            visualEditor.setMessage("Transakcja zaakceptowana.");
            // Keeps the acceptance message visible for 1.5 seconds before the editor closes.
            TTools.sleep(1500);
            visualEditor.closeEditor();
        } catch (Exception ex) {
            service.eventLog.logEvent(Level.WARNING, "<- " + ex.getMessage());
            try {
                // Only a PT2DeclinedException carries a terminal result that can be printed. Other
                // exceptions skip straight to marking the editor declined.
                if (ex instanceof PT2DeclinedException) {
                    service.printer.freePrinter(true, false, "");
                    PT2DeclinedException de = (PT2DeclinedException) ex;
                    ICardPaymentPrinter.IEFTPrintableData data = de.getRespTrEnd().asPrintable(editor);
                    // Reduces to: print unless this is a reversal whose result has
                    // transactionNumber -1. For example, a declined sale always prints, and a
                    // declined reversal with transactionNumber 123 prints.
                    if (editor.getDirection() != ICardPaymentEditor.CP_Direction.CPD_Reversal || (de.getRespTrEnd().transactionNumber != -1 && editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Reversal))
                        if (de.getRespTrEnd().transactionResult == ETransactionResult.tr07_TransactionInterruptedByUser) {
                            if (service.cfgPrintFirstPINReceipt) {

                                service.printer.printRTC(data, false); // wydruk anulowania
                            } else {
                                service.printContainer.printRTC(data,false); // do wydruku (bez gilotyny)
                            }

                            service.printer.printRTC(data, true); // z gilotyna na gilotynie
                        } else {
                            if (service.cfgPrintFirstPINReceipt) {

                                service.printer.printRTD(data, false);   // wydruk odmowy
                            } else {
                                service.printContainer.printRTD(data, false);  // zapisz do wydruku
                            }

                            service.printer.printRTD(data, true);    // wydruk na końcu z gilotyną
                        }

                }
            } catch (ECardPaymentPrinterException ex1) {
                visualEditor.showErrorMessage("Transakcja nieudana. ODMOWA."
                                              + " Nie udał się też wydruk pokwitowania odmowy. ", ex);
            }
            // The exception message becomes the decline text shown both on the editor and in the
            // visual editor. The editor is unlocked rather than closed.
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(ex.getMessage());
            editor.setAccountNumber("");
            visualEditor.setMessage(ex.getMessage());
            visualEditor.unlockEditor();
        } finally {
            // Runs after every outcome. Any dispose error is swallowed so it cannot replace the
            // result already written to the editor.
            try { service.terminal.dispose(); } catch (Exception ex) {}
        }
    }

    
    
    /**
     * First drains any batch report already waiting, then starts the day-end report. It polls
     * every two seconds until the terminal reaches ts0D_BatchCompleted, reads and prints the
     * report, and stops. On any error the editor is still marked accepted and finished with no
     * decline text; only the visual editor shows the message and is unlocked.
     */
    private void doDailyReport(ICardPaymentEditor editor) {
        try {
            // Reads the status again after each report read, so the loop repeats while the
            // terminal keeps reporting a completed batch. Error number 8 escaping
            // readReportFromTerminal, for example from trReconInfo inside its handler, is ignored;
            // any other number propagates.
            while (service.terminal.trStatus().getStatus() == ETransactionStatus.ts0D_BatchCompleted) {
                try { readReportFromTerminal(); }
                catch (PT2HiProtoException ex) {
                    if (ex.getErrorNo() != 8) {
                        throw ex;
                    }
                }
            }
            service.terminal.trBeginDailyReport();
            long startTime = System.currentTimeMillis();
            loop:
            while (true) {
                TRespTrStatus status = service.terminal.trStatus();
                switch (status.getStatus()) {
                    // An accepted end result only lets polling continue, because the loop exits
                    // only after the batch report is read. A non-accepted result aborts the report
                    // as a decline.
                    case ts06_WaitTrEnd:
                        TRespTrEnd end = service.terminal.trEnd();
                        if (end.transactionResult != ETransactionResult.tr00_Accepted)
                            throw new PT2DeclinedException(end, false);
                        break;
                    // The only normal exit from the polling loop, taken after the report has been
                    // handled.
                    case ts0D_BatchCompleted:
                        try { readReportFromTerminal(); }
                        catch (PT2HiProtoException ex) {
                            if (ex.getErrorNo() != 8) {
                                throw ex;
                            }
                        }
                        break loop;
                    case ts80_AppInErrorState:
                        throw new ECardPaymentException(status.getStatus().getDescription());
                    case ts81_ReconciliationNeeded:
                    case Unknown:
                        throw new ECardPaymentException("Terminal jest w niewłaściwym trybie: \""
                                                        + status.getStatus().getDescription() + "\"");
                    // Every other status means the report is still in progress, so polling
                    // continues.
                    default:
                        break;
                }
                // 180000 ms is three minutes from trBeginDailyReport. With the two-second sleep,
                // that allows about 90 status polls before the timeout is thrown.
                if (180000 - (System.currentTimeMillis() - startTime) <= 0) {
                    throw new ECardPaymentException("Upłynął maksymalny czas trwania transakcji. "
                                                    + "Coś się musiało zaciąć... Zobacz, co się dzieje "
                                                    + "z terminalem i uruchom płatność kartą jeszcze raz...");
                }
                TTools.sleep(2000);
            }
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(""); 
            editor.setAccountNumber("");
            visualEditor.setMessage("Raport wydrukowany.");
            TTools.sleep(1500);
            visualEditor.closeEditor();
        } catch (Exception ex) {
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(""); 
            editor.setAccountNumber("");
            visualEditor.setMessage(ex.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * Reprints the terminal's last transaction. The terminal must be idle. One uncut receipt is
     * printed, and its type is chosen from the result and authorization method the same way
     * executePayment chooses them. Errors are shown on the visual editor, and the editor is marked
     * accepted in either case.
     */
    private void printLastTransaction(ICardPaymentEditor editor)
        throws PT2LoProtoException, PT2HiProtoException {
        try {
            // Any status other than ts00_Idle stops the reprint before any terminal request is
            // made.
            if (service.terminal.trStatus().getStatus() != ETransactionStatus.ts00_Idle) {
                throw new ECardPaymentException("Terminal zajęty.");
            }

            visualEditor.setMessage("Pobieranie ostatniej transakcji...");
            TRespTrEnd end = service.terminal.trLastTransaction();

            // A printer preparation failure is logged and turned into ECardPaymentException, which
            // the outer catch shows as a message.
            try {
                service.printer.freePrinter(true, true,end.cardNumber);
            } catch (ECardPaymentPrinterException ex) {
                service.eventLog.logEvent(Level.SEVERE, "Nie udało się zwolnienie drukarki.", ex);
                throw new ECardPaymentException("Nie udało się zwolnienie drukarki.");
            }

            visualEditor.setMessage("Drukowanie potwierdzenia...");
            try {
                // Accepted results pick RTAN, RTAP or RTAS. Interrupted ones print RTC and other
                // declines print RTD. Every call passes false, so nothing here uses the cut.
                if (end.transactionResult == ETransactionResult.tr00_Accepted) { 
                    if (end.isContactless()) {

                        service.printer.printRTAN(end.asPrintable(editor),false);// brak gilotyny
                    } else {
                    switch (end.getAuthorizationMethod()) {
                        case am_PIN:
                            service.printer.printRTAP(end.asPrintable(editor), false);
                            break;

                        case am_Signature:
                            service.printer.printRTAS(end.asPrintable(editor), false);
                            break;

                        default:
                            service.printer.printRTAN(end.asPrintable(editor), false);
                    }
                    }
                } else {
                    if (end.transactionResult == ETransactionResult.tr07_TransactionInterruptedByUser) {
                        service.printer.printRTC(end.asPrintable(editor), false);
                    } else {
                        service.printer.printRTD(end.asPrintable(editor), false);
                    }
                }
            } catch (ECardPaymentPrinterException ex) {
                service.eventLog.logEvent(Level.SEVERE, "Nie udał się wydruk ostatniej transakcji.", ex);
                throw new ECardPaymentException("Nie udał się wydruk ostatniej transakcji.");
            }
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(""); 
            editor.setAccountNumber("");
            visualEditor.setMessage("Operacja zakończona.");
            TTools.sleep(1500);
            visualEditor.closeEditor();
        } catch (Exception ex) {
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(""); 
            editor.setAccountNumber("");
            visualEditor.setMessage(ex.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * The outer loop first brings the terminal to idle: it reads pending reports, discards an
     * unread end result and cancels anything else. It then starts the command for the editor's
     * direction. The inner loop only returns an accepted result, or throws a PT2DeclinedException,
     * a protocol error or an ECardPaymentException, so doSale never returns null.
     */
    private TRespTrEnd doSale(ICardPaymentEditor editor)
            throws ECardPaymentException, PT2LoProtoException,
                   PT2HiProtoException, PT2DeclinedException {
        while (true) {
            TRespTrStatus status = service.terminal.trStatus();
            switch (status.getStatus()) {
                // A completed batch waiting on the terminal is read and printed before a new
                // transaction is started. Error 8 from its handler is ignored.
                case ts0D_BatchCompleted:
                    try { readReportFromTerminal(); }
                    catch (PT2HiProtoException ex) {
                        if (ex.getErrorNo() != 8) {
                            throw ex;
                        }
                    }
                    break;
                case ts81_ReconciliationNeeded:
                    throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, "
                                                    + "że konieczne jest wykonanie uzgodnienie (ang.: reconciliation).");
                case ts80_AppInErrorState:
                    throw new ECardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, "
                                                    + "że jest w trybie błędu.");
                // An end result left over from an earlier transaction is fetched and discarded, so
                // the terminal can move on toward idle.
                case ts06_WaitTrEnd:
                    service.terminal.trEnd();
                    break;
                case ts00_Idle:
                    // A sale passes an empty second argument. Refunds and reversals pass the
                    // editor's POS transaction number.
                    if(editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale)
                        service.terminal.trBeginPurchase(editor.getAmount(), "");
                    else if(editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                        visualEditor.setMessage("Rozpoczęcie zwrotu na terminalu");
                        service.terminal.trBeginRefund(editor.getAmount(), editor.getPOSTransactionNumber());
                    } else if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Reversal){
                        visualEditor.setMessage("Rozpoczęcie unieważnienia na terminalu");
                        service.terminal.trBeginReversal(editor.getAmount(), editor.getPOSTransactionNumber());
                    } else {
                        throw new ECardPaymentException("Błąd programisty - nieprawidłowy typ operacji");
                    }
                    // The three-minute limit is measured from the begin command, not from the
                    // first outer poll.
                    long startTime = System.currentTimeMillis();
                    while (true) {
                        TRespTrStatus status2 = service.terminal.trStatus();
                        switch (status2.getStatus()) {
                            // Blocks in a cancel dialog until the status changes or the operator
                            // cancels. The continue skips the query handling, the cancel-text
                            // check, the timeout check and the sleep for this pass. startTime is
                            // not reset, so time spent waiting for a card still counts once the
                            // status moves on.
                            case ts01_WaitCard:
                                // czekamy na kartę
                                waitForStatusChange(status2);
                                continue;
                            // For these in-progress statuses the terminal's text is shown. Empty
                            // text falls back to the status description. The exact text WAITING
                            // FOR CONNECTION is replaced by a local message. Any other text is
                            // shown as is.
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
                            case ts0E_DCCCurrency:
                                // komunikaty POS zwrotne
                                if(status2.queryText().isEmpty() || !status2.queryText().equals("WAITING FOR CONNECTION")) // czekaj na połączenie
                                    visualEditor.setMessage(status2.queryText().isEmpty() ? status2.getStatus().getDescription() : status2.queryText());
                                else
                                    visualEditor.setMessage("Czekam na połączenie");
                                break;
                            // Prints the receipt to be signed, then goes on to the query handling
                            // and timeout check below.
                            case ts05_WaitSign:
                                printSignature(editor);
                                break;
                            // An accepted result is still thrown as declined if a prompt showed
                            // the cancel text earlier. For example, tr00_Accepted after a
                            // "TRANSAKCJA UNIEWAŻNIONA" prompt becomes a PT2DeclinedException with
                            // the flag true.
                            case ts06_WaitTrEnd:
                                TRespTrEnd trEnd = service.terminal.trEnd();
                                if (trEnd.transactionResult != ETransactionResult.tr00_Accepted || transactionCanceled)
                                    throw new PT2DeclinedException(trEnd, transactionCanceled);
                                return trEnd;
                            // wszystkie czerwone flagi daje poniżej, kończąc poprzez rzucenie wyjątku
                            case ts80_AppInErrorState:
                                throw new ECardPaymentException(status2.getStatus().getDescription());
                            // Reaching idle, a completed batch, the reconciliation state or an
                            // unknown status after the begin command means the transaction ended
                            // without an end result, so it is treated as a wrong mode.
                            case ts00_Idle:
                            case ts0D_BatchCompleted:
                            case ts81_ReconciliationNeeded:
                            case Unknown:
                                throw new ECardPaymentException(
                                        "Terminal jest w niewłaściwym trybie: \""
                                        + status2.getStatus().getDescription() + "\"");

                            // Statuses not listed fall through to the query, cancel-text and
                            // timeout checks.
                            default:
                                break;
                        }
                        
                        // jeśli trzeba, to dajemy coś na ekran i zbieramy jakieś tam informacje
                        if (status2.isQuery()) {
                            processUserInteraction(status2, editor);
                        }
                        // sprawdzenie czy transakcja została unieważniona
                        if (status2.queryText().toLowerCase().contains("transakcja unieważniona")) {
                            transactionCanceled = true;
                        }
                        
                        // Checked after each handled status. About 90 two-second polls fit into
                        // the 180000 ms limit.
                        if (180000 - (System.currentTimeMillis() - startTime) <= 0)
                            throw new ECardPaymentException(
                                "Upłynął maksymalny czas trwania transakcji. "
                                + "Coś się musiało zaciąć... Zobacz, co się dzieje "
                                + "z terminalem i uruchom płatność kartą jeszcze raz...");
                        TTools.sleep(2000);
                    }
                // Reached only from outer statuses not listed above, because the inner loop never
                // exits by break. For example, a ts01_WaitCard left over from an earlier session
                // is cancelled. The code then waits one second plus the two-second sleep below
                // before polling again.
                default:
                    // czyscimy zawieszone stuff'y i jedziemy
                    cancelTransaction();
                    TTools.sleep(1000);
            }
            TTools.sleep(2000);
        }
    }

    /**
     * Returns ZERO unless cashback is enabled, the direction is a sale, the sale is not manual and
     * the customer answers yes. The amount dialog is repeated until it returns Ok, Cancel or null.
     * Only Ok parses the entered text, so Cancel or null also gives ZERO.
     */
    private INumber askForCashback(ICardPaymentEditor editor) {
        INumber cashbackAmount = TNumbersFactory.ZERO;
        if (service.isCashbackAvailable
            && editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale
            && !editor.getManualSale()
            && visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?")) {
            ICardPaymentVisualEditorListener.IVEExtInfo info;
            do {
                info = visualEditor.getExtInfo(
                    ICardPaymentVisualEditorListener.EVEDialogType.OkCancel,
                    "Płatność kartą", "Podaj kwotę wypłaty CashBack",
                    ICardPaymentVisualEditorListener.EVEInputMode.Amount,
                    7, 30, ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER, null);
            } while (info != null
                     && info.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                     && info.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel);
            if (info != null
                    && info.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Ok) {
                cashbackAmount = TNumbersFactory.createNumber(info.getResultText());
            }
        }
        return cashbackAmount;
    }

    /**
     * Called when the terminal waits for a signature. It reads the end result to get the card
     * number and receipt data. If the printer cannot be prepared, the terminal transaction is
     * cancelled, but printing is still attempted. A print failure is only logged.
     */
    private void printSignature(ICardPaymentEditor editor)
        throws PT2LoProtoException, PT2HiProtoException {
        TRespTrEnd end = service.terminal.trEnd();
        try {
            service.printer.freePrinter(true, true, end.cardNumber);
        } catch (ECardPaymentPrinterException ex) {
            service.eventLog.logEvent(Level.SEVERE, "Nie udało się zwolnienie drukarki.", ex);
            cancelTransaction();
        }
        try {
            service.printer.printRTAS(end.asPrintable(editor), false);
        } catch (ECardPaymentPrinterException ex) {
            service.eventLog.logEvent(Level.SEVERE, "Nie udał się wydruk pokwitowania do podpisu.", ex);
        }
    }

    /**
     * Every trData reply in this class is given the sequence number of the status it answers, so a
     * fresh status is read just before the escape reply is sent.
     */
    private void cancelTransaction()
            throws PT2LoProtoException, PT2HiProtoException {
        TRespTrStatus status = service.terminal.trStatus();
        service.terminal.trData(status.getSeqNo(), "\\e");
    }

    /**
     * Shows a cancel-only dialog with the terminal's text. The listener ends the dialog once the
     * terminal status changes. If the dialog ended for any other reason, the transaction is
     * cancelled on the terminal.
     */
    private void waitForStatusChange(TRespTrStatus trStatus)
            throws PT2LoProtoException, PT2HiProtoException, ECardPaymentException {
        TShouldBreakListener listener = new TShouldBreakListener(trStatus.getStatus());
        visualEditor.getExtInfo(
                ICardPaymentVisualEditorListener.EVEDialogType.Cancel,"",trStatus.queryText(),
                ICardPaymentVisualEditorListener.EVEInputMode.None, 0, 30,
                ICardPaymentVisualEditorListener.EVEAuthorityLevel.OPERATOR, listener);
        if (!listener.brokenByTerminal) {
            cancelTransaction();
        }
    }

    /**
     * Translates one terminal query into a dialog and sends the reply as the entered text followed
     * by a suffix. Some prompts are answered or skipped automatically: a "press any key" prompt
     * gets no reply at all, while cashback, currency-change and copy questions get fixed replies.
     */
    private void processUserInteraction(TRespTrStatus trStatus, ICardPaymentEditor editor)
            throws PT2LoProtoException, PT2HiProtoException {
        ICardPaymentVisualEditorListener.EVEDialogType dialogType;
        ICardPaymentVisualEditorListener.EVEInputMode inputMode;

        // jakie dostępne przyciski?
        switch (trStatus.queryAllowedSpecialCharacters()) {
            case 0:
                if (trStatus.queryAllowedCharacters().length() == 0)
                    return; // w sumie to nic nie robimy...
                dialogType = ICardPaymentVisualEditorListener.EVEDialogType.Ok;
                break;
            case 1:
                return; // w sumie to nic nie robimy...
            case 2:
                if (trStatus.queryAllowedCharacters().length() == 0)
                    return; // w sumie to nic nie robimy...
                dialogType = ICardPaymentVisualEditorListener.EVEDialogType.Cancel;
                break;
            case 3:
                dialogType = ICardPaymentVisualEditorListener.EVEDialogType.YesNo;
                break;
            default:
                dialogType = ICardPaymentVisualEditorListener.EVEDialogType.Ok;
        }

        // sprawdzamy co mozna wpisac
        if (trStatus.queryAllowedCharacters().length() == 0) {
            inputMode = ICardPaymentVisualEditorListener.EVEInputMode.None;
        } else {
            switch (trStatus.queryAllowedCharacters().charAt(0)) {
                case 'a': inputMode = ICardPaymentVisualEditorListener.EVEInputMode.Capital; break;
                case 'n': case 'N': {
                    if (trStatus.queryMaxChars() > 2) {
                        inputMode = ICardPaymentVisualEditorListener.EVEInputMode.Amount;
                    } else {
                        inputMode = ICardPaymentVisualEditorListener.EVEInputMode.Num;
                    }
                    break;
                }
                case 's': inputMode = ICardPaymentVisualEditorListener.EVEInputMode.AlphaNum; break;
                case 'S': inputMode = ICardPaymentVisualEditorListener.EVEInputMode.AlphaNum; break;
                case 'A': inputMode = ICardPaymentVisualEditorListener.EVEInputMode.Capital; break;
                default: inputMode = ICardPaymentVisualEditorListener.EVEInputMode.AlphaNum;
            }
        }

        // All text checks use the lowercased prompt. This check comes first, so such a prompt is
        // never auto-answered or shown.
        if (trStatus.queryText().toLowerCase().contains("naciśnij dowolny klawisz")) {
            // nic nie wysyłamy do terminala
            return;
        }
        // Cashback prompts get the escape reply automatically unless cashback is enabled, the
        // direction is a sale and the sale is not manual.
        if ((trStatus.queryText().toLowerCase().contains("cashback")
                   || trStatus.queryText().toLowerCase().contains("wypłatą gotówki"))
                && (!service.isCashbackAvailable
                    || editor.getDirection() != ICardPaymentEditor.CP_Direction.CPD_Sale
                    || editor.getManualSale())) {
            service.terminal.trData(trStatus.getSeqNo(), "\\e");
            return;
        }
        // During a refund the currency-change question always gets the escape reply.
        if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund && trStatus.queryText().toLowerCase().contains("zmiana waluty?")) {
                service.terminal.trData(trStatus.getSeqNo(), "\\e");
                return;
        }
        // The copy question is answered with "\\n", the same suffix a Yes answer produces below.
        if (trStatus.queryText().toLowerCase().contains("czy wydrukować kopię?")) {
                service.terminal.trData(trStatus.getSeqNo(), "\\n");
                return;
        }
        service.eventLog.logEvent(Level.FINE, "OKNO \"" + trStatus.queryText() + "\"");

        // interpretujemy odpowiedz operatora
        ICardPaymentVisualEditorListener.IVEExtInfo info = visualEditor.getExtInfo(
                dialogType, "Terminal pyta...", trStatus.queryText(), inputMode,
                trStatus.queryMaxChars(), 26,
                ICardPaymentVisualEditorListener.EVEAuthorityLevel.OPERATOR, null);
        // A dialog that returns nothing is answered like Cancel.
        if (info == null) {
            service.terminal.trData(trStatus.getSeqNo(), "\\e");
            return;
        }
        String suffix;
        // Ok sends only the entered text. Cancel and No append "\\e", Yes appends "\\n", and any
        // other result also appends "\\e".
        switch (info.getDialogResult()) {
            case Ok: suffix = ""; break;
            case Cancel: case No: suffix = "\\e"; break;
            case Yes: suffix = "\\n"; break;
            default: suffix = "\\e";
        }
        String prefix;
        // Amounts are sent without the decimal point. For example "12.5" is formatted as "12.50"
        // and sent as "1250", so an Ok answer sends "1250".
        if (inputMode == ICardPaymentVisualEditorListener.EVEInputMode.Amount) {
            prefix = TNumbersFactory.createNumber(info.getResultText())
                                    .toStringFormatted("0.00").replaceAll("\\.", "");
        } else {
            prefix = info.getResultText();
        }
        // wysylamy terminalowi odpowiedz
        service.terminal.trData(trStatus.getSeqNo(), prefix + suffix);
    }

    /**
     * Requests pages 1, 2, 3 and so on until trReconData throws PT2HiProtoException. Error number
     * 8 ends the report: its info is read, the pages are saved as XML and printed. Any other error
     * number is rethrown, and the pages read so far are dropped. The while loop has no other exit.
     */
    private void readReportFromTerminal() throws PT2LoProtoException,
                                                 PT2HiProtoException, ECardPaymentException {
        ArrayList<TRespTrEnd> pages = new ArrayList<>();
        int pageNo = 1;
        try {
            while (true) {
                visualEditor.setMessage(String.format("Odczyt raportu dziennego z terminala [%d] ...", pageNo));
                pages.add(service.terminal.trReconData(pageNo++));
            }
        } catch (PT2HiProtoException ex) {
            if (ex.getErrorNo() == 8) {
                // kasujemy raport
                visualEditor.setMessage("Kasowanie raportu na terminalu...");
                TRespTrReconInfo info = service.terminal.trReconInfo();

                visualEditor.setMessage("Wydruk raportu dziennego...");
                TCardPaymentDailyReportData reportData = new TCardPaymentDailyReportData(service.handlerCreator);
                reportData.setDate(info.dateTime);
                // With no pages, the MID, TID and receipt range are left unset. With three pages,
                // the range runs from page 1's transaction number to page 3's.
                if (pages.size() > 0) {
                    reportData.setMID(pages.get(0).mid);
                    reportData.setTID(pages.get(0).tid);
                    reportData.setReceiptBegin(String.valueOf(pages.get(0).transactionNumber));
                    reportData.setReceiptEnd(String.valueOf(pages.get(pages.size() - 1).transactionNumber));
                }
                for (TRespTrEnd resp: pages) {                    
                    reportData.addTransaction(resp.getAsDailyReportTransaction());
                }
                // A save failure is only logged, so the report is still printed.
                try {                     
                    reportData.saveXML(service.reportDir);                    
                } catch (Exception ex1) {
                    service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex1.toString());
                }
                // A report with no transactions is saved but not printed.
                if (reportData.getAsPrintableData().getTransactions().size() > 0) {
                    printDailyReport(reportData.getAsPrintableData());
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Prepares the printer without a card number and prints in the configured daily-report format.
     * Printer errors are logged and not rethrown.
     */
    private void printDailyReport(
            TCardPaymentDailyReportData.TEFTDailyReportPrintableData data) throws ECardPaymentException {
        try {
            service.printer.freePrinter(false,false,"");
            service.printer.printCardPaymentDailyReport(data, service.cfgDailyReportPrintType);
        } catch (ECardPaymentPrinterException ex) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex.toString());
        }
    }

    /**
     * Passed to getExtInfo as its break check. Each shouldBreak call reads the terminal status,
     * and compares it with the status captured when the dialog opened.
     */
    private class TShouldBreakListener
            implements ICardPaymentVisualEditorListener.IVEShouldBreakListener {

        /**
         * Starts false and is read by waitForStatusChange after the dialog returns. Once set, it
         * is never cleared.
         */
        private boolean brokenByTerminal;

        private final ETransactionStatus trStatus;

        private TShouldBreakListener(ETransactionStatus trStatus) {
            this.trStatus = trStatus;
        }

        @Override
        public boolean shouldBreak() {
            try {
                if (service.terminal.trStatus().getStatus() == trStatus) {
                    return false;
                }
                brokenByTerminal = true;
                return true;
            } catch (PT2LoProtoException ex) {
                brokenByTerminal = true;
                return true;
            } catch (PT2HiProtoException ex) {
                brokenByTerminal = true;
                return true;
            }
        }
    }
}
