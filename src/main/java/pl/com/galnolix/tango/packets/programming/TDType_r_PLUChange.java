/*
 * Carries a PLU change record (PLU, Cena, Precyzja, Flagi, Dzial, HALO and Tandem) and converts it
 * to and from the 63-character serial form and the ';'-separated FTP form. The value constructor
 * checks that the serial encoding has the expected length. The packet constructor reads fixed
 * columns or split fields, and for serial input it re-encodes to repeat that check. Every packet
 * produced is passed true as its last flag.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_r_PLUChange implements ITangoResult {
	private final String prefix = "D";
	private final String Typ_zadania = "r";
	private final boolean isLastPacket = true;
	private final int packetLenght = 63;

	public final String PLU;
	public final double Cena;
	public final int Precyzja;
	public final String Flagi;
	public final int Dzial;
	public final int HALO;
	public final String Tandem;

	public TDType_r_PLUChange(String PLU, String Reserved, double Cena, String Reserved1, int Precyzja,
			String Flagi, int Dzial, int HALO, String Tandem) throws ETangoDataProcessException{
		this.PLU = PLU;
		this.Cena = Cena;
		this.Precyzja = Precyzja;
		this.Flagi = Flagi;
		this.Dzial = Dzial;
		this.HALO = HALO;
		this.Tandem = Tandem;
		
		String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
		
	}

	public TDType_r_PLUChange(TTangoPacket packet) throws ETangoDataProcessException{
		String packet_string = packet.getPacketAsString();
		try{
			if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT){
				// PLU, Flagi and Tandem are trimmed, so on re-encoding they come out right-aligned
				// whatever their alignment in the received packet.
				PLU = packet_string.substring( 3, 21).trim();
				Cena = TTangoTools.parseDouble(packet_string.substring(21, 31).trim(), 0d);
				Precyzja = TTangoTools.parseInt(packet_string.substring(31, 32).trim(), -1);
				Flagi = packet_string.substring(32, 36).trim();
				Dzial = TTangoTools.parseInt(packet_string.substring(36, 38).trim(), -1);
				HALO = TTangoTools.parseInt(packet_string.substring(38, 40).trim(), -1);
				Tandem = packet_string.substring(40, 58).trim();
	
				// Re-encoding writes Cena as a whole number, so a ten-digit price such as 1234567890
				// still fits its 10 characters.
				packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
				// A Precyzja of -1 prints as two characters under %1d, giving a length of 64, and
				// raises EXCEPTION_13 with the received text. A Dzial or HALO of -1 still fits
				// %2d.
				if (packet.getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packet_string);
	    	} else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// slist[0] is "r". An empty Tandem at the end is kept as "".
				String[] slist = packet_string.split(";", -1);
	            PLU = slist[1].trim();
	            Cena = TTangoTools.parseDouble(slist[2].trim(), 0d);
	            Precyzja = TTangoTools.parseInt(slist[3].trim(), -1);
	            Flagi = slist[4].trim();
	            Dzial = TTangoTools.parseInt(slist[5].trim(), -1);
	            HALO = TTangoTools.parseInt(slist[6].trim(), -1);
	            // slist[8] is the empty text after the encoder's trailing ';' and is ignored.
	            Tandem = slist[7].trim();
	    	} else
	    		throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException e){
			// Passed through unchanged so that the EXCEPTION_13 raised above is not turned into
			// EXCEPTION_0E by the general catch.
			throw e;
		}
		catch(Exception e){
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet_string);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE medium_type) {
    	if (medium_type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %10.0f writes Cena as a whole number, as the PLU record does: 1250 as "      1250",
			// right-aligned in 10 characters, and 12.5 rounded to "13".
			String packet = String.format("%s%s%18s%10.0f%1d%4s%2d%2d%18s",	
					prefix,
					Typ_zadania,
					PLU,
					Cena,
					Precyzja,
					Flagi,
					Dzial,
					HALO,
					Tandem
					);
	        	return new TTangoPacket(TTangoTools.createPacket(packet,true));
		} else if (medium_type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
	    	// Cena uses %.0f here too, so the FTP text matches the serial one apart from padding.
	    	String packet = String.format("%s;%s;%.0f;%d;%s;%d;%d;%s;",	
	    			Typ_zadania,
	    			PLU,
	    			Cena,
	    			Precyzja,
	    			Flagi,
	    			Dzial,
	    			HALO,
					Tandem);
	        	return new TTangoPacket(packet,true);
	    } else {
	    	return new TTangoPacket();
	    }
	}

	@Override
	public boolean isLastPacket() {
		// Always true, matching the true passed to both encoders.
		return isLastPacket;
	}
}
