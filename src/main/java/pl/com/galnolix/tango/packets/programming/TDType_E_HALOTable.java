/*
 * Converts a table of fifteen numeric HALO values to and from packet text. The serial layout gives
 * each value a fixed 10-character column, and the FTP-manager layout separates them with
 * semicolons. One constructor takes the values and the other decodes a received TTangoPacket. Each
 * constructor, and the serial branch of the other, calls getPacket to render the serial form and
 * compares its length with packetLenght, which rejects values too wide for their column. Every
 * packet of this type is marked as the last one.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * 
 * Klasa definiująca wiadomość definujaca HALO Table.
 * 
 *<pre>
     ------------------------------------------------------------------------------
    |  Pole         | Opis                                          | Długość      |
    | PoleTabHALO   | Pole tablicy HALO (15 pól)                    |           10 |
     ------------------------------------------------------------------------------
</pre>
 */
public class TDType_E_HALOTable implements ITangoResult {

    /**
     * The serial packet starts with both letters, DE. The FTP form writes only Typ_zadania as its
     * first field.
     */
    private final String D = "D";
    private final String Typ_zadania = "E";
    /**
     * This is fixed at true, so a decoded object reports itself as last whatever flag the received
     * packet carried.
     */
    private final boolean isLastPacket = true;
    /**
     * The formatted serial text is 2 + 15 × 10 = 152 characters, and the packet string built from
     * it by createPacket must measure 158.
     */
    private final int packetLenght = 158;

    /**
     * The fifteen values are doubles, but both layouts write them with zero decimals, so only
     * whole numbers survive a round trip through a packet.
     */
    public final double PoleTablicyHALO1;

    public final double PoleTablicyHALO2;

    public final double PoleTablicyHALO3;

    public final double PoleTablicyHALO4;

    public final double PoleTablicyHALO5;

    public final double PoleTablicyHALO6;

    public final double PoleTablicyHALO7;

    public final double PoleTablicyHALO8;

    public final double PoleTablicyHALO9;

    public final double PoleTablicyHALO10;

    public final double PoleTablicyHALO11;

    public final double PoleTablicyHALO12;

    public final double PoleTablicyHALO13;

    public final double PoleTablicyHALO14;

    public final double PoleTablicyHALO15;

