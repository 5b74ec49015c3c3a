/*
 * Holds one receipt-closing record of task type O, with position type fixed at 4, built only from
 * values the caller supplies. The constructor stores every field, then renders the serial form
 * through getPacket and throws EXCEPTION_0E unless that rendering is exactly 126 characters long,
 * so any object that exists serializes to that width. getPacket writes either a fixed-width serial
 * line wrapped by TTangoTools.createPacket or a semicolon-separated FTP line, and returns an empty
 * packet for any other medium.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

// -----------------------------------------------------------------------------
// Wiadomość wymiany danych - typ = 'O', typ pozycji = 4.
public class TDType_O_ReceiptOld_End implements ITangoResult {
	// Przedrostek wiersza.
	final private String recordPrefix = "D";
	// Typ zadania.
	final private String Typ_zadania = "O";
	// Typ pozycji.
	final public int Typ_pozycji = 4;
	// Długość pakietu danych.
	final private int packetLenght = 126;
	// Liczba pozycji na paragonie.
	final public int Liczba_pozycji;
	// Numer paragonu.
	final public double Numer_paragonu;
	// Data wystawienia paragonu.
	final public String Data_wystawienia;
	// Czas wystawienia paragonu.
	final public String Czas_wystawienia;
	// Numer kasjera.
	final public String Numer_kasjera;
	// Nazwa kasjera.
	final public String Nazwa_kasjera;
	// Numer kasy.
	final public String Numer_kasy;
	// Znak wartości paragonu.
	final public String Znak_wartosci_paragonu;
	// Wartość paragonu.
	final public double Wartosc;
	// Płatność gotówką.
	final public double Platnosc_gotowka;
	// Płatność czekiem.
	final public double Platnosc_czekiem;
	// Płatność kartą kredytową.
	final public double Platnosc_karta_kredytowa;
	// Płatność talonem.
	final public double Platnosc_talonem;
	// Kredyt.
	final public double Kredyt;
	// Zwrot gotówki.
	final public double Zwrot_gotowki;
	// Informuje, czy wiadomość jest ostatnia.
	final private boolean isLastPacket;

	// -----------------------------------------------------------------------------
	// Konstruktor obiektu, z podanych parametrów tworzony jest pakiet danych.
	public TDType_O_ReceiptOld_End(int liczbaPozycji,
			double numerParagonu,
			String dataWystawienia,
			String czasWystawienia,
			String numerKasjera,
			String nazwaKasjera,
			String numerKasy,
			String znakWartosciParagonu,
			double wartosc,
			double platnoscGotowka,
			double platnoscCzekiem,
			double platnoscKartaKredytowa,
			double platnoscTalonem,
			double kredyt,
			double zwrotGotowki,
			boolean isLastPacket)
			throws ETangoDataProcessException
	{
		// Every field must be assigned before the length check below, because getPacket reads them
		// all to build the packet being measured.
		Liczba_pozycji = liczbaPozycji;
		Numer_paragonu = numerParagonu;
		Data_wystawienia = dataWystawienia;
		Czas_wystawienia = czasWystawienia;
		Numer_kasjera = numerKasjera;
		Nazwa_kasjera = nazwaKasjera;
		Numer_kasy = numerKasy;
		Znak_wartosci_paragonu = znakWartosciParagonu;
		Wartosc = wartosc;
		Platnosc_gotowka = platnoscGotowka;
		Platnosc_czekiem = platnoscCzekiem;
		Platnosc_karta_kredytowa = platnoscKartaKredytowa;
		Platnosc_talonem = platnoscTalonem;
		Kredyt = kredyt;
		Zwrot_gotowki = zwrotGotowki;
		this.isLastPacket = isLastPacket;

		// Sprawdzenie poprawności pakietu danych.
		String serialPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT)
				.getPacketAsString();
		// Format widths are minimums and never truncate, so an oversized value widens the packet
		// and fails here. For example, Liczba_pozycji 1234 takes 4 characters in its 3-wide slot,
		// making the payload 121 characters instead of 120. Negative numbers widen the same way
		// through their minus sign.
		if (serialPacket.length() != packetLenght) {
			// Nieprawidłowa długość pakietu danych - błąd.
			throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
					serialPacket);
		}
	}

	// -----------------------------------------------------------------------------
	// Generowanie danych pakietu do obsłużenia.
	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		if (mediumType == TANGO_TYPE.SERIAL_PORT) {
			// The payload is 2 prefix characters, then widths 1+3+10+8+4+1+18+2+1, then seven
			// 10-wide amounts, for 120 characters in all. Strings are right-aligned with leading
			// spaces, and each %10.0f rounds to a whole number, so 12.4 becomes "        12".
			String serialPortData = String.format("%s%s" + // Ox
					"%1d" + // 3 = 1 + 2
					"%3d" + // 6 = 3 + 3
					"%10.0f" + // 16 = 6 + 10
					"%8s" + // 24 = 16 + 8
					"%4s" + // 28 = 24 + 4
					"%1s" + // 29 = 28 + 1
					"%18s" + // 47 = 29 + 18
					"%2s" + // 49 = 47 + 2
					"%1s" + // 50 = 49 + 1
					"%10.0f" + // 60 = 50 + 10
					"%10.0f" + // 70 = 60 + 10
					"%10.0f" + // 80 = 70 + 10
					"%10.0f" + // 90 = 80 + 10
					"%10.0f" + // 100 = 90 + 10
					"%10.0f" + // 110 = 100 + 10
					"%10.0f", // 120 = 110 + 10
					recordPrefix, Typ_zadania,

					Typ_pozycji,
					Liczba_pozycji,
					Numer_paragonu,
					Data_wystawienia,
					Czas_wystawienia,
					Numer_kasjera,
					Nazwa_kasjera,
					Numer_kasy,
					Znak_wartosci_paragonu,
					Wartosc,
					Platnosc_gotowka,
					Platnosc_czekiem,
					Platnosc_karta_kredytowa,
					Platnosc_talonem,
					Kredyt,
					Zwrot_gotowki);
			// The 120-character payload goes through createPacket together with the last-packet
			// flag, and that result is what the constructor compares with 126.
			return new TTangoPacket(TTangoTools.createPacket(serialPortData,
					isLastPacket));
		}
		else
		if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP form starts with the task type without the D prefix, pads nothing, ends
			// every field with a semicolon and is not length-checked. The offset notes beside each
			// field describe the serial layout, not this one.
			String ftpPacketData = String.format("%s;" + // Ox
					"%d;" + // 3 = 1 + 2
					"%d;" + // 6 = 3 + 3
					"%.0f;" + // 16 = 6 + 10
					"%s;" + // 24 = 16 + 8
					"%s;" + // 28 = 24 + 4
					"%s;" + // 29 = 28 + 1
					"%s;" + // 47 = 29 + 18
					"%s;" + // 49 = 47 + 2
					"%s;" + // 50 = 49 + 1
					"%.0f;" + // 60 = 50 + 10
					"%.0f;" + // 70 = 60 + 10
					"%.0f;" + // 80 = 70 + 10
					"%.0f;" + // 90 = 80 + 10
					"%.0f;" + // 100 = 90 + 10
					"%.0f;" + // 110 = 100 + 10
					"%.0f;",  // 120 = 110 + 10
					Typ_zadania,

					Typ_pozycji,
					Liczba_pozycji,
					Numer_paragonu,
					Data_wystawienia,
					Czas_wystawienia,
					Numer_kasjera,
					Nazwa_kasjera,
					Numer_kasy,
					Znak_wartosci_paragonu,
					Wartosc,
					Platnosc_gotowka,
					Platnosc_czekiem,
					Platnosc_karta_kredytowa,
					Platnosc_talonem,
					Kredyt,
					Zwrot_gotowki);
			// The FTP packet carries the same last-packet flag as the serial one.
			return new TTangoPacket(ftpPacketData, isLastPacket);
		}

		// Any medium other than serial port or FTP manager gets a default TTangoPacket.
		return new TTangoPacket();
	}


	/**
	 * Reports the last-packet flag exactly as it was given to the constructor.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
