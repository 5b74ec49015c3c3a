/*
 * Converts four address strings between the fixed-width serial packet and the semicolon-separated
 * FTP manager line. Tekst is never taken from input and is always an empty string, so it leaves a
 * 32-space slot in the serial form and an empty last field in the FTP form. As in the other
 * packets, building from values encodes the serial form to check its length. Parsing a serial
 * packet re-encodes and checks again.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_A_NetworkSettings implements ITangoResult {

	private final String dataMarker = "D";
	private final String Typ_zadania = "A";
	private final String Podtyp_zadania = "#03";
	private final boolean isLastPacket = true;
	/**
	 * 5 header characters, 4 × 15 address characters and 32 for Tekst make 97, and createPacket's
	 * wrapping brings the serial packet to 103.
	 */
	private final int packetLenght = 103;
	
	public final String Adres_IP_kasy;				// [ Adres IP kasy ]            15
	public final String Maska_podsieci_kasy;		// [ Maska podsieci kasy ]      15
	public final String Brama_domyslna_kasy;		// [ Brama domyślna kasy ]      15
	public final String Domyslny_serwer_DNS;		// [ Domyślny serwer DNS ]      15
	public final String Tekst;						// [ Tekst ]                    ALFA  		 32
	
	public TDType_A_NetworkSettings(String Adres_IP_kasy, String Maska_podsieci_kasy,
								String Brama_domyslna_kasy, String Domyslny_serwer_DNS) 
								 throws ETangoDataProcessException {
		this.Adres_IP_kasy 			= Adres_IP_kasy;
		this.Maska_podsieci_kasy	= Maska_podsieci_kasy;
		this.Brama_domyslna_kasy	= Brama_domyslna_kasy;
		this.Domyslny_serwer_DNS	= Domyslny_serwer_DNS;
		// Tekst is not a constructor argument; the empty string makes %32s write 32 spaces.
		this.Tekst 					= new String();
		
		// sprawdź długość pakietu
		String content = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
								getPacketAsString();
		
		// The addresses are padded to their 15-char slots. This passes only when the four together
		// total 60 chars, as four values of at most 15 chars do.
		if (content.length() != packetLenght) {
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, content);
		}
	}

	public TDType_A_NetworkSettings(TTangoPacket tangoPacket)
			 						throws ETangoDataProcessException {
		String content;	
		content = tangoPacket.getPacketAsString();
		
		try {	
			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Four 15-wide slots from index 6 to 66; the blank Tekst slot after them is never
				// read.
				this.Adres_IP_kasy = 
						content.substring(6 , 21).trim();
				this.Maska_podsieci_kasy = 
						content.substring(21, 36).trim();
				this.Brama_domyslna_kasy = 
						content.substring(36, 51).trim();
				this.Domyslny_serwer_DNS = 
						content.substring(51, 66).trim();
				this.Tekst			= new String();
				
				// sprawdź długość pakietu
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).
								getPacketAsString().length() != packetLenght) {
					// The addresses are re-padded from trimmed values, so this only fires if
					// re-encoding doesn't give 103 characters; the first catch passes it on as it
					// is.
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13,
															content);
				}
			} else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Without a limit, split drops trailing empty strings. "A#03;ip;mask;gw;dns;;"
				// gives five elements, so index 4 exists. An empty DNS field would leave four
				// elements and an index error, reported as EXCEPTION_0E.
				String []splittedCommand = content.split(";");
				
				this.Adres_IP_kasy 			= splittedCommand[1].trim();
				this.Maska_podsieci_kasy 	= splittedCommand[2].trim();
				this.Brama_domyslna_kasy 	= splittedCommand[3].trim();
				this.Domyslny_serwer_DNS	= splittedCommand[4].trim();
				this.Tekst					= new String();
				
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
			String content = String.format(
					"%s" + "%s" + "%s" + "%15s" + "%15s" + "%15s" + "%15s" + "%32s",
						   dataMarker,
								   Typ_zadania,
										   Podtyp_zadania,
													      		Adres_IP_kasy,
												  				Maska_podsieci_kasy,
															          		Brama_domyslna_kasy,
																						Domyslny_serwer_DNS,
																								 	Tekst
					);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// With Tekst empty the line ends in ";;", and the reader uses only elements 1 to 4.
			String content = String.format(
					"%s" + "%s" + ";" + "%s" + ";" + "%s" + ";" + "%s" + ";" + "%s" + ";" + "%s" + ";",
						   Typ_zadania,
							   Podtyp_zadania,
							  	      Adres_IP_kasy,
							  	         		    Maska_podsieci_kasy,
							  	         						      Brama_domyslna_kasy,
							  	         						      				    Domyslny_serwer_DNS,
							  	         						      				    			  Tekst
					);
			return new TTangoPacket(content, true);
		}
		
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
