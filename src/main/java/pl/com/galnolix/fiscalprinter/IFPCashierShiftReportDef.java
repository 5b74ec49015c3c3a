/*
 * Read-only definition of a cashier shift report, taken by IFiscalPrinter.printCashierReport. It
 * gives shift identity and times, int counts and INumber totals, and cash movements grouped by
 * external type through IFiscalPrinter.IFPCashInOutByExtType. It also gives a list of fund entries
 * described by the nested IFPCashierShiftFund.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.List;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs obiektu reprezentuj¹cego dane raportu kasjera.
 */
public interface IFPCashierShiftReportDef {

	public int getShiftNo();

	public String getOperatorName();

	public IDateTime getStartTime();

	public IDateTime getStopTime();

	public boolean getIsShiftClosed();

	public String getDurationString();

	public int getReceiptCount();

	public int getReceiptCancelCount();

	public int getStornoCount();

	public int getItemsCount();

	public int getPackagesSoldCount();

	public int getPackagesReturnedCount();

	public INumber getRecPerHour();

	public INumber getItemsPerHour();

	public INumber getReceiptValue();

	public INumber getValuePerHour();

	public INumber getReceiptCancelValue();

	public INumber getStornoValue();

	/**
	 * Cash in and cash out come as arrays of entries, each with an int external type, a count and
	 * a value.
	 */
	public IFiscalPrinter.IFPCashInOutByExtType[] getCashInByExtType();

	public IFiscalPrinter.IFPCashInOutByExtType[] getCashOutByExtType();

	public INumber getPackagesSold();

	public INumber getPackagesReturned();

	/**
	 * Each fund entry carries its own currency code and a flag for the default currency, with
	 * amounts split by payment form.
	 */
	public List<IFPCashierShiftFund> getFunds();

	public INumber getDiscountPerc();

	public INumber getDiscountValued();

	public INumber getDiscountStat1Perc();

	public INumber getDiscountStat2Perc();

	public INumber getDiscountStat1Value();

	public INumber getDiscountStat2Value();

	public INumber getCashIn();

	public INumber getCashOut();

	/**
	 * Despite its verb name, this takes no arguments and returns a flag like the other getters.
	 */
	public boolean printUllageSurplus();

	public interface IFPCashierShiftFund {
		// nie zwracac null, tylko INumberNULL

		public String getCurrencyCode();

		public boolean isCurrencyDefault();

		public INumber getCash();

		public INumber getCashOut();

		public INumber getCashIn();

		public INumber getCredit();

		public INumber getCheck();

		public INumber getCoupon();

		public INumber getCard();

		public INumber getMoneyTransfer();

		public INumber getOther();
	}

}
