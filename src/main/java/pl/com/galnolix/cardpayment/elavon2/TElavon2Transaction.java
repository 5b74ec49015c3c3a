/*
 * Drives one card-terminal operation for a POS editor over a connection to the payment terminal: a
 * sale, a refund or a day-end settlement report. executePayment locks the editor and calls
 * doTransaction, which opens the terminal ports, checks the terminal and sends the command. It
 * then loops, alternately answering requests the terminal sends on port 5190
 * (processServerMessage) and waiting for the final answer on port 5188 (sale/refund) or 5191
 * (report, doDayReport). The fields terminal, printData, message_number, cashBackAmount,
 * signatureVerify and statusPEDConnectionLost are shared state that these methods fill in as the
 * exchange goes on, so printData and terminal must be set before any helper runs. Every failure
 * comes back to executePayment as an ECardPaymentException, which marks the editor declined; a
 * normal return marks it accepted.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEAuthorityLevel;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEDialogResult;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEInputMode;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.IVEExtInfo;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds per-run state in instance fields that are set during a run but not reset at its start, so
 * a second executePayment on the same object starts with cashBackAmount, signatureVerify and
 * statusPEDConnectionLost as the first run left them.
 */
class TElavon2Transaction implements ICardPaymentTransaction {

    /**
     * Selects, in doDayReport, between doSettlement and getSettlementData, and in
     * logSettlementData which header line the report log gets; DO_SETTLEMENT comes from a
     * day-report editor, GET_SETTLEMENT from the terminal's request 3328 during a payment.
     */
    enum REPORT_TYPE {
        DO_SETTLEMENT, // wykonanie zamknięcia dnia
        GET_SETTLEMENT // pobranie danych zamknięcia dnia
    }

    private final ICardPaymentVisualEditorListener visualEditor;
    private final TElavon2Service service;
    /**
     * Random number in the range 0 to 98 sent with each sale, refund, cancel or settlement
     * command; the final packet's tag 131072 must equal it, and doDayReport overwrites it with its
     * own number.
     */
    private int message_number;
    /**
     * Created anew by every doTransaction call and kept here so that processServerMessage,
     * printReceiptAndVerify, checkIDLE, checkPEDState and doDayReport can use it; it is null until
     * the first doTransaction.
     */
    private TElavon2Terminal terminal = null;
    /**
     * Loop flag of the port 5188 read loop in doTransaction; it is set false as soon as any packet
     * arrives there, so that loop ends after the first packet it receives.
     */
    private boolean readFromPED = true;
    /**
     * Set to true only by checkPEDState when two status reads in a row fail; the read loops then
     * throw instead of retrying, and nothing sets it back to false.
     */
    private boolean statusPEDConnectionLost = false;
    /**
     * Minimum gap in milliseconds between two status polls in checkPEDState, so a burst of read
     * timeouts does not flood the terminal with status requests.
     */
    final int STATUS_TIMEOUT = 5000;
    /**
     * Time of the last status poll; it starts at object creation, so the first poll can happen
     * only 5000 ms after the transaction object is built.
     */
    long lastStatusTime = System.currentTimeMillis();
    /**
     * Receipt data built from the editor in executePayment and then filled from terminal packets
     * (3584, 768 and the final 513) before printing.
     */
    private TElavon2PrintableData printData = null;
    /**
     * Becomes true once the terminal has asked for signature verification (message 768);
     * printReceiptAndVerify then prints only a copy of the signature receipt instead of the normal
     * pair.
     */
    private boolean signatureVerify = false;
    /**
     * Stays null unless the customer confirmed a cashback amount; it is passed to the sale
     * command, printed on the receipt and copied back into the editor.
     */
    private INumber cashBackAmount = null;

    /**
     * simple constructor for payment
     *
     * @param visualEditor
     * @param service
     */
    TElavon2Transaction(final ICardPaymentVisualEditorListener visualEditor,
            final TElavon2Service service) {
        // Keeps the UI listener and the service, which supplies configuration, printer, logs and
        // report path for every later step.
        this.visualEditor = visualEditor;
        this.service = service;
    }

