/*
 * Encodes a type "N", subtype "#00" fiscal information record from a tax number, a unique number,
 * a mode digit and two date strings already in text form. The constructor renders the serial form
 * and throws EXCEPTION_0E unless it is 60 characters long; FTP output has no width limits.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_N_FiscalInfoReportEx00 implements ITangoResult {
	private final String recordPrefix = "D";
	private final String Typ_zadania = "N";
	private final String Podtyp_zadania = "#00";
	private final boolean isLastPacket = true;
	private final int packetLenght = 60;

	public final String Numer_NIP;
	public final String Numer_unikatowy;
	/**
	 * Printed with %1d, so only 0 to 9 keep the serial length; 10 or -1 adds a character and fails
	 * the check.
	 */
	public final int Tryb_pracy;
	public final String Data_fiskalizacji;
	public final String Data_zamkniecia_trybu_fiskalnego;

	public TDType_N_FiscalInfoReportEx00(String numer_NIP, String numer_unikatowy, int tryb_pracy,
			String data_fiskalizacji, String data_zamkniecia) throws ETangoDataProcessException {
		Numer_NIP = numer_NIP;
		Numer_unikatowy = numer_unikatowy;
		Tryb_pracy = tryb_pracy;
		Data_fiskalizacji = data_fiskalizacji;
		Data_zamkniecia_trybu_fiskalnego = data_zamkniecia;

		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		String content;

		if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// Widths 13, 11, 1, 12 and 12 after the 5-character header give 54 characters; %s
			// never truncates, so any longer field fails construction.
			content = String.format(
					"%s%s%s%13s%11s%1d%12s%12s", 
					recordPrefix, 
					Typ_zadania, 
					Podtyp_zadania,
					Numer_NIP, 
					Numer_unikatowy, 
					Tryb_pracy, 
					Data_fiskalizacji,
					Data_zamkniecia_trybu_fiskalnego);

			return new TTangoPacket(TTangoTools.createPacket(content, true));
		}
		if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Unlike the serial form, type and subtype are joined without a separator here, giving
			// "N#00;" as the first field.
			content = String.format(
					"%s%s;%s;%s;%d;%s;%s;", 
					Typ_zadania, 
					Podtyp_zadania,
					Numer_NIP, 
					Numer_unikatowy, 
					Tryb_pracy, 
					Data_fiskalizacji,
					Data_zamkniecia_trybu_fiskalnego);

			return new TTangoPacket(content, true);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
