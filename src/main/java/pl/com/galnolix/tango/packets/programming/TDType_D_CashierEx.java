/*
 * Holds Akcja, Numer_kasjera, Nazwa_kasjera, Haslo, Rola_kasjera and two permission BitSets, and
 * converts them between a 60-character serial packet and an FTP semicolon record, both prefixed
 * with the #00 subtype. The value constructor and the serial parse branch re-encode through
 * getPacket and require a serial length of 60; the FTP branch does not check length. The
 * last-packet flag is copied into whichever packet getPacket builds.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_D_CashierEx implements ITangoResult  {

	private final String D = "D";
	private final String Typ_zadania = "D";
        private final String Podtyp_zadania = "#00";

	/**
	 * The serial body is 54 characters: 5 for D, D and #00, then 1 Akcja digit, 2 number columns,
	 * 20 name columns, 8 Haslo columns, 2 role columns and two 8-column hex fields. Whatever
	 * createPacket adds must bring it to 60.
	 */
	private final int packetLenght = 60;

        public final int Akcja;
        public final int Numer_kasjera;
	public final String Nazwa_kasjera;
	public final String Haslo;
        public final int Rola_kasjera;
        /**
         * Both BitSets travel as hex strings of up to 8 characters. %8s pads a shorter hex string
         * on the left with spaces, which the parser trims before hexToBitSet.
         */
        public final BitSet Prawa_dostepu_przyznane;
        public final BitSet Prawa_dostepu_zabrane;

        private final boolean isLastPacket;

	public TDType_D_CashierEx(int akcja, int numer_kasjera, String nazwa_kasjera, String haslo,
                int rola_kasjera, BitSet prawa_dostepu_przyznane, BitSet prawa_dostepu_zabrane, boolean isLastPacket) throws ETangoDataProcessException {

                Akcja = akcja;
                Numer_kasjera = numer_kasjera;
		Nazwa_kasjera = nazwa_kasjera;
		Haslo = haslo;
                Rola_kasjera = rola_kasjera;
                Prawa_dostepu_przyznane = prawa_dostepu_przyznane;
                Prawa_dostepu_zabrane = prawa_dostepu_zabrane;

                // Set before the length check because getPacket passes it to createPacket and to
                // the FTP packet.
                this.isLastPacket = isLastPacket;

		// sprawdzenie dlugosci pakietu dla portu szeregowego
                String sP = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
                if( sP.length()!=packetLenght )
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sP);
	}

	public TDType_D_CashierEx(TTangoPacket tangoPacket) throws ETangoDataProcessException {

		String value = tangoPacket.getPacketAsString();
		try {
			if( tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT ) {
                                // Each field sits one past its body offset: Akcja at 6, the number
                                // at 7..9, then the name, Haslo at 29..37, the role at 37..39 and
                                // the two hex fields at 39..47 and 47..55.
                                Akcja = TTangoTools.parseInt(value.substring(6, 7).trim(), -1);
				Numer_kasjera = TTangoTools.parseInt(value.substring(7, 9).trim(), -1);
				// %-20s left-aligns the name, as in the cashier and role records, and trim strips
				// the trailing padding: "ABC" is sent as ABC, then 17 spaces.
				Nazwa_kasjera = value.substring(9, 29).trim();
				Haslo = value.substring(29, 37).trim();
                                Rola_kasjera = TTangoTools.parseInt(value.substring(37, 39).trim(), -1);
                                Prawa_dostepu_przyznane = TTangoTools.hexToBitSet(value.substring(39, 47).trim());
                                Prawa_dostepu_zabrane = TTangoTools.hexToBitSet(value.substring(47, 55).trim());

                                isLastPacket = tangoPacket.isLastPacket();

                                if( getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length()!=packetLenght )
                                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, value);
			}
			else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// split without a limit drops trailing empty strings, so an empty last hex field
				// shortens the array and parts[7] is out of range, which ends as EXCEPTION_0E.
				// parts[0] holds D#00.
				String[] parts = value.split(";");
                                Akcja = TTangoTools.parseInt(parts[1].trim(), -1);
				Numer_kasjera = TTangoTools.parseInt(parts[2].trim(), -1);
				Nazwa_kasjera = parts[3].trim();
				Haslo = parts[4].trim();
                                Rola_kasjera = TTangoTools.parseInt(parts[5].trim(), -1);
                                Prawa_dostepu_przyznane = TTangoTools.hexToBitSet(parts[6].trim());
                                Prawa_dostepu_zabrane = TTangoTools.hexToBitSet(parts[7].trim());

                                isLastPacket = tangoPacket.isLastPacket();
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
            if ( type == TANGO_TYPE.SERIAL_PORT ) {
                // %2d right-aligns Numer_kasjera and Rola_kasjera, so 5 becomes a space then 5 and
                // trims back to 5 when parsed. A value of 100, or one below -9, needs three
                // columns and fails the length check.
                String sP = String.format("%s%s%s%1d%2d%-20s%8s%2d%8s%8s",
                        this.D, this.Typ_zadania, this.Podtyp_zadania,
                        Akcja, Numer_kasjera, Nazwa_kasjera, Haslo, Rola_kasjera,
                        TTangoTools.bitSetToHex(Prawa_dostepu_przyznane),
                        TTangoTools.bitSetToHex(Prawa_dostepu_zabrane));
                return new TTangoPacket( TTangoTools.createPacket(sP, isLastPacket) );
            }
            if (type == TANGO_TYPE.FTP_MANAGER) {
                String fS = String.format("%s%s;%d;%d;%s;%s;%d;%s;%s;",
                    this.Typ_zadania, this.Podtyp_zadania,
                    Akcja, Numer_kasjera, Nazwa_kasjera, Haslo, Rola_kasjera,
                    TTangoTools.bitSetToHex(Prawa_dostepu_przyznane),
                    TTangoTools.bitSetToHex(Prawa_dostepu_zabrane));
                return new TTangoPacket( fS, isLastPacket );
            }
            return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
