/*
 * Holds six tax rates, A to F, as text and converts them both ways between a fixed-width serial
 * string and a semicolon-separated FTP string. Every packet it produces is marked last. The value
 * constructor and the serial branch of the packet constructor rebuild the serial form through
 * getPacket and compare its length with packetLenght.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłanie do  drukarki fiskalnej   sześciu stawek podatkowych <br>
 * This class allows you to set six VAT rates
 */
public class TDType_K_TaxRates6 implements ITangoResult {
	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "K"; // Typ zadania

	private final boolean isLastPacket = true;

	// Parametry komunikacyjne
	private final int packetLenght = 32;

	// Parametry protokołu
	public final String Stawka_A;
	public final String Stawka_B;
	public final String Stawka_C;
	public final String Stawka_D;
	public final String Stawka_E;
	public final String Stawka_F;

	/**
	 * Each rate gets %4s, a minimum width, so a rate longer than 4 characters widens the
	 * 26-character serial body and the length check throws EXCEPTION_0E. A null rate is printed by
	 * String.format as the four letters null and still fits.
	 */
	public TDType_K_TaxRates6(String Stawka_A, String Stawka_B, String Stawka_C, String Stawka_D, String Stawka_E, String Stawka_F)
			throws ETangoDataProcessException {
		this.Stawka_A = Stawka_A;
		this.Stawka_B = Stawka_B;
		this.Stawka_C = Stawka_C;
		this.Stawka_D = Stawka_D;
		this.Stawka_E = Stawka_E;
		this.Stawka_F = Stawka_F;
		String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packetString.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
	}

	public TDType_K_TaxRates6(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				// The rates fill body 2-25 in steps of 4 after D and K, and are read one position
				// later, at 3-27.
				this.Stawka_A = packetString.substring(3, 7).trim();
				this.Stawka_B = packetString.substring(7, 11).trim();
				this.Stawka_C = packetString.substring(11, 15).trim();
				this.Stawka_D = packetString.substring(15, 19).trim();
				this.Stawka_E = packetString.substring(19, 23).trim();
				this.Stawka_F = packetString.substring(23, 27).trim();
				// Trimming drops the left padding, so a rate of 23 sent as '  23' comes back as
				// 23. The re-check reports an oversized field as EXCEPTION_13.
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, packetString);
			} else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// The layout is "K;A;B;C;D;E;F;" with the header at index 0. An empty rate, F
				// included, is kept as "".
				String[] packet = packetString.split(";", -1);
				this.Stawka_A = packet[1].trim();
				this.Stawka_B = packet[2].trim();
				this.Stawka_C = packet[3].trim();
				this.Stawka_D = packet[4].trim();
				this.Stawka_E = packet[5].trim();
				this.Stawka_F = packet[6].trim();
			} else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			throw e;
		} catch (Exception e) {
			// Substring or index failures end here as EXCEPTION_0E with the raw text.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		if (requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packetString = String.format("%s%s%4s%4s%4s%4s%4s%4s", D, Typ_zadania, Stawka_A, Stawka_B, Stawka_C, Stawka_D, Stawka_E, Stawka_F);
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		} else if (requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Rates go out unpadded: 23, 8, 5, 0, blank and blank give K;23;8;5;0;;;.
			String packetString = String.format("%s;%s;%s;%s;%s;%s;%s;", Typ_zadania, Stawka_A, Stawka_B, Stawka_C, Stawka_D, Stawka_E, Stawka_F);
			return new TTangoPacket(packetString, this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return this.isLastPacket;
	}

}
