/*
 * Converts remote fiscal printer calls to and from UDR structures. createUdr starts a request
 * holding the command name. The converters in the parameter section build the pieces a caller
 * places under "Params", and they turn null inputs into empty tables or neutral values. For the
 * reply, isResultOK checks "Result", and generateException turns a failed reply into an
 * EFiscalPrinterException. fpStatusFromUdr reads a "Return" structure into a status object that
 * records which values were present. All members are static and keep no state between calls.
 */
package pl.com.galnolix.fiscalprinter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPWorkMode;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCashInOutByExtType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCurrencyPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCustomShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPStatus;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTotalizer;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Polecenia zdalnej drukarki fiskalnej w postaci struktur UDR.
 * <p>
 * Polecenie: pole "Command" (nazwa FPCommandType) i, dla poleceń z parametrami, struktura "Params"
 * dokładana przez wywołującego. Odpowiedź: pole "Result" (true - wykonano), przy błędzie pola
 * "ErrorMessage", "ErrorType" (nazwa FPErrorType) i "ErrorCode", przy wyniku struktura "Return".
 */
class TRemoteFPWorker {

	/**
	 * Polecenia przesyłane do drukarki po stronie serwera, po jednym na operację IFiscalPrinter.
	 */
	public enum FPCommandType {
		/**
		 * createUdr sends the constant's name(), so the receiving side must know the same names,
		 * and renaming a constant changes what goes over the wire.
		 */
		beginFiscalReceipt,
		cancelReceipt,
		cashIn,
		cashOut,
		displayMessage,
		endFiscalReceipt,
		getDeviceDateTime,
		getMaxLinesCount,
		getPrinterStatus,
		getRecItemRoundupMethod,
		initialize,
		isCashCalculated,
		isDepositAsOnlyItemAllowed,
		isDepositInFirstLineAllowed,
		isDepositReturnedInFirstLineAllowed,
		isInTransaction,
		isPackageFractionalQuantityAllowed,
		isZeroTotalizersAllowed,
		openDrawer,
		operatorLogOff,
		operatorLogOn,
		paperFeed,
		printCustomReport,
		printDailyReport,
		printKitchenDoc,
		printOrderNumber,
		printPeriodicReport,
		printPreliminaryBill,
		printRTAN,
		printRTAP,
		printRTAS,
		printRTC,
		printRTD,
		printRTE,
		printRecItem,
		printRecPackage,
		printSubTotal,
		printTotalCash,
		stornoRecItem,
		stornoRecPackage
	}

	/**
	 * These field names are shared with the receiving side; changing one breaks the exchange in
	 * both directions.
	 */
	static final String FIELD_COMMAND = "Command";
	static final String FIELD_RESULT = "Result";
	static final String FIELD_RETURN = "Return";
	static final String FIELD_ERROR_MESSAGE = "ErrorMessage";
	static final String FIELD_ERROR_TYPE = "ErrorType";
	static final String FIELD_ERROR_CODE = "ErrorCode";

	/**
	 * The private constructor prevents instances; the class is used only through its static
	 * helpers.
	 */
	private TRemoteFPWorker() {
	}

	/**
	 * Tworzy strukturę polecenia danego typu.
	 */
	static TBasicUdrStruct createUdr(FPCommandType aCommandType) throws EFiscalPrinterConfigException {
		// A null type is rejected here as a configuration error rather than failing on name()
		// below.
		if (aCommandType == null) {
			throw new EFiscalPrinterConfigException(Messages.getInstance().getString("TRemoteFPWorker.Nieokreslony_typ_polecenia"));
		}
		TBasicUdrStruct command = new TBasicUdrStruct();
		// The enum name is the wire form, e.g. FPCommandType.cashIn is sent as "cashIn".
		command.addStringValue(FIELD_COMMAND, aCommandType.name());
		return command;
	}

	/**
	 * Czy odpowiedź mówi o wykonaniu polecenia. Odpowiedź bez pola "Result" nie jest poprawna.
	 */
	static boolean isResultOK(UdrStruct aReceived) {
		// A null reply or one without "Result" counts as failure, not success.
		if (aReceived == null || !aReceived.hasField(FIELD_RESULT)) {
			return false;
		}
		try {
			// Boolean.TRUE.equals also turns a null field value into false, and an unreadable
			// field likewise yields false.
			return Boolean.TRUE.equals(aReceived.getFieldBooleanValue(FIELD_RESULT));
		} catch (UdrException e) {
			return false;
		}
	}

