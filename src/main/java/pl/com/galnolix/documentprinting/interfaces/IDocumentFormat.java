package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormat {

    /**
     * Pobiera szerokość formatu wydruku podana w liczbie znaków.
     *
     * @return szerokość formatu wydruku
     */
    int getWidth();

    /**
     * Informacja czy wydruk ma być skalowany do szerokości arkusza wydruku.
     *
     * @return true - skalowany do szerokości strony
     */
    boolean getFitToPageWidth();

    /**
     * Zwraca tablicę nazw kopii wydruku. Liczba elementów tej tablicy
     * określa liczbę kopii wydruku.
     *
     * @return tablica nazw kopii wydruku.
     */
    String[] getCopiesNames();

    /**
     * Pobiera tablicę sekcji definiujących dokument
     *
     * @return tablica definicji sekcji
     */
    IDocumentFormatSection[] getSections();

    /**
     * Zwraca wersję formatu wydruku.
     *
     * @return wersja formatu wydruku.
     */
    int getFormatVersion();
}
