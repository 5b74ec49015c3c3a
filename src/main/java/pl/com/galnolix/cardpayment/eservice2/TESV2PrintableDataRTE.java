/*
 * Adapts an ICardPaymentEditor to the printable-data interface, so a receipt can be built from
 * what the point of sale knows about a payment. Only the direction, amount, POS number, POS
 * transaction number, cashier and shop info come from the editor. Both date getters return the
 * current time. Every terminal-side field (authorization, card, EMV, DCC, batch and merchant data)
 * returns a fixed empty string, zero or UNKNOWN, so output built from this object carries no card
 * or authorization details.
 */
package pl.com.galnolix.cardpayment.eservice2;

import java.util.GregorianCalendar;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds no state beyond the editor, so each getter reflects the editor's values at the moment it
 * is called.
 */
class TESV2PrintableDataRTE implements ICardPaymentPrinter.IEFTPrintableData {
	private final ICardPaymentEditor cpEditor;

	TESV2PrintableDataRTE(ICardPaymentEditor cpEditor) {
		this.cpEditor = cpEditor;
	}

	@Override
	public String getTransactionType() {
		// Sale maps to "S" and refund to "R"; any other direction yields "-" rather than an
		// exception.
		switch(cpEditor.getDirection()) {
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
		// A fresh calendar is created on every call, so two calls during one print can return
		// slightly different times.
		return TDateTimeFactory.createDateTime().getCalendar();
	}

	@Override
	public GregorianCalendar getDateExpiration() {
		// Expiration is also the current time, not data read from a card.
		return TDateTimeFactory.createDateTime().getCalendar();
	}

	@Override
	public int getAmountTransaction() {
		// Converts the editor's amount to hundredths, for example 12.34 times 100 gives 1234.
		return cpEditor.getAmount().multiply( TNumbersFactory.HUNDRED ).asInt();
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
	public String getDCC_CurrencyShortcut() {
		// The DCC getters from here on return empty or zero values, so no currency conversion
		// details appear in this data.
		return "";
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
		// Unlike the other DCC values, the markup is returned as zero already formatted with the
		// "0.00" pattern.
		return TNumbersFactory.ZERO.toStringFormatted("0.00");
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
	public String getAuthorizationText() {
		return "";
	}

	@Override
	public String getMessageReceipt() {
		return "";
	}

	@Override
	public int getTransactionNumber() {
		return 0;
	}

	@Override
	public String getPrimaryAccountNumber_Receipt() {
		return "";
	}

	@Override
	public String getCommercialCode() {
		return "";
	}

	@Override
	public INumber getCashbackAmountAuthorized() {
		return TNumbersFactory.ZERO;
	}

	@Override
	public AUTORIZATION_METHOD getAuthorizationMethod() {
		// UNKNOWN is returned because this adapter holds no information on how the cardholder was
		// verified.
		return AUTORIZATION_METHOD.UNKNOWN;
	}

	@Override
	public String getResponseCode() {
		return "";
	}

	@Override
	public String getApprovalCode() {
		return "";
	}

	@Override
	public String getAuthorizationSourceCode() {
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
	public int getBatchNumber() {
		return 0;
	}

	@Override
	public String getCardName() {
		return "";
	}

	@Override
	public int getSTAN() {
		return 0;
	}

	@Override
	public String getEMV_AID() {
		return "";
	}

	@Override
	public String getEMV_AAC() {
		return "";
	}

	@Override
	public String getEMV_ARQC() {
		return "";
	}

	@Override
	public String getEMV_TC() {
		return "";
	}

	@Override
	public String getEMV_ATC() {
		return "";
	}

	@Override
	public String getCardAcceptorIdentificationCodeMID() {
		return "";
	}

	@Override
	public String getCardAcceptorTerminalIdentification() {
		return "";
	}

}
