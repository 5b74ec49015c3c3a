/*
 * Holds one cashier report reply as fixed values and renders it as text for one of two transports.
 * getPacket builds a fixed-width frame for the serial port, wrapped by TTangoTools.createPacket,
 * or a semicolon-separated record for the FTP manager; any other transport type gets an empty
 * TTangoPacket. Both encodings emit the same values in the same order: twelve payment-form groups,
 * then till totals and counters, then the two period strings and the two cashier bit sets as hex.
 * The constructor stores every argument and then renders the serial frame once to check its
 * length, so an instance exists only if every value fit its fixed width at construction time.
 */
package pl.com.galnolix.tango.packets.reports;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * o - Odpowiedź na żądanie raportu kasjerskiego
 */
public class TDType_o_CashReportEx01 implements ITangoResult {

    /**
     * Leading character of the serial frame only; the FTP record starts at Typ_zadania and leaves
     * this out.
     */
    private final String D = "D";
    /**
     * Written right after D in the serial frame, followed by Podtyp_zadania; the three strings
     * together take the first 5 characters of the frame body.
     */
    private final String Typ_zadania = "o";
    private final String Podtyp_zadania = "#01";
    /**
     * Constant answer for isLastPacket, so each instance reports itself as the final packet of its
     * reply, whatever its contents.
     */
    private final boolean isLastPacket = true;
    /**
     * Length the constructor expects from the serial string after createPacket. The formatted body
     * alone is 739 characters when every value fits: 5 header characters, 12 groups of 42 (2 + 4 ×
     * 10), 19 fields of 10, 24 for the two date strings and 16 for the two hex strings. That
     * leaves 6 characters of the 745 for what createPacket adds.
     */
    private final int packetLenght = 745;
    // Dane kasjerskie
    public final int GOTOWKA_Typ_platnosci;
    /**
     * All amounts are doubles, but both encodings format them with zero decimals, so fractions do
     * not reach the wire. Java's Formatter rounds half up, so 12.5 is written as 13 and 12.4 as
     * 12.
     */
    public final double GOTOWKA_Wartosc_poczatkowa;
    public final double GOTOWKA_Wartosc_platnosci;
    public final double GOTOWKA_Wpłaty;
    public final double GOTOWKA_Wypłaty;

    /**
     * Each payment form repeats the same five-value shape: an int type code, then four doubles.
     * The group order here matches both format argument lists and the constructor parameters.
     * Moving a group in one place and not the others shifts every later value into the wrong slot
     * without changing the frame length.
     */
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
     * Till totals follow the twelve groups without a type code; each takes one 10-character field
     * in the serial frame.
     */
    public final double Stan_kasy;
    public final double Stan_kasy_w_EURO;
    public final double Stan_EURO_w_zlotych;
    public final double Zwroty_opakowan;
    public final double Sprzedaz_opakowan;

    /**
     * Counts are held as doubles and formatted with the same pattern as amounts. A count of 42 is
     * written as eight spaces followed by 42 in the serial frame, and as 42 in the FTP record.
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
     * Written with a 12-character minimum in the serial frame. A shorter string is left-padded
     * with spaces, but a longer one is not cut, so it lengthens the frame and fails the
     * constructor's length check.
     */
    public final String Poczatek;
    public final String Koniec;

    /**
     * Both bit sets pass through TTangoTools.bitSetToHex and then an 8-character minimum width.
     * The constructor keeps the caller's BitSet references as given, so later changes made through
     * those references alter what getPacket emits. The length is checked only once, at
     * construction.
     */
    public final BitSet Indeksy_kasjerow_32_63;
    public final BitSet Indeksy_kasjerow_0_31;

