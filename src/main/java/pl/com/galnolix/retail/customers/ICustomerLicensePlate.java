package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Formatting can keep the previous plate, reachable through getLicensePlateOld.
 */
public interface ICustomerLicensePlate {

	/**
	 * Zwraca przechowywaną wartość tablicy rejestracyjnej.
	 * @return
	 */
	public String getLicensePlate();

	/**
	 * Zwraca oryginalną tablicę rejestracyjną przed sformatowaniem, jeżeli taka istniała.
	 * @return
	 */
	public ICustomerLicensePlate getLicensePlateOld();

	/**
	 * Tworzy kopię tablicy rejestracyjnej.
	 * @return nową instancję tablicy rejestracyjnej
	 */
	public ICustomerLicensePlate duplicate();

	/**
	 * Zwraca identyfikator karty podrzędnej dla tablicy rejestracyjnej.
	 * @return identyfikator karty lub null w przypadku jego braku
	 */
	public Integer getCustomerCardId();

	/**
	 * Zwraca kod karty podrzędnej dla tablicy rejestracyjnej.
	 * @return kod karty lub null
	 */
	public String getCardCode();

	/**
	 * Zwraca format numeru tablicy rejestracyjnej.
	 * @return format numeru
	 */
	public String getNumberFormat();

	/**
	 * Czy tablica rejestracyjna jest zapisana.
	 * @return true gdy tablica jest zapisana
	 */
	public boolean isSaved();

	/**
	 * Typ tablicy rejestracyjnej
	 * @return typ tablicy
	 */
	public int getPlateType();

	public UdrStruct asUdr();
}