	/**
	 * Zgłasza błąd opisany w odpowiedzi drukarki.
	 */
	static void generateException(UdrStruct aReceived) throws EFiscalPrinterException {
		// These defaults apply when the reply is null or lacks a field: no message,
		// OPERATION_NOT_POSSIBLE and code 0.
		String message = null;
		FPErrorType type = FPErrorType.OPERATION_NOT_POSSIBLE;
		int code = 0;
		if (aReceived != null) {
			// The fields are read in the order message, type, code, and an exception ends reading
			// at that point. For example, an unknown ErrorType keeps the message already read but
			// leaves the type and code at their defaults, even if ErrorCode is present.
			try {
				if (aReceived.hasField(FIELD_ERROR_MESSAGE)) {
					message = aReceived.getFieldStringValue(FIELD_ERROR_MESSAGE);
				}
				if (aReceived.hasField(FIELD_ERROR_TYPE)) {
					// valueOf needs the exact, case-sensitive name of an FPErrorType constant,
					// otherwise it throws IllegalArgumentException, which is caught below.
					type = FPErrorType.valueOf(aReceived.getFieldStringValue(FIELD_ERROR_TYPE));
				}
				if (aReceived.hasField(FIELD_ERROR_CODE)) {
					// If the integer value is null, intValue throws NullPointerException, which
					// the RuntimeException branch catches, so the code stays 0.
					code = aReceived.getFieldIntegerValue(FIELD_ERROR_CODE).intValue();
				}
			} catch (UdrException e) {
				// the fields read so far are kept
			} catch (RuntimeException e) {
				// unknown error type or empty code: the defaults are kept
			}
		}
		// An absent or empty message is replaced by the localized "invalid remote printer reply"
		// text, so the exception always carries some message.
		if (message == null || message.length() == 0) {
			message = Messages.getInstance().getString("TRemoteFPWorker.Nieprawidlowa_odpowiedz_drukarki_zdalnej");
		}
		// The method never returns normally; the same message goes into both the exception and its
		// TFPErrorDescription.
		throw new EFiscalPrinterException(message, new TFPErrorDescription(type, code, message));
	}

	// ------------------------------------------------------------------------------------------
	// Parametry poleceń
	// ------------------------------------------------------------------------------------------

	/**
	 * Rabat: "Type" (0 - brak, 1 - procentowy, 2 - kwotowy, jak w TFPDiscount), "Value", "Name".
	 * Brak rabatu (null) przesyłany jest jako rabat typu 0.
	 */
	static TBasicUdrStruct fpDiscount2Udr(IFPDiscount aDiscount) {
		// A null discount is sent as type 0 with value zero and an empty name, so the receiver
		// always finds all three fields.
		TBasicUdrStruct udr = new TBasicUdrStruct();
		if (aDiscount == null) {
			udr.addIntegerValue("Type", Integer.valueOf(0));
			udr.addBigDecimalValue("Value", BigDecimal.ZERO);
			udr.addStringValue("Name", "");
		} else {
			// The type number comes from TFPDiscount.discountType2Int. The value is read without
			// the null-tolerant helper, so a discount with a null value throws
			// NullPointerException here.
			udr.addIntegerValue("Type", Integer.valueOf(TFPDiscount.discountType2Int(aDiscount.getType())));
			udr.addBigDecimalValue("Value", aDiscount.getValue().asBigDecimal());
			udr.addStringValue("Name", aDiscount.getName());
		}
		return udr;
	}

	/**
	 * The VAT rate must not be null. The single letter is sent as a one-character string, e.g. 'A'
	 * becomes "A".
	 */
	static TBasicUdrStruct fpVatRate2Udr(IFPVatRate aVatRate) {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("Letter", String.valueOf(aVatRate.getLetter()));
		udr.addBigDecimalValue("Value", aVatRate.getValue().asBigDecimal());
		udr.addBooleanValue("IsTaxFree", Boolean.valueOf(aVatRate.isTaxFree()));
		return udr;
	}

