/*
 * Carries one currency rate as a double and converts it to and from a task-2 programming record.
 * Both constructors check the serial encoding against an 18-character packet. getPacket writes the
 * rate with no decimals, so only the rounded whole number survives a round trip.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_2_EurRate implements ITangoResult {

	private final String
			recordPrefix = "D"
			, Typ_zadania = "2";

	public final double Kurs_waluty;// 	=char(10) __numeric__
	private final boolean isLastPacket = true;
	/**
	 * The formatted serial record is 2 + 10 = 12 characters before createPacket. A rate needing
	 * more than ten characters, such as 12345678901.0, widens it and fails the check.
	 */
	private final int packetLenght = 18;

	public TDType_2_EurRate(double Kurs_waluty) throws ETangoDataProcessException {

		this.Kurs_waluty = Kurs_waluty;

		String packet = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
		}
	}

	public TDType_2_EurRate(TTangoPacket packet) throws ETangoDataProcessException {
		String record = packet.getPacketAsString();

		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Ten characters from index 3 are trimmed and parsed, with 0.0 as the fallback
				// passed to parseDouble.
				this.Kurs_waluty = TTangoTools.parseDouble(record.substring(3, 13).trim(), 0.0);
				// check that no field is parsed wrongly
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, record);
				}
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// A plain split drops trailing empty strings, so "2;" yields one field; fields[1]
				// then throws, and the error ends as EXCEPTION_0E.
				String[] fields = record.split(";");
				this.Kurs_waluty = TTangoTools.parseDouble(fields[1].trim(), 0.0);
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
			// %10.0f rounds to a whole number: 4.35 becomes "         4" and 4.5 becomes "
			// 5".
			String record = String.format("%s%s%10.0f", recordPrefix, Typ_zadania, Kurs_waluty);

			return new TTangoPacket(TTangoTools.createPacket(record, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP form is "2;<rate>;", with the same rounding and no padding.
			String record = String.format("%s;%.0f;", Typ_zadania, Kurs_waluty);

			return new TTangoPacket(record, true);
		}

		// Unknown media get an empty packet.
		return new TTangoPacket();
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.tango.packets.ITangoResult#isLastPacket() */
	@Override
	public boolean isLastPacket() {
		return true;
	}
}
