/*
 * Read-only receipt line: name, unit, INumber price and amount, plus VAT rate and discount typed
 * by IFiscalPrinter.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs pozycji (towar/opakowanie zwrotne) paragonu.
 */
public interface IFPReceiptItem {

	public String getName();

	public String getUnitName();

	public INumber getPrice();

	public INumber getAmount();

	public IFiscalPrinter.IFPVatRate getVatRate();

	public IFiscalPrinter.IFPDiscount getDiscount();

}
