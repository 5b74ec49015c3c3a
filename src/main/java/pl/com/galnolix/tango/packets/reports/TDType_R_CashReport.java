/*
 * Encodes a type "R" cash report: the Znak_wartosci_gotowki string followed by eight amounts
 * printed as rounded whole numbers, fixed-width for serial and semicolon-separated for FTP. The
 * constructor renders the serial form once and throws EXCEPTION_0E unless it is 169 characters
 * long.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_R_CashReport implements ITangoResult {
	private final String recordPrefix = "D";
	private final String Typ_zadania = "R";
	private final boolean isLastPacket = true;
	private final int packetLenght = 169;

	/**
	 * Printed with plain %s and no width, so it must be exactly one character for the serial
	 * length to hold; a two-character value makes the packet one too long.
	 */
	public final String Znak_wartosci_gotowki;
	public final double Gotowka;
	public final double Czeki;
	public final double Karty_kredytowe;
	public final double Kredyt;
	public final double Talony;
	public final double Bilans_opakowan;
	public final double Wplaty;
	public final double Wyplaty;

	public TDType_R_CashReport(String znak_wartosci_gotowki, double gotowka, double czeki, double karty_kredytowe,
			double kredyt, double talony,
			double bilans_opakowan, double wplaty, double wyplaty) throws ETangoDataProcessException {
		Znak_wartosci_gotowki = znak_wartosci_gotowki;
		Gotowka = gotowka;
		Czeki = czeki;
		Karty_kredytowe = karty_kredytowe;
		Kredyt = kredyt;
		Talony = talony;
		Bilans_opakowan = bilans_opakowan;
		Wplaty = wplaty;
		Wyplaty = wyplaty;

		String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (result.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		String content;

		if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// The three one-character header fields plus eight 20-wide amounts give 163
			// characters. %.0f rounds half up and drops the fraction, so 1234.5 becomes "1235".
			// Any amount needing more than 20 characters, sign included, breaks the length.
			content = String.format("%s%s%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f", recordPrefix,
					Typ_zadania, Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony,
					Bilans_opakowan, Wplaty, Wyplaty);

			return new TTangoPacket(TTangoTools.createPacket(content, true));

		}
		if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// FTP carries the same rounded amounts without padding and without the record prefix.
			content = String.format("%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;", Typ_zadania,
					Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony, Bilans_opakowan, Wplaty,
					Wyplaty);
			return new TTangoPacket(content, true);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
