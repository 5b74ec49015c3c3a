/*
 * Converts a role definition (action, role number, name and two rights bit sets written as hex) to
 * and from packet text in two layouts: fixed-width text for the serial port and
 * semicolon-separated text for the FTP manager. One constructor takes the values, the other
 * decodes a received TTangoPacket, and getPacket builds the text for a chosen medium. Both
 * constructors rely on getPacket: after the fields are set they render the serial form and compare
 * its length with packetLenght. Any value that does not fit its column is rejected that way. The
 * last-packet flag is carried through from input to output.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * 
 * Klasa definiująca wiadomość z definicją roli oraz przypisanych jej praw dostępu.
 * 
 *<pre>
     --------------------------------------------------------
    |   Pole        |  Długość        |  Przykład            |
     --------------------------------------------------------
    | D             |      1          | D                    |
    | Akcja         |      1          | 1                    |
    | Numer roli    |      2 z 0      | 05                   |
    | Nazwa roli    |     20          | Kierownik            |
    | Prawa roli    | Hex Dword %8S   | 00000000             |
    | Kolejne prawa | Hex Dword %8S   | 00000000             |
     --------------------------------------------------------
</pre>
 */
public class TDType_D_RoleEx implements ITangoResult {

    /**
     * These three constants open every serial packet in this order, five characters in all; the
     * FTP form writes only D and Podtyp_zadania, together, as its first field.
     */
    private final String D = "D";
    private final String Typ_zadania = "D";
    private final String Podtyp_zadania = "#02";

    /**
     * The serial text formatted in getPacket is 1+1+3+1+2+20+8+8 = 44 characters, and the packet
     * string made from it by createPacket must measure 50, so any field wider than its column
     * changes the total and fails the check.
     */
    private final int packetLenght = 50;

    public final int Akcja;
    public final int Numer_roli;
    public final String Nazwa_roli;
    public final BitSet Prawa_dostepu_przypisane_roli;
    public final BitSet Kolejne_prawa_dostepu_przypisane_roli;

    private final boolean isLastPacket;

    /**
     * Stores the values, then renders the serial packet only to measure it. An action outside 0–9,
     * a role number outside -9..99, a name over 20 characters or a hex string longer than 8
     * changes the length and raises EXCEPTION_0E. The same BitSet objects are kept, so later
     * changes made through them alter what getPacket writes.
     */
    public TDType_D_RoleEx(int akcja, int numer_roli, String nazwa_roli, BitSet prawa_dostępu_przypisane_roli,
            BitSet kolejne_prawa_dostępu_przypisane_roli, boolean IsLastPacket) throws ETangoDataProcessException {
        Akcja = akcja;
        Numer_roli = numer_roli;
        Nazwa_roli = nazwa_roli;
        Prawa_dostepu_przypisane_roli = prawa_dostępu_przypisane_roli;
        Kolejne_prawa_dostepu_przypisane_roli = kolejne_prawa_dostępu_przypisane_roli;
        isLastPacket = IsLastPacket;

        String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packetString.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }
    }

    /**
     * Picks the layout by medium type. An unknown medium throws EXCEPTION_0E without the packet
     * text, and the first catch passes it on unchanged.
     */
    public TDType_D_RoleEx(TTangoPacket Packet) throws ETangoDataProcessException {
        String packetString = Packet.getPacketAsString();
        try {
            if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                // Each serial offset is one past the field's place in the text getPacket formats:
                // action at 6, number 7–8, name 9–28, rights 29–36 and 37–44. A string shorter
                // than 45 characters throws from substring and ends as EXCEPTION_0E.
                Akcja = TTangoTools.parseInt(packetString.substring(6, 7).trim(), -1);
                Numer_roli = TTangoTools.parseInt(packetString.substring(7, 9).trim(), -1);
                Nazwa_roli = packetString.substring(9, 29).trim();
                Prawa_dostepu_przypisane_roli = TTangoTools.hexToBitSet(packetString.substring(29, 37).trim());
                Kolejne_prawa_dostepu_przypisane_roli = TTangoTools
                        .hexToBitSet(packetString.substring(37, 45).trim());
                isLastPacket = Packet.isLastPacket();

                // aby sprawdzić poprawność packetu
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    // The parsed values are formatted again and measured. An Akcja of -1 becomes
                    // two characters under %1d, so the length check fails.
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
                            packetString);
                }
            } else if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                // Splitting on ';' leaves the prefix in fields[0], so values start at index 1.
                // Fewer than six fields throw from the array access and end as EXCEPTION_0E, and a
                // ';' inside the name shifts the later fields. No length check follows in this
                // branch.
                String[] fields = packetString.split(";");
                Akcja = TTangoTools.parseInt(fields[1].trim(), -1);
                Numer_roli = TTangoTools.parseInt(fields[2].trim(), -1);
                Nazwa_roli = fields[3].trim();
                Prawa_dostepu_przypisane_roli = TTangoTools.hexToBitSet(fields[4].trim());
                Kolejne_prawa_dostepu_przypisane_roli = TTangoTools.hexToBitSet(fields[5].trim());
                isLastPacket = Packet.isLastPacket();
            } else {
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure in the try reaches callers as EXCEPTION_0E with the raw string.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE TangoMediumType) {
        if (TangoMediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // For action 1, role 5 and name Kierownik this yields DD#02105Kierownik followed by 11
            // spaces, then both hex strings right-aligned in 8 characters. %-20s and %8s only pad
            // and never cut, so longer values lengthen the text.
            String packetString = String.format("%s%s%s%1d%02d%-20s%8s%8s",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Akcja,
                    Numer_roli,
                    Nazwa_roli,
                    TTangoTools.bitSetToHex(Prawa_dostepu_przypisane_roli),
                    TTangoTools.bitSetToHex(Kolejne_prawa_dostepu_przypisane_roli));

            return new TTangoPacket(TTangoTools.createPacket(packetString, isLastPacket));
        } else if (TangoMediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The FTP form is unpadded, e.g. D#02;1;5;Kierownik; then both hex strings each
            // followed by ';'. It has no width limits.
            String packetString = String.format("%s%s;%d;%d;%s;%s;%s;",
                    D,
                    Podtyp_zadania,
                    Akcja,
                    Numer_roli,
                    Nazwa_roli,
                    TTangoTools.bitSetToHex(Prawa_dostepu_przypisane_roli),
                    TTangoTools.bitSetToHex(Kolejne_prawa_dostepu_przypisane_roli));

            return new TTangoPacket(packetString, isLastPacket);
        } else {
            // Any other medium gets an empty TTangoPacket instead of an exception.
            return new TTangoPacket();
        }
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
