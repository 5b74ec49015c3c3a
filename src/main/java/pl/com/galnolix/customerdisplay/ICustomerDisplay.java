package pl.com.galnolix.customerdisplay;

/**
 * Wyświetlacz klienta: tekstowy, o stałej liczbie wierszy i kolumn. Pozycja kursora
 * (kolumna, wiersz) liczona od 0; print wypisuje tekst od bieżącej pozycji.
 */
public interface ICustomerDisplay {

    // Otwórz połączenie z wyświetlaczem i przygotuj go do pracy
    public void initialize() throws ECustomerDisplayException;

    // Zamknij połączenie z wyświetlaczem
    public void dispose();

    // Wykasuj cały wyświetlacz
    public void clear();

    // Ustaw kursor w kolumnie aColumn i wierszu aRow
    public void gotoXY(int aColumn, int aRow);

    // Wykasuj wiersz aRow
    public void clearLine(int aRow);

    // Wyświetl tekst w bieżącej pozycji kursora
    public void print(String aString, boolean isFixed);

    // Uśpij wyświetlacz
    public void sleep();

    public int getColumnCount();

    public int getRowCount();

    // Czy wyświetlacz przyjmuje wszystkie wiersze jednocześnie
    public boolean isAllLinesOnce();
}
