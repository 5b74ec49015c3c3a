/*
 * Encodes a unique-number report record of type "1" for serial or FTP output. The constructor
 * renders the serial form once and throws EXCEPTION_0E unless its length is 19.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_1_UniqueIDReportEx implements ITangoResult {
	private final String recordPrefix= "D";
	private final String Typ_zadania = "1";
	private final boolean isLastPacket = true;
	private final int packetLenght = 19;
	
	public final String Numer_unikatowy;
	
	public TDType_1_UniqueIDReportEx(String unique_number) throws ETangoDataProcessException {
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
			// %11s right-aligns and never truncates, so the 13-character content holds an ID of up
			// to 11 characters: "ABC" becomes eight spaces plus "ABC". A 12-character ID fails the
			// constructor's check.
			content = String.format("%s%s%11s", recordPrefix, Typ_zadania, Numer_unikatowy);
			return new TTangoPacket(TTangoTools.createPacket(content, true));
		}
		if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) 
		{
			content = String.format("%s;%s;", Typ_zadania, Numer_unikatowy);
			return new TTangoPacket(content, true);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