	/**
	 * Tabela płatności; wiersz w postaci czytanej przez TFPCustomShiftReportDef.TFPPayment.
	 */
	static UdrTable fpPayment2UdrTab(IFPPayment[] aPayments) throws UdrException {
		// A null array gives an empty table, so the receiver always gets a table.
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		if (aPayments != null) {
			for (IFPPayment payment : aPayments) {
				table.addElement(fpPayment2Udr(payment));
			}
		}
		return table;
	}

	/**
	 * Amounts go through big(), so a null amount is sent as a null value rather than zero.
	 */
	private static TBasicUdrStruct fpPayment2Udr(IFPPayment aPayment) throws UdrException {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("CurrencyCode", aPayment.getCurrencyCode());
		udr.addBigDecimalValue("CurrencyRate", big(aPayment.getCurrencyRate()));
		udr.addBooleanValue("IsDefaultCurrency", Boolean.valueOf(aPayment.isDefaultCurrency()));
		udr.addBigDecimalValue("Cash", big(aPayment.getCash()));
		udr.addBigDecimalValue("CashInCurrency", big(aPayment.getCashInCurrency()));
		udr.addBigDecimalValue("MoneyTransfer", big(aPayment.getMoneyTransfer()));
		udr.addBigDecimalValue("MoneyTransferInCurrency", big(aPayment.getMoneyTransferInCurrency()));
		udr.addBigDecimalValue("Card", big(aPayment.getCard()));
		udr.addBigDecimalValue("CardInCurrency", big(aPayment.getCardInCurrency()));
		udr.addStringValue("CardCode", aPayment.getCardCode());
		udr.addBigDecimalValue("Check", big(aPayment.getCheck()));
		udr.addBigDecimalValue("CheckInCurrency", big(aPayment.getCheckInCurrency()));
		udr.addStringValue("CheckNumber", aPayment.getCheckNumber());
		udr.addBigDecimalValue("Credit", big(aPayment.getCredit()));
		udr.addBigDecimalValue("CreditInCurrency", big(aPayment.getCreditInCurrency()));
		udr.addStringValue("CreditCardCode", aPayment.getCreditCardCode());
		udr.addBigDecimalValue("Coupon", big(aPayment.getCoupon()));
		udr.addBigDecimalValue("CouponInCurrency", big(aPayment.getCouponInCurrency()));
		udr.addBigDecimalValue("Residual", big(aPayment.getResidual()));
		udr.addBigDecimalValue("ResidualInCurrency", big(aPayment.getResidualInCurrency()));
		udr.addBigDecimalValue("Total", big(aPayment.getTotal()));
		udr.addBigDecimalValue("TotalInCurrency", big(aPayment.getTotalInCurrency()));
		udr.addBigDecimalValue("Change", big(aPayment.getChange()));
		udr.addBigDecimalValue("ChangeInCurrency", big(aPayment.getChangeInCurrency()));
		// The description tables are added only when present, so an absent field means no
		// descriptions.
		if (aPayment.getCouponDescription() != null) {
			udr.addTableValue("ExtCouponDescTab", extPaymentDesc2UdrTab(aPayment.getCouponDescription()));
		}
		if (aPayment.getCardDescription() != null) {
			udr.addTableValue("ExtCardDescTab", extPaymentDesc2UdrTab(aPayment.getCardDescription()));
		}
		return udr;
	}

	/**
	 * Callers pass this array only after checking it for null.
	 */
	private static UdrTable extPaymentDesc2UdrTab(IFPExtPaymentDescription[] aDescriptions) throws UdrException {
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		for (IFPExtPaymentDescription desc : aDescriptions) {
			TBasicUdrStruct udr = new TBasicUdrStruct();
			udr.addStringValue("Name", desc.getName());
			udr.addBigDecimalValue("Value", big(desc.getValue()));
			udr.addBigDecimalValue("ValueInCurrency", big(desc.getValueInCurrency()));
			table.addElement(udr);
		}
		return table;
	}

