/*
 * One VAT table row: an IFiscalPrinter rate with two INumber amounts.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs rekordu tabeli VAT paragonu.
 */
public interface IFPVatRecord {

	public IFiscalPrinter.IFPVatRate getRate();

	public INumber getValue();

	public INumber getBrutto();

}
