/*
 * Encodes a unique-number record of type "1" with the subtype "#00" right after the type and a
 * 13-wide number. The constructor validates that the serial packet is 24 characters long.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_1_UniqueIDReportEx00 implements ITangoResult {
	private final String recordPrefix= "D";
	private final String Typ_zadania = "1";
	private final String Podtyp_zadania = "#00";
	private final boolean isLastPacket = true;
	private final int packetLenght = 24;
	
	public final String Numer_unikatowy;
	
	public TDType_1_UniqueIDReportEx00(String unique_number) throws ETangoDataProcessException {
		Numer_unikatowy = unique_number;
		
		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}
	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		String content;
		
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) 
		{
			// The content is 1+1+3+13 = 18 characters. An ID longer than 13 characters widens it
			// and makes the constructor throw, while shorter ones are space-padded on the left.
			content = String.format("%s%s%s%13s", recordPrefix, Typ_zadania, Podtyp_zadania, Numer_unikatowy);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		}
		if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) 
		{
			// In FTP the subtype is its own field, giving "1;#00;<number>;".
			content = String.format("%s;%s;%s;", Typ_zadania, Podtyp_zadania, Numer_unikatowy);
			return new TTangoPacket(content, true);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