	/**
	 * Tabela płatności walutowych wpłaty/wypłaty.
	 */
	static UdrTable fpCurrPayment2UdrTab(IFPCurrencyPayment[] aPayments) throws UdrException {
		// A null array gives an empty table; each element must be non-null, because its getters
		// are called directly.
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		if (aPayments != null) {
			for (IFPCurrencyPayment payment : aPayments) {
				TBasicUdrStruct udr = new TBasicUdrStruct();
				udr.addStringValue("Name", payment.getName());
				udr.addStringValue("NameAbbrev", payment.getNameAbbrev());
				udr.addStringValue("Code", payment.getCode());
				udr.addBooleanValue("IsDefault", Boolean.valueOf(payment.isDefault()));
				udr.addBigDecimalValue("Value", big(payment.getValue()));
				udr.addBigDecimalValue("Rate", big(payment.getRate()));
				udr.addBigDecimalValue("ValueInDefaultCurrency", big(payment.getValueInDefaultCurrency()));
				table.addElement(udr);
			}
		}
		return table;
	}

	/**
	 * Tabela dodatkowych informacji transakcji: "Type" (nazwa FPTransactionExtInfoType), "Info" i
	 * znaczniki formatowania.
	 */
	static UdrTable fpTransactionExtInfo2UdrTab(IFPTransactionExtInfo[] aExtInfo) throws UdrException {
		// A null array gives an empty table.
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		if (aExtInfo != null) {
			for (IFPTransactionExtInfo info : aExtInfo) {
				TBasicUdrStruct udr = new TBasicUdrStruct();
				// The type travels as its enum constant name, so each info must have a non-null
				// type.
				udr.addStringValue("Type", info.getType().name());
				udr.addStringValue("Info", info.getInfo());
				udr.addBooleanValue("IsInfoBold", Boolean.valueOf(info.isInfoBold()));
				udr.addBooleanValue("IsInfoCenter", Boolean.valueOf(info.isInfoCenter()));
				udr.addBooleanValue("IsInfoInwers", Boolean.valueOf(info.isInfoInwers()));
				table.addElement(udr);
			}
		}
		return table;
	}

	/**
	 * Raport zmiany; pola w postaci czytanej przez TFPCustomShiftReportDef, a operator i czas zmiany
	 * w polach Operator*, ShiftBeginTime i ShiftEndTime.
	 */
	static TBasicUdrStruct fpShiftReport2Udr(IFPCustomShiftReportDef aDef) throws UdrException {
		// The operator and the shift times are optional and their fields are left out when null;
		// the totals are always written.
		TBasicUdrStruct udr = new TBasicUdrStruct();
		IFPOperator operator = aDef.getOperator();
		if (operator != null) {
			udr.addStringValue("OperatorName", operator.getName());
			udr.addStringValue("OperatorFirstName", operator.getFirstName());
			udr.addStringValue("OperatorFamilyName", operator.getFamilyName());
		}
		if (aDef.getShiftBeginTime() != null) {
			// Only the instant from GregorianCalendar.getTime() is sent, not the calendar's time
			// zone.
			udr.addDateValue("ShiftBeginTime", aDef.getShiftBeginTime().getTime());
		}
		if (aDef.getShiftEndTime() != null) {
			udr.addDateValue("ShiftEndTime", aDef.getShiftEndTime().getTime());
		}
		udr.addStringValue("ECRNumber", aDef.getECRNumber());
		udr.addBigDecimalValue("TotalIncome", big(aDef.getTotalIncome()));
		udr.addBigDecimalValue("TotalOutcome", big(aDef.getTotalOutcome()));
		udr.addBigDecimalValue("TotalCashIn", big(aDef.getTotalCashIn()));
		udr.addBigDecimalValue("TotalCashOut", big(aDef.getTotalCashOut()));
		udr.addBigDecimalValue("TotalCashInForBill", big(aDef.getTotalCashInForBill()));
		udr.addBigDecimalValue("TotalChange", big(aDef.getTotalChange()));
		udr.addBigDecimalValue("TotalCash", big(aDef.getTotalCash()));
		// Counts are written as Integer values, while money totals go through big() and may be
		// null.
		udr.addIntegerValue("TotalReceiptCount", Integer.valueOf(aDef.getTotalReceiptCount()));
		udr.addIntegerValue("TotalCanceledReceiptCount", Integer.valueOf(aDef.getTotalCanceledReceiptCount()));
		udr.addIntegerValue("TotalStornoCount", Integer.valueOf(aDef.getTotalStornoCount()));
		udr.addBigDecimalValue("TotalDeposit", big(aDef.getTotalDeposit()));
		udr.addBigDecimalValue("TotalDepositReturned", big(aDef.getTotalDepositReturned()));
		udr.addBigDecimalValue("TotalPrepaid", big(aDef.getTotalPrepaid()));
		udr.addIntegerValue("TotalPrepaidCount", Integer.valueOf(aDef.getTotalPrepaidCount()));
		udr.addBigDecimalValue("TotalBill", big(aDef.getTotalBill()));
		udr.addBigDecimalValue("TotalSale", big(aDef.getTotalSale()));
		udr.addBigDecimalValue("TotalDiscount", big(aDef.getTotalDiscount()));
		udr.addBigDecimalValue("TotalPercentDiscount", big(aDef.getTotalPercentDiscount()));
		udr.addBigDecimalValue("TotalValueDiscount", big(aDef.getTotalValueDiscount()));
		udr.addIntegerValue("TotalBillCount", Integer.valueOf(aDef.getTotalBillCount()));
		// PaymentInfo is always added, as an empty table when the array is null. The two
		// cash-by-type tables below are added only when present.
		udr.addTableValue("PaymentInfo", fpPayment2UdrTab(aDef.getPaymentInfo()));
		if (aDef.getCashInByExtType() != null) {
			udr.addTableValue("CashInByExtType", cashInOutByExtType2UdrTab(aDef.getCashInByExtType()));
		}
		if (aDef.getCashOutByExtType() != null) {
			udr.addTableValue("CashOutByExtType", cashInOutByExtType2UdrTab(aDef.getCashOutByExtType()));
		}
		return udr;
	}

