package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

// -----------------------------------------------------------------------------
// Wiadomość wymiany danych - typ = '$' podtyp = '#01'.
public class TDType_$_OrderHeaderEx01 implements ITangoResult {
	// Przedrostek wiersza.
	final private String recordPrefix = "D";
	// Typ zadania.
	final private String Typ_zadania = "$";
	// Podtyp zadania.
	final private String Podtyp_zadania = "#01";
	// Długość pakietu w bajtach.
	final private int packetLenght = 182;
	// Informuje, czy wiadomość jest ostatnia.
	final private boolean isLastPacket;
	// Typ pakietu.
	final public int Typ_pakietu;
	// 
	// Stan palety/zamówienie (zatwierdzone/otwarte/anulowane). ( 1N )
	// 0 => zamówienie anulowane,
	// 1 => zamównie otwarte,
	// 2 => zamówienie zatwiedzone
	// 
	final public int Stan_zamowienia;
	// Numer zamówienia.
	final public String Numer_zamowienia;
	// Nazwa kasjera.
	final public String Nazwa_kasjera;
	// Identyfikator kasjera.
	final public int Identyfikator_kasjera;
	// Data i godzina zamówienia.
	final public String Data_godzina_zamowienia;
	// Komentarz/nazwa kontrahenta/dostawcy.
	final public String Opis;
	// Ilość pozycji (towarów) na zamówieniu.
	final public double Ilosc_pozycji;
	// Data i godzina realizacji zamówienia.
	final public String Data_godzina_realizacji_zamowienia;
	// Numer unikatowy.
	final public String Numer_unikatowy;
	// Numer sklepu.
	final public String Numer_sklepu;
	// Pole zarezerwowane.
	final public String Pole_zarezerwowane;

