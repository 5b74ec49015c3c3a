package pl.com.galnolix.docnumberformatter;

import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Interfejs udostępnia dane potrzebne do stworzenia numeru dokumentu w formacie podanym w parametrze.
 *
 */
public interface IDocumentNumberFormatData {

	/**
	 * Komentarz do numeru dokumentu, podstawiony w miejsce "\\B".
	 * Metoda setComment ustawia wartość komentarza.
	 * @param comment
	 */
	public void setComment(String comment);
	
	/**
	 * Komentarz do numeru dokumentu, podstawiony w miejsce "\\B".
	 * Metoda getComment zwraca wartość komentarza.
	 * @return comment
	 */
	public String getComment();

	/**
	 * Licznik dokumentów, podstawiony w miejsce "\\C" lub "\\N".
	 * Metoda setDocumentCounter ustawia wartość licznika dokumentów.
	 * @param counter
	 */
	public void setDocumentCounter(int counter);
	
	/**
	 * Licznik dokumentów, podstawiony w miejsce "\\C" lub "\\N".
	 * Metoda getDocumentCounter zwraca wartość licznika dokumentów.
	 */
	public Integer getDocumentCounter();

	/**
	 * Licznik dokumentów, podstawiony w miejsce "\\L".
	 * Metoda setDocumentCounterByMag ustawia wartość licznika dokumentów.
	 * @param counterByMag
	 */
	public void setDocumentCounterByMag(int counterByMag);
	
	/**
	 * Licznik dokumentów, podstawiony w miejsce "\\L".
	 * Metoda getDocumentCounterByMag zwraca wartość licznika dokumentów.
	 */
	public Integer getDocumentCounterByMag();
	
	/**
	 * Data dokumentu, podstawiona w miejsce "\\R", "\\r", "\\M", "\\D".
	 * Metoda setDocumentDate ustawia wartość daty dokumentu.
	 * @param documentDate
	 */
	public void setDocumentDate(IDateTime documentDate);
	
	/**
	 * Data dokumentu, podstawiona w miejsce "\\R", "\\r", "\\M", "\\D".
	 * Metoda getDocumentDate zwraca wartość daty dokumentu.
	 */
	public IDateTime getDocumentDate();
	
	/**
	 * Numer POS, px\k. Podstawiony w miejsce "k" + długość.
	 * Przykładowo:
	 * \1k - oznacza cyfrę długości 1
	 * \2k - oznacza cyfrę długości 2
	 * \3k - oznacza cyfrę długości 3
	 * Metoda setPosNumber ustawia wartość numeru POS.
	 * @param posNumber
	 */
	public void setPosNumber(int posNumber);
	
	/**
	 * Numer POS, px\k. Podstawiony w miejsce "k" + długość.
	 * Przykładowo:
	 * \1k - oznacza cyfrę długości 1
	 * \2k - oznacza cyfrę długości 2
	 * \3k - oznacza cyfrę długości 3
	 * Metoda getPosNumber zwraca wartość numeru POS.
	 */
	public Integer getPosNumber();
	
	/**
	 * Systemowy numer paragonu, px\P. Podstawiony w miejsce "P" + długość.
	 * Przykładowo:
	 * \2P - oznacza cyfrę długości 2
	 * Metoda setReceiptSystemNumber ustawia wartość systemowego numeru paragonu.
	 * @param receiptSystemNumber
	 */
	public void setReceiptSystemNumber(int receiptSystemNumber);
	
	/**
	 * Systemowy numer paragonu, px\P. Podstawiony w miejsce "P" + długość.
	 * Przykładowo:
	 * \2P - oznacza cyfrę długości 2
	 * Metoda getReceiptSystemNumber zwraca wartość systemowego numeru paragonu.
	 */
	public Integer getReceiptSystemNumber();
	
	/**
	 * Globalny identyfikator sklepu, px\s. Podstawiony w miejsce "s" + długość.
	 * Przykładowo:
	 * \1s - oznacza cyfrę długości 1. 
	 * \2s - oznacza cyfrę długości 2.
	 * \3s - oznacza cyfrę długości 3. 
	 * Metoda setShopNumber ustawia wartość globalnego identyfikatora sklepu.
	 * @param shopNumber
	 */
	public void setShopNumber(int shopNumber);
	
	/**
	 * Globalny identyfikator sklepu, px\s. Podstawiony w miejsce "s" + długość.
	 * Przykładowo:
	 * \1s - oznacza cyfrę długości 1. 
	 * \2s - oznacza cyfrę długości 2.
	 * \3s - oznacza cyfrę długości 3.
	 * Metoda getShopNumber zwraca wartość globalnego identyfiaktora sklepu.
	 */
	public Integer getShopNumber();
	
	/**
	 * Numer dokumentu klienta, Parametr \Z.
	 * Metoda setCustomerDocumentNumber ustawia wartość numeru dokumentu klienta.
	 * @param customerDocumentNumber
	 */
	public void setCustomerDocumentNumber(String customerDocumentNumber);
	
	/**
	 * Numer dokumentu klienta, Parametr \Z.
	 * Metoda getCustomerDocumentNumber zwraca wartość numeru dokumentu klienta.
	 */
	public String getCustomerDocumentNumber();
	
	/**
	 * Kod kreskowy domyślny, Paramer \K.
	 * Metoda setDefaultBarcode ustawia wartość domyślnego kodu kreskowego.
	 * @param defaultBarcode
	 */
	public void setDefaultBarcode(String defaultBarcode);
	
	/**
	 * Kod kreskowy domyślny, Paramer \K.
	 * Metoda getDefaultBarcode zwraca wartość domyślnego kodu kreskowego.
	 */
	public String getDefaultBarcode();
}