	/**
	 * Callers check the array for null before calling; each row carries the ext type, the count
	 * and the value.
	 */
	private static UdrTable cashInOutByExtType2UdrTab(IFPCashInOutByExtType[] aCashInOut) throws UdrException {
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		for (IFPCashInOutByExtType cash : aCashInOut) {
			TBasicUdrStruct udr = new TBasicUdrStruct();
			udr.addIntegerValue("ExtType", Integer.valueOf(cash.getExtType()));
			udr.addIntegerValue("Count", Integer.valueOf(cash.getCount()));
			udr.addBigDecimalValue("Value", big(cash.getValue()));
			table.addElement(udr);
		}
		return table;
	}

	/**
	 * Dane wydruku transakcji kartą płatniczą: każda wartość pod nazwą swojego gettera, bez
	 * przedrostka "get", oraz "IsClientCopyRequired".
	 */
	static TBasicUdrStruct eftPrintableData2Udr(ICardPaymentPrinter.IEFTPrintableData aData, boolean aIsClientCopyRequired) {
		// IsClientCopyRequired is written first. The other values follow under their getter names
		// without the "get" prefix.
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addBooleanValue("IsClientCopyRequired", Boolean.valueOf(aIsClientCopyRequired));
		udr.addStringValue("TransactionType", aData.getTransactionType());
		// Integer getters are boxed, and dates and amounts pass through the null-tolerant helpers.
		udr.addIntegerValue("AmountTransaction", Integer.valueOf(aData.getAmountTransaction()));
		udr.addStringValue("AuthorizationSourceCode", aData.getAuthorizationSourceCode());
		udr.addStringValue("AuthorizationText", aData.getAuthorizationText());
		udr.addStringValue("PrimaryAccountNumber_Receipt", aData.getPrimaryAccountNumber_Receipt());
		udr.addIntegerValue("STAN", Integer.valueOf(aData.getSTAN()));
		udr.addDateValue("DateExpiration", date(aData.getDateExpiration()));
		udr.addStringValue("CardName", aData.getCardName());
		udr.addStringValue("CardAcceptorTerminalIdentification", aData.getCardAcceptorTerminalIdentification());
		udr.addStringValue("CardAcceptorIdentificationCodeMID", aData.getCardAcceptorIdentificationCodeMID());
		udr.addDateValue("DateTimeTransaction", date(aData.getDateTimeTransaction()));
		udr.addStringValue("EMV_AID", aData.getEMV_AID());
		udr.addStringValue("EMV_ATC", aData.getEMV_ATC());
		udr.addStringValue("EMV_TC", aData.getEMV_TC());
		udr.addStringValue("EMV_ARQC", aData.getEMV_ARQC());
		udr.addStringValue("EMV_AAC", aData.getEMV_AAC());
		udr.addIntegerValue("TransactionNumber", Integer.valueOf(aData.getTransactionNumber()));
		udr.addStringValue("ResponseCode", aData.getResponseCode());
		udr.addStringValue("ApprovalCode", aData.getApprovalCode());
		udr.addIntegerValue("BatchNumber", Integer.valueOf(aData.getBatchNumber()));
		udr.addBigDecimalValue("CashbackAmountAuthorized", big(aData.getCashbackAmountAuthorized()));
		udr.addStringValue("CommercialCode", aData.getCommercialCode());
		// The authorization method travels as its enum constant name and is omitted when null.
		if (aData.getAuthorizationMethod() != null) {
			udr.addStringValue("AuthorizationMethod", aData.getAuthorizationMethod().name());
		}
		udr.addStringValue("CardDataInputModeIndicator", aData.getCardDataInputModeIndicator());
		udr.addStringValue("CardHolderVerificationIndicator", aData.getCardHolderVerificationIndicator());
		udr.addStringValue("MessageReceipt", aData.getMessageReceipt());
		udr.addStringValue("POSCashierName", aData.getPOSCashierName());
		if (aData.getPOSShopInfo() != null) {
			// The shop info brings its own UDR form and is nested only when present.
			udr.addStructValue("POSShopInfo", aData.getPOSShopInfo().asUdr());
		}
		udr.addIntegerValue("POSNumber", Integer.valueOf(aData.getPOSNumber()));
		udr.addIntegerValue("POSTransactionNumber", Integer.valueOf(aData.getPOSTransactionNumber()));
		udr.addBigDecimalValue("DCC_ConversionRate", big(aData.getDCC_ConversionRate()));
		udr.addBigDecimalValue("DCC_CurrencyAmount", big(aData.getDCC_CurrencyAmount()));
		udr.addStringValue("DCC_CurrencyShortcut", aData.getDCC_CurrencyShortcut());
		udr.addBigDecimalValue("DCC_ConversionCommision", big(aData.getDCC_ConversionCommision()));
		udr.addStringValue("DCC_ConversionMarkUp", aData.getDCC_ConversionMarkUp());
		udr.addStringValue("DCC_Service", aData.getDCC_Service());
		udr.addStringValue("DCC_Statement", aData.getDCC_Statement());
		return udr;
	}

