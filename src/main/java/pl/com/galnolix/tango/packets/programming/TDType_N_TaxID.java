/*
 * Holds a tax number as text and converts it both ways between a fixed-width serial string and a
 * semicolon-separated FTP string. Every packet is marked last. The value constructor and the
 * serial parse rebuild the serial form through getPacket and compare its length with packetLenght.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłanie do drukarki fiskalnej numeru NIP firmy <br>
 * This class allows you to set the company tax number in the fiscal printer
 */
public class TDType_N_TaxID implements ITangoResult {

	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "N"; // Typ zadania

	private final boolean isLastPacket = true;
	// Parametry komunikacyjne
	private final int packetLenght = 21;
	// Parametry protokołu
	public final String Numer_NIP;

	
	/**
	 * %13s pads the number to at least 13 characters, making a 15-character body. A longer number
	 * widens it and EXCEPTION_0E is thrown.
	 */
	public TDType_N_TaxID(String Numer_NIP) throws ETangoDataProcessException {
		this.Numer_NIP = Numer_NIP; 		
		String packetString=  getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if(packetString.length() != packetLenght) 
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packetString);
	}

	public TDType_N_TaxID(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if(tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				// The number sits at body 2-14 and is read one position later; trim drops the left
				// padding.
				this.Numer_NIP = packetString.substring(3,16).trim();
				// A mismatch after parsing is reported as EXCEPTION_13 instead.
				if(getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packetString);
			}
			else if(tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// The layout is "N;number;". An empty number is kept as "".
				String[] packet = packetString.split(";", -1);
				// This branch has no width check, so any length is taken.
				this.Numer_NIP = packet[1].trim();
			}
			else throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
				throw e;
		} catch (Exception e) {
				// A string that is too short, or a missing field, ends here as EXCEPTION_0E with
				// the raw text.
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		if(requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packetString = String.format("%s%s%13s", D, Typ_zadania, Numer_NIP );
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		}
		else if(requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Sent unpadded, as N;number;.
			String packetString = String.format("%s;%s;", Typ_zadania, Numer_NIP );
			return new TTangoPacket(packetString,this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return this.isLastPacket;
	}

}
