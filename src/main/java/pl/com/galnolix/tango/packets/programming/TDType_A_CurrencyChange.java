/*
 * Holds a currency change, subtype #09 of task A: a currency name, an activation date-time string
 * and an exchange rate. The field constructor encodes a serial packet and requires 47 characters.
 * The packet constructor reads three slices or semicolon fields and re-encodes serial input for
 * the same check. The rate is written with no decimals, so only its rounded whole number travels.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_A_CurrencyChange implements ITangoResult {

	private final String
	recordPrefix = "D"
			, Typ_zadania = "A"
			, Podtyp_zadania = "#09"
	;

	public final String
			Nazwa_waluty// 	=char(4)
			, Data_godzina_aktywacji// 	=char(12) __numeric__
	;

	public final double
			Kurs_wymiany// 	=char(20) __numeric__
	;

	private final boolean isLastPacket = true;
	/**
	 * The formatted serial record is 5 + 4 + 12 + 20 = 41 characters when every field fits. No
	 * input is cut, so a name over 4 or a date over 12 characters fails the check with
	 * EXCEPTION_0E.
	 */
	private final int packetLenght = 47;

	public TDType_A_CurrencyChange(String Nazwa_waluty, String Data_godzina_aktywacji, double Kurs_wymiany) throws ETangoDataProcessException {

		this.Nazwa_waluty = Nazwa_waluty;
		this.Data_godzina_aktywacji = Data_godzina_aktywacji;
		this.Kurs_wymiany = Kurs_wymiany;

		String packet = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
		}
	}

	public TDType_A_CurrencyChange(TTangoPacket packet) throws ETangoDataProcessException {
		String record = packet.getPacketAsString();

		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				this.Nazwa_waluty = record.substring(6, 10).trim();
				this.Data_godzina_aktywacji = record.substring(10, 22).trim();
				// Slices start at index 6, after type and subtype; the rate's 20 characters go to
				// parseDouble with 0.0 as the fallback.
				this.Kurs_wymiany = TTangoTools.parseDouble(record.substring(22, 42).trim(), 0.0);
				// check that no field is parsed wrongly
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, record);
				}
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Without a limit, split drops trailing empty fields, so an empty rate at the end
				// leaves fields[3] out of range, and the error becomes EXCEPTION_0E.
				String[] fields = record.split(";");
				this.Nazwa_waluty = fields[1].trim();
				this.Data_godzina_aktywacji = fields[2].trim();
				this.Kurs_wymiany = TTangoTools.parseDouble(fields[3].trim(), 0.0);
			} else {
				throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
			}
		} catch (ETangoDataProcessException e) {
			throw e;
		} catch (Exception e) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, record);
		}
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.tango.packets.ITangoResult#getPacket(pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE) */
	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		if (mediumType == TANGO_TYPE.SERIAL_PORT) {
			// %20.0f rounds the rate to a whole number; for example, 4.5 prints as 5,
			// right-aligned in twenty characters.
			String record = String.format("%s%s%s%4s%12s%20.0f"
					, recordPrefix// %s
					, Typ_zadania// %s
					, Podtyp_zadania// %s
					, Nazwa_waluty, Data_godzina_aktywacji, Kurs_wymiany
			);

			return new TTangoPacket(TTangoTools.createPacket(record, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP form is "A#09;name;date;rate;", with the rate rounded the same way.
			String record = String.format("%s%s;%s;%s;%.0f;"
					, Typ_zadania// %s
					, Podtyp_zadania// %s
					, Nazwa_waluty, Data_godzina_aktywacji, Kurs_wymiany
			);

			return new TTangoPacket(record, true);
		}

		// Other media get an empty packet.
		return new TTangoPacket();
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.tango.packets.ITangoResult#isLastPacket() */
	@Override
	public boolean isLastPacket() {
		return true;
	}

}
