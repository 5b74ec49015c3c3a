/*
 * Builds the type 'S' record: a cashier number, a sign string and eight amounts, laid out for
 * either the serial port or the FTP manager. The constructor stores every value first, then
 * renders the serial layout once to check its length. A value that does not fit therefore fails
 * when the object is built, not later when it is sent. getPacket is the one place both layouts are
 * produced, and isLastPacket reports the flag fixed at construction.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 *
 * Typ zadania 'S'
 * Raport kasjera
 */
public class TDType_S_CashierReport implements ITangoResult {

    // stałe pakietu
    private final String D = "D";
    private final String Typ_zadania = "S";
    /**
     * 170 is 6 more than the 164-character serial content built when the cashier number has one
     * digit and the sign has one character: 'D' and 'S' (2), the number (1), the sign (1) and
     * eight 20-column amounts (160).
     */
    private final int packetLenght = 170;

    // wartości przekazywane przez formatkę i podstawiane do pakietu
    public final int Numer_kasjera;
    public final String Znak_wartosci_gotowki;
    public final double Gotowka;
    public final double Czeki;
    public final double Karty_kredytowe;
    public final double Kredyt;
    public final double Talony;
    public final double Zwroty;
    public final double Wplaty;
    public final double Wyplaty;
    /**
     * Given to the packet in both layouts and returned by isLastPacket; it cannot change after
     * construction.
     */
    private final boolean isLastPacket;

    public TDType_S_CashierReport(
            int Numer_kasjera,
            String Znak_wartosci_gotowki,
            double Gotowka,
            double Czeki,
            double Karty_kredytowe,
            double Kredyt,
            double Talony,
            double Zwroty,
            double Wplaty,
            double Wyplaty,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.Numer_kasjera = Numer_kasjera;
        this.Znak_wartosci_gotowki = Znak_wartosci_gotowki;
        this.Gotowka = Gotowka;
        this.Czeki = Czeki;
        this.Karty_kredytowe = Karty_kredytowe;
        this.Kredyt = Kredyt;
        this.Talony = Talony;
        this.Zwroty = Zwroty;
        this.Wplaty = Wplaty;
        this.Wyplaty = Wyplaty;
        this.isLastPacket = isLastPacket;

        // This runs only after every field is assigned, because getPacket reads them all. A field
        // that outgrows its column, or a null sign (formatted as "null"), changes the length and
        // raises EXCEPTION_0E carrying the built text.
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
            // Each %20.0f rounds an amount to a whole number and right-justifies it in at least 20
            // columns; for example 1234.5 becomes 16 spaces then "1235". Widths are minimums, so a
            // longer number, or a cashier number of 10 or more, widens the content.
            String packetContent = String.format("%s%s%1d%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f",
                    D,
                    Typ_zadania,
                    Numer_kasjera,
                    Znak_wartosci_gotowki,
                    Gotowka,
                    Czeki,
                    Karty_kredytowe,
                    Kredyt,
                    Talony,
                    Zwroty,
                    Wplaty,
                    Wyplaty);
            // The serial content is passed with the flag through TTangoTools.createPacket before
            // being wrapped in a TTangoPacket.
            return new TTangoPacket(TTangoTools.createPacket(packetContent, isLastPacket));
        } else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // FTP layout: no 'D' prefix and no padding. Every field ends with a semicolon, and the
            // flag goes straight to the TTangoPacket constructor.
            String packetContent = String.format("%s;%d;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    Typ_zadania,
                    Numer_kasjera,
                    Znak_wartosci_gotowki,
                    Gotowka,
                    Czeki,
                    Karty_kredytowe,
                    Kredyt,
                    Talony,
                    Zwroty,
                    Wplaty,
                    Wyplaty);
            return new TTangoPacket(packetContent, isLastPacket);
        }
        // Any other engine type gets a packet from the no-argument constructor.
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }

}
