/*
 * Another form of the closing record, with sub-type marker #01. After the shared header and
 * Wartosc, it stores four payment slots, each made of a type, a form number and a value, followed
 * by Reszta_Euro and Reszta. It renders either as a fixed-width serial packet or as a
 * semicolon-separated FTP line. The constructor stores everything, builds the serial form through
 * getPacket, and throws ETangoDataProcessException unless that packet is exactly 137 characters
 * long. The last-packet flag is threaded into both renderings and returned by isLastPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * -------------------------------------------------------------------------
 * Odpkowadanie paczki danych dla zadania REPORT PODTYP 01
 * Rozwiniecie funkcji TDType_k_Receipt_End,TDType_k_Receipt_EndEx00
 *
 */
public class TDType_k_Receipt_EndEx01 implements ITangoResult {

    // -- Stałe pola pakietu
    private final String recordType; // 1 znak [D]
    private final String Typ_zadania; // 1 znak [k]
    /**
     * Always "#01". It follows Typ_zadania directly in both forms.
     */
    private final String Podtyp_zadania; // 3 znaki [#01]
    public final int Typ_pozycji; // 1 znak [4]
    /**
     * Required serial packet length. When every value fits, the body is 55 characters up to and
     * including Wartosc, 56 for the four slots of 2+2+10, and 20 for the two trailing amounts, 131
     * in all. As in the other closing records, the total is 6 more than the body.
     */
    private final int packetLenght; // dlugosc calego pakietu

    // --------------------------------------------------------------------
    // -- Pola danych pakietu
    public final int Liczba_pozycji;                    // 3 znaki
    public final double Numer_paragonu;                 // 10 znakow
    public final double Numer_wydruku;                  // 10 znakow 
    public final String Data_wystawienia;               // 8 znakow
    public final String Czas_wystawienia;               // 4 znaki
    public final String Numer_kasjera;                  // 1 znak
    public final String Numer_kasy;                     // 2 znaki
    public final String Znak_wartosci_paragonu;         // 1 znak [+/-]
    public final double Wartosc;                        // 10 znakow

    /**
     * Each slot's type and form number is printed with %2d, so it fits only from -9 to 99. A value
     * of 100 takes three columns, and the constructor's length check throws.
     */
    public final int Typ_platnosci_1; // 2 znaki
    public final int Nr_formy_platnosci_1; // 2 znaki
    /**
     * Each slot value is rounded half up to a whole number in a 10-column field. For example, 49.5
     * prints as eight spaces followed by 50.
     */
    public final double Wartosc_formy_platnosci_1; // 10 znakow

    public final int Typ_platnosci_2; // 2 znaki
    public final int Nr_formy_platnosci_2; // 2 znaki
    public final double Wartosc_formy_platnosci_2; // 10 znakow

    public final int Typ_platnosci_3; // 2 znaki
    public final int Nr_formy_platnosci_3; // 2 znaki
    public final double Wartosc_formy_platnosci_3; // 10 znakow

    public final int Typ_platnosci_4; // 2 znaki
    public final int Nr_formy_platnosci_4; // 2 znaki
    public final double Wartosc_formy_platnosci_4; // 10 znakow

    /**
     * The two trailing amounts close the record in both forms, with Reszta last.
     */
    public final double Reszta_Euro;                    // 10 znakow
    public final double Reszta;                  // 10 znakow

    private final boolean isLastPacket;

    // --------------------------------------------------------------------
    public TDType_k_Receipt_EndEx01(int Liczba_pozycji,
            double Numer_paragonu,
            double Numer_wydruku,
            String Data_wystawienia,
            String Czas_wystawienia,
            String Numer_kasjera,
            String Numer_kasy,
            String Znak_wartosci_paragonu,
            double Wartosc,
            int Typ_platnosci_1,
            int Nr_formy_platnosci_1,
            double Wartosc_formy_platnosci_1,
            int Typ_platnosci_2,
            int Nr_formy_platnosci_2,
            double Wartosc_formy_platnosci_2,
            int Typ_platnosci_3,
            int Nr_formy_platnosci_3,
            double Wartosc_formy_platnosci_3,
            int Typ_platnosci_4,
            int Nr_formy_platnosci_4,
            double Wartosc_formy_platnosci_4,
            double Reszta_Euro,
            double Reszta,
            boolean lp) throws ETangoDataProcessException {

        // -- Stałe pola pakietu
        this.recordType = "D";                          // 1 znak [D]
        this.Typ_zadania = "k";                         // 1 znak [k]
        this.Podtyp_zadania = "#01";
        this.Typ_pozycji = 4;                           // 1 znak [4]
        this.packetLenght = 137;                        // dlugosc calego pakietu

        // -- Dane pakietu
        this.Liczba_pozycji = Liczba_pozycji;
        this.Numer_paragonu = Numer_paragonu;
        this.Numer_wydruku = Numer_wydruku;
        this.Data_wystawienia = Data_wystawienia;
        this.Czas_wystawienia = Czas_wystawienia;
        this.Numer_kasjera = Numer_kasjera;
        this.Numer_kasy = Numer_kasy;
        this.Znak_wartosci_paragonu = Znak_wartosci_paragonu;
        this.Wartosc = Wartosc;

        this.Typ_platnosci_1 = Typ_platnosci_1;
        this.Nr_formy_platnosci_1 = Nr_formy_platnosci_1;
        this.Wartosc_formy_platnosci_1 = Wartosc_formy_platnosci_1;

        this.Typ_platnosci_2 = Typ_platnosci_2;
        this.Nr_formy_platnosci_2 = Nr_formy_platnosci_2;
        this.Wartosc_formy_platnosci_2 = Wartosc_formy_platnosci_2;

        this.Typ_platnosci_3 = Typ_platnosci_3;
        this.Nr_formy_platnosci_3 = Nr_formy_platnosci_3;
        this.Wartosc_formy_platnosci_3 = Wartosc_formy_platnosci_3;

        this.Typ_platnosci_4 = Typ_platnosci_4;
        this.Nr_formy_platnosci_4 = Nr_formy_platnosci_4;
        this.Wartosc_formy_platnosci_4 = Wartosc_formy_platnosci_4;

        this.Reszta_Euro = Reszta_Euro;
        this.Reszta = Reszta;

        // Assigned before the check, because getPacket reads it.
        this.isLastPacket = lp;

        // -- Sprawdzenie calkowitej dlugosci pakietu
        String sPacket = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // The only validation of the inputs. Any value wider than its format width, including a
        // null string in a column narrower than 4, changes the length from 137 and throws with the
        // built packet text. Shorter strings are left-padded with spaces and pass.
        if (sPacket.length() != this.packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
        }
    }

