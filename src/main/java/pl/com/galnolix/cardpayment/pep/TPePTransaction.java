/*
 * Runs one card-terminal operation for the POS editor (a sale with optional CashBack, a refund, a
 * day-closing report, or printing the last transaction's receipt) and returns the outcome to the
 * editor. executePayment locks the visual editor and calls doTransaction. doTransaction opens a
 * TPePTerminal connection, sends a start request built from TTag fields, and reads confirmed
 * packets in a loop, handling progress, record, cashier-dialog and result packets until a result
 * code makes it return or throw ECardPaymentException; the port is closed in a finally block.
 * Receipts and reports go to service.printer, or to service.printContainer for some first copies;
 * rejections and report rows go to service.terminalLog, and errors to service.eventLog. The
 * cashBackAmount field carries the CashBack entry from the prompt into the request and back to the
 * editor, and the volatile dialogTerminalResponse flag is shared with a background dialog thread
 * through TShouldBreakListener.
 */
package pl.com.galnolix.cardpayment.pep;

import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Transakcja elektroniczna.
 */
class TPePTransaction implements ICardPaymentTransaction {

    /**
     * The visual editor handles everything the operator or customer sees: messages, yes/no
     * prompts, the CashBack amount dialog, and locking, unlocking and closing the payment window;
     * TDialogTread.run also calls it from a second thread.
     */
    private final ICardPaymentVisualEditorListener visualEditor;
    /**
     * The service supplies the port and terminal configuration, the printers, the event and
     * terminal logs and the feature flags; its fields are read directly throughout this class.
     */
    private final TPePService service;
    /**
     * Kwota wypłaty CashBack.
     */
    private INumber cashBackAmount = null;
    /**
     * Zmienna mówiąca o tym czy wątek od dialogu między terminalem a kasjerem
     * zakończył się.
     */
    volatile boolean dialogTerminalResponse;

    /**
     * Konstruktor obiektu <b>TPePTransaction</b>.
     *
     * @param visualEditor
     * @param service
     */
    TPePTransaction(ICardPaymentVisualEditorListener visualEditor, TPePService service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }
    
    /**
     * Entry point for one operation chosen by editor.getDirection(). On success the editor
     * receives acceptance, the end of the session, an empty decline message and an empty account
     * number, plus the CashBack amount if one was entered; sale and refund windows are then closed
     * after a confirmation. An ECardPaymentException from doTransaction becomes a declined result
     * whose text is both stored and shown, and the window is unlocked rather than closed.
     */
    @Override
	public void executePayment(ICardPaymentEditor editor) {
        // Interfejs użytkownika
        visualEditor.lockEditor();
        visualEditor.setMessage("Komunikacja z terminalem...");

        try {
            // Logowanie do loga zdarzeń
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");                
            } else {
                service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", editor.getAmount().toStringFormatted("0.00")));
            }
          
            // Odczyt ścieżki 2 karty
            visualEditor.getMSRTrack2("");

            // Wykonanie żądanej operacji
            TPePPrintableData data = new TPePPrintableData(editor);
            // doTransaction opens and closes the port itself and either returns normally, which is
            // treated below as acceptance, or throws ECardPaymentException. It also returns
            // normally, without sending a request, for any direction other than sale, refund, day
            // report or last transaction.
            doTransaction(editor.getAmount(), editor.getPOSNumber(),
                    editor.getDirection(), editor.getPOSTransactionNumber(),
                    editor.getCashierNumber(), data, editor);

            // Logowanie do loga zdarzeń
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport || editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                // The closing log line separates reports from transactions in the same way as the
                // opening line.
                service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono operację"));
            } else {
                service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję"));
            }
            
            // Akceptacja płatności
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");
            
            // Kwota CashBack
            if (cashBackAmount != null) {
                // cashBackAmount is assigned only inside doTransaction, when the cashier confirms
                // the CashBack dialog; while it is null the editor's CashBack value is left
                // untouched.
                editor.setAmountCashback(cashBackAmount);
            }
          
