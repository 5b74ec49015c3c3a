/*
 * Holds one closing record of a report entry and renders it two ways. The record carries the fixed
 * markers D, k and 4, followed by an item count, two numbers, a date string, a time string, two
 * identifiers, a sign character and eight amounts. It is rendered either as a fixed-width
 * serial-port packet or as a semicolon-separated FTP-manager line. The constructor stores the
 * values and then builds the serial form through getPacket. It throws unless that packet is
 * exactly 118 characters, so an instance exists only when every value fits its column. The
 * last-packet flag goes into both renderings and is returned by isLastPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * -------------------------------------------------------------------------
 * Odpkowadanie paczki danych dla zadania REPORT, Type:D
 *
 */
public class TDType_k_Receipt_End implements ITangoResult {

    // -- Stałe pola pakietu
    private final String recordType; // 1 znak [D]
    private final String Typ_zadania; // 1 znak [k]
    /**
     * Always 4. It is printed with %1d in the serial form and with %d in the FTP form.
     */
    public final int Typ_pozycji; // 1 znak [4]
    /**
     * Required length of the whole serial packet string. With every field at its exact width the
     * formatted body is 112 characters (1+1+1+3+10+10+8+4+1+2+1 plus 7×10), so the check passes
     * only if TTangoTools.createPacket and TTangoPacket add 6 characters around it.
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
    /**
     * Printed with %1s, so it must be one character. An empty string is padded to a single space
     * and still passes the length check.
     */
    public final String Znak_wartosci_paragonu;         // 1 znak [+/-]
    /**
     * This and the six amounts below are each printed with %10.0f. Java rounds half up to a whole
     * number and right-aligns the result, so 1234.56 becomes six spaces followed by 1235.
     */
    public final double Wartosc;                        // 10 znakow
    public final double Platnosc_gotowka;               // 10 znakow
    public final double Platnosc_czekiem;               // 10 znakow
    public final double Platnosc_karta_kredytowa;       // 10 znakow
    public final double Platnosc_talonem;               // 10 znakow
    public final double Kredyt;                         // 10 znakow
    public final double Zwrot_gotowki;                  // 10 znakow

    private final boolean isLastPacket;

    // --------------------------------------------------------------------
    public TDType_k_Receipt_End(int Liczba_pozycji,
            double Numer_paragonu,
            double Numer_wydruku,
            String Data_wystawienia,
            String Czas_wystawienia,
            String Numer_kasjera,
            String Numer_kasy,
            String Znak_wartosci_paragonu,
            double Wartosc,
            double Platnosc_gotowka,
            double Platnosc_czekiem,
            double Platnosc_karta_kredytowa,
            double Platnosc_talonem,
            double Kredyt,
            double Zwrot_gotowki,
            boolean lp) throws ETangoDataProcessException {

        // -- Stałe pola pakietu
        this.recordType = "D";                          // 1 znak [D]
        this.Typ_zadania = "k";                         // 1 znak [k]
        this.Typ_pozycji = 4;                           // 1 znak [4]
        this.packetLenght = 118;                        // dlugosc calego pakietu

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
        this.Platnosc_gotowka = Platnosc_gotowka;
        this.Platnosc_czekiem = Platnosc_czekiem;
        this.Platnosc_karta_kredytowa = Platnosc_karta_kredytowa;
        this.Platnosc_talonem = Platnosc_talonem;
        this.Kredyt = Kredyt;
        this.Zwrot_gotowki = Zwrot_gotowki;

        // Must be assigned before the length check, because getPacket reads it while building the
        // serial packet.
        this.isLastPacket = lp;

        // -- Sprawdzenie calkowitej dlugosci pakietu
        String sPacket = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Format widths are minimums, not limits. A too-long value widens its column instead of
        // being cut. For example, Liczba_pozycji 1000 prints as 4 characters, the body grows to
        // 113, and this check throws with the built packet text. Shorter strings are left-padded
        // with spaces, so they pass.
        if (sPacket.length() != this.packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
        }
    }

    /**
     * The constructor also calls this method before it returns, so it may only read fields
     * assigned above the length check.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tp) {
        TTangoPacket result = new TTangoPacket();

        if (tp == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // Argument order must follow the specifiers exactly, because a value's position in
            // this string is its position in the record.
            String wynik = String.format("%s%s%1d%3d%10.0f%10.0f"
                    + "%8s%4s%1s%2s%1s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f",
                    this.recordType, // 1 znak [D]
                    this.Typ_zadania, // 1 znak [k]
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
                    this.Platnosc_gotowka,
                    this.Platnosc_czekiem,
                    this.Platnosc_karta_kredytowa,
                    this.Platnosc_talonem,
                    this.Kredyt,
                    this.Zwrot_gotowki);

            // Only the serial body goes through TTangoTools.createPacket, together with the
            // last-packet flag.
            result = new TTangoPacket(TTangoTools.createPacket(wynik, this.isLastPacket));

        } else if (tp == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // The FTP form drops recordType and all widths, and ends every field, including the
            // last, with ';'. With Liczba_pozycji 3 it starts "k;4;3;". This form is never
            // length-checked, so values too wide for the serial columns still render here.
            String wynik = String.format("%s;%d;%d;%.0f;%.0f"
                    + ";%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    this.Typ_zadania, // 1 znak [k]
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
                    this.Platnosc_gotowka,
                    this.Platnosc_czekiem,
                    this.Platnosc_karta_kredytowa,
                    this.Platnosc_talonem,
                    this.Kredyt,
                    this.Zwrot_gotowki);
            // Unlike the serial branch, the flag goes straight to the TTangoPacket constructor
            // without TTangoTools.createPacket.
            result = new TTangoPacket(wynik, this.isLastPacket);
        }
        // Any TANGO_TYPE other than SERIAL_PORT or FTP_MANAGER gets the packet built by the
        // no-argument constructor at the top.
        return result;
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
