/*
 * Builds the seller record for request type '&' with subtype '#00': a seller number and name
 * followed by seven counts and amounts, in serial-port or FTP layout. The constructor assigns
 * every field, then renders the serial layout and throws ETangoDataProcessException unless it is
 * exactly 133 characters. getPacket chooses the layout by engine type, and isLastPacket returns
 * the flag fixed at construction.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 *
 * Typ zadania &  #00 Raport sprzedawców
 */
public class TDType__SellerRepEx00 implements ITangoResult {

    // stałe pakietu
    private final String D = "D";
    private final String Typ_zadania = "&";
    private final String Podtyp_zadania = "#00";
    /**
     * 133 is 6 more than the 127-character serial content: 'D', '&' and '#00' (5), a 2-column
     * seller number, a 20-column name, four 10-column counts (40) and three 20-column amounts
     * (60).
     */
    private final int packetLenght = 133;

    // wartości przekazywane przez formatkę i podstawiane do pakietu
    public final int Numer_sprzedawcy;
    public final String Nazwa_sprzedawcy;
    public final double Ilosc_paragonow;
    public final double Ilosc_pozycji;
    public final double Ilosc_opakowan;
    public final double Ilosc_zwroconych_opakowan;
    public final double Sprzedaz;
    public final double Sprzedaz_opakowan;
    public final double Zwroty_opakowan;
    /**
     * Passed to the packet in both layouts; it cannot change after construction.
     */
    private final boolean isLastPacket;

    public TDType__SellerRepEx00(
            int Numer_sprzedawcy,
            String Nazwa_sprzedawcy,
            double Ilosc_paragonow,
            double Ilosc_pozycji,
            double Ilosc_opakowan,
            double Ilosc_zwroconych_opakowan,
            double Sprzedaz,
            double Sprzedaz_opakowan,
            double Zwroty_opakowan,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.Numer_sprzedawcy = Numer_sprzedawcy;
        this.Nazwa_sprzedawcy = Nazwa_sprzedawcy;
        this.Ilosc_paragonow = Ilosc_paragonow;
        this.Ilosc_pozycji = Ilosc_pozycji;
        this.Ilosc_opakowan = Ilosc_opakowan;
        this.Ilosc_zwroconych_opakowan = Ilosc_zwroconych_opakowan;
        this.Sprzedaz = Sprzedaz;
        this.Sprzedaz_opakowan = Sprzedaz_opakowan;
        this.Zwroty_opakowan = Zwroty_opakowan;
        this.isLastPacket = isLastPacket;

        // Any of these widen the content and end here with EXCEPTION_0E carrying the text: a
        // seller number outside -9 to 99, a name longer than 20 characters (or a null name,
        // printed as "null"), or a count that rounds to more than 10 columns.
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
            // Numbers are rounded to whole values and right-justified. For example,
            // Ilosc_paragonow 42.6 becomes 8 spaces then "43", filling its 10 columns.
            String packetContent = String.format("%s%s%s%2d%20s%10.0f%10.0f%10.0f%10.0f%20.0f%20.0f%20.0f",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Numer_sprzedawcy,
                    Nazwa_sprzedawcy,
                    Ilosc_paragonow,
                    Ilosc_pozycji,
                    Ilosc_opakowan,
                    Ilosc_zwroconych_opakowan,
                    Sprzedaz,
                    Sprzedaz_opakowan,
                    Zwroty_opakowan);
            // The serial content goes with the flag through TTangoTools.createPacket before being
            // wrapped in a TTangoPacket.
            return new TTangoPacket(TTangoTools.createPacket(packetContent, isLastPacket));
        } else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // Type and subtype are joined as '&#00', and the remaining fields each end with a
            // semicolon.
            String packetContent = String.format("%s%s;%d;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    Typ_zadania,
                    Podtyp_zadania,
                    Numer_sprzedawcy,
                    Nazwa_sprzedawcy,
                    Ilosc_paragonow,
                    Ilosc_pozycji,
                    Ilosc_opakowan,
                    Ilosc_zwroconych_opakowan,
                    Sprzedaz,
                    Sprzedaz_opakowan,
                    Zwroty_opakowan);
            // The FTP text goes straight into TTangoPacket with the flag, without createPacket.
            return new TTangoPacket(packetContent, isLastPacket);
        }
        // Other engine types get a packet from the no-argument constructor.
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }

}
