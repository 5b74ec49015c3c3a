/*
 * Converts one record of Akcja, Numer_opisu, Tytul_opisu and Opis between field values and a
 * TTangoPacket, either as a fixed-width serial frame headed "DH#01" or as a ';'-separated FTP line
 * headed "H#01". The value constructor and the serial branch of the packet constructor re-encode
 * the serial frame with getPacket. They throw when its string is not packetLenght characters long,
 * so each field must fit its width. getPacket reads the final fields and runs only after every one
 * of them is assigned.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_H_PLUNotes implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "H";
	private final String Podtyp_zadania = "#01";
	/**
	 * The body is 151 characters: 5 for "DH#01", then widths 1, 2, 20 and 123. This constant is
	 * the length of the whole packet string built from it.
	 */
	private final int packetLenght = 157;

	/**
	 * Akcja
	 */
	public final int Akcja;
	/**
	 * Numer opisu
	 */
	public final int Numer_opisu;
	/**
	 * Tytuł opisu
	 */
	public final String Tytul_opisu;
	/**
	 * Opis
	 */
	public final String Opis;
	private final boolean isLastPacket;

	
	/**
	 * Konstruktor.
	 * 
	 * @param akcja
	 *            Akcja
	 * @param numerOpisu
	 *            Numer opisu
	 * @param tytulOpisu
	 *            Tytuł opisu
	 * @param opis
	 *            Opis
	 * @param isLastPacket
	 *            Informacja czy pakiet jest ostatni
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLUNotes(int akcja, int numerOpisu, String tytulOpisu,
			String opis, boolean isLastPacket) throws ETangoDataProcessException {
		super();

		Akcja = akcja;
		Numer_opisu = numerOpisu;
		Tytul_opisu = tytulOpisu;
		Opis = opis;
		this.isLastPacket = isLastPacket;

		// %20s and %123s right-align Tytul_opisu and Opis, so short values gain leading spaces. A
		// longer value widens the string and throws EXCEPTION_0E.
		String pDane = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (pDane.length() != packetLenght)
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, pDane);
	}

	/**
	 * Konstruktor pakietu w oparciu o pakiet (SERIAL_PORT lub FTP_MANAGER)
	 * 
	 * @param pPacket
	 *            Pakiet (TTangoPacket)
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLUNotes(TTangoPacket pPacket)
			throws ETangoDataProcessException {

		String pDane = pPacket.getPacketAsString();
		try {

			if (pPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				Akcja = TTangoTools.parseInt(pDane.substring(6, 7).trim(), -1);
				Numer_opisu = TTangoTools.parseInt(pDane.substring(7, 9)
						.trim(), -1);
				Tytul_opisu = pDane.substring(9, 29).trim();
				// Opis spans 123 characters at 29-151, one past its body position from getPacket,
				// as every offset here is. Trim removes the alignment padding, so leading spaces
				// of the original text are lost.
				Opis = pDane.substring(29, 152).trim();
				isLastPacket = pPacket.isLastPacket();

				// The parsed values are re-encoded to verify the frame: an Akcja parsed as -1
				// prints two characters, the length becomes 158, and EXCEPTION_13 is thrown.
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString()
						.length() != packetLenght)
					throw new ETangoDataProcessException(
							EXCEPTION_TYPE.EXCEPTION_13, pDane);

			} else if (pPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

				// Limit -1 keeps the empty token after the final ';', and pTokens[0] holds "H#01".
				// A ';' inside Tytul_opisu cuts Opis short at the next token.
				String[] pTokens = pDane.split(";", -1);
				Akcja = TTangoTools.parseInt(pTokens[1].trim(), -1);
				Numer_opisu = TTangoTools.parseInt(pTokens[2].trim(), -1);
				Tytul_opisu = pTokens[3].trim();
				Opis = pTokens[4].trim();
				isLastPacket = pPacket.isLastPacket();

			} else
				throw new ETangoDataProcessException(
						EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Rethrown unchanged so that the catch below wraps only other exceptions into
			// EXCEPTION_0E.
			throw e;
		} catch (Exception e) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E,
					pDane);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.com.galnolix.tango.packets.ITangoResult#getPacket(pl.com.galnolix.
	 * tango .engine.ITangoEngine.TANGO_TYPE)
	 */
	@Override
	public TTangoPacket getPacket(TANGO_TYPE pFilter) {

		String pDane;
		if (pFilter == TANGO_TYPE.SERIAL_PORT) {
			pDane = String.format("%s%s%s%1d%2d%20s%123s", D, Typ_zadania,
					Podtyp_zadania, Akcja, Numer_opisu, Tytul_opisu, Opis);
			return new TTangoPacket(TTangoTools.createPacket(pDane,
					isLastPacket));

		} else if (pFilter == TANGO_TYPE.FTP_MANAGER) {
			pDane = String.format("%s%s;%d;%d;%s;%s;", Typ_zadania,
					Podtyp_zadania, Akcja, Numer_opisu, Tytul_opisu, Opis);
			return new TTangoPacket(pDane, isLastPacket);
		} else
			return new TTangoPacket();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.com.galnolix.tango.packets.ITangoResult#isLastPacket()
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
