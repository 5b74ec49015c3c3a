package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Płatność w walucie.
 */
class TFPCurrencyPayment implements IFiscalPrinter.IFPCurrencyPayment {

    private final String name;
    private final String nameAbbrev;
    private final String code;
    private final boolean isDefault;
	private final INumber value;
	private final INumber rate;
	/**
	 * All fields are final and set once in the constructor, so an instance cannot change after
	 * creation.
	 */
	private final INumber valueInDefaultCurrency;

	// ----------------------------------------------------------------------
	// Konstruktor
	// ----------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public TFPCurrencyPayment(String name, String nameAbbrev,
							  String code,
                              boolean isDefault,
							  INumber value, INumber rate, INumber valueInDefaultCurrency) {
		this.name = name;
		this.nameAbbrev = nameAbbrev;
        this.code = code;
        // Taken from the caller, not derived from code or rate; a default-currency payment would
        // normally come with rate 1 and equal values.
        this.isDefault = isDefault;
        this.value = value;
        this.rate = rate;
        // Stored as passed, not computed here. getValue() * getRate() =
        // getValueInDefaultCurrency() holds only if the caller supplies matching numbers, e.g.
        // value 10, rate 4.5, valueInDefaultCurrency 45.
        this.valueInDefaultCurrency = valueInDefaultCurrency;
	}

	// ----------------------------------------------------------------------
	// Nazwa waluty	
	// ----------------------------------------------------------------------

	/**
	 * Zwraca nazwę waluty.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Zwraca skróconą nazwę waluty.
	 */
	public String getNameAbbrev() {
		return nameAbbrev;
	}

	/**
	 * Zwraca kod waluty.
	 */
	public String getCode() {
		return code;
	}

	// ----------------------------------------------------------------------
	// Wartości dekretacji FP	
	// ----------------------------------------------------------------------

	/**
	 * Zwraca wartość wg. dekretacji.
	 */
	public INumber getValue() {
		return value;
	}
    
	/**
	 * Zwraca wartość dekretacji, przeliczoną
     * na domyślną walutę drukarki fiskalnej
	 * <p>
	 * Formuła:
	 * <pre>
	 * 		getValue() * getRate() = getValueInDefaultCurrency()
	 * </pre> 
	 */
	public INumber getValueInDefaultCurrency() {
		return valueInDefaultCurrency;
	}

	/**
	 * Zwraca true gdy waluta dekretacji jest
	 * walutą domyślną drukarki fiskalnej.
	 */
	public boolean isDefault() {
		return isDefault;
	}
	
	// ----------------------------------------------------------------------
	// Kurs waluty	
	// ----------------------------------------------------------------------

	/**
	 * Zwraca kurs waluty dekretacji.
	 */
	public INumber getRate() {
		return rate;
	}

}
