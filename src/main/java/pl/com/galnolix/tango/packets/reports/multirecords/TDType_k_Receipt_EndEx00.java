/*
 * Extends the closing record of TDType_k_Receipt_End with the sub-type marker #00 and three more
 * amounts, placed before Zwrot_gotowki. It renders as either a fixed-width serial packet or a
 * semicolon-separated FTP line. As in the base record, the constructor stores the values, builds
 * the serial form through getPacket, and throws ETangoDataProcessException unless the packet is
 * exactly 151 characters. The last-packet flag is passed to both renderings and returned by
 * isLastPacket. The shared fields keep the same columns and order as the base record.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * -------------------------------------------------------------------------
 * Odpkowadanie paczki danych dla zadania REPORT PODTYP 00
 * Rozwiniecie funkcji TDType_k_Receipt_End
 *
 */
public class TDType_k_Receipt_EndEx00 implements ITangoResult {

    // -- Stałe pola pakietu
    private final String recordType; // 1 znak [D]
    private final String Typ_zadania; // 1 znak [k]
    /**
     * Always "#00". It is written straight after Typ_zadania in both forms, so the serial record
     * starts "Dk#004".
     */
    private final String Podtyp_zadania; // 3 znaki [#00]
    public final int Typ_pozycji; // 1 znak [4]
    /**
     * Required serial packet length. The body is 145 characters when every value fits
     * (1+1+3+1+3+10+10+8+4+1+2+1 plus 10 amounts of 10), six more than the base record's 112 body
     * characters, with the same 6-character difference to the total.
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
     * Printed with %1s. An empty string becomes one space and passes, while two characters
     * lengthen the packet and fail the check.
     */
    public final String Znak_wartosci_paragonu;         // 1 znak [+/-]
    public final double Wartosc;                        // 10 znakow
    public final double Platnosc_gotowka;               // 10 znakow
    public final double Platnosc_czekiem;               // 10 znakow
    public final double Platnosc_karta_kredytowa;       // 10 znakow
    public final double Platnosc_talonem;               // 10 znakow
    public final double Kredyt;                         // 10 znakow
    /**
     * This field and the two after it are the amounts this record adds over TDType_k_Receipt_End.
     * They sit between Kredyt and Zwrot_gotowki in both renderings, each rounded half up to a
     * whole number in a 10-column field.
     */
    public final double Platnosc_przelewu;              // 10 znakow
    public final double Platnosc_Euro;                  // 10 znakow
    public final double Reszta_Euro;                    // 10 znakow
    public final double Zwrot_gotowki;                  // 10 znakow

    private final boolean isLastPacket;

    // --------------------------------------------------------------------
    public TDType_k_Receipt_EndEx00(int Liczba_pozycji,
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
            double Platnosc_przelewu,
            double Platnosc_Euro,
            double Reszta_Euro,
            double Zwrot_gotowki,
            boolean lp) throws ETangoDataProcessException {

        // -- Stałe pola pakietu
        this.recordType = "D";                          // 1 znak [D]
        this.Typ_zadania = "k";                         // 1 znak [k]
        this.Podtyp_zadania = "#00";                    // 3 znaki [#00]
        this.Typ_pozycji = 4;                           // 1 znak [4]
        this.packetLenght = 151;                        // dlugosc calego pakietu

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
        this.Platnosc_przelewu = Platnosc_przelewu;
        this.Platnosc_Euro = Platnosc_Euro;
        this.Reszta_Euro = Reszta_Euro;
        this.Zwrot_gotowki = Zwrot_gotowki;

        // Set before the length check, because getPacket reads it while building the serial
        // packet.
        this.isLastPacket = lp;

        // -- Sprawdzenie calkowitej dlugosci pakietu
        String sPacket = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Widths in the format are minimums. A value that overflows its column, such as an amount
        // of 1e10 printing as 11 digits, makes the string 152 characters, and this throws with
        // that text. Null strings print as "null", which only fits columns of width 4 or more.
        if (sPacket.length() != this.packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
        }
    }

    /**
     * Also runs inside the constructor before it finishes, so it must use only fields assigned
     * before the length check.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tp) {
        TTangoPacket result = new TTangoPacket();

        if (tp == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // The order of specifiers and arguments fixes the column layout. Inserting a field
            // means updating both lists and packetLenght together.
            String wynik = String.format("%s%s%s%1d%3d%10.0f%10.0f"
                    + "%8s%4s%1s%2s%1s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f",
                    this.recordType, // 1 znak [D]
                    this.Typ_zadania, // 1 znak [k]
                    this.Podtyp_zadania, // 3 znaki [#00]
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
                    this.Platnosc_przelewu,
                    this.Platnosc_Euro,
                    this.Reszta_Euro,
                    this.Zwrot_gotowki);

            // The serial body is wrapped by TTangoTools.createPacket together with the last-packet
            // flag. The length check measures this wrapped result.
            result = new TTangoPacket(TTangoTools.createPacket(wynik, this.isLastPacket));

        } else if (tp == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // Typ_zadania and Podtyp_zadania are joined without a separator, so the line begins
            // "k#00;4;". recordType is omitted, every field is followed by ';', and nothing is
            // padded or length-checked.
            String wynik = String.format("%s%s;%d;%d;%.0f;%.0f"
                    + ";%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    this.Typ_zadania, // 1 znak [k]
                    this.Podtyp_zadania, // 3 znaki [#00]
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
                    this.Platnosc_przelewu,
                    this.Platnosc_Euro,
                    this.Reszta_Euro,
                    this.Zwrot_gotowki);
            // The FTP line goes directly into TTangoPacket with the flag, bypassing
            // TTangoTools.createPacket.
            result = new TTangoPacket(wynik, this.isLastPacket);
        }
        // For a TANGO_TYPE that is neither SERIAL_PORT nor FTP_MANAGER, the empty packet created
        // at the top is returned.
        return result;
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
