/*
 * Represents one cashier report record of type "n", subtype "#01", as an immutable set of final
 * values, and renders it as text for the transport chosen by the caller. The constructor stores
 * every argument, then builds the serial-port form through getPacket and rejects the object if
 * that text is not 731 characters long. getPacket produces a fixed-width, space-padded record for
 * SERIAL_PORT, a semicolon-separated record for FTP_MANAGER, and an empty TTangoPacket for any
 * other value. Both text forms list the fields in declaration order, so changing a field's
 * position or width means updating both format strings and the expected length together.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Every value is fixed in the constructor, so repeated getPacket calls for the same transport
 * return the same text. The report values are public and can be read directly by callers, while
 * the three header constants stay private.
 */
public class TDType_n_CashierReportEx01 implements ITangoResult {

    // Pakiet w postaci zmiennych
    private final String D;               // Typ rekordu
    private final String Typ_zadania;     // Typ raportu
    /**
     * Together with D and Typ_zadania it forms the serial header "Dn#01". In the FTP form the D is
     * left out and the header becomes "n#01;".
     */
    private final String Podtyp_zadania;
    /**
     * Formatted with %2d in the serial form, so only values from -9 to 99 fit the two columns. A
     * cashier number of 100 gives three characters, which lengthens the packet and makes the
     * constructor throw.
     */
    public final int Numer_kasjera;
    /**
     * The twelve payment groups, from GOTOWKA through DEFINIOWANY_4, each have one int type code
     * followed by four amounts. They are written in declaration order, and in the serial form each
     * group takes 2 + 4 × 10 = 42 characters, so 504 in all.
     */
    public final int GOTOWKA_Typ_platnosci;
    /**
     * Amounts are doubles printed with no decimals (%10.0f or %.0f), so any fractional part is
     * rounded away before sending. Java's Formatter rounds half up, so 12.5 is sent as "13" and
     * 12.4 as "12".
     */
    public final double GOTOWKA_Wartosc_poczatkowa;
    public final double GOTOWKA_Wartosc_platnosci;
    public final double GOTOWKA_Wpłaty;
    public final double GOTOWKA_Wypłaty;
    public final int EURO_Typ_platnosci;
    public final double EURO_Wartosc_poczatkowa;
    public final double EURO_Wartosc_platnosci;
    public final double EURO_Wpłaty;
    public final double EURO_Wypłaty;
    public final int KARTA_Typ_platnosci;
    public final double KARTA_Wartosc_poczatkowa;
    public final double KARTA_Wartosc_platnosci;
    public final double KARTA_Wpłaty;
    public final double KARTA_Wypłaty;
    public final int CZEK_Typ_platnosci;
    public final double CZEK_Wartosc_poczatkowa;
    public final double CZEK_Wartosc_platnosci;
    public final double CZEK_Wpłaty;
    public final double CZEK_Wypłaty;
    public final int BON_Typ_platnosci;
    public final double BON_Wartosc_poczatkowa;
    public final double BON_Wartosc_platnosci;
    public final double BON_Wpłaty;
    public final double BON_Wypłaty;
    public final int KREDYT_Typ_platnosci;
    public final double KREDYT_Wartosc_poczatkowa;
    public final double KREDYT_Wartosc_platnosci;
    public final double KREDYT_Wpłaty;
    public final double KREDYT_Wypłaty;
    public final int PRZELEW_Typ_platnosci;
    public final double PRZELEW_Wartosc_poczatkowa;
    public final double PRZELEW_Wartosc_platnosci;
    public final double PRZELEW_Wpłaty;
    public final double PRZELEW_Wypłaty;
    public final int KONTO_KLIENTA_Typ_platnosci;
    public final double KONTO_KLIENTA_Wartosc_poczatkowa;
    public final double KONTO_KLIENTA_Wartosc_platnosci;
    public final double KONTO_KLIENTA_Wpłaty;
    public final double KONTO_KLIENTA_Wypłaty;
    public final int DEFINIOWANY_1_Typ_platnosci;
    public final double DEFINIOWANY_1_Wartosc_poczatkowa;
    public final double DEFINIOWANY_1_Wartosc_platnosci;
    public final double DEFINIOWANY_1_Wpłaty;
    public final double DEFINIOWANY_1_Wypłaty;
    public final int DEFINIOWANY_2_Typ_platnosci;
    public final double DEFINIOWANY_2_Wartosc_poczatkowa;
    public final double DEFINIOWANY_2_Wartosc_platnosci;
    public final double DEFINIOWANY_2_Wpłaty;
    public final double DEFINIOWANY_2_Wypłaty;
    public final int DEFINIOWANY_3_Typ_platnosci;
    public final double DEFINIOWANY_3_Wartosc_poczatkowa;
    public final double DEFINIOWANY_3_Wartosc_platnosci;
    public final double DEFINIOWANY_3_Wpłaty;
    public final double DEFINIOWANY_3_Wypłaty;
    public final int DEFINIOWANY_4_Typ_platnosci;
    public final double DEFINIOWANY_4_Wartosc_poczatkowa;
    public final double DEFINIOWANY_4_Wartosc_platnosci;
    public final double DEFINIOWANY_4_Wpłaty;
    public final double DEFINIOWANY_4_Wypłaty;

