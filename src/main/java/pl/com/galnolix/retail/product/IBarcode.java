package pl.com.galnolix.retail.product;

import pl.com.galnolix.retail.barcode.EBarcodeException;
import pl.com.galnolix.retail.barcode.IBarcodeFormat;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs obiektu kodu kreskowego produktu.
 *
 */
public interface IBarcode {
	/**
	 * Zwraca identyfikator typu obiektu.
	 * @return - identyfikator typu obiektu.
	 */
	public UdrIdentifier getId();

	/**
	 * Zwraca nazwę wyświetlaną obiektu barcoda.
	 * <p/>
	 * Jest to ciąg o długości <=64 znaków.
	 * Używany tylko w programie cennikowym.
	 * Jest wyświetlany razem z opisem cenowym obiektu.
	 *
	 * @return - nazwa wyświetlana obiektu barcoda.
	 */
	public String getName();

	/**
	 * Zapamiętywanie nazwy wyświetlanej dla kodu
	 * kreskowego. Używany tylko w programie cennikowym.
	 * Jest wyświetlany razem z opisem cenowym obiektu.
	 * Jest zależny od parametru Baza:NazwyZKodow
	 *
	 * @param name - nazwa wyświetlana para-kod.
	 */
	public void setName(String name);

	/**
	 * Zwraca mnożnik dla konkretnego kodu kreskowego para-kod.
	 * Używany tylko w programie cennikowym.
	 * Jest zależny od parametru Baza:NazwyZKodow
	 * @return - mnożnik para-kod.
	 */
	public INumber getMultiplier();

	/**
	 * Zapamiętywanie mnożnika dla barcoda. Używany tylko w programie cennikowym
	 * Jest zależny od parametru Baza:NazwyZKodow
	 * @param multiplier - nowa wartość mnożnika para-kod .
	 */
	public void setMultiplier(INumber multiplier);
	
	/**
	 * Zwraca poziom cenowy dla kodu kreskowego powiązanego z produktem.
	 * @return - poziom cenowy. 0, jeżeli nie jest indywidualny dla kodu. 
	 */
	public int getPriceLevel();

	/**
	 * Zapamiętywanie indywidualnego poziomu cenowego dla barcodu.
	 * @param ean - nowa wartość poziomu cenowego dla barcodu.
	 */
	public void setPriceLevel(int ean);

	/**
	 * Zwraca kod kreskowy.
	 * @return - kod kreskowy.
	 */
	public String getCode();

	/**
	 * Zapamiętywanie kodu kreskowego badcode.
	 * @param code - nowa wartość kodu kreskowego.
	 * @throws EBarcodeException - błąd niezgodność formatów.
	 */
	public void setCode(String code)throws EBarcodeException;

  	/**
  	 * Zwraca normalizowany kod kreskowy.
  	 * <p/>
  	 * Do brakujących wiodących znaków kodu uzupełnianie jest znakiem 0 (zero).
  	 * W polu kodu znajduje się ciąg o długości <=24 cyfr, zaś parametry mnożnika
  	 * i dodatkowy mają zwykle wartość 1.
  	 * Ilość danego towaru wyliczana jest w oparciu o następujący wzór :<br/>
  	 * CenaBazowa = (cWaga ? 1 : cIlosc)* MainPack * DopPack;<br/>
  	 * Cena = ((cWaga ? cWaga : cIlosc) * (MainPack * DopPack) * Coef);<br/>
  	 * @return - normalizowany kod kreskowy.
  	 */
    public String getNormalizedCode();
	/**
	 * Sprawdza, czy obiekt jest tylko do odczytu.
	 * @return - True, jeżeli obiekt jest oznaczony jako obiekt tylko do odczytu.
	 */
	public boolean isReadOnly();
	/**
	 * Dodaje do struktury UDR parametry, które musi dostarczyć zapisywany obiekt.
	 * @param udr - struktura, w która wpisywane są parametry zapisywane.
	 * @throws UdrException - błąd wygenerowany w strukturze UDR.
	 */
	public void setWriteResult(UdrStruct udr) throws UdrException;
	/**
	 * Zwraca strukturę UDR z danymi obiektu.
	 * @return - struktura UDR z danymi obiektu.
	 */
	public UdrStruct asUdr();
	/**
	 * Tworzy i zwraca kopię tego obiektu.
	 * @param editable - If <b>true</b> duplikat będzie się charakteryzował możliwością edycji.
	 * @return - kopia tego obiektu.
	 */
	public IBarcode duplicate(boolean editable);
	/**
	 * Sprawdza, czy obiekt usunięty.
	 * @return - True, jeżeli obiekt jest oznaczony jako usunięty. Poza tym wartość jest zawsze ustawiona na False
	 */
	public boolean isDeleted();

	/**
	 * Zwraca wagę, jeżeli kod zawiera informację o wadze.
	 * @return - waga w kodzie kreskowym.
	 * @throws EBarcodeException - błąd, gdy nie jest możliwe zidentyfikowanie formatów kodu kreskowego lub nie zawiera opisu wagi. 
	 */
	public INumber getWeighedPartValue() throws EBarcodeException;
/**
 * Zwraca ilość, jeżeli kod zawiera informację o ilości.
 * @return - ilość w kodzie kreskowym.
 * @throws EBarcodeException - błąd, gdy nie jest możliwe zidentyfikowanie formatów kodu kreskowego lub nie zawiera opisu ilości. 
 */	
	public INumber getWeighedPartQuantity(INumber defaultQty) throws EBarcodeException;	
	/**
	 * Zwraca wartość wagi (waga/ilość) jeżeli kod zawiera opisy ich wartości.
	 * @return - globalna waga w kodzie kreskowym.
	 * @throws EBarcodeException - błąd, gdy nie jest możliwe zidentyfikowanie formatów kodu kreskowego lub nie zawiera opisu wagi lub ilości. 
	 */	
	public INumber getWeighedPartValue(INumber defaultQty) throws EBarcodeException;	
	/**
	 * Zwraca część kodu kreskowego, która zawsze zwraca tę samą wartość.
	 * @return - część kodu kreskowego, która zawsze zwraca tę samą wartość.
	 */
	public String getConstantPart();
	/**
	 * Zwraca format kodu kreskowego.
	 * @return - format kodu kreskowego.
	 * @throws EBarcodeException - błąd, gdy nie jest możliwe zidentyfikowanie formatów kodu kreskowego. 
	 */
	public IBarcodeFormat getCompatibleBarcodeFormat() throws EBarcodeException;
	/**
	 * Zwraca informację, czy kod kreskowy zawiera wagę.
	 * @return - informację, czy kod kreskowy zawiera wagę.
	 */
	public boolean isWeighed();
	/**
	 * Zwraca sposób interpretacji części wagowej kodu kreskowego.
	 * @return - sposób interpretacji części wagowej kodu kreskowego.
	 * @throws EBarcodeException - błąd, gdy nie jest możliwe zidentyfikowanie formatów kodu kreskowego.
	 */
	public IBarcodeFormat.WeighedPartInterpretation getWeighedPartInterpretation() throws EBarcodeException;
	
}
