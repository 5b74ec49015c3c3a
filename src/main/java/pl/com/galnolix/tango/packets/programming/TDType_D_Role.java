/*
 * Holds Akcja, Numer_roli, Nazwa_roli and one permission BitSet behind a D, D, #01 prefix, and
 * converts them between a 42-character serial packet and an FTP semicolon record. Building from
 * values and serial parsing both rebuild the serial form through getPacket and compare its length
 * with 42, throwing EXCEPTION_0E or EXCEPTION_13 respectively. The FTP branch does not check
 * length.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_D_Role implements ITangoResult  {

	private final String D = "D";
	private final String Typ_zadania = "D";
        private final String Podtyp_zadania = "#01";

	/**
	 * The body is 36 characters: 5 prefix characters, 1 Akcja digit, 2 number columns, 20 name
	 * columns and 8 hex columns. Whatever createPacket adds must bring it to 42.
	 */
	private final int packetLenght = 42;

        public final int Akcja;
        public final int Numer_roli;
        public final String Nazwa_roli;
        public final BitSet Prawa_dostepu_przyznane_roli;

        private final boolean isLastPacket;

	public TDType_D_Role(int akcja, int numer_roli, String nazwa_roli, BitSet prawa_dostepu_przyznane_roli,
                 boolean isLastPacket) throws ETangoDataProcessException {

                Akcja = akcja;
		Numer_roli = numer_roli;
                Nazwa_roli = nazwa_roli;
                Prawa_dostepu_przyznane_roli = prawa_dostepu_przyznane_roli;

        	// Assigned before the check because getPacket hands it to createPacket.
        	this.isLastPacket = isLastPacket;

		// sprawdzenie dlugosci pakietu dla portu szeregowego
                String sP = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
                if( sP.length()!=packetLenght )
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sP);
	}

	public TDType_D_Role(TTangoPacket tangoPacket) throws ETangoDataProcessException {

		String value = tangoPacket.getPacketAsString();
		try {
			if( tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT ) {
                                // Offsets run one past the body positions: Akcja at 6, the number
                                // at 7..9, the name at 9..29 and the permission hex at 29..37.
                                Akcja = TTangoTools.parseInt(value.substring(6, 7).trim(), -1);
				Numer_roli = TTangoTools.parseInt(value.substring(7, 9).trim(), -1);
				Nazwa_roli = value.substring(9, 29).trim();
				Prawa_dostepu_przyznane_roli = TTangoTools.hexToBitSet(value.substring(29, 37).trim());

                                isLastPacket = tangoPacket.isLastPacket();

                                if( getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length()!=packetLenght )
                                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, value);
			}
			else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// Without a limit, split drops trailing empty strings, so an empty hex field
				// leaves only four elements and parts[4] fails. parts[0] is the D#01 prefix.
				String[] parts = value.split(";");
                                Akcja = TTangoTools.parseInt(parts[1].trim(), -1);
				Numer_roli = TTangoTools.parseInt(parts[2].trim(), -1);
				Nazwa_roli = parts[3].trim();
				Prawa_dostepu_przyznane_roli = TTangoTools.hexToBitSet(parts[4].trim());

                                isLastPacket = tangoPacket.isLastPacket();
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch (ETangoDataProcessException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as a too-short parts array, becomes EXCEPTION_0E with the raw
			// value.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, value);
		}
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE type) {
            if ( type == TANGO_TYPE.SERIAL_PORT ) {
                // %02d zero-pads Numer_roli, unlike the %2d used for the extended cashier number.
                // For example, 7 becomes 07, and -1 is also two characters and still fits, while
                // 100 takes three and fails the length check.
                String sP = String.format("%s%s%s%1d%02d%-20s%8s",
                        this.D, this.Typ_zadania, this.Podtyp_zadania,
                        Akcja, Numer_roli, Nazwa_roli,
                        TTangoTools.bitSetToHex(Prawa_dostepu_przyznane_roli));
                return new TTangoPacket( TTangoTools.createPacket(sP, isLastPacket) );
            }
            if (type == TANGO_TYPE.FTP_MANAGER) {
                // The FTP record uses %d without padding, so Numer_roli 7 is sent as 7.
                String fS = String.format("%s%s;%d;%d;%s;%s;",
                    this.Typ_zadania, this.Podtyp_zadania,
                    Akcja, Numer_roli, Nazwa_roli,
                    TTangoTools.bitSetToHex(Prawa_dostepu_przyznane_roli));
                return new TTangoPacket( fS, isLastPacket );
            }
            return new TTangoPacket();
	}

	/**
	 * Returns the flag given to the value constructor, or the one copied from the received packet.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
