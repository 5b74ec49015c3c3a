/*
 * Builds the type 'V' record: an item code, a name and a one-digit number, in serial-port or FTP
 * layout. The constructor assigns every field first, then renders the serial layout to confirm it
 * is exactly 45 characters, throwing ETangoDataProcessException otherwise. The flag is fixed at
 * construction and returned by isLastPacket.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 *
 * Typ zadania 'V'
 * Pobierz listę towarów, które nie zdarzyły się w żadnym paragonie
 */
public class TDType_V_DeadPLUReport implements ITangoResult {


    // stałe pakietu
    private final String D = "D";
    private final String Typ_zadania = "V";
    /**
     * 45 is 6 more than the 39-character serial content: 'D' and 'V', two 18-column strings and
     * one digit.
     */
    private final int packetLenght = 45;

    public final String Kod_towaru;
    public final String Nazwa;
    public final int Ostatnia_sprzedaz;
    private final boolean isLastPacket;

    // konstruktor
    public TDType_V_DeadPLUReport(
            String Kod_towaru,
            String Nazwa,
            int Ostatnia_sprzedaz,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.Kod_towaru = Kod_towaru;
        this.Nazwa = Nazwa;
        this.Ostatnia_sprzedaz = Ostatnia_sprzedaz;
        this.isLastPacket = isLastPacket;

        // A code or name longer than 18 characters, or a null string (printed as "null" and
        // padded), changes the length and ends here with EXCEPTION_0E.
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
            // Both strings are right-justified to 18 columns. %1d leaves room for one digit only,
            // so Ostatnia_sprzedaz must be 0 to 9; 10 or -1 adds a column.
            String packetContent = String.format("%s%s%18s%18s%1d",
                    D,
                    Typ_zadania,
                    Kod_towaru,
                    Nazwa,
                    Ostatnia_sprzedaz);
            return new TTangoPacket(TTangoTools.createPacket(packetContent, isLastPacket));
        } else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // FTP layout drops the 'D' prefix and padding, and each field ends in a semicolon.
            String packetContent = String.format("%s;%s;%s;%d;",
                    Typ_zadania,
                    Kod_towaru,
                    Nazwa,
                    Ostatnia_sprzedaz);
            return new TTangoPacket(packetContent, isLastPacket);
        }
        // Engine types other than the two above get a packet from the no-argument constructor.
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
