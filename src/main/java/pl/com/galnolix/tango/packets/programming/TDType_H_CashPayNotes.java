/*
 * Converts one record of Akcja, Numer_opisu, Tytul_opisu and Opis between field values and a
 * TTangoPacket, either as a fixed-width serial frame headed "DH#02" or as a ';'-separated FTP line
 * headed "H#02". The value constructor and the serial branch of the packet constructor rebuild the
 * serial frame through getPacket. They throw unless its string is exactly packetLenght characters
 * long, so every field must fit its width. getPacket reads the final fields, so it is called only
 * after all of them are assigned.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_H_CashPayNotes implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "H";
	private final String Podtyp_zadania = "#02";
	/**
	 * The body that getPacket formats is 68 characters: 5 for "DH#02", then widths 1, 2, 20 and
	 * 40. This constant is the length of the whole packet string built from that body.
	 */
	private final int packetLenght = 74;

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
	public TDType_H_CashPayNotes(int akcja, int numerOpisu, String tytulOpisu,
			String opis, boolean isLastPacket) throws ETangoDataProcessException {
		super();
		Akcja = akcja;
		Numer_opisu = numerOpisu;
		Tytul_opisu = tytulOpisu;
		Opis = opis;
		this.isLastPacket = isLastPacket;

		// Format widths are minimums, not limits. A Numer_opisu of 100 prints three digits and an
		// Akcja of -1 prints two, and either mismatch throws EXCEPTION_0E.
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
	public TDType_H_CashPayNotes(TTangoPacket pPacket)
			throws ETangoDataProcessException {

		String pDane = pPacket.getPacketAsString();
		try {

			if (pPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Offsets sit one past the body positions from getPacket: Akcja is at 6 and Opis
				// at 29-68. Trim removes the padding that %20s and %40s added.
				Akcja = TTangoTools.parseInt(pDane.substring(6, 7).trim(), -1);
				Numer_opisu = TTangoTools.parseInt(pDane.substring(7, 9).trim(),
						-1);
				Tytul_opisu = pDane.substring(9, 29).trim();
				Opis = pDane.substring(29, 69).trim();
				isLastPacket = pPacket.isLastPacket();

				// Re-encoding the parsed values rejects a non-numeric Akcja: -1 prints as two
				// characters and makes the length 75.
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(
							EXCEPTION_TYPE.EXCEPTION_13, pDane);

			} else if (pPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

				// Limit -1 keeps the empty token after the final ';', and tab[0] holds "H#02". A
				// ';' inside the title moves Opis to a later token, and a short line is rewrapped
				// below as EXCEPTION_0E.
				String[] tab = pDane.split(";", -1);
				Akcja = TTangoTools.parseInt(tab[1].trim(), -1);
				Numer_opisu = TTangoTools.parseInt(tab[2].trim(), -1);
				Tytul_opisu = tab[3].trim();
				Opis = tab[4].trim();
				isLastPacket = pPacket.isLastPacket();
			} else
				throw new ETangoDataProcessException(
						EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Rethrown as is so that the generic handler does not turn EXCEPTION_13 into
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
			pDane = String.format("%s%s%s%1d%2d%20s%40s", D, Typ_zadania,
					Podtyp_zadania, Akcja, Numer_opisu, Tytul_opisu, Opis);
			return new TTangoPacket(
					TTangoTools.createPacket(pDane, isLastPacket));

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
