/*
 * Carries one payment definition of subtype #01: the #00 fields plus Kurs_waluty. It converts the
 * record to and from the 58-character serial form and the ';'-separated FTP form. Construction
 * from values validates by encoding to the serial form. Construction from a received packet reads
 * columns or fields and keeps the packet's last-packet flag; on serial input it also re-encodes to
 * confirm the length. getPacket builds both forms from the same fields.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_q_PaymentEX01 implements ITangoResult {
	private final String prefix = "D";
	private final String Typ_zadania = "q";
	private final String Podtyp_zadania = "#01";
	/**
	 * The 20-character Kurs_waluty column makes this form 20 characters longer than the #00
	 * record's 38.
	 */
	private final int packetLenght = 58;

	public final int Akcja;
	public final int Numer_platnosci;
	public final int Typ_platnosci;
	public final String Opis_platnosci;
	public final BitSet Opcje;
	public final double Kurs_waluty;
	private final boolean isLastPacket;

	public TDType_q_PaymentEX01(int Akcja, int Numer_platnosci, int Typ_platnosci,
			String Opis_platnosci, BitSet Opcje, double Kurs_waluty, boolean isLastPacket) throws ETangoDataProcessException{
		this.Akcja = Akcja;
		this.Numer_platnosci = Numer_platnosci;
		this.Typ_platnosci = Typ_platnosci;
		this.Opis_platnosci = Opis_platnosci;
		this.Opcje = Opcje;
		this.Kurs_waluty = Kurs_waluty;
		this.isLastPacket = isLastPacket;
		
		String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
		
	}

	public TDType_q_PaymentEX01(TTangoPacket packet) throws ETangoDataProcessException{
		String packet_string = packet.getPacketAsString();
		try{
			if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT){
				Akcja = TTangoTools.parseInt(packet_string.substring( 6,  7).trim(), -1);
				Numer_platnosci = TTangoTools.parseInt(packet_string.substring( 7,  9).trim(), -1);
				Typ_platnosci = TTangoTools.parseInt(packet_string.substring( 9, 11).trim(), -1);
				Opis_platnosci = packet_string.substring(11, 31).trim();
				Opcje = TTangoTools.hexToBitSet(packet_string.substring(31, 33).trim());
				// The whole 20-character column is read, but only the whole part survives
				// re-encoding, so a rate of 4.25 parses and is written back as 4.
				Kurs_waluty = TTangoTools.parseDouble(packet_string.substring(33, 53).trim(), 0d);
	            isLastPacket = packet.isLastPacket();

				// The error below carries packet_string, since packet now holds the re-encoded
				// form.
				packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
				if (packet.getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packet_string);
			} else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// slist[0] is "q#01". Kurs_waluty is the last field before the trailing ';', so if
				// it is empty split drops it, and slist[6] then fails as EXCEPTION_0E.
				String[] slist = packet_string.split(";");
				Akcja = TTangoTools.parseInt(slist[1].trim(), -1);
				Numer_platnosci = TTangoTools.parseInt(slist[2].trim(), -1);
				Typ_platnosci = TTangoTools.parseInt(slist[3].trim(), -1);
				Opis_platnosci = slist[4].trim();
				Opcje = TTangoTools.hexToBitSet(slist[5].trim());
	            Kurs_waluty = TTangoTools.parseDouble(slist[6].trim(), 0d);
	            isLastPacket = packet.isLastPacket();
	    	} else
	    		throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException e){
			throw e;
		}
		catch(Exception e){
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet_string);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE medium_type) {
    	if (medium_type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packet = String.format("%s%s%s%1d%2d%2d%20s%2s%20.0f",	
					prefix,
					Typ_zadania,
					Podtyp_zadania,
					Akcja,
					Numer_platnosci,
					Typ_platnosci,
					Opis_platnosci,
					TTangoTools.bitSetToHex(Opcje),
					Kurs_waluty
					);
	        	return new TTangoPacket(TTangoTools.createPacket(packet,isLastPacket));
		} else if (medium_type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// %.0f writes the rate as a whole number here too, so 4.25 is sent as 4, and a value
			// read back from FTP has no fraction.
			String packet = String.format("%s%s;%d;%d;%d;%s;%s;%.0f;",	
					Typ_zadania,
					Podtyp_zadania,
					Akcja,
					Numer_platnosci,
					Typ_platnosci,
					Opis_platnosci,
					TTangoTools.bitSetToHex(Opcje),
					Kurs_waluty);
	        	return new TTangoPacket(packet,isLastPacket);
	    } else {
	    	return new TTangoPacket();
	    }
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
