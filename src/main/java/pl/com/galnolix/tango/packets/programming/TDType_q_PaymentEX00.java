/*
 * Carries one payment definition of subtype #00 (Akcja, Numer_platnosci, Typ_platnosci,
 * Opis_platnosci and the Opcje bits) together with an isLastPacket flag that is stored rather than
 * fixed. It converts the record to and from the serial and FTP forms. Values given to the
 * constructor are checked by encoding them to the 38-character serial form. A received packet is
 * read by columns or by ';' fields, and its last-packet flag is copied so getPacket re-emits it
 * unchanged.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_q_PaymentEX00 implements ITangoResult {
	private final String prefix = "D";
	private final String Typ_zadania = "q";
	private final String Podtyp_zadania = "#00";
	private final int packetLenght = 38;

	public final int Akcja;
	public final int Numer_platnosci;
	public final int Typ_platnosci;
	public final String Opis_platnosci;
	public final BitSet Opcje;
	private final boolean isLastPacket;

	/**
	 * Widths are minimums, so a two-digit Akcja under %1d or a 22-character Opis_platnosci
	 * lengthens the packet past 38 and throws EXCEPTION_0E.
	 */
	public TDType_q_PaymentEX00(int Akcja, int Numer_platnosci, int Typ_platnosci,
			String Opis_platnosci, BitSet Opcje, boolean isLastPacket) throws ETangoDataProcessException{
		this.Akcja = Akcja;
		this.Numer_platnosci = Numer_platnosci;
		this.Typ_platnosci = Typ_platnosci;
		this.Opis_platnosci = Opis_platnosci;
		this.Opcje = Opcje;
		this.isLastPacket = isLastPacket;
		
		String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
		
	}

	public TDType_q_PaymentEX00(TTangoPacket packet) throws ETangoDataProcessException{
		String packet_string = packet.getPacketAsString();
		try{
			if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT){
				Akcja = TTangoTools.parseInt(packet_string.substring( 6,  7).trim(), -1);
				Numer_platnosci = TTangoTools.parseInt(packet_string.substring( 7,  9).trim(), -1);
				Typ_platnosci = TTangoTools.parseInt(packet_string.substring( 9, 11).trim(), -1);
				// Trimming drops the padding, and %20s later right-aligns the text. A left-aligned
				// CASH is therefore written back as sixteen spaces followed by CASH, and the
				// length check still passes.
				Opis_platnosci = packet_string.substring(11, 31).trim();
				Opcje = TTangoTools.hexToBitSet(packet_string.substring(31, 33).trim());
	            isLastPacket = packet.isLastPacket();

	            packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
				if (packet.getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packet_string);
	    	} else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// slist[0] is "q#00", since the FTP form joins type and subtype. Without a limit,
				// split drops trailing empty fields, so an empty Opcje leaves only five elements;
				// slist[5] then fails, and the failure is reported as EXCEPTION_0E.
				String[] slist = packet_string.split(";");
				Akcja = TTangoTools.parseInt(slist[1].trim(), -1);
				Numer_platnosci = TTangoTools.parseInt(slist[2].trim(), -1);
				Typ_platnosci = TTangoTools.parseInt(slist[3].trim(), -1);
				Opis_platnosci = slist[4].trim();
				Opcje = TTangoTools.hexToBitSet(slist[5].trim());
	            isLastPacket = packet.isLastPacket();
	    	} else
	    		throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException e){
			// Kept as thrown so that EXCEPTION_13 from the length check reaches the caller
			// unchanged.
			throw e;
		}
		catch(Exception e){
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet_string);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE medium_type) {
    	if (medium_type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packet = String.format("%s%s%s%1d%2d%2d%20s%2s",	
					prefix,
					Typ_zadania,
					Podtyp_zadania,
					Akcja,
					Numer_platnosci,
					Typ_platnosci,
					Opis_platnosci,
					TTangoTools.bitSetToHex(Opcje)
					);
	        	// Passes the stored isLastPacket, so a record parsed from a packet keeps that
	        	// packet's flag.
	        	return new TTangoPacket(TTangoTools.createPacket(packet,isLastPacket));
		} else if (medium_type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			String packet = String.format("%s%s;%d;%d;%d;%s;%s;",	
					Typ_zadania,
					Podtyp_zadania,
					Akcja,
					Numer_platnosci,
					Typ_platnosci,
					Opis_platnosci,
					TTangoTools.bitSetToHex(Opcje)
					);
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
