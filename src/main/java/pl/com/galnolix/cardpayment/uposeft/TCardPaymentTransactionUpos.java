/*
 * Runs one card payment, either a sale or a refund, through an EFT server and prints the matching
 * confirmation slips. The constructor registers this object as the server's callback listener.
 * executePayment reads track 2, builds a TSaleInput and calls the server, then prints a final slip
 * chosen from the returned result. The callbacks rely on state shared with executePayment: the
 * editor it stores, the isFirstTicketPrinted flag it resets, and the cardholder verification
 * method that eftCallbackPrintApproval records and eftCallbackClose reads. The callbacks
 * dereference the stored editor, so they can only work after executePayment has started.
 */
package pl.com.galnolix.cardpayment.uposeft;

import java.util.GregorianCalendar;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa realizuje transakcję płatności kartą wraz z wydrukami potwierdzeń.
 *
 */
class TCardPaymentTransactionUpos implements ICardPaymentTransaction, IUposEftCallback {

    /**
     * Prints slips straight away: the final slip in executePayment, and the receipt and
     * confirmation in eftCallbackPrintApproval.
     */
    private final ICardPaymentPrinter printer;
    /**
     * Receives the PIN confirmation in place of the printer when PrintFirstPINReceipt is false.
     */
    private final ICardPaymentPrintContainer printContainer;
    private final IEftServer eftServer;
    private final ICardPaymentVisualEditorListener visualEditor;
    private final ISIngleSectionConfigParams cfgParams;
    /**
     * Reset to false at the start of each payment and set to true by eftCallbackClose. After a
     * decline with a non-success result code, the error slip is printed only when this is true.
     */
    private boolean isFirstTicketPrinted = false;

    /**
     * Konstruktor generuje obiekt klasy pomocniczej do wykonywania operacji
     * realizacji płatności kartą i drukowania dokumentów.
     *
     * @param eftServer komunikacja z serwerem EFT
     * @param printer serwer wydruków
     * @param printContainer kontener wydruków
     * @param visualEditor edytor wizualny, do komunikacji z uzytkownikiem
     * @param cfgParams obiekt zawierajacy parametry z sekcji konfiguracyjnej
     * modułu
     */
    TCardPaymentTransactionUpos(
            IEftServer eftServer,
            ICardPaymentPrinter printer,
            ICardPaymentPrintContainer printContainer,
            ICardPaymentVisualEditorListener visualEditor,
            ISIngleSectionConfigParams cfgParams
    ) {
        this.printer = printer;
        this.printContainer = printContainer;
        this.eftServer = eftServer;
        this.visualEditor = visualEditor;
        this.cfgParams = cfgParams;
        // Both flags are read once here. eftCallbackClose shows the tear-off dialog only when both
        // are true, and eftCallbackPrintApproval uses the first to choose between the printer and
        // the print container.
        this.cfgPrintFirstPINReceipt = this.cfgParams.readParamAsBooleanWithDefault("PrintFirstPINReceipt", true);
        this.cfgShowCutWindow = this.cfgParams.readParamAsBooleanWithDefault("ShowCutWindow", false);
        // From here on the server calls back into this object for status, extra data, the approval
        // print and the close decision.
        this.eftServer.setCallbackListener(this);
    }