    /**
     * The constructor calls this method while the object is still being built. Everything it reads
     * must therefore be assigned before that call.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tp) {
        TTangoPacket result = new TTangoPacket();

        if (tp == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // Each slot is rendered as %2d%2d%10.0f in slot order 1 to 4. Keep the argument list
            // aligned with these specifiers, because positions define the record layout.
            String wynik = String.format("%s%s%s%1d%3d%10.0f%10.0f"
                    + "%8s%4s%1s%2s%1s%10.0f%2d%2d%10.0f%2d%2d%10.0f%2d%2d%10.0f%2d%2d%10.0f%10.0f%10.0f",
                    this.recordType, // 1 znak [D]
                    this.Typ_zadania, // 1 znak [k]
                    this.Podtyp_zadania, // 3 znaki [#01]
                    this.Typ_pozycji, // 1 znak [4]
                    this.Liczba_pozycji,
                    this.Numer_paragonu,
                    this.Numer_wydruku,
                    this.Data_wystawienia,
                    this.Czas_wystawienia,
                    this.Numer_kasjera,
                    this.Numer_kasy,
                    this.Znak_wartosci_paragonu,
                    this.Wartosc,
                    this.Typ_platnosci_1,
                    this.Nr_formy_platnosci_1,
                    this.Wartosc_formy_platnosci_1,
                    this.Typ_platnosci_2,
                    this.Nr_formy_platnosci_2,
                    this.Wartosc_formy_platnosci_2,
                    this.Typ_platnosci_3,
                    this.Nr_formy_platnosci_3,
                    this.Wartosc_formy_platnosci_3,
                    this.Typ_platnosci_4,
                    this.Nr_formy_platnosci_4,
                    this.Wartosc_formy_platnosci_4,
                    this.Reszta_Euro,
                    this.Reszta);

            // The serial body and last-packet flag go through TTangoTools.createPacket. That
            // wrapped string is what the constructor measures.
            result = new TTangoPacket(TTangoTools.createPacket(wynik, this.isLastPacket));

        } else if (tp == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // The line starts "k#01;4;" with no recordType. Slot integers are printed with plain
            // %d and amounts with %.0f, each followed by ';', including the last. This form has no
            // width limits and is never length-checked.
            String wynik = String.format("%s%s;%d;%d;%.0f;%.0f"
                    + ";%s;%s;%s;%s;%s;%.0f;%d;%d;%.0f;%d;%d;%.0f;%d;%d;%.0f;%d;%d;%.0f;%.0f;%.0f;",
                    this.Typ_zadania, // 1 znak [k]
                    this.Podtyp_zadania, // 3 znaki [#01]
                    this.Typ_pozycji, // 1 znak [4]
                    this.Liczba_pozycji,
                    this.Numer_paragonu,
                    this.Numer_wydruku,
                    this.Data_wystawienia,
                    this.Czas_wystawienia,
                    this.Numer_kasjera,
                    this.Numer_kasy,
                    this.Znak_wartosci_paragonu,
                    this.Wartosc,
                    this.Typ_platnosci_1,
                    this.Nr_formy_platnosci_1,
                    this.Wartosc_formy_platnosci_1,
                    this.Typ_platnosci_2,
                    this.Nr_formy_platnosci_2,
                    this.Wartosc_formy_platnosci_2,
                    this.Typ_platnosci_3,
                    this.Nr_formy_platnosci_3,
                    this.Wartosc_formy_platnosci_3,
                    this.Typ_platnosci_4,
                    this.Nr_formy_platnosci_4,
                    this.Wartosc_formy_platnosci_4,
                    this.Reszta_Euro,
                    this.Reszta);
            // The FTP line is stored in TTangoPacket directly with the flag, not through
            // TTangoTools.createPacket.
            result = new TTangoPacket(wynik, this.isLastPacket);
        }
        // Any other TANGO_TYPE gets the packet from the no-argument constructor.
        return result;
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
