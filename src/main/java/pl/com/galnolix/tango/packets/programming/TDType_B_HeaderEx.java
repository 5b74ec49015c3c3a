/*
 * Holds six text fields, each paired with a BitSet of attribute bits, and converts them to and
 * from a fixed-width serial packet and a semicolon-separated FTP record. One constructor takes the
 * values; the other parses a received TTangoPacket according to its medium type. The value
 * constructor and the serial parse branch both rebuild the serial form through getPacket and
 * require it to be exactly 311 characters long. The FTP branch only splits the record and does not
 * check its length.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_B_HeaderEx implements ITangoResult  {

	private final String D = "D";
	private final String Typ_zadania = "B";
        private final String Podtyp_zadania = "#00";

        private final boolean isLastPacket = true;
	/**
	 * The body that getPacket formats is 305 characters: D, B and #00, then six 48-column texts,
	 * each followed by 2 hex columns. Whatever createPacket adds must bring that to 311.
	 */
	private final int packetLenght = 311;

	/**
	 * Parsing trims both ends of the field, so text sent with leading spaces comes back without
	 * them.
	 */
	public final String Linia1;
        public final BitSet AtrybutyLinii1;
	public final String Linia2;
        public final BitSet AtrybutyLinii2;
	public final String Linia3;
        public final BitSet AtrybutyLinii3;
	public final String Linia4;
        public final BitSet AtrybutyLinii4;
	public final String Linia5;
        public final BitSet AtrybutyLinii5;
	public final String Linia6;
        public final BitSet AtrybutyLinii6;

	public TDType_B_HeaderEx(String linia1, BitSet atrybutyLinii1,
            String linia2, BitSet atrybutyLinii2, String linia3, BitSet atrybutyLinii3,
            String linia4, BitSet atrybutyLinii4, String linia5, BitSet atrybutyLinii5,
            String linia6, BitSet atrybutyLinii6) throws ETangoDataProcessException {

            Linia1 = linia1;
            AtrybutyLinii1 = atrybutyLinii1;
            Linia2 = linia2;
            AtrybutyLinii2 = atrybutyLinii2;
            Linia3 = linia3;
            AtrybutyLinii3 = atrybutyLinii3;
            Linia4 = linia4;
            AtrybutyLinii4 = atrybutyLinii4;
            Linia5 = linia5;
            AtrybutyLinii5 = atrybutyLinii5;
            Linia6 = linia6;
            AtrybutyLinii6 = atrybutyLinii6;

            // sprawdzenie dlugosci pakietu dla portu szeregowego
            String sP = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
            // %-48s and %2s pad but never truncate, so a 50-character line or a 3-character hex
            // string makes the packet longer and ends here with EXCEPTION_0E carrying the
            // formatted string. A null line is written as the word null.
            if( sP.length()!=packetLenght )
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sP);

	}

	public TDType_B_HeaderEx(TTangoPacket tangoPacket) throws ETangoDataProcessException {

		String value = tangoPacket.getPacketAsString();
		try {
			if( tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT ) {
				// Offsets run one past the body built in getPacket, where Linia1 starts at 5. Each
				// pair is 48 text characters then 2 hex characters, so the first pair is 6..54 and
				// 54..56, and each later pair steps by 50 up to 304..306.
				Linia1 = value.substring(6, 54).trim();
				AtrybutyLinii1 = TTangoTools.hexToBitSet(value.substring(54, 56).trim());
				Linia2 = value.substring(56, 104).trim();
				AtrybutyLinii2 = TTangoTools.hexToBitSet(value.substring(104, 106).trim());
				Linia3 = value.substring(106, 154).trim();
				AtrybutyLinii3 = TTangoTools.hexToBitSet(value.substring(154, 156).trim());
				Linia4 = value.substring(156, 204).trim();
				AtrybutyLinii4 = TTangoTools.hexToBitSet(value.substring(204, 206).trim());
				Linia5 = value.substring(206, 254).trim();
				AtrybutyLinii5 = TTangoTools.hexToBitSet(value.substring(254, 256).trim());
				Linia6 = value.substring(256, 304).trim();
				AtrybutyLinii6 = TTangoTools.hexToBitSet(value.substring(304, 306).trim());

                                // Measures the packet rebuilt from the parsed, trimmed fields, not
                                // value itself; a mismatch is reported as EXCEPTION_13 with the
                                // received string.
                                if( getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length()!=packetLenght )
                                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, value);
			}
			else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// split without a limit drops trailing empty strings. parts[0] is the B#00 prefix
				// and parts 1 to 12 alternate text and attribute, so fewer than 13 elements, such
				// as an empty last attribute, fails with an index error that the generic catch
				// turns into EXCEPTION_0E.
				String[] parts = value.split(";");
				Linia1 = parts[1].trim();
				AtrybutyLinii1 = TTangoTools.hexToBitSet(parts[2].trim());
				Linia2 = parts[3].trim();
				AtrybutyLinii2 = TTangoTools.hexToBitSet(parts[4].trim());
				Linia3 = parts[5].trim();
				AtrybutyLinii3 = TTangoTools.hexToBitSet(parts[6].trim());
				Linia4 = parts[7].trim();
				AtrybutyLinii4 = TTangoTools.hexToBitSet(parts[8].trim());
				Linia5 = parts[9].trim();
				AtrybutyLinii5 = TTangoTools.hexToBitSet(parts[10].trim());
				Linia6 = parts[11].trim();
				AtrybutyLinii6 = TTangoTools.hexToBitSet(parts[12].trim());
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch (ETangoDataProcessException e) {
			// Caught first so that EXCEPTION_13 and the unknown-medium exception pass through as
			// thrown instead of being rewrapped below.
			throw e;
		}
		catch (Exception e) {
			// Any other failure in the try reaches the caller as EXCEPTION_0E with the raw value.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, value);
		}
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE type) {
		if (type == TANGO_TYPE.SERIAL_PORT ) {
                    String sP = String.format("%s%s%s%-48s%2s%-48s%2s%-48s%2s%-48s%2s%-48s%2s%-48s%2s",
                            this.D, this.Typ_zadania, this.Podtyp_zadania,
                            Linia1, TTangoTools.bitSetToHex(AtrybutyLinii1),
                            Linia2, TTangoTools.bitSetToHex(AtrybutyLinii2),
                            Linia3, TTangoTools.bitSetToHex(AtrybutyLinii3),
                            Linia4, TTangoTools.bitSetToHex(AtrybutyLinii4),
                            Linia5, TTangoTools.bitSetToHex(AtrybutyLinii5),
                            Linia6, TTangoTools.bitSetToHex(AtrybutyLinii6));
                    return new TTangoPacket( TTangoTools.createPacket(sP, true) );
		}
		if (type == TANGO_TYPE.FTP_MANAGER) {
                    // Starts with B#00 without the leading D and closes every field with a
                    // semicolon, which is the layout the FTP parse branch splits apart.
                    String fS = String.format("%s%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
                        this.Typ_zadania, this.Podtyp_zadania,
                        Linia1, TTangoTools.bitSetToHex(AtrybutyLinii1),
                        Linia2, TTangoTools.bitSetToHex(AtrybutyLinii2),
                        Linia3, TTangoTools.bitSetToHex(AtrybutyLinii3),
                        Linia4, TTangoTools.bitSetToHex(AtrybutyLinii4),
                        Linia5, TTangoTools.bitSetToHex(AtrybutyLinii5),
                        Linia6, TTangoTools.bitSetToHex(AtrybutyLinii6));
                    return new TTangoPacket( fS, true );
                }
		// Any other medium gets an empty TTangoPacket rather than an exception.
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return true;
	}
}
