/*
 * Holds one record of 36 option values and converts it in both directions between a fixed-width
 * serial packet and a ';'-separated FTP line. The value constructor stores the fields and then
 * builds the serial form with getPacket, which rejects values too wide for their columns. The
 * packet constructor slices or splits the incoming text according to its medium type. For serial
 * input it then rebuilds the packet with getPacket and checks the length again. Integers 1 to 12
 * travel as hexadecimal, integers 18 to 27 as decimal, and the BitSet fields go through
 * TTangoTools hex conversion.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_A_OptionsEx2 implements ITangoResult
{
    /**
     * Leading character of the serial form, in front of the task type and subtype; the FTP form
     * starts with the task type and leaves it out.
     */
    private final String D = "D";
    private final String Typ_zadania = "A";
    /**
     * Written after the task type in both forms. The serial parse skips over these characters
     * without comparing them, so a packet with another subtype is read the same way.
     */
    private final String Podtyp_zadania = "#08";
    private final boolean isLastPacket = true;
    /**
     * Full serial length that both constructors demand of the rebuilt packet. The getPacket format
     * yields 370 characters when every value fits its width, so TTangoTools.createPacket supplies
     * the other 6. The parse offsets put the first value at 6 instead of 5, so one of those
     * characters sits before the D.
     */
    private final int packetLenght = 376;

    /**
     * Values 1 to 12 are written as uppercase hexadecimal in two-character serial columns, so only
     * 0 to 255 (00 to FF) keep the packet at its length; a negative value becomes eight hex
     * digits.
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
    public final int Opcja_10;
    public final int Opcja_11;
    public final int Opcja_12;

    /**
     * Opcja_13 and Opcja_14 occupy 100 and 20 columns and are read back trimmed. Opcja_16 and
     * Opcja_17 keep their right-aligned padding, so "AB" written into 40 columns reads back as 38
     * spaces followed by AB.
     */
    public final String Opcja_13;
    public final String Opcja_14;
    /**
     * Written into an 8-column serial field through TTangoTools.bitSetToHex and read back with
     * hexToBitSet.
     */
    public final BitSet Opcja_15;
    public final String Opcja_16;
    public final String Opcja_17;

    /**
     * Values 18 to 27 are decimal, with serial widths 2, 6, 2, then 4, 4, 2, 3, 3 for 23 to 27. A
     * minus sign takes one column, so -1 still fits a width of 2 but -10 does not.
     */
    public final int Opcja_18;
    public final int Opcja_19;
    public final int Opcja_20;
    /**
     * Opcja_21 and Opcja_22 occupy 20 and 15 columns and, like Opcja_16, are not trimmed when
     * read.
     */
    public final String Opcja_21;
    public final String Opcja_22;
    public final int Opcja_23;
    public final int Opcja_24;
    public final int Opcja_25;
    public final int Opcja_26;
    public final int Opcja_27;

    /**
     * Nine flag sets, each an 8-column hex field in the serial form.
     */
    public final BitSet Opcja_28;
    public final BitSet Opcja_29;
    public final BitSet Opcja_30;
    public final BitSet Opcja_31;
    public final BitSet Opcja_32;
    public final BitSet Opcja_33;
    public final BitSet Opcja_34;
    public final BitSet Opcja_35;
    public final BitSet Opcja_36;

    //----------------------------------------------------------------------------------------------------------------------
    public TDType_A_OptionsEx2(int Opcja_1,
            int Opcja_2,
            int Opcja_3,
            int Opcja_4,
            int Opcja_5,
            int Opcja_6,
            int Opcja_7,
            int Opcja_8,
            int Opcja_9,
            int Opcja_10,
            int Opcja_11,
            int Opcja_12,
            String Opcja_13,
            String Opcja_14,
            BitSet Opcja_15,
            String Opcja_16,
            String Opcja_17,
            int Opcja_18,
            int Opcja_19,
            int Opcja_20,
            String Opcja_21,
            String Opcja_22,
            int Opcja_23,
            int Opcja_24,
            int Opcja_25,
            int Opcja_26,
            int Opcja_27,
            BitSet Opcja_28,
            BitSet Opcja_29,
            BitSet Opcja_30,
            BitSet Opcja_31,
            BitSet Opcja_32,
            BitSet Opcja_33,
            BitSet Opcja_34,
            BitSet Opcja_35,
            BitSet Opcja_36)
            throws ETangoDataProcessException
    {
        // Fields are assigned before the check below because getPacket reads them. The BitSet
        // arguments are kept by reference, so changing one afterwards changes what getPacket
        // emits.
        this.Opcja_1 = Opcja_1;
        this.Opcja_2 = Opcja_2;
        this.Opcja_3 = Opcja_3;
        this.Opcja_4 = Opcja_4;
        this.Opcja_5 = Opcja_5;
        this.Opcja_6 = Opcja_6;
        this.Opcja_7 = Opcja_7;
        this.Opcja_8 = Opcja_8;
        this.Opcja_9 = Opcja_9;
        this.Opcja_10 = Opcja_10;
        this.Opcja_11 = Opcja_11;
        this.Opcja_12 = Opcja_12;

        this.Opcja_13 = Opcja_13;
        this.Opcja_14 = Opcja_14;
        this.Opcja_15 = Opcja_15;
        this.Opcja_16 = Opcja_16;
        this.Opcja_17 = Opcja_17;

        this.Opcja_18 = Opcja_18;
        this.Opcja_19 = Opcja_19;
        this.Opcja_20 = Opcja_20;
        this.Opcja_21 = Opcja_21;
        this.Opcja_22 = Opcja_22;
        this.Opcja_23 = Opcja_23;
        this.Opcja_24 = Opcja_24;
        this.Opcja_25 = Opcja_25;
        this.Opcja_26 = Opcja_26;
        this.Opcja_27 = Opcja_27;

        this.Opcja_28 = Opcja_28;
        this.Opcja_29 = Opcja_29;
        this.Opcja_30 = Opcja_30;
        this.Opcja_31 = Opcja_31;
        this.Opcja_32 = Opcja_32;
        this.Opcja_33 = Opcja_33;
        this.Opcja_34 = Opcja_34;
        this.Opcja_35 = Opcja_35;
        this.Opcja_36 = Opcja_36;

        // String.format pads but never truncates, so any value wider than its column lengthens the
        // packet and fails this check. Example: Opcja_1 = 256 becomes "100", three characters in a
        // two-character field, one too many, and EXCEPTION_0E is thrown carrying the built packet.
        String packet = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght)
            throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public TDType_A_OptionsEx2(TTangoPacket packet) throws ETangoDataProcessException
    {
        final String pck = packet.getPacketAsString();
        // Every exception raised in this block ends up as EXCEPTION_0E carrying the raw packet,
        // apart from the EXCEPTION_13 below.
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                // The hex fields are trimmed because getPacket right-aligns single digits: 10 is
                // written as " A" and parses back to 10. A field of two spaces trims to "" and
                // Integer.parseInt throws, which becomes EXCEPTION_0E. Input shorter than a
                // requested offset makes substring throw and ends the same way.
                this.Opcja_1 = Integer.parseInt(pck.substring(6, 8).trim(), 16);
                this.Opcja_2 = Integer.parseInt(pck.substring(8, 10).trim(), 16);
                this.Opcja_3 = Integer.parseInt(pck.substring(10, 12).trim(), 16);
                this.Opcja_4 = Integer.parseInt(pck.substring(12, 14).trim(), 16);
                this.Opcja_5 = Integer.parseInt(pck.substring(14, 16).trim(), 16);
                this.Opcja_6 = Integer.parseInt(pck.substring(16, 18).trim(), 16);
                this.Opcja_7 = Integer.parseInt(pck.substring(18, 20).trim(), 16);
                this.Opcja_8 = Integer.parseInt(pck.substring(20, 22).trim(), 16);
                this.Opcja_9 = Integer.parseInt(pck.substring(22, 24).trim(), 16);
                this.Opcja_10 = Integer.parseInt(pck.substring(24, 26).trim(), 16);
                this.Opcja_11 = Integer.parseInt(pck.substring(26, 28).trim(), 16);
                this.Opcja_12 = Integer.parseInt(pck.substring(28, 30).trim(), 16);

                // Trimming drops the padding along with any leading or trailing spaces the value
                // itself had, so such spaces do not survive a round trip. Every offset here must
                // move together with the matching width in the getPacket format, or all later
                // fields shift.
                this.Opcja_13 = pck.substring(30, 130).trim();
                this.Opcja_14 = pck.substring(130, 150).trim();
                this.Opcja_15 = TTangoTools.hexToBitSet(pck.substring(150, 158).trim());
                // Untrimmed, the value keeps the left padding from %40s and is written back
                // unchanged at 40 columns.
                this.Opcja_16 = pck.substring(158, 198);
                this.Opcja_17 = pck.substring(198, 238);

                this.Opcja_18 = TTangoTools.parseInt(pck.substring(238, 240).trim(), -1);
                this.Opcja_19 = TTangoTools.parseInt(pck.substring(240, 246).trim(), -1);
                this.Opcja_20 = TTangoTools.parseInt(pck.substring(246, 248).trim(), -1);
                this.Opcja_21 = pck.substring(248, 268);
                this.Opcja_22 = pck.substring(268, 283);
                this.Opcja_23 = TTangoTools.parseInt(pck.substring(283, 287).trim(), -1);
                this.Opcja_24 = TTangoTools.parseInt(pck.substring(287, 291).trim(), -1);
                this.Opcja_25 = TTangoTools.parseInt(pck.substring(291, 293).trim(), -1);
                this.Opcja_26 = TTangoTools.parseInt(pck.substring(293, 296).trim(), -1);
                this.Opcja_27 = TTangoTools.parseInt(pck.substring(296, 299).trim(), -1);

                // The nine 8-column flag fields run from 299 to 371; nothing after index 371 is
                // read.
                this.Opcja_28 = TTangoTools.hexToBitSet(pck.substring(299, 307).trim());
                this.Opcja_29 = TTangoTools.hexToBitSet(pck.substring(307, 315).trim());
                this.Opcja_30 = TTangoTools.hexToBitSet(pck.substring(315, 323).trim());
                this.Opcja_31 = TTangoTools.hexToBitSet(pck.substring(323, 331).trim());
                this.Opcja_32 = TTangoTools.hexToBitSet(pck.substring(331, 339).trim());
                this.Opcja_33 = TTangoTools.hexToBitSet(pck.substring(339, 347).trim());
                this.Opcja_34 = TTangoTools.hexToBitSet(pck.substring(347, 355).trim());
                this.Opcja_35 = TTangoTools.hexToBitSet(pck.substring(355, 363).trim());
                this.Opcja_36 = TTangoTools.hexToBitSet(pck.substring(363, 371).trim());

                // The parsed values are formatted again and the length is compared, which catches
                // a field that parses yet widens on output. Example: a first field reading "-1"
                // parses in radix 16 to -1, getPacket writes it as FFFFFFFF, the length no longer
                // matches, and EXCEPTION_13 is thrown with the incoming packet. The incoming
                // length itself is never compared, so extra trailing characters are not rejected
                // here.
                String packetStr = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
                if (packetStr.length() != packetLenght)
                    throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, pck);

            } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

                // tab[0] holds "A#08" and is not checked. String.split drops trailing empty
                // strings, so an empty last field shortens tab and the index access throws. Any
                // line with fewer than 37 fields therefore ends in EXCEPTION_0E. A line with more
                // fields, such as one with a ';' inside a string field, is rejected the same way.
                String tab[] = pck.split(";");
                // getPacket's own FTP line ends in ';', and split drops the empty piece after it,
                // so that line splits into exactly 37 pieces and passes.
                if (tab.length > 37)
                    throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, pck);

                // Same conversions as the serial branch, with fields found by position instead of
                // offset; values 1 to 12 are hexadecimal here too, matching getPacket's FTP
                // output. No rebuild and length check follows, so a value too wide for its serial
                // column, such as a 150-character Opcja_13, is accepted here.
                this.Opcja_1 = Integer.parseInt(tab[1].trim(), 16);
                this.Opcja_2 = Integer.parseInt(tab[2].trim(), 16);
                this.Opcja_3 = Integer.parseInt(tab[3].trim(), 16);
                this.Opcja_4 = Integer.parseInt(tab[4].trim(), 16);
                this.Opcja_5 = Integer.parseInt(tab[5].trim(), 16);
                this.Opcja_6 = Integer.parseInt(tab[6].trim(), 16);
                this.Opcja_7 = Integer.parseInt(tab[7].trim(), 16);
                this.Opcja_8 = Integer.parseInt(tab[8].trim(), 16);
                this.Opcja_9 = Integer.parseInt(tab[9].trim(), 16);
                this.Opcja_10 = Integer.parseInt(tab[10].trim(), 16);
                this.Opcja_11 = Integer.parseInt(tab[11].trim(), 16);
                this.Opcja_12 = Integer.parseInt(tab[12].trim(), 16);

                this.Opcja_13 = tab[13].trim();
                this.Opcja_14 = tab[14].trim();
                this.Opcja_15 = TTangoTools.hexToBitSet(tab[15].trim());
                // Kept untrimmed, as in the serial branch, so spaces around the value are
                // preserved.
                this.Opcja_16 = tab[16];
                this.Opcja_17 = tab[17];

                this.Opcja_18 = TTangoTools.parseInt(tab[18].trim(), -1);
                this.Opcja_19 = TTangoTools.parseInt(tab[19].trim(), -1);
                this.Opcja_20 = TTangoTools.parseInt(tab[20].trim(), -1);
                this.Opcja_21 = tab[21];
                this.Opcja_22 = tab[22];
                this.Opcja_23 = TTangoTools.parseInt(tab[23].trim(), -1);
                this.Opcja_24 = TTangoTools.parseInt(tab[24].trim(), -1);
                this.Opcja_25 = TTangoTools.parseInt(tab[25].trim(), -1);
                this.Opcja_26 = TTangoTools.parseInt(tab[26].trim(), -1);
                this.Opcja_27 = TTangoTools.parseInt(tab[27].trim(), -1);

                this.Opcja_28 = TTangoTools.hexToBitSet(tab[28].trim());
                this.Opcja_29 = TTangoTools.hexToBitSet(tab[29].trim());
                this.Opcja_30 = TTangoTools.hexToBitSet(tab[30].trim());
                this.Opcja_31 = TTangoTools.hexToBitSet(tab[31].trim());
                this.Opcja_32 = TTangoTools.hexToBitSet(tab[32].trim());
                this.Opcja_33 = TTangoTools.hexToBitSet(tab[33].trim());
                this.Opcja_34 = TTangoTools.hexToBitSet(tab[34].trim());
                this.Opcja_35 = TTangoTools.hexToBitSet(tab[35].trim());
                this.Opcja_36 = TTangoTools.hexToBitSet(tab[36].trim());
            } else
                throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, pck);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isLastPacket()
    {
        // Returns the constant true; nothing in this class makes it false.
        return isLastPacket;
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type)
    {
        String packetStr;
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // Column widths are 1, 1 and 3 for the leading codes and 2 for each of values 1 to 12.
            // They are then 100, 20, 8, 40, 40, 2, 6, 2, 20, 15, 4, 4, 2, 3, 3, and 8 for each of
            // the nine flag sets. Every width pads on the left and never cuts; for example,
            // Opcja_18 = 7 is written as " 7".
            packetStr = String.format(
                    "%s%s%s%2s%2s%2s%2s%2s%2s%2s%2s%2s%2s%2s%2s%100s%20s%8s%40s%40s%2d%6d%2d%20s%15s%4d%4d%2d%3d%3d%8s%8s%8s%8s%8s%8s%8s%8s%8s",
                    this.D,
                    this.Typ_zadania,
                    this.Podtyp_zadania,
                    Integer.toHexString(Opcja_1).toUpperCase(),
                    Integer.toHexString(Opcja_2).toUpperCase(),
                    Integer.toHexString(Opcja_3).toUpperCase(),
                    Integer.toHexString(Opcja_4).toUpperCase(),
                    Integer.toHexString(Opcja_5).toUpperCase(),
                    Integer.toHexString(Opcja_6).toUpperCase(),
                    Integer.toHexString(Opcja_7).toUpperCase(),
                    Integer.toHexString(Opcja_8).toUpperCase(),
                    Integer.toHexString(Opcja_9).toUpperCase(),
                    Integer.toHexString(Opcja_10).toUpperCase(),
                    Integer.toHexString(Opcja_11).toUpperCase(),
                    Integer.toHexString(Opcja_12).toUpperCase(),
                    Opcja_13,
                    Opcja_14,
                    TTangoTools.bitSetToHex(Opcja_15),
                    Opcja_16,
                    Opcja_17,
                    Opcja_18,
                    Opcja_19,
                    Opcja_20,
                    Opcja_21,
                    Opcja_22,
                    Opcja_23,
                    Opcja_24,
                    Opcja_25,
                    Opcja_26,
                    Opcja_27,
                    TTangoTools.bitSetToHex(Opcja_28),
                    TTangoTools.bitSetToHex(Opcja_29),
                    TTangoTools.bitSetToHex(Opcja_30),
                    TTangoTools.bitSetToHex(Opcja_31),
                    TTangoTools.bitSetToHex(Opcja_32),
                    TTangoTools.bitSetToHex(Opcja_33),
                    TTangoTools.bitSetToHex(Opcja_34),
                    TTangoTools.bitSetToHex(Opcja_35),
                    TTangoTools.bitSetToHex(Opcja_36));
            return new TTangoPacket(TTangoTools.createPacket(packetStr, true));
        } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The FTP line has no D and no padding: "A#08", then each value followed by ';', with
            // numbers unpadded and hexadecimal uppercase. Example: Opcja_1 = 10 starts the line as
            // "A#08;A;". A string value containing ';' adds a field, and the packet constructor
            // then rejects the line.
            packetStr = String.format(
                    "%s%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%d;%d;%d;%s;%s;%d;%d;%d;%d;%d;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
                    this.Typ_zadania,
                    this.Podtyp_zadania,
                    Integer.toHexString(Opcja_1).toUpperCase(),
                    Integer.toHexString(Opcja_2).toUpperCase(),
                    Integer.toHexString(Opcja_3).toUpperCase(),
                    Integer.toHexString(Opcja_4).toUpperCase(),
                    Integer.toHexString(Opcja_5).toUpperCase(),
                    Integer.toHexString(Opcja_6).toUpperCase(),
                    Integer.toHexString(Opcja_7).toUpperCase(),
                    Integer.toHexString(Opcja_8).toUpperCase(),
                    Integer.toHexString(Opcja_9).toUpperCase(),
                    Integer.toHexString(Opcja_10).toUpperCase(),
                    Integer.toHexString(Opcja_11).toUpperCase(),
                    Integer.toHexString(Opcja_12).toUpperCase(),
                    Opcja_13,
                    Opcja_14,
                    TTangoTools.bitSetToHex(Opcja_15),
                    Opcja_16,
                    Opcja_17,
                    Opcja_18,
                    Opcja_19,
                    Opcja_20,
                    Opcja_21,
                    Opcja_22,
                    Opcja_23,
                    Opcja_24,
                    Opcja_25,
                    Opcja_26,
                    Opcja_27,
                    TTangoTools.bitSetToHex(Opcja_28),
                    TTangoTools.bitSetToHex(Opcja_29),
                    TTangoTools.bitSetToHex(Opcja_30),
                    TTangoTools.bitSetToHex(Opcja_31),
                    TTangoTools.bitSetToHex(Opcja_32),
                    TTangoTools.bitSetToHex(Opcja_33),
                    TTangoTools.bitSetToHex(Opcja_34),
                    TTangoTools.bitSetToHex(Opcja_35),
                    TTangoTools.bitSetToHex(Opcja_36));

            return new TTangoPacket(packetStr, true);
        } else {
            // Any other medium type gets a packet from the no-argument constructor; the value
            // constructor only ever asks for SERIAL_PORT.
            return new TTangoPacket();
        }
    }
}