	/**
	 * Zamówienie kuchenne przesyłane jest w postaci własnej struktury dokumentu (IDocDisplay.toUdr).
	 */
	static UdrStruct kitchenDocPrintableData2Udr(IDocDisplay aDocDisplay) throws UdrException {
		// The document builds its own structure; no further conversion happens here.
		return aDocDisplay.toUdr();
	}

	/**
	 * All three methods produce the same table through fpReceiptItems2UdrTab; only the method name
	 * differs.
	 */
	static UdrTable fpRecItems2UdrTab(ArrayList<IFPReceiptItem> aItems) throws UdrException {
		return fpReceiptItems2UdrTab(aItems);
	}

	static UdrTable fpRecPackagesSold2UdrTab(ArrayList<IFPReceiptItem> aItems) throws UdrException {
		return fpReceiptItems2UdrTab(aItems);
	}

	static UdrTable fpRecPackagesReturned2UdrTab(ArrayList<IFPReceiptItem> aItems) throws UdrException {
		return fpReceiptItems2UdrTab(aItems);
	}

	/**
	 * Pozycje rachunku: "Name", "UnitName", "Price", "Amount", "VatRate" i "Discount".
	 */
	private static UdrTable fpReceiptItems2UdrTab(ArrayList<IFPReceiptItem> aItems) throws UdrException {
		// A null list gives an empty table; each row holds name, unit, price, amount, an optional
		// VAT rate and a discount.
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		if (aItems != null) {
			for (IFPReceiptItem item : aItems) {
				TBasicUdrStruct udr = new TBasicUdrStruct();
				udr.addStringValue("Name", item.getName());
				udr.addStringValue("UnitName", item.getUnitName());
				udr.addBigDecimalValue("Price", big(item.getPrice()));
				udr.addBigDecimalValue("Amount", big(item.getAmount()));
				// The VAT rate is omitted when null, because fpVatRate2Udr does not accept null.
				if (item.getVatRate() != null) {
					udr.addStructValue("VatRate", fpVatRate2Udr(item.getVatRate()));
				}
				// Discount is always present; a missing discount is encoded as type 0 by
				// fpDiscount2Udr.
				udr.addStructValue("Discount", fpDiscount2Udr(item.getDiscount()));
				table.addElement(udr);
			}
		}
		return table;
	}

