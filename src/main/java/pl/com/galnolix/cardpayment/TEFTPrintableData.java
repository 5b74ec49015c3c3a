/*
 * Holds one card transaction's values for printing through ICardPaymentPrinter.IEFTPrintableData.
 * Each field starts as an empty string, zero, TNumbersFactory.ZERO or a new date-time, and changes
 * only through its setter. Getters return what the setters stored, with two exceptions: the amount
 * and cashback setters turn negative input into zero, and the date getters return the calendar of
 * an IDateTime built from the Date passed in. There is no cross-field validation and no required
 * call order; a caller fills whatever fields it has and the printer reads them.
 */
package pl.com.galnolix.cardpayment;

import java.util.Date;
import java.util.GregorianCalendar;

import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TEFTPrintableData implements ICardPaymentPrinter.IEFTPrintableData {

	/**
	 * Stays null until setPOSShopInfo is called, so getPOSShopInfo can return null.
	 */
	private IShopInfo locShopInfo = null;
	/**
	 * Integer amount; after setAmountTransaction it is never negative.
	 */
	private int locAmountTransaction = 0;
	private String locApprovalCode = "";
	private String locAuthorizationSourceCode = "";
	private int locBatchNumber = 0;
	private String locCardAcceptorIdentificationCodeMID = "";
	private String locCardAcceptorTerminalIdentification = "";
	private String locCardDataInputModeIndicator = "";
	private String locCardHolderVerificationIndicator = "";
	private String locCardName = "";
	private String locCommercialCode = "";
	/**
	 * Each instance gets its own date-time from the factory; the setters replace it rather than
	 * modify it.
	 */
	private IDateTime locDateExpiration = TDateTimeFactory.createDateTime();
	private IDateTime locDateTimeTransaction = TDateTimeFactory.createDateTime();
	private String locMessageReceipt = "";
	private String locPOSCashierName = "";
	private int locPOSNumber = 0;
	private int locPOSTransactionNumber = 0;
	private String locPrimaryAccountNumber_Receipt = "";
	private String locResponseCode = "";
	private int locSTAN = 0;
	private int locTransactionNumber = 0;
	private String locTransactionType = "";
	/**
	 * Shared ZERO constant as the default for the number fields.
	 */
	private INumber cashbackAmountAuthorized = TNumbersFactory.ZERO;
	private INumber dCCCurrencyAmount = TNumbersFactory.ZERO;
	private INumber dCCConversionRate = TNumbersFactory.ZERO;
	private String dCCCurrencyShortcut = "";
	private INumber dCCConversionCommision = TNumbersFactory.ZERO;
	private String dCCConversionMarkUp = "";
	private String dCCStatement = "";
	private String dCCService = "";
	private String eMV_AID = "";
	private String eMV_TC = "";
	private String eMV_ATC = "";
	private String eMV_AAC = "";
	private String eMV_ARQC = "";
	private AUTORIZATION_METHOD authorizationMethod;
	private String authorizationText;
	{
		// The initializer runs before the constructor body, so a new object reports UNKNOWN and
		// empty text until the setters are called.
		authorizationMethod = AUTORIZATION_METHOD.UNKNOWN;
		authorizationText = "";
	}

	public TEFTPrintableData() {
	}

	public int getAmountTransaction() {
		return locAmountTransaction;
	}
	/**
	 * The Integer is unboxed, so null throws NullPointerException. A negative value is clamped:
	 * -150 is stored as 0, and 2500 stays 2500.
	 */
	public void setAmountTransaction(Integer aValue) {
		locAmountTransaction = aValue;
		if (locAmountTransaction < 0) locAmountTransaction = 0;
	}

	public String getApprovalCode() {
		return locApprovalCode;
	}
	public void setApprovalCode(String aValue) {
		// The loc string setters store a new String built from the argument; the DCC and EMV
		// setters further down keep the reference they are given.
		locApprovalCode = new String(aValue);
	}

	public String getAuthorizationSourceCode() {
		return locAuthorizationSourceCode;
	}
	public void setAuthorizationSourceCode(String aValue) {
		locAuthorizationSourceCode = new String(aValue);
	}

	public int getBatchNumber() {
		return locBatchNumber;
	}
	public void setBatchNumber(int aValue) {
		locBatchNumber = aValue;
	}

	public String getCardAcceptorIdentificationCodeMID() {
		return locCardAcceptorIdentificationCodeMID;
	}
	public void setCardAcceptorIdentificationCodeMID(String aValue) {
		locCardAcceptorIdentificationCodeMID = new String(aValue);
	}

	public String getCardAcceptorTerminalIdentification() {
		return locCardAcceptorTerminalIdentification;
	}
	public void setCardAcceptorTerminalIdentification(String aValue) {
		locCardAcceptorTerminalIdentification = new String(aValue);
	}

	public String getCardDataInputModeIndicator() {
		return locCardDataInputModeIndicator;
	}
	public void setCardDataInputModeIndicator(String aValue) {
		locCardDataInputModeIndicator = new String(aValue);
	}
	
	public String getCardHolderVerificationIndicator() {
		return locCardHolderVerificationIndicator;
	}
	public void setCardHolderVerificationIndicator(String aValue) {
		locCardHolderVerificationIndicator = new String(aValue);
	}

	public String getCardName() {
		return locCardName;
	}
	public void setCardName(String aValue) {
		locCardName = new String(aValue);
	}

	public String getCommercialCode() {
		return locCommercialCode;
	}
	public void setCommercialCode(String aValue) {
		locCommercialCode = new String(aValue);
	}

	public GregorianCalendar getDateExpiration() {
		// Returns the calendar of the stored IDateTime, not the Date originally passed to the
		// setter.
		return locDateExpiration.getCalendar();
	}
	public void setDateExpiration(Date aValue) {
		// Builds a new IDateTime from the Date and replaces the old one.
		locDateExpiration = TDateTimeFactory.createDateTime(aValue);
	}

	public GregorianCalendar getDateTimeTransaction() {
		return locDateTimeTransaction.getCalendar();
	}
	public void setDateTimeTransaction(Date aValue) {
		locDateTimeTransaction = TDateTimeFactory.createDateTime(aValue);
	}
	
	public String getMessageReceipt() {
		return locMessageReceipt;
	}
	public void setMessageReceipt(String aValue) {
		locMessageReceipt = new String(aValue);
	}

	public String getPOSCashierName() {
		return locPOSCashierName;
	}
	public void setPOSCashierName(String aValue) {
		locPOSCashierName = new String(aValue);
	}

	public int getPOSNumber() {
		return locPOSNumber;
	}
	public void setPOSNumber(Integer aValue) {
		// Integer unboxing: passing null throws NullPointerException here.
		locPOSNumber = aValue;
	}

	public int getPOSTransactionNumber() {
		return locPOSTransactionNumber;
	}
	public void setPOSTransactionNumber(Integer aValue) {
		locPOSTransactionNumber = aValue;
	}

	public String getPrimaryAccountNumber_Receipt() {
		return locPrimaryAccountNumber_Receipt;
	}
	public void setPrimaryAccountNumber_Receipt(String aValue) {
		locPrimaryAccountNumber_Receipt = new String(aValue);
	}

	public String getResponseCode() {
		return locResponseCode;
	}
	public void setResponseCode(String aValue) {
		locResponseCode = new String(aValue);
	}

	public int getSTAN() {
		return locSTAN;
	}
	public void setSTAN(Integer aValue) {
		locSTAN = aValue;
	}

	public int getTransactionNumber() {
		return locTransactionNumber;
	}
	public void setTransactionNumber(Integer aValue) {
		locTransactionNumber = aValue;
	}

	public String getTransactionType() {
		return locTransactionType;
	}
	public void setTransactionType(String aValue) {
		locTransactionType = new String(aValue);
	}

	public IShopInfo getPOSShopInfo() {
		return locShopInfo;
	}
	public void setPOSShopInfo(IShopInfo aShopInfo) {
		// Keeps the caller's object itself, so later changes to it show through the getter.
		locShopInfo = aShopInfo;
	}

	public void setCashbackAmountAuthorized(INumber value) {
		// Calls isNegative on the value, so null throws NullPointerException; a negative amount is
		// replaced by ZERO, and zero or positive amounts are kept as given.
		if (value.isNegative()) {
			this.cashbackAmountAuthorized = TNumbersFactory.ZERO;
		} else {
			this.cashbackAmountAuthorized = value;
		}
	}

	public INumber getCashbackAmountAuthorized() {
		return cashbackAmountAuthorized;
	}

	public void setDCC_CurrencyAmount(INumber value) {
		// Unlike cashback there is no clamping, so a negative amount is stored as is.
		dCCCurrencyAmount = value;
	}

	public INumber getDCC_CurrencyAmount() {
		return dCCCurrencyAmount;
	}

	public void setDCC_ConversionRate(INumber value) {
		dCCConversionRate = value;
	}

	public INumber getDCC_ConversionRate() {
		return dCCConversionRate;
	}

	public void setDCC_CurrencyShortcut(String value) {
		// No copy and no null check; null replaces the empty default and is returned by the
		// getter.
		dCCCurrencyShortcut = value;
	}

	public String getDCC_CurrencyShortcut() {
		return dCCCurrencyShortcut; 
	}

	public void setDCC_ConversionCommision(INumber value) {
		dCCConversionCommision = value;
	}

	public INumber getDCC_ConversionCommision() {
		return dCCConversionCommision;
	}

	public void setDCC_ConversionMarkUp(String value) {
		dCCConversionMarkUp = value;
	}

	public String getDCC_ConversionMarkUp() {
		return dCCConversionMarkUp;
	}

	public void setDCC_Statement(String value) {
		dCCStatement = value;
	}

	public String getDCC_Statement() {
		return dCCStatement;
	}

	public void setDCC_Service(String value) {
		dCCService = value;
	}

	public String getDCC_Service() {
		return dCCService;
	}

	public void setEMV_AID(String value) {
		eMV_AID = value;
	}

	public String getEMV_AID() {
		return eMV_AID;
	}

	public void setEMV_TC(String value) {
		eMV_TC = value;
	}

	public String getEMV_TC() {
		return eMV_TC;
	}

	public void setEMV_ATC(String value) {
		eMV_ATC = value;
	}

	public String getEMV_ATC() {
		return eMV_ATC;
	}

	public void setEMV_AAC(String value) {
		eMV_AAC = value;
	}

	public String getEMV_AAC() {
		return eMV_AAC;
	}

	public void setEMV_ARQC(String value) {
		eMV_ARQC = value;
	}

	public String getEMV_ARQC() {
		return eMV_ARQC;
	}

	public void setAuthorizationMethod(AUTORIZATION_METHOD aValue) {
		// Accepts null, which then replaces the UNKNOWN default.
		authorizationMethod = aValue;
	}
	public AUTORIZATION_METHOD getAuthorizationMethod() {
		return authorizationMethod;
	}
	
	public void setAuthorizationText(String aValue) {
		// Stored as given; null replaces the empty default.
		authorizationText = aValue;
	}
	public String getAuthorizationText() {
		return authorizationText;
	}
	
}
