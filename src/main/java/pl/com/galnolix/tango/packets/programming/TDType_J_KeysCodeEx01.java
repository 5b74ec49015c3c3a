/*
 * Holds an extended key definition (key number, key type, goods or function code, key options,
 * default price and default quantity) and converts it both ways between a fixed-width serial
 * string and a semicolon-separated FTP string. The value constructor and the serial branch of the
 * packet constructor rebuild the serial form through getPacket once all fields are set and compare
 * its length with packetLenght. The FTP branch skips that check.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłania do drukarki fiskalnej kodów towarów z opcjami, ceną i ilością domyślną <br>
 * This class allows you to easily add a predefined keys.
 */
public class TDType_J_KeysCodeEx01 implements ITangoResult {
	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "J"; // Typ zadania
	private final String Podtyp_zadania = "#01"; // Podtyp zadania

	// Parametry komunikacyjne
	private final int packetLenght = 56;

	// Parametry protokołu
	public final int Numer_kodu_klawisza;
	public final int Rodzaj_klawisza;
	public final String Kod_towaru_Kod_Funkcji;
	public final int Opcje_klawisza_kodu;
	public final double Cena_domyslna;
	public final double Ilosc_domyslna;

	private final boolean isLastPacket;

	/**
	 * Besides the widths of the key fields, price and quantity are printed whole in 10 columns, so
	 * a value of 10,000,000,000 or more widens the serial form and fails the length check with
	 * EXCEPTION_0E.
	 */
	public TDType_J_KeysCodeEx01(int Numer_kodu_klawisza, int Rodzaj_klawisza, String Kod_towaru_Kod_Funkcji, int Opcje_klawisza_kodu,
			double Cena_domyslna, double Ilosc_domyslna, boolean isLastPacket) throws ETangoDataProcessException {
		this.Numer_kodu_klawisza = Numer_kodu_klawisza;
		this.Rodzaj_klawisza = Rodzaj_klawisza;
		this.Kod_towaru_Kod_Funkcji = Kod_towaru_Kod_Funkcji;
		this.Opcje_klawisza_kodu = Opcje_klawisza_kodu;
		this.Cena_domyslna = Cena_domyslna;
		this.Ilosc_domyslna = Ilosc_domyslna;
		this.isLastPacket = isLastPacket;
		String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packetString.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
	}

	public TDType_J_KeysCodeEx01(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				this.Numer_kodu_klawisza = TTangoTools.parseInt(packetString.substring(6, 9).trim(), -1);
				this.Rodzaj_klawisza = TTangoTools.parseInt(packetString.substring(9, 11).trim(), -1);
				this.Kod_towaru_Kod_Funkcji = packetString.substring(11, 29).trim();
				// The three extra fields follow the code at body 28-29, 30-39 and 40-49, and are
				// read one position later, like the fields before them.
				this.Opcje_klawisza_kodu = TTangoTools.parseInt(packetString.substring(29, 31).trim(), -1);
				this.Cena_domyslna = TTangoTools.parseDouble(packetString.substring(31, 41).trim(), 0);
				this.Ilosc_domyslna = TTangoTools.parseDouble(packetString.substring(41, 51).trim(), 0);
				this.isLastPacket = tangoPacket.isLastPacket();
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, packetString);
			} else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// Without a limit, split drops trailing empty fields, so an FTP string whose last
				// values are empty gives fewer than 7 entries and the index access below ends in
				// EXCEPTION_0E.
				String[] packet = packetString.split(";");
				this.Numer_kodu_klawisza = TTangoTools.parseInt(packet[1].trim(), -1);
				this.Rodzaj_klawisza = TTangoTools.parseInt(packet[2].trim(), -1);
				this.Kod_towaru_Kod_Funkcji = packet[3].trim();
				this.Opcje_klawisza_kodu = TTangoTools.parseInt(packet[4].trim(), -1);
				this.Cena_domyslna = TTangoTools.parseDouble(packet[5].trim(), 0);
				this.Ilosc_domyslna = TTangoTools.parseDouble(packet[6].trim(), 0);
				this.isLastPacket = tangoPacket.isLastPacket();

			} else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Passed on unchanged so EXCEPTION_13 and the medium-type error keep their type.
			throw e;
		} catch (Exception e) {
			// Short strings or missing fields become EXCEPTION_0E carrying the raw packet text.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		if (requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %10.0f rounds to a whole number with no decimal point, so a price of 12.7 goes out
			// as 13 and any fraction is lost; the body is 50 characters when every field fits.
			String packetString = String.format("%s%s%s%3d%2d%18s%2d%10.0f%10.0f", D, Typ_zadania, Podtyp_zadania, Numer_kodu_klawisza,
					Rodzaj_klawisza, Kod_towaru_Kod_Funkcji, Opcje_klawisza_kodu, Cena_domyslna, Ilosc_domyslna);
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		} else if (requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// %.0f rounds the same way in the FTP form, so 12.7 gives 13 here too.
			String packetString = String.format("%s%s;%d;%d;%s;%d;%.0f;%.0f;", Typ_zadania, Podtyp_zadania, Numer_kodu_klawisza, Rodzaj_klawisza,
					Kod_towaru_Kod_Funkcji, Opcje_klawisza_kodu, Cena_domyslna, Ilosc_domyslna);
			return new TTangoPacket(packetString, this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
