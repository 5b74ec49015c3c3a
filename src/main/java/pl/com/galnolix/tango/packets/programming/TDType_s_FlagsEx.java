/*
 * Holds one extended option-flags record of type "s" and converts it between field values and
 * packet text for the serial-port and FTP media. The value constructor stores the fields and then
 * renders the serial form to check its length. The packet constructor parses either a
 * fixed-position serial string or a semicolon-separated FTP string back into the same fields.
 * getPacket is the only encoder, and it is called after every field is assigned. Instances are
 * immutable once built and always report themselves as the last packet.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_s_FlagsEx implements ITangoResult {
	private final String recordPrefix = "D";
	private final String Typ_zadania = "s";
	private final boolean isLastPacket = true;
	/**
	 * Expected length of the whole serial packet string from getPacketAsString; the formatted
	 * content alone is 42 characters at full field widths, six fewer.
	 */
	private final int packetLenght = 48;

	
	public final int Opcja_25;
	public final int Opcja_26;
	public final int Opcja_27;
	public final int Opcja_28;
	
	/**
	 * Sent as fixed text on both media and never read back: the serial parser skips positions 11
	 * to 23 and the FTP parser skips lines[5].
	 */
	private final String Bajty_zarezerwowane1 = "000000000000";
	
	public final BitSet Opcja_1_8;
	public final BitSet Opcja_9_16;
	public final BitSet Opcja_17_21;
	public final BitSet Opcja_29_36;
	public final BitSet Opcja_37_38;
	
	private final String Bajty_zarezerwowane2 = "0000000000";
	
	
	public TDType_s_FlagsEx(int opcja_25, int opcja_26, int opcja_27, int opcja_28, 
			BitSet opcja_1_8, BitSet opcja_9_16, BitSet opcja_17_21, BitSet opcja_29_36, BitSet opcja_37_38) throws ETangoDataProcessException {
		
		Opcja_25 = opcja_25;
		Opcja_26 = opcja_26;
		Opcja_27 = opcja_27;
		Opcja_28 = opcja_28;
		Opcja_1_8 = opcja_1_8;
		Opcja_9_16 = opcja_9_16;
		Opcja_17_21 = opcja_17_21;
		Opcja_29_36 = opcja_29_36;
		Opcja_37_38 = opcja_37_38;
		
		// Rendering the serial form here rejects values that overflow their fixed widths; see the
		// format in getPacket.
		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}
	
	public TDType_s_FlagsEx(TTangoPacket packet) throws ETangoDataProcessException {
		String strPacket = packet.getPacketAsString();

		// Every failure inside but the length check is reported as EXCEPTION_0E carrying the raw packet: a short
		// string, bad hex, a missing field or an unknown medium.
		try {

			if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT){
				// Each offset is one past the field's position in the serial content built by
				// getPacket (Opcja_25 is at 2..4 there and 3..5 here); trim undoes the space
				// padding from %2s, so " 5" parses as 5.
				Opcja_25 = Integer.parseInt(strPacket.substring(3, 5).trim(), 16);
				Opcja_26 = Integer.parseInt(strPacket.substring(5, 7).trim(), 16);
				Opcja_27 = Integer.parseInt(strPacket.substring(7, 9).trim(), 16);
				Opcja_28 = Integer.parseInt(strPacket.substring(9, 11).trim(), 16);
				
				Opcja_1_8 = TTangoTools.hexToBitSet(strPacket.substring(23, 25).trim());
				Opcja_9_16 = TTangoTools.hexToBitSet(strPacket.substring(25, 27).trim());
				Opcja_17_21 = TTangoTools.hexToBitSet(strPacket.substring(27, 29).trim());
				Opcja_29_36 = TTangoTools.hexToBitSet(strPacket.substring(29, 31).trim());
				Opcja_37_38 = TTangoTools.hexToBitSet(strPacket.substring(31, 33).trim());
				
				String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
				// Re-encodes the parsed values and reports a length mismatch as EXCEPTION_13 with
				// the received string, a code distinct from the parsing failures.
				if (result.length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, strPacket);
				
			}
			else if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// Fields follow getPacket's FTP order: lines[0] is the type, 1 to 4 the hex
				// options, 5 the first reserved block, 6 to 10 the bit sets; "s;1F;..." gives
				// Opcja_25 = 31. Fewer than 11 fields throw an index exception, which becomes
				// EXCEPTION_0E below.
				String[] lines = strPacket.split(";");
				
				
				Opcja_25 = Integer.parseInt(lines[1].trim(), 16);
				Opcja_26 = Integer.parseInt(lines[2].trim(), 16);
				Opcja_27 = Integer.parseInt(lines[3].trim(), 16);
				Opcja_28 = Integer.parseInt(lines[4].trim(), 16);
				
				Opcja_1_8 = TTangoTools.hexToBitSet(lines[6].trim());
				Opcja_9_16 = TTangoTools.hexToBitSet(lines[7].trim());
				Opcja_17_21 = TTangoTools.hexToBitSet(lines[8].trim());
				Opcja_29_36 = TTangoTools.hexToBitSet(lines[9].trim());
				Opcja_37_38 = TTangoTools.hexToBitSet(lines[10].trim());
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch (ETangoDataProcessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, strPacket);
		}
	}	
	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		String content;
		
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %2s pads but never truncates, so the content stays 42 characters only while each
			// option fits two hex digits: Opcja_25 = 256 gives "100", the content becomes 43
			// characters, and the constructor's length check fails.
			content = String.format("%s%s%2s%2s%2s%2s%12s%2s%2s%2s%2s%2s%10s",
					recordPrefix,
					Typ_zadania,
					Integer.toHexString(Opcja_25).toUpperCase(),
					Integer.toHexString(Opcja_26).toUpperCase(),
					Integer.toHexString(Opcja_27).toUpperCase(),
					Integer.toHexString(Opcja_28).toUpperCase(),
					Bajty_zarezerwowane1,
					TTangoTools.bitSetToHex(Opcja_1_8),
					TTangoTools.bitSetToHex(Opcja_9_16),
					TTangoTools.bitSetToHex(Opcja_17_21),
					TTangoTools.bitSetToHex(Opcja_29_36),
					TTangoTools.bitSetToHex(Opcja_37_38),
					Bajty_zarezerwowane2);
			
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		}
		else if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			content = String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
					Typ_zadania,
					Integer.toHexString(Opcja_25).toUpperCase(),
					Integer.toHexString(Opcja_26).toUpperCase(),
					Integer.toHexString(Opcja_27).toUpperCase(),
					Integer.toHexString(Opcja_28).toUpperCase(),
					Bajty_zarezerwowane1,
					TTangoTools.bitSetToHex(Opcja_1_8),
					TTangoTools.bitSetToHex(Opcja_9_16),
					TTangoTools.bitSetToHex(Opcja_17_21),
					TTangoTools.bitSetToHex(Opcja_29_36),
					TTangoTools.bitSetToHex(Opcja_37_38),
					Bajty_zarezerwowane2);
													
			return new TTangoPacket(content, true);
		}
		// Any other medium yields an empty packet instead of an exception.
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
