package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.retail.shopinfo.IShopInfo;

/**
 * Interfejs drukowania wydruków informacyjnych o towarach na drukarce fiskalnej.
 */
public interface IItemInfoPrinter {

	public interface IItemPrintInfo {

		public String getName();

		public String getBarcode();

		public String getDescription();
	}

	/**
	 * Takes the shop data and all items in one call; each item supplies a name, barcode and
	 * description.
	 */
	public void infoPrintItems(IShopInfo aShopInfo, IItemPrintInfo[] aItems) throws EFiscalPrinterException;
	
}
