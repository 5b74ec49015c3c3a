/*
 * Holds seven tax rates, A to G, as strings and converts them to and from a task-0 programming
 * record. The field constructor stores the rates and immediately encodes a serial packet to check
 * that it is exactly 36 characters long. The packet constructor slices or splits an incoming
 * record and, for serial input, re-encodes it for the same check. getPacket produces a fixed-width
 * serial record or a semicolon-separated FTP record, and isLastPacket always reports true.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_0_TaxRates7 implements ITangoResult {

	private final String
			recordPrefix = "D"
			, Typ_zadania = "0";

	public final String
			Stawka_A// 	=char(4) __numeric__
			, Stawka_B// 	=char(4) __numeric__
			, Stawka_C// 	=char(4) __numeric__
			, Stawka_D// 	=char(4) __numeric__
			, Stawka_E// 	=char(4) __numeric__
			, Stawka_F// 	=char(4) 
			, Stawka_G// 	=char(4) __numeric__
	;

	private final boolean isLastPacket = true;
	/**
	 * This limit is compared with the packet returned by createPacket, whose formatted record
	 * holds 2 + 7×4 = 30 characters when every rate fits its width.
	 */
	private final int packetLenght = 36;

	public TDType_0_TaxRates7(String Stawka_A, String Stawka_B, String Stawka_C, String Stawka_D, String Stawka_E, String Stawka_F,
			String Stawka_G) throws ETangoDataProcessException {

		this.Stawka_A = Stawka_A;
		this.Stawka_B = Stawka_B;
		this.Stawka_C = Stawka_C;
		this.Stawka_D = Stawka_D;
		this.Stawka_E = Stawka_E;
		this.Stawka_F = Stawka_F;
		this.Stawka_G = Stawka_G;

		// A rate longer than four characters widens its %4s slot; for example, "23.00" makes the
		// record 31 characters, so this test fails with EXCEPTION_0E carrying the packet text.
		// Shorter rates are left-padded with spaces.
		String packet = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
		}
	}

	public TDType_0_TaxRates7(TTangoPacket packet) throws ETangoDataProcessException {
		String record = packet.getPacketAsString();

		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Each rate is a four-character slice starting at index 3, then trimmed, so
				// padding is dropped: "  23" becomes "23".
				this.Stawka_A = record.substring(3, 7).trim();
				this.Stawka_B = record.substring(7, 11).trim();
				this.Stawka_C = record.substring(11, 15).trim();
				this.Stawka_D = record.substring(15, 19).trim();
				this.Stawka_E = record.substring(19, 23).trim();
				this.Stawka_F = record.substring(23, 27).trim();
				this.Stawka_G = record.substring(27, 31).trim();
				// check that no field is parsed wrongly
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
					// Re-encoding the trimmed slices must give 36 characters again; otherwise the
					// record is rejected as EXCEPTION_13 with the raw text.
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, record);
				}
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// An empty rate, G included, is kept as "". A record with fewer than eight fields
				// throws ArrayIndexOutOfBounds and ends as EXCEPTION_0E. No length check is made on
				// this path.
				String[] fields = record.split(";", -1);
				this.Stawka_A = fields[1].trim();
				this.Stawka_B = fields[2].trim();
				this.Stawka_C = fields[3].trim();
				this.Stawka_D = fields[4].trim();
				this.Stawka_E = fields[5].trim();
				this.Stawka_F = fields[6].trim();
				this.Stawka_G = fields[7].trim();
			} else {
				throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
			}
		} catch (ETangoDataProcessException e) {
			// Rethrowing here stops EXCEPTION_13 from being turned into EXCEPTION_0E by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			// Substring or array-index failures from a short record end here as EXCEPTION_0E with
			// the record text.
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, record);
		}
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.tango.packets.ITangoResult#getPacket(pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE) */
	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		if (mediumType == TANGO_TYPE.SERIAL_PORT) {
			// Prefix D and task type 0 come first, then each rate right-aligned in four
			// characters, before the result is passed to createPacket with true.
			String record = String.format("%s%s%4s%4s%4s%4s%4s%4s%4s"
					, recordPrefix// %s
					, Typ_zadania// %s
					, Stawka_A// %4s
					, Stawka_B// %4s
					, Stawka_C// %4s
					, Stawka_D// %4s
					, Stawka_E// %4s
					, Stawka_F// %4s
					, Stawka_G// %4s
			);

			return new TTangoPacket(TTangoTools.createPacket(record, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP form drops the D prefix and ends every field, the last included, with a
			// semicolon. For example, rates 23, 8, 5 and 0 with three empty ones give
			// "0;23;8;5;0;;;;", which the -1 split reads back intact.
			String record = String.format("%s;%s;%s;%s;%s;%s;%s;%s;"
					, Typ_zadania// %s
					, Stawka_A// %s
					, Stawka_B// %s
					, Stawka_C// %s
					, Stawka_D// %s
					, Stawka_E// %s
					, Stawka_F// %s
					, Stawka_G// %s
			);

			return new TTangoPacket(record, true);
		}

		// Any other medium gets an empty packet rather than an exception.
		return new TTangoPacket();
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.tango.packets.ITangoResult#isLastPacket() */
	@Override
	public boolean isLastPacket() {
		// The answer is fixed at true; the isLastPacket field is not read.
		return true;
	}

}
