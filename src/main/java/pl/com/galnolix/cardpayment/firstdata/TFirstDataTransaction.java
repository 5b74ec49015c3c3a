/*
 * Runs one card-terminal operation for a point-of-sale editor: a sale or refund (optionally with
 * cashback), a fetch of the last transaction, or an end-of-day report. executePayment locks the
 * visual editor, hands the request to doTransaction and then writes the outcome (accepted, or
 * declined with a message) back into the ICardPaymentEditor. doTransaction opens a fresh
 * TFirstDataTerminal from the service settings, sends an initialization packet, then either
 * branches to doDayReport or doLastTransaction, or sends the payment request and loops over
 * incoming packets until a final response arrives. Approval and refusal slips go through
 * printApproval and printRefusal, and printApproval can trigger a reversal. When the terminal asks
 * the cashier a yes/no question, runCashierDialog polls the terminal while a separate thread shows
 * the dialog, with the volatile dialogTerminalResponse flag shared between the two.
 */
package pl.com.galnolix.cardpayment.firstdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * One instance carries the cashback chosen during a payment in cashBackAmount, so its state lives
 * between doTransaction and the end of executePayment.
 */
class TFirstDataTransaction implements ICardPaymentTransaction {

    /**
     * Receives every on-screen message, lock/unlock call and yes/no prompt. It also stays open
     * after a failure so the cashier can read the error.
     */
    private final ICardPaymentVisualEditorListener visualEditor;
    /**
     * Supplies everything shared across operations: the event and terminal logs, the connection
     * and timeout settings, the printers, the cashback and receipt flags, and the daily-report
     * path.
     */
    private final TFirstDataService service;

    TFirstDataTransaction(
            ICardPaymentVisualEditorListener visualEditor,
            TFirstDataService service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }
    /**
     * Holds the cashback amount, in currency units, that the customer typed in doTransaction.
     * After approval it is replaced by the amount the terminal reports in tag 0x9F03, or set back
     * to null when the terminal reports none. executePayment copies it into the editor only when
     * it is non-null.
     */
    private INumber cashBackAmount = null;
    /**
     * Shared between runCashierDialog and the dialog thread, hence volatile. A true value tells
     * the running dialog, through TShouldBreakListener, that the terminal already settled the
     * question or the wait ended. The dialog thread then discards its answer.
     */
    volatile boolean dialogTerminalResponse;