    /**
     * The nineteen totals from Stan_kasy to Ilosc_otworzen_szuflady each take ten columns in the
     * serial form, 190 characters together. A value with more than ten characters, sign included,
     * widens its field and fails the length check.
     */
    public final double Stan_kasy;
    public final double Stan_kasy_w_EURO;
    public final double Stan_EURO_w_zlotych;
    public final double Zwroty_opakowan;
    public final double Sprzedaz_opakowan;
    /**
     * Counts such as this one are stored as double and printed like amounts, so 3.0 appears as "3"
     * and a fractional count is rounded.
     */
    public final double Ilosc_paragonow;
    public final double Ilosc_paragonow_anulowanych;
    public final double Wartosc_par_anulowanych;
    public final double Ilosc_pozycji_STORNO;
    public final double Wartosc_pozycji_STORNO;
    public final double Ilosc_rabatow_na_pozycje;
    public final double Ilosc_narzutow_na_pozycje;
    public final double Ilosc_rabatow_na_paragon;
    public final double Ilosc_narzutow_na_paragon;
    public final double Wartosc_rabatow_na_poz;
    public final double Wartosc_narzutów_na_poz;
    public final double Wartosc_rabatow_na_par;
    public final double Wart_narzutow_na_paragon;
    public final double Ilosc_otworzen_szuflady;
    /**
     * Poczatek and Koniec are right-aligned in twelve columns with leading spaces, so "1234"
     * becomes eight spaces followed by "1234". A longer string is not cut and would break the
     * length check. Java's Formatter prints a null here as "null", padded like any other string.
     */
    public final String Poczatek;
    public final String Koniec;
    
    /**
     * Handed to TTangoTools.createPacket for the serial form and to the TTangoPacket constructor
     * for the FTP form. It is also what isLastPacket() returns.
     */
    private final boolean isLastPacket;

    // Całkowita długość pakietu
    private final int packetLenght = 731;

