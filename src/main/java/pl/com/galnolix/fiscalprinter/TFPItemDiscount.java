/*
 * Holds one additional discount as an unchanging value. The constructor stores the name,
 * description, amount and VAT rate as given, and each getter returns the same reference. Nothing
 * is checked or copied, so null or shared arguments pass straight through.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPItemDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Rabat dodatkowy w jednej stawce VAT; sterowniki sumują nim rabaty pozycji tej samej stawki.
 */
class TFPItemDiscount implements IFPItemDiscount {

	private final String name;
	private final String description;
	private final INumber value;
	private final IFPVatRate vatRate;

	TFPItemDiscount(String aName, String aDescription, INumber aValue, IFPVatRate aVatRate) {
		name = aName;
		description = aDescription;
		value = aValue;
		vatRate = aVatRate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public INumber getValue() {
		return value;
	}

	@Override
	public IFPVatRate getVatRate() {
		return vatRate;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
