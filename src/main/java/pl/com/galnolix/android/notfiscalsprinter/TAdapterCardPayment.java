/*
 * Supplies field values and section repeat counts for a card-payment receipt template, using the
 * terminal's transaction data. The print type given at construction picks the heading and decides
 * which type-specific sections appear, while EMV sections appear only when their value is
 * non-empty. Unknown field codes return @ plus the code. No field repeats, so every repeatable
 * lookup returns $ plus the code.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.util.Calendar;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

final class TAdapterCardPayment implements IDocumentPrintData {

	private final ICardPaymentPrinter.IEFTPrintableData printable;
	private final ECardPaymentPrintType type;
	private final boolean copy;


	TAdapterCardPayment(ICardPaymentPrinter.IEFTPrintableData _printable, ECardPaymentPrintType _printType, boolean _copy) {
		
		printable = _printable;
		type = _printType;
		copy = _copy;

	}

	@Override
	public String getField(String _dsCode, String _ufCode) {

		// pt_RTAP, pt_RTAS and pt_RTAN share the transaction-confirmation heading, pt_RTC, pt_RTD
		// and pt_RTE share the cancellation heading, and any other type gets the plain receipt
		// heading.
		if (_ufCode.equals("uf_Header")) {
			switch (type) {
			case pt_RTAP:
			case pt_RTAS:
			case pt_RTAN:
				return "POTWIERDZENIE TRANSAKCJI";
			case pt_RTC:
			case pt_RTD:
			case pt_RTE:
				return "POTWIERDZENIE UNIEWAŻNIENIA";
			default:
				return "POKWITOWANIE";
			}
		}

		if (_ufCode.equals("uf_Copy")) {
			return copy? "KOPIA":"ORYGINAŁ";
		}

		if (_ufCode.equals("uf_ShopName")) {
			return printable.getPOSShopInfo().getName();
		}

		if (_ufCode.equals("uf_ShopAddress1")) {
			return printable.getPOSShopInfo().getUlicaDomLokal();
		}

		if (_ufCode.equals("uf_ShopAddress2")) {
			return printable.getPOSShopInfo().getZIPCode() + ", " + printable.getPOSShopInfo().getCity();
		}

		if (_ufCode.equals("uf_DateTimeTransaction")) {
			// Prints the transaction time as yyyy-MM-dd HH:mm.
			return String.format("%1$tF %1$tR", printable.getDateTimeTransaction());
		}

		if (_ufCode.equals("uf_Tid")) {
			return printable.getCardAcceptorTerminalIdentification();
		}

		if (_ufCode.equals("uf_Mid")) {
			return printable.getCardAcceptorIdentificationCodeMID();
		}

		if (_ufCode.equals("uf_POSCashierName")) {
			return printable.getPOSCashierName();
		}

		if (_ufCode.equals("uf_POSNumber")) {
			return String.valueOf(printable.getPOSNumber());
		}

		if (_ufCode.equals("uf_POSTransactionNumber")) {
			return String.valueOf(printable.getPOSTransactionNumber());
		}

		if (_ufCode.equals("uf_TransactionNumber")) {
			return String.valueOf(printable.getTransactionNumber());
		}

		if (_ufCode.equals("uf_BatchNumber")) {
			return String.valueOf(printable.getBatchNumber());
		}

		if (_ufCode.equals("uf_CardName")) {
			return printable.getCardName();
		}

		if (_ufCode.equals("uf_CardDataInputModeIndicator")) {
			// The input-mode, authorization-source and verification indicators are printed wrapped
			// in parentheses.
			return "(" + printable.getCardDataInputModeIndicator() + ")";
		}

		if (_ufCode.equals("uf_PrimaryAccountNumber")) {
			return printable.getPrimaryAccountNumber_Receipt();
		}

		if (_ufCode.equals("uf_DateExpiration")) {
			if (String.format("%02d", printable.getDateExpiration().get(Calendar.YEAR) % 100).equals("00"))
				return "**/**";
			else
				return String.format("%1$tm/%1$ty", printable.getDateExpiration());
		}

		if (_ufCode.equals("uf_SaleRefund")) {
			// Only transaction type R is labelled as a refund; any other type is labelled as a
			// sale.
			if (printable.getTransactionType().equals("R"))
				return "ZWROT:";
			else
				return "SPRZEDAŻ:";
		}

		if (_ufCode.equals("uf_AmountTransaction")) {
		
			// The amount arrives in hundredths and is divided by 100 to two decimals, e.g. 12345
			// prints as 123.45 zł.
			return TNumbersFactory.createNumber(printable.getAmountTransaction())
									.divideStd(TNumbersFactory.createNumber(100), 2).toStringFormatted("0.00") + " zł";
		}

		if (_ufCode.equals("uf_ApprovalCode")) {
			return printable.getApprovalCode();
		}

		if (_ufCode.equals("uf_AuthorizationSourceCode")) {
			return "(" + printable.getAuthorizationSourceCode() + ")";
		}

		if (_ufCode.equals("uf_CardHolderVerificationIndicator")) {
			return "(" + printable.getCardHolderVerificationIndicator() + ")";
		}

		if (_ufCode.equals("uf_STAN")) {
			// A STAN of -1 prints as an empty string.
			return printable.getSTAN() == -1? "" : String.valueOf(printable.getSTAN());
		}

		if (_ufCode.equals("uf_MessageReceipt")) {
			return printable.getMessageReceipt();
		}

		if (_ufCode.equals("uf_ResponseCode")) {
			return printable.getResponseCode();
		}

		if (_ufCode.equals("uf_EMV_AID")) {
			return printable.getEMV_AID();
		}

		if (_ufCode.equals("uf_EMV_TC")) {
			return printable.getEMV_TC();
		}

		if (_ufCode.equals("uf_EMV_AAC")) {
			return printable.getEMV_AAC();
		}

		if (_ufCode.equals("uf_EMV_ARQC")) {
			return printable.getEMV_ARQC();
		}

		return "@" + _ufCode;
	}

	@Override
	public String getFieldRepeatable(String _dsCode, int _rowIdx, int _colIdx, String _ufCode) {
		return "$" + _ufCode;
	}

	@Override
	public int getSectionRepetitionY(String _dsCode) {

		// Bitmaps and header always print once. The switch then admits only the sections of the
		// current print type, e.g. pt_RTAS shows the signature approval section where pt_RTAP
		// shows the PIN approval one.
		if (_dsCode.equals("ds_Bitmaps"))
			return 1;
		if (_dsCode.equals("ds_Header"))
			return 1;

		switch (type) {
		case pt_RTAP:
			if (_dsCode.equals("ds_CardInfo"))
				return 1;
			if (_dsCode.equals("ds_SaleRefund"))
				return 1;
			if (_dsCode.equals("ds_PinApproval"))
				return 1;
			if (_dsCode.equals("ds_Authoriz"))
				return 1;
			break;
		case pt_RTAS:
			if (_dsCode.equals("ds_CardInfo"))
				return 1;
			if (_dsCode.equals("ds_SaleRefund"))
				return 1;
			if (_dsCode.equals("ds_SignatureApproval"))
				return 1;
			if (_dsCode.equals("ds_Authoriz"))
				return 1;
			break;	
		case pt_RTAN:
			if (_dsCode.equals("ds_CardInfo"))
				return 1;
			if (_dsCode.equals("ds_SaleRefund"))
				return 1;
			if (_dsCode.equals("ds_NoApproval"))
				return 1;
			if (_dsCode.equals("ds_Authoriz"))
				return 1;
			break;
		case pt_RTC:
			if (_dsCode.equals("ds_CardInfo"))
				return 1;
			if (_dsCode.equals("ds_SaleRefund"))
				return 1;
			if (_dsCode.equals("ds_RTC"))
				return 1;
			break;
		case pt_RTD:
			if (_dsCode.equals("ds_RTD"))
				return 1;
			break;
		case pt_RTE:
			if (_dsCode.equals("ds_RTE"))
				return 1;
			break;
		default:
			break;
		}

		// An EMV section with an empty value falls through the remaining checks and ends at 0,
		// which hides it.
		if (_dsCode.equals("ds_EMV_AID"))
			if (printable.getEMV_AID().length() != 0)
				return 1;
		if (_dsCode.equals("ds_EMV_TC"))
			if (printable.getEMV_TC().length() != 0)
				return 1;
		if (_dsCode.equals("ds_EMV_AAC"))
			if (printable.getEMV_AAC().length() != 0)
				return 1;
		if (_dsCode.equals("ds_EMV_ARQC"))
			if (printable.getEMV_ARQC().length() != 0)
				return 1;

		if (_dsCode.equals("ds_Thanks"))
			return 1;
		
		// Unlike the bill adapter, any section not matched above is hidden.
		return 0;
	}
	
	@Override
	public boolean isSubsectionVisible(String _dsCode) {
		return true;
	}

	@Override
	public Object getImage(String _dsCode, String _ufCode) {
		return null;
	}

	@Override
	public int getSectionRepetitionX(String _dsCode) {
		return 1;
	}

	/**
	 * Selects the heading text and the type-specific sections that are printed.
	 */
	enum ECardPaymentPrintType 
	{
		pt_RTAS,
		pt_RTAP,
		pt_RTAN,
		pt_RTC,
		pt_RTD,
		pt_RTE;
	};

}