	/**
	 * Tabela VAT rachunku: "Rate", "Value" i "Brutto".
	 */
	static UdrTable fpRecVat2UdrTab(ArrayList<IFPVatRecord> aVatRecords) throws UdrException {
		// A null list gives an empty table.
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		if (aVatRecords != null) {
			for (IFPVatRecord vat : aVatRecords) {
				TBasicUdrStruct udr = new TBasicUdrStruct();
				// Unlike the receipt items, the rate is not checked here, so each VAT record must
				// have a non-null rate.
				udr.addStructValue("Rate", fpVatRate2Udr(vat.getRate()));
				udr.addBigDecimalValue("Value", big(vat.getValue()));
				udr.addBigDecimalValue("Brutto", big(vat.getBrutto()));
				table.addElement(udr);
			}
		}
		return table;
	}

	// ------------------------------------------------------------------------------------------
	// Wyniki poleceń
	// ------------------------------------------------------------------------------------------

	/**
	 * Status drukarki ze struktury "Return". Wartość, której pola brak, nie została odczytana:
	 * jej znacznik isX() jest wtedy false.
	 */
	static IFPStatus fpStatusFromUdr(UdrStruct aReturn) throws UdrException {
		// The status starts with defaults, and each value is read only when its field exists,
		// which also sets its flag. For example, a reply with only "Cash" = 12.50 gives isCash()
		// true and getCash() 12.50, while isReceiptCount() is false and getReceiptCount() is 0.
		TFPStatusFromUdr status = new TFPStatusFromUdr();
		// The version info counts as present if either field exists, and the missing one becomes
		// "".
		if (aReturn.hasField("DeviceType") || aReturn.hasField("FirmwareVersion")) {
			status.versionInfo = true;
			status.deviceType = stringOrEmpty(aReturn, "DeviceType");
			status.firmwareVersion = stringOrEmpty(aReturn, "FirmwareVersion");
		}
		if (aReturn.hasField("Cash")) {
			status.cashSet = true;
			// Read errors propagate as UdrException; no field is skipped silently once hasField
			// reports it.
			status.cash = TNumbersFactory.createNumber(aReturn.getFieldBigDecimalValue("Cash"));
		}
		if (aReturn.hasField("InvoiceCount")) {
			status.invoiceCountSet = true;
			status.invoiceCount = aReturn.getFieldIntegerValue("InvoiceCount").intValue();
		}
		if (aReturn.hasField("PrintsCount")) {
			status.printsCountSet = true;
			status.printsCount = aReturn.getFieldIntegerValue("PrintsCount").intValue();
		}
		if (aReturn.hasField("RAMClearCount")) {
			status.ramClearCountSet = true;
			status.ramClearCount = aReturn.getFieldIntegerValue("RAMClearCount").intValue();
		}
		if (aReturn.hasField("ReceiptCount")) {
			status.receiptCountSet = true;
			status.receiptCount = aReturn.getFieldIntegerValue("ReceiptCount").intValue();
		}
		if (aReturn.hasField("ReportCount")) {
			status.reportCountSet = true;
			status.reportCount = aReturn.getFieldIntegerValue("ReportCount").intValue();
		}
		if (aReturn.hasField("Totalizers")) {
			status.totalizersSet = true;
			status.totalizers = totalizersFromUdr(aReturn.getFieldTableValue("Totalizers"));
		}
		if (aReturn.hasField("TotalizersFV")) {
			status.totalizersFVSet = true;
			status.totalizersFV = totalizersFromUdr(aReturn.getFieldTableValue("TotalizersFV"));
		}
		if (aReturn.hasField("UniqueNumber")) {
			status.uniqueNumberSet = true;
			status.uniqueNumber = aReturn.getFieldStringValue("UniqueNumber");
		}
		if (aReturn.hasField("WorkMode")) {
			status.workModeSet = true;
			// valueOf throws IllegalArgumentException on a name unknown to FPWorkMode; nothing
			// here catches it.
			status.workMode = FPWorkMode.valueOf(aReturn.getFieldStringValue("WorkMode"));
		}
		return status;
	}

