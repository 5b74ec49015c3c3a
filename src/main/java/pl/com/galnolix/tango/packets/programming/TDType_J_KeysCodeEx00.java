/*
 * Holds one key definition, made of key number, key type and a goods or function code, and
 * converts it both ways between a fixed-width serial string and a semicolon-separated FTP string.
 * The value constructor and the serial branch of the packet constructor both rebuild the serial
 * form through getPacket and compare its length with packetLenght, so every field must be set
 * before that call.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłania do drukarki fiskalnej kodów towarów
 * 
 * <br>This class allows you to easily add a predefined keys.
 */
public class TDType_J_KeysCodeEx00 implements ITangoResult {

	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "J"; // Typ zadania
	private final String Podtyp_zadania = "#00"; // Podtyp zadania

	// Parametry komunikacyjne
	private final int packetLenght = 34;

	// Parametry protokołu
	public final int Numer_kodu_klawisza;
	public final int Rodzaj_klawisza;
	public final String Kod_towaru_Kod_Funkcji;

	private final boolean isLastPacket;

	/**
	 * %3d, %2d and %18s set only minimum widths, so a key number above 999, a type above 99 or a
	 * code over 18 characters widens the serial form, its length no longer matches and
	 * EXCEPTION_0E is thrown.
	 */
	public TDType_J_KeysCodeEx00(int Numer_kodu_klawisza, int Rodzaj_klawisza,
			String Kod_towaru_Kod_Funkcji, boolean isLastPacket) throws ETangoDataProcessException {
		this.Numer_kodu_klawisza = Numer_kodu_klawisza;
		this.Rodzaj_klawisza = Rodzaj_klawisza;
		this.Kod_towaru_Kod_Funkcji = Kod_towaru_Kod_Funkcji;
		this.isLastPacket = isLastPacket;
		String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packetString.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
	}

	public TDType_J_KeysCodeEx00(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				// Offsets sit one past the body positions getPacket writes: after D, J and #00
				// fill body 0-4, the number takes 5-7, the type 8-9 and the code 10-27.
				this.Numer_kodu_klawisza = TTangoTools.parseInt(packetString.substring(6, 9).trim(), -1);
				this.Rodzaj_klawisza = TTangoTools.parseInt(packetString.substring(9, 11).trim(), -1);
				this.Kod_towaru_Kod_Funkcji = packetString.substring(11, 29).trim();
				this.isLastPacket = tangoPacket.isLastPacket();
				// A parsed field that no longer fits its width is reported here as EXCEPTION_13.
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, packetString);
			} else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// The layout is "J#00;number;type;code;", with the header at index 0. An empty
				// code is kept as "". A ';' inside the code cuts it short.
				String[] packet = packetString.split(";", -1);
				this.Numer_kodu_klawisza = TTangoTools.parseInt(packet[1].trim(), -1);
				this.Rodzaj_klawisza = TTangoTools.parseInt(packet[2].trim(), -1);
				this.Kod_towaru_Kod_Funkcji = packet[3].trim();
				this.isLastPacket = tangoPacket.isLastPacket();
			} else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Passed on unchanged so EXCEPTION_13 and the medium-type error are not rewrapped by
			// the catch below.
			throw e;
		} catch (Exception e) {
			// A serial string too short for substring, or an FTP string with too few fields, lands
			// here as EXCEPTION_0E with the raw text.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		if (requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packetString = String.format("%s%s%s%3d%2d%18s", D, Typ_zadania, Podtyp_zadania, Numer_kodu_klawisza, Rodzaj_klawisza, Kod_towaru_Kod_Funkcji);
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		} else if (requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// No D prefix and no padding: key 5, type 1 and code ABC give J#00;5;1;ABC;.
			String packetString = String.format("%s%s;%d;%d;%s;", Typ_zadania, Podtyp_zadania, Numer_kodu_klawisza, Rodzaj_klawisza, Kod_towaru_Kod_Funkcji);
			return new TTangoPacket(packetString, this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
