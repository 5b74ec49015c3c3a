/*
 * Converts one message record between a fixed-width serial packet and a semicolon-separated FTP
 * manager line. The value constructor checks its input by building the serial form through
 * getPacket. The packet constructor parses according to the packet's medium and, for serial input,
 * re-encodes the parsed fields to check the width. The parser's offsets and getPacket's widths
 * describe one layout, so they change together with packetLenght.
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

public class TDType_A_FTPMessage implements ITangoResult {

	private final String dataMarker = "D";
	private final String Typ_zadania = "A";
	private final String Podtyp_zadania = "#07";
	private final boolean isLastPacket = true;
	/**
	 * Length of the wrapped serial packet: the formatted content is 1+1+3+8+12+160 = 185
	 * characters, so packetLenght expects 6 more from TTangoTools.createPacket.
	 */
	private final int packetLenght = 191;
	
	public final BitSet Typ_wiadomosci;		// [ Typ wiadomości ]      Hex	   8
	public final String Data_czas;			// [ Data i czas ]         12	
	public final String Tekst;				// [ Tekst ]               Alfa	   160
	
	public TDType_A_FTPMessage (BitSet Typ_wiadomosci, String Data_czas, String Tekst) 
								throws ETangoDataProcessException {
		this.Typ_wiadomosci	= Typ_wiadomosci;
		this.Data_czas		= Data_czas;
		this.Tekst			= Tekst;
		
		// sprawdź długość pakietu
		String content = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
						getPacketAsString();
		
		// Padding widens short values but never cuts long ones, so a 161-character Tekst or a hex
		// string over 8 characters gives 192 or more and fails here.
		if (content.length() != packetLenght) {
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, content);
		}
	}
	
	public TDType_A_FTPMessage(TTangoPacket tangoPacket)
								throws ETangoDataProcessException {
		String content;
		content = tangoPacket.getPacketAsString();
		
		// Any failure inside but the length check below surfaces as EXCEPTION_0E with the raw
		// content. That covers a too-short string and a missing split field.
		try {
			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {			
				// Fields start at index 6, after one character ahead of "D", "A" and "#07"; trim()
				// removes the left padding that %8s, %12s and %160s added.
				this.Typ_wiadomosci = TTangoTools.hexToBitSet(
						content.substring(6 , 14).trim());
				this.Data_czas = 
						content.substring(14, 26).trim();
				this.Tekst = 
						content.substring(26, 186).trim();
				
				// Catches parsed values whose encoded width changes on the way back; the
				// EXCEPTION_13 passes through the first catch unchanged.
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
						getPacketAsString().length() != packetLenght) {
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13,
															content);
				}
			} else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Element 0 holds "A#07" and the fields sit at 1 to 3; the -1 limit keeps the
				// empty string after the final ";".
				String []splittedCommand = content.split(";", -1);
				
				this.Typ_wiadomosci = TTangoTools.hexToBitSet(
										splittedCommand[1].trim());
				this.Data_czas = splittedCommand[2].trim();
				this.Tekst	   = splittedCommand[3].trim();
				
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
		if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String content = String.format(
					"%s" + "%s" + "%s" + "%8s" + "%12s" + "%160s",
						   dataMarker,
								   Typ_zadania,
										   Podtyp_zadania,
														  TTangoTools.bitSetToHex(Typ_wiadomosci),
																			  Data_czas,
																									    	  Tekst);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		} else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// No dataMarker, and only the hex is padded, so Data_czas and Tekst go out at their
			// own length and this form gets no length check.
			String content = String.format(
					"%s" + "%s" + ";" + "%8s" + ";" + "%s" + ";" + "%s" + ";",
						   Typ_zadania,
							   Podtyp_zadania,
							  		  TTangoTools.bitSetToHex(Typ_wiadomosci),
											  	  			 Data_czas,
											  	  			 		 Tekst);
			return new TTangoPacket(content, true);
		}
		
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