	/**
	 * Liczniki w wierszach "TotalBrutto", "TotalVat", "VatRateValue" i "IsTaxFree".
	 */
	private static IFPTotalizer[] totalizersFromUdr(UdrTable aTable) throws UdrException {
		// The array has one entry per table row. Each row must be a structure with all four
		// fields; a null IsTaxFree counts as false.
		IFPTotalizer[] result = new IFPTotalizer[aTable.getCount()];
		for (int i = 0; i < result.length; i++) {
			UdrStruct row = (UdrStruct) aTable.getValue(i);
			result[i] = new TTotalizer(row.getFieldBigDecimalValue("TotalBrutto"),
					row.getFieldBigDecimalValue("TotalVat"),
					row.getFieldBigDecimalValue("VatRateValue"),
					Boolean.TRUE.equals(row.getFieldBooleanValue("IsTaxFree")));
		}
		return result;
	}

	/**
	 * Returns "" both for an absent field and for a null value, so the version strings are never
	 * null.
	 */
	private static String stringOrEmpty(UdrStruct aUdr, String aField) throws UdrException {
		if (!aUdr.hasField(aField)) {
			return "";
		}
		String value = aUdr.getFieldStringValue(aField);
		return value == null ? "" : value;
	}

	/**
	 * Keeps null as null, so absent amounts are sent as null fields instead of zero.
	 */
	private static BigDecimal big(INumber aNumber) {
		return aNumber == null ? null : aNumber.asBigDecimal();
	}

	/**
	 * Keeps null as null; otherwise only the calendar's instant is kept.
	 */
	private static java.util.Date date(GregorianCalendar aCalendar) {
		return aCalendar == null ? null : aCalendar.getTime();
	}

	/**
	 * Status odczytany z odpowiedzi drukarki zdalnej.
	 */
	private static class TFPStatusFromUdr implements IFPStatus {
		/**
		 * The fields are filled only by fpStatusFromUdr. Each flag pairs with the value after it
		 * and tells whether that value came from the reply.
		 */
		boolean versionInfo = false;
		String deviceType = "";
		String firmwareVersion = "";
		boolean cashSet = false;
		INumber cash = TNumbersFactory.ZERO;
		boolean invoiceCountSet = false;
		int invoiceCount = 0;
		boolean printsCountSet = false;
		int printsCount = 0;
		boolean ramClearCountSet = false;
		int ramClearCount = 0;
		boolean receiptCountSet = false;
		int receiptCount = 0;
		boolean reportCountSet = false;
		int reportCount = 0;
		boolean totalizersSet = false;
		IFPTotalizer[] totalizers = new IFPTotalizer[0];
		boolean totalizersFVSet = false;
		IFPTotalizer[] totalizersFV = new IFPTotalizer[0];
		boolean uniqueNumberSet = false;
		String uniqueNumber = "";
		boolean workModeSet = false;
		/**
		 * FISCAL is only the default value; when WorkMode was absent, isWorkMode() reports false.
		 */
		FPWorkMode workMode = FPWorkMode.FISCAL;

		public String getDeviceType() { return deviceType; }
		public String getFirmwareVersion() { return firmwareVersion; }
		public INumber getCash() { return cash; }
		public int getInvoiceCount() { return invoiceCount; }
		public int getPrintsCount() { return printsCount; }
		public int getRAMClearCount() { return ramClearCount; }
		public int getReceiptCount() { return receiptCount; }
		public int getReportCount() { return reportCount; }
		public IFPTotalizer[] getTotalizers() { return totalizers; }
		public IFPTotalizer[] getTotalizersFV() { return totalizersFV; }
		public String getUniqueNumber() { return uniqueNumber; }
		public FPWorkMode getWorkMode() { return workMode; }
		public boolean isCash() { return cashSet; }
		public boolean isInvoiceCount() { return invoiceCountSet; }
		public boolean isPrintstCount() { return printsCountSet; }
		public boolean isRAMClearCount() { return ramClearCountSet; }
		public boolean isReceiptCount() { return receiptCountSet; }
		public boolean isReportCount() { return reportCountSet; }
		public boolean isTotalizers() { return totalizersSet; }
		public boolean isTotalizersFV() { return totalizersFVSet; }
		public boolean isUniqueNumber() { return uniqueNumberSet; }
		public boolean isVersionInfo() { return versionInfo; }
		public boolean isWorkMode() { return workModeSet; }
	}
}
