/*
 * Holds the extended option settings of a type A data packet and converts them to and from two
 * text forms: fixed-width columns for the serial port and semicolon-separated fields for the FTP
 * manager. One constructor takes the values directly and the other parses a received TTangoPacket.
 * Both rebuild the serial packet through getPacket and reject the values unless its string is 135
 * characters long. getPacket writes the same 21 values back, so the parser and the formatter must
 * keep the same column offsets and field order.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Klasa implementuje pakiet danych typu A - rozszerzone ustawienia opcji.
 *
 */
public class TDType_A_OptionsEx implements ITangoResult {

    /**
     * Options 1 to 9 travel as hexadecimal on both media; in the serial form each gets two
     * columns, so only values from 0 to FF keep the packet at its fixed length.
     */
    public final int Opcja_1;
    public final int Opcja_2;
    public final int Opcja_3;
    public final int Opcja_4;
    public final int Opcja_5;
    public final int Opcja_6;
    public final int Opcja_7;
    public final int Opcja_8;
    public final int Opcja_9;
    /**
     * Options 10 and 11 are text written into 20-column serial fields; the serial parser keeps
     * them untrimmed, padding included.
     */
    public final String Opcja_10;
    public final String Opcja_11;
    /**
     * Options 12 to 14 are written in decimal, in 4, 4 and 2 serial columns.
     */
    public final int Opcja_12;
    public final int Opcja_13;
    public final int Opcja_14;
    /**
     * Each of options 15 to 21 is a bit set carried as 8 characters of hex text, converted by
     * TTangoTools.
     */
    public final BitSet Opcja_15;
    public final BitSet Opcja_16;
    public final BitSet Opcja_17;
    public final BitSet Opcja_18;
    public final BitSet Opcja_19;
    public final BitSet Opcja_20;
    public final BitSet Opcja_21;

    /**
     * Konstruktor. Tworzy obiekt na podstawie przekazanych parametrow.
     *
     * @throws ETangoDataProcessException Klasa wyjatku.
     */
    public TDType_A_OptionsEx(
            int opcja_1,
            int opcja_2,
            int opcja_3,
            int opcja_4,
            int opcja_5,
            int opcja_6,
            int opcja_7,
            int opcja_8,
            int opcja_9,
            String opcja_10,
            String opcja_11,
            int opcja_12,
            int opcja_13,
            int opcja_14,
            BitSet opcja_15,
            BitSet opcja_16,
            BitSet opcja_17,
            BitSet opcja_18,
            BitSet opcja_19,
            BitSet opcja_20,
            BitSet opcja_21) throws ETangoDataProcessException {

        Opcja_1 = opcja_1;
        Opcja_2 = opcja_2;
        Opcja_3 = opcja_3;
        Opcja_4 = opcja_4;
        Opcja_5 = opcja_5;
        Opcja_6 = opcja_6;
        Opcja_7 = opcja_7;
        Opcja_8 = opcja_8;
        Opcja_9 = opcja_9;
        Opcja_10 = opcja_10;
        Opcja_11 = opcja_11;
        Opcja_12 = opcja_12;
        Opcja_13 = opcja_13;
        Opcja_14 = opcja_14;
        Opcja_15 = opcja_15;
        Opcja_16 = opcja_16;
        Opcja_17 = opcja_17;
        Opcja_18 = opcja_18;
        Opcja_19 = opcja_19;
        Opcja_20 = opcja_20;
        Opcja_21 = opcja_21;

        // Serialises the new values to check that they fit the serial layout. A value that widens
        // a column changes the length and raises EXCEPTION_0E with the built string; for example,
        // Opcja_1 = 0x100 gives three hex digits and Opcja_14 = 100 overflows %2d.
        String s = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (s.length() != packetLenght) {
            throw new ETangoDataProcessException(
                    ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
                    s);
        }
    }