    /**
     * Keeps the values and renders the serial packet to check its length. A value that needs more
     * than 10 characters after rounding, such as 1e10 ("10000000000") or -1e9 ("-1000000000"),
     * makes the text longer and raises EXCEPTION_0E.
     */
    public TDType_E_HALOTable(double poleTablicyHALO1, double poleTablicyHALO2, double poleTablicyHALO3,
            double poleTablicyHALO4, double poleTablicyHALO5, double poleTablicyHALO6, double poleTablicyHALO7,
            double poleTablicyHALO8, double poleTablicyHALO9, double poleTablicyHALO10, double poleTablicyHALO11,
            double poleTablicyHALO12, double poleTablicyHALO13, double poleTablicyHALO14, double poleTablicyHALO15)
            throws ETangoDataProcessException {
        PoleTablicyHALO1 = poleTablicyHALO1;
        PoleTablicyHALO2 = poleTablicyHALO2;
        PoleTablicyHALO3 = poleTablicyHALO3;
        PoleTablicyHALO4 = poleTablicyHALO4;
        PoleTablicyHALO5 = poleTablicyHALO5;
        PoleTablicyHALO6 = poleTablicyHALO6;
        PoleTablicyHALO7 = poleTablicyHALO7;
        PoleTablicyHALO8 = poleTablicyHALO8;
        PoleTablicyHALO9 = poleTablicyHALO9;
        PoleTablicyHALO10 = poleTablicyHALO10;
        PoleTablicyHALO11 = poleTablicyHALO11;
        PoleTablicyHALO12 = poleTablicyHALO12;
        PoleTablicyHALO13 = poleTablicyHALO13;
        PoleTablicyHALO14 = poleTablicyHALO14;
        PoleTablicyHALO15 = poleTablicyHALO15;

        String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packetString.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }
    }

    /**
     * Decodes by medium type. An unknown medium throws EXCEPTION_0E without the packet text, and
     * the first catch rethrows it unchanged, so only unexpected errors are turned into
     * EXCEPTION_0E with the text.
     */
    public TDType_E_HALOTable(TTangoPacket Packet) throws ETangoDataProcessException {
        String packetString = Packet.getPacketAsString();
        try {
            if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

                // The 10-character slots start at index 3, one past where getPacket places the
                // first value, and the last one ends at 153. A shorter string throws from
                // substring and becomes EXCEPTION_0E.
                PoleTablicyHALO1 = TTangoTools.parseDouble(packetString.substring(3, 13).trim(), 0.0);
                PoleTablicyHALO2 = TTangoTools.parseDouble(packetString.substring(13, 23).trim(), 0.0);
                PoleTablicyHALO3 = TTangoTools.parseDouble(packetString.substring(23, 33).trim(), 0.0);
                PoleTablicyHALO4 = TTangoTools.parseDouble(packetString.substring(33, 43).trim(), 0.0);
                PoleTablicyHALO5 = TTangoTools.parseDouble(packetString.substring(43, 53).trim(), 0.0);
                PoleTablicyHALO6 = TTangoTools.parseDouble(packetString.substring(53, 63).trim(), 0.0);
                PoleTablicyHALO7 = TTangoTools.parseDouble(packetString.substring(63, 73).trim(), 0.0);
                PoleTablicyHALO8 = TTangoTools.parseDouble(packetString.substring(73, 83).trim(), 0.0);
                PoleTablicyHALO9 = TTangoTools.parseDouble(packetString.substring(83, 93).trim(), 0.0);
                PoleTablicyHALO10 = TTangoTools.parseDouble(packetString.substring(93, 103).trim(), 0.0);
                PoleTablicyHALO11 = TTangoTools.parseDouble(packetString.substring(103, 113).trim(), 0.0);
                PoleTablicyHALO12 = TTangoTools.parseDouble(packetString.substring(113, 123).trim(), 0.0);
                PoleTablicyHALO13 = TTangoTools.parseDouble(packetString.substring(123, 133).trim(), 0.0);
                PoleTablicyHALO14 = TTangoTools.parseDouble(packetString.substring(133, 143).trim(), 0.0);
                PoleTablicyHALO15 = TTangoTools.parseDouble(packetString.substring(143, 153).trim(), 0.0);

                // aby sprawdzić poprawność packetu
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    // This is reached when a parsed value, formatted again with %10.0f, takes more
                    // than 10 characters. Here the code is EXCEPTION_13, unlike the EXCEPTION_0E
                    // raised by the value constructor for the same overflow.
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
                            packetString);
                }
            } else if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                // Splitting on ';' leaves the type letter in fields[0] and the values in 1–15.
                // Fewer than 16 fields throw from the array access and end as EXCEPTION_0E. There
                // is no length check in this branch, so values of any size are kept.
                String[] fields = packetString.split(";");

                PoleTablicyHALO1 = TTangoTools.parseDouble(fields[1].trim(), 0.0);
                PoleTablicyHALO2 = TTangoTools.parseDouble(fields[2].trim(), 0.0);
                PoleTablicyHALO3 = TTangoTools.parseDouble(fields[3].trim(), 0.0);
                PoleTablicyHALO4 = TTangoTools.parseDouble(fields[4].trim(), 0.0);
                PoleTablicyHALO5 = TTangoTools.parseDouble(fields[5].trim(), 0.0);
                PoleTablicyHALO6 = TTangoTools.parseDouble(fields[6].trim(), 0.0);
                PoleTablicyHALO7 = TTangoTools.parseDouble(fields[7].trim(), 0.0);
                PoleTablicyHALO8 = TTangoTools.parseDouble(fields[8].trim(), 0.0);
                PoleTablicyHALO9 = TTangoTools.parseDouble(fields[9].trim(), 0.0);
                PoleTablicyHALO10 = TTangoTools.parseDouble(fields[10].trim(), 0.0);
                PoleTablicyHALO11 = TTangoTools.parseDouble(fields[11].trim(), 0.0);
                PoleTablicyHALO12 = TTangoTools.parseDouble(fields[12].trim(), 0.0);
                PoleTablicyHALO13 = TTangoTools.parseDouble(fields[13].trim(), 0.0);
                PoleTablicyHALO14 = TTangoTools.parseDouble(fields[14].trim(), 0.0);
                PoleTablicyHALO15 = TTangoTools.parseDouble(fields[15].trim(), 0.0);
            } else {
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            // Every other failure in the try leaves here as EXCEPTION_0E with the raw string.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE TangoMediumType) {
        if (TangoMediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // Each value is right-aligned in 10 characters and rounded half-up to a whole number.
            // For example, 12.5 becomes eight spaces followed by 13, and -0.4 becomes eight spaces
            // followed by -0, which is still 10 characters.
            String packetString = String.format(
                    "%s%s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f",
                    D,
                    Typ_zadania,
                    PoleTablicyHALO1,
                    PoleTablicyHALO2,
                    PoleTablicyHALO3,
                    PoleTablicyHALO4,
                    PoleTablicyHALO5,
                    PoleTablicyHALO6,
                    PoleTablicyHALO7,
                    PoleTablicyHALO8,
                    PoleTablicyHALO9,
                    PoleTablicyHALO10,
                    PoleTablicyHALO11,
                    PoleTablicyHALO12,
                    PoleTablicyHALO13,
                    PoleTablicyHALO14,
                    PoleTablicyHALO15);

            // The 152-character text goes through createPacket with the fixed last flag, and the
            // constructors measure the resulting packet string against 158.
            return new TTangoPacket(TTangoTools.createPacket(packetString, isLastPacket));
        } else if (TangoMediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The FTP form is E followed by fifteen unpadded whole numbers, each ending in ';',
            // e.g. E;1;2;3;...;15; so no width limit applies.
            String packetString = String.format(
                    "%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    Typ_zadania,
                    PoleTablicyHALO1,
                    PoleTablicyHALO2,
                    PoleTablicyHALO3,
                    PoleTablicyHALO4,
                    PoleTablicyHALO5,
                    PoleTablicyHALO6,
                    PoleTablicyHALO7,
                    PoleTablicyHALO8,
                    PoleTablicyHALO9,
                    PoleTablicyHALO10,
                    PoleTablicyHALO11,
                    PoleTablicyHALO12,
                    PoleTablicyHALO13,
                    PoleTablicyHALO14,
                    PoleTablicyHALO15);

            return new TTangoPacket(packetString, isLastPacket);
        } else {
            // Other media get an empty TTangoPacket, and no exception is raised.
            return new TTangoPacket();
        }
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
