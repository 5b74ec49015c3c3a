/*
 * Holds a date string and a time string and converts them both ways between a fixed-width serial
 * string and a semicolon-separated FTP string. Every packet is marked last. Construction from
 * values and parsing of a serial packet both rebuild the serial form and check its length against
 * packetLenght.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłania do drukarki fiskalnej daty i czasu<br>
 * This class allows you to set the time and date of your cash register.
 */
public class TDType_L_Clock  implements ITangoResult  {

	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "L"; // Typ zadania 

	private final boolean isLastPacket = true;
	
	// Parametry komunikacyjne
	private final int packetLenght = 20;
	// Parametry protokołu
	public final String	Data;
	public final String	Czas;
	
	/**
	 * Data is padded to at least 8 characters and Czas to at least 4, giving a 14-character body.
	 * Longer text widens it and the length check throws EXCEPTION_0E.
	 */
	public TDType_L_Clock(String Data, String Czas) throws ETangoDataProcessException {
		this.Data =  Data;
		this.Czas = Czas;
		String packetString=  getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if(packetString.length() != packetLenght) 
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packetString);
	}

	
	public TDType_L_Clock(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if(tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				// The date sits at body 2-9 and the time at 10-13, and both are read one position
				// later; trim removes any left padding.
				this.Data = 	packetString.substring(3,11).trim();
				this.Czas =  	packetString.substring(11,15).trim();
				// This re-check runs on the parsed values, and a mismatch is EXCEPTION_13.
				if(getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packetString);
			}
			else if(tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// The layout is "L;date;time;". An empty time is kept as "".
				String[] packet = packetString.split(";", -1);
				// This branch has no length check, so values of any width are accepted.
				this.Data = 	packet[1].trim();
				this.Czas = 	packet[2].trim();
			}
			else throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
				throw e;
		} catch (Exception e) {
				// A string that is too short, or one with too few fields, ends here as
				// EXCEPTION_0E.
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		if(requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packetString = String.format("%s%s%8s%4s", D, Typ_zadania, Data, Czas );
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		}
		else if(requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			String packetString = String.format("%s;%s;%s;", Typ_zadania, Data, Czas );
			return new TTangoPacket(packetString,this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return this.isLastPacket;
	}

}