    /**
     * Drives one payment and leaves its outcome in the editor: session finished, acceptance,
     * account number and declined message. On success it closes the visual editor. On a server
     * exception or a decline it unlocks the editor and shows the reason.
     */
    @Override
    public void executePayment(ICardPaymentEditor editor) {
        this.editor = editor;
        ISaleOutput saleOutput;
        String track2;
        try {
            // A failed card read returns before the editor is locked, and no session flags are set
            // on the editor.
            track2 = visualEditor.getMSRTrack2("Odczytaj kartę...");
        } catch (ECardPaymentException ex) {
            return;
        }
        visualEditor.setMessage("Czekaj...");
        try {
            visualEditor.lockEditor();
            // Cleared before the server call, so the flag only reflects a close callback made
            // during this payment.
            isFirstTicketPrinted = false;
            editor.setDeclinedMessage("");
            // Uses the first 16 characters of track 2 as a provisional account number. A
            // 37-character track keeps characters 0 to 15. A track shorter than 16 characters
            // leaves the account number as it was. eftCallbackPrintApproval passes this value to
            // freePrinter.
            if (track2.length() >= 16) {
                editor.setAccountNumber(track2.substring(0, 16));
            }
            switch (editor.getDirection()) {
                case CPD_Sale:
                    // Wykonaj transakcję sprzedaży
                    saleOutput = eftServer.sale(new TSaleInput(track2, editor));
                    break;
                case CPD_Refund:
                    // Wykonaj transakcję zwrotu
                    saleOutput = eftServer.refund(new TSaleInput(track2, editor));
                    break;
                // Any other direction returns without calling the server and without reaching the
                // unlock at the end of the method.
                default:
                    return;
            }
        } catch (ECardPaymentException ex) {
            // A server exception ends the session as not accepted. The exception text is shown
            // together with a retry prompt, and the account number is cleared.
            visualEditor.unlockEditor();
            visualEditor.setMessage("Spróbuj jeszcze raz.\n" + ex.getMessage());
            // Zakończ sesję bez akceptacji
            editor.setSessionFinished(true);
            editor.setAcceptance(false);
            editor.setAccountNumber("");
            // Przerwij dalsze wykonanie metody
            return;
        }
        // If the server reports the transaction as realized, it is accepted. Otherwise it is
        // treated as declined, and the reason is worked out below.
        if (saleOutput.getRealized()) {
            // Transakcja poprawnie zrealizowana.
            editor.setSessionFinished(true);
            editor.setAcceptance(true);
            // Replaces the 16-character track prefix with the account number reported by the
            // server.
            editor.setAccountNumber(saleOutput.getPrimaryAccountNumber());
            editor.setDeclinedMessage("");
            // Wykonaj wydruk potwierdzenia na podstawie danych z wyniku transakcji
            visualEditor.setMessage("Trwa wydruk...");
            try {
                // Chooses the slip by the verification method. The four PIN variants print RTAP.
                // Both signature variants, and any other value, print RTAS.
                switch (saleOutput.getCardHolderVerification()) {
                    case eEFTClientAPI_CHV_PIN:
                    case eEFTClientAPI_CHV_PIN_Identity:
                    case eEFTClientAPI_CHV_PIN_Signature:
                    case eEFTClientAPI_CHV_PIN_Signature_Identity:
                        printer.printRTAP(
                                saleOutput.getObjectAsPrintableData(),
                                false
                        );
                        break;
                    case eEFTClientAPI_CHV_Signature:
                    case eEFTClientAPI_CHV_Signature_Identity:
                        printer.printRTAS(
                                saleOutput.getObjectAsPrintableData(),
                                false
                        );
                        break;
                    default:
                        printer.printRTAS(
                                saleOutput.getObjectAsPrintableData(),
                                false
                        );
                        break;
                }
            } catch (ECardPaymentPrinterException ex) {
                // Wydruk potwierdzenia przerwany z powodu błedu komunikacji z drukarką
                visualEditor.showErrorMessage("Transakcja UDANA! Pieniądze z konta pobrane. Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką.", ex);
            }
            visualEditor.setMessage("Zrealizowano");
            try {
                // Keeps the completion message visible for one second before closing the editor.
                // An interruption just cuts the pause short.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            visualEditor.closeEditor();
        } else {
            // Transakcja niezaakceptowana
            editor.setSessionFinished(true);
            editor.setAcceptance(false);
            editor.setAccountNumber("");
            try {
                // Errors from releasing the printer are ignored, so that the decline handling
                // still runs.
                printer.freePrinter(false, false, "");
            } catch (ECardPaymentPrinterException ex) {
                // tutaj nic nie robię
            }
            visualEditor.setMessage("Błąd. Trwa wydruk...");

            // Z jakiego powodu transakcja nie została zrealizowana?
            if (saleOutput.getResultCode() != TUposEftEnums.EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Success) {
                editor.setDeclinedMessage(saleOutput.getResultCodeAsMessage());
                try {
                    // The error slip is printed only if eftCallbackClose ran during this payment.
                    if (isFirstTicketPrinted) {
                        printer.printRTE(
                                saleOutput.getObjectAsPrintableData(),
                                false
                        );
                    }
                } catch (ECardPaymentPrinterException ex) {
                    visualEditor.showErrorMessage("Transakcja nieudana.", ex);
                }
            } else {
                editor.setDeclinedMessage(saleOutput.getMessage());
                // A cancellation by the client prints the cancellation slip RTC. Every other
                // non-realized reason goes to the declined slip below.
                if (saleOutput.getNonRealizedReason() == TUposEftEnums.EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Rev_ClientCancellation) {
                    try {
                        printer.printRTC(
                                saleOutput.getObjectAsPrintableData(),
                                false
                        );
                    } catch (ECardPaymentPrinterException ex) {
                        visualEditor.showErrorMessage("Transakcja przerwana.", ex);
                    }
                } else {
                    try {
                        // The declined slip RTD is printed only when the server assigned a
                        // positive transaction number. A number of 0 or less prints nothing.
                        if (saleOutput.getTransactionNumber() > 0) {
                            printer.printRTD(
                                    saleOutput.getObjectAsPrintableData(),
                                    false
                            );
                        }
                    } catch (ECardPaymentPrinterException ex) {
                        visualEditor.showErrorMessage("Transakcja nieudana.", ex);
                    }

                }
            }

            // Shows whichever declined message was chosen above.
            visualEditor.setMessage("Odmowa !!!\n" + editor.getDeclinedMessage());
        }
        // Reached by both the realized and the declined paths. The server-exception path unlocks
        // earlier instead.
        visualEditor.unlockEditor();
    }

    /**
     * Tells the server whether to accept the transaction. Only a plain signature verification asks
     * the cashier to confirm the signature, and the answer becomes the result. Every other method,
     * Signature_Identity included, returns true, optionally after a tear-off prompt. Any Throwable
     * returns false, and then isFirstTicketPrinted may stay false.
     */
    @Override
    public boolean eftCallbackClose() {
        boolean accepted;
        try {
            // Compares against the verification method recorded by eftCallbackPrintApproval, or
            // the CHV_PIN default if that callback has not run.
            if (cardHolderVerification == TUposEftEnums.EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature) {
                // Transakcja podpisowa teraz wymaga jeszcze dodatkowa akceptacja
                accepted = visualEditor.getYesNo("Czy zgadza się podpis, płeć właściciela i numer karty?");
                isFirstTicketPrinted = true;
                visualEditor.setMessage("Czekaj...");
            } else {
                // The tear-off prompt only makes sense when the PIN confirmation was printed
                // directly, which is why it also needs PrintFirstPINReceipt.
                if (cfgShowCutWindow && cfgPrintFirstPINReceipt) {
                    // Poproś kasjera o oderwanie wydruku
                    visualEditor.getExtInfo(
                            ICardPaymentVisualEditorListener.EVEDialogType.Ok,
                            "Oderwij",
                            "Oderwij wydruk",
                            ICardPaymentVisualEditorListener.EVEInputMode.None,
                            0,
                            110,
                            ICardPaymentVisualEditorListener.EVEAuthorityLevel.OPERATOR,
                            null
                    );
                    visualEditor.setMessage("Czekaj...");
                }
                // Set in both branches, so a decline after this point prints the error slip RTE.
                isFirstTicketPrinted = true;
                accepted = true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            accepted = false;
        }
        return accepted;
    }

    /**
     * Klasa do przechowywania danych wyjsciowych z obsługi callaback'a
     */
    private class TInfoOutput implements IInfoOutput {

        /**
         * Starts out asking for a reversal with the client-cancellation reason and empty codes.
         * eftCallbackInfo always sets reverse explicitly before returning.
         */
        private boolean reverse = true;
        private TUposEftEnums.EEFTClientAPI_ReverseReason reverseReason = TUposEftEnums.EEFTClientAPI_ReverseReason.eEFTClientAPI_RR_ClientCancellation;
        private String approvalCode = "";
        private String bossPassword = "";
        private String commercialCode = "";

        @Override
        public boolean getReverse() {
            return reverse;
        }

        @Override
        public TUposEftEnums.EEFTClientAPI_ReverseReason getReverseReason() {
            return reverseReason;
        }

        @Override
        public String getApprovalCode() {
            return approvalCode;
        }

        @Override
        public String getBossPassword() {
            return bossPassword;
        }

        @Override
        public String getCommercialCode() {
            return commercialCode;
        }

        /**
         * Package-private setters that eftCallbackInfo uses to fill in the cashier's answers.
         */
        void setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
        }

        void setBossPassword(String bossPassword) {
            this.bossPassword = bossPassword;
        }

        void setCommercialCode(String commercialCode) {
            this.commercialCode = commercialCode;
        }

        void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        void setReverseReason(TUposEftEnums.EEFTClientAPI_ReverseReason reverseReason) {
            this.reverseReason = reverseReason;
        }
    }
    /**
     * Read once in the constructor from PrintFirstPINReceipt and ShowCutWindow.
     */
    private final boolean cfgPrintFirstPINReceipt;
    private final boolean cfgShowCutWindow;
    /**
     * Set by executePayment. eftCallbackPrintApproval reads the account number, POS data, cashier
     * name and shop info from it.
     */
    private ICardPaymentEditor editor = null;
    /**
     * Defaults to PIN. It is overwritten by each eftCallbackPrintApproval and read by
     * eftCallbackClose.
     */
    private TUposEftEnums.EEFTClientAPI_CardHolderVerification cardHolderVerification = TUposEftEnums.EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_PIN;

    /**
     * Collects the data the server asks for through up to three cashier prompts, in a fixed order:
     * approval code, boss password, commercial code. A prompt is shown only if it is requested and
     * every earlier prompt was accepted. Example: if the approval code is entered and the boss
     * password prompt is cancelled, the commercial code is never asked for, and the result has
     * reverse true, the approval code set and an empty password.
     */
    @Override
    public IUposEftCallback.IInfoOutput eftCallbackInfo(IUposEftCallback.IInfoInput informations) {
        __infoOutput = new TInfoOutput();
        try {
            boolean accepted = true;
            if (informations.isApprovalCodeNeeded()) {
                // Podaj kod autoryzacji otrzymany z centrum
                ICardPaymentVisualEditorListener.IVEAdvInfo info = visualEditor.getInfo(
                        "Dzwoń do centrum!   Zatrzymaj kartę!\n"
                        + "Nr tel.: " + informations.getReferralPhoneNumber()
                        + "\nWpisz kod podany przez centrum."
                );
                accepted = info.isAccepted();
                if (accepted) {
                    __infoOutput.setApprovalCode(info.getInfo());
                }
            }

            // Once a prompt has been cancelled, the later prompts are skipped.
            if (accepted == true) {
                if (informations.isBossPasswordNeeded()) {
                    // Podaj hasło kierownika transakcji
                    ICardPaymentVisualEditorListener.IVEAdvInfo info = visualEditor.getInfo(
                            "Wpisz hasło kierownika"
                    );
                    accepted = info.isAccepted();
                    if (accepted) {
                        __infoOutput.setBossPassword(info.getInfo());
                    }
                }
            }
            if (accepted == true) {
                if (informations.isCommercialCodeNeeded()) {
                    // Podaj commercial code
                    ICardPaymentVisualEditorListener.IVEAdvInfo info = visualEditor.getInfo(
                            "Wpisz \"Commercial code\""
                    );
                    accepted = info.isAccepted();
                    if (accepted) {
                        __infoOutput.setCommercialCode(info.getInfo());
                    }
                }
            }

            // Asks for a reversal exactly when a requested prompt was cancelled. If nothing was
            // requested, reverse is false.
            __infoOutput.setReverse(!accepted);
        } catch (Throwable th) {
            th.printStackTrace();;
            // On any Throwable, no reversal is requested, and the fields set so far are kept.
            __infoOutput.setReverse(false);
        }
        return __infoOutput;
    }
    /**
     * Holds the last answer built by eftCallbackInfo. A new object replaces it on each call.
     */
    private TInfoOutput __infoOutput = null;

    /**
     * Records the verification method for eftCallbackClose, then releases the printer and prints
     * the approval slip with POS details taken from the editor. It returns false if releasing the
     * printer fails or if any Throwable occurs during printing. Otherwise it returns true.
     */
    @Override
    public boolean eftCallbackPrintApproval(IUposEftCallback.IPrintInput data) {
        boolean res = true;
        cardHolderVerification = data.getCardHolderVerification();
        try {
            try {
                visualEditor.setMessage("Trwa wydruk paragonu...");
                // Passes the account number stored in the editor by executePayment.
                printer.freePrinter(false, true, editor.getAccountNumber());
            } catch (ECardPaymentPrinterException ex) {
                visualEditor.setMessage("Błąd podczas wydruku paragonu:\n" + ex.getMessage());
                // This early return skips the message reset at the end, so the error text stays on
                // screen.
                return false;// Jezeli z jakiegos powodu nie moglem wydrukowac paragonu to przerywam dalsze prace
            }
            visualEditor.setMessage("Trwa wydruk pokwitowania...");
            // Keeps the server's slip data but substitutes the POS number, POS transaction number,
            // cashier name and shop info from the editor.
            TPrintableDataAdapter printableData = new TPrintableDataAdapter(
                    data.getObjectAsPrintableData(),
                    editor.getPOSNumber(),
                    editor.getPOSTransactionNumber(),
                    editor.getCashierName(),
                    editor.getShopInfo()
            );
            switch (data.getCardHolderVerification()) {
                case eEFTClientAPI_CHV_PIN:
                case eEFTClientAPI_CHV_PIN_Identity:
                case eEFTClientAPI_CHV_PIN_Signature:
                case eEFTClientAPI_CHV_PIN_Signature_Identity:
                    // Pokwitowanie PIN drukowane od razu albo odkładane do kontenera wydruków
                    if (cfgPrintFirstPINReceipt) {
                        printer.printRTAP(printableData, false);
                    } else {
                        printContainer.printRTAP(printableData, false);
                    }
                    break;
                case eEFTClientAPI_CHV_Signature:
                case eEFTClientAPI_CHV_Signature_Identity:
                    printer.printRTAS(printableData, false);
                    break;
                default:
                    printer.printRTAS(printableData, false);
                    break;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            res = false;
        }
        visualEditor.setMessage("");
        return res;
    }

    @Override
    public void eftCallbackStatus(String message, int progress) {
        try {
            visualEditor.setMessage(message);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Klasa do przekazania parametrów TSaleInput do dalszych poziomów
     * aplikacji.
     */
    private class TSaleInput implements ISaleInput {

        /**
         * Kept as the exact string read from the card. It is the only card data this input
         * supplies.
         */
        private final String track2;
        /**
         * The editor is queried at each getter call, so the values reflect the editor at the
         * moment the server reads them.
         */
        private final ICardPaymentEditor editor;

        TSaleInput(String track2, ICardPaymentEditor editor) {
            this.track2 = new String(track2);
            this.editor = editor;
        }

        @Override
        public String getAddress() {
            // Reads HostIP from the module configuration on every call, falling back to a local
            // address.
            return cfgParams.readParamAsStringWithDefault("HostIP", "127.0.0.1");
        }

        @Override
        public int getAmountTransaction() {
            // Converts the amount to minor units by multiplying by 100. For example, 12.50 becomes
            // 1250.
            return editor.getAmount().multiply(TNumbersFactory.createNumber(100)).asInt();
        }

        @Override
        public ISaleInput.EEFTClientAPI_CardDataInputMode getCardDataInputMode() {
            // Always declares magnetic-stripe track 2, matching the track read in executePayment.
            return ISaleInput.EEFTClientAPI_CardDataInputMode.eEFTClientAPI_CDIM_MSRTrack2;
        }

        @Override
        public int getTimeout() {
            // Read on every call, with a default of 60. The unit is defined by the server.
            return cfgParams.readParamAsIntWithDefault("Timeout", 60);
        }

        @Override
        public String getDateEffective() {
            // The dates, the account number and the other tracks are empty because only track 2 is
            // supplied.
            return "";
        }

        @Override
        public String getDateExpiration() {
            return "";
        }

        @Override
        public String getPrimaryAccountNumber() {
            return "";
        }

        @Override
        public String getTrack1Data() {
            return "";
        }

        @Override
        public String getTrack2Data() {
            return track2;
        }

        @Override
        public String getTrack3Data() {
            return "";
        }

        @Override
        public int getCashierNumber() {
            return editor.getCashierNumber();
        }

        @Override
        public String getCashierName() {
            return editor.getCashierName();
        }

        @Override
        public int getPOSNumber() {
            return editor.getPOSNumber();
        }

        @Override
        public int getPOSTransactionNumber() {
            return editor.getPOSTransactionNumber();
        }

        @Override
        public IShopInfo getShopInfo() {
            return editor.getShopInfo();
        }
    }

    /**
     * Klasa adaptera dla danych do wydruków. Używana jest do przekazania danych
     * dla wydruku potwierdzenia (drugiego) z interfejsu IPrintInput do
     * ICardPaymentPrinter.IEFTPrintableData.
     */
    private class TPrintableDataAdapter implements ICardPaymentPrinter.IEFTPrintableData {

        /**
         * The wrapped server data. Getters not overridden below delegate to it.
         */
        private final ICardPaymentPrinter.IEFTPrintableData data;
        private final int POSNumber;
        private final int POSTransactionNumber;
        private final String CashierName;
        private final IShopInfo shopInfo;

        TPrintableDataAdapter(
                ICardPaymentPrinter.IEFTPrintableData data,
                int POSNumber,
                int POSTransactionNumber,
                String CashierName,
                IShopInfo shopInfo) {
            this.data = data;
            this.POSNumber = POSNumber;
            this.POSTransactionNumber = POSTransactionNumber;
            this.CashierName = CashierName;
            this.shopInfo = shopInfo;
        }

        @Override
        public String getTransactionType() {
            return data.getTransactionType();
        }

        @Override
        public GregorianCalendar getDateTimeTransaction() {
            return data.getDateTimeTransaction();
        }

        @Override
        public String getCardAcceptorTerminalIdentification() {
            return data.getCardAcceptorTerminalIdentification();
        }

        @Override
        public String getCardAcceptorIdentificationCodeMID() {
            return data.getCardAcceptorIdentificationCodeMID();
        }

        @Override
        public int getTransactionNumber() {
            return data.getTransactionNumber();
        }

        @Override
        public int getBatchNumber() {
            return data.getBatchNumber();
        }

        @Override
        public int getSTAN() {
            return data.getSTAN();
        }

        @Override
        public int getPOSNumber() {
            // The POS fields and cashier details come from the values captured at construction,
            // not from the server data.
            return this.POSNumber;
        }

        @Override
        public int getPOSTransactionNumber() {
            return this.POSTransactionNumber;
        }

        @Override
        public String getCardName() {
            return data.getCardName();
        }

        @Override
        public String getCommercialCode() {
            return data.getCommercialCode();
        }

        @Override
        public String getCardDataInputModeIndicator() {
            return data.getCardDataInputModeIndicator();
        }

        @Override
        public String getPrimaryAccountNumber_Receipt() {
            return data.getPrimaryAccountNumber_Receipt();
        }

        @Override
        public GregorianCalendar getDateExpiration() {
            return data.getDateExpiration();
        }

        @Override
        public int getAmountTransaction() {
            return data.getAmountTransaction();
        }

        @Override
        public String getCardHolderVerificationIndicator() {
            return data.getCardHolderVerificationIndicator();
        }

        @Override
        public String getApprovalCode() {
            return data.getApprovalCode();
        }

        @Override
        public String getAuthorizationSourceCode() {
            return data.getAuthorizationSourceCode();
        }

        @Override
        public String getPOSCashierName() {
            return this.CashierName;
        }

        @Override
        public IShopInfo getPOSShopInfo() {
            return this.shopInfo;
        }

        @Override
        public String getMessageReceipt() {
            return data.getMessageReceipt();
        }

        @Override
        public String getResponseCode() {
            return data.getResponseCode();
        }

        @Override
        public INumber getCashbackAmountAuthorized() {
            return data.getCashbackAmountAuthorized();
        }

        @Override
        public INumber getDCC_ConversionCommision() {
            return data.getDCC_ConversionCommision();
        }

        @Override
        public String getDCC_ConversionMarkUp() {
            return data.getDCC_ConversionMarkUp();
        }

        @Override
        public INumber getDCC_ConversionRate() {
            return data.getDCC_ConversionRate();
        }

        @Override
        public INumber getDCC_CurrencyAmount() {
            return data.getDCC_CurrencyAmount();
        }

        @Override
        public String getDCC_CurrencyShortcut() {
            return data.getDCC_CurrencyShortcut();
        }

        @Override
        public String getDCC_Statement() {
            // These getters return fixed values regardless of the wrapped data: an empty DCC
            // statement, empty EMV ATC and authorization text, method UNKNOWN, and a constant
            // service name.
            return "";
        }

        @Override
        public String getEMV_AAC() {
            return data.getEMV_AAC();
        }

        @Override
        public String getEMV_AID() {
            return data.getEMV_AID();
        }

        @Override
        public String getEMV_ATC() {
            return "";
        }

        @Override
        public String getEMV_ARQC() {
            return data.getEMV_ARQC();
        }

        @Override
        public String getEMV_TC() {
            return data.getEMV_TC();
        }

        @Override
        public ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD getAuthorizationMethod() {
            return ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.UNKNOWN;
        }

        @Override
        public String getAuthorizationText() {
            return "";
        }

        @Override
        public String getDCC_Service() {
            return "UPOS ETF";
        }

    }
}
