/*
 * Converts option settings between a 22-character serial packet and an FTP manager line. There are
 * four ints carried as hex and three bit sets carried as hex. There is no subtype, so the fields
 * follow "D" and "A" directly. Building from values encodes the serial form to check its length,
 * and parsing a serial packet re-encodes and checks it again. getPacket writes the ints as
 * uppercase hex, and the parser reads them back with radix 16.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_A_Options implements ITangoResult {

	private final String dataMarker = "D";
	private final String Typ_zadania = "A";
	private final boolean isLastPacket = true;
	/**
	 * "D" and "A" plus seven 2-wide fields make 16 formatted characters, and the serial packet
	 * adds 6 more through createPacket.
	 */
	private final int packetLenght = 22;
	
	/**
	 * These four ints travel as uppercase hex in 2-wide slots, so only 0 to 255 fit: 255 encodes
	 * as "FF" and 10 as " A".
	 */
	public final int Opcja_25;						// [ Opcja 25 ] 								Hex 2
	public final int Opcja_26;						// [ Opcja 26 ] 								Hex 2
	public final int Opcja_27;						// [ Opcja 27 ] 								Hex 2
	public final int Opcja_28;						// [ Opcja 28 ] 								Hex 2
	/**
	 * Each bit set is written by bitSetToHex into a 2-wide slot and read back by hexToBitSet.
	 */
	public final BitSet Opcja_1_8;					// [ Opcje 1-8 ]                 Hex 2
	public final BitSet Opcja_9_16; 				// [ Opcje 9-16 ]                Hex 2
	public final BitSet Opcja_17_18; 				// [ Opcje 17-18 ]               Hex 2
	

	public TDType_A_Options(int Opcja_25, int Opcja_26,
							int Opcja_27, int Opcja_28,
							BitSet Opcja_1_8, BitSet Opcja_9_16,
							BitSet Opcja_17_18) 
								 throws ETangoDataProcessException {
		this.Opcja_25 = Opcja_25;
		this.Opcja_26 = Opcja_26;
		this.Opcja_27 = Opcja_27;
		this.Opcja_28 = Opcja_28;
		this.Opcja_1_8 = Opcja_1_8;
		this.Opcja_9_16 = Opcja_9_16;
		this.Opcja_17_18 = Opcja_17_18;
		
		// sprawdź długość pakietu
		String content = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
								getPacketAsString();
		
		// A value outside 0 to 255 widens its slot, so the packet misses 22 characters and fails
		// here. For example, 256 gives "100" and -1 gives "FFFFFFFF".
		if (content.length() != packetLenght) {
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, content);
		}
	}

	public TDType_A_Options(TTangoPacket tangoPacket)
			 				throws ETangoDataProcessException {
		String content;	
		content = tangoPacket.getPacketAsString();
		
		try {	

			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Fields start at index 3, after one leading character, "D" at 1 and "A" at 2. "
				// A" trims to "A" and parses to 10. A blank slot trims to "" and throws
				// NumberFormatException, which the generic catch turns into EXCEPTION_0E.
				this.Opcja_25 = Integer.parseInt(
						content.substring(3 , 5 ).trim(), 16);
				this.Opcja_26 = Integer.parseInt(
						content.substring(5 , 7 ).trim(), 16);
				this.Opcja_27 = Integer.parseInt(
						content.substring(7 , 9 ).trim(), 16);
				this.Opcja_28 = Integer.parseInt(
						content.substring(9 , 11).trim(), 16);
				this.Opcja_1_8 = TTangoTools.hexToBitSet(
						content.substring(11, 13).trim());
				this.Opcja_9_16 = TTangoTools.hexToBitSet(
						content.substring(13, 15).trim());
				this.Opcja_17_18 = TTangoTools.hexToBitSet(
						content.substring(15, 17).trim());
				
				// sprawdź długość pakietu
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
								getPacketAsString().length() != packetLenght) {
					// Thrown when the parsed values don't re-encode to 22 characters, for example
					// a bit set that comes back in another width; the first catch passes it on as
					// it is.
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13,
															content);
				}
			} else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Element 0 is "A" and the fields sit at 1 to 7. Without a limit, trailing empty
				// strings are dropped, so an empty last field leaves no index 7 and raises an
				// index error, reported as EXCEPTION_0E.
				String []splittedCommand = content.split(";");
				
				this.Opcja_25 	= Integer.parseInt(splittedCommand[1].trim(), 16);
				this.Opcja_26	= Integer.parseInt(splittedCommand[2].trim(), 16);
				this.Opcja_27	= Integer.parseInt(splittedCommand[3].trim(), 16);
				this.Opcja_28	= Integer.parseInt(splittedCommand[4].trim(), 16);
				this.Opcja_1_8	= TTangoTools.hexToBitSet(
											splittedCommand[5].trim());
				this.Opcja_9_16	= TTangoTools.hexToBitSet(
											splittedCommand[6].trim());
				this.Opcja_17_18 = TTangoTools.hexToBitSet(
											splittedCommand[7].trim());
				
			} else {
				throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
			}
		} catch (ETangoDataProcessException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, content);
		}
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		if (mediumType == TANGO_TYPE.SERIAL_PORT) {
			// Integer.toHexString gives lowercase digits, and toUpperCase matches the letters to
			// the hex that the parser reads back.
			String content = String.format(
					"%s" + "%s" + "%2s" + "%2s" + "%2s" + "%2s" + "%2s" + "%2s" + "%2s",
						   dataMarker,
								   Typ_zadania,
										   Integer.toHexString(Opcja_25).toUpperCase(),
															  				      Integer.toHexString(Opcja_26).toUpperCase(),
										   				  			 						        			  Integer.toHexString(Opcja_27).toUpperCase(),
															  				      					    		  					   		Integer.toHexString(Opcja_28).toUpperCase(),
										   				  			 						        			  					   						  TTangoTools.bitSetToHex(Opcja_1_8),
															  				      					    		  					   		   			  						  TTangoTools.bitSetToHex(Opcja_9_16),
										   				  			 						        			  					   						  			 			  TTangoTools.bitSetToHex(Opcja_17_18)
					);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// Same %2s padding as the serial form, so single-digit values carry a leading space
			// that trim() removes on read. There is no dataMarker and no length check on this
			// form.
			String content = String.format(
					"%s" + ";" + "%2s" + ";" + "%2s" + ";" + "%2s" + ";" + "%2s" + ";" + "%2s" + ";" + "%2s" + ";" + "%2s" + ";",
					 Typ_zadania,
						   		      Integer.toHexString(Opcja_25).toUpperCase(),
										      			     Integer.toHexString(Opcja_26).toUpperCase(),
										      					   						Integer.toHexString(Opcja_27).toUpperCase(),
										      					   										   Integer.toHexString(Opcja_28).toUpperCase(),
										      					   						  							     		 TTangoTools.bitSetToHex(Opcja_1_8),
										      					   						  							     		 				       TTangoTools.bitSetToHex(Opcja_9_16),
										      					   						  							     		 				       							  TTangoTools.bitSetToHex(Opcja_17_18)
					);
			return new TTangoPacket(content, true);
		}
		
		return new TTangoPacket();
	}


	@Override
	public boolean isLastPacket() {
		// The constant true is the only value reported, so every instance says it is the final
		// packet.
		return isLastPacket;
	}
}
