/*
 * Converts one network-service record between the fixed-width serial packet and the
 * semicolon-separated FTP manager line. The record holds four ints, a host string, an option bit
 * set and a parameter string. Building from values encodes the serial form to check its length.
 * Building from a packet parses by medium, and serial input is re-encoded and checked again. The
 * offsets in the parser, the widths in getPacket and packetLenght must stay in step.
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

public class TDType_A_NetworkServices implements ITangoResult {

	private final String dataMarker = "D";
	private final String Typ_zadania = "A";
	private final String Podtyp_zadania = "#04";
	private final boolean isLastPacket = true;
	/**
	 * 5 header characters plus 2+6+15+6+2+2+32 field characters make 70, and the serial packet
	 * adds 6 more through createPacket to reach 76.
	 */
	private final int packetLenght = 76;
	
	public final int ID_uslugi;						// [ ID usługi ]                 2
	public final int Port_Lokalny;					// [ Port Lokalny ]              6
	public final String Host_Zdalny;				// [ Host Zdalny ]               Alfa 15
	public final int Port_Zdalny;					// [ Port Zdalny ]               6
	public final int Typ_protokolu;					// [ Typ protokołu ]             00-99 2
	public final BitSet Opcje_uslugi;				// [ Opcje usługi ]              Hex 2
	public final String Parametry_opcjonalne_uslugi;// [ Parametry opcjonalne usługi ] ALFA 32
	
	public TDType_A_NetworkServices(int ID_uslugi, int Port_Lokalny,
								 String Host_Zdalny, int Port_zdalny,
								 int Typ_protokolu, BitSet Opcje_uslugi,
								 String Parametry_opcjonalne_uslugi) 
								 throws ETangoDataProcessException {
		this.ID_uslugi = ID_uslugi;
		this.Port_Lokalny = Port_Lokalny;
		this.Host_Zdalny = Host_Zdalny;
		this.Port_Zdalny = Port_zdalny;
		this.Typ_protokolu = Typ_protokolu;
		this.Opcje_uslugi = Opcje_uslugi;
		this.Parametry_opcjonalne_uslugi = Parametry_opcjonalne_uslugi;
		
		// sprawdź długość pakietu
		String content = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
						getPacketAsString();
		
		// %d widths are minimums, so an ID_uslugi or Typ_protokolu of 100 writes 3 digits and a
		// Port_Lokalny over 999999 writes 7. Either one makes the packet 77 long and fails here,
		// while -1 still fits a 2-wide slot as "-1".
		if (content.length() != packetLenght) {
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, content);
		}
	}

	public TDType_A_NetworkServices(TTangoPacket tangoPacket)
									 throws ETangoDataProcessException {
		String content;	
		content = tangoPacket.getPacketAsString();
		
		try {	
			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// End-exclusive slots: ID 6-8, local port 8-14, host 14-29, remote port 29-35,
				// protocol 35-37, options 37-39, parameters 39-71, each after one character placed
				// before "D".
				this.ID_uslugi = TTangoTools.parseInt(
						content.substring(6 , 8 ).trim(), -1);
				this.Port_Lokalny = TTangoTools.parseInt(
						content.substring(8 , 14).trim(), -1);
				this.Host_Zdalny =  
						content.substring(14, 29).trim();
				this.Port_Zdalny = TTangoTools.parseInt(
						content.substring(29, 35).trim(), -1);
				this.Typ_protokolu = TTangoTools.parseInt(
						content.substring(35, 37).trim(), -1);
				this.Opcje_uslugi = TTangoTools.hexToBitSet(
						content.substring(37, 39).trim());
				this.Parametry_opcjonalne_uslugi = 
						content.substring(39, 71).trim();
				
				// sprawdź długość pakietu
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
								getPacketAsString().length() != packetLenght) {
					// Thrown when the parsed fields don't re-encode to 76 characters, for example
					// an options hex that bitSetToHex writes back in another width; the first
					// catch passes it on as it is.
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13,
															content);
				}
			} else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Element 0 is "A#04" and the fields sit at 1 to 7; the -1 limit keeps the empty
				// string after the last ";", and a missing field raises an index error that the
				// generic catch turns into EXCEPTION_0E.
				String []splittedCommand = content.split(";", -1);
				
				this.ID_uslugi 				= TTangoTools.parseInt(
											splittedCommand[1].trim(),-1);
				this.Port_Lokalny 			= TTangoTools.parseInt(
											splittedCommand[2].trim(),-1);
				this.Host_Zdalny 			= splittedCommand[3].trim();
				this.Port_Zdalny 			= TTangoTools.parseInt(
											splittedCommand[4].trim(),-1);	
				this.Typ_protokolu 			= TTangoTools.parseInt(
											splittedCommand[5].trim(),-1);	
				this.Opcje_uslugi 			= TTangoTools.hexToBitSet(
										splittedCommand[6].trim());
				this.Parametry_opcjonalne_uslugi = splittedCommand[7].trim();
				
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
					"%s" + "%s" + "%s" + "%2d" + "%6d" + "%15s" + "%6d" + "%2d" + "%2s" + "%32s",
						   dataMarker,
								   Typ_zadania,
										   Podtyp_zadania,
													      		ID_uslugi,
												  				Port_Lokalny,
															          		Host_Zdalny,
																						Port_Zdalny,
																								 	Typ_protokolu,
																											TTangoTools.bitSetToHex(Opcje_uslugi),
																							   					  				Parametry_opcjonalne_uslugi
					);

			return new TTangoPacket(TTangoTools.createPacket(content, true));
		} else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// No dataMarker, and only the options hex is padded, so numbers go out at their
			// natural width and this form has no length check.
			String content = String.format(
					"%s" + "%s" + ";" + "%d" + ";" + "%d" + ";" + "%s" + ";" + "%d" + ";" + "%d" + ";" + "%2s" + ";" + "%s" + ";",
						   Typ_zadania,
							   Podtyp_zadania,
							  	      ID_uslugi,
								         Port_Lokalny,
								        		Host_Zdalny,
									       				     Port_Zdalny,
											   							Typ_protokolu,
											   						   				  TTangoTools.bitSetToHex(Opcje_uslugi),
											   							   														 Parametry_opcjonalne_uslugi
					);
			return new TTangoPacket(content, true);
		}
		
		// Media other than serial and FTP manager fall through to a packet from the no-argument
		// constructor.
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