    /**
     * Runs one whole operation for the editor and always finishes the session: success sets
     * acceptance true, any ECardPaymentException sets acceptance false with the exception's
     * message as the declined text.
     */
    @Override
    public void executePayment(ICardPaymentEditor editor) {
        // Locked first so the user cannot change the editor while the terminal works; every path
        // below either unlocks or closes it again.
        visualEditor.lockEditor();
        visualEditor.setMessage("");
        try {
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                service.eventLog.logEvent(Level.FINE, "");
            } else {
                service.eventLog.logEvent(Level.FINE, String.format("", editor.getAmount().toStringFormatted("0.00")));
            }
            visualEditor.getMSRTrack2("");
            // Must exist before doTransaction, because processServerMessage and
            // printReceiptAndVerify write terminal data into it and print from it.
            printData = new TElavon2PrintableData(editor);
            // wykonaj operacje w terminalu
            doTransaction(editor.getAmount(),
                    editor.getPOSNumber(),
                    editor.getDirection(),
                    editor.getPOSTransactionNumber(),
                    editor.getCashierNumber(),
                    editor.getManualSale());
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                service.eventLog.logEvent(Level.FINE, String.format(""));
            } else {
                service.eventLog.logEvent(Level.FINE, String.format(""));
            }
            // Reached only when doTransaction returned normally; for a sale or refund that means
            // the final packet was type 513, carried the right message number and had no decline
            // status.
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");
            // Without a confirmed cashback the editor's cashback value is left untouched.
            if (cashBackAmount != null) {
                editor.setAmountCashback(cashBackAmount);
            }
            // A day report leaves the editor open and unlocked, while a sale or refund shows the
            // acceptance text for 1.5 s and then closes the editor.
            if (editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                visualEditor.setMessage("");
                visualEditor.unlockEditor();
            } else {
                visualEditor.setMessage("Transakcja zaakceptowana.");
                TTools.sleep(1500); // odczekaj, aby użytkownik zobaczył komunikat
                visualEditor.closeEditor();
            }
        } catch (ECardPaymentException e) {
            service.eventLog.logEvent(Level.WARNING, "<- " + e.getMessage());
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(e.getMessage());
            editor.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * wykonaj operację z POS na terminalu
     *
     * @param amount POS: kwota do zapłaty
     * @param direction POS: rodzaj transakcji
     * @throws ECardPaymentException
     */
    private void doTransaction(INumber amount,
            int posNumber,
            ICardPaymentEditor.CP_Direction direction,
            int posTransactionNumber,
            int cashierNumber,
            boolean manualSale) throws ECardPaymentException {

        // Built from the service configuration (working dir, IP, timeout, SSL flag, server);
        // stored in the field rather than a local so the helper methods share the same connection.
        terminal = new TElavon2Terminal(service.eventLog,
                service.workingDir,
                service.cfgTerminalIP, service.cfgTimeoutSec,
                service.server, service.cfgSSLConnection);
        // Every exception in the block, including an ECardPaymentException thrown on purpose, is
        // rethrown as a new ECardPaymentException carrying the same message; the finally step
        // closes all ports whether the run succeeded or failed.
        try {
            // open connection and check PED
            visualEditor.setMessage("Inicjalizacja połączenia...");
            // All ports are opened and the terminal checked before any command is sent; a failure
            // in either stops the run before the terminal has started anything.
            terminal.openConnection(TElavon2Terminal.CONNECTION_PORT.PORT_ALL);
            visualEditor.setMessage("Sprawdzanie możliwowści wykonania płatności...");
            terminal.checkPED(false);
            // produce command for PED
            if (direction == ICardPaymentEditor.CP_Direction.CPD_DayReport) {
                // Day report requested by the editor runs a full settlement and returns; no port
                // 5188 loop is used for it.
                doDayReport(terminal, REPORT_TYPE.DO_SETTLEMENT);
            } else {
                // A direction other than day report, sale or refund sends no command, so the
                // method returns normally after the connection check.
                if (direction == ICardPaymentEditor.CP_Direction.CPD_Sale
                        || direction == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                    // nextInt(99) yields 0 to 98; the same value is later used to match the
                    // terminal's final answer and, if needed, to cancel the session.
                    message_number = new Random().nextInt(99);
                    visualEditor.setMessage(""); // doing Sale/Refund
                    // set print receipts state (the terminal flag is inverted)
                    if (service.cfgPrintReceipt) {
                        terminal.transactionReceipt(false);
                    } else {
                        terminal.transactionReceipt(true);
                    }
                    // enquiry about cashback
                    if (service.isCashBackAvailable
                            && direction == ICardPaymentEditor.CP_Direction.CPD_Sale
                            && !manualSale) {
                        // Raised to 60000 ms because the customer answers the cashback question
                        // and inserts the card while this timeout applies.
                        terminal.setTimeOut(TElavon2Terminal.CONNECTION_PORT.PORT_ALL, 60000); // adjust time-out for enter the card
                        boolean anb = visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?");
                        visualEditor.setMessage("Wprowadź kartę...");
                        if (anb) {
                            // Eligibility is asked from the terminal only after the customer said
                            // yes to cashback; a no skips straight to the plain sale.
                            if (terminal.checkEligibility()) {
                                IVEExtInfo cashBck;
                                // Repeats the amount dialog while it returns any result other than
                                // Ok, Cancel or Yes; a null result also ends the loop.
                                do {
                                    cashBck = visualEditor.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.OkCancel,
                                            "", "Podaj kwotę wypłaty CashBack",
                                            EVEInputMode.Amount, 7, 30, EVEAuthorityLevel.CUSTOMER, null);
                                    if (cashBck != null
                                            && cashBck.getDialogResult() != EVEDialogResult.Ok
                                            && cashBck.getDialogResult() != EVEDialogResult.Cancel
                                            && cashBck.getDialogResult() != EVEDialogResult.Yes) {
                                        // ask again
                                    } else {
                                        break;
                                    }
                                } while (true);
                                // Cancel or a null dialog leaves cashBackAmount null, so the sale
                                // goes on without cashback rather than failing.
                                if (cashBck != null) {
                                    if (cashBck.getDialogResult() == EVEDialogResult.Ok
                                            || cashBck.getDialogResult() == EVEDialogResult.Yes) {
                                        // The entered text is turned into a number and later sent
                                        // with the sale and printed; for example entering 50 makes
                                        // the sale carry a cashback of 50.
                                        cashBackAmount = TNumbersFactory.createNumber(cashBck.getResultText());
                                    }
                                }
                            } else {
                                // no cash back eligibility, ask whether to continue the sale alone
                                anb = visualEditor.getYesNo("Karta bez obsługi wypłaty gotówki (CashBack)\n"
                                        + "Czy kontynuować samą sprzedaż?");
                                // Declining the plain sale cancels the open terminal session with
                                // the current message number before the run is aborted.
                                if (!anb) {
                                    // reverse session because CashBack isn't supported
                                    terminal.doTransactionCancel(message_number);
                                    throw new ECardPaymentException("Operacja anulowana z powodu braku obsługi CashBack przez kartę.");
                                }
                            }
                        }
                    }
                    // cashBackAmount may still be null here, in which case the sale command
                    // carries no cashback.
                    if (direction == ICardPaymentEditor.CP_Direction.CPD_Sale) {
                        terminal.doTransactionSale(amount, message_number, cashBackAmount);
                    } else {
                        terminal.doTransactionRefund(amount, message_number);
                    }
                    // A short 1000 ms timeout lets the loop below switch quickly between the
                    // request port 5190 and the answer port 5188 instead of blocking on one of
                    // them.
                    terminal.setTimeOut(TElavon2Terminal.CONNECTION_PORT.PORT_ALL, 1000);
                    // check back IDLE state
                    checkIDLE();
                    readFromPED = true;
                    // Each pass first serves one pending terminal request on 5190, then tries to
                    // read the final answer on 5188.
                    do {
                        processServerMessage(terminal);
                        TElavon2Packet p;
                        try {
                            // A read failure, usually the 1000 ms timeout, is not an error by
                            // itself; it only triggers a throttled status check.
                            p = terminal.getPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5188);
                        } catch (Exception ex) {
                            checkPEDState();
                            if (statusPEDConnectionLost) {
                                throw new ECardPaymentException("Nastąpiło zerwanie połączenia z terminalem.");
                            } else {
                                // continue re-tests readFromPED, which is still true, so the loop
                                // simply tries again.
                                continue;
                            }
                        }
                        // Any packet on 5188 ends the loop; only type 513 can end it successfully.
                        if (p.getMessageType() == 513) {
                            // transaction completed, print receipt and verify result
                            readFromPED = false;
                            // Passing true selects the final-result mode, which throws on a
                            // decline or on a wrong message number, so returning from here means
                            // the payment was accepted.
                            printReceiptAndVerify(p, true);
                        } else {
                            // unexpected packet
                            readFromPED = false;
                            throw new ECardPaymentException("Niepoprawny pakiet: " + p.getMessageType());
                        }
                    } while (readFromPED);
                }
            }
        } catch (Exception ex) {
            throw new ECardPaymentException(ex.getMessage());
        } finally {
            terminal.closeConnection(TElavon2Terminal.CONNECTION_PORT.PORT_ALL);
        }
    }

    /**
     * handling server messages
     *
     * @param terminal
     */
    private void processServerMessage(TElavon2Terminal terminal) throws ECardPaymentException, IOException {

        // Serves at most one terminal request per call: it reads one packet from port 5190, and
        // null means nothing was waiting. Each handled type sends its answer packet and then calls
        // releaseServer so the terminal can continue; an unknown type is only logged and gets no
        // answer. Exceptions from sending, printing or the nested report propagate to the caller's
        // loop.
        TElavon2Packet p = terminal.getPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190);
        if (p != null) {
            switch (p.getMessageType()) {
                // Answered with "0201" and a one-digit tag set to 1.
                case 512: {
                    TElavon2Tag t_Answer = new TElavon2Tag();
                    t_Answer.createTagN(new byte[]{}, 1, 1);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("0201", t_Answer));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                }
                // The terminal refuses payment until a report is taken: the request is
                // acknowledged and released first, then the run is aborted with a message asking
                // for the report.
                case 1792: {
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190, TElavon2Packet.createPacket("0701"));
                    terminal.releaseServer(); // let terminal to allow further operation
                    throw new ECardPaymentException("Należy wykonać pobranie raportu z terminala przed wykonaniem płatności");
                }
                // Answered with a one-digit tag set to 0, and the partial authorization is written
                // to the event log.
                case 2560: {
                    TElavon2Tag t_PartialAuthorization = new TElavon2Tag();
                    t_PartialAuthorization.createTagN(new byte[]{}, 1, 0);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("", t_PartialAuthorization));
                    terminal.releaseServer(); // let terminal to allow further operation
                    service.eventLog.logEvent(Level.FINE,
                            String.format("Transakcja z częściową autoryzacją kwoty płatności"));
                    break;
                }
                // Signature check: the signature receipt is printed first, and if that print fails
                // printReceiptAndVerify sends a negative "0301" answer and throws, so the question
                // below is never asked; otherwise yes answers 1 and no answers 0.
                case 768:
                    signatureVerify = true;
                    printReceiptAndVerify(p, false);
                    boolean anb = visualEditor.getYesNo("Czy zgadza się podpis, płeć właściciela i numer karty?");
                    TElavon2Tag t_ReceiptForVerify = new TElavon2Tag();
                    if (!anb) {
                        t_ReceiptForVerify.createTagN(new byte[]{}, 1, 0);
                    } else {
                        t_ReceiptForVerify.createTagN(new byte[]{}, 1, 1);
                    }
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("0301", t_ReceiptForVerify));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                case 8960: {
                    // anb is the variable declared in the 768 case; case labels without braces
                    // share the switch block's scope, so it is visible here and only needs a new
                    // value.
                    anb = visualEditor.getYesNo("");
                    TElavon2Tag t_PINVerify = new TElavon2Tag();
                    if (anb) {
                        t_PINVerify.createTagN(new byte[]{}, 1, 0);
                    } else {
                        t_PINVerify.createTagN(new byte[]{}, 1, 1);
                    }
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("2301", t_PINVerify));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                }
                // The terminal asks for the missing previous-day report: the message is shown for
                // 3 s, the request acknowledged and released, then a GET_SETTLEMENT report runs
                // inside this call, opening port 5191 and replacing message_number.
                case 3328:
                    visualEditor.setMessage("Brak raportu za poprzedni dzień. Raport zostanie pobrany teraz.");
                    TTools.sleep(3000);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket(""));
                    terminal.releaseServer(); // let terminal to allow further operation
                    doDayReport(terminal, REPORT_TYPE.GET_SETTLEMENT);
                    break;
                // The text of tag 131124 is shown to the operator for 3 s before the request is
                // acknowledged with "2201".
                case 8704:
                    // message from terminal to the POS
                    visualEditor.setMessage(p.getTag(131124).getDataS());
                    TTools.sleep(3000);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190, TElavon2Packet.createPacket("2201"));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                // Shown for 3 s and then acknowledged with "2701", in the same way as the 8704
                // request.
                case 9984:
                    visualEditor.setMessage("");
                    TTools.sleep(3000);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("2701"));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                // The packet's data is merged into printData so it appears on the later receipt;
                // the answer is an empty-code acknowledgement.
                case 3584:
                    printData.setData(p);
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190, TElavon2Packet.createPacket(""));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                // Asks the operator for a password of up to 8 characters; Ok or Yes sends "2001"
                // with the password in an 8-wide string tag plus a status tag of 1, anything else
                // (including null) sends only a status tag of 0.
                case 8192:
                    IVEExtInfo pin = visualEditor.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.OkCancel,
                            "Podaj hasło", "Podaj hasło",
                            EVEInputMode.Password, 8, 60, EVEAuthorityLevel.OPERATOR, null);
                    TElavon2Tag t_CustomAmount_Answer = null;
                    TElavon2Tag t_CustomAmount = new TElavon2Tag();
                    if (pin != null && (pin.getDialogResult() == EVEDialogResult.Ok || pin.getDialogResult() == EVEDialogResult.Yes)) {
                        t_CustomAmount.createTagN(new byte[]{}, 1, 1);
                    } else {
                        t_CustomAmount.createTagN(new byte[]{}, 1, 0);
                    }
                    if ((pin != null) && (pin.getDialogResult() == EVEDialogResult.Ok || pin.getDialogResult() == EVEDialogResult.Yes)) {
                        t_CustomAmount_Answer = new TElavon2Tag();
                        t_CustomAmount_Answer.createTagS(new byte[]{}, 8, pin.getResultText());
                    }
                    if (t_CustomAmount_Answer != null) {
                        terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                                TElavon2Packet.createPacket("2001", t_CustomAmount_Answer, t_CustomAmount));
                    } else {
                        terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                                TElavon2Packet.createPacket("2001", t_CustomAmount));
                    }
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                // Test print check: OK answers both tags with 0, not OK answers both with 1, in
                // one "2801" packet.
                case 10240:
                    anb = visualEditor.getYesNo("Wydruk prawidłowy?");                // response for the  test
                    TElavon2Tag p_answer_status = new TElavon2Tag();
                    TElavon2Tag p_answer_ok = new TElavon2Tag();
                    if (anb) {
                        // test print is OK
                        p_answer_status.createTagN(new byte[]{}, 1, 0);
                        p_answer_ok.createTagN(new byte[]{}, 1, 0);
                    } else {
                        // test print is NOK
                        p_answer_status.createTagN(new byte[]{}, 1, 1);
                        p_answer_ok.createTagN(new byte[]{}, 1, 1);
                    }
                    terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                            TElavon2Packet.createPacket("2801", p_answer_status, p_answer_ok));
                    terminal.releaseServer(); // let terminal to allow further operation
                    break;
                // No answer and no releaseServer are sent for an unknown type; only its number is
                // logged.
                default:
                    // unsupported message
                    service.eventLog.logEvent(Level.WARNING, "" + (p.getMessageType()));
            }
            // Runs after every received packet, the unknown type included, replacing whatever
            // message the case showed.
            visualEditor.setMessage("Przetwarzanie...");
        }
    }

    /**
     * produce day report
     *
     * @param terminal
     * @param reportType
     * @throws ECardPaymentException
     * @throws IOException
     */
    private void doDayReport(TElavon2Terminal terminal,
            REPORT_TYPE reportType) throws ECardPaymentException, IOException {

        // do day report "do settlement" or "get settlement"
        this.terminal.openConnection(TElavon2Terminal.CONNECTION_PORT.PORT_5191);
        // Sends a settlement or settlement-data request on port 5191 and waits for its answer,
        // serving terminal requests on 5190 between reads. The answer must be type 2305 or 2049
        // and carry the same number; it is logged, stored as XML in service.pathDailyReport and
        // printed. Any other packet or a number mismatch aborts with an ECardPaymentException; the
        // method keeps waiting only while reads fail and the connection is not reported lost.
        int trn = new Random().nextInt(99);
        message_number = trn;
        if (reportType == REPORT_TYPE.DO_SETTLEMENT) {
            this.terminal.doSettlement(trn);
        } else {
            this.terminal.getSettlementData(trn, 0);
        }

        // czekaj na odpowiedź terminala
        visualEditor.setMessage("przetwarzanie...");
        // Collects MID, TID, receipt range and the transaction list while the answer is parsed in
        // logSettlementData.
        TCardPaymentDailyReportData reportData = new TCardPaymentDailyReportData(service.handlerCreator);

        // Cleared only by a matching answer; every other outcome leaves the loop through an
        // exception.
        boolean enquiry = true;
        do {
            // time-out for day report
            this.terminal.setTimeOut(TElavon2Terminal.CONNECTION_PORT.PORT_5191, 10000);
            processServerMessage(this.terminal);
            TElavon2Packet p;
            try {
                // A failed read triggers the throttled status check; unless the connection is
                // reported lost, continue goes back to the loop test with enquiry still true.
                p = this.terminal.getPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5191);
            } catch (Exception ex) {
                checkPEDState();
                if (statusPEDConnectionLost) {
                    throw new ECardPaymentException("Nastąpiło zerwanie połączenia z terminalem.");
                } else {
                    continue;
                }
            }
            switch (p.getMessageType()) {
                // The tag 131072 value must equal trn; for example a request sent with 42 accepts
                // only an answer whose tag holds 42, and any other value aborts.
                case 2305: {
                    if (p.getTag(131072).getDataNC() == trn) {
                        // read response and quit
                        logSettlementData(p, reportType, reportData);
                        // The report date is the local time when the answer was processed, set
                        // after the tags were read.
                        reportData.setDate(TDateTimeFactory.createDateTime());
                        // A failed save is only logged, so the report is still printed and the
                        // operation still succeeds.
                        try {
                            reportData.saveXML(service.pathDailyReport);
                        } catch (Exception ex) {
                            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + ex.toString());
                        }
                        printDailyReport(reportData.getAsPrintableData());
                        // break leaves only the switch; the loop test then sees enquiry false and
                        // ends.
                        enquiry = false;
                        break;
                    } else {
                        throw new ECardPaymentException("Terminal przysłał potwierdzenie złej operacji");
                    }
                }
                // Handled exactly like 2305: the same number check, logging, saving and printing.
                case 2049: {
                    if (p.getTag(131072).getDataNC() == trn) {
                        // read response and quit
                        logSettlementData(p, reportType, reportData);
                        reportData.setDate(TDateTimeFactory.createDateTime());
                        try {
                            reportData.saveXML(service.pathDailyReport);
                        } catch (Exception ex) {
                            service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + ex.toString());
                        }
                        printDailyReport(reportData.getAsPrintableData());
                        enquiry = false;
                        break;
                    } else {
                        throw new ECardPaymentException("Terminal przysłał potwierdzenie złej operacji");
                    }
                }
                // Any other packet on port 5191 aborts the report.
                default: {
                    throw new ECardPaymentException("Niepoprawny pakiet: " + p.getMessageType());
                }
            }
        } while (enquiry);
    }

    /**
     * print receipt, check number told in answer and verify signature
     *
     * @param payment
     * @param enablePinOperation
     * @throws ECardPaymentException
     */
    private void printReceiptAndVerify(TElavon2Packet payment, boolean enablePinOperation) throws ECardPaymentException {
        // Works in two modes. With enablePinOperation false it prints the signature receipt and
        // returns, sending a negative "0301" answer and throwing only if printing fails. With true
        // it checks the final answer: a wrong message number or a non-null status result prints a
        // decline slip and throws; otherwise it prints the receipt pair, and a printer failure
        // there is only shown to the user.
        try {
            // The printer is prepared here only in signature mode; the final mode prepares it
            // itself on each branch, and printer errors at this point are ignored.
            if (service.cfgPrintReceipt && !enablePinOperation) {
                service.printer.freePrinter(false, false, "");
            }
        } catch (ECardPaymentPrinterException ex) {
            // ignore printer error here
        }

        visualEditor.setMessage("");
        // Merged before either mode prints, so both the signature slip and the final receipt
        // include this packet's data.
        printData.setData(payment);

        if (!enablePinOperation) {
            // signature operation - print for verification
            try {
                // With printing switched off, signature mode prints nothing and returns normally,
                // leaving the yes/no check to the caller.
                if (service.cfgPrintReceipt) {
                    service.printer.printRTAS(printData.getObjectAsPrintableData(), false);
                }
            } catch (ECardPaymentPrinterException ex) {
                // no verify by signature cancel payment
                TElavon2Tag t_ReceiptForVerify = new TElavon2Tag();
                t_ReceiptForVerify.createTagN(new byte[]{}, 1, 0);
                terminal.sendPacket(TElavon2Terminal.CONNECTION_PORT.PORT_5190,
                        TElavon2Packet.createPacket("0301", t_ReceiptForVerify));
                throw new ECardPaymentException("Błąd wydruku potwierdzenia do podpisu -"
                        + " płatność anulowana");
            }
        } else {
            // full operation (normal ending)
            if (payment.getTag(131072).getDataNC() == message_number) {
                // check payment status before printing payment receipt
                TElavon2Tag confirm_Status = payment.getTag(131086);
                // A non-null result is handled as a decline: its text is put on a slip printed
                // twice (second call with the flag true) if printing is on, and then thrown as the
                // decline message.
                String messageStatus = terminal.getTransactionStatusResult(confirm_Status.getDataNC());
                if (messageStatus != null) {
                    if (service.cfgPrintReceipt) {
                        printData.setMessageReceipt(messageStatus);
                        try {
                            service.printer.freePrinter(false, false, "");
                            service.printer.printRTD(printData.getObjectAsPrintableData(), false);
                            TTools.sleep(500); // wait a little for thermal printing
                            service.printer.printRTD(printData.getObjectAsPrintableData(), true);
                        } catch (ECardPaymentPrinterException ex) {
                            // ignore printer error here
                        }
                    }
                    throw new ECardPaymentException("" + messageStatus);
                }
                // Only reached for a matching, non-declined answer, so from here on the payment
                // counts as accepted.
                if (service.cfgPrintReceipt) {
                    try {
                        if (cashBackAmount != null) {
                            printData.setCashBackAmount(cashBackAmount);
                        }
                        service.printer.freePrinter(false, true, "");
                        // Chooses the receipt: tag 131087 with value 4 prints the printRTAN pair;
                        // otherwise a copy of the already printed signature receipt, or else the
                        // printRTAP pair.
                        TElavon2Tag tag = payment.getTag(131087);
                        if (tag != null) {
                            if (tag.getDataNC() == 4) {
                                service.printer.printRTAN(printData.getObjectAsPrintableData(), false);
                                TTools.sleep(500);  // wait a little for thermal printing
                                service.printer.printRTAN(printData.getObjectAsPrintableData(), true);
                            } else if (signatureVerify) {   // receipt for signature already printed
                                service.printer.printRTAS(printData.getObjectAsPrintableData(), true); // print copy of receipt
                            } else {
                                service.printer.printRTAP(printData.getObjectAsPrintableData(), false);
                                TTools.sleep(500); // wait a little for thermal printing
                                service.printer.printRTAP(printData.getObjectAsPrintableData(), true);
                            }
                        } else {
                            // Missing tag 131087 is handled like any value other than 4.
                            if (signatureVerify) {   // receipt for signature already printed
                                service.printer.printRTAS(printData.getObjectAsPrintableData(), true); // print copy of receipt
                            } else {
                                service.printer.printRTAP(printData.getObjectAsPrintableData(), false);
                                TTools.sleep(500); // wait a little for thermal printing
                                service.printer.printRTAP(printData.getObjectAsPrintableData(), true);
                            }
                        }
                    } catch (ECardPaymentPrinterException ex) {
                        // transaction accepted, only the printout failed
                        visualEditor.showErrorMessage("Transakcja zakończona pomyślnie!"
                                + " Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką.", ex);
                    }
                }
            } else {
                // confirmation of another transaction
                if (service.cfgPrintReceipt) {
                    try {
                        // A final answer carrying a different message number belongs to another
                        // operation; a slip is printed twice, if printing is on, before the run is
                        // aborted.
                        service.printer.freePrinter(false, false, "");
                        service.printer.printRTD(printData.getObjectAsPrintableData(), false);
                        TTools.sleep(500); // wait a little for thermal printing
                        service.printer.printRTD(printData.getObjectAsPrintableData(), true);
                    } catch (ECardPaymentPrinterException ex) {
                        // ignore printer error here
                    }
                }
                throw new ECardPaymentException("Terminal przysłał potwierdzenie złej płatności");
            }
        }
    }

    /**
     * Writes every known tag of a settlement answer to the report log and copies selected values
     * into reportData: MID, TID, and from the multi-record tag the transaction list and the first
     * and last receipt numbers. Each tag is read in its own try block, so a tag whose getter fails
     * is skipped without stopping the others.
     */
    private void logSettlementData(TElavon2Packet p, REPORT_TYPE reportType, TCardPaymentDailyReportData reportData) {
        TCardPaymentDailyReportData.TDailyReportTransaction transaction
                = new TCardPaymentDailyReportData.TDailyReportTransaction();

        // The header line carries the local time of logging, not a time taken from the terminal.
        service.reportLog.logEvent(Level.INFO, "---------------------------------------------------");
        if (reportType == REPORT_TYPE.DO_SETTLEMENT) {
            service.reportLog.logEvent(Level.INFO, String.format("REPORT DO SETTLEMENT: %s",
                    TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm:ss")));
        } else {
            service.reportLog.logEvent(Level.INFO, String.format("REPORT GET SETTLEMENT: %s",
                    TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm:ss")));
        }
        service.reportLog.logEvent(Level.INFO, "---------------------------------------------------");

        // Tags are handled in the order the packet holds them; tags not listed in the switch are
        // ignored.
        for (TElavon2Tag tagItem : p.getTags()) {
            switch (tagItem.getTag()) {
                // The number is stored as a decimal string; if the getter throws, the MID stays
                // unset.
                case 65538:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Identifier of acquirer merchant: " + tagItem.getDataNC());
                        reportData.setMID(Integer.toString(tagItem.getDataNC()));
                    } catch (Exception ex) {
                    }
                    break;
                case 65539:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Merchant Name: " + tagItem.getDataS());
                    } catch (Exception ex) {
                    }
                    break;
                case 65541:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Address 2 of merchant.: " + tagItem.getDataS());
                    } catch (Exception ex) {
                    }
                    break;
                case 65542:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Address 3 of merchant.: " + tagItem.getDataS());
                    } catch (Exception ex) {
                    }
                    break;
                case 65543:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Address 4 of merchant.: " + tagItem.getDataS());
                    } catch (Exception ex) {
                    }
                    break;
                // Stored as a decimal string like the MID; a getter failure leaves the TID unset.
                case 65544:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Terminal identifier (TID): " + tagItem.getDataNC());
                        reportData.setTID(Integer.toString(tagItem.getDataNC()));
                    } catch (Exception ex) {
                    }
                    break;
                case 65545:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Acquirer Name: " + tagItem.getDataC());
                    } catch (Exception ex) {
                    }
                    break;
                case 65547:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Terminal country code: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 65548:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Terminal currency code: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 65549:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Terminal currency exponent: " + tagItem.getDataN());
                    } catch (Exception ex) {
                    }
                    break;
                case 65591:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Help Desk Phone Number: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;

                case 65592:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Is Gratuity Enabled: " + tagItem.getDataN());
                    } catch (Exception ex) {
                    }
                    break;
                case 65593:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Is Shift processing Enabled: " + tagItem.getDataN());
                    } catch (Exception ex) {
                    }
                    break;

                case 131109:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Batch Number: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131131:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Settlement Status: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131132:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Settlement date & time: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131133:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Contains the Host Settle Response: " + tagItem.getDataS());
                    } catch (Exception ex) {
                    }
                    break;
                case 131134:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Cash-backs total count: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131135:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Cash-backs total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131136:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Debit transactions total count: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131137:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Debit transactions total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131138:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Credit transactions total count: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131139:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Credit transactions total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131140:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Sales Void transactions total count: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131141:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Sales Void transactions total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131142:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Refunds Void transactions total count: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131143:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Refunds Void transactions total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;
                case 131144:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Gratuity total amount: " + tagItem.getDataNC());
                    } catch (Exception ex) {
                    }
                    break;

                // Holds one record per transaction; a tag of this number that is not multi-record
                // adds nothing.
                case 131152:
                    try {
                        if (tagItem.isMultiRecordTag()) {
                            // --- Transactions listing part ---
                            for (int i = 0; i < tagItem.getMultiRecordNumber(); i++) {
                                TCardPaymentDailyReportData.TDailyReportTransaction reportTransaction
                                        = new TCardPaymentDailyReportData.TDailyReportTransaction();

                                // Both amounts default to zero, so a record without amount tags
                                // adds a zero transaction.
                                INumber reportAmount = TNumbersFactory.ZERO;       // total amount of the transaction
                                INumber reportCashBack = TNumbersFactory.ZERO;     // additional (cash-back) amount
                                // Fixed mask kept unless tag 131090 supplies a number; the date
                                // stays the current time unless tag 131088 can be parsed.
                                reportTransaction.setCardNumber("****************");
                                reportTransaction.setDate(TDateTimeFactory.createDateTime());

                                service.reportLog.logEvent(Level.INFO, "----------------------------");
                                service.reportLog.logEvent(Level.INFO, "    Transaction: " + (i + 1));
                                service.reportLog.logEvent(Level.INFO, "----------------------------");
                                for (TElavon2Tag tagOfRecord : tagItem.getRecordTags(i)) {
                                    switch (tagOfRecord.getTag()) {
                                        case 131081:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Transaction Type: " + tagOfRecord.getDataNC());
                                                // Mapping of the numeric type: 0 is SALE, 1 is
                                                // REFUND, 2 is SALE_CANCEL, and any other value is
                                                // UNKNOWN.
                                                if (tagOfRecord.getDataNC() == 0) {
                                                    reportTransaction.setType(TCardPaymentDailyReportData.TransactionType.SALE);
                                                } else if (tagOfRecord.getDataNC() == 2) {
                                                    reportTransaction.setType(TCardPaymentDailyReportData.TransactionType.SALE_CANCEL);
                                                } else if (tagOfRecord.getDataNC() == 1) {
                                                    reportTransaction.setType(TCardPaymentDailyReportData.TransactionType.REFUND);
                                                } else {
                                                    reportTransaction.setType(TCardPaymentDailyReportData.TransactionType.UNKNOWN);
                                                }
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131082:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Invoice number allocated by terminal application and printed on receipt: " + tagOfRecord.getDataNC());
                                                reportTransaction.setTransactionNumber(Integer.toString(tagOfRecord.getDataNC()));
                                                // The first record sets the start of the range and
                                                // every record overwrites the end; records with
                                                // invoices 101, 102, 103 give begin 101 and end 103.
                                                if (i == 0) {
                                                    reportData.setReceiptBegin(Integer.toString(tagOfRecord.getDataNC()));
                                                }
                                                reportData.setReceiptEnd(Integer.toString(tagOfRecord.getDataNC()));
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131087:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "POS Entry Mode: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131088:
                                            // current date is replaced by the transaction date
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Transaction date & Transaction time: "
                                                        + "Date & time of the transaction: " + tagOfRecord.getDataNC());
                                                try {
                                                    // A parse failure is logged as SEVERE and the record
                                                    // keeps the current time set above.
                                                    reportTransaction.setDate(TDateTimeFactory.createDateTime("", Integer.toString(tagOfRecord.getDataNC())));
                                                } catch (Exception ex) {
                                                    service.reportLog.logEvent(Level.SEVERE, "" + Integer.toString(tagOfRecord.getDataNC()));
                                                }
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131089:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Name of card scheme: "
                                                        + tagOfRecord.getDataS());
                                                // Tag 131170 also sets the card name, so when a
                                                // record holds both, the one that comes later in the
                                                // record wins.
                                                reportTransaction.setCardName(tagOfRecord.getDataS());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131099:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Total Amount: " + tagOfRecord.getDataNC());
                                                // The terminal sends minor units; 12345 divided by
                                                // 100 at two decimals gives 123.45.
                                                reportAmount = TNumbersFactory.createNumber(tagOfRecord.getDataNC())
                                                        .divideStd(TNumbersFactory.HUNDRED, 2);
                                            } catch (Exception ex) {
                                            }
                                            break;

                                        case 131100:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Additional Amount: same as request: " + tagOfRecord.getDataNC());
                                                // Converted like the total, for example 5000 becomes
                                                // 50.00; it is subtracted from the total when the
                                                // record is stored.
                                                reportCashBack = TNumbersFactory.createNumber(tagOfRecord.getDataNC())
                                                        .divideStd(TNumbersFactory.HUNDRED, 2);
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131090:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Application/Card PAN: " + tagOfRecord.getDataNC());
                                                // Replaces the mask with the tag's number as a
                                                // decimal string.
                                                reportTransaction.setCardNumber(Integer.toString(tagOfRecord.getDataNC()));
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131093:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Transaction approval code as returned by Elavon in the response message: " + tagOfRecord.getDataS());
                                                reportTransaction.setAuthorizationCode(tagOfRecord.getDataS());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131095:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Transaction currency code.: " + tagOfRecord.getDataNC());
                                                // The numeric code is stored as the currency name,
                                                // as a decimal string.
                                                reportTransaction.setCurrencyName(Integer.toString(tagOfRecord.getDataNC()));
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131149:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Card type: " + tagOfRecord.getDataC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131153:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Voided Transaction Type: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131154:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Host AVS response as a result of an AVS request: " + tagOfRecord.getDataS());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131155:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Transaction Shift Number: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131156:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Bank type: " + tagOfRecord.getDataN());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131157:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "DCC transaction accepted?: " + tagOfRecord.getDataN());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131158:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "" + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131159:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Is a DCC eligible transaction?: " + tagOfRecord.getDataN());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131170:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Card name: " + tagOfRecord.getDataS());
                                                reportTransaction.setCardName(tagOfRecord.getDataS());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131114:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Is a DCC transaction?: " + tagOfRecord.getDataN());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131115:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Cardholder currency amount: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131116:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Conversion rate: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 131117:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "Exponent of applied rate: " + tagOfRecord.getDataN());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        case 196613:
                                            try {
                                                service.reportLog.logEvent(Level.INFO, "DCC Transaction currency code: " + tagOfRecord.getDataNC());
                                            } catch (Exception ex) {
                                            }
                                            break;
                                        default:
                                            // log unhandled tag
                                            try {
                                                // Unknown record tags are still logged with their
                                                // number and string data so no field is lost from
                                                // the report log.
                                                service.reportLog.logEvent(Level.INFO, "Unknown" + "(" + tagOfRecord.getTag() + "): "
                                                        + tagOfRecord.getDataS());
                                            } catch (Exception ex) {
                                            }
                                    }
                                }
                                service.reportLog.logEvent(Level.INFO, "----------------------------");
                                // The stored amount is the total minus the cashback; a total of
                                // 150.00 with 50.00 cashback gives amount 100.00 and cashback
                                // 50.00.
                                reportTransaction.setAmount(reportAmount.subtract(reportCashBack));
                                reportTransaction.setCashback(reportCashBack);
                                reportData.addTransaction(reportTransaction);
                            }
                            // -- end transactions listing part ---
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 131160:
                    try {
                        service.reportLog.logEvent(Level.INFO, "Summary or Detailed settlement report: " + tagItem.getDataN());
                    } catch (Exception ex) {
                    }
                    break;
                // Unlisted top-level tags are neither logged nor stored.
                default:
                    // other tags are not logged
            }
        }
    }

    /**
     * check BACK IDLE flag
     *
     * @throws Exception
     */
    private void checkIDLE() throws Exception {
        // czekaj aż terminal wróci do stanu IDLE
        long tout = System.currentTimeMillis();
        // Retries checkPED(true) without pausing until it succeeds or 10000 ms have passed since
        // the first attempt; the last exception is then rethrown to doTransaction, which aborts
        // the run.
        do {
            try {
                terminal.checkPED(true);
                break;
            } catch (Exception ex) {
                if (System.currentTimeMillis() - tout >= 10000) {
                    throw ex;   // something wrong with communication
                }
            }
        } while (true);
    }

    /**
     * sprawdź status terminala i pokaż go użytkownikowi
     */
    private void checkPEDState() {
        // Polls the terminal status at most once per STATUS_TIMEOUT and shows it in the editor. A
        // failed poll is retried once after a 5 s pause, and a second failure sets
        // statusPEDConnectionLost, which the read loops use to abort; a call inside the throttle
        // window does nothing.
        TElavon2Tag pedStatus = null;
        try {
            // With less than 5000 ms since the last poll, pedStatus stays null and nothing is
            // shown.
            if (System.currentTimeMillis() - lastStatusTime >= STATUS_TIMEOUT) {
                lastStatusTime = System.currentTimeMillis();
                pedStatus = terminal.checkPEDStatus();
            }
        } catch (Exception ex) {
            // The retry runs after the 5 s sleep whatever the throttle says, and lastStatusTime
            // was already updated before the failed poll.
            service.eventLog.logEvent(Level.WARNING, "<- Błąd odczytu statusu:" + ex.toString());
            TTools.sleep(5000);
            try {
                pedStatus = terminal.checkPEDStatus();
            } catch (Exception exOneMore) {
                service.eventLog.logEvent(Level.WARNING, "<- Błąd ponownego odczytu statusu:" + exOneMore.toString());
                statusPEDConnectionLost = true;
            }
        }
        // Shown only when a poll returned a tag; a failed poll shows nothing new.
        if (pedStatus != null) {
            String statusName;
            // Status codes 0 to 33 each have a text, some with a blank one; any other code is
            // shown as processing.
            switch (pedStatus.getDataN()) {
                case 0:
                    statusName = "";
                    break;
                case 1:
                    statusName = "";
                    break;
                case 2:
                    statusName = "zajęty";
                    break;
                case 3:
                    statusName = "";
                    break;
                case 4:
                    statusName = "wprowadzanie pinu...";
                    break;
                case 5:
                    statusName = "wprowadzanie pinu 2 próba...";
                    break;
                case 6:
                    statusName = "wprowadzanie pinu 3 próba...";
                    break;
                case 7:
                    statusName = "wprowadzanie pinu zakończone niepowodzeniem";
                    break;
                case 8:
                    statusName = "wprowadzanie napiwku...";
                    break;
                case 9:
                    statusName = "autoryzacja...";
                    break;
                case 10:
                    statusName = "";
                    break;
                case 11:
                    statusName = "anulowano";
                    break;
                case 12:
                    statusName = "potwierdzanie kwoty...";
                    break;
                case 13:
                    statusName = "wysyłanie...";
                    break;
                case 14:
                    statusName = "odbieranie...";
                    break;
                case 15:
                    statusName = "nieokreślone dane...";
                    break;
                case 16:
                    statusName = "przetwarzanie...";
                    break;
                case 17:
                    statusName = "usuwanie karty...";
                    break;
                case 18:
                    statusName = "drukowanie kopi...";
                    break;
                case 19:
                    statusName = "";
                    break;
                case 20:
                    statusName = "brak papieru...";
                    break;
                case 21:
                    statusName = "";
                    break;
                case 22:
                    statusName = "podawanie numeru telefonu...";
                    break;
                case 23:
                    statusName = "podawanie kodu promocyjnego...";
                    break;
                case 24:
                    statusName = "";
                    break;
                case 25:
                    statusName = "nagroda";
                    break;
                case 26:
                    statusName = "istniejące konto";
                    break;
                case 27:
                    statusName = "niepoprawne konto";
                    break;
                case 28:
                    statusName = "";
                    break;
                case 29:
                    statusName = "dodawanie płatności kartą";
                    break;
                case 30:
                    statusName = "podawanie kwoty cashback...";
                    break;
                case 31:
                    statusName = "podawanie kodu...";
                    break;
                case 32:
                    statusName = "";
                    break;
                case 33:
                    statusName = "";
                    break;
                default: {
                    statusName = "przetwarzanie...";
                }
            }
            // The prefix is shown even when the code's text is blank.
            visualEditor.setMessage("Status: " + statusName);
        }
    }

    /**
     * print day report
     *
     * @param data
     * @throws ECardPaymentException
     */
    private void printDailyReport(final TCardPaymentDailyReportData.TEFTDailyReportPrintableData data)
            throws ECardPaymentException {
        // Prints the settlement report; printer errors are logged as SEVERE and not thrown, so a
        // failed print never fails the report or the payment.
        try {
            service.printer.freePrinter(false, false, "");
            // The report is printed with REPORT_MODE.UNKNOWN for every settlement, whether it came
            // from DO_SETTLEMENT or GET_SETTLEMENT.
            service.printer.printCardPaymentDailyReport(data, ICardPaymentPrinter.REPORT_MODE.UNKNOWN);
        } catch (ECardPaymentPrinterException ex) {
            // printer error is only logged
            service.eventLog.logEvent(Level.SEVERE, ""
                    + ex.toString());
        }
    }

}
