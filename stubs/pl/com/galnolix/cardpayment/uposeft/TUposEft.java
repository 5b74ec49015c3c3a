/*
 * Nothing here reaches a terminal or a card host. dllPath is only written to the journal. The card
 * number, expiry, merchant and terminal ids are fixed values, and the result code is always 0,
 * even for a decline. The approval code is computed locally as (amount * 7 + transaction number)
 * mod 1000000, so 12.50 zł as the first transaction gives 008751. If the approval print is
 * refused, the transaction ends unrealized with non-realized reason code 5. If the close is
 * refused, it ends unrealized with code 3.
 */
package pl.com.galnolix.cardpayment.uposeft;

import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TEFTPrintableData;
import pl.com.galnolix.eventlog.IEventJournal;

/**
 * STAND-IN (stubs/) for TUposEft: the IEftServer over the UPOS "EFTClientAPI" Windows library
 * (a DLL named by the DllPath setting), which cannot be had here. No library is loaded; this class
 * plays the library's part so that TCardPaymentServiceUpos and TCardPaymentTransactionUpos run
 * unchanged. It follows the flow of TUposEftDemo (status, approval print, close) and reports the
 * library's numeric codes through the TUposEftEnums.cnv* conversions the real wrapper uses.
 * <p>
 * Outcome rule, computed from the amount received (in grosze):
 * <ul>
 * <li>amount ending in 13 (e.g. 12.13 zł): declined by the host - not realized, reason Decline,
 * decline reason DoNotHonour (library code 100);</li>
 * <li>amount ending in 14: approved with signature verification (the POS is asked to confirm the
 * signature when closing);</li>
 * <li>any other amount: approved with PIN verification.</li>
 * </ul>
 * Transaction numbers count from 1 for each instance. Without a callback listener every call
 * ends with ECardPaymentException ("library not initialised", code 500).
 */
class TUposEft implements IEftServer {

    private final String dllPath;
    private final IEventJournal journal;
    private IUposEftCallback callback = null;
    private int transactionCounter = 0;

    TUposEft(String dllPath, IEventJournal journal) {
        this.dllPath = dllPath;
        this.journal = journal;
        log("Biblioteka EFTClientAPI (zastępnik, bez ładowania DLL): " + dllPath);
    }

    @Override
    public void setCallbackListener(IUposEftCallback callbackListener) {
        this.callback = callbackListener;
    }

    @Override
    public ISaleOutput sale(ISaleInput saleInput) throws ECardPaymentException {
        return run(saleInput, TUposEftEnums.cnvTransactionType(1));
    }

    @Override
    public ISaleOutput refund(ISaleInput saleInput) throws ECardPaymentException {
        return run(saleInput, TUposEftEnums.cnvTransactionType(2));
    }

    private ISaleOutput run(ISaleInput input, TUposEftEnums.EEFTClientAPI_TransactionType type)
            throws ECardPaymentException {
        if (callback == null) {
            throw new ECardPaymentException(TUposEftEnums.cnvResultCodeAsMessage(500));
        }
        log("-> " + type + " " + input.getAmountTransaction() + " gr, serwer EFT " + input.getAddress());
        callback.eftCallbackStatus("Autoryzacja...", 50);

        final TOutput out = new TOutput(input, type, ++transactionCounter);
        final int amount = input.getAmountTransaction();
        if (amount % 100 == 13) {
            out.nonRealizedReason = TUposEftEnums.cnvNonRealizedReason(4);
            out.declineReason = TUposEftEnums.cnvDeclineReason(100);
            out.authorizationType = TUposEftEnums.cnvAuthorizationType(3);
            out.message = "Odmowa: nie honorować";
        } else {
            out.verification = TUposEftEnums.cnvCardHolderVerification(amount % 100 == 14 ? 2 : 3);
            out.authorizationType = TUposEftEnums.cnvAuthorizationType(1);
            out.approvalCode = String.format("%06d", (amount * 7 + out.transactionNumber) % 1000000);
            if (!callback.eftCallbackPrintApproval(out)) {
                out.nonRealizedReason = TUposEftEnums.cnvNonRealizedReason(5);
                out.message = "Nie wydrukowano potwierdzenia";
            } else if (!callback.eftCallbackClose()) {
                out.nonRealizedReason = TUposEftEnums.cnvNonRealizedReason(3);
                out.message = "Przerwano operację";
            } else {
                out.realized = true;
                out.nonRealizedReason = TUposEftEnums.cnvNonRealizedReason(0);
                out.message = "Zaakceptowano";
            }
        }
        log("<- " + (out.realized ? "zrealizowana" : "niezrealizowana: " + out.nonRealizedReason));
        return out;
    }

    private void log(String text) {
        if (journal != null) {
            journal.logEvent(Level.INFO, text);
        }
    }

    /**
     * Wynik transakcji; służy też za dane wydruku potwierdzenia (IPrintInput).
     */
    private static class TOutput implements ISaleOutput, IUposEftCallback.IPrintInput {
        private static final String PAN = "4000000000000002";
        private static final String PAN_RECEIPT = "************0002";
        private static final String MID = "210987654321";
        private static final String TID = "12345678";

