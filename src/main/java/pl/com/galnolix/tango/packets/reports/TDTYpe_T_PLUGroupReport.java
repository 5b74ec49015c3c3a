/*
 * Builds one record of type "T" with a number, a name, a sales amount and a share, fixed-width for
 * the serial port or semicolon-separated for FTP. The caller's last-packet flag is passed to both
 * forms, and the constructor renders the serial form once to reject values that don't fit.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDTYpe_T_PLUGroupReport implements ITangoResult {
	private final String recordPrefix = "D";
	private final String Typ_zadania = "T";
	private final int packetLenght = 53;
	
	public final int Numer_dzialu;
	public final String Nazwa;
	public final double Sprzedaz;
	public final double Udzial_procentowy;
	
	private final boolean isLastPacket;
	
	public TDTYpe_T_PLUGroupReport(int numer_dzialu, String nazwa, double sprzedaz, double udzial_procentowy, boolean isLastPacket) throws ETangoDataProcessException {
		Numer_dzialu = numer_dzialu;
		Nazwa = nazwa;
		Sprzedaz = sprzedaz;
		Udzial_procentowy = udzial_procentowy;
		this.isLastPacket = isLastPacket;
		
		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		String content;
		
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// The content is 47 characters at full width. Numer_dzialu must fit two digits and
			// Nazwa 18 characters, and amounts are rounded half up: Sprzedaz 12.5 becomes "13"
			// right-aligned in 20. A 19-character name makes the constructor throw EXCEPTION_0E.
			content = String.format("%s%s%2d%18s%20.0f%5.0f",
					recordPrefix,
					Typ_zadania,
					Numer_dzialu,
					Nazwa,
					Sprzedaz,
					Udzial_procentowy);
			
			return new TTangoPacket(TTangoTools.createPacket(content, isLastPacket));
		}
		else if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			content = String.format("%s;%d;%s;%.0f;%.0f;", Typ_zadania, Numer_dzialu, Nazwa, Sprzedaz, Udzial_procentowy);
			return new TTangoPacket(content, isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
