package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Zestawienie wpłat/wypłat wg typu rozszerzonego.
 */
public class TFPCashInOutByExtType implements IFiscalPrinter.IFPCashInOutByExtType {

	/**
	 * Defaults are always overwritten by the only constructor.
	 */
	private int locExtType = 0;
	private int locCount = 0;
    private INumber locValue = TNumbersFactory.ZERO;

	/**
	 * Constructor. 
	 */
	public TFPCashInOutByExtType(int locExtTypeIn, int locCountIn, INumber locValueIn) {
		locExtType = locExtTypeIn;
		locCount = locCountIn;
		// Count and value are stored as given; nothing checks that they agree or that they are
		// non-negative.
		locValue = locValueIn; 
	}

	/**
	 * Zwraca rozszerzony typ kasy "in" i "out".
	 *
	 */
	public int getExtType()	{
		return locExtType;
	}
	
	/**
	 * Zwraca ilość dokumentów o podanym typie rozszerzonym.
	 *
	 */
	public int getCount() {
		return locCount;
	}
	
	/**
	 * Zwraca kwotę (sumaryczną) dokumentów o podanym typie rozszerzonym.
	 * 
	 */
	public INumber getValue() {
		return locValue;
	}
}
