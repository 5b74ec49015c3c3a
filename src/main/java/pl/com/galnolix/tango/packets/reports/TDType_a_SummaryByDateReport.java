/*
 * Holds one summary-report record of task type "a" and renders it either as a fixed-width serial
 * frame or as a semicolon-separated line for the FTP path. The constructor stores every field,
 * builds the serial frame once, and throws an EXCEPTION_0E error if its length is not 351. A value
 * too wide for its column therefore fails when the object is created. getPacket rebuilds the text
 * from the final fields on every call, and the record always reports itself as the last packet.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_a_SummaryByDateReport implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "a";
	public final String Bajt_zarezerwowany = "6";

	private final boolean isLastPacket = true;
	/**
	 * Expected length of the whole serial frame returned by createPacket. The formatted body is
	 * 345 characters at minimum widths (1+1+1+140+140+20+20+4*5+1+1), so the check passes only
	 * when the wrapping adds 6 and no field overflows its width.
	 */
	private final int packetLenght = 351;

	public final String Sprzedaz_w_stawkach;
	public final String Podatek_w_stawkach;
	public final double Sumaryczny_podatek;
	public final double Sumaryczna_sprzedaz;
	public final int Paragony_fiskalne;
	public final int Wydruki;
	public final int Zerowania_RAM;
	public final int Zerowania_bazy_kontrolnej;
	public final int Zerowania_pamieci_tow;
	public final int Zmiany_w_pamieci_tow;

	public TDType_a_SummaryByDateReport(String frameSalesCategory, String frameTaxInCategory, double frameSumOfTaxes,
			double frameSumOfSales, int frameClosedFiscalReceiptCount, int frameAllReportsNumber, int frameRamZeroCount,
			int frameSysZeroCount, int frameTovZeroCount, int frameTovChanges) throws ETangoDataProcessException {
		Sprzedaz_w_stawkach = frameSalesCategory;
		Podatek_w_stawkach = frameTaxInCategory;
		Sumaryczny_podatek = frameSumOfTaxes;
		Sumaryczna_sprzedaz = frameSumOfSales;

		Paragony_fiskalne = frameClosedFiscalReceiptCount;
		Wydruki = frameAllReportsNumber;

		Zerowania_RAM = frameRamZeroCount;
		Zerowania_bazy_kontrolnej = frameSysZeroCount;
		Zerowania_pamieci_tow = frameTovZeroCount;
		Zmiany_w_pamieci_tow = frameTovChanges;

		// Must run after all fields are assigned. getPacket reads them, and an unassigned final
		// would be formatted as null or 0.
		final String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (packetAsString.length() != packetLenght) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// Widths are minimums, not limits. A 141-character sales string, a count above 99999,
			// or a value of 10 in either of the last two %1d fields lengthens the body and trips
			// the length check. %.0f rounds the totals half-up to whole numbers, so 1234.5 becomes
			// 1235, and a null string prints as "null".
			final String filledData = String.format("%s%s%1s%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d", packetPrefix,
					Typ_zadania, Bajt_zarezerwowany, Sprzedaz_w_stawkach, Podatek_w_stawkach, Sumaryczny_podatek,
					Sumaryczna_sprzedaz, Paragony_fiskalne, Wydruki, Zerowania_RAM, Zerowania_bazy_kontrolnej,
					Zerowania_pamieci_tow, Zmiany_w_pamieci_tow);

			return new TTangoPacket(TTangoTools.createPacket(filledData, true));

		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			// The FTP form drops the "D" prefix and all padding, ends with a trailing semicolon,
			// and goes straight to TTangoPacket without createPacket.
			final String filledData = String.format("%s;%s;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;", Typ_zadania,
					Bajt_zarezerwowany, Sprzedaz_w_stawkach, Podatek_w_stawkach, Sumaryczny_podatek, Sumaryczna_sprzedaz,
					Paragony_fiskalne, Wydruki, Zerowania_RAM, Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow,
					Zmiany_w_pamieci_tow);

			return new TTangoPacket(filledData, true);

		} else {

			// Any other engine type yields a TTangoPacket built with no arguments.
			return new TTangoPacket();
		}

	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
