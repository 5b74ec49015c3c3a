/*
 * Builds the type 'U' record: an item code, a name and four numbers, in serial-port or FTP layout.
 * The constructor stores the values and renders the serial layout once, throwing unless it is 99
 * characters long. Unlike the other records here, the last-packet flag can be changed after
 * construction through setLastPacket, and getPacket reads its current value on every call.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 *
 * Typ zadania 'U'
 * Pobierz dane sprzedaży dla towaru
 */

public class TDType_U_PLUReport implements ITangoResult {

    // stałe pakietu
    private final String D = "D";
    private final String Typ_zadania = "U";
    /**
     * 99 is 6 more than the 93-character serial content: 2 for 'D' and 'U', 18 + 18 for the code
     * and name, and 20 + 20 + 10 + 5 for the numbers.
     */
    private final int packetLenght = 99;

    // wartości przekazywane przez formatkę i podstawiane do pakietu
    public final String Kod_towaru;
    public final String Nazwa;
    public final double Sprzedaz;
    public final double Ilosc;
    public final double Srednia_cena_towaru;
    public final double Udzial_procentowy;
    private boolean isLastPacket;

    // konstruktor
    public TDType_U_PLUReport(
            String Kod_towaru,
            String Nazwa,
            double Sprzedaz,
            double Ilosc,
            double Srednia_cena_towaru,
            double Udzial_procentowy,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.Kod_towaru = Kod_towaru;
        this.Nazwa = Nazwa;
        this.Sprzedaz = Sprzedaz;
        this.Ilosc = Ilosc;
        this.Srednia_cena_towaru = Srednia_cena_towaru;
        this.Udzial_procentowy = Udzial_procentowy;
        this.isLastPacket = isLastPacket;

        // This check needs all fields assigned first; a mismatch raises EXCEPTION_0E with the
        // built text.
        String s = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (s.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s);
        }
    }

    /**
     * FORMAT PAKIETU:
     *
     * | pole_1 | pole_2 |... |pole_n |
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
        if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // The code is left-justified and the name right-justified, 18 columns each. Longer
            // strings are not cut, so they lengthen the content. Udzial_procentowy has only 5
            // columns, so a rounded value of 100000 or more also overflows.
            String packetContent = String.format("%s%s%-18s%18s%20.0f%20.0f%10.0f%5.0f",
                    D,
                    Typ_zadania,
                    Kod_towaru,
                    Nazwa,
                    Sprzedaz,
                    Ilosc,
                    Srednia_cena_towaru,
                    Udzial_procentowy);
            return new TTangoPacket(TTangoTools.createPacket(packetContent, isLastPacket));
        } else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // FTP layout: semicolon-terminated fields without the 'D' prefix or padding, built
            // directly into TTangoPacket with the flag.
            String packetContent = String.format("%s;%s;%s;%.0f;%.0f;%.0f;%.0f;",
                    Typ_zadania,
                    Kod_towaru,
                    Nazwa,
                    Sprzedaz,
                    Ilosc,
                    Srednia_cena_towaru,
                    Udzial_procentowy);
            return new TTangoPacket(packetContent, isLastPacket);
        }
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }

    /**
     * Affects only later getPacket and isLastPacket calls; the constructor's length check is not
     * run again.
     */
    public void setLastPacket(boolean lastPacket) {
        isLastPacket = lastPacket;
    }
}
