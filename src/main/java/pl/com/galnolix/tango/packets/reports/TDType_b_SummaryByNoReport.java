/*
 * Same layout as the by-date summary record, but tagged with task type "b". It stores sales and
 * tax strings, two rounded totals and six counters, and renders them as a fixed-width serial frame
 * or a semicolon-separated FTP line. The constructor validates the serial frame's length. All
 * fields are final and set once, so each getPacket call for a given engine type produces the same
 * text, and isLastPacket always returns true.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_b_SummaryByNoReport implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "b";
	/**
	 * Public and fixed at "6". It is emitted as the third serial character via %1s and as the
	 * second FTP field.
	 */
	public final String Bajt_zarezerwowany = "6";

	private final boolean isLastPacket = true;
	/**
	 * 351 is 345 characters of minimum-width body plus the 6 that the check leaves for
	 * createPacket's wrapping. Any mismatch throws EXCEPTION_0E carrying the frame text.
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

	public TDType_b_SummaryByNoReport(String frameSalesCategory, String frameTaxInCategory, double frameSumOfTaxes,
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

		// The assignments above must stay before this call, since getPacket formats the fields and
		// would otherwise read default values.
		String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (!"b".equals("a") && !"b".equals("b")) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		}

		// Negative totals or counters take a column for the minus sign. For example, -99999 in a
		// %5d field is 6 characters wide and fails this check.
		if (packetAsString.length() != packetLenght) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// Format order is prefix, task type, reserved byte, then the fields in declaration
			// order. Swapping two arguments of equal width moves columns without changing the
			// length, so the length check would not catch it.
			final String filledData = String.format("%s%s%1s%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d", packetPrefix,
					Typ_zadania, Bajt_zarezerwowany, Sprzedaz_w_stawkach, Podatek_w_stawkach, Sumaryczny_podatek,
					Sumaryczna_sprzedaz, Paragony_fiskalne, Wydruki, Zerowania_RAM, Zerowania_bazy_kontrolnej,
					Zerowania_pamieci_tow, Zmiany_w_pamieci_tow);

			return new TTangoPacket(TTangoTools.createPacket(filledData, true));
		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			// Twelve semicolon-terminated fields with no padding. The totals are still rounded to
			// whole numbers by %.0f.
			final String filledData = String.format("%s;%s;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;", Typ_zadania,
					Bajt_zarezerwowany, Sprzedaz_w_stawkach, Podatek_w_stawkach, Sumaryczny_podatek, Sumaryczna_sprzedaz,
					Paragony_fiskalne, Wydruki, Zerowania_RAM, Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow,
					Zmiany_w_pamieci_tow);
			return new TTangoPacket(filledData, true);
		} else {

			// Engine types other than serial port and FTP get a TTangoPacket built with no
			// arguments.
			return new TTangoPacket();
		}
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
