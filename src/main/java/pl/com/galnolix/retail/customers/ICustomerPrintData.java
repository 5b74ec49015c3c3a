package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Dane do wydruków faktur,faktur oryginalnych.
 */
public interface ICustomerPrintData {

	/**
	 * UDR form of the print data. getMiastoPoczta and getUlicaDomLokal return combined fields
	 * alongside the separate parts, so a layout that prints both the combined field and the parts
	 * shows the same data twice.
	 */
	UdrStruct asUdr () ;

	/**
	 * Nazwa klienta do wydruku.
	 */
	String getDrukNazwa ();

	/**
	 * Nazwa skrocona klienta do wydruku.
	 */
	String getDrukNazwaSkrocona ();
	
	/**
	 * Numer NIP klienta do wydruku.
	 */
	String getDrukNip ();
	
	/**
	 * Adres klienta do wydruku (nazwa ulicy z numerami).
	 */
	String getDrukAdres ();
	
	/**
	 * Nazwa ulicy klienta do wydruku.
	 */
	String getDrukUlica ();
	
	/**
	 * Numer domu klienta do wydruku.
	 */
	String getDrukNrDomu ();
	
	/**
	 * Numer lokalu klienta do wydruku.
	 */
	String getDrukNrLokalu ();
	
	/**
	 * Miasto klienta do wydruku.
	 */
	String getDrukMiasto ();
	
	/**
	 * Kod pocztowy klienta do wydruku.
	 */
	String getDrukKod ();
	
	/**
	 * Poczta klienta do wydruku.
	 */
	String getDrukPoczta ();

	/**
	 * Nazwa kraju do drukowania
	 */
	String getDrukKrajNazwa ();

	/**
	 * Kod ISO kraju do drukowania
	 */
	String getDrukKrajKod ();
	
	/**
	 * Nazwa wojewudztwa klienta do wydruku.
	 */
	String getDrukWojewodztwo ();
	
	/**
	 * Powiat klienta do wydruku.
	 */
	String getDrukPowiat ();
	
	/**
	 * Gmina klienta do wydruku.
	 */
	String getDrukGmina ();
	
	/**
	 * Nazwa banku klienta do wydruku.
	 */
	String getDrukBank ();
	
	/**
	 * Numer konta bankowego klienta do wydruku.
	 */
	String getDrukKonto ();

	/**
	 * Zwrocic pole miasto + poczta.
	 */
	String getMiastoPoczta ();
	
	/**
	 * Zwrocic pole ulica nr domu + nr lokalu.
	 */
	String getUlicaDomLokal ();
}
