package pl.com.galnolix.retail.unitname;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs nazwy jednostki sprzedaży
 */
public interface IUnitName {

    /**
     * Metoda zwraca cechy nazwy jednostki jako strukturę UDR.
     *
     * @return Struktura UDR zawierająca cechy nazwy jednostki
     */
    UdrStruct asUdr();


    /**
     * Metoda tworzy bliźniaczą instancję obiektu.
     * @param sameUdr Jeżeli true to skopiowane obydwa UDR-y
     * @return Nowa instancja obiektu
     */
    IUnitName duplicate(boolean sameUdr);


    /**
     * Metoda sprawdza czy jednostka jest tylko do odczytu.
     *
     * @return true jednostka jest tylko do odczytu
     */
    boolean isReadOnly();


    /**
     * Metoda sprawdza czy jednostka jest skasowana
     *
     * @return Status skasowania rekordu w bazie
     */
    boolean isDeleted();


    /**
     * @return identyfikator obsługiwany przez bazę UDR
     */
    UdrIdentifier getId();


    /**
     * @return nazwa jednostki sprzedaży
     */
    String getName();


    /**
     * @param name nazwa jednostki sprzedaży
     */
    void setName(String name);


    /**
     * @return Dodatkowy identyfikator
     */
    String getExternalId();


    /**
     * @param externalId Dodatkowy identyfikator
     */
    void setExternalId(String externalId);


    /**
     * @return liczba cyfr po przecinku
     */
    int getPrecision();

    /**
     * @param precision liczba cyfr po przecinku
     */
    void setPrecision(int precision);

    /**
     * @return najmniejsza porcja towaru, na którą dzielona jest jednostka sprzedaży
     */
    INumber getBaseFraction();


    /***
     * Metoda sprawdza czy ilość towaru jest zgodna z ustalona precyzją
     * @param aValue ilość do sprawdzenia
     * @return true jeżeli ilość jest poprawna
     */
    boolean isValidPrecission(INumber aValue);


    /**
     * Metoda wykonuje zaokroglenie w stosunku do jednostki sprzedaży
     * @param aValue INumber do zaokrąglenia
     * @return Wartość aValue zaokrąglona z dokładnością widoczną dla jednostki sprzedaży
     */
    INumber round(INumber aValue);


    /*
     * Przetwarza INumber do ciągu tekstowego z dokładnością wymaganą
     * przez jednostkę sprzedaży. Dodatkowo zaokrągla do ustawionej liczby
     * miejsc po przecinku.
     * @param number INumber do przetworzenia
     * @param stripTrailingZeros jeżeli ustawione na true zostana pominiete zera na końcu
     * @return tekstowa postać liczby z uwzględnieniem precyzji i liczby zer na końcu
     */
    String numberToString(INumber number, boolean stripTrailingZeros);


    /**
     * Metoda powinna być wywoływana do ustawienia wyniku zapisu do bazy UDR.
     * Przekazanie nulla spowoduje brak możliwosci dalszej pracy z obiektem.
     *
     * @param writeResult - wynik zapisu do bazy UDR
     */
    void setWriteResult(UdrStruct writeResult) throws UdrException;


}
