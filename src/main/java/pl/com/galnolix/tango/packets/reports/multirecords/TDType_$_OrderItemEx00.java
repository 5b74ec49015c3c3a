package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

// -----------------------------------------------------------------------------
// Wiadomość wymiany danych - typ = '$', podtyp = #00.
public class TDType_$_OrderItemEx00 implements ITangoResult {
	// Przedrostek wiersza.
	final private String recordPrefix = "D";
	// Typ zadania.
	final private String Typ_zadania = "$";
	// Podtyp zadania.
	final private String Podtyp_zadania = "#00";
	// Długość pakietu w bajtach.
	final private int packetLenght = 40;
	// Informuje, czy wiadomość jest ostatnia.
	final private boolean isLastPacket;
	// 
	// Typ pakietu 1N
	// 1 => Pozycja zamówienia
	// 
	final public int Typ_pakietu;
	// Kod towaru
	final public String Kod_towaru;
	// Ilość towaru
	final public double Ilosc_towaru;

	// -----------------------------------------------------------------------------
	// Konstruktor obiektu, z podanych parametrów tworzony jest pakiet danych.
	public TDType_$_OrderItemEx00(int typPakietu,
			String kodTowaru,
			double iloscTowaru,
			boolean isLastPacket)
			throws ETangoDataProcessException
	{
		// Every field must be set before the length check, because getPacket reads them.
		Typ_pakietu = typPakietu;
		Kod_towaru = kodTowaru;
		Ilosc_towaru = iloscTowaru;
		this.isLastPacket = isLastPacket;

		// Sprawdzenie poprawności pakietu danych.
		String serialPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT)
				.getPacketAsString();
		// The check always rebuilds the serial form, so Kod_towaru must fit 18 characters and the
		// rounded quantity 10. Longer values are not cut and are rejected. A null code prints as
		// "null". The packet is expected to be 6 characters longer than the formatted data: 5 + 1
		// + 18 + 10 = 34 against 40.
		if (serialPacket.length() != packetLenght) {
			// Nieprawidłowa długość pakietu danych - błąd.
			throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
					serialPacket);
		}
	}

	// -----------------------------------------------------------------------------
	// Konstruktor obiektu, z pakietu danych tworzone są dane obiektu.
	public TDType_$_OrderItemEx00(TTangoPacket tangoPacket)
			throws ETangoDataProcessException
	{
		// Any failure inside the try other than a length mismatch, including a short packet or too
		// few FTP fields, is rethrown as EXCEPTION_0E with the raw packet text.
		String stringPacket = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Offsets count in the received string, which has one more leading character than
				// the formatted data. Typ_pakietu is read at 6, Kod_towaru at 7 to 25, and the
				// quantity at 25 to 35.
				Typ_pakietu = TTangoTools.parseInt(stringPacket.substring(6, 7)
						.trim(), -1);
				Kod_towaru = stringPacket.substring(7, 25).trim();
				Ilosc_towaru = TTangoTools.parseDouble(stringPacket.substring(25,
						35).trim(), 0.);
				isLastPacket = tangoPacket.isLastPacket();

				// Sprawdzenie poprawności pakietu danych.
				String serialPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT)
						.getPacketAsString();
				if (serialPacket.length() != packetLenght) {
					// Nieprawidłowa długość pakietu danych - błąd.
					throw new ETangoDataProcessException(
							ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
							stringPacket);
				}
			}
			else
			if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Index 0 holds "$#00", so the fields start at 1. Values must not contain ';'.
				String[] ftpPacketFiled = stringPacket.split(";");
	    		Typ_pakietu = TTangoTools.parseInt(ftpPacketFiled[1].trim(), -1);
	    		Kod_towaru = ftpPacketFiled[2].trim();
				Ilosc_towaru = TTangoTools.parseDouble(ftpPacketFiled[3].trim(), 0.);
				isLastPacket = tangoPacket.isLastPacket();
			}
			else throw new ETangoDataProcessException(
					ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,
					stringPacket);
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
			// %10.0f rounds the quantity to a whole number, e.g. 2.5 becomes 3.
			String serialPortData = String.format("%s%s%s" +
					"%1d" + // Typ_pakietu 7
					"%18s" + // Kod_towaru 25
					"%10.0f", // Ilosc_towaru 35
					recordPrefix, Typ_zadania,Podtyp_zadania,

					Typ_pakietu, 
					Kod_towaru,
					Ilosc_towaru);
			return new TTangoPacket(TTangoTools.createPacket(serialPortData,
					isLastPacket));
		}
		else
		if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			String ftpPacketData = String.format("%s%s;" + 
					"%d;" + // (Typ_pakietu)
					"%s;" + // Kod_towaru
					"%.0f;", // Ilosc_towaru
					Typ_zadania,Podtyp_zadania,
					
					Typ_pakietu, 
					Kod_towaru,
					Ilosc_towaru
					);
			return new TTangoPacket(ftpPacketData, isLastPacket);
		}

		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