        private final ISaleInput input;
        private final TUposEftEnums.EEFTClientAPI_TransactionType type;
        private final int transactionNumber;
        private final Date date = new Date();
        private boolean realized = false;
        private TUposEftEnums.EEFTClientAPI_NonRealizedReason nonRealizedReason = TUposEftEnums.cnvNonRealizedReason(0);
        private TUposEftEnums.EEFTClientAPI_DeclineReason declineReason = TUposEftEnums.cnvDeclineReason(0);
        private TUposEftEnums.EEFTClientAPI_AuthorizationType authorizationType = TUposEftEnums.cnvAuthorizationType(3);
        private TUposEftEnums.EEFTClientAPI_CardHolderVerification verification = TUposEftEnums.cnvCardHolderVerification(1);
        private String approvalCode = "";
        private String message = "";

        TOutput(ISaleInput input, TUposEftEnums.EEFTClientAPI_TransactionType type, int transactionNumber) {
            this.input = input;
            this.type = type;
            this.transactionNumber = transactionNumber;
        }

        private String chvIndicator() {
            return verification == TUposEftEnums.EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature ? "S" : "P";
        }

        public TUposEftEnums.EEFTClientAPI_ResultCode getResultCode() { return TUposEftEnums.cnvResultCode(0); }
        public String getResultCodeAsMessage() { return TUposEftEnums.cnvResultCodeAsMessage(0); }
        public boolean getRealized() { return realized; }
        public TUposEftEnums.EEFTClientAPI_NonRealizedReason getNonRealizedReason() { return nonRealizedReason; }
        public TUposEftEnums.EEFTClientAPI_DeclineReason getDeclineReason() { return declineReason; }
        public TUposEftEnums.EEFTClientAPI_AuthorizationType getAuthorizationType() { return authorizationType; }
        public TUposEftEnums.EEFTClientAPI_AuthorizationType getAcquirerResponseReason() { return authorizationType; }
        public TUposEftEnums.EEFTClientAPI_CardHolderVerification getCardHolderVerification() { return verification; }
        public TUposEftEnums.EEFTClientAPI_AuthorizationSource getAuthorizationSourceCode() { return TUposEftEnums.cnvAuthorizationSource(1); }
        public TUposEftEnums.EEFTClientAPI_TransactionType getTransactionType() { return type; }
        public int getTransactionNumber() { return transactionNumber; }
        public int getSTAN() { return transactionNumber; }
        public int getBatchNumber() { return 1; }
        public int getAmountAuthorized() { return realized ? input.getAmountTransaction() : 0; }
        public int getAmountTransaction() { return input.getAmountTransaction(); }
        public int getPOSNumber() { return input.getPOSNumber(); }
        public int getPOSTransactionNumber() { return input.getPOSTransactionNumber(); }
        public String getPrimaryAccountNumber() { return PAN; }
        public String getPrimaryAccountNumber_Receipt() { return PAN_RECEIPT; }
        public String getApprovalCode() { return approvalCode; }
        public String getDateExpiration() { return "1230"; }
        public String getDateEffective() { return "0120"; }
        public String getDateTimeAuthorization() { return String.format("%1$ty%1$tm%1$td%1$tH%1$tM%1$tS", date); }
        public String getDateTimeTransaction() { return String.format("%1$ty%1$tm%1$td%1$tH%1$tM%1$tS", date); }
        public String getCardHolderVerificationIndicator() { return chvIndicator(); }
        public int getCardSequenceNumber() { return 1; }
        public String getCardCountryCode() { return "PL"; }
        public String getCardDataInputModeIndicator() { return "M"; }
        public String getCommercialCode() { return ""; }
        public String getCardName() { return "VISA"; }
        public String getRetrievalReferenceNumber() { return String.format("%012d", transactionNumber); }
        public String getMessage() { return message; }
        public String getMessage_Receipt() { return message; }
        public String getCardAcceptorBusinessCode() { return ""; }
        public String getCardAcceptorCity() { return ""; }
        public String getCardAcceptorCountryCode() { return "PL"; }
        public String getCardAcceptorIdentificationCodeMID() { return MID; }
        public String getCardAcceptorIdentificationCodeUID() { return ""; }
        public String getCardAcceptorName() { return ""; }
        public String getCardAcceptorPostalCode() { return ""; }
        public String getCardAcceptorStoreNumber() { return ""; }
        public String getCardAcceptorStreet() { return ""; }
        public String getCardAcceptorTerminalIdentification() { return TID; }
        public String getCardAcceptorTerminalNumber() { return TID; }

        public ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData() {
            TEFTPrintableData p = new TEFTPrintableData();
            p.setTransactionType(type == TUposEftEnums.EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale ? "S" : "R");
            p.setAmountTransaction(input.getAmountTransaction());
            p.setApprovalCode(approvalCode);
            p.setCardName(getCardName());
            p.setPrimaryAccountNumber_Receipt(PAN_RECEIPT);
            p.setCardAcceptorIdentificationCodeMID(MID);
            p.setCardAcceptorTerminalIdentification(TID);
            p.setCardDataInputModeIndicator(getCardDataInputModeIndicator());
            p.setCardHolderVerificationIndicator(chvIndicator());
            p.setTransactionNumber(transactionNumber);
            p.setSTAN(transactionNumber);
            p.setBatchNumber(getBatchNumber());
            p.setDateTimeTransaction(date);
            p.setPOSNumber(input.getPOSNumber());
            p.setPOSTransactionNumber(input.getPOSTransactionNumber());
            p.setPOSCashierName(input.getCashierName());
            p.setPOSShopInfo(input.getShopInfo());
            p.setMessageReceipt(message);
            return p;
        }
    }
}
