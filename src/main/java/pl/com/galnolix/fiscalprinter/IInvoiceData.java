/*
 * Read-only source of what a VAT invoice printout needs. It covers document numbers and dates, the
 * base receipt it refers to, and shop, customer and tax payer details through the nested
 * interfaces. It also holds item lines, sold and returned packages, VAT summary and totals. Money
 * is INumber and dates are IDateTime; lines come as lists and the VAT summary as an array of
 * ISingleVatRateInfo.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.List;

import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs obiektow przechowujacych dane faktury VAT
 */
public interface IInvoiceData {

	/**
	 * Kind of payment deadline returned by getPaymentType, read together with getPaymentDate.
	 */
	public enum PAYMENT_DATE_TYPE {
		DAY,
		TERM
	}

	/**
	 * Issuer data; getUlicaDomLokal and getMiastoPoczta are address parts kept under their own
	 * names.
	 */
	public interface IVatInvoiceShopInfo {
		public String getName();

		public String getCity();

		public String getUlicaDomLokal();

		public String getZIPCode();

		public String getMiastoPoczta();

		public String getNip();

		public String getBankAccount();
	}

	public interface IVatInvoiceCustomer {
		public String getName();

		public String getCity();

		public String getStreetBuildingApartment();

		public String getZIPCode();

		public String getMiastoPoczta();

		public String getNip();

		public String getRegistrationNumber();

		public String getCarType();

		public String getMeterInfo();

		public String getDriveName();

		public String getComment();
	}

	public interface IVatInvoiceTaxPayer {

		public String getName();

		public String getZIPCode();

		public String getCity();

		public String getStreetBuildingApartment();

		public String getMiastoPoczta();

		public String getNip();

	}

	/**
	 * Package line with price, quantity and amount; getPackagesSold and getPackagesReturned each
	 * return a list of these.
	 */
	public interface IVatInvoicePackageItem {

		public String getProductName();

		public INumber getPrice();

		public INumber getQuantity();

		public INumber getAmount();

	}

	/**
	 * Invoice line; here getVatRate returns a String, not IFiscalPrinter.IFPVatRate, and the five
	 * description getters carry extra text.
	 */
	public interface IInvoiceVATItem {

		public String getProductName();

		public String getVatRate();

		public INumber getQuantity();

		public INumber getAmountBrutto(); // qantity * priceBrutto

		public INumber getAmountNetto();

		public INumber getVatAmount();

		public INumber getPriceBaseBrutto(); // cena przed rabatem

		public INumber getPriceBrutto(); // cena po rabacie

		public INumber getDiscountValue();

		public String getBarcode();

		public String getDescription1();

		public String getDescription2();

		public String getDescription3();

		public String getDescription4();

		public String getDescription5();

	}

	public String getCashierName();

	public String getPosName();

	public String getDocumentNumber();

	/**
	 * Base receipt fiscal and document numbers identify the receipt this invoice is made to,
	 * alongside isDuplicate.
	 */
	public String getBaseReceiptFiscalNumber();

	public String getBaseReceiptDocumentNumber();

	public boolean isDuplicate();

	public IDateTime getDocumentDateOfSale();

	public IDateTime getDocumentDate();

	public String getDocumentComment();

	public INumber getTotalDiscount();

	public IVatInvoiceShopInfo getShopInfo();

	public IVatInvoiceCustomer getCustomerInfo();

	public IDateTime getPaymentDate();

	public String getPaymentMethod();

	public IVatInvoiceTaxPayer getTaxPayerInfo();

	public PAYMENT_DATE_TYPE getPaymentType();

	public String getComment();

	public ISingleVatRateInfo[] getVatInfo();

	public List<IInvoiceVATItem> getItems();

	public List<IVatInvoicePackageItem> getPackagesSold();

	public List<IVatInvoicePackageItem> getPackagesReturned();

	/**
	 * Separate totals cover goods only, packages only and both together, so a printout must pick
	 * the one matching its lines.
	 */
	public INumber getTotal();

	public INumber getVatTotalBrutto();

	public INumber getTotalPackages();

	public INumber getVatTotalNetto();

	public INumber getVatTotalVat();

	public INumber getTotalWithPackages();

	public INumber getPackagesSoldAmount();

	public INumber getPackagesReturnedAmount();

	/**
	 * Amount already paid and amount still to pay are given apart from the totals.
	 */
	public INumber getValuePaid();

	public INumber getValueToPay();
}
