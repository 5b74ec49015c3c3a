/*
 * Adapts a card-payment editor to the printable receipt data interface. Direction, amount, POS and
 * transaction numbers, cashier and shop info are taken from cpEditor on each call. Every other
 * field is a fixed placeholder of zero, an empty string or UNKNOWN, and both dates are the current
 * time.
 */
package pl.com.galnolix.cardpayment.paytel2;

import java.util.GregorianCalendar;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPT2PrintableDataRTE implements ICardPaymentPrinter.IEFTPrintableData {

    /**
     * Not copied: each getter asks the editor at call time, so the values reflect the editor's
     * state when they are read.
     */
    private final ICardPaymentEditor cpEditor;


    TPT2PrintableDataRTE(ICardPaymentEditor cpEditor) {

        this.cpEditor = cpEditor;
    }

    @Override
    public String getTransactionType() {

        // Maps CPD_Sale to S and CPD_Refund to R; any other direction gives a dash.
        switch (cpEditor.getDirection()) {
            case CPD_Sale:
                return "S";
            case CPD_Refund:
                return "R";
            default:
                return "-";
        }
    }

    @Override
    public GregorianCalendar getDateTimeTransaction() {

        // Builds a fresh date-time on each call, so two calls made apart return different moments.
        return TDateTimeFactory.createDateTime().getCalendar();
    }

    @Override
    public GregorianCalendar getDateExpiration() {

        // Returns the current date and time, built the same way as getDateTimeTransaction.
        return TDateTimeFactory.createDateTime().getCalendar();
    }

    @Override
    public int getAmountTransaction() {

        // Converts the amount to hundredths as an int, so 12.34 becomes 1234; digits beyond two
        // decimal places are handled by INumber.asInt.
        return cpEditor.getAmount().multiply(TNumbersFactory.HUNDRED).asInt();
    }

    @Override
    public int getPOSNumber() {

        return cpEditor.getPOSNumber();
    }

    @Override
    public int getPOSTransactionNumber() {

        return cpEditor.getPOSTransactionNumber();
    }

    @Override
    public String getPOSCashierName() {

        return cpEditor.getCashierName();
    }

    @Override
    public IShopInfo getPOSShopInfo() {

        return cpEditor.getShopInfo();
    }

    @Override
    public INumber getCashbackAmountAuthorized() {

        // Cashback and the DCC amounts below all return the shared zero, so the data carries no
        // cashback or currency conversion.
        return TNumbersFactory.ZERO;
    }

    @Override
    public INumber getDCC_CurrencyAmount() {

        return TNumbersFactory.ZERO;
    }

    @Override
    public INumber getDCC_ConversionRate() {

        return TNumbersFactory.ZERO;
    }

    @Override
    public INumber getDCC_ConversionCommision() {

        return TNumbersFactory.ZERO;
    }

    @Override
    public String getDCC_ConversionMarkUp() {

        // Returns zero as text formatted with the pattern 0.00, because this getter's type is
        // String.
        return TNumbersFactory.ZERO.toStringFormatted("0.00");
    }

    @Override
    public AUTORIZATION_METHOD getAuthorizationMethod() {

        // No authorisation method is tracked here, so UNKNOWN is returned.
        return AUTORIZATION_METHOD.UNKNOWN;
    }

    @Override
    public String getApprovalCode() {

        // This getter and the text getters through getResponseCode return empty strings and carry
        // no data.
        return "";
    }

    @Override
    public String getAuthorizationSourceCode() {

        return "";
    }

    @Override
    public String getAuthorizationText() {

        return "";
    }

    @Override
    public int getBatchNumber() {

        // Batch number, STAN and transaction number are all fixed at 0.
        return 0;
    }

    @Override
    public String getCardAcceptorIdentificationCodeMID() {

        return "";
    }

    @Override
    public String getCardAcceptorTerminalIdentification() {

        return "";
    }

    @Override
    public String getCardDataInputModeIndicator() {

        return "";
    }

    @Override
    public String getCardHolderVerificationIndicator() {

        return "";
    }

    @Override
    public String getCardName() {

        return "";
    }

    @Override
    public String getCommercialCode() {

        return "";
    }

    @Override
    public String getDCC_CurrencyShortcut() {

        return "";
    }

    @Override
    public String getDCC_Service() {

        return "";
    }

    @Override
    public String getDCC_Statement() {

        return "";
    }

    @Override
    public String getEMV_AAC() {

        return "";
    }

    @Override
    public String getEMV_AID() {

        return "";
    }

    @Override
    public String getEMV_ARQC() {

        return "";
    }

    @Override
    public String getEMV_ATC() {

        return "";
    }

    @Override
    public String getEMV_TC() {

        return "";
    }

    @Override
    public String getMessageReceipt() {

        return "";
    }

    @Override
    public String getPrimaryAccountNumber_Receipt() {

        return "";
    }

    @Override
    public String getResponseCode() {

        return "";
    }

    @Override
    public int getSTAN() {

        return 0;
    }

    @Override
    public int getTransactionNumber() {

        return 0;
    }

}
