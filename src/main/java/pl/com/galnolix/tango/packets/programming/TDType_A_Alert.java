/*
 * Holds the eight options of an alert programming record, subtype #01 of task A, as ints and
 * strings, and converts them to and from serial and FTP records. The field constructor cuts
 * options 4, 7 and 8 to their widths, encodes a serial packet and requires it to be exactly 67
 * characters. The packet constructor reads fixed slices or semicolon fields and, for serial input,
 * re-encodes them for the same check. getPacket serves both checks as well as callers.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_A_Alert implements ITangoResult {

	private final String
	recordPrefix = "D"
			, Typ_zadania = "A"
			, Podtyp_zadania = "#01"
	;

	public final int
			Opcja_1// 	=int
			, Opcja_2// 	=int
			, Opcja_3// 	=int
	;

	public final String
			Opcja_4// 	=char(16)
			, Opcja_5// 	=char(16)
	;

	public final int
			Opcja_6// 	=int
	;

	public final String
			Opcja_7// 	=char(8) __numeric__
			, Opcja_8// 	=char(8) __numeric__
	;

	private final boolean isLastPacket = true;
	/**
	 * The formatted serial record is 5 + 1 + 3 + 2 + 16 + 16 + 2 + 8 + 8 = 61 characters when
	 * every option fits its width; the check compares the packet built from it by createPacket.
	 */
	private final int packetLenght = 67;

	public TDType_A_Alert(int Opcja_1, int Opcja_2, int Opcja_3,
			String Opcja_4, String Opcja_5,
			int Opcja_6,
			String Opcja_7, String Opcja_8) throws ETangoDataProcessException {

		this.Opcja_1 = Opcja_1;
		this.Opcja_2 = Opcja_2;
		this.Opcja_3 = Opcja_3;
		this.Opcja_4 = TTangoTools.strMax(Opcja_4, 16);
		// Unlike options 4, 7 and 8, option 5 is not cut, so more than 16 characters makes the
		// length check below throw EXCEPTION_0E.
		this.Opcja_5 = Opcja_5;
		this.Opcja_6 = Opcja_6;
		this.Opcja_7 = TTangoTools.strMax(Opcja_7, 8);
		this.Opcja_8 = TTangoTools.strMax(Opcja_8, 8);

		// Numbers must fit too: Opcja_1 = 10 prints two digits under %1d, and Opcja_2 = 1000
		// prints four under %3d. Each lengthens the packet by one and fails here.
		String packet = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packet.length() != packetLenght) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
		}
	}

	public TDType_A_Alert(TTangoPacket packet) throws ETangoDataProcessException {
		
		String record = packet.getPacketAsString();

		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// If option 1 is unreadable, its -1 fallback prints as "-1" under %1d, so the
				// re-encode check below rejects the record.
				this.Opcja_1 = TTangoTools.parseInt(record.substring(6, 7).trim(), -1);
				this.Opcja_2 = TTangoTools.parseInt(record.substring(7, 10).trim(), -1);
				this.Opcja_3 = TTangoTools.parseInt(record.substring(10, 12).trim(), -1);
				this.Opcja_4 = record.substring(12, 28).trim();
				this.Opcja_5 = record.substring(28, 44).trim();
				this.Opcja_6 = TTangoTools.parseInt(record.substring(44, 46).trim(), -1);
				this.Opcja_7 = record.substring(46, 54).trim();
				this.Opcja_8 = record.substring(54, 62).trim();
				// check that no field is parsed wrongly
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
					throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, record);
				}
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// The -1 limit keeps an empty last option as "" instead of leaving fields[8] out
				// of range.
				String[] fields = record.split(";", -1);
				this.Opcja_1 = TTangoTools.parseInt(fields[1].trim(), -1);
				this.Opcja_2 = TTangoTools.parseInt(fields[2].trim(), -1);
				this.Opcja_3 = TTangoTools.parseInt(fields[3].trim(), -1);
				this.Opcja_4 = fields[4].trim();
				this.Opcja_5 = fields[5].trim();
				this.Opcja_6 = TTangoTools.parseInt(fields[6].trim(), -1);
				this.Opcja_7 = fields[7].trim();
				this.Opcja_8 = fields[8].trim();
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
			// Type and subtype follow the D prefix, then the options are right-aligned in their
			// widths; for example, options 1, 5 and 30 start the record as "DA#011  530".
			String record = String.format("%s%s%s%1d%3d%2d%16s%16s%2d%8s%8s"
					, recordPrefix// %s
					, Typ_zadania// %s
					, Podtyp_zadania// %s
					, Opcja_1, Opcja_2, Opcja_3, Opcja_4, Opcja_5, Opcja_6, Opcja_7, Opcja_8
			);

			return new TTangoPacket(TTangoTools.createPacket(record, true));
		} else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
			// The FTP form joins type and subtype into the first field, as in "A#01;1;5;30;...",
			// which is why parsing starts the options at fields[1].
			String record = String.format("%s%s;%d;%d;%d;%s;%s;%d;%s;%s;"
					, Typ_zadania// %s
					, Podtyp_zadania// %s
					, Opcja_1, Opcja_2, Opcja_3, Opcja_4, Opcja_5, Opcja_6, Opcja_7, Opcja_8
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
