/*
 * Converts one record of Akcja, Numer_listy and Nazwa_listy between field values and a
 * TTangoPacket, either as a fixed-width serial frame headed "DH#00" or as a ';'-separated FTP line
 * headed "H#00". The value constructor and the serial branch of the packet constructor rebuild the
 * serial frame via getPacket. They throw unless its string has packetLenght characters. getPacket
 * reads the final fields, so each constructor calls it only after all are assigned.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_H_PLULists implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "H";
	private final String Podtyp_zadania = "#00";
	/**
	 * The formatted body is 28 characters: 5 for "DH#00", then widths 1, 2 and 20. This constant
	 * is the length of the whole packet string built from it.
	 */
	private final int packetLenght = 34;

	/**
	 * Akcja
	 */
	public final int Akcja;
	/**
	 *  Numer listy
	 */
	public final int Numer_listy;
	/**
	 * Nazwa listy
	 */
	public final String Nazwa_listy;
	private final boolean isLastPacket;

	/**
	 * Konstruktor.
	 * 
	 * @param akcja
	 *            Akcja
	 * @param numerListy
	 *            Numer listy
	 * @param nazwaListy
	 *            Nazwa listy
	 * @param isLastPacket
	 *            Informacja czy pakiet jest ostatni
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLULists(int akcja, int numerListy, String nazwaListy, boolean isLastPacket) throws ETangoDataProcessException {
		super();

		Akcja = akcja;
		Numer_listy = numerListy;
		Nazwa_listy = nazwaListy;
		this.isLastPacket = isLastPacket;

		// A Nazwa_listy longer than 20 characters or a Numer_listy above 99 widens the body. For
		// example, a 21-character name yields 35 and throws EXCEPTION_0E.
		String pDane = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (pDane.length() != packetLenght)
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, pDane);
	}

	/**
	 * Konstruktor pakietu w oparciu o pakiet (SERIAL_PORT lub FTP_MANAGER).
	 * 
	 * @param pPacket
	 *            Pakiet (TTangoPacket)
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLULists(TTangoPacket pPacket)
			throws ETangoDataProcessException {

		String pDane = pPacket.getPacketAsString();
		try {

			if (pPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Offsets sit one past the body positions from getPacket. Akcja is at 6 and
				// Numer_listy at 7-8, padded with a space by %2d, so it is trimmed before parsing.
				// Nazwa_listy is at 9-28.
				Akcja = TTangoTools.parseInt(pDane.substring(6, 7).trim(), -1);
				Numer_listy = TTangoTools.parseInt(pDane.substring(7, 9)
						.trim(), -1);
				Nazwa_listy = pDane.substring(9, 29).trim();
				isLastPacket = pPacket.isLastPacket();

				// Rebuilding the frame after parsing rejects an Akcja that is not a digit: -1
				// prints as two characters, the length becomes 35, and EXCEPTION_13 is thrown.
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString()
						.length() != packetLenght)
					throw new ETangoDataProcessException(
							EXCEPTION_TYPE.EXCEPTION_13, pDane);

			} else if (pPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

				// Limit -1 keeps the empty token after the final ';'. pTokens[0] is "H#00" and is
				// not checked.
				String[] pTokens = pDane.split(";", -1);
				Akcja = TTangoTools.parseInt(pTokens[1].trim(), -1);
				Numer_listy = TTangoTools.parseInt(pTokens[2].trim(), -1);
				Nazwa_listy = pTokens[3].trim();
				isLastPacket = pPacket.isLastPacket();

			} else
				throw new ETangoDataProcessException(
						EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Passed through so that EXCEPTION_13 is not rewrapped as EXCEPTION_0E by the generic
			// handler.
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
			pDane = String.format("%s%s%s%1d%2d%-20s", D, Typ_zadania,
					Podtyp_zadania, Akcja, Numer_listy, Nazwa_listy);
			return new TTangoPacket(TTangoTools.createPacket(pDane,
					isLastPacket));

		} else if (pFilter == TANGO_TYPE.FTP_MANAGER) {
			pDane = String.format("%s%s;%d;%d;%s;", Typ_zadania,
					Podtyp_zadania, Akcja, Numer_listy, Nazwa_listy);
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
