/*
 * Carries an ECR status report (Fiskalnosc_urzadzenia, three Online numbers and five text fields)
 * and converts it to and from two wire forms. An instance is built either from values, whose
 * serial encoding must be exactly 65 characters, or from a received TTangoPacket. A serial packet
 * is read by fixed columns, and an FTP manager packet by ';'-separated fields. getPacket does the
 * reverse encoding for either medium, and the constructors call it to check the length, so a
 * change to a field width must be made in the format string, the parse columns and packetLenght
 * together.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_p_ECRStatusReport implements ITangoResult {
	private final String prefix = "D";
	private final String Typ_zadania = "p";
	private final boolean isLastPacket = true;
	/**
	 * Length of the full serial packet string; both constructors compare getPacket's serial output
	 * against it.
	 */
	private final int packetLenght = 65;

	public final int Fiskalnosc_urzadzenia;
	public final double Online1;
	public final double Online2;
	public final double Online3;
	public final String Nazwa;
	public final String Wersja1;
	public final String Wersja2;
	public final String Wersja3;
	public final String Flagi;

	/**
	 * The %10s, %4s and similar widths are minimums and never truncate, so a 12-character Nazwa
	 * makes the packet 67 characters and this constructor throws EXCEPTION_0E with the encoded
	 * text.
	 */
	public TDType_p_ECRStatusReport(int Fiskalnosc_urzadzenia,
			double Online1, double Online2, double Online3,
			String Nazwa, String Wersja1, String Wersja2,
			String Wersja3, String Flagi) throws ETangoDataProcessException{
		this.Fiskalnosc_urzadzenia = Fiskalnosc_urzadzenia;
		this.Online1 = Online1;
		this.Online2 = Online2;
		this.Online3 = Online3;
		this.Nazwa = Nazwa;
		this.Wersja1 = Wersja1;
		this.Wersja2 = Wersja2;
		this.Wersja3 = Wersja3;
		this.Flagi = Flagi;
		
		String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
		
	}

	public TDType_p_ECRStatusReport(TTangoPacket packet) throws ETangoDataProcessException{
		String packet_string = packet.getPacketAsString();
		try{
			if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT){
				Fiskalnosc_urzadzenia = TTangoTools.parseInt(packet_string.substring(3, 4), -1);
				Online1 = TTangoTools.parseDouble(packet_string.substring(4, 14).trim(), 0d);
				Online2 = TTangoTools.parseDouble(packet_string.substring(14, 24).trim(), 0d);
				Online3 = TTangoTools.parseDouble(packet_string.substring(24, 34).trim(), 0d);
				Nazwa = packet_string.substring(34, 44);
				Wersja1 = packet_string.substring(44, 48);
				Wersja2 = packet_string.substring(48, 52);
				Wersja3 = packet_string.substring(52, 57);
				Flagi = packet_string.substring(57, 60);
				
				// Re-encoding checks that the parsed values still fill their columns exactly. A
				// negative Fiskalnosc, which %d prints as two characters, gives a length of 66 and
				// raises EXCEPTION_13 with the received text rather than the re-encoded one.
				packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
				if (packet.getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,packet_string);
	    	} else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// slist[0] holds the task letter. An empty Flagi is kept as "".
				String[] slist = packet_string.split(";", -1);
				Fiskalnosc_urzadzenia = TTangoTools.parseInt(slist[1], -1);
				Online1 = TTangoTools.parseDouble(slist[2].trim(), 0d);
				Online2 = TTangoTools.parseDouble(slist[3].trim(), 0d);
				Online3 = TTangoTools.parseDouble(slist[4].trim(), 0d);
				Nazwa = slist[5];
				Wersja1 = slist[6];
				Wersja2 = slist[7];
				Wersja3 = slist[8];
				// The encoder ends with ';', so the split also yields an empty eleventh element at
				// index 10, which is ignored.
				Flagi = slist[9];
	    	} else
	    		throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException e){
			// Rethrown as is so EXCEPTION_13 and the other codes survive. Anything else, such as
			// an index error from a short packet or too few fields, becomes EXCEPTION_0E below.
			throw e;
		}
		catch(Exception e){
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet_string);
		}
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE medium_type) {
    	if (medium_type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %10.0f prints the Online values as whole numbers, rounding half up, so 12.5 becomes
			// 13, right-aligned in 10 characters.
			String packet = String.format("%s%s%d%10.0f%10.0f%10.0f%10s%4s%4s%5s%3s",	
					prefix,
					Typ_zadania,
					Fiskalnosc_urzadzenia,
					Online1,
					Online2,
					Online3,
					Nazwa,
					Wersja1,
					Wersja2,
					Wersja3,
					Flagi
					);
	        	return new TTangoPacket(TTangoTools.createPacket(packet,true));
		} else if (medium_type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			String packet = String.format("%s;%d;%.0f;%.0f;%.0f;%s;%s;%s;%s;%s;",
					Typ_zadania,
					Fiskalnosc_urzadzenia,
					Online1,
					Online2,
					Online3,
					Nazwa,
					Wersja1,
					Wersja2,
					Wersja3,
					Flagi
					);
	        	return new TTangoPacket(packet,true);
	    } else {
	    	return new TTangoPacket();
	    }
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