    /**
     * Konstruktor. Tworzy obiekt na podstawie tresci podanego pakietu danych.
     *
     * @param packet Pakiet danych okreslonego typu, na podstawie ktorego
     * tworzony jest obiekt.
     * @throws ETangoDataProcessException Klasa wyjatku.
     */
    public TDType_A_OptionsEx(TTangoPacket packet) throws ETangoDataProcessException {

        String s = packet.getPacketAsString();

        try {

            // The formatted body puts Opcja_1 at index 5, while these offsets start at 6, one past
            // each body position. A string shorter than 130 throws
            // StringIndexOutOfBoundsException, which is reported as EXCEPTION_0E below.
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

                // %2s right-aligns with spaces, so trim is needed: " F" becomes "F" and parses to
                // 15.
                Opcja_1 = Integer.parseInt(s.substring(6, 8).trim(), 16);
                Opcja_2 = Integer.parseInt(s.substring(8, 10).trim(), 16);
                Opcja_3 = Integer.parseInt(s.substring(10, 12).trim(), 16);
                Opcja_4 = Integer.parseInt(s.substring(12, 14).trim(), 16);
                Opcja_5 = Integer.parseInt(s.substring(14, 16).trim(), 16);
                Opcja_6 = Integer.parseInt(s.substring(16, 18).trim(), 16);
                Opcja_7 = Integer.parseInt(s.substring(18, 20).trim(), 16);
                Opcja_8 = Integer.parseInt(s.substring(20, 22).trim(), 16);
                Opcja_9 = Integer.parseInt(s.substring(22, 24).trim(), 16);
                Opcja_10 = s.substring(24, 44);
                Opcja_11 = s.substring(44, 64);
                Opcja_12 = TTangoTools.parseInt(s.substring(64, 68).trim(), -1);
                Opcja_13 = TTangoTools.parseInt(s.substring(68, 72).trim(), -1);
                Opcja_14 = TTangoTools.parseInt(s.substring(72, 74).trim(), -1);

                Opcja_15 = TTangoTools.hexToBitSet(s.substring(74, 82));
                Opcja_16 = TTangoTools.hexToBitSet(s.substring(82, 90));
                Opcja_17 = TTangoTools.hexToBitSet(s.substring(90, 98));
                Opcja_18 = TTangoTools.hexToBitSet(s.substring(98, 106));
                Opcja_19 = TTangoTools.hexToBitSet(s.substring(106, 114));
                Opcja_20 = TTangoTools.hexToBitSet(s.substring(114, 122));
                Opcja_21 = TTangoTools.hexToBitSet(s.substring(122, 130));

                // Measures the rebuilt packet, not the input. A value that parses but formats at
                // another width fails with EXCEPTION_13; for example, "-1" in a hex column parses
                // to -1 but is written back as FFFFFFFF.
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    throw new ETangoDataProcessException(
                            ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
                            s);
                }

            } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

                // pieces[0] holds the task type and subtype written together, so the options start
                // at index 1. String.split drops the empty piece after the trailing semicolon.
                // Fewer than 22 pieces throws ArrayIndexOutOfBoundsException, reported as
                // EXCEPTION_0E. This path has no length check.
                final String[] pieces = s.split(";");

                Opcja_1 = Integer.parseInt(pieces[1].trim(), 16);
                Opcja_2 = Integer.parseInt(pieces[2].trim(), 16);
                Opcja_3 = Integer.parseInt(pieces[3].trim(), 16);
                Opcja_4 = Integer.parseInt(pieces[4].trim(), 16);
                Opcja_5 = Integer.parseInt(pieces[5].trim(), 16);
                Opcja_6 = Integer.parseInt(pieces[6].trim(), 16);
                Opcja_7 = Integer.parseInt(pieces[7].trim(), 16);
                Opcja_8 = Integer.parseInt(pieces[8].trim(), 16);
                Opcja_9 = Integer.parseInt(pieces[9].trim(), 16);
                // Unlike the serial path, text options are neither padded nor cut here.
                Opcja_10 = pieces[10];
                Opcja_11 = pieces[11];
                Opcja_12 = TTangoTools.parseInt(pieces[12].trim(), -1);
                Opcja_13 = TTangoTools.parseInt(pieces[13].trim(), -1);
                Opcja_14 = TTangoTools.parseInt(pieces[14].trim(), -1);

