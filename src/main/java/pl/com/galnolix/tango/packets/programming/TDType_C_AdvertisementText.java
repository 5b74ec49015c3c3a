/*
 * Holds a single text, Tresc_stopki, and converts it between a 208-character serial packet and a
 * two-field semicolon record for FTP. The value constructor and the serial parse branch both
 * rebuild the serial packet through getPacket and reject it if its length differs. The FTP branch
 * only splits the record.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_C_AdvertisementText implements ITangoResult  {

	private final String D = "D";
	private final String Typ_zadania = "C";

        private final boolean isLastPacket = true;
	/**
	 * The body is 202 characters: D, C, then the text padded to 200. Whatever createPacket adds
	 * must bring it to 208. %-200s does not truncate, so a text over 200 characters fails the
	 * check.
	 */
	private final int packetLenght = 208;

	public final String Tresc_stopki;

	public TDType_C_AdvertisementText(String tresc) throws ETangoDataProcessException {

            Tresc_stopki = tresc;
            // sprawdzenie dlugosci pakietu dla portu szeregowego
            String sP = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
            if( sP.length()!=packetLenght )
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sP);

	}

	public TDType_C_AdvertisementText(TTangoPacket tangoPacket) throws ETangoDataProcessException {

		String value = tangoPacket.getPacketAsString();
		try {
			if( tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT ) {
				// The 200 text columns sit at 3..203, one past their offset of 2 in the body built
				// by getPacket; trim removes the padding.
				Tresc_stopki = value.substring(3, 203).trim();

                                if( getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length()!=packetLenght )
                                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, value);
			}
			else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// With limit -1, trailing empty strings are kept, so C;abc; yields C, abc and an
				// empty string. parts[1] is the text between the first and second semicolons.
				String[] parts = value.split(";", -1);
				Tresc_stopki = parts[1].trim();
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch (ETangoDataProcessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, value);
		}
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE type) {
		if (type == TANGO_TYPE.SERIAL_PORT ) {
                    String sP = String.format("%s%s%-200s",
                            this.D, this.Typ_zadania, Tresc_stopki);
                    return new TTangoPacket( TTangoTools.createPacket(sP, true) );
		}
		if (type == TANGO_TYPE.FTP_MANAGER) {
                    String fS = String.format("%s;%s;",
                        this.Typ_zadania, Tresc_stopki);
                    return new TTangoPacket( fS, true );
                }
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return true;
	}
}