    /**
     * The parameters follow the field order exactly, and the constructor copies them one to one.
     * The constructor performs no range checks of its own; it rejects the object only when the
     * serial rendering of the stored values has the wrong length.
     */
    public TDType_n_CashierReportEx01(int Numer_kasjera,
            int GOTOWKA_Typ_platnosci, double GOTOWKA_Wartosc_poczatkowa,
            double GOTOWKA_Wartosc_platnosci, double GOTOWKA_Wpłaty, double GOTOWKA_Wypłaty,
            int EURO_Typ_platnosci, double EURO_Wartosc_poczatkowa,
            double EURO_Wartosc_platnosci, double EURO_Wpłaty, double EURO_Wypłaty,
            int KARTA_Typ_platnosci, double KARTA_Wartosc_poczatkowa,
            double KARTA_Wartosc_platnosci, double KARTA_Wpłaty, double KARTA_Wypłaty,
            int CZEK_Typ_platnosci, double CZEK_Wartosc_poczatkowa,
            double CZEK_Wartosc_platnosci, double CZEK_Wpłaty, double CZEK_Wypłaty,
            int BON_Typ_platnosci, double BON_Wartosc_poczatkowa,
            double BON_Wartosc_platnosci, double BON_Wpłaty, double BON_Wypłaty,
            int KREDYT_Typ_platnosci, double KREDYT_Wartosc_poczatkowa,
            double KREDYT_Wartosc_platnosci, double KREDYT_Wpłaty, double KREDYT_Wypłaty,
            int PRZELEW_Typ_platnosci, double PRZELEW_Wartosc_poczatkowa,
            double PRZELEW_Wartosc_platnosci, double PRZELEW_Wpłaty, double PRZELEW_Wypłaty,
            int KONTO_KLIENTA_Typ_platnosci, double KONTO_KLIENTA_Wartosc_poczatkowa,
            double KONTO_KLIENTA_Wartosc_platnosci, double KONTO_KLIENTA_Wpłaty, double KONTO_KLIENTA_Wypłaty,
            int DEFINIOWANY_1_Typ_platnosci, double DEFINIOWANY_1_Wartosc_poczatkowa,
            double DEFINIOWANY_1_Wartosc_platnosci, double DEFINIOWANY_1_Wpłaty, double DEFINIOWANY_1_Wypłaty,
            int DEFINIOWANY_2_Typ_platnosci, double DEFINIOWANY_2_Wartosc_poczatkowa,
            double DEFINIOWANY_2_Wartosc_platnosci, double DEFINIOWANY_2_Wpłaty, double DEFINIOWANY_2_Wypłaty,
            int DEFINIOWANY_3_Typ_platnosci, double DEFINIOWANY_3_Wartosc_poczatkowa,
            double DEFINIOWANY_3_Wartosc_platnosci, double DEFINIOWANY_3_Wpłaty, double DEFINIOWANY_3_Wypłaty,
            int DEFINIOWANY_4_Typ_platnosci, double DEFINIOWANY_4_Wartosc_poczatkowa,
            double DEFINIOWANY_4_Wartosc_platnosci, double DEFINIOWANY_4_Wpłaty, double DEFINIOWANY_4_Wypłaty,
            double Stan_kasy, double Stan_kasy_w_EURO, double Stan_EURO_w_zlotych,
            double Zwroty_opakowan, double Sprzedaz_opakowan, double Ilosc_paragonow,
            double Ilosc_paragonow_anulowanych, double Wartosc_par_anulowanych,
            double Ilosc_pozycji_STORNO, double Wartosc_pozycji_STORNO, double Ilosc_rabatow_na_pozycje,
            double Ilosc_narzutow_na_pozycje, double Ilosc_rabatow_na_paragon, double Ilosc_narzutow_na_paragon,
            double Wartosc_rabatow_na_poz, double Wartosc_narzutów_na_poz, double Wartosc_rabatow_na_par,
            double Wart_narzutow_na_paragon, double Ilosc_otworzen_szuflady, String Poczatek, String Koniec,
            boolean isLastPacket) throws ETangoDataProcessException {

        // Stałe
        D = "D";
        // The constants must be set before the length check, because the serial rendering reads
        // them.
        Typ_zadania = "n";
        Podtyp_zadania = "#01";
        // Zmienne
        this.Numer_kasjera = Numer_kasjera;
        // All assignments, including isLastPacket, must finish before the length check. Otherwise
        // getPacket would format the default zero, false or null values of the final fields
        // instead of the arguments.
        this.GOTOWKA_Typ_platnosci = GOTOWKA_Typ_platnosci;
        this.GOTOWKA_Wartosc_poczatkowa = GOTOWKA_Wartosc_poczatkowa;
        this.GOTOWKA_Wartosc_platnosci = GOTOWKA_Wartosc_platnosci;
        this.GOTOWKA_Wpłaty = GOTOWKA_Wpłaty;
        this.GOTOWKA_Wypłaty = GOTOWKA_Wypłaty;
        this.EURO_Typ_platnosci = EURO_Typ_platnosci;
        this.EURO_Wartosc_poczatkowa = EURO_Wartosc_poczatkowa;
        this.EURO_Wartosc_platnosci = EURO_Wartosc_platnosci;
        this.EURO_Wpłaty = EURO_Wpłaty;
        this.EURO_Wypłaty = EURO_Wypłaty;
        this.KARTA_Typ_platnosci = KARTA_Typ_platnosci;
        this.KARTA_Wartosc_poczatkowa = KARTA_Wartosc_poczatkowa;
        this.KARTA_Wartosc_platnosci = KARTA_Wartosc_platnosci;
        this.KARTA_Wpłaty = KARTA_Wpłaty;
        this.KARTA_Wypłaty = KARTA_Wypłaty;
        this.CZEK_Typ_platnosci = CZEK_Typ_platnosci;
        this.CZEK_Wartosc_poczatkowa = CZEK_Wartosc_poczatkowa;
        this.CZEK_Wartosc_platnosci = CZEK_Wartosc_platnosci;
        this.CZEK_Wpłaty = CZEK_Wpłaty;
        this.CZEK_Wypłaty = CZEK_Wypłaty;
        this.BON_Typ_platnosci = BON_Typ_platnosci;
        this.BON_Wartosc_poczatkowa = BON_Wartosc_poczatkowa;
        this.BON_Wartosc_platnosci = BON_Wartosc_platnosci;
        this.BON_Wpłaty = BON_Wpłaty;
        this.BON_Wypłaty = BON_Wypłaty;
        this.KREDYT_Typ_platnosci = KREDYT_Typ_platnosci;
        this.KREDYT_Wartosc_poczatkowa = KREDYT_Wartosc_poczatkowa;
        this.KREDYT_Wartosc_platnosci = KREDYT_Wartosc_platnosci;
        this.KREDYT_Wpłaty = KREDYT_Wpłaty;
        this.KREDYT_Wypłaty = KREDYT_Wypłaty;
        this.PRZELEW_Typ_platnosci = PRZELEW_Typ_platnosci;
        this.PRZELEW_Wartosc_poczatkowa = PRZELEW_Wartosc_poczatkowa;
        this.PRZELEW_Wartosc_platnosci = PRZELEW_Wartosc_platnosci;
        this.PRZELEW_Wpłaty = PRZELEW_Wpłaty;
        this.PRZELEW_Wypłaty = PRZELEW_Wypłaty;
        this.KONTO_KLIENTA_Typ_platnosci = KONTO_KLIENTA_Typ_platnosci;
        this.KONTO_KLIENTA_Wartosc_poczatkowa = KONTO_KLIENTA_Wartosc_poczatkowa;
        this.KONTO_KLIENTA_Wartosc_platnosci = KONTO_KLIENTA_Wartosc_platnosci;
        this.KONTO_KLIENTA_Wpłaty = KONTO_KLIENTA_Wpłaty;
        this.KONTO_KLIENTA_Wypłaty = KONTO_KLIENTA_Wypłaty;
        this.DEFINIOWANY_1_Typ_platnosci = DEFINIOWANY_1_Typ_platnosci;
        this.DEFINIOWANY_1_Wartosc_poczatkowa = DEFINIOWANY_1_Wartosc_poczatkowa;
        this.DEFINIOWANY_1_Wartosc_platnosci = DEFINIOWANY_1_Wartosc_platnosci;
        this.DEFINIOWANY_1_Wpłaty = DEFINIOWANY_1_Wpłaty;
        this.DEFINIOWANY_1_Wypłaty = DEFINIOWANY_1_Wypłaty;
        this.DEFINIOWANY_2_Typ_platnosci = DEFINIOWANY_2_Typ_platnosci;
        this.DEFINIOWANY_2_Wartosc_poczatkowa = DEFINIOWANY_2_Wartosc_poczatkowa;
        this.DEFINIOWANY_2_Wartosc_platnosci = DEFINIOWANY_2_Wartosc_platnosci;
        this.DEFINIOWANY_2_Wpłaty = DEFINIOWANY_2_Wpłaty;
        this.DEFINIOWANY_2_Wypłaty = DEFINIOWANY_2_Wypłaty;
        this.DEFINIOWANY_3_Typ_platnosci = DEFINIOWANY_3_Typ_platnosci;
        this.DEFINIOWANY_3_Wartosc_poczatkowa = DEFINIOWANY_3_Wartosc_poczatkowa;
        this.DEFINIOWANY_3_Wartosc_platnosci = DEFINIOWANY_3_Wartosc_platnosci;
        this.DEFINIOWANY_3_Wpłaty = DEFINIOWANY_3_Wpłaty;
        this.DEFINIOWANY_3_Wypłaty = DEFINIOWANY_3_Wypłaty;
        this.DEFINIOWANY_4_Typ_platnosci = DEFINIOWANY_4_Typ_platnosci;
        this.DEFINIOWANY_4_Wartosc_poczatkowa = DEFINIOWANY_4_Wartosc_poczatkowa;
        this.DEFINIOWANY_4_Wartosc_platnosci = DEFINIOWANY_4_Wartosc_platnosci;
        this.DEFINIOWANY_4_Wpłaty = DEFINIOWANY_4_Wpłaty;
        this.DEFINIOWANY_4_Wypłaty = DEFINIOWANY_4_Wypłaty;
        this.Stan_kasy = Stan_kasy;
        this.Stan_kasy_w_EURO = Stan_kasy_w_EURO;
        this.Stan_EURO_w_zlotych = Stan_EURO_w_zlotych;
        this.Zwroty_opakowan = Zwroty_opakowan;
        this.Sprzedaz_opakowan = Sprzedaz_opakowan;
        this.Ilosc_paragonow = Ilosc_paragonow;
        this.Ilosc_paragonow_anulowanych = Ilosc_paragonow_anulowanych;
        this.Wartosc_par_anulowanych = Wartosc_par_anulowanych;
        this.Ilosc_pozycji_STORNO = Ilosc_pozycji_STORNO;
        this.Wartosc_pozycji_STORNO = Wartosc_pozycji_STORNO;
        this.Ilosc_rabatow_na_pozycje = Ilosc_rabatow_na_pozycje;
        this.Ilosc_narzutow_na_pozycje = Ilosc_narzutow_na_pozycje;
        this.Ilosc_rabatow_na_paragon = Ilosc_rabatow_na_paragon;
        this.Ilosc_narzutow_na_paragon = Ilosc_narzutow_na_paragon;
        this.Wartosc_rabatow_na_poz = Wartosc_rabatow_na_poz;
        this.Wartosc_narzutów_na_poz = Wartosc_narzutów_na_poz;
        this.Wartosc_rabatow_na_par = Wartosc_rabatow_na_par;
        this.Wart_narzutow_na_paragon = Wart_narzutow_na_paragon;
        this.Ilosc_otworzen_szuflady = Ilosc_otworzen_szuflady;
        this.Poczatek = Poczatek;
        this.Koniec = Koniec;

        // Assigned last but still before the check, because createPacket receives this flag while
        // the serial form is built for validation.
        this.isLastPacket = isLastPacket;

        // Sprawdzam poprawność utworzonego pakietu
        String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Compares the string held by the packet object, which is the output of createPacket,
        // against packetLenght (731). Any value that outgrows its minimum width makes the check
        // fail, for example Stan_kasy = 12345678901 (eleven digits in a ten-column field). The
        // exception carries that rendered text as EXCEPTION_0E. Only the serial form is checked;
        // the FTP form has variable length and is never measured.
        if( packet.length() != this.packetLenght )
            throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
                    packet );
    }

    /**
     * Builds the text afresh from the final fields on every call and caches nothing. The choice of
     * form depends only on tango_type.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tango_type) {

        // Fixed-width form in which each value sits at a fixed offset. That is why every number
        // has a minimum width and the constructor checks the total length.
        if( tango_type == ITangoEngine.TANGO_TYPE.SERIAL_PORT ) {

            // When every value fits its width, the formatted text is 5 header characters + 2 for
            // the cashier + 12 × 42 for the payment groups + 19 × 10 for the totals + 2 × 12 for
            // the strings = 725 characters. Numbers are right-aligned with leading spaces, so a
            // cashier of 7 gives " 7". The argument list must stay in the same order as the
            // specifiers, because a swapped int and double would make String.format throw
            // IllegalFormatConversionException.
            String packet = String.format("%s%s%s%2d%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%2d%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%12s%12s",
                    D, Typ_zadania, Podtyp_zadania, Numer_kasjera,
                    GOTOWKA_Typ_platnosci, GOTOWKA_Wartosc_poczatkowa, GOTOWKA_Wartosc_platnosci, GOTOWKA_Wpłaty, GOTOWKA_Wypłaty,
                    EURO_Typ_platnosci, EURO_Wartosc_poczatkowa, EURO_Wartosc_platnosci, EURO_Wpłaty, EURO_Wypłaty,
                    KARTA_Typ_platnosci, KARTA_Wartosc_poczatkowa, KARTA_Wartosc_platnosci, KARTA_Wpłaty, KARTA_Wypłaty,
                    CZEK_Typ_platnosci, CZEK_Wartosc_poczatkowa, CZEK_Wartosc_platnosci, CZEK_Wpłaty, CZEK_Wypłaty,
                    BON_Typ_platnosci, BON_Wartosc_poczatkowa, BON_Wartosc_platnosci, BON_Wpłaty, BON_Wypłaty,
                    KREDYT_Typ_platnosci, KREDYT_Wartosc_poczatkowa, KREDYT_Wartosc_platnosci, KREDYT_Wpłaty, KREDYT_Wypłaty,
                    PRZELEW_Typ_platnosci, PRZELEW_Wartosc_poczatkowa, PRZELEW_Wartosc_platnosci, PRZELEW_Wpłaty, PRZELEW_Wypłaty,
                    KONTO_KLIENTA_Typ_platnosci, KONTO_KLIENTA_Wartosc_poczatkowa, KONTO_KLIENTA_Wartosc_platnosci, KONTO_KLIENTA_Wpłaty, KONTO_KLIENTA_Wypłaty,
                    DEFINIOWANY_1_Typ_platnosci, DEFINIOWANY_1_Wartosc_poczatkowa, DEFINIOWANY_1_Wartosc_platnosci, DEFINIOWANY_1_Wpłaty, DEFINIOWANY_1_Wypłaty,
                    DEFINIOWANY_2_Typ_platnosci, DEFINIOWANY_2_Wartosc_poczatkowa, DEFINIOWANY_2_Wartosc_platnosci, DEFINIOWANY_2_Wpłaty, DEFINIOWANY_2_Wypłaty,
                    DEFINIOWANY_3_Typ_platnosci, DEFINIOWANY_3_Wartosc_poczatkowa, DEFINIOWANY_3_Wartosc_platnosci, DEFINIOWANY_3_Wpłaty, DEFINIOWANY_3_Wypłaty,
                    DEFINIOWANY_4_Typ_platnosci, DEFINIOWANY_4_Wartosc_poczatkowa, DEFINIOWANY_4_Wartosc_platnosci, DEFINIOWANY_4_Wpłaty, DEFINIOWANY_4_Wypłaty,
                    Stan_kasy, Stan_kasy_w_EURO, Stan_EURO_w_zlotych, Zwroty_opakowan, Sprzedaz_opakowan, Ilosc_paragonow, Ilosc_paragonow_anulowanych, Wartosc_par_anulowanych,
                    Ilosc_pozycji_STORNO, Wartosc_pozycji_STORNO, Ilosc_rabatow_na_pozycje, Ilosc_narzutow_na_pozycje, Ilosc_rabatow_na_paragon, Ilosc_narzutow_na_paragon,
                    Wartosc_rabatow_na_poz, Wartosc_narzutów_na_poz, Wartosc_rabatow_na_par, Wart_narzutow_na_paragon, Ilosc_otworzen_szuflady,
                    Poczatek, Koniec);
            // The formatted text is wrapped by TTangoTools.createPacket together with the
            // last-packet flag. The 731-character check in the constructor applies to the
            // resulting string, not to the 725 characters formatted above.
            return new TTangoPacket( TTangoTools.createPacket(packet, isLastPacket) );
        }

        // Delimited form with no padding, so field lengths follow the values and the layout is not
        // validated.
        if( tango_type == ITangoEngine.TANGO_TYPE.FTP_MANAGER ) {

            // The values are joined by semicolons, with one after Koniec as well, and the leading
            // D is left out. A record therefore starts "n#01;7;1;" for cashier 7 with cash payment
            // type 1. Amounts are still rounded to whole numbers. A string containing a semicolon
            // would add an extra field, because nothing is escaped.
            String packet = String.format("%s%s;%d;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%d;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;%s;",
                    Typ_zadania, Podtyp_zadania, Numer_kasjera,
                    GOTOWKA_Typ_platnosci, GOTOWKA_Wartosc_poczatkowa, GOTOWKA_Wartosc_platnosci, GOTOWKA_Wpłaty, GOTOWKA_Wypłaty,
                    EURO_Typ_platnosci, EURO_Wartosc_poczatkowa, EURO_Wartosc_platnosci, EURO_Wpłaty, EURO_Wypłaty,
                    KARTA_Typ_platnosci, KARTA_Wartosc_poczatkowa, KARTA_Wartosc_platnosci, KARTA_Wpłaty, KARTA_Wypłaty,
                    CZEK_Typ_platnosci, CZEK_Wartosc_poczatkowa, CZEK_Wartosc_platnosci, CZEK_Wpłaty, CZEK_Wypłaty,
                    BON_Typ_platnosci, BON_Wartosc_poczatkowa, BON_Wartosc_platnosci, BON_Wpłaty, BON_Wypłaty,
                    KREDYT_Typ_platnosci, KREDYT_Wartosc_poczatkowa, KREDYT_Wartosc_platnosci, KREDYT_Wpłaty, KREDYT_Wypłaty,
                    PRZELEW_Typ_platnosci, PRZELEW_Wartosc_poczatkowa, PRZELEW_Wartosc_platnosci, PRZELEW_Wpłaty, PRZELEW_Wypłaty,
                    KONTO_KLIENTA_Typ_platnosci, KONTO_KLIENTA_Wartosc_poczatkowa, KONTO_KLIENTA_Wartosc_platnosci, KONTO_KLIENTA_Wpłaty, KONTO_KLIENTA_Wypłaty,
                    DEFINIOWANY_1_Typ_platnosci, DEFINIOWANY_1_Wartosc_poczatkowa, DEFINIOWANY_1_Wartosc_platnosci, DEFINIOWANY_1_Wpłaty, DEFINIOWANY_1_Wypłaty,
                    DEFINIOWANY_2_Typ_platnosci, DEFINIOWANY_2_Wartosc_poczatkowa, DEFINIOWANY_2_Wartosc_platnosci, DEFINIOWANY_2_Wpłaty, DEFINIOWANY_2_Wypłaty,
                    DEFINIOWANY_3_Typ_platnosci, DEFINIOWANY_3_Wartosc_poczatkowa, DEFINIOWANY_3_Wartosc_platnosci, DEFINIOWANY_3_Wpłaty, DEFINIOWANY_3_Wypłaty,
                    DEFINIOWANY_4_Typ_platnosci, DEFINIOWANY_4_Wartosc_poczatkowa, DEFINIOWANY_4_Wartosc_platnosci, DEFINIOWANY_4_Wpłaty, DEFINIOWANY_4_Wypłaty,
                    Stan_kasy, Stan_kasy_w_EURO, Stan_EURO_w_zlotych, Zwroty_opakowan, Sprzedaz_opakowan, Ilosc_paragonow, Ilosc_paragonow_anulowanych, Wartosc_par_anulowanych,
                    Ilosc_pozycji_STORNO, Wartosc_pozycji_STORNO, Ilosc_rabatow_na_pozycje, Ilosc_narzutow_na_pozycje, Ilosc_rabatow_na_paragon, Ilosc_narzutow_na_paragon,
                    Wartosc_rabatow_na_poz, Wartosc_narzutów_na_poz, Wartosc_rabatow_na_par, Wart_narzutow_na_paragon, Ilosc_otworzen_szuflady,
                    Poczatek, Koniec);
            // Unlike the serial path, the text goes straight into TTangoPacket without passing
            // through createPacket.
            return new TTangoPacket(packet, isLastPacket);
        }

        // Reached for any other transport value, including null, since both checks above use
        // reference equality on the enum. The caller then gets an empty TTangoPacket.
        return new TTangoPacket();
    }

    /**
     * Returns the flag given to the constructor unchanged. It does not depend on which transport
     * form was last requested.
     */
    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
