/*
 * Carries one deposit-report line of task type "d": an item code, a name and four amounts,
 * rendered as a fixed-width serial frame or a semicolon-separated FTP line. Unlike the fixed
 * summary records, this one can be part of a series. The caller sets the last-packet flag, and it
 * is forwarded to both packet forms. The constructor checks the serial frame against 124
 * characters.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_d_DepositReport implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "d";

	/**
	 * The body is 1+1+18+18+4*20 = 118 characters at minimum widths. A code or name longer than 18
	 * characters lengthens it and fails the check.
	 */
	private final int packetLenght = 124;

	public final String Kod_towaru;
	public final String Nazwa;
	public final double Sprzedaz;
	public final double Ilosc_sprzedazy;
	public final double Zwrot;
	public final double Ilosc_zwrotow;

	/**
	 * Not final, because setLastPacket can change it after construction. Later getPacket calls
	 * pass the new value on.
	 */
	private boolean isLastPacket;

	public TDType_d_DepositReport(String frameCode, String frameName, double frameSales, double frameSalesNumber,
			double frameRevertedSales, double frameRevertedSalesNumber, boolean frameIsLast)
			throws ETangoDataProcessException {

		Kod_towaru = frameCode;

		Nazwa = frameName;
		Sprzedaz = frameSales;

		Ilosc_sprzedazy = frameSalesNumber;
		Zwrot = frameRevertedSales;
		Ilosc_zwrotow = frameRevertedSalesNumber;

		// Set before getPacket is called below, so the validation frame is built with the caller's
		// flag.
		isLastPacket = frameIsLast;

		String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (packetAsString.length() != packetLenght) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// The two quantity fields are doubles but are also printed with %.0f, so a fractional
			// count such as 2.5 is sent as 3.
			final String filledData = String.format("%s%s%18s%18s%20.0f%20.0f%20.0f%20.0f", packetPrefix, Typ_zadania,
					Kod_towaru, Nazwa, Sprzedaz, Ilosc_sprzedazy, Zwrot, Ilosc_zwrotow);

			return new TTangoPacket(TTangoTools.createPacket(filledData, isLastPacket));

		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			final String filledData = String.format("%s;%s;%s;%.0f;%.0f;%.0f;%.0f;", Typ_zadania, Kod_towaru, Nazwa,
					Sprzedaz, Ilosc_sprzedazy, Zwrot, Ilosc_zwrotow);

			return new TTangoPacket(filledData, isLastPacket);

		} else {

			return new TTangoPacket();
		}

	}

	@Override
	public boolean isLastPacket() {

		return isLastPacket;
	}

	public void setLastPacket(boolean isLast) {
		isLastPacket = isLast;
	}

}