            // Koniec operacji
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport || editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                // Reports leave the window open and only unlock it, so the result message stays
                // visible.
                visualEditor.unlockEditor();
            } else {
                visualEditor.setMessage("Transakcja zaakceptowana.");
                // The 1500 ms pause keeps the acceptance message on screen before closeEditor; it
                // blocks the calling thread.
                TTools.sleep(1500);
            
                // Zamknięcie interfejsu użytkownika
                visualEditor.closeEditor();            
            }
        } catch (ECardPaymentException ex) {
            // Logowanie do loga zdarzeń
            service.eventLog.logEvent(Level.WARNING, "<- " + ex.getMessage());
             
            // Odmowa płatności
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            // The exception text serves both as the decline message returned to the caller and as
            // the on-screen message, so texts thrown by doTransaction are written for the
            // operator.
            editor.setDeclinedMessage(ex.getMessage());
            editor.setAccountNumber("");
            visualEditor.setMessage(ex.getMessage());
            
            // Koniec operacji
            visualEditor.unlockEditor();
        }
    }

    /**
     * Ustawienie procesu transakcyjnego na karcie.
     *
     * @param amount
     * @param posNumber
     * @param direction
     * @param posTransactionNumber
     * @param cashierNumber
     * @param data
     * @param handler
     * @throws ECardPaymentException
     */
    private void doTransaction(INumber amount, int posNumber, ICardPaymentEditor.CP_Direction direction, int posTransactionNumber, int cashierNumber, TPePPrintableData data, ICardPaymentEditor handler) throws ECardPaymentException {
        // durPacket keeps the last record packet (operation ordinal 3) so that a later rejection
        // can log its tags. isSignatureMatched becomes true when such a packet carries a non-zero
        // DFFC tag, and it decides which receipt printAndConfirm prints.
        TPePTerminal.TPePPacket durPacket = null;
        boolean isSignatureMatched = false;
        // A new terminal connection is built for each operation from the service configuration.
        // The finally block closes its port on every exit: success return, rejection exception or
        // wrapped Throwable.
        TPePTerminal objTerminal = new TPePTerminal(service.serialPort, service.eventLog, service.cfgMedium, service.cfgTID, service.cfgRs232ConnectString, service.cfgTimeoutSec);
        try {
            // Rozpoczęcie komunikacji
            objTerminal.openPort();

            // W zależności od kierunku transakcji
            if (direction == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                // Zamknięcie dnia
                doDayReport(objTerminal);
            } else if (direction == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                // Raport ostatniej transakcji
                printLastTransaction(objTerminal, data);
            } else {
                // Płatność z wypłatą gotówki (CashBack)
                if (service.isCashBackAvailable && direction != ICardPaymentEditor.CP_Direction.CPD_Refund
                        && !handler.getManualSale()
                        && visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?")) {
                    // The CashBack prompt is offered only when the service enables it, the
                    // direction is not a refund and the sale is not manual. The dialog is shown
                    // again until it returns null or one of Ok, Cancel or Yes. Only Ok or Yes
                    // keeps the entered text.
                    ICardPaymentVisualEditorListener.IVEExtInfo extInfo;
                    do {
                        extInfo = visualEditor.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.OkCancel, "Płatność kartą", "Podaj kwotę wypłaty CashBack", ICardPaymentVisualEditorListener.EVEInputMode.Amount, 7, 30, ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER, null);
                    } while (extInfo != null
                            && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                            && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel
                            && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes);
                    if (extInfo != null && (extInfo.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                            || extInfo.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Yes)) {
                        // The parsed amount changes the DF01 request type below and adds the DF0C
                        // tag. Cancel or a null dialog result leaves it null, and the sale goes
                        // ahead without CashBack.
                        cashBackAmount = TNumbersFactory.createNumber(extInfo.getResultText());
                    }
                }

                // Płatność lub zwrot
                // - identyfikacja kierunku
                TTag tagDirection;
                // The DF01 value selects the request: 0x01 for a sale without CashBack, 0x08 for a
                // sale with CashBack, 0x03 for a refund. parse56RaportData maps 1 and 8 back to
                // SALE and 3 to REFUND when reading the day report.
                if (direction == ICardPaymentEditor.CP_Direction.CPD_Sale) {
                    if (cashBackAmount == null) {
                        tagDirection = TTag.createDF01((byte) 0x00, (byte) 0x01);
                    } else {
                        tagDirection = TTag.createDF01((byte) 0x00, (byte) 0x08);
                    }
                } else if (direction == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                    tagDirection = TTag.createDF01((byte) 0x00, (byte) 0x03);
                } else {
                    // - do not expect transactions other than sale/return so... go out of here
                    return;
                }
                // - wartość transakcji
                TTag tagAmount = TTag.createBCDValue((byte) 0xDF, (byte) 0x02, amount, 4, true);
                // - pole DF0B
                TTag tagCashier = TTag.createBCDIValue((byte) 0xDF, (byte) 0x0B, 2, 2);
                // The request carries DF01, DF02 (the amount), DF0B and, only with CashBack, DF0C,
                // which encodes the CashBack amount in the same BCD form as DF02.
                byte[] rawData;
                if (cashBackAmount != null) {
                    TTag tagCashBack = TTag.createBCDValue((byte) 0xDF, (byte) 0x0C, cashBackAmount, 4, true);
                    rawData = objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagDirection, tagAmount, tagCashier, tagCashBack);
                } else {
                    rawData = objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagDirection, tagAmount, tagCashier);
                }
                
                // Wysłanie żądania
                objTerminal.sendAndCheck(rawData);
                
                // Pętla obsługi komunikacji
                int i;
                // This loop exits only by return on approval or by throwing. Each packet is
                // confirmed by readAndConfirm before it is interpreted, and packets not addressed
                // to the PC or not of the card-payment task are skipped.
                while (true) {
                    // Odebranie pakietu
                    rawData = objTerminal.readAndConfirm();
                    TPePTerminal.TPePPacket packet = objTerminal.new TPePPacket(rawData);

                    // Reakcja
                    if ((packet._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                            && (packet._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                        // Operations are matched by ordinal(), so cases 1, 2, 3, 6 and 7 depend on
                        // the declaration order of TPePTerminal.Operation; reordering that enum
                        // changes which branch handles each packet. Other ordinals fall to the
                        // default and are ignored.
                        switch (packet._03operation.ordinal()) {
                            case 1:
                                // Odczytanie informacji o postępie
                                i = 9999;
                                // A non-numeric progress field leaves i at 9999. That value
                                // matches no case and lies outside 10..19, so an empty message is
                                // shown.
                                try {
                                    i = Integer.valueOf(packet._04data);
                                } catch (NumberFormatException ex) {
                                }

                                // Obsluga informacji
                                String mess = "";
                                switch (i) {
                                    case 0:
                                        mess = "Inicjacja terminala.";
                                        break;
                                    case 1:
                                        mess = "Oczekiwanie na odczyt karty.";
                                        break;
                                    case 2:
                                        mess = "Weryfikacja PIN, podpisu, dowodu, itp...";
                                        break;
                                    case 3:
                                        mess = "Trwa drukowanie.";
                                        break;
                                    case 4:
                                        mess = "Głosowa autoryzacja transakcji.";
                                        break;
                                    case 5:
                                        mess = "Oczekiwanie na usunięcie karty procesorowej z czytnika.";
                                        break;
                                    default:
                                        // Codes 10 to 19 report connection attempts counted from
                                        // zero, e.g. i = 12 shows "Łączenie... (2 próba).".
                                        if ((i >= 10) && (i <= 19)) {
                                            mess = "Łączenie... (" + (i - 10) + " próba).";
                                        }
                                        break;
                                }

                                // Ustawienie informacji na ekranie
                                visualEditor.setMessage(mess);
                                break;

                            case 2:
                                visualEditor.setMessage("Zapisu rekordu do bazy danych transakcji aplikacji płatniczej.");
                                break;

                            case 3:
                                // Zapisanie rekordu
                                for (TTag tag : packet._05tags) {
                                    // Any non-zero BCD value in DFFC sets the signature flag. A
                                    // DFFC tag that cannot be decoded is ignored, so the record is
                                    // still stored.
                                    switch (tag.getField()) {
                                        case 0xDFFC:
                                            try {
                                                if (tag.getValueAsBCDI() != 0) {
                                                    isSignatureMatched = true;
                                                }
                                            } catch (Exception e) {
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Parsowanie wartości tagów paragonu
                                data.setData(packet, false);

                                // Zapamiętanie pakietu do logu transakcji odrzuconych
                                durPacket = objTerminal.new TPePPacket(rawData);
                                // A second packet object is decoded from the same raw bytes and
                                // kept for logRejectedTransactions. If no record packet arrives
                                // before a rejection, it stays null and only the result packet's
                                // tags are logged.
                                break;

                            // Cashier-dialog packets go to runCashierDialog, which blocks this
                            // loop until the dialog is answered, ended by the terminal or timed
                            // out; reading then resumes here.
                            case 7:
                                // Dialog z kasjerem
                                runCashierDialog(objTerminal, packet);
                                break;

                            // The result code comes from the data field. A non-numeric field
                            // becomes 9999 and ends in the default branch as "Kod błędu: 9999".
                            // Every inner branch returns or throws, so this case never falls
                            // through to the outer default.
                            case 6:
                                // Odczytanie kodu błędu
                                i = 9999;
                                try {
                                    i = Integer.valueOf(packet._04data);
                                } catch (NumberFormatException ex) {
                                }

                                // Obsluga kodu błędu
                                switch (i) {
                                    case 0:
                                        // Code 0 is approval. printAndConfirm prints the receipts
                                        // and returns true on every path that completes, so this
                                        // method returns and executePayment reports acceptance.
                                        if (printAndConfirm(packet, objTerminal, amount, data, isSignatureMatched)) {
                                            // Transakcja zakończona powodzeniem
                                            return;
                                        } else {
                                            logRejectedTransactions(packet, durPacket, true, data);
                                            throw new ECardPaymentException("Transakcja odrzucona. Niezgodność podpisu.");
                                        }
                                    // Each rejection first runs logRejectedTransactions with
                                    // isSignatureGood false (logging and a decline receipt,
                                    // subject to service.cfgLogRejected). It then throws, and
                                    // executePayment records the decline with this text.
                                    case 1:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        throw new ECardPaymentException("Transakcja odrzucona. Przez centrum autoryzacyjne.");
                                    case 2:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        throw new ECardPaymentException("Transakcja odrzucona - inna przyczyna.");
                                    case 3:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        throw new ECardPaymentException("Transakcja odrzucona prawdopodobnie z powodu braku obsługi sprzedaży z wypłatą gotówki dla danej karty. Spróbuj powtórzyć zapłatę bez wypłaty gotówki.");
                                    case 5:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        // Code 5 offers to run the day-closing report on the
                                        // connection that is already open. The payment is declined
                                        // either way; the message tells the cashier whether a
                                        // retry can now succeed.
                                        if (visualEditor.getYesNo("Nie pobrano raportu zamknięcia dnia. Czy pobrać raport teraz?") == true) {
                                            // Raport zamknięcia dnia
                                            doDayReport(objTerminal);
                                            throw new ECardPaymentException("Transakcja odrzucona z powodu braku pobrania raportu zamknięcia dnia.\nRaport został pobrany, można powtórzyć płatność.");
                                        } else {
                                            throw new ECardPaymentException("Transakcja odrzucona z powodu braku pobrania raportu zamknięcia dnia.\nRaport nie został pobrany, płatność niemożliwa do czasu pobrania raportu.");
                                        }
                                    case 99:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        throw new ECardPaymentException("Niepoprawny komunikat z systemu kasowego.");
                                    default:
                                        logRejectedTransactions(packet, durPacket, false, data);
                                        throw new ECardPaymentException("Transakcja przerwana. Kod błędu: " + i);
                                }

                            default:
                                break;
                        }
                    }
                }
            }
        } catch (ECardPaymentException ex) {
            // Przerzucenie do wyżej wyjątku
            throw ex;
        } catch (Throwable ex) {
            // Przerzucenie do prawidłowego wyjątku
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex);
            // ECardPaymentException passes through unchanged so the rejection texts reach the
            // editor. Any other Throwable, including runtime errors from tag parsing or the port,
            // is logged as SEVERE and wrapped in a generic communication message.
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex);
        } finally {
            // Zakończenie komunikacji
            objTerminal.closePort();
        }
    }

    /**
     * Wydruk pokwitowania zakończonej transakcji.
     *
     * @param packet
     * @param objTerminal
     * @param amount
     * @param data
     * @param isSignatureGood
     */
    private boolean printAndConfirm(TPePTerminal.TPePPacket packet, TPePTerminal objTerminal, INumber amount, TPePPrintableData data, boolean isSignatureGood) throws ECardPaymentException {
        // Odczytanie tagów
        String receiptType = "0";
        // Only DF50 affects printing. Its text selects the receipt type; when the tag is absent
        // the value stays "0" and the RTAN form is used unless a signature matched. DF03 is
        // decoded, but its value is not used.
        for (TTag tag : packet._05tags) {
            switch (tag.getField()) {
                case 0xDF03:
                    tag.getValueAsBCDI();
                    break;
                case 0xDF50:
                    receiptType = tag.getValueAsAN();
                    break;
                default:
                    break;
            }
        }

        // Parsowanie wartości tagów paragonu
        data.setData(packet, true);
      
        // Wydruk RTP
        try {
            visualEditor.setMessage("Trwa wydruk paragonu...");
            
            // ECardPaymentPrinterException from freePrinter or any print call is caught below, so
            // a printer problem never turns an approved payment into a decline.
            service.printer.freePrinter(false, true, "");

            // Wiadomość
            visualEditor.setMessage("Trwa wydruk pokwitowania...");

            // Rodzaj paragonu
            if (receiptType.equals("1") && isSignatureGood == false) {
                // PIN
                if (service.cfgPrintFirstPINReceipt) {
                    // Type "1" without a matched signature prints RTAP, type "5" or a matched
                    // signature prints RTAS, and everything else prints RTAN; so type "1" with a
                    // matched signature gets RTAS. In each branch the first copy (false flag) goes
                    // to service.printer when cfgPrintFirstPINReceipt is set and to
                    // service.printContainer otherwise. The second copy (true flag) always goes to
                    // service.printer.
                    service.printer.printRTAP(data.getObjectAsPrintableData(), false);
                } else {
                    service.printContainer.printRTAP(data.getObjectAsPrintableData(), false);
                }

                // Czas zakończenia wydruku pierwszego paragonu
                if (service.cfgReceiptPrintPause && service.cfgPrintFirstPINReceipt) {
                    // The tear-off prompt appears only when both the pause option and direct
                    // first-copy printing are enabled, and it comes between the two copies.
                    visualEditor.showErrorMessage("Oderwij wydruk...");
                }
            
                // Wydruk RTP            
                service.printer.printRTAP(data.getObjectAsPrintableData(), true);
            } else if (receiptType.equals("5") || isSignatureGood == true) {
                // Podpis
                if (service.cfgPrintFirstPINReceipt) {
                    service.printer.printRTAS(data.getObjectAsPrintableData(), false);
                } else {
                    service.printContainer.printRTAS(data.getObjectAsPrintableData(), false);
                }

                // Czas zakończenia wydruku pierwszego paragonu
                if (service.cfgReceiptPrintPause && service.cfgPrintFirstPINReceipt) {
                    visualEditor.showErrorMessage("Oderwij wydruk...");
                }
            
                // Wydruk RTP            
                service.printer.printRTAS(data.getObjectAsPrintableData(), true);
            } else {
                // Nic
                if (service.cfgPrintFirstPINReceipt) {
                    service.printer.printRTAN(data.getObjectAsPrintableData(), false);
                } else {
                    service.printContainer.printRTAN(data.getObjectAsPrintableData(), false);
                }

                // Czas zakończenia wydruku pierwszego paragonu
                if (service.cfgReceiptPrintPause && service.cfgPrintFirstPINReceipt) {
                    visualEditor.showErrorMessage("Oderwij wydruk...");
                }
            
                // Wydruk RTP            
                service.printer.printRTAN(data.getObjectAsPrintableData(), true);
            }
        } catch (ECardPaymentPrinterException ex) {
            // Only printer exceptions are absorbed here; the cashier is told the payment succeeded
            // without a complete printout.
            visualEditor.showErrorMessage("Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.");            
        }
        // The result is true on every path that completes normally; failures show up only as
        // exceptions.
        return true;
    }

    /**
     * Wysłanie żądania anulowania transakcji.
     *
     * @param objTerminal
     * @param amount
     * @param posTransactionNumber
     * @return
     * @throws ECardPaymentException
     */
    private boolean doCancellation(TPePTerminal objTerminal, INumber amount, int posTransactionNumber) throws ECardPaymentException {
        // Sends a DF01 0x02 request with the amount and the POS transaction number in DF03, then
        // reads until an op_51EndTransaction packet and returns whether its code is 0. The amount
        // includes any CashBack, e.g. 50.00 plus CashBack 20.00 is sent as 70.00. All other
        // packets, progress included, are read and dropped.
        try {
            // Utworzenie żądania i wysłanie
            TTag tagDirection = TTag.createDF01((byte) 0x00, (byte) 0x02);
            TTag tagAmount;
            if (cashBackAmount != null) {
                tagAmount = TTag.createBCDValue((byte) 0xDF, (byte) 0x02, amount.add(cashBackAmount), 4, true);
            } else {
                tagAmount = TTag.createBCDValue((byte) 0xDF, (byte) 0x02, amount, 4, true);
            }
            TTag tagPOSTransaction = TTag.createBCDIValue((byte) 0xDF, (byte) 0x03, posTransactionNumber, 6);
            objTerminal.sendAndCheck(objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagDirection, tagAmount, tagPOSTransaction));

            // Pętla obsługi komunikacji
            int i;
            while (true) {
                // Odebranie pakietu
                byte[] data = objTerminal.readAndConfirm();
                TPePTerminal.TPePPacket packet = objTerminal.new TPePPacket(data);

                // Reakcja
                if ((packet._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                        && (packet._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                    switch (packet._03operation) {
                        case op_51EndTransaction:
                            // Odczytanie kodu błędu
                            i = 9999;
                            try {
                                i = Integer.valueOf(packet._04data);
                            } catch (NumberFormatException ex) {
                            }

                            // A non-numeric code leaves 9999, so the result is false.
                            return (i == 0);

                        default:
                            break;
                    }
                }
            }
        } catch (ECardPaymentException ex) {
            // Przerzucenie do wyżej wyjątku
            throw ex;
        } catch (Throwable ex) {
            // Przerzucenie do prawidłowego wyjątku
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex);
        }
    }

    /**
     * Wykonanie i pobranie raportu zamknięcia dnia.
     *
     * @param objTerminal
     * @throws ECardPaymentException
     */
    private void doDayReport(TPePTerminal objTerminal) throws ECardPaymentException {
        // Runs in two phases on a connection the caller has already opened; this method never
        // opens or closes the port. The first phase sends a DF01 0x72 request whose end code must
        // be 0, 5 or 99. After a fixed pause, the second phase sends DF01 0x70 and receives the
        // report as op_55 header and op_56 row packets ending with op_51. Any other first-phase
        // code throws, and the second phase is never started.
        try {
            // Przygotowanie żądania
            boolean isRunning = true;
            visualEditor.setMessage("wykonanie raportu zamknięcia dnia...");
            TTag tagDirection = TTag.createDF01((byte) 0x00, (byte) 0x72);
            objTerminal.sendAndCheck(objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagDirection));

            // Odebranie wiadomości czy zakończono raport zamknięcia dnia
            while (isRunning == true) {
                // Odebranie pakietu
                byte[] data = objTerminal.readAndConfirm();
                TPePTerminal.TPePPacket packet = objTerminal.new TPePPacket(data);

                // Reakcja
                if ((packet._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                        && (packet._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                    switch (packet._03operation) {
                        // Progress codes are decoded exactly as in doTransaction's progress
                        // branch, including 9999 for a non-numeric field.
                        case op_52Progress:
                            // Odczytanie informacji
                            int i = 9999;
                            try {
                                i = Integer.valueOf(packet._04data);
                            } catch (NumberFormatException ex) {
                            }

                            // Obsluga informacji
                            String mess = "";
                            switch (i) {
                                case 0:
                                    mess = "Inicjacja terminala.";
                                    break;
                                case 1:
                                    mess = "Oczekiwanie na odczyt karty.";
                                    break;
                                case 2:
                                    mess = "Weryfikacja PIN, podpisu, dowodu, itp...";
                                    break;
                                case 3:
                                    mess = "Trwa drukowanie.";
                                    break;
                                case 4:
                                    mess = "Głosowa autoryzacja transakcji.";
                                    break;
                                case 5:
                                    mess = "Oczekiwanie na usunięcie karty procesorowej z czytnika.";
                                    break;
                                default:
                                    if ((i >= 10) && (i <= 19)) {
                                        mess = "Łączenie... (" + (i - 10) + " próba).";
                                    }
                                    break;
                            }

                            // Ustawienie informacji na ekranie
                            visualEditor.setMessage(mess);
                            break;

                        case op_51EndTransaction:
                            // Odczytanie kodu powodzenia
                            int errorCode = 9999;
                            try {
                                errorCode = Integer.valueOf(packet._04data);
                            } catch (NumberFormatException ex) {
                            }

                            // Obsluga kodu powodzenia
                            switch (errorCode) {
                                // Codes 0, 5 and 99 are all treated as a finished report and end
                                // the first loop; any other code throws with the code in the
                                // message.
                                case 0:
                                    // Udało się wygenerować raport zamknięcia dnia
                                    isRunning = false;
                                    visualEditor.setMessage("wykonanie raportu zamknięcia dnia zakończone");
                                    break;

                                case 5:
                                    // Udało się wygenerować raport zamknięcia dnia
                                    isRunning = false;
                                    visualEditor.setMessage("wykonanie raportu zamknięcia dnia zakończone");
                                    break;
                                    
                                case 99:
                                    // Udało się wygenerować raport zamknięcia dnia
                                    isRunning = false;
                                    visualEditor.setMessage("wykonanie raportu zamknięcia dnia zakończone");
                                    break;
                                    
                                default:
                                    throw new ECardPaymentException("Wykonanie raportu zamknięcia dnia zakończone niepowodzeniem - kod błędu (" + errorCode + ").");
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // Przygotowanie żądania
            isRunning = true;
            final TCardPaymentDailyReportData data;
            // The sleep below blocks this thread for 5000 ms between generating the report and
            // requesting it.
            visualEditor.setMessage("pobieranie raportu zamknięcia dnia...");

            // Przerwa między generowaniem raportu zamknięcia dnia a jego pobraniem
            TTools.sleep(5000);

            // Utworzenie i wysłanie żądania
            TTag tagDirection2 = TTag.createDF01((byte) 0x00, (byte) 0x70);
            objTerminal.sendAndCheck(objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagDirection2));

            // Utworzony raport
            service.terminalLog.logEvent(Level.INFO, "");
            // A blank line and a timestamped title are written before any rows, so each report
            // forms its own block in the terminal log.
            service.terminalLog.logEvent(Level.INFO, String.format("RAPORT ZAMKNIECIA DNIA Z: {%s}", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm:ss")));

            // Tworzenie obiektu do obsługi danych z raportu transakcji
            data = new TCardPaymentDailyReportData(service.handlerCreator);

            // Odebranie raportu zamknięcia dnia - wiadomości 51, 55 i 56
            while (isRunning == true) {
                // Odebranie pakietu
                byte[] output = objTerminal.readAndConfirm();
                TPePTerminal.TPePPacket packet = objTerminal.new TPePPacket(output);

                // Reakcja
                if ((packet._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                        && (packet._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                    switch (packet._03operation) {
                        case op_51EndTransaction:
                            // Odczytanie kodu powodzenia
                            int errorCode = 9999;
                            try {
                                errorCode = Integer.valueOf(packet._04data);
                            } catch (NumberFormatException ex) {
                            }

                            // Obsluga kodu powodzenia
                            if (errorCode != 0) {
                                // A non-zero end code only shows a message. Nothing is saved or
                                // printed, no exception is thrown and the loop still ends, so
                                // executePayment reports the operation as completed.
                                visualEditor.setMessage("Pobieranie raportu zamknięcia dnia zakończone niepowodzeniem - kod błędu (" + errorCode + ").");
                            } else {
                                // Saving to service.pathDailyReport and printing are independent.
                                // An XML save error is logged and printing still happens; printer
                                // errors are absorbed inside printDailyReport.
                                try {
                                    // Zapisanie raportu zamknięcia do XMLa
                                    data.saveXML(service.pathDailyReport);
                                } catch (Exception ex) {
                                    service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex.toString());
                                }

                                // Wydruk raportu
                                printDailyReport(data.getAsPrintableData());

                                // Tekst zakończenia pobierania raportu zamknięcia dnia
                                visualEditor.setMessage("Pobieranie raportu zamknięcia dnia zakończone.");
                            }
                            isRunning = false;
                            break;

                        case op_55RaportHeadline:
                            // Parsowanie informacji nagłówków raportu zamkniecia dnia
                            for (TTag tag : packet._05tags) {
                                // Logowanie
                                switch (tag.getField()) {
                                    // Only DF54 is handled in the header packet. It logs the
                                    // balance state and a column legend whose tag order matches
                                    // the row format written by parse56RaportData (DF03, DF09,
                                    // DF53, DF07, DF02, DF51, DF50, DF52, DF01, DF04). It also
                                    // stamps the report with the PC's current time, not a terminal
                                    // value.
                                    case 0xDF54:
                                        service.terminalLog.logEvent(Level.INFO, String.format("STAN ZBILANSOWANIA SALD: {%d}", tag.getValueAsBCDI()));
                                        service.terminalLog.logEvent(Level.INFO, "");
                                        service.terminalLog.logEvent(Level.INFO, "                                                         +-- DF51");
                                        service.terminalLog.logEvent(Level.INFO, "                                                         |+- DF50");
                                        service.terminalLog.logEvent(Level.INFO, "                           + DF53                        ||+ DF52");
                                        service.terminalLog.logEvent(Level.INFO, " DF03                 DF09 | DF07                   DF02 ||| DF01  DF04");
                                        service.terminalLog.logEvent(Level.INFO, "------+-------------------+-+--------------+------------+---+----+------");
                                        data.setDate(TDateTimeFactory.createDateTime());
                                        break;
                                }
                            }
                            break;

                        case op_56RaportData:
                            // Parsowanie danych transakcji
                            visualEditor.setMessage("Pobieranie bazy transakcji z terminala...");
                            // Each op_56 packet holds one transaction; parse56RaportData adds it
                            // to data and writes one log row.
                            parse56RaportData(packet, data);
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (ECardPaymentException ex) {
            // Przerzucenie do wyżej wyjątku
            throw ex;
        } catch (Throwable ex) {
            // Przerzucenie do prawidłowego wyjątku
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex);
        }
    }

    /**
     * Parsowanie raportu na paragon (bazy transakcji).
     *
     * @param packet
     * @param data
     */
    private void parse56RaportData(TPePTerminal.TPePPacket packet, TCardPaymentDailyReportData data) {
        // Dane transakcji
        TCardPaymentDailyReportData.TDailyReportTransaction transaction = new TCardPaymentDailyReportData.TDailyReportTransaction();

        // Raport zmienych
        INumber transactionAmount = TNumbersFactory.ZERO;
        // Builds one TDailyReportTransaction from the tags of an op_56 packet, adds it to the
        // report and writes a fixed-width log row. Tags missing from the packet keep their
        // defaults, e.g. 0 for the number and empty strings for the card fields.
        INumber transactionCashback = TNumbersFactory.ZERO;
        int type = 0;
        double amount = 0;
        String operationType = "";
        String document = "";
        String digitalSign = "";
        String status = "";
        String cardNumber = "";
        String cardType = "";
        int transactionNumber = 0;
        String dateRead = "";

        for (TTag tagInner : packet._05tags) {
            // Szczegółowy wypis transakcji
            switch (tagInner.getField()) {
                // Typ transakcji
                case 0xDF01:
                    type = tagInner.getValueAsBCDI();
                    // Values 1 and 8, the plain and CashBack sale codes sent by doTransaction,
                    // both count as SALE; 2 counts as SALE_CANCEL and 3 as REFUND. Any other value
                    // leaves the type unset on the transaction but is still logged.
                    if (type == 1 || type == 8) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE);
                    } else if (type == 2) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE_CANCEL);
                    } else if (type == 3) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.REFUND);
                    }
                    break;
                // Kwota wypłaty Cashback 
                case 0xDF0C:
                    transactionCashback = tagInner.getValueAsBCD();
                    // The sign depends on type having been read already. The CashBack is negated
                    // only when DF01 comes before DF0C in the packet; in the other order type is
                    // still 0 and the CashBack stays positive.
                    if (type == 2) {
                        // Jeżeli jest to storno to ustawiana jest przeciwna kwota w cashback
                        transaction.setCashback(tagInner.getValueAsBCD().negate());
                    } else {
                        transaction.setCashback(tagInner.getValueAsBCD());
                    }
                    break;
                // Kwota transakcji
                case 0xDF02:
                    // DF02 is kept twice: as a double for the %12.2f log column and as an INumber
                    // for the stored amount.
                    amount = tagInner.getValueAsBCD().asDouble();
                    transactionAmount = tagInner.getValueAsBCD();
                    break;
                // Numer w terminalowej bazie transkacji
                case 0xDF03:
                    transactionNumber = tagInner.getValueAsBCDI();
                    transaction.setTransactionNumber(Integer.toString(tagInner.getValueAsBCDI()));
                    break;
                // Pole DF04
                case 0xDF04:
                    operationType = tagInner.getValueAsAN();
                    break;
                // Pole DF50
                case 0xDF50:
                    document = tagInner.getValueAsAN();
                    break;
                // Pole DF51
                case 0xDF51:
                    digitalSign = tagInner.getValueAsAN();
                    break;
                // Pole DF52
                case 0xDF52:
                    status = tagInner.getValueAsAN();
                    break;
                // Data transakcji
                case 0xDF07:
                    dateRead = tagInner.getValueAsN();
                    try {
                        // The date is parsed with the 14-digit pattern yyyyMMddHHmmss. A failure
                        // is logged and leaves the transaction without a date, while dateRead
                        // keeps the raw text for the log row.
                        transaction.setDate(TDateTimeFactory.createDateTime("yyyyMMddHHmmss", tagInner.getValueAsN()));
                    } catch (Exception e) {
                        service.terminalLog.logEvent(Level.SEVERE, "Error parsing date (yyMMddHHmmss): " + tagInner.getValueAsN());
                    }
                    break;
                // Numer karty
                case 0xDF09:
                    cardNumber = tagInner.getValueAsAN();
                    transaction.setCardNumber(tagInner.getValueAsAN());
                    break;
                // Nazwa karty
                case 0xDF55:
                    transaction.setCardName(tagInner.getValueAsAN());
                    break;
                // Pole DF53
                case 0xDF53:
                    cardType = tagInner.getValueAsAN();
                    break;
                // Identyfikator punktu sprzedaży
                case 0xDF56:
                    // DF56 and DF08 are set on the report, not on the transaction, so each row
                    // that carries them sets them again.
                    data.setMID(tagInner.getValueAsAN());
                    break;
                // Identyfikator terminala
                case 0xDF08:
                    data.setTID(tagInner.getValueAsN());
                    break;
            }
        }

        // Ustawienie transakcji z przetworzonych parametrów tagów - "Kwota transakcji" jest zmniejszana o "Cashback" przy odczycie
        if (transactionAmount.isZero() == false) {
            // The stored amount is the DF02 total minus the CashBack, e.g. DF02 120.00 and DF0C
            // 20.00 give 100.00; the subtraction uses the unnegated CashBack even for type 2. A
            // zero or missing DF02 leaves the amount unset.
            transaction.setAmount(transactionAmount.subtract(transactionCashback));
        }

        // Dodanie transakcji do raportu
        data.setReceiptBegin(Integer.toString(transactionNumber));
        // Both receipt bounds are set to this row's number on every call; how repeated calls
        // combine is decided by TCardPaymentDailyReportData.
        data.setReceiptEnd(Integer.toString(transactionNumber));

        // The row logged next uses the column order of the legend written for DF54. For example,
        // transaction number 42 is right-aligned in six characters, and an amount of 120.0 appears
        // as "120.00" in a twelve-character column.
        data.addTransaction(transaction);

        // Logowanie
        service.terminalLog.logEvent(Level.INFO, String.format("%6d %19s %1s %14s %12.2f %1s%1s%1s %4s %6s", transactionNumber, cardNumber, cardType, dateRead, amount, digitalSign, document, status, type, operationType));
    }

    /**
     * Logowanie i wydruk potwierdzenia transakcji odrzuconych.
     *
     * @param packet
     * @param reqPacket
     * @param isSignatureGood
     * @param data
     */
    private void logRejectedTransactions(TPePTerminal.TPePPacket packet, TPePTerminal.TPePPacket reqPacket, boolean isSignatureGood, TPePPrintableData data) {
        // Does nothing unless service.cfgLogRejected is set. When it is set, the method writes the
        // reason, the result tags and the record tags to the terminal log and prints a decline
        // receipt. The caller passes isSignatureGood true only for the signature mismatch after
        // code 0. That is the only case that gives code 0 a reason, and the only case that prints
        // no receipt.
        String messageReceipt = "";

        // Log bazy transakcji odrzuconych
        if (service.cfgLogRejected) {
            // Odczytanie kodu powodzenia
            int errorCode = 9999;
            try {
                errorCode = Integer.valueOf(packet._04data);
            } catch (NumberFormatException ex) {
            }

            // Powód odmowy
            switch (errorCode) {
                // The reason texts mirror the exceptions doTransaction throws for the same codes;
                // a non-numeric code gives "Kod błędu: 9999".
                case 0:
                    if (isSignatureGood == true) {
                        messageReceipt = "Transakcja odrzucona. Niezgodność podpisu.";
                    }
                    break;
                case 1:
                    messageReceipt = "Transakcja odrzucona. Przez centrum autoryzacyjne.";
                    break;
                case 2:
                    messageReceipt = "Transakcja odrzucona - inna przyczyna.";
                    break;
                case 3:
                    messageReceipt = "Transakcja odrzucona prawdopodobnie z powodu braku obsługi sprzedaży z wypłatą gotówki dla danej karty.";
                    break;
                case 5:
                    messageReceipt = "Transakcja odrzucona z powodu braku pobrania raportu zamknięcia dnia.";
                    break;
                case 99:
                    messageReceipt = "Niepoprawny komunikat z systemu kasowego.";
                    break;                    
                default:
                    messageReceipt = "Transakcja przerwana. Kod błędu: " + errorCode;
                    break;
            }

            // Parametry zakańczające transakcję
            service.terminalLog.logEvent(Level.INFO, String.format("TRANSAKCJA ODRZUCONA: {%s}", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm:ss")));
            service.terminalLog.logEvent(Level.INFO, String.format("POWOD: %s", messageReceipt));

            // Wypisanie tagów
            for (TTag tag : packet._05tags) {
                String value; // Wartość Field tagu

                tag.getField();

                // Log bazy transakcji odrzuconych
                value = tag.getValueAsN();
                // Each result tag is written as an upper-case hex field and its numeric value,
                // e.g. field 0xDF02 becomes "DF02=...". A decode failure here leaves the method,
                // whereas the request loop below skips tags it cannot read.
                service.terminalLog.logEvent(Level.INFO, String.format("%s=%s", Integer.toHexString(tag.getField()).toUpperCase(), value));
            }

            // Wypisanie tagów z żądania jeżeli żądanie istniało
            if (reqPacket != null) {
                for (TTag tag : reqPacket._05tags) {
                    int field;  // Nr Field tagu
                    String value; // Wartość Field tagu

                    // Zapisanie pola i wartości
                    field = tag.getField();

                    // DF08 is left out of the request tags. Every other tag is logged, and one
                    // that cannot be read as numeric is skipped silently.
                    switch (field) {
                        case 0xDF08:
                            continue;
                    }
                    
                    // Log bazy transakcji odrzuconych
                    try {
                        value = tag.getValueAsN();
                        service.terminalLog.logEvent(Level.INFO, String.format("%s=%s", Integer.toHexString(tag.getField()).toUpperCase(), value));
                    } catch (Exception e) {
                    }
                }
            }

            // Odstęp w raporcie
            service.terminalLog.logEvent(Level.INFO, "");

            // Wydruk RTD
            if (isSignatureGood == false) {
                // The reason is stored in data before printRTD so the decline receipt carries it.
                // Printer errors are only logged, so the caller still throws its
                // ECardPaymentException afterwards.
                data.setMessageReceipt(messageReceipt);
                try {
                    // Wydruk potwierdzenia odmowy
                    service.printer.freePrinter(false, false, "");
                    service.printer.printRTD(data.getObjectAsPrintableData(), false);            
                } catch (ECardPaymentPrinterException ex) {
                    service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku potwierdzenia odmowy: " + ex.toString());
                }
            }
        }
    }

    /**
     * Wysłanie żądania za pomocą obiektu drukarki.
     *
     * @param data
     */
    private void printDailyReport(TCardPaymentDailyReportData.TEFTDailyReportPrintableData data) throws ECardPaymentException {
        // Printer failures are logged as SEVERE and not rethrown, so doDayReport still finishes
        // and reports completion.
        try {
            service.printer.freePrinter(false, false, "");
            service.printer.printCardPaymentDailyReport(data, ICardPaymentPrinter.REPORT_MODE.UNKNOWN);
        } catch (ECardPaymentPrinterException ex) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex.toString());
        }
    }

    /**
     * Pobranie raportu ostatniej transakcji.
     *
     * @param objTerminal
     * @param data
     * @throws ECardPaymentException
     */
    private void printLastTransaction(TPePTerminal objTerminal, TPePPrintableData data) throws ECardPaymentException {
        // Sends a DF01 0x71 request and reads until op_51EndTransaction, keeping the most recent
        // op_56 packet (earlier ones are overwritten). On code 0 it prints one copy of the receipt
        // type given by DF50. A non-zero code, or code 0 with no op_56 packet, prints nothing, and
        // the method still returns normally.
        try {
            // Informowanie
            visualEditor.setMessage("Pobieranie ostatniej transakcji...");

            // Stan pętli obsługi komunikacji
            boolean isRunning = true;
            
            // Obiekt odpowiedzi
            TPePTerminal.TPePPacket responsePacket = null;
            
            // Wysłanie żądania
            TTag tagPrintLastTransaction = TTag.createDF01((byte) 0x00, (byte) 0x71);
            objTerminal.sendAndCheck(objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_01StartApplication, "", tagPrintLastTransaction));
            while (isRunning == true) {
                // Odebranie pakietu
                byte[] dataRead = objTerminal.readAndConfirm();
                TPePTerminal.TPePPacket packet = objTerminal.new TPePPacket(dataRead);

                // Reakcja
                if ((packet._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                        && (packet._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                    switch (packet._03operation) {
                        case op_51EndTransaction:
                            // Odczytanie kodu błędu
                            int i = 9999;
                            try {
                                i = Integer.valueOf(packet._04data);
                            } catch (NumberFormatException ex) {
                            }

                            // Sprawdzenie czy nie wystąpił błąd
                            if (i != 0) {
                                visualEditor.setMessage("Pobieranie ostatniej transkacji zakończone niepowodzeniem - kod błędu (" + i + ").");
                            } else {
                                // Odcztyanie rodzaju paragonu
                                if (responsePacket != null) {
                                    // Here the receipt type depends only on DF50: "1" prints RTAP,
                                    // "5" prints RTAS and other values print RTAN, each as a
                                    // single copy with the true flag. Unlike printAndConfirm,
                                    // there is no signature flag and no first copy.
                                    String receiptType = "0";
                                    for (TTag tag : responsePacket._05tags) {
                                        switch (tag.getField()) {
                                            case 0xDF50:
                                                receiptType = tag.getValueAsAN();
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Parsowanie wartości tagów paragonu
                                    data.setData(responsePacket, true);

                                    // Przygotowanie drukarki
                                    service.printer.freePrinter(false, true, "");

                                    // Wiadomość
                                    visualEditor.setMessage("Trwa wydruk pokwitowania...");

                                    // Rodzaj paragonu
                                    if (receiptType.equals("1")) {
                                        // PIN
                                        service.printer.printRTAP(data.getObjectAsPrintableData(), true);
                                    } else if (receiptType.equals("5")) {
                                        // Podpis
                                        service.printer.printRTAS(data.getObjectAsPrintableData(), true);
                                    } else {
                                        // Nic
                                        service.printer.printRTAN(data.getObjectAsPrintableData(), true);
                                    }
                                }

                                // Informowanie
                                visualEditor.setMessage("Pobieranie ostatniej transkacji zakończone.");
                            }
                            isRunning = false;
                            break;

                        case op_56RaportData:
                            // Pobranie danych z raportu transakcji
                            visualEditor.setMessage("Pobieranie bazy transakcji z terminala...");
                            responsePacket = packet;
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (ECardPaymentException ex) {
            // Przerzucenie do wyżej wyjątku
            throw ex;
        } catch (Throwable ex) {
            // Przerzucenie do prawidłowego wyjątku
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex);
        }
    }

    /**
     * Uruchomienie dialogu z kasjerem.
     *
     * @param objTerminal
     * @param packet
     * @throws ECardPaymentException
     */
    private synchronized void runCashierDialog(TPePTerminal objTerminal, TPePTerminal.TPePPacket packet) throws ECardPaymentException {
        // Utworzenie wątku dla dialogu między kasjerem a terminalem
        TShouldBreakListener shouldBreakListener = new TShouldBreakListener(this);
        // Handles a dialog requested by the terminal. A background thread shows the question
        // through the visual editor and prepares a reply packet, while this thread polls the port
        // with a short timeout. The wait ends in one of three ways: the terminal sends
        // op_71CashierDialogResult itself; a read fails and the thread's reply is ready, which is
        // then sent; or a failed read comes after the time limit, which rethrows. The method is
        // synchronized on this transaction.
        TDialogTread dialogThread = new TDialogTread(objTerminal, packet, shouldBreakListener);
        Thread thread = new Thread(dialogThread, TPePTransaction.class.getSimpleName() + "DialogTread");
        // The flag is cleared before the thread starts, so the listener reports no break at first.
        // Setting it to true later is what signals the dialog to stop.
        dialogTerminalResponse = false;
        thread.start();
        
        // Ustawienie czasu
        Date now = TDateTimeFactory.createDateTime().getTime();
        // The short port timeout makes each read return quickly, so the loop can check the dialog
        // thread between reads. resetTimeout restores the timeout on the reply and terminal-result
        // exits.
        objTerminal.portSetTimeout(100); // 0,1 sekundy

        while (true) {
            // Only an ECardPaymentException from the read is treated as "no packet yet"; any other
            // exception leaves the method.
            try {
                // Odebranie wiadomości
                byte[] data = objTerminal.readAndConfirmWithoutTimeOutException();
                TPePTerminal.TPePPacket packet2 = objTerminal.new TPePPacket(data);

                // Sprawdzenie czy to odpowiedź dla pakietu dialogowego
                if ((packet2._01upHeader == TPePTerminal.UPHeader.UP1_toPC)
                        && (packet2._02taskType == TPePTerminal.TaskType.tt_01CardPayment)) {
                    switch (packet2._03operation) {
                        case op_71CashierDialogResult:
                            // Zakończenie wątku
                            objTerminal.resetTimeout();
                            // The terminal ended the dialog on its side. Raising the flag makes
                            // shouldBreak return true, so the dialog thread builds no reply from
                            // the customer's answer.
                            dialogTerminalResponse = true;
                            return;

                        default:
                            break;
                    }
                }
            } catch (ECardPaymentException ex) {
                // Wysyłanie wiadomości z wątku
                if (dialogThread.getPacket() != null) {
                    objTerminal.resetTimeout();
                    // The reply is sent only after a failed read, so a reply prepared while
                    // packets keep arriving waits until a read comes back empty.
                    objTerminal.sendAndCheck(dialogThread.getPacket());
                    return;
                } else {
                    Date end = TDateTimeFactory.createDateTime().getTime();                
                    // difference is the elapsed time in milliseconds since the wait began, taken
                    // from Date.getTime, and it is compared directly with service.cfgTimeoutSec.
                    // Past that limit the flag is raised, so the dialog reports a break, and the
                    // read exception is rethrown to doTransaction.
                    long difference = end.getTime() - now.getTime();
                    if ((int) difference > service.cfgTimeoutSec) {
                        dialogTerminalResponse = true;
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Tread wykonujący dialog od strony kasjera z terminalem. 1. Wysłanie
     * danych dialogowych do interfejsu. 2. Odpowiedź przez funkcję
     * getPacket().
     */
    private class TDialogTread implements Runnable {

        /**
         * The listener is passed to getYesNo and checked after it returns. packet is written by
         * this thread and read by runCashierDialog on the other thread, which is why it is
         * volatile; it stays null until an answer is accepted.
         */
        private TShouldBreakListener listener;
        /**
         * Żądanie odpouwiedzi dla dialogu kasjera. Tworzone w wątku w taki
         * sposób zeby komunikacja z terminalem mogła działać i badać czy
         * wykonać wysłanie wiadomości.
         */
        private volatile byte[] packet = null;
        /**
         * Połączenie z terminalem.
         */
        private TPePTerminal objTerminal;
        /**
         * Pakiet wejściowy - zawiera dialog z kasjerem.
         */
        private TPePTerminal.TPePPacket inPacket;

        /**
         * Konstruktor obiektu <b>TDialogTread</b>.
         */
        public TDialogTread(TPePTerminal objTerminal, TPePTerminal.TPePPacket packet, TShouldBreakListener listener) {
            // Zapamiętanie połączenia
            this.objTerminal = objTerminal;

            // Zapamietanie pakietu
            inPacket = packet;
            
            // Dodanie listenera
           this.listener = listener;
        }

        /**
         * @see
         * java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Wartość Field tagu
            INumber amount = TNumbersFactory.ZERO;
            // Reads the dialog tags and asks the customer whether to pay in the card's currency.
            // Unless shouldBreak is already true, it builds the op_71CashierDialogResult reply,
            // echoing DF5A and DF5B and setting DF5D to 2 for yes and 1 for no. Missing tags leave
            // zero amounts, an empty currency or null echo tags.
            INumber valuePayerAmountEx = TNumbersFactory.ZERO;
            String valuePayerEx = "";
            INumber valuePayerExchangeRate = TNumbersFactory.ZERO;
            int valuePayerExponent = 0;
            double amountComma;

            // Pola odpowiedzi dla terminala
            TTag tagCashierA = null;
            TTag tagCashierB = null;

            // Przetworzenie pakietu
            for (TTag tag : inPacket._05tags) {
                // Zapisanie pola i wartości
                int field = tag.getField();
                switch (field) {
                    // Kwota transakcji
                    case 0xDF02:
                        // The DF02 digits are divided by 100 to two decimals, e.g. "12345" becomes
                        // 123.45.
                        amount = TNumbersFactory.createNumber(tag.getValueAsN()).divideStd(TNumbersFactory.HUNDRED, 2);
                        break;
                    // CashierB
                    case 0xDF5B:
                        tagCashierB = tag;
                        break;
                    // CashierA
                    case 0xDF5A:
                        tagCashierA = tag;
                        break;
                    // Typ komunikatu - nieużywany
                    case 0xDF5C:
                        break;
                    // Kwota transakcji przewalutowana
                    case 0xDF90:
                        valuePayerAmountEx = TNumbersFactory.createNumber(tag.getValueAsN());
                        break;
                    // Wykładnik kwoty przewalutowanej
                    case 0xDF91:
                        valuePayerExponent = tag.getValueAsBCDI();
                        break;
                    // Jednostka waluty
                    case 0xDF92:
                        valuePayerEx = tag.getValueAsAN();
                        break;
                    // Kurs wymiany - pierwsza cyfra to liczba miejsc po przecinku
                    case 0xDF93:
                        // For example, a DF93 value of 41234567 gives 4 decimals and a rate of
                        // 1234567 / 10^4 = 123.4567.
                        String aux = Integer.toString(tag.getValueAsBCDI());
                        amountComma = Math.pow(10.0, Integer.parseInt(aux.substring(0, 1)));
                        valuePayerExchangeRate = TNumbersFactory.createNumber(aux.substring(1, aux.length())).divideStd(TNumbersFactory.createNumber(amountComma), Integer.parseInt(aux.substring(0, 1)));
                        break;
                }
            }

            // Interfejs
            boolean status = visualEditor.getYesNo("Czy płatność w walucie karty?\nKwota transakcji: " + amount.toStringFormatted("0.00") + " PLN" + "\nKurs wymiany: " + valuePayerExchangeRate.toString() + "\nKwota transakcji po przewalutowaniu: " + valuePayerAmountEx.divideStd(TNumbersFactory.createNumber(Math.pow(10, valuePayerExponent)), valuePayerExponent).toStringFormatted("0.00") + " " + valuePayerEx, listener, ICardPaymentVisualEditorListener.ACTION_DESTINATION.CUSTOMER);
            // The converted amount shown in the question is DF90 divided by 10^DF91, e.g. 2500
            // with exponent 2 shows 25.00. If runCashierDialog raised the flag while the question
            // was open, no reply is built and packet stays null.
            if (listener.shouldBreak() == false) {
                // Przygotowanie odpowiedzi
                if (status == true) {
                    TTag tag = TTag.createBCDIValue((byte) 0xDF, (byte) 0x5D, 2, 1);
                    packet = objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_71CashierDialogResult, "", tagCashierA, tagCashierB, tag);
                } else {
                    TTag tag = TTag.createBCDIValue((byte) 0xDF, (byte) 0x5D, 1, 1);
                    packet = objTerminal.createPacket(TPePTerminal.UPHeader.UP0_toTerminal, TPePTerminal.TaskType.tt_01CardPayment, TPePTerminal.Operation.op_71CashierDialogResult, "", tagCashierA, tagCashierB, tag);
                }
            }
        }

        /**
         * Uzyskanie pakietu odpowiedzi dialogu
         *
         * @return
         */
        public byte[] getPacket() {
            // Returns null until run has built a reply; runCashierDialog checks it after each
            // failed read.
            return packet;
        }
    }

    /**
     * Listener informujący dialog, czy należy go przerwać.
     */
    private class TShouldBreakListener implements ICardPaymentVisualEditorListener.IVEShouldBreakListener {

        /**
         * Holds the transaction whose volatile dialogTerminalResponse answers shouldBreak, so the
         * dialog thread sees flag changes made by runCashierDialog without further locking.
         */
        private TPePTransaction transaction;

        private TShouldBreakListener(TPePTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public boolean shouldBreak() {
            return transaction.dialogTerminalResponse;
        }
    }
}
