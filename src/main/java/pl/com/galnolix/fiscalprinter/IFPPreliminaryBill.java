package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;

/**
 * Interfejs obiektów zawieraj¹cych dane do wydruku rachunku
 * dla nabywcy (wydruk rachunku nie blokuje sprzeda¿y na kasie).
 */
public interface IFPPreliminaryBill {

	public ArrayList<IFPReceiptItem> getRecItems();

	public ArrayList<IFPReceiptItem> getRecPackagesSold();

	public ArrayList<IFPReceiptItem> getRecPackagesReturned();

	/**
	 * VAT table printed with the bill, as rows of rate, value and gross.
	 */
	public ArrayList<IFPVatRecord> getRecVatTable();

}
