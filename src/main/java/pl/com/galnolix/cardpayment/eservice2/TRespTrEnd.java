/*
 * Parses a card terminal's transaction-end response into final fields and exposes it to a daily
 * report and to receipt printing. The constructor converts the date and time into one timestamp,
 * divides the amounts from minor units by 100, and reads the printing indicator as hex. Any field
 * that fails to parse gets a default value. getAsDailyReportTransaction builds a report entry, and
 * asPrintable wraps the same fields in an inner receipt view that also pulls cashier, POS and shop
 * data from an ICardPaymentEditor. Throughout, a zero terminal-currency DCC amount means no DCC; a
 * nonzero one means the parsed amount is shown as the currency amount instead.
 */
package pl.com.galnolix.cardpayment.eservice2;

import java.util.GregorianCalendar;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.cardpayment.paytel2.ETransactionResult;
import pl.com.galnolix.cardpayment.paytel2.ETransactionType;
import pl.com.galnolix.cardpayment.paytel2.PT2LoProtoException;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TRespTrEnd {

	final ETransactionType transactionType;
	public final ETransactionResult transactionResult;
	public final int transactionNumber;
	final String authorisationCode;
	final String serverMessage;
	public final String mid;
	public final String cardNumber;
	final IDateTime dateTime;
	final String cardsetName;
	final String readerUsedToReadCardData;
	public final String tid;
	final String msgNo;
	final String authorisationCodeSource;
	final INumber amount;
	final String cardHolderAuthorizationMethod;
	final String emvATC;
	final String emvTC;
	final String  emvAID;
	final int bonusPoints;
	final String disallowedGoods;
	final String transactionRefNo;
	final String pan;
	final String emvTVR;
	final String emvTSI;
	final String transacionTitle;
	final int terminalPrintingIndicator;
	final String dccTransactionCurrency;
	final String dccTerminalCurrency;
	final INumber dccTransactionAmountInTerminalCurrency;
	final String dccExchangeRate;
	final String dccText1;
	final String dccText2;
	public final INumber cashbackAmount;
	final INumber visaOfflineSpendingAmount;
	final int dccCurrencyExponent;
	final String tlvAdditionalInfo;
	/** Nazwa usługi DCC na wydrukach, np. "eService". */
	final String dccService;
	
	
	/**
	 * Parses one "trEnd" response already split into fields. Only parts[2] to parts[5] are read
	 * here, and parts[5] holds the comma-separated details. At least 6 parts and 32 details are
	 * required, or PT2LoProtoException is thrown.
	 */
	TRespTrEnd(String parts[], String dccService) throws PT2LoProtoException {
		
		this.dccService = dccService;
		if ( parts.length < 6) throw new PT2LoProtoException( "Nieprawid\u0142owy pakiet odpowiedzi \"trEnd\" przys\u0142any przez terminal");

		// A non-numeric type, result or number becomes -1 before use, so transactionNumber is -1
		// when parts[4] does not parse.
		transactionType = ETransactionType.createEnum(TTools.parseInt(parts[2], -1));
		transactionResult = ETransactionResult.createEnum(TTools.parseInt(parts[3], -1));
		transactionNumber = TTools.parseInt(parts[4], -1);
				
		// The -1 limit keeps trailing empty fields, so "a,b,," gives 4 details rather than 2;
		// without it, a response ending in empty fields could fall below the 32 required.
		String details[] = parts[5].split(",", -1);
		
		if ( details.length < 32) throw new PT2LoProtoException("Nieprawid\u0142owy pakiet odpowiedzi \"trEnd.details\" przys\u0142any przez terminal");
		
		authorisationCode = details[0];
		serverMessage = details[1];
		mid = details[2];
		cardNumber = details[3];

		IDateTime dateTimeLocal = null;
		String dateField = details[4];
		String timeField = details[5];
				
		// The date is read as four year digits, then month and day after one separator each
		// (offsets 5 and 8), and the time as hh?mm?ss. The separator characters are skipped
		// whatever they are. The built string is 17 digits: year, month, day, hour, minute, second
		// and "000". Shorter fields or an invalid date fall back to the factory's no-argument
		// date.
		if ((dateField.length() >= 10) && (timeField.length() >= 8)) {
			StringBuilder unifiedDateTime = new StringBuilder();
			// Year
			unifiedDateTime.append(dateField.substring(0, 4));
	        //Month
			unifiedDateTime.append(dateField.substring(5, 7));
			//day 
			unifiedDateTime.append(dateField.substring(8, 10));
			//hour
			unifiedDateTime.append(timeField.substring(0, 2));
			//minutes
			unifiedDateTime.append(timeField.substring(3, 5));
			//seconds
			unifiedDateTime.append(timeField.substring(6, 8));
			
			//miliseconds
			unifiedDateTime.append("000");
		
			try {
				dateTimeLocal = TDateTimeFactory.createDateTimeUnified(unifiedDateTime.toString());
			} catch (EInvalidDateTimeException e) {
				dateTimeLocal = TDateTimeFactory.createDateTime();
			}							
		} else {
			dateTimeLocal = TDateTimeFactory.createDateTime();
		}

		dateTime = dateTimeLocal;
		
		cardsetName = details[6];
		readerUsedToReadCardData = details[7];
		tid = details[8];
		msgNo = details[9];
		authorisationCodeSource = details[10];
		
		// Amounts arrive in minor units, so "12345" becomes 123.45 at scale 2. A
		// NumberFormatException leaves ZERO. The same rule applies to the DCC, cashback and
		// offline spending amounts below.
		INumber amountLocal = TNumbersFactory.ZERO;
		try {
			amountLocal = TNumbersFactory.createNumber(details[11]).divideStd(TNumbersFactory.HUNDRED, 2);
		} catch ( NumberFormatException e ) { };

		amount = amountLocal;
		cardHolderAuthorizationMethod = details[12];
		emvATC = details[13];		
		emvTC = details[14];
		emvAID = details[15];
		
		bonusPoints = TTools.parseInt(details[16], 0);
		disallowedGoods = details[17];
		transactionRefNo = details[18];
		pan = details[19];
		
		emvTVR = details[20];
		emvTSI = details[21];
		transacionTitle = details[22];
		// TerminalPrintingInd - wartosc szesnastkowa
		int localPrintingIndicator = 0;
		try {
			// The indicator is parsed as hex, so "1A" gives 26; a non-hex value leaves 0.
			localPrintingIndicator = Integer.valueOf(details[23], 16);
		} catch (NumberFormatException ex) {			
		}
		
		terminalPrintingIndicator = localPrintingIndicator;
		
		dccTransactionCurrency = details[24];
		dccTerminalCurrency = details[25];
		
		// This value staying ZERO is what the report and receipt code treat as a transaction
		// without DCC.
		INumber dccTransactionAmountInTerminalCurrencyLocal = TNumbersFactory.ZERO;
		try {
			dccTransactionAmountInTerminalCurrencyLocal = TNumbersFactory.createNumber(details[26]).divideStd(TNumbersFactory.HUNDRED, 2);
		} catch ( NumberFormatException e ) { }
		
		dccTransactionAmountInTerminalCurrency = dccTransactionAmountInTerminalCurrencyLocal;
		dccExchangeRate = details[27];
		dccText1 = details[28];
		dccText2 = details[29];
		
		INumber cashbackAmountLocal = TNumbersFactory.ZERO;
		try { 
			cashbackAmountLocal = TNumbersFactory.createNumber(details[30]).divideStd(TNumbersFactory.HUNDRED, 2);
		} catch ( NumberFormatException e ) {};
		
		cashbackAmount = cashbackAmountLocal;
		INumber spendingAmountLocal = TNumbersFactory.ZERO;
		try {
			spendingAmountLocal = TNumbersFactory.createNumber(details[31]).divideStd(TNumbersFactory.HUNDRED, 2);
		} catch ( NumberFormatException e) {};
		visaOfflineSpendingAmount = spendingAmountLocal;

		// Details 32 and 33 are optional; when they are absent, the exponent is 0 and the TLV info
		// is "".
		if (details.length > 32) {
			dccCurrencyExponent = TTools.parseInt(details[32], 0);
		} else {
			dccCurrencyExponent = 0;
		}
		
		if ( details.length > 33) {
			tlvAdditionalInfo = details[33];
		} else {
			tlvAdditionalInfo = "";
		}
		
	}
	
	public TCardPaymentDailyReportData.TDailyReportTransaction getAsDailyReportTransaction() {
		TCardPaymentDailyReportData.TDailyReportTransaction transaction = new TCardPaymentDailyReportData.TDailyReportTransaction();

		// Without DCC, the reported amount excludes cashback, which is set separately: amount
		// 150.00 with cashback 50.00 reports 100.00. With DCC, the terminal-currency amount is
		// reported and the parsed amount becomes the currency amount.
		if ( dccTransactionAmountInTerminalCurrency.isZero() ) {
			transaction.setAmount(this.amount.subtract(this.cashbackAmount) );
			transaction.setCurrencyAmount( TNumbersFactory.ZERO );
		} else {
			transaction.setAmount(this.dccTransactionAmountInTerminalCurrency);
			transaction.setCurrencyAmount( this.amount );
		}
		transaction.setCardName(this.cardsetName);
		transaction.setCardNumber(this.cardNumber);
		transaction.setCashback(this.cashbackAmount);
		transaction.setCurrencyName(this.dccTransactionCurrency);
		transaction.setDate(this.dateTime);
		transaction.setTransactionNumber(String.valueOf(this.transactionNumber));
		transaction.setAuthorizationCode(this.authorisationCode);
		transaction.setCardReadMethod(this.readerUsedToReadCardData);
		transaction.setAuthorizationMethod(this.cardHolderAuthorizationMethod);
		
		// The report type comes from the parsed transaction type; any type not listed here is
		// reported as UNKNOWN.
		switch ( transactionType ) {
		case tt01_Purchase:
		case tt03_Cashback:
			transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE);
			break;
	
		case tt06_Refund:
			transaction.setType(TCardPaymentDailyReportData.TransactionType.REFUND);
			break;
			
		case tt129_ResersalPurchase:
		case tt131_ResersalCashBack:
			transaction.setType(TCardPaymentDailyReportData.TransactionType.SALE_CANCEL);
			break;
	
		case tt134_ResersalRefund:
			transaction.setType(TCardPaymentDailyReportData.TransactionType.REFUND_CANCEL);
			break;
			
		default:
			transaction.setType(TCardPaymentDailyReportData.TransactionType.UNKNOWN);
			break;
		}

		return transaction;
	}
	
	public enum EAuthorizationMethod {
		am_PIN, am_Signature, am_NoAuthorization
	}
	
	/**
	 * The match is case-sensitive: "@" means signature, "A" means PIN, and any other code,
	 * including empty, means no authorization.
	 */
	public EAuthorizationMethod getAuthorizationMethod() {
		if ( cardHolderAuthorizationMethod.equals("@") ) {
			// A: PIN
			// @: Podpis
			
			return EAuthorizationMethod.am_Signature;
		}
		
		if ( cardHolderAuthorizationMethod.equals("A") ) {
			return EAuthorizationMethod.am_PIN;
		}
				
		return EAuthorizationMethod.am_NoAuthorization;
	}
	
	/**
	 * Reader code "B" marks contactless; the receipt's EMV getters branch on the same code and on
	 * "P".
	 */
	public boolean isContactless() {
		if ( readerUsedToReadCardData.equals("B")) return true;
		return false;
	}
	
	/**
	 * A new view is made on each call. It reads this object's final fields and calls the editor
	 * each time a POS getter runs.
	 */
	public ICardPaymentPrinter.IEFTPrintableData asPrintable(final ICardPaymentEditor editor) {
		return new TPrintable(editor);
	}
	
	private class TPrintable implements ICardPaymentPrinter.IEFTPrintableData {

		private final ICardPaymentEditor cpEditor;
		private TPrintable(ICardPaymentEditor editor ) {
			cpEditor = editor;
		}
		
		@Override
		public GregorianCalendar getDateTimeTransaction() {
			return dateTime.getCalendar();
		}

		@Override
		public GregorianCalendar getDateExpiration() {
			// Stala data waznosci
			try {
				// A fixed expiry date is given; if the factory rejects it, null is returned.
				return TDateTimeFactory.createDateTime(2000, 1, 1).getCalendar();
			} catch (EInvalidDateTimeException e) {
			}					
			return null;
		}

		@Override
		public String getDCC_CurrencyShortcut() {
			return  dccTransactionCurrency;
		}

		@Override
		public INumber getDCC_CurrencyAmount() {
			// Uses the same zero test as the report, so the currency amount is nonzero only for
			// DCC.
			if ( !dccTransactionAmountInTerminalCurrency.isZero() ) {
				return amount;
			}
			
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getDCC_ConversionRate() {
			try {
				// A rate that does not parse as a number gives ONE.
				return TNumbersFactory.createNumber(dccExchangeRate);
			} catch ( NumberFormatException e ) {};
			return TNumbersFactory.ONE;
		}

		@Override
		public String getDCC_ConversionMarkUp() {
			// The markup is the constant 3 formatted with the pattern "0.00", whatever the
			// terminal sent.
			return TNumbersFactory.createNumber("3").toStringFormatted("0.00"); 
		}
		
		@Override
		public INumber getDCC_ConversionCommision() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public String getDCC_Statement() {
			return dccText2;
		}
		
		@Override
		public INumber getCashbackAmountAuthorized() {
			return cashbackAmount;
		}

		@Override
		public String getCardName() {
			return cardsetName;
		}

		@Override
		public String getCardHolderVerificationIndicator() {
			return cardHolderAuthorizationMethod; 
		}

		@Override
		public String getCardDataInputModeIndicator() {
			return readerUsedToReadCardData; 
		}

		@Override
		public String getCardAcceptorTerminalIdentification() {
			return tid;
		}

		@Override
		public String getCardAcceptorIdentificationCodeMID() {
			return mid;
		}

		@Override
		public String getAuthorizationSourceCode() {
			return authorisationCodeSource;
		}

		@Override
		public String getApprovalCode() {
			// For example, code "123456" with source "1" gives "123456(1)".
			return authorisationCode + "(" + authorisationCodeSource + ")";
		}

		@Override
		public int getAmountTransaction() {
			if ( dccTransactionAmountInTerminalCurrency.isZero() ) {
				// Converts back to minor units with the same cashback and DCC rule as the report:
				// 150.00 minus 50.00 cashback gives 10000.
				return amount.subtract(cashbackAmount).multiply(TNumbersFactory.HUNDRED).asInt();
			}
			
			return dccTransactionAmountInTerminalCurrency.multiply(TNumbersFactory.HUNDRED).asInt();
		}

		@Override
		public AUTORIZATION_METHOD getAuthorizationMethod() {
			if ( cardHolderAuthorizationMethod.equals("@") ) {
				return AUTORIZATION_METHOD.SIGNATURE;
			}
			
			if ( cardHolderAuthorizationMethod.equals("A") ) {
				return AUTORIZATION_METHOD.PIN;
			}
			
			return AUTORIZATION_METHOD.UNKNOWN;
		}

		@Override
		public String getAuthorizationText() {
			return "";
		}

		@Override
		public int getBatchNumber() {
			return 0;
		}

		@Override
		public String getCommercialCode() {
            return "";
		}

		@Override
		public String getDCC_Service() {
			return dccService;
		}

		@Override
		public String getEMV_AAC() {
			// emvTC is shown as AAC only for reader "P" with a refused result, or reader "B" with
			// a no-connection result; otherwise "" is returned.
			if ( readerUsedToReadCardData.equals("P")) {
				if ( transactionResult == ETransactionResult.tr01_Refused ) return emvTC;
				return "";
			} else if ( readerUsedToReadCardData.equals("B")) {
				if ( transactionResult == ETransactionResult.tr02_NoConection ) return emvTC;
				return "";
			}
			return "";
		}

		@Override
		public String getEMV_AID() {
			// On contactless reads, the AID is blanked whenever TC or AAC would be printed; both
			// of those getters are evaluated to decide.
			if (readerUsedToReadCardData.equals("B")) {
				// Przy TC lub AAC nie drukujemy AID
				if ((getEMV_TC().length() > 0) || (getEMV_AAC().length() > 0)) {
					return "";
				}
			}
			return emvAID;
		}

		@Override
		public String getEMV_ARQC() {
			// ARQC is only ever shown for contactless: accepted with a non-empty authorisation
			// code, or refused.
			if (!readerUsedToReadCardData.equals("B"))  return "";
			
			if ( transactionResult == ETransactionResult.tr00_Accepted  ) {
				// Transakcja zaakceptowana z kodem autoryzacji
				if ( !authorisationCode.isEmpty()) {
					return emvTC;
				}
				return "";
				
			} else if ( transactionResult == ETransactionResult.tr01_Refused ) {
				return emvTC;
			} 
			
			return "";
		}

		@Override
		public String getEMV_TC() {
			// For contactless, TC is shown only when the transaction is accepted without an
			// authorisation code. So an accepted "B" read prints emvTC as either ARQC or TC, never
			// both.
			if ( readerUsedToReadCardData.equals("P")) {
				if ( transactionResult  == ETransactionResult.tr00_Accepted ) return emvTC;
				return "";
			} else if ( readerUsedToReadCardData.equals("B")) {
				// Transakcja zaakceptowana bez kodu autoryzacji
				if ( transactionResult  == ETransactionResult.tr00_Accepted ) { 
					if ( authorisationCode.isEmpty() ) return emvTC;
				}
				return "";
			} else {
				return "";
			}
		}

		@Override
		public String getEMV_ATC() {
			return "";
		}

		@Override
		public String getMessageReceipt() {
			return "";
		}

		@Override
		public String getPOSCashierName() {
			return cpEditor.getCashierName();
		}

		@Override
		public int getPOSNumber() {
			return cpEditor.getPOSNumber();
		}

		@Override
		public IShopInfo getPOSShopInfo() {
			return cpEditor.getShopInfo();
		}

		@Override
		public int getPOSTransactionNumber() {
			return cpEditor.getPOSTransactionNumber();
		}

		@Override
		public String getPrimaryAccountNumber_Receipt() {
			return cardNumber;
		}

		@Override
		public String getResponseCode() {
			// Prints the numeric value of the result enum, not its name.
			return String.valueOf(transactionResult.getValue());
		}

		@Override
		public int getSTAN() {
            return 0;
		}

		@Override
		public String getTransactionType() {
			// The letter follows the editor's direction, not the parsed transaction type, so a
			// refund read here still prints "S" if the editor says sale.
			switch(cpEditor.getDirection() ) {
			case CPD_Sale:
				return "S";

			case CPD_Refund:
				return "R";
				
			default:
				return "-";
			}
			
		}

		@Override
		public int getTransactionNumber() {
			return transactionNumber;
		}
		
	}

}
