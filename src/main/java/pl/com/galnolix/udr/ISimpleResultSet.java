package pl.com.galnolix.udr;

/**
 * Prosty interfejs pozwalający w prosty sposób iterować części obiektów
 * relacyjnych.
 */
public interface ISimpleResultSet {

    /**
     * Metoda służy do zakończenia iteracji
     */
    public void close();

    /**
     * Metoda służy przejście do następnego wiersza, o ile istnieje.
     * Jeżeli nie istnieje zwracane jest false.
     *
     * @return true: jeżeli istnieje następny wiersz
     */
    public boolean nextRow() throws UdrException;

    /**
     * Metoda zwracająca tablicę nazw kolumn
     *
     * @return tablica nazw kolumn
     */
    public String[] getColumnNames();

    /**
     * Metoda zwracająca tablicę typów kolumn. Powinna zwracać typy zgodnie z
     * podstawowym zbiorem określonym przez UdrFactory.sqlType2UdrFieldType().
     *
     * @return tablica typów kolumn
     */
    public UdrStruct.FieldType[] getColumnTypes();

    /**
     * Metoda zwracająca wartość z i-tej kolumny.
     *
     * @param columnNumber
     *     numer kolumny
     * @return obiekt z zakodowaną wartością
     */
    public Object getValue(int columnNumber) throws UdrException;
}
