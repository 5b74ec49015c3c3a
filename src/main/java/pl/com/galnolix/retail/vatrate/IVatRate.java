package pl.com.galnolix.retail.vatrate;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs pojedynczej stawki VAT
 */
public interface IVatRate {

	/**
	 * Metoda porównuje z inną stawką VAT. Stawki różnią się:
	 * <ul>
	 *     <li>zwolniona ma najniższy priorytet
	 *     <li>wartością liczbową (niższa wartość ma mniejszy priorytet)
	 *     <li>wartością ID (fikcyjnie - dla tego samego numeru niższy ID ma wyższy priorytet)
	 * </ul>
	 *
	 * @param other Druga stawka VAT
	 * @return 1 jeżeli to stawka ma wyższy priorytet niż podana,<br>
	 *         -1 jeżeli to stawka ma niższy priorytet niż podana<br>
	 *         0 jeżeli to stawka ma identyczny priorytet
	 */
	int compareTo(IVatRate other);


	/**
	 * Metoda zwraca cechy stawki VAT jako strukturę UDR.
	 *
	 * @return Struktura UDR zawierająca cechy stawki VAT
	 */
	UdrStruct asUdr();


	/**
	 * Metoda tworzy bliźniaczą instancję obiektu.
	 * @param sameUdr Jeżeli true to skopiowane obydwa UDR-y
	 * @return Nowa instancja obiektu
	 */
	IVatRate duplicate(boolean sameUdr);


	/**
	 * Metoda ustawia stawkę na podstawie ciągu znakowego
	 *
	 * @param aValue	Stawka VAT do zinterpretowania
	 * @throws VatRateInvalidParameterException Niepoprawna stawka VAT
	 */
	void fromString(String aValue) throws VatRateInvalidParameterException;


  /**
	 * @return identyfikator obiektu
	 */
	UdrIdentifier getId();


	/**
	 * Identyfiktaor zewnętrzny
	 *
	 * @return zewnętrzny identyfikator
	 */
	String getExternalId();


	/**
	 * Metoda pozwala ustawić zewnętrzy identyfikator.
	 *
	 * @param newExternalId Nowy identyfikator zewnętrzny
	 */
	void setExternalId(String newExternalId);


	/**
	 * @return Nazwa typu stawki VAT
	 */
	String getName();


	/**
	 * @return Status skasowania stawki VAT
	 */
	boolean isDeleted();


	/**
	 * @return Status Zwolnienia z podatku
	 */
	boolean isTaxFree();


	/**
	 * @param newTaxFree Nowy status, czy stawka ma posażać zwolnienie z podatku
	 */
	void setTaxFree(boolean newTaxFree);


	/**
	 * Pobiera wartość numeryczną zarejestrowanej stawki VAT
	 *
	 * @return Wartość numeryczna stawki VAT jako INumber
	 */
	INumber getNumericValue();


	/**
	 * Ustawiamy wartę numeryczną stawki VAT.
	 *
	 * @param newValue Nowa wartość stawki VAT
	 * @throws VatRateInvalidParameterException Błąd wyliczenia
	 */
	void setNumericValue(INumber newValue) throws VatRateInvalidParameterException;


	/**
	 * Pobiera wartość numeryczną zarejestrowanej stawki VAT przeliczoną do ułamka,
	 * czyli "tak jak wpisana" w jakimś sklepie: 0,23 , 0,08, 0
	 *
	 * @return Wartość numeryczna stawki VAT podzelona przez 100
	 */
	public INumber getNumericValueAsHundredth();


	/**
	 * Metoda sprawdza czy pozycja jest tylko do odczytu.
	 *
	 * @return true pozycja jest tylko do odczytu
	 */
	boolean isReadOnly();


	/**
	 * Metoda wylicza VAT na podstawie netto.
	 *
	 * @param netto Netto value
	 * @return VAT value
	 */
	INumber computeVatFromNetto(INumber netto);


	/**
	 * Metoda wylicza VAT na podstawie brutto.
	 *
	 * @param brutto Brutto value
	 * @return VAT value
	 */
	INumber computeVatFromBrutto(INumber brutto);


	/**
	 * Metoda wylicza brutto na podstawie netto.
	 * Uważaj, ponieważ może prowadzić do niezgodności wyliczeń !!!
	 *
	 * @param netto Wartość netto
	 * @return Wartość brutto
	 */
	INumber computeBruttoFrom(INumber netto);


	/**
	 * Metoda wylicza netto na podstawie brutto.
	 *
	 * @param brutto Brutto value
	 * @return Netto value
	 */
	INumber computeNettoFrom(INumber brutto);


	/**
	 * Metoda ustawia pole writeResult, czyli wynik zapisu/odczytu do bazy udr.
	 * Przekazanie nulla spowoduje brak możliwosci dalszej pracy z obiektem.
	 *
	 * @param aWriteResult - wynik zapisu do bazy UDR
	 */
	void setWriteResult(UdrStruct aWriteResult) throws UdrException;
}
