/*
 * Encodes a type "M" unique-number record for serial or FTP output, and checks at construction
 * that the serial packet is 18 characters long.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_M_UniqueIDReport implements ITangoResult {
	private final String recordPrefix= "D";
	private final String Typ_zadania = "M";
	private final boolean isLastPacket = true;
	private final int packetLenght = 18;
	
	public final String Numer_unikatowy;
	
	public TDType_M_UniqueIDReport(String unique_number) throws ETangoDataProcessException {
		Numer_unikatowy = unique_number;
		
		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}


	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		

		String content;
		
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %10s left-pads short numbers and keeps long ones whole, so the 12-character content
			// holds numbers of up to 10 characters; 11 or more fail the constructor's check with
			// EXCEPTION_0E.
			content = String.format("%s%s%10s", recordPrefix, Typ_zadania, Numer_unikatowy);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		}
		if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			content = String.format("%s;%s;", Typ_zadania, Numer_unikatowy);
			return new TTangoPacket(content, true);
		}
		// Media other than serial and FTP get an empty packet.
		return new TTangoPacket();
	}


	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
