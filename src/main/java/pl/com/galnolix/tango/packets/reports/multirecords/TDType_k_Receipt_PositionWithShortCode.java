/*
 * Holds the same item line as TDType_k_Receipt_Position, with an extra numeric Indeks_towaru
 * appended as a 6-column field. It renders either as a fixed-width serial packet or as a
 * semicolon-separated FTP line. The constructor builds the serial form through getPacket and
 * throws ETangoDataProcessException unless it is exactly 65 characters, which is the only
 * validation of the inputs. The packet is never flagged as last in either rendering.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * -------------------------------------------------------------------------
 * Odpkowadanie paczki danych dla zadania REPORT, Type:D,
 * TDType_k_Receipt_Position plus skrocony kod towaru 6 znakow (NUMERIC)
 */
public class TDType_k_Receipt_PositionWithShortCode implements ITangoResult {

    // -- Stałe pola pakietu
    private final String recordType; // 1 znak [D]
    private final String Typ_zadania; // 1 znak [k]
    private final boolean isLastPacket;
    /**
     * Required serial packet length. The body is the 53 characters of the plain item line plus 6
     * for Indeks_towaru, 59 in all, and the total is 6 more.
     */
    private final int packetLenght;

    // --------------------------------------------------------------------
    // -- Pola danych pakietu
    public final int Typ_pozycji;                       // 1 znak
    /**
     * Right-aligned in 18 columns. A longer code widens the packet and the constructor throws.
     */
    public final String Kod_towaru;                     // 18 znakow
    public final String Stawka_PTU;                     // 1 znak
    public final int Precyzja;                       // 1 znak
    public final double Ilosc;                          // 10 znakow
    public final double Cena;                           // 10 znakow
    /**
     * Rounded half up to a whole number in 10 columns, like Ilosc and Cena.
     */
    public final double Wartosc_z_rabatem;              // 10 znakow
    /**
     * 6 znakow (NUMERIC) skrocony kod towaru, indes towaru
     */
    public final int Indeks_towaru;

    // --------------------------------------------------------------------
    public TDType_k_Receipt_PositionWithShortCode(int Typ_pozycji,
            String Kod_towaru,
            String Stawka_PTU,
            int Precyzja,
            double Ilosc,
            double Cena,
            double Wartosc_z_rabatem,
            int Indeks_towaru) throws ETangoDataProcessException {

        // -- Stałe pola pakietu
        this.recordType = "D";                          // 1 znak [D]
        this.Typ_zadania = "k";                         // 1 znak [k]
        this.isLastPacket = false;
        this.packetLenght = 65;

        // -- Dane pakietu
        this.Typ_pozycji = Typ_pozycji;
        this.Kod_towaru = Kod_towaru;
        this.Stawka_PTU = Stawka_PTU;
        this.Precyzja = Precyzja;
        this.Ilosc = Ilosc;
        this.Cena = Cena;
        this.Wartosc_z_rabatem = Wartosc_z_rabatem;
        this.Indeks_towaru = Indeks_towaru;

        // -- Sprawdzenie calkowitej dlugosci pakietu
        String sPacket = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // Any column overflow changes the length away from 65, and this throws with the built
        // packet text.
        if (sPacket.length() != this.packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
        }

    }

    /**
     * Called from the constructor before it returns, so it may use only fields assigned above the
     * length check.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tp) {
        TTangoPacket result = new TTangoPacket();

        if (tp == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // Identical to the plain item line up to Wartosc_z_rabatem, with %6d appended last for
            // Indeks_towaru.
            String wynik = String.format("%s%s%1d%18s%1s%1d%10.0f%10.0f%10.0f%6d",
                    this.recordType, // 1 znak [D]
                    this.Typ_zadania, // 1 znak [k]
                    this.Typ_pozycji,
                    this.Kod_towaru,
                    this.Stawka_PTU,
                    this.Precyzja,
                    this.Ilosc,
                    this.Cena,
                    this.Wartosc_z_rabatem,
                    this.Indeks_towaru);

            // Passes false literally, so the serial packet is never marked last.
            result = new TTangoPacket(TTangoTools.createPacket(wynik, false));

        } else if (tp == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // Indeks_towaru is the final field, printed with plain %d and followed by ';'. This
            // form omits recordType and is never length-checked.
            String wynik = String.format("%s;%d;%s;%s;%d;%.0f;%.0f;%.0f;%d;",
                    this.Typ_zadania, // 1 znak [k]
                    this.Typ_pozycji,
                    this.Kod_towaru,
                    this.Stawka_PTU,
                    this.Precyzja,
                    this.Ilosc,
                    this.Cena,
                    this.Wartosc_z_rabatem,
                    this.Indeks_towaru);
            result = new TTangoPacket(wynik, false);
        }
        // For other TANGO_TYPE values, the empty packet from the no-argument constructor is
        // returned.
        return result;
    }

    @Override
    public boolean isLastPacket() {
        return false;
    }

}
