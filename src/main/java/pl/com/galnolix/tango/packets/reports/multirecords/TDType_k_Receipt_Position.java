/*
 * Holds one item line of a report, with a caller-supplied item type, an 18-column code, a
 * one-character rate, a precision digit and three amounts. It renders either as a fixed-width
 * serial packet or as a semicolon-separated FTP line. The constructor validates by building the
 * serial form through getPacket and throwing ETangoDataProcessException unless it is exactly 59
 * characters. Both renderings, and isLastPacket, always treat it as not the last packet.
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
 */
public class TDType_k_Receipt_Position implements ITangoResult {

    // -- Stałe pola pakietu
    private final String recordType; // 1 znak [D]
    private final String Typ_zadania; // 1 znak [k]
    private final boolean isLastPacket;
    /**
     * Required serial packet length. The body is 53 characters (1+1+1+18+1+1 plus three amounts of
     * 10), and the total is 6 more, as with the closing records.
     */
    private final int packetLenght;

    // --------------------------------------------------------------------
    // -- Pola danych pakietu
    public final int Typ_pozycji;                       // 1 znak
    /**
     * Right-aligned in 18 columns, so a 13-character code gets 5 leading spaces. A code of 19 or
     * more characters fails the length check.
     */
    public final String Kod_towaru;                     // 18 znakow
    public final String Stawka_PTU;                     // 1 znak
    public final int Precyzja;                       // 1 znak
    /**
     * Ilosc, Cena and Wartosc_z_rabatem are each rounded half up to a whole number in 10 columns.
     * For example, 2.5 prints as nine spaces followed by 3.
     */
    public final double Ilosc;                          // 10 znakow
    public final double Cena;                           // 10 znakow
    public final double Wartosc_z_rabatem;              // 10 znakow

    // --------------------------------------------------------------------
    public TDType_k_Receipt_Position(int Typ_pozycji,
            String Kod_towaru,
            String Stawka_PTU,
            int Precyzja,
            double Ilosc,
            double Cena,
            double Wartosc_z_rabatem) throws ETangoDataProcessException {

        // -- Stałe pola pakietu
        this.recordType = "D";                          // 1 znak [D]
        this.Typ_zadania = "k";                         // 1 znak [k]
        this.isLastPacket = false;
        this.packetLenght = 59;

        // -- Dane pakietu
        this.Typ_pozycji = Typ_pozycji;
        this.Kod_towaru = Kod_towaru;
        this.Stawka_PTU = Stawka_PTU;
        this.Precyzja = Precyzja;
        this.Ilosc = Ilosc;
        this.Cena = Cena;
        this.Wartosc_z_rabatem = Wartosc_z_rabatem;

        // -- Sprawdzenie calkowitej dlugosci pakietu
        String sPacket = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Every serial value must fit its column for the length to come out at exactly 59. A wider
        // value grows the string, and this throws with the built packet text.
        if (sPacket.length() != this.packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
        }

    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tp) {
        TTangoPacket result = new TTangoPacket();

        if (tp == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // Specifier order defines the column layout. It must stay matched with the argument
            // list and packetLenght.
            String wynik = String.format("%s%s%1d%18s%1s%1d%10.0f%10.0f%10.0f",
                    this.recordType, // 1 znak [D]
                    this.Typ_zadania, // 1 znak [k]
                    this.Typ_pozycji,
                    this.Kod_towaru,
                    this.Stawka_PTU,
                    this.Precyzja,
                    this.Ilosc,
                    this.Cena,
                    this.Wartosc_z_rabatem);

            // Passes false literally rather than the isLastPacket field, so an item line is never
            // marked last.
            result = new TTangoPacket(TTangoTools.createPacket(wynik, false));

        } else if (tp == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // The FTP form omits recordType, uses no widths, and ends each field with ';'. With
            // Typ_pozycji 1 the line starts "k;1;".
            String wynik = String.format("%s;%d;%s;%s;%d;%.0f;%.0f;%.0f;",
                    this.Typ_zadania, // 1 znak [k]
                    this.Typ_pozycji,
                    this.Kod_towaru,
                    this.Stawka_PTU,
                    this.Precyzja,
                    this.Ilosc,
                    this.Cena,
                    this.Wartosc_z_rabatem);
            result = new TTangoPacket(wynik, false);
        }
        // Any TANGO_TYPE other than SERIAL_PORT or FTP_MANAGER gets the packet from the
        // no-argument constructor.
        return result;
    }

    @Override
    public boolean isLastPacket() {
        return false;
    }

}
