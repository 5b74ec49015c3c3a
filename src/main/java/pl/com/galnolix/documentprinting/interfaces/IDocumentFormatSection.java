package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatSection {

    public static enum ESectionType {
        Basic, NotFirstPageHeader, TableHeader, TableLine,
        TableFooter, PageFooter
    };

    /**
     * Pobiera szerokość sekcji podaną w liczbie znaków.
     *
     * @return szerokość sekcji
     */
    int getWidth();

    /**
     * Pobiera maksymalną liczbę wierszy dla wysokości sekcji podaną w wierszach.
     *
     * @return wysokość sekcji
     */
    int getHeight();

    /**
     *  Informacja, czy ma być drukowane tło nieparzystych wierszy sekcji.
     * @return true - drukowane jest tło nieparzystych wierszy
     */
    boolean printOddLineGreyed();

    /**
     * Pobiera rodzaj sekcji dokumentu.
     *
     * @return typ sekcji dokumentu
     */
    ESectionType getSectionType();

    /**
     * Pobiera nazwę sekcji dokumentu
     *
     * @return nazwa sekcji dokumentu
     */
    String getName();

    /**
     * Pobiera tablicę definicji obiektów dokumentu
     *
     * @return tablica definicji obiektów dokumentu
     */
    IDocumentFormatFieldBase[] getFields();

    /**
     * Pobiera tablicę definicji podsekcji dokumentu
     *
     * @return tablica podsekcji dokumentu
     */
    IDocumentFormatSection[] getSubsections();

    /**
     * Czy sekcja wyznacza położenie początku wydruku strony A4 ?
     *
     * @return true - sekcja wyznacza położenie początku wydruku strony A4
     */
    boolean isPageLeadSection();

    /**
     * Informacja, czy mają być drukowane na kolejnych stronach wydruku
     * pozostałe rekordy sekcji.
     *
     * @return true - drukowane są pozostałe rekordy sekcji na kolejnych stronach
     */
    boolean printSectionBodyOnSubpages();
}
