/*
 * Version report record of task type "e" holding three strings. For the serial frame they are
 * right-aligned into widths 4, 4 and 5; for FTP they are joined with semicolons. The constructor
 * validates the 21-character serial frame, and the record always reports itself as the last
 * packet.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_e_VersionReport implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "e";

	private final boolean isLastPacket = true;
	/**
	 * The body is 1+1+4+4+5 = 15 characters. A value shorter than its width is left-padded with
	 * spaces, while a longer one overflows and makes the constructor throw EXCEPTION_0E.
	 */
	private final int packetLenght = 21;

	public final String Wersja_modulu_aplikacyjnego;
	public final String Wersja_modulu_fiskalnego;
	public final String Mechanizm_drukujacy;

	public TDType_e_VersionReport(String app_version, String fiscal_version, String model_password)
			throws ETangoDataProcessException {

		Wersja_modulu_aplikacyjnego = app_version;
		Wersja_modulu_fiskalnego = fiscal_version;
		Mechanizm_drukujacy = model_password;

		// Runs after the three assignments. A null argument formats as "null", which is exactly 4
		// characters and so fits either version field.
		final String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (packetAsString.length() != packetLenght) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			final String filledData = String.format("%s%s%4s%4s%5s", packetPrefix, Typ_zadania,
					Wersja_modulu_aplikacyjnego, Wersja_modulu_fiskalnego, Mechanizm_drukujacy);

			return new TTangoPacket(TTangoTools.createPacket(filledData, true));
		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			// Values are written unpadded here. Because the constructor has already validated the
			// serial form, they are at most 4, 4 and 5 characters long.
			final String filledData = String.format("%s;%s;%s;%s;", Typ_zadania, Wersja_modulu_aplikacyjnego,
					Wersja_modulu_fiskalnego, Mechanizm_drukujacy);

			return new TTangoPacket(filledData, true);
		} else {

			return new TTangoPacket();
		}

	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