	// ---------------------------------------------------------------------------
	// Konstruktor obiektu, z podanych parametrów tworzony jest pakiet danych.
	public TDType_$_OrderHeaderEx01(int typPakietu,
			int stanZamowienia,
			String numerZamowienia,
			String nazwaKasjera,
			int identyfikatorKasjera,
			String dataGodzinaZamowienia,
			String opis,
			double iloscPozycji,
			String dataGodzinaRealizacjiZamowienia,
			String numerUnikatowy,
			String numerSklepu,
			String poleZarezerwowane,
			boolean isLastPacket
	) throws ETangoDataProcessException
	{
		// Every field must be set before the length check below, because getPacket reads them.
		Typ_pakietu = typPakietu;
		Stan_zamowienia = stanZamowienia;
		Numer_zamowienia = numerZamowienia;
		Nazwa_kasjera = nazwaKasjera;
		Identyfikator_kasjera = identyfikatorKasjera;
		Data_godzina_zamowienia = dataGodzinaZamowienia;
		Opis = opis;
		Ilosc_pozycji = iloscPozycji;
		Data_godzina_realizacji_zamowienia = dataGodzinaRealizacjiZamowienia;
		Numer_unikatowy = numerUnikatowy;
		Numer_sklepu = numerSklepu;
		Pole_zarezerwowane = poleZarezerwowane;
		this.isLastPacket = isLastPacket;

		// Sprawdzenie poprawności pakietu danych.
		String serialPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT)
				.getPacketAsString();
		// The check always rebuilds the serial form, whatever medium is used, so each value must
		// fit its width. For example, Numer_unikatowy allows 11 characters and Pole_zarezerwowane
		// 60. Longer values are not cut; they make the packet longer and are rejected. The packet
		// is expected to be 6 characters longer than the formatted data: 5 + 78 + 12 + 11 + 10 +
		// 60 = 176 against 182.
		if (serialPacket.length() != packetLenght) {
			// Nieprawidłowa długość pakietu danych - błąd.
			throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
					serialPacket);
		}
	}

    // ---------------------------------------------------------------------------
	// Konstruktor obiektu, z pakietu danych tworzone są dane obiektu.
	public TDType_$_OrderHeaderEx01(TTangoPacket tangoPacket)
			throws ETangoDataProcessException
	{
		// Every failure inside the try other than a length mismatch, such as an index error from
		// a short serial packet or too few FTP fields, is rethrown as EXCEPTION_0E with the raw
		// packet text.
		String stringPacket = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Offsets count in the received string, which has one more leading character than
				// the formatted data. "D$#01" ends at index 5, yet Typ_pakietu is read at 6. The
				// last field ends at 177 of 182. Trim removes the left padding and also any spaces
				// of the value itself.
				Typ_pakietu = TTangoTools.parseInt(stringPacket.substring(6, 7).trim(), -1);
				Stan_zamowienia = TTangoTools.parseInt(stringPacket.substring(7, 8).trim(), -1);
				Numer_zamowienia = stringPacket.substring(8, 18).trim();
				Nazwa_kasjera = stringPacket.substring(18, 38).trim();
				Identyfikator_kasjera = TTangoTools.parseInt(stringPacket.substring(38, 42).trim(), -1);
				Data_godzina_zamowienia = stringPacket.substring(42, 54).trim();
				Opis = stringPacket.substring(54, 74).trim();
				Ilosc_pozycji = TTangoTools.parseDouble(stringPacket.substring(74, 84).trim(), 0.);
				Data_godzina_realizacji_zamowienia = stringPacket.substring(84, 96).trim();
				Numer_unikatowy = stringPacket.substring(96, 107).trim();
				Numer_sklepu = stringPacket.substring(107, 117).trim();
				Pole_zarezerwowane = stringPacket.substring(117, 177).trim();
				isLastPacket = tangoPacket.isLastPacket();

				// Sprawdzenie poprawności pakietu danych.
				String serialPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT)
						.getPacketAsString();
				// If the fallback -1 is used for Typ_pakietu, it prints as two characters in %1d,
				// so the rebuilt length no longer matches.
				if (serialPacket.length() != packetLenght) {
					// Nieprawidłowa długość pakietu danych - błąd.
					throw new ETangoDataProcessException(
							ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
							stringPacket);
				}
			}
			else
			if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Index 0 holds "$#01", so the fields start at index 1. Values must not contain
				// ';', or the later fields shift. No length check is made on this medium.
				String[] ftpPacketFiled = stringPacket.split(";", -1);
				
				Typ_pakietu = TTangoTools.parseInt(ftpPacketFiled[1].trim(), -1);
				Stan_zamowienia = TTangoTools.parseInt(ftpPacketFiled[2].trim(), -1);
				Numer_zamowienia = ftpPacketFiled[3].trim();
				Nazwa_kasjera = ftpPacketFiled[4].trim();
				Identyfikator_kasjera = TTangoTools.parseInt(ftpPacketFiled[5].trim(), -1);
				Data_godzina_zamowienia = ftpPacketFiled[6].trim();
				Opis = ftpPacketFiled[7].trim();
				Ilosc_pozycji = TTangoTools.parseDouble(ftpPacketFiled[8].trim(), 0.);
				
	    		Data_godzina_realizacji_zamowienia = ftpPacketFiled[9].trim();
	    		Numer_unikatowy = ftpPacketFiled[10].trim();
				Numer_sklepu = ftpPacketFiled[11].trim();
				Pole_zarezerwowane = ftpPacketFiled[12].trim();
				
				isLastPacket = tangoPacket.isLastPacket();
			}
			else throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch (ETangoDataProcessException e) {
			throw e;
		}
		catch (Exception e) {
			// Nieprawidłowy format wiadomości.
			throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
					stringPacket);
		}
	}

	// -----------------------------------------------------------------------------
	// Generowanie danych pakietu do obsłużenia.
	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		if (mediumType == TANGO_TYPE.SERIAL_PORT) {
			// The numbers after the fields give where each one ends in the received string. %10.0f
			// rounds the count to a whole number, e.g. 7.5 becomes 8.
			String sData = String.format("%s%s%s" +
					"%1d" + // Typ_pakietu 7
					"%1d" + // Stan_zamowienia 8
					"%10s" + // Numer_zamowienia 18
					"%20s" + // Nazwa_kasjera 38
					"%4d" + // Identyfikator_kasjera 42
					"%12s" + // Data_godzina_zamowienia 54
					"%20s" + // Opis 74
					"%10.0f" + // Ilosc_pozycji 84
					"%12s" + // Data_godzina_realizacji_zamowienia 96
					"%11s" + // Numer_unikatowy 107
					"%10s" + // Numer_sklepu 117
					"%60s", // Pole_zarezerwowane 177
					recordPrefix, Typ_zadania, Podtyp_zadania, 

					Typ_pakietu,
					Stan_zamowienia,
					Numer_zamowienia,
					Nazwa_kasjera,
					Identyfikator_kasjera,
					Data_godzina_zamowienia,
					Opis,
					Ilosc_pozycji,
					Data_godzina_realizacji_zamowienia,
					Numer_unikatowy,
					Numer_sklepu,
					Pole_zarezerwowane);
			return new TTangoPacket(TTangoTools.createPacket(sData, isLastPacket));
		}
		else
		if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP line has no "D" prefix and no fixed widths. Every field, the last one
			// included, ends with ';'.
			String ftpPacketData = String.format("%s%s;" + 
					"%d;" + // (Typ_pakietu)
					"%d;" + // (Stan_zamowienia)
					"%s;" + // Numer_zamowienia
					"%s;" + // Nazwa_kasjera
					"%d;" + // Identyfikator_kasjera 
					"%s;" + // Data_godzina_zamowienia
					"%s;" + // Opis
					"%.0f;" + // Ilosc_pozycji
					"%s;" + // Data_godzina_realizacji_zamowienia
					"%s;" + // Numer_unikatowy
					"%s;" + // Numer_sklepu
					"%s;", // Pole_zarezerwowane
					Typ_zadania,Podtyp_zadania,
					
					Typ_pakietu,		
					Stan_zamowienia,
					Numer_zamowienia,
					Nazwa_kasjera,
					Identyfikator_kasjera,
					Data_godzina_zamowienia,
					Opis,
					Ilosc_pozycji,
		    		Data_godzina_realizacji_zamowienia,
		    		Numer_unikatowy,
					Numer_sklepu,
					Pole_zarezerwowane
					);
			return new TTangoPacket(ftpPacketData, isLastPacket);
		}

		// Any other medium yields an empty packet.
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