    /**
     * Every ECardPaymentException from the terminal exchange ends here as a declined result rather
     * than propagating. doTransaction wraps other Throwables into that type before they reach this
     * method. On success the session is marked accepted and finished.
     */
    @Override
    public void executePayment(ICardPaymentEditor cardPaymentEditor) {
        // The editor stays locked for the whole terminal exchange. Both exits unlock or close it:
        // the failure branch unlocks it, and the success branch either unlocks it (day report) or
        // closes it.
        visualEditor.lockEditor();
        visualEditor.setMessage("Komunikacja z terminalem...");
        try {
            if (cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                service.eventLog.logEvent(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            } else {
                if (cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                    service.eventLog.logEvent(
                            Level.FINE,
                            String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %sz\u0142", cardPaymentEditor.getAmount().toStringFormatted("0.00")));
                } else {
                    service.eventLog.logEvent(
                            Level.FINE,
                            String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", cardPaymentEditor.getAmount().toStringFormatted("0.00")));
                }
            }
            visualEditor.getMSRTrack2("");

            // The printable data collects TLV values from the terminal's responses inside
            // doTransaction. It is later used for the approval, refusal or cancellation slips.
            TFirstDataPrintableData printableData
                    = new TFirstDataPrintableData(cardPaymentEditor);

            // Wykonanie transakcji
            doTransaction(
                    cardPaymentEditor.getAmount(), cardPaymentEditor.getPOSNumber(),
                    cardPaymentEditor.getDirection(),
                    cardPaymentEditor.getPOSTransactionNumber(),
                    cardPaymentEditor.getCashierNumber(), printableData, cardPaymentEditor);

            // Udało się wykonać transakcję
            if (cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport
                    || cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono operację"));
            } else {
                service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję"));
            }
            // The account number is cleared on both success and failure, so no card data is handed
            // back through the editor.
            cardPaymentEditor.setAcceptance(true);
            cardPaymentEditor.setSessionFinished(true);
            cardPaymentEditor.setDeclinedMessage("");
            cardPaymentEditor.setAccountNumber("");
            // For example, a cashback of 50.00 that the terminal confirms as 5000 in tag 0x9F03
            // arrives here as 50.00. It is stored on the editor next to the purchase amount.
            if (cashBackAmount != null) {
                cardPaymentEditor.setAmountCashback(cashBackAmount);
            }

            // The day report leaves the editor open by only unlocking it. Sales, refunds and
            // last-transaction fetches show an accepted message for 1.5 seconds and then close the
            // editor.
            if (cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                visualEditor.unlockEditor();
            } else {
                visualEditor.setMessage("Transakcja zaakceptowana.");
                TTools.sleep(1500);
                visualEditor.closeEditor();
            }

        } catch (ECardPaymentException ecpExc) {

            // Wystąpił błąd podczas transakcji
            service.eventLog.logEvent(Level.WARNING, "<- " + ecpExc.getMessage());
            // The exception message serves as both the declined message stored on the editor and
            // the text shown on screen.
            cardPaymentEditor.setAcceptance(false);

            cardPaymentEditor.setSessionFinished(true);
            cardPaymentEditor.setDeclinedMessage(ecpExc.getMessage());
            cardPaymentEditor.setAccountNumber("");

            // The editor is unlocked instead of closed, so the cashier can read the error and
            // decide what to do next.
            visualEditor.setMessage(ecpExc.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * Throws ECardPaymentException for every failure. Any other Throwable is logged and wrapped in
     * the outer catch, so executePayment only has to handle one exception type. The port opened
     * here is closed in the finally block on every path, including the early returns for the day
     * report and the last transaction.
     */
    private void doTransaction(
            INumber iAmountOfTransaction,
            int iPOSNumber,
            ICardPaymentEditor.CP_Direction iDirection,
            int iTransactionNumber,
            int iCashierNumber,
            TFirstDataPrintableData iPrintableData,
            ICardPaymentEditor cardPaymentEditor)
            throws ECardPaymentException {

        // A new terminal connection is built for each operation from the service's current medium,
        // RS-232 string, timeout, IP and port settings. No connection state survives between
        // calls.
        TFirstDataTerminal terminal
                = new TFirstDataTerminal(
                        service.serialPort,
                        service.eventLog,
                        service.cfgMedium,
                        service.cfgRs232ConnectString,
                        service.cfgTimeoutSec,
                        service.cfgIP,
                        service.cftPort);
        try {
            // doReversal closes and reopens this same terminal object in the middle of an
            // operation. doDayReport and doLastTransaction also close it in their own finally
            // blocks before the finally block here runs.
            terminal.openPort();

            // Any packetType other than "standard" (compared case-insensitively) sends the
            // initialization with three tags carrying the application name, version and date. The
            // date is formatted as yyyy/MM/dd HH:mm:ss. The standard type sends the shorter
            // initialization without tags.
            if (!"standard".equals(service.packetType.toLowerCase())) {
                List<TFirstDataTag> tags = new ArrayList<>();
                TFirstDataTag tag = new TFirstDataTag();
                tag.createTag("1C10", cardPaymentEditor.getAppName());

                tags.add(tag);
                tag = new TFirstDataTag();
                tag.createTag("1C11", cardPaymentEditor.getAppVersion());

                tags.add(tag);
                tag = new TFirstDataTag();
                tag.createTag("1C12", cardPaymentEditor.getAppDate().toStringFormatted(("yyyy/MM/dd HH:mm:ss")));

                tags.add(tag);
                terminal.sendMessage(tags, "2841111", "0", "", "", "", "", "0");//wysylany pakiet inicjalizacji z danymi aplikacji


            } else {

                terminal.sendMessage("2841011", "0", "", "", "", "");//wysylany pakiet inicjalizacja terminala
            }

            // The terminal must answer the initialization before any operation-specific message is
            // sent.
            TFirstDataTerminal.TFirstDataPacket inPacket = terminal.readMessage(true);
            // Field (0, 2) of the reply must parse to 0. A nonzero code throws inside this try,
            // and that throw is caught by the surrounding catch. So a rejection and an unparsable
            // reply both surface as the same communication-error exception.
            try {
                // Inicjalizacja transakcji
                if (Integer.parseInt(inPacket.getField(0, 2)) != 0) {
                    throw new ECardPaymentException("Terminal odrzuca inicjalizację transakcji");
                }
            } catch (Exception excErr) {
                throw new ECardPaymentException("Błąd komunikacji z terminalem.");
            }

            // These three strings feed the payment request and are passed on unchanged to
            // printApproval, so that a reversal can resend the same values. The processing code
            // starts at "00" and becomes "09" with cashback or "20" for a refund.
            String sPacketAmount;
            String sPacketOtherAmount = "";
            String sProcessingCode = "00";

            // The day report and the last-transaction fetch reuse the initialized connection and
            // return straight away. They never reach the cashback prompt or the payment request.
            if (iDirection == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                doDayReport(terminal);
                return;
            } else if (iDirection == ICardPaymentEditor.CP_Direction.CPD_LastTransaction) {
                doLastTransaction(iPrintableData, terminal);
                return;
            }

            // The customer is offered cashback only when the service enables it, the operation is
            // not a refund, and the editor reports no manual sale.
            if (service.isCashBackAvailable) {

                if (iDirection == ICardPaymentEditor.CP_Direction.CPD_Refund || cardPaymentEditor.getManualSale()) {
                    // nie pytaj o CashBack przy zwrocie i sprzedaży ręcznej
                } else {
                    if (visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?")) {
                        ICardPaymentVisualEditorListener.IVEExtInfo extInfo;
                        // The dialog is shown again while it returns a result other than Ok,
                        // Cancel or Yes. A null result ends the loop at once.
                        do {
                            extInfo = visualEditor.getExtInfo(
                                    ICardPaymentVisualEditorListener.EVEDialogType.OkCancel,
                                    "Płatność kartą",
                                    "Podaj kwotę wypłaty CashBack",
                                    ICardPaymentVisualEditorListener.EVEInputMode.Amount,
                                    7, 30,
                                    ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER,
                                    null
                            );
                        } while (extInfo != null
                                && (extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                                && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes));

                        // Only Ok or Yes accepts the typed amount. Cancel or a null dialog leaves
                        // cashBackAmount unchanged, so the payment goes ahead without cashback.
                        if (extInfo == null
                                || (extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok && extInfo.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes)) {
                        } else {
                            cashBackAmount = TNumbersFactory.createNumber(extInfo.getResultText());
                        }
                    }
                }
            }

            // Amounts are sent as whole minor units, zero-padded to twelve digits. For example, a
            // purchase of 12.34 with a cashback of 50.00 gives other amount 000000005000, total
            // amount 1234 + 5000 = 000000006234, and processing code "09". Without cashback, 12.34
            // becomes 000000001234 and the other amount stays empty.
            if (cashBackAmount != null) {
                sPacketOtherAmount = cashBackAmount.multiply(TNumbersFactory.HUNDRED).toStringFormatted("000000000000");
                sPacketAmount = iAmountOfTransaction.multiply(TNumbersFactory.HUNDRED).add(cashBackAmount.multiply(TNumbersFactory.HUNDRED)).toStringFormatted("000000000000");
                sProcessingCode = "09";
            } else {
                sPacketAmount = iAmountOfTransaction.multiply(TNumbersFactory.HUNDRED).toStringFormatted("000000000000");

            }

            // The refund code is applied after the cashback branch, so it replaces "09" when
            // cashBackAmount is set.
            if (iDirection == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                sProcessingCode = "20";
            }

            // The final field here is "0". doReversal sends the same message with the same
            // processing code and amounts but "1" in that last position.
            terminal.sendMessage("2811011", sProcessingCode, sPacketAmount, sPacketOtherAmount, "", "", "", "", "", "", "0");

            visualEditor.setMessage("Proszę czekać...");

            TFirstDataTerminal.TFirstDataPacket packet;
            // Intermediate packets update the timeout or the on-screen message and keep the loop
            // going. Only packet 2810000 returns, and only packet 2830010 or a failing read ends
            // the loop with an exception. Unknown IDs are logged and skipped.
            while (true) {
                packet = terminal.readMessage(true);

                switch (packet.getMessageID()) {
                    case 2830110:
                        // Field (0, 2) carries a number of seconds. It becomes the read timeout in
                        // milliseconds; for example, 60 becomes 60000.
                        terminal.setTimeout(Integer.parseInt(packet.getField(0, 2)) * 1000);
                        break;
                    case 2820110:
                        visualEditor.setMessage("Proszę czekać...");
                        break;
                    case 2820010:
                        // A "1" in field (0, 5) means the terminal expects a yes/no answer from
                        // this side, which runCashierDialog collects. Otherwise field (0, 3) is
                        // only shown as text.
                        if (packet.getField(0, 5).equals("1")) {
                            runCashierDialog(terminal, packet);
                        } else {
                            visualEditor.setMessage(packet.getField(0, 3));
                        }
                        break;
                    case 2830010:
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                    // rc starts at 9999 so that a missing or unparsable response code counts as a
                    // failure. The catch below then rethrows instead of treating the payment as
                    // done.
                    case 2810000: {
                        // Dalej jest obsługa tej wiadomości
                        // Domyślny kod błędu, gdy nie uda się odczytać kodu odpowiedzi
                        int rc = 9999;

                        // Every exit from this try either returns after an approval or throws. The
                        // catch below decides, based only on rc, whether a throw is a real failure
                        // or a printing problem after a successful payment.
                        try {
                            // Pobieranie ostatniej reasponse code
                            String respCode;
                            respCode = packet.getField(0, 4);
                            rc = Integer.parseInt(respCode);

                            // The TLV data is captured before rc is checked, so both approval and
                            // refusal slips print whatever the terminal returned.
                            if (packet.getTLVList() != null) {
                                iPrintableData.setData(packet.getTLVList());
                            }

                            if (rc == 0)// Kod tranzakcji równy 0 - operacja zakończona pomyślnie
                            {

                                // printApproval returns false only when the cashier rejected the
                                // signature and the reversal succeeded. Every other outcome,
                                // including a failed reversal, counts as an approved payment.
                                if (printApproval(terminal, packet, iPrintableData, false, sProcessingCode, sPacketAmount, sPacketOtherAmount)) {
                                    // Karta nie zwróciła kwoty CashBack - transakcja bez wypłaty gotówki
                                    if (cashBackAmount != null
                                            && (packet.getTLVNumberValue(0x9F03) == 0 || packet.getTLVNumberValue(0x9F03) == -1)) {
                                        // A terminal answer of 0 or -1 for 0x9F03 means no
                                        // cashback was paid, so the sale is recorded without it.
                                        cashBackAmount = null;
                                        visualEditor.showErrorMessage("Płatność wykonana poprawnie jednak karta nie obsługuje funkcji CashBack. Transakcja bez wypłaty gotówki.");
                                    }
                                    // Kwota CashBack zwrócona przez terminal
                                    if (cashBackAmount != null
                                            && (packet.getTLVNumberValue(0x9F03) != 0 && packet.getTLVNumberValue(0x9F03) != -1)) {
                                        // The terminal reports cashback in minor units; for
                                        // example, 5000 divided by 100 to two decimals becomes
                                        // 50.00. This replaces the amount the customer typed.
                                        cashBackAmount = TNumbersFactory.createNumber(packet.getTLVNumberValue(0x9F03)).divideStd(TNumbersFactory.HUNDRED, 2);
                                    }
// Wszystko udaje się idealnie :-)
                                    return;
                                } else {
// Nie zgadza się podpis i/lub numer karty i/lub nazwisko posiadacza środków
                                    rc = 1000;// emulujemy błąd
                                    // rc is set to a nonzero value before throwing. Without that,
                                    // the catch below would see rc 0 and record this rejection as
                                    // a mere print problem.
                                    throw new ECardPaymentException("Transakcja odrzucona. Niezgodność podpisu.");
                                }
                            }

                            // Each nonzero code prints a refusal slip and throws with a matching
                            // message, except 4407, which throws without printing. The default
                            // branch catches every unlisted code and puts the number into the
                            // message; for example, code 5 reads "Kod błędu: 5".
                            switch (rc) {
// Transakcja odrzucona
                                case 1000:
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException("Odmowa.");
// Transakcja przerwana - nie ma takiej
                                default:
                                    // default matches only codes with no case label of their own,
                                    // wherever it sits in the switch. So 4400–4403 and 4407 still
                                    // reach their own cases.
                                    String tMsg = "Transakcja przerwana. Kod błędu: " + rc;
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException(tMsg);
// Transakcja oryginalna nie znaleziona
                                case 4400:
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException("Oryginalna transakcja nie znaleziona.");
// Transakcja oryginalna rozliczona (nie można dokonać zwrotu)
                                case 4401:
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException("Oryginalna transakcja rozliczona.");
// Transakcja oryginalna niezatwierdzona (nie można dokonać zwrotu)
                                case 4402:
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException("Oryginalna transakcja nie zatwierdzona");
// Typ oraz kwota transakcji pierwotnej / zwrotu nie zgodne
                                case 4403:
                                    printRefusal(iPrintableData);
                                    throw new ECardPaymentException("Typ lub kwota transakcji pierwotnej oraz zwrotu nie są zgodne.");
// Transakcja na urządzeniu wstrzymana
                                case 4407:
                                    // This is the only refusal code in the switch that does not
                                    // print a refusal slip.
                                    throw new ECardPaymentException("Transakcja wstrzymana na urządzeniu.");

                            }
                        } catch (Throwable excErr) {
                            // A nonzero rc, including 9999 from a failed parse, passes the
                            // original exception on. With rc 0 the payment was approved and only
                            // the approval handling failed, so the error is logged, shown, and the
                            // method returns normally as a success.
                            if (rc != 0) {
                                throw excErr;
                            }
                            // jakiś problem w wydrukiem potwierdzenia
                            service.eventLog.logEvent(Level.SEVERE, "Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.", excErr);
                            visualEditor.showErrorMessage("Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.");
                        }
                        return;
                    }
                    // Unrecognised messages are only logged; the loop keeps reading until a final
                    // response or a read failure.
                    default:
                        service.eventLog.logEvent(Level.WARNING, "Nierozpoznany typ wiadomości: " + packet.getMessageID());
                        break;
                }
            }
        } catch (ECardPaymentException excErr) {
            throw excErr;
        } catch (Throwable tmpErr) {
            // Any other Throwable, such as a parse error in an intermediate packet or a failure in
            // the port layer, is logged with its stack trace and wrapped. This keeps
            // executePayment's single catch sufficient.
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", tmpErr);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", tmpErr);
        } finally {
            terminal.closePort();
        }
    }

    /**
     * With cfgReceiptPrint off, this prints nothing, asks nothing and returns true. Otherwise the
     * receipt type comes from the condition string in TLV 0x1b08 and from field (0, 3). The
     * premium flag, passed as true for a reprint of the last transaction, skips the freePrinter
     * call and the first copy in the RTAN and RTAP branches. Only ECardPaymentPrinterException is
     * caught here; any other exception reaches the caller.
     */
    private boolean printApproval(
            TFirstDataTerminal terminal,
            TFirstDataTerminal.TFirstDataPacket packet,
            TFirstDataPrintableData iPrintableData,
            boolean premium, String sProcessingCode, String sPacketAmount, String sPacketOtherAmount)
            throws ECardPaymentException {
        // Print receipt if this option set in configuration file and transaction accept commands
        if (service.cfgReceiptPrint) {
            // Printer failures after an approval are logged and shown but leave the result at
            // true, so an approved payment is never undone because of the printer.
            try {
                int miejscePAN = 0;
                boolean wydrukBezPodpisu = true;
                // The condition string is read by character position. A '1' at index 3 or 4 sets
                // wydrukBezPodpisu to false, and a '1' at index 5 or 6 sets miejscePAN to 1.
                // Indexes 5 and 6 are length-checked, but indexes 3 and 4 are not. A string
                // shorter than five characters throws here, and doTransaction, seeing rc 0,
                // reports only a print problem.
                String sCondition = packet.getTLVStringValue(0x1b08);
                if (sCondition != null) {
                    if (sCondition.charAt(3) == '1' || sCondition.charAt(4) == '1') {
                        wydrukBezPodpisu = false;
                    }
                    if (sCondition.length() >= 6 && sCondition.charAt(5) == '1') {
                        miejscePAN = 1;
                    }
                    if (sCondition.length() >= 7 && sCondition.charAt(6) == '1') {
                        miejscePAN = 1;
                    }
                }

                // freePrinter is called once per new receipt, receiving the wydrukBezPodpisu flag
                // and the value of TLV 0x5F34. A missing value, or one that is one character long,
                // is replaced by an empty string.
                if (!premium) {
                    visualEditor.setMessage("Trwa wydruk paragonu...");
                    String sPAN = packet.getTLVStringValue(0x5F34);
                    if (sPAN == null || sPAN.length() == 1) {
                        sPAN = new String();
                    }
                    service.printer.freePrinter(false, wydrukBezPodpisu, sPAN);
                }
                visualEditor.setMessage("Trwa wydruk pokwitowania...");

                // The RTAN branch is taken when field (0, 3) is "9" or "0", or when miejscePAN is
                // 1. It is checked before wydrukBezPodpisu, so it wins even when both conditions
                // hold.
                if (packet.getField(0, 3).equals("9") || packet.getField(0, 3).equals("0") || miejscePAN == 1) {
                    // to jest pokwitowanie CashBack lub bez podpisu
                    if (!premium) {
                        // The first copy goes to service.printer when cfgPrintFirstPINReceipt is
                        // set, and to service.printContainer otherwise. The same rule holds in the
                        // RTAP and RTAS branches.
                        if (service.cfgPrintFirstPINReceipt) {
                            service.printer.printRTAN(iPrintableData.getObjectAsPrintableData(false), false);
                        } else {
                            service.printContainer.printRTAN(iPrintableData.getObjectAsPrintableData(false), false);
                        }
                        // The pause prompt appears only when the first copy was printed on the
                        // same printer, giving the cashier time to tear it off before the second
                        // copy follows.
                        if (service.cfgReceiptPrintPause && service.cfgPrintFirstPINReceipt) {
                            visualEditor.showErrorMessage("Oderwij wydruk...");
                        }
                    }
                    // The second copy, built with getObjectAsPrintableData(true), always prints on
                    // service.printer, even in premium mode.
                    service.printer.printRTAN(iPrintableData.getObjectAsPrintableData(true), true);
                } else if (wydrukBezPodpisu) {
                    if (!premium) {
                        if (service.cfgPrintFirstPINReceipt) {
                            service.printer.printRTAP(iPrintableData.getObjectAsPrintableData(false), false);
                        } else {
                            service.printContainer.printRTAP(iPrintableData.getObjectAsPrintableData(false), false);
                        }
                        if (service.cfgReceiptPrintPause && service.cfgPrintFirstPINReceipt) {
                            visualEditor.showErrorMessage("Oderwij wydruk...");
                        }
                    }
                    service.printer.printRTAP(iPrintableData.getObjectAsPrintableData(true), true);
                } else {
                    // In the signature branch the first RTAS copy is printed whatever the premium
                    // flag is, because the cashier has to compare the signature on it.
                    if (service.cfgPrintFirstPINReceipt) {
                        service.printer.printRTAS(iPrintableData.getObjectAsPrintableData(false), false);
                    } else {
                        service.printContainer.printRTAS(iPrintableData.getObjectAsPrintableData(false), false);
                    }

                    // Rejecting the signature starts a reversal on the still-open terminal,
                    // reusing the original processing code and amounts. In premium mode those
                    // values are empty strings.
                    if (visualEditor.getYesNo("Czy zgadza się podpis, płeć właściciela i numer karty?") == false) {
                        // powinna być transakcja unieważnienia
                        service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji unieważnienia"));
                        // A successful reversal prints a cancellation slip and returns false,
                        // which makes doTransaction throw a signature-mismatch rejection.
                        if (doReversal(terminal, sProcessingCode, sPacketAmount, sPacketOtherAmount)) {
                            // transakcja udana - pokwitowanie "Transaction cancelled" 
                            service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję unieważnienia"));
                            service.printer.printRTD(iPrintableData.getObjectAsPrintableData(true), true);
                            return false;
                        } else {
                            // transakcja unieważnienia nieudana
                            service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję unieważnienia niepowodzeniem"));
                            service.printer.printRTAS(iPrintableData.getObjectAsPrintableData(true), true);
                            visualEditor.showErrorMessage("Transakcja zakończona pomyślnie! Nie udało się unieważnienie transakcji.");
                            // A failed reversal leaves the payment in force, so the second RTAS
                            // copy is printed and true is returned, as for an accepted signature.
                            return true;
                        }
                    } else {
                        // zgadza sie podpis, płeć i numer karty, drukuj
                        service.printer.printRTAS(iPrintableData.getObjectAsPrintableData(true), true);
                    }
                }
            } catch (ECardPaymentPrinterException excPErr) {
                service.eventLog.logEvent(Level.SEVERE, "Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.", excPErr);
                visualEditor.showErrorMessage("Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.", excPErr);
            }
        }
        // Reached when printing is off, after every path that ends in printing, and after a caught
        // printer error.
        return true;
    }

    /**
     * Returns true only when the final 2810000 response carries code 0 in field (0, 4). Every
     * failure is reported as false rather than thrown: a rejected initialization, packet 2830010,
     * a read error or a parse error. printApproval can therefore treat "reversal failed" as an
     * ordinary outcome.
     */
    private boolean doReversal(TFirstDataTerminal terminal, String sProcessingCode, String sPacketAmount, String sPacketOtherAmount) {
        try {

            // The connection is dropped, the method waits two seconds, and then the port is
            // reopened. A new initialization exchange follows before the reversal request.
            terminal.closePort();
            TTools.sleep(2000);
            terminal.openPort();

            // This always sends the plain initialization, whatever service.packetType is.
            terminal.sendMessage("2841011", "0", "", "", "", "");//wysylany pakiet inicjalizacja terminala
            TFirstDataTerminal.TFirstDataPacket inPacket = terminal.readMessage(true);
            try {
// Inicjalizacja transakcji
                if (Integer.parseInt(inPacket.getField(0, 2)) != 0) {
                    throw new ECardPaymentException("Terminal odrzuca inicjalizację transakcji");
                }
            } catch (Exception excErr) {
                throw new ECardPaymentException("Błąd komunikacji z terminalem.");
            }

            visualEditor.setMessage("Wykonywanie anulowania płatności...");

            // Identical to the original payment request except for the last field, "1".
            terminal.sendMessage("2811011", sProcessingCode, sPacketAmount, sPacketOtherAmount, "", "", "", "", "", "", "1");

            visualEditor.setMessage("Proszę czekać...");

            TFirstDataTerminal.TFirstDataPacket packet;
            while (true) {
                packet = terminal.readMessage(true);

                switch (packet.getMessageID()) {
                    case 2830110:
                        terminal.setTimeout(Integer.parseInt(packet.getField(0, 2)) * 1000);
                        break;
                    case 2820010:
                        visualEditor.setMessage(packet.getField(0, 3));
                        break;
                    case 2820110:
                        visualEditor.setMessage("Proszę czekać...");
                        break;
                    case 2830010:
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                    // This response ends the reversal; there is no further packet handling after
                    // it.
                    case 2810000:
                        return Integer.parseInt(packet.getField(0, 4)) == 0; // Odpowiedź na operację kończy transakcję
                    default:
                        service.eventLog.logEvent(Level.WARNING, "Nierozpoznany typ wiadomości: " + packet.getMessageID());
                        break;
                }
            }
        } catch (ECardPaymentException excErr) {
            // The ECardPaymentException from the initialization check and from packet 2830010 both
            // end up here as false.
            return false;
        } catch (Throwable tmpErr) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", tmpErr);
            return false;
        }

    }

    /**
     * Prints only when cfgReceiptPrint is set. Printer errors are logged and not thrown, so a
     * refusal is never hidden behind a printing error.
     */
    private void printRefusal(TFirstDataPrintableData printableData) throws ECardPaymentException {
        // Print refusal slip if this option set in configuration file and transaction accept commands
        if (service.cfgReceiptPrint) {
            // Slip generation and printing
            try {
                service.printer.freePrinter(false, false, "");
                service.printer.printRTD(printableData.getObjectAsPrintableData(true), true);
            } catch (ECardPaymentPrinterException excPrinterError) {
                service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku potwierdzenia odmowy: " + excPrinterError.toString());
            }
        }
    }

    /**
     * Sends request 2811211 and waits for a 2810200 reply, logging any other packet. A code of 0
     * in field (0, 4) reprints the approval slip in premium mode, and its return value is ignored.
     * Any other code prints a refusal slip. The port is closed in the finally block here, and
     * doTransaction's finally block closes it again afterwards.
     */
    private void doLastTransaction(
            TFirstDataPrintableData printableData,
            TFirstDataTerminal terminal)
            throws ECardPaymentException {
        try {
            visualEditor.setMessage("Pobieranie ostatniej transakcji...");

            TFirstDataTerminal.TFirstDataPacket packet;
            terminal.sendMessage("2811211");

            visualEditor.setMessage("Proszę czekać...");

            while (true) {
                packet = terminal.readMessage(true);

                switch (packet.getMessageID()) {
                    // rc is parsed without a fallback. A bad field throws NumberFormatException,
                    // which the Throwable catch wraps as a communication error.
                    case 2810200:
                        // Dalej jest obsługa tej wiadomości
                        int rc;
                        rc = Integer.parseInt(packet.getField(0, 4));

                        // Dane do wydruku z listy TLV
                        if (packet.getTLVList() != null) {
                            printableData.setData(packet.getTLVList());
                        }

                        // printApproval gets empty processing code and amounts here. They are only
                        // used if a signature rejection triggers a reversal.
                        if (rc == 0) {
                            // Transaction confirmed - sends the slip to the client
                            printApproval(terminal, packet, printableData, true, "", "", "");
                        } else {
                            // Refusal
                            printRefusal(printableData);

                        }
                        visualEditor.setMessage("Pobieranie ostatniej transakcji zakończone.");
                        return;
                    default:
                        service.eventLog.logEvent(Level.WARNING, "Nierozpoznany typ wiadomości: " + packet.getMessageID());
                        break;
                }
            }
        } catch (ECardPaymentException excErr) {
            throw excErr;
        } catch (Throwable tmpErr) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", tmpErr);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", tmpErr);
        } finally {
            terminal.closePort();
        }
    }

    /**
     * Sends request 2881111 and handles progress and timeout packets as the payment loop does,
     * until a 2880300 packet delivers the transaction database. The data is written row by row to
     * terminalLog, saved as XML to service.pathDailyReport, and printed. An XML save error is only
     * logged, so printing still happens.
     */
    private void doDayReport(TFirstDataTerminal terminal) throws ECardPaymentException {
        try {
            visualEditor.setMessage("Pobieranie raportu zamknięcia dnia...");

            service.terminalLog.logEvent(Level.INFO, String.format("RAPORT ZAMKNIECIA DNIA Z: {%s}",
                    TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm:ss")));

            terminal.sendMessage("2881111");

            visualEditor.setMessage("Proszę czekać...");

            // db collects the terminal and merchant identifiers, the receipt range and each
            // transaction while addTransactionToLogFile walks the TLV rows.
            TCardPaymentDailyReportData db = new TCardPaymentDailyReportData(service.handlerCreator);

            while (true) {
                TFirstDataTerminal.TFirstDataPacket packet = terminal.readMessage(true);

                switch (packet.getMessageID()) {
                    case 2820110:
                        visualEditor.setMessage("Proszę czekać...");
                        break;
                    case 2820010:
                        visualEditor.setMessage(packet.getField(0, 3));
                        break;
                    case 2830010:
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                    case 2830110:
                        terminal.setTimeout(Integer.parseInt(packet.getField(0, 2)) * 1000);
                        break;
                    // Fields (0, 3) and (0, 4) are only logged, as the file number and the number
                    // of transactions. The rows themselves come from the packet's TLV list.
                    case 2880300:
                        // Pobranie bazy transakcji z terminala
                        visualEditor.setMessage("Pobieranie bazy transakcji z terminala...");

                        service.terminalLog.logEvent(Level.INFO, "Number of transaction file: "
                                + packet.getField(0, 3));

                        service.terminalLog.logEvent(Level.INFO, "Number of transaction in transaction file: "
                                + packet.getField(0, 4));

                        service.terminalLog.logEvent(Level.INFO, "---------------------------------------------------");

                        // The report date is the moment the database arrives, not a value from the
                        // terminal.
                        db.setDate(TDateTimeFactory.createDateTime());

                        // Each row goes to addTransactionToLogFile, which may hold several
                        // transactions separated by 0x9F21 tags.
                        List<TFirstDataTag[]> allRows = packet.getTLVList();
                        for (TFirstDataTag[] row : allRows) {
                            addTransactionToLogFile(row, db);
                        }
                        service.terminalLog.logEvent(Level.INFO, "---------------------------------------------------");
                        // The XML write sits in its own try, so a failure to save does not stop
                        // the report from printing or count as a failed day report.
                        try {
                            db.saveXML(service.pathDailyReport);
                        } catch (Exception xmlError) {
                            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + xmlError.toString());
                        }
                        // gotowa baza

                        printDailyReport(db.getAsPrintableData());
                        visualEditor.setMessage("Pobieranie raportu zamknięcia dnia zakończone.");
                        return;
                    default:
                        service.eventLog.logEvent(Level.WARNING, "Nierozpoznany typ wiadomości: " + packet.getMessageID());
                        break;
                }
            }
        } catch (ECardPaymentException excErr) {
            throw excErr;
        } catch (Throwable tmpErr) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", tmpErr);
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", tmpErr);
        } finally {
            terminal.closePort();
        }
    }

    /**
     * Walks one TLV row in order, logging each known tag to terminalLog and filling db. Tag 0x9F21
     * marks the start of a transaction: it stores the previous transaction, if any, with its DCC
     * amount, and opens a new one. The tags after it fill in that record. The last open
     * transaction is stored after the loop. Values that a record needs, such as txDate, txTime,
     * dccAmount and iExponent, are held in locals until the record is closed or the next
     * transaction number arrives. Unknown tags fall through the switch unlogged.
     */
    private void addTransactionToLogFile(TFirstDataTag[] row, TCardPaymentDailyReportData db) {

        // Stays null until the first 0x9F21 tag, so tags that write to it assume the row begins
        // with a transaction time.
        TCardPaymentDailyReportData.TDailyReportTransaction transaction = null;
        INumber dccAmount = TNumbersFactory.ZERO;
        // txDate and txTime are joined and parsed as yyMMddHHmmss when tag 0x1B01 arrives. Tags
        // 0x9A and 0x9F21 must therefore come before 0x1B01 for a transaction to get its own date.
        String txDate = "000101";
        String txTime = "000000";
        // The DCC amount is divided by 10 raised to this power. It defaults to 2, can be changed
        // by tag 0x1C07 and goes back to 2 at each new transaction.
        int iExponent = 2;

        for (TFirstDataTag field : row) {
            switch (field.getTag()) {
                case 0x4F:
                    // Pobranie numeru AID // Debit/Credit AID
                    service.terminalLog.logEvent(Level.INFO, "AID: " + field.getValuesAsHexString());
                    break;
                case 0x84:
                    // Pobranie numeru AID // Debit/Credit AID
                    service.terminalLog.logEvent(Level.INFO, "Df name (AID): " + field.getValuesAsHexString());
                    break;
                case 0x8A:
                    // Pobranie odpowiedzi transakcji
                    service.terminalLog.logEvent(Level.INFO, "Authorization Response Code: " + field.getValueAsNumber());
                    break;
                case 0x9A:
                    // Data transakcji
                    service.terminalLog.logEvent(Level.INFO, "Transaction date in YYMMDD format: " + field.getValueAsNumber());
                    // The date is kept as the decimal text of the number, with no padding.
                    txDate = Integer.toString(field.getValueAsNumber());
                    break;
                case 0x9C:
                    // Transaction type
                    service.terminalLog.logEvent(Level.INFO, "Transaction Type: " + field.getValueAsNumber());
                    // Type codes 0 and 9 both count as SALE and 20 as REFUND. Any other value
                    // leaves the type unset.
                    if (field.getValueAsNumber() == 0) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE);
                    } else if (field.getValueAsNumber() == 9) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE); // CashBack
                    } else if (field.getValueAsNumber() == 20) {
                        transaction.setType(TCardPaymentDailyReportData.TransactionType.REFUND); // Refund
                    }
                    break;
                case 0x9F02:
                    // Transaction amount
                    service.terminalLog.logEvent(Level.INFO, "Transaction amount: " + field.getValueAsNumber());
                    // Amounts arrive in minor units; for example, 1234 becomes 12.34.
                    transaction.setAmount(TNumbersFactory.createNumber(field.getValueAsNumber()).divideStd(TNumbersFactory.HUNDRED, 2));
                    break;
                case 0x9F03:
                    service.terminalLog.logEvent(Level.INFO, "Other amount - Cashback amount: " + field.getValueAsNumber());
                    transaction.setCashback(TNumbersFactory.createNumber(field.getValueAsNumber()).divideStd(TNumbersFactory.HUNDRED, 2));
                    break;
                case 0x1C07:
                    // The text value is converted through TTools.parseInt and applies to the DCC
                    // amount of the current transaction.
                    iExponent = TTools.parseInt(field.getValueAsString(), 1);
                    break;

                case 0x5F34:
                    service.terminalLog.logEvent(Level.INFO, "PAN sequence number: " + field.getValueAsNumber());
                    break;

                case 0x1A05:
                    // Zamaskowany PAN karty
                    service.terminalLog.logEvent(Level.INFO, "Masked card number (in according to rules defined in terminal): " + field.getValueAsString());
                    transaction.setCardNumber(field.getValueAsString());
                    break;
                case 0x1A0D:
                    // Zamaskowana data ważności karty
                    service.terminalLog.logEvent(Level.INFO, "Masked expiry date of a card: " + field.getValueAsString());
                    break;
                case 0x1A04:
                    // Typ karty
                    service.terminalLog.logEvent(Level.INFO, "Card's name (VISA, MC, etc.): " + field.getValueAsString());
                    transaction.setCardName(field.getValueAsString());
                    break;
                case 0x1A06:
                    // Typ odczytu karty
                    service.terminalLog.logEvent(Level.INFO, "Way of read card: " + field.getValueAsString());

                    break;
                case 0x1A07:
                    // Typ źródła autoryzacji
                    service.terminalLog.logEvent(Level.INFO, "Authorization code source: " + field.getValueAsString());

                    break;
                case 0x1A08:
                    // Kod autoryzacji
                    service.terminalLog.logEvent(Level.INFO, "Authorization code: " + field.getValueAsString());

                    break;
                case 0x1A0A:
                    // Kurs wymiany DCC
                    service.terminalLog.logEvent(Level.INFO, "DCC exchange rate: " + field.getValueAsString());
                    break;
                case 0x1A0B:
                    // Kod waluty DCC
                    service.terminalLog.logEvent(Level.INFO, "DCC currency code (alpha): " + field.getValueAsString());
                    transaction.setCurrencyName(field.getValueAsString());
                    break;
                case 0x1A0C:
                    // Kwota DCC
                    service.terminalLog.logEvent(Level.INFO, "DCC amount: " + field.getValueAsString());
                    try {
                        // A DCC value that cannot be parsed is dropped quietly, leaving dccAmount
                        // at zero, so no currency amount is set for that transaction.
                        dccAmount = TNumbersFactory.createNumber(field.getValueAsString());
                    } catch (Exception exc) {
                    }
                    break;
                case 0x1A10:
                    // Napiwek
                    service.terminalLog.logEvent(Level.INFO, "TIP amount: " + field.getValueAsNumber());
                    break;
                case 0x1A11:
                    // Dopłata
                    service.terminalLog.logEvent(Level.INFO, "Surcharge Fee: " + field.getValueAsNumber());
                    break;
                case 0x1A13:
                    // Napiwek DCC
                    service.terminalLog.logEvent(Level.INFO, "DCC tip amount: " + field.getValueAsNumber());
                    break;
                case 0x1A14:
                    // Dopłata DCC
                    service.terminalLog.logEvent(Level.INFO, "DCC surcharge fee: " + field.getValueAsNumber());
                    break;
                case 0x1A1A:
                    // Numer kasjera z systemu POS
                    service.terminalLog.logEvent(Level.INFO, "Cashier ID from POS: " + field.getValueAsString());
                    break;
                case 0x1A1B:
                    service.terminalLog.logEvent(Level.INFO, "Transaction currency code (alpha): " + field.getValueAsString());
                    transaction.setCurrencyName(field.getValueAsString());
                    break;
                case 0x1A1C:
                    // Nazwa punktu akceptującego
                    service.terminalLog.logEvent(Level.INFO, "Card Acceptor Name: " + field.getValueAsString());
                    break;
                case 0x1A1D:
                    // Adres punktu akceptującego
                    service.terminalLog.logEvent(Level.INFO, "Card Acceptor Street Address: " + field.getValueAsString());
                    break;
                case 0x1A1E:
                    // Miasto punktu akceptującego
                    service.terminalLog.logEvent(Level.INFO, "Card Acceptor Postal Code, City and Country: " + field.getValueAsString());
                    break;
                case 0x1A1F:
                    // MID
                    service.terminalLog.logEvent(Level.INFO, "MID: " + field.getValueAsString());
                    db.setMID(field.getValueAsString());
                    break;
                case 0x1A20:
                    // TID
                    service.terminalLog.logEvent(Level.INFO, "TID: " + field.getValueAsString());
                    db.setTID(field.getValueAsString());
                    break;
                case 0x1B07:
                    service.terminalLog.logEvent(Level.INFO, "Commercial Code: " + field.getValueAsString());
                    break;
                case 0x1B10:
                    // OTC
                    service.terminalLog.logEvent(Level.INFO, "OTC value : " + field.getValueAsString());
                    transaction.setCardNumber(field.getValueAsString());
                    break;
                case 0x1B11:
                    // OTC
                    service.terminalLog.logEvent(Level.INFO, "OTC entry mode (2-digit value) : " + field.getValueAsString());
                    break;
                case 0x1B01:
                    service.terminalLog.logEvent(Level.INFO, "Acceptor Transaction identifier (invoice number): "
                            + field.getValueAsString());
                    transaction.setTransactionNumber(field.getValueAsString());
                    try {
                        transaction.setDate(TDateTimeFactory.createDateTime("yyMMddHHmmss", txDate +  txTime));
                    } catch (Exception exc) {
                        service.terminalLog.logEvent(Level.SEVERE, "Error parsing date (yyMMddHHmmss): " +  txDate + " " + txTime );
                    }
                    // The first transaction number opens the receipt range, each later one ends it.
                    if (db.getAsPrintableData().getReceiptBegin().isEmpty()) {
                        db.setReceiptBegin(field.getValueAsString());
                    }
                    db.setReceiptEnd(field.getValueAsString());
                    break;
                case 0x1B09:
                    // Acceptor Transaction reference number 
                    service.terminalLog.logEvent(Level.INFO, "Transaction reference number : " + field.getValueAsString());
                    break;
                // This tag opens a transaction rather than only logging one. Everything else in
                // this case stores the transaction gathered so far before a new one begins.
                case 0x9F21:
                    // Czas transakcji - początek kolejnej transakcji
                    if (transaction != null) {
                        // For example, a DCC amount of 12345 with exponent 2 gives 12345 / 100 =
                        // 123.45. A zero DCC amount means the record gets no currency amount, and
                        // an arithmetic failure is ignored the same way.
                        if (!dccAmount.isZero()) {
                            double dDCCRateExponent = (double) iExponent;

                            try {
                                transaction.setCurrencyAmount(
                                        dccAmount.divideStd(
                                                TNumbersFactory.createNumber(
                                                        Math.pow(10.0d, dDCCRateExponent)), 2));

                            } catch (Exception exc) {

                            }
                        }
                        db.addTransaction(transaction);
                    }

                    // A new record begins with its DCC amount, exponent and time reset. txDate is
                    // not reset, so it keeps the last 0x9A value seen in the row.
                    transaction = new TCardPaymentDailyReportData.TDailyReportTransaction();
                    dccAmount = TNumbersFactory.ZERO;
                    service.terminalLog.logEvent(Level.INFO, "-------------------TRANSACTION---------------------");
                    service.terminalLog.logEvent(Level.INFO, "Transaction time in HHMMSS format: " + field.getValueAsNumber());
                    // The time is zero-padded to six digits so it lines up with the HHmmss part of
                    // the pattern; for example, 93005 becomes 093005.
                    txTime = String.format("%06d", field.getValueAsNumber());
                    iExponent = 2;
                    break;
            }
        }

        // The final transaction in the row has no following 0x9F21 to close it, so it is stored
        // here with the same DCC rule.
        if (transaction != null) {
            if (!dccAmount.isZero()) {
                try {
                    transaction.setCurrencyAmount(
                            dccAmount.divideStd(
                                    TNumbersFactory.createNumber(
                                            Math.pow(10.0d, (double) iExponent)), 2));
                } catch (Exception exc) {
                }
            }
            db.addTransaction(transaction);
        }
    }

    /**
     * Unlike the transaction slips, this report prints whatever cfgReceiptPrint is set to. A
     * printer failure is only logged, so the day report still counts as successful.
     */
    private void printDailyReport(TCardPaymentDailyReportData.TEFTDailyReportPrintableData printableData) throws ECardPaymentException {
        try {
            // Slip generation and printing
            service.printer.freePrinter(false, false, "");
            service.printer.printCardPaymentDailyReport(printableData, ICardPaymentPrinter.REPORT_MODE.UNKNOWN);
        } catch (ECardPaymentPrinterException excPrinterError) {
            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + excPrinterError.toString());
        }
    }

    /**
     * Runs the cashier's yes/no question on a separate thread and polls the terminal every 500 ms
     * at the same time. Whichever side answers first wins. Packet 2820110 means the terminal moved
     * on by itself. A recorded dialog answer is sent as message 2821000 with "0" for yes and "1"
     * for no. Packet 2830010, any unexpected packet ID, or running past service.cfgTimeoutSec
     * since the start throws after setting dialogTerminalResponse, which makes the dialog stop and
     * discard its answer.
     */
    private synchronized void runCashierDialog(TFirstDataTerminal terminal, TFirstDataTerminal.TFirstDataPacket packet) throws ECardPaymentException {

        TShouldBreakListener listener = new TShouldBreakListener();

        TDialogTread dialog = new TDialogTread(packet.getField(0, 3), listener);

        Thread thDialog = new Thread(dialog, "TFirstDataTransactionDialogTread");
        // The flag must be cleared before the thread starts. A true value left over from an
        // earlier dialog would make shouldBreak end the new dialog at once.
        dialogTerminalResponse = false;
        thDialog.start();

        Date start = TDateTimeFactory.createDateTime().getTime();

        // The short timeout turns each readMessage call into a poll, so the dialog's answer is
        // checked about twice a second.
        terminal.setTimeout(500);

        TFirstDataTerminal.TFirstDataPacket inPacket;
        ECardPaymentException terminalError = null;

        boolean continueLoop = true;
        while (continueLoop) {
            try {
                // Any exception from this read that is not terminalError counts as a poll with no
                // terminal message, and the catch then checks the dialog. This includes a parse
                // error in field (0, 2).
                inPacket = terminal.readMessage(false);
                switch (inPacket.getMessageID()) {
                    case 2830110:
                        terminal.setTimeout(Integer.parseInt(inPacket.getField(0, 2)) * 1000);
                        break;
                    // The terminal carried on without an answer from here. The flag tells the
                    // dialog thread to break off and ignore whatever it returns, and the loop ends
                    // without sending anything.
                    case 2820110:
                        visualEditor.setMessage("Proszę czekać...");
                        terminal.setTimeout(service.cfgTimeoutSec);
                        dialogTerminalResponse = true;
                        continueLoop = false;
                        break;
                    case 2830010:
                        terminalError = new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                        throw terminalError;
                    default:
                        terminalError = new ECardPaymentException("Niepoprawna odpowiedź: " + inPacket.getMessageID());
                        throw terminalError;
                }
            } catch (Exception exc) {
                // Packets that end the dialog throw through this same catch. The identity check
                // lets them escape instead of being treated as a quiet poll.
                if (exc == terminalError) {
                    dialogTerminalResponse = true;
                    throw terminalError;
                }
                // A dialog answer is forwarded only once the dialog thread has set dialogUse,
                // meaning it finished without being broken off.
                if (dialog.getDialogUse()) {
                    continueLoop = false;
                    terminal.setTimeout(service.cfgTimeoutSec);

                    if (dialog.getAnswer()) {
                        terminal.sendMessage("2821000", "01", "001", "0");
                    } else {
                        terminal.sendMessage("2821000", "01", "001", "1");
                    }
                } else {
                    // The elapsed time is measured from the start of the dialog in milliseconds
                    // and compared with service.cfgTimeoutSec. Once it is exceeded, the flag stops
                    // the dialog and the operation fails with a timeout message.
                    Date now = TDateTimeFactory.createDateTime().getTime();
                    if ((int) (now.getTime() - start.getTime()) > service.cfgTimeoutSec) {
                        dialogTerminalResponse = true;
                        throw new ECardPaymentException("Przekroczono czas obsługi pytania do użytkownika", exc);
                    }
                }
            }
        }
    }

    /**
     * The dialog passed to getYesNo checks this listener, and it reports true once
     * runCashierDialog has set dialogTerminalResponse.
     */
    private class TShouldBreakListener implements ICardPaymentVisualEditorListener.IVEShouldBreakListener {

        @Override
        public boolean shouldBreak() {
            return dialogTerminalResponse;
        }
    }

    /**
     * Shows the customer-facing yes/no dialog on its own thread. The answer is published through
     * volatile fields that runCashierDialog polls.
     */
    private class TDialogTread implements Runnable {

        /**
         * dialogUse becomes true only when the dialog finished without being broken off, and only
         * then does dialogAnswer hold a real answer.
         */
        private volatile boolean dialogUse = false;
        private volatile boolean dialogAnswer = false;
        private String message;
        private TShouldBreakListener listener;

        public TDialogTread(String msg, TShouldBreakListener listener) {
            message = msg;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Blocks until the customer answers or the listener asks the dialog to break.
            boolean answer = visualEditor.getYesNo(message, listener, ICardPaymentVisualEditorListener.ACTION_DESTINATION.CUSTOMER);
            // When the terminal already ended the question or the wait timed out, the answer is
            // dropped so it is never sent to the terminal.
            if (!listener.shouldBreak()) {
                dialogUse = true;
                dialogAnswer = answer;
            }
        }

        public boolean getDialogUse() {
            return dialogUse;
        }

        public boolean getAnswer() {
            return dialogAnswer;
        }
    }
}