                Opcja_15 = TTangoTools.hexToBitSet(pieces[15]);
                Opcja_16 = TTangoTools.hexToBitSet(pieces[16]);
                Opcja_17 = TTangoTools.hexToBitSet(pieces[17]);
                Opcja_18 = TTangoTools.hexToBitSet(pieces[18]);
                Opcja_19 = TTangoTools.hexToBitSet(pieces[19]);
                Opcja_20 = TTangoTools.hexToBitSet(pieces[20]);
                Opcja_21 = TTangoTools.hexToBitSet(pieces[21]);

            } else {
                // Any other medium is rejected, without the packet text attached.
                throw new ETangoDataProcessException(
                        ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            // Rethrows the codes raised above unchanged, so the generic handler below does not
            // turn EXCEPTION_13 into EXCEPTION_0E.
            throw ex;
        } catch (Exception ex) {
            // Parse and index errors of any kind become EXCEPTION_0E with the received text
            // attached.
            throw new ETangoDataProcessException(
                    ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
                    s);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {

        if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // The body is 129 characters when each value fits its column: 5 of prefix, 18 of hex
            // options, 40 of text, 10 of decimals and 56 of bit sets. createPacket then frames it,
            // and the constructors expect 135 in total. Format widths only pad and never cut, so a
            // longer value lengthens the string.
            final String s = String.format("%s%s%s%2s%2s%2s%2s%2s%2s%2s%2s%2s%20s%20s%4d%4d%2d%8s%8s%8s%8s%8s%8s%8s",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Integer.toHexString(Opcja_1).toUpperCase(),
                    Integer.toHexString(Opcja_2).toUpperCase(),
                    Integer.toHexString(Opcja_3).toUpperCase(),
                    Integer.toHexString(Opcja_4).toUpperCase(),
                    Integer.toHexString(Opcja_5).toUpperCase(),
                    Integer.toHexString(Opcja_6).toUpperCase(),
                    Integer.toHexString(Opcja_7).toUpperCase(),
                    Integer.toHexString(Opcja_8).toUpperCase(),
                    Integer.toHexString(Opcja_9).toUpperCase(),
                    Opcja_10,
                    Opcja_11,
                    Opcja_12,
                    Opcja_13,
                    Opcja_14,
                    TTangoTools.bitSetToHex(Opcja_15),
                    TTangoTools.bitSetToHex(Opcja_16),
                    TTangoTools.bitSetToHex(Opcja_17),
                    TTangoTools.bitSetToHex(Opcja_18),
                    TTangoTools.bitSetToHex(Opcja_19),
                    TTangoTools.bitSetToHex(Opcja_20),
                    TTangoTools.bitSetToHex(Opcja_21));
            return new TTangoPacket(
                    TTangoTools.createPacket(s, true));

        } else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // Unlike the serial form, this form has no D prefix and no padding, and every field,
            // the last included, ends with a semicolon, which matches the split in the packet
            // constructor.
            final String s = String.format("%s%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%d;%d;%d;%s;%s;%s;%s;%s;%s;%s;",
                    Typ_zadania,
                    Podtyp_zadania,
                    Integer.toHexString(Opcja_1).toUpperCase(),
                    Integer.toHexString(Opcja_2).toUpperCase(),
                    Integer.toHexString(Opcja_3).toUpperCase(),
                    Integer.toHexString(Opcja_4).toUpperCase(),
                    Integer.toHexString(Opcja_5).toUpperCase(),
                    Integer.toHexString(Opcja_6).toUpperCase(),
                    Integer.toHexString(Opcja_7).toUpperCase(),
                    Integer.toHexString(Opcja_8).toUpperCase(),
                    Integer.toHexString(Opcja_9).toUpperCase(),
                    Opcja_10,
                    Opcja_11,
                    Opcja_12,
                    Opcja_13,
                    Opcja_14,
                    TTangoTools.bitSetToHex(Opcja_15),
                    TTangoTools.bitSetToHex(Opcja_16),
                    TTangoTools.bitSetToHex(Opcja_17),
                    TTangoTools.bitSetToHex(Opcja_18),
                    TTangoTools.bitSetToHex(Opcja_19),
                    TTangoTools.bitSetToHex(Opcja_20),
                    TTangoTools.bitSetToHex(Opcja_21));
            return new TTangoPacket(
                    s, true);

        } else {
            // Unsupported media get an empty packet rather than an exception.
            return new TTangoPacket();
        }
    }

    @Override
    public boolean isLastPacket() {
        // Always true, taken from the constant field below.
        return isLastPacket;
    }

    /**
     * getPacket reads these constants from within the constructors. Instance field initializers
     * run before any constructor body, so they are already set even though they are declared last.
     */
    private final String D = "D";
    private final String Typ_zadania = "A";
    private final String Podtyp_zadania = "#00";
    private final boolean isLastPacket = true;
    /**
     * Expected length of the framed serial packet string, 6 characters more than the 129-character
     * formatted body.
     */
    private final int packetLenght = 135;
}
