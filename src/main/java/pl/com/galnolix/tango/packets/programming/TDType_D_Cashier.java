/*
 * Holds an int, Numer_kasjera, two strings, Nazwa_kasjera and Haslo, and a caller-chosen
 * last-packet flag, and converts them to a 31-character serial packet or to a semicolon record for
 * FTP. The flag is passed into both packet forms and is copied from the received packet when
 * parsing. The value constructor and the serial parse branch re-encode through getPacket and check
 * the serial length.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_D_Cashier implements ITangoResult  {

	private final String D = "D";
	private final String Typ_zadania = "D";

	/**
	 * The body is 25 characters: D, D, one digit for Numer_kasjera, an 18-column left-aligned
	 * Nazwa_kasjera and a 4-column right-aligned Haslo. Whatever createPacket adds must bring it
	 * to 31.
	 */
	private final int packetLenght = 31;

        public final int Numer_kasjera;
	public final String Nazwa_kasjera;
	public final String Haslo;

        private final boolean isLastPacket;

	public TDType_D_Cashier(int numer_kasjera, String nazwa_kasjera, String haslo, boolean isLastPacket) throws ETangoDataProcessException {

                Numer_kasjera = numer_kasjera;
		Nazwa_kasjera = nazwa_kasjera;
		Haslo = haslo;
                this.isLastPacket = isLastPacket;

		// sprawdzenie dlugosci pakietu dla portu szeregowego
                String sP = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
                // Numer_kasjera 7 writes one digit and passes, while 12 or -1 writes two digits
                // and fails. Haslo 12 becomes two spaces then 12, and a five-character Haslo
                // fails.
                if( sP.length()!=packetLenght )
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, sP);
	}

	public TDType_D_Cashier(TTangoPacket tangoPacket) throws ETangoDataProcessException {

		String value = tangoPacket.getPacketAsString();
		try {
			if( tangoPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT ) {
				// Offsets run one past the body positions: the number at 3, the name at 4..22 and
				// Haslo at 22..26. If parseInt gives -1, the re-encoded number takes two columns
				// and the check below throws EXCEPTION_13.
				Numer_kasjera = TTangoTools.parseInt(value.substring(3, 4).trim().trim(), -1);
				Nazwa_kasjera = value.substring(4, 22).trim();
				Haslo = value.substring(22, 26).trim();
                                // Set before the check because getPacket passes it to
                                // createPacket.
                                isLastPacket = tangoPacket.isLastPacket();

                                if( getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length()!=packetLenght )
                                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, value);
			}
			else if (tangoPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				// With limit -1, the trailing empty string after the last semicolon is kept;
				// parts[0] is the D prefix.
				String[] parts = value.split(";", -1);
				Numer_kasjera = TTangoTools.parseInt(parts[1].trim().trim(), -1);
				Nazwa_kasjera = parts[2].trim();
				Haslo = parts[3].trim();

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
                String sP = String.format("%s%s%1d%-18s%4s",
                        this.D, this.Typ_zadania,
                        Numer_kasjera, Nazwa_kasjera, Haslo);
                return new TTangoPacket( TTangoTools.createPacket(sP, isLastPacket) );
            }
            if (type == TANGO_TYPE.FTP_MANAGER) {
                String fS = String.format("%s;%d;%s;%s;",
                    this.Typ_zadania,
                    Numer_kasjera, Nazwa_kasjera, Haslo);
                return new TTangoPacket( fS, isLastPacket );
            }
            return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