    /**
     * Picks the encoding from the transport type and formats afresh from the fields on every call.
     * Repeated calls with the same type therefore give equal strings as long as the bit sets are
     * unchanged.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
        // Every serial field has a minimum width, and any value that fits produces a body of
        // constant length. Formatter widths pad but never truncate. A type code above 99 or below
        // -9, or a double whose rounded value needs more than 10 characters, such as 12345678901,
        // widens its field and pushes every later field along.
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // The argument list must stay in step with the specifiers: 3 header strings, 12 × (one
            // %2d and four %10.0f), 19 × %10.0f, then 2 × %12s and 2 × %8s. A double given to %2d,
            // or an int given to %10.0f, makes String.format throw rather than coerce.
            String packet = String.format("%s%s%s"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%2d%10.0f%10.0f%10.0f%10.0f"
                    + "%10.0f%10.0f%10.0f%10.0f"
                    + "%10.0f%10.0f%10.0f%10.0f"
                    + "%10.0f%10.0f%10.0f%10.0f"
                    + "%10.0f%10.0f%10.0f%10.0f"
                    + "%10.0f%10.0f%10.0f"
                    + "%12s%12s"
                    + "%8s%8s",
                    D, Typ_zadania, Podtyp_zadania,
                    // formy płatności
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
                    Stan_kasy, Stan_kasy_w_EURO, Stan_EURO_w_zlotych, Zwroty_opakowan, Sprzedaz_opakowan,
                    // Operacje specjalne
                    Ilosc_paragonow, Ilosc_paragonow_anulowanych, Wartosc_par_anulowanych, Ilosc_pozycji_STORNO, Wartosc_pozycji_STORNO,
                    Ilosc_rabatow_na_pozycje, Ilosc_narzutow_na_pozycje, Ilosc_rabatow_na_paragon, Ilosc_narzutow_na_paragon,
                    Wartosc_rabatow_na_poz, Wartosc_narzutów_na_poz, Wartosc_rabatow_na_par, Wart_narzutow_na_paragon,
                    Ilosc_otworzen_szuflady,
                    // daty
                    Poczatek, Koniec,
                    TTangoTools.bitSetToHex(Indeksy_kasjerow_32_63), TTangoTools.bitSetToHex(Indeksy_kasjerow_0_31)
            );
            // The body is wrapped by createPacket with true, and the string of this wrapped packet
            // is what the constructor measures against packetLenght.
            return new TTangoPacket(TTangoTools.createPacket(packet, true));
        } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The FTP record carries the same values in the same order, but without D, without
            // padding, and with a semicolon after each value, including a trailing one after the
            // last hex string. For example, a cash group with type 1 and amounts 0, 1500, 0, 0
            // renders as 1;0;1500;0;0;. Its length varies with the values, and nothing checks it.
            String packet = String.format("%s%s;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%d;%.0f;%.0f;%.0f;%.0f;"
                    + "%.0f;%.0f;%.0f;%.0f;"
                    + "%.0f;%.0f;%.0f;%.0f;"
                    + "%.0f;%.0f;%.0f;%.0f;"
                    + "%.0f;%.0f;%.0f;%.0f;"
                    + "%.0f;%.0f;%.0f;"
                    + "%s;%s;"
                    + "%s;%s;",
                    Typ_zadania, Podtyp_zadania,
                    // formy płatności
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
                    Stan_kasy, Stan_kasy_w_EURO, Stan_EURO_w_zlotych, Zwroty_opakowan, Sprzedaz_opakowan,
                    // Operacje specjalne
                    Ilosc_paragonow, Ilosc_paragonow_anulowanych, Wartosc_par_anulowanych, Ilosc_pozycji_STORNO, Wartosc_pozycji_STORNO,
                    Ilosc_rabatow_na_pozycje, Ilosc_narzutow_na_pozycje, Ilosc_rabatow_na_paragon, Ilosc_narzutow_na_paragon,
                    Wartosc_rabatow_na_poz, Wartosc_narzutów_na_poz, Wartosc_rabatow_na_par, Wart_narzutow_na_paragon,
                    Ilosc_otworzen_szuflady,
                    // daty
                    Poczatek, Koniec,
                    TTangoTools.bitSetToHex(Indeksy_kasjerow_32_63), TTangoTools.bitSetToHex(Indeksy_kasjerow_0_31)
            );
            // The FTP string goes straight into TTangoPacket with true, without passing through
            // createPacket as the serial branch does.
            return new TTangoPacket(packet, true);
        } else {
            // Any other transport type gets an empty packet instead of an exception. This includes
            // null, because both branches compare with == and so never dereference the type.
            return new TTangoPacket();
        }
    }

    /**
     * Returns the constant field, so the result never depends on the report's values.
     */
    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }

    /**
     * Parameters mirror the fields one for one, in the same order as both format argument lists.
     * Most are doubles passed by position, so swapping two neighbours still compiles and passes
     * the length check while putting values in the wrong slots. A value that does not fit its
     * serial width makes the constructor throw, not truncate.
     */
    public TDType_o_CashReportEx01(int GOTOWKA_Typ_platnosci, double GOTOWKA_Wartosc_poczatkowa,
            double GOTOWKA_Wartosc_platnosci, double GOTOWKA_Wpłaty, double GOTOWKA_Wypłaty,
            int EURO_Typ_platnosci, double EURO_Wartosc_poczatkowa, double EURO_Wartosc_platnosci,
            double EURO_Wpłaty, double EURO_Wypłaty,
            int KARTA_Typ_platnosci, double KARTA_Wartosc_poczatkowa, double KARTA_Wartosc_platnosci,
            double KARTA_Wpłaty, double KARTA_Wypłaty,
            int CZEK_Typ_platnosci, double CZEK_Wartosc_poczatkowa, double CZEK_Wartosc_platnosci,
            double CZEK_Wpłaty, double CZEK_Wypłaty,
            int BON_Typ_platnosci, double BON_Wartosc_poczatkowa, double BON_Wartosc_platnosci,
            double BON_Wpłaty, double BON_Wypłaty,
            int KREDYT_Typ_platnosci, double KREDYT_Wartosc_poczatkowa, double KREDYT_Wartosc_platnosci,
            double KREDYT_Wpłaty, double KREDYT_Wypłaty,
            int PRZELEW_Typ_platnosci, double PRZELEW_Wartosc_poczatkowa, double PRZELEW_Wartosc_platnosci,
            double PRZELEW_Wpłaty, double PRZELEW_Wypłaty,
            int KONTO_KLIENTA_Typ_platnosci, double KONTO_KLIENTA_Wartosc_poczatkowa, double KONTO_KLIENTA_Wartosc_platnosci,
            double KONTO_KLIENTA_Wpłaty, double KONTO_KLIENTA_Wypłaty,
            int DEFINIOWANY_1_Typ_platnosci, double DEFINIOWANY_1_Wartosc_poczatkowa, double DEFINIOWANY_1_Wartosc_platnosci,
            double DEFINIOWANY_1_Wpłaty, double DEFINIOWANY_1_Wypłaty,
            int DEFINIOWANY_2_Typ_platnosci, double DEFINIOWANY_2_Wartosc_poczatkowa, double DEFINIOWANY_2_Wartosc_platnosci,
            double DEFINIOWANY_2_Wpłaty, double DEFINIOWANY_2_Wypłaty,
            int DEFINIOWANY_3_Typ_platnosci, double DEFINIOWANY_3_Wartosc_poczatkowa, double DEFINIOWANY_3_Wartosc_platnosci,
            double DEFINIOWANY_3_Wpłaty, double DEFINIOWANY_3_Wypłaty,
            int DEFINIOWANY_4_Typ_platnosci, double DEFINIOWANY_4_Wartosc_poczatkowa, double DEFINIOWANY_4_Wartosc_platnosci,
            double DEFINIOWANY_4_Wpłaty, double DEFINIOWANY_4_Wypłaty,
            double Stan_kasy, double Stan_kasy_w_EURO, double Stan_EURO_w_zlotych, double Zwroty_opakowan, double Sprzedaz_opakowan,
            double Ilosc_paragonow, double Ilosc_paragonow_anulowanych, double Wartosc_par_anulowanych,
            double Ilosc_pozycji_STORNO, double Wartosc_pozycji_STORNO,
            double Ilosc_rabatow_na_pozycje, double Ilosc_narzutow_na_pozycje, double Ilosc_rabatow_na_paragon, double Ilosc_narzutow_na_paragon,
            double Wartosc_rabatow_na_poz, double Wartosc_narzutów_na_poz, double Wartosc_rabatow_na_par, double Wart_narzutow_na_paragon,
            double Ilosc_otworzen_szuflady,
            String Poczatek, String Koniec,
            BitSet Indeksy_kasjerow_32_63, BitSet Indeksy_kasjerow_0_31) throws ETangoDataProcessException {

        // Every field must be assigned before the check at the end, because that check calls
        // getPacket, which reads them. A getPacket call placed earlier would format default
        // values, 0 and null, instead of the arguments.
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

        // Stan_kasy and the values after it go into single 10-character fields with no type code,
        // unlike the payment groups above.
        this.Stan_kasy = Stan_kasy;
        this.Stan_kasy_w_EURO = Stan_kasy_w_EURO;
        this.Stan_EURO_w_zlotych = Stan_EURO_w_zlotych;
        this.Zwroty_opakowan = Zwroty_opakowan;
        this.Sprzedaz_opakowan = Sprzedaz_opakowan;

        // Counters and their values follow in the order the format lists expect. A count and its
        // matching value, such as the number and value of voided receipts, sit next to each other.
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

        // A null string is formatted by %s as the four letters null, padded to 12 in the serial
        // frame, so it passes the length check rather than failing it.
        this.Poczatek = Poczatek;
        this.Koniec = Koniec;

        // Assigned last, just before the check; the check then renders these sets through
        // bitSetToHex along with everything else.
        this.Indeksy_kasjerow_32_63 = Indeksy_kasjerow_32_63;
        this.Indeksy_kasjerow_0_31 = Indeksy_kasjerow_0_31;
        // sprawdzenie formatu ramki-------------------------------------------
        String p = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Any field wider than its slot lengthens the frame and lands here. For example, a
        // Stan_kasy of 10000000000 rounds to 11 digits, making the frame one character too long,
        // so the constructor throws instead of returning an instance.
        if (p.length() != packetLenght) {
            // The exception carries the rejected frame string p, so the overflowing field can be
            // found by counting widths from the start of the frame.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, p);
        }
    }

}
