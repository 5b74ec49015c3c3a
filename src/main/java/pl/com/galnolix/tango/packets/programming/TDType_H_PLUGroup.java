/*
 * Converts one record of Akcja, Numer_dzialu, Nazwa, Cena, Stawka_PTU, Flagi and HALO between
 * field values and a TTangoPacket. The serial frame is fixed-width, starts with "DH" and carries
 * no subtype; the FTP line is ';'-separated and starts with "H". The value constructor and the
 * serial branch of the packet constructor re-encode the serial frame with getPacket and throw when
 * its string length differs from packetLenght. The FTP branch does not check widths. getPacket
 * reads the final fields, so each constructor calls it only after all are set.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_H_PLUGroup implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "H";
	/**
	 * The body from getPacket is 40 characters: "D" and "H", then widths 1, 2, 18, 10, 1, 4 and 2.
	 * This constant is the length of the packet string built around that body.
	 */
	private final int packetLenght = 46;

	/**
	 * Akcja
	 */
	public final int Akcja;
	/**
	 * Numer działu
	 */
	public final int Numer_dzialu;
	/**
	 * Nazwa
	 */
	public final String Nazwa;
	/**
	 * Cena
	 */
	public final String Cena;
	/**
	 * Stawka PTU
	 */
	public final String Stawka_PTU;
	/**
	 * Flagi
	 */
	public final String Flagi;
	/**
	 * HALO
	 */
	public final int HALO;
	private final boolean isLastPacket;

	/**
	 * Konstruktor
	 * 
	 * @param akcja
	 *            Akcja
	 * @param numerDzialu
	 *            Numer działu
	 * @param nazwa
	 *            Nazwa
	 * @param cena
	 *            Cena
	 * @param stawkaPTU
	 *            Stawka PTU
	 * @param flagi
	 *            Flagi
	 * @param halo
	 *            HALO
	 * @param isLastPacket
	 *            Informacja czy pakiet jest ostatni
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLUGroup(int akcja, int numerDzialu, String nazwa,
			String cena, String stawkaPTU, String flagi, int halo,
			boolean isLastPacket) throws ETangoDataProcessException {
		super();

		Akcja = akcja;
		Numer_dzialu = numerDzialu;
		Nazwa = nazwa;
		Cena = cena;
		Stawka_PTU = stawkaPTU;
		Flagi = flagi;
		HALO = halo;
		this.isLastPacket = isLastPacket;

		// Cena, Stawka_PTU and Flagi are plain Strings bounded only by the format widths. An
		// 11-character Cena makes the string 47 characters long and throws EXCEPTION_0E.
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
	public TDType_H_PLUGroup(TTangoPacket pPacket)
			throws ETangoDataProcessException {

		String pDane = pPacket.getPacketAsString();
		try {

			if (pPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {

				// Offsets are one past the body positions from getPacket: Akcja is at 3,
				// Numer_dzialu at 4-5, Nazwa at 6-23, Cena at 24-33, Stawka_PTU at 34, Flagi at
				// 35-38 and HALO at 39-40.
				Akcja = TTangoTools.parseInt(pDane.substring(3, 4).trim(), -1);
				Numer_dzialu = TTangoTools.parseInt(pDane.substring(4, 6)
						.trim(), -1);
				Nazwa = pDane.substring(6, 24).trim();
				Cena = pDane.substring(24, 34).trim();
				Stawka_PTU = pDane.substring(34, 35).trim();
				Flagi = pDane.substring(35, 39).trim();
				HALO = TTangoTools.parseInt(pDane.substring(39, 41).trim(), -1);
				isLastPacket = pPacket.isLastPacket();

				// Trimmed values are padded back by the same format, so only real width changes
				// alter the length. A -1 keeps width 2 under %02d for Numer_dzialu or HALO, but
				// under %1d an Akcja of -1 adds a character and throws EXCEPTION_13.
				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString()
						.length() != packetLenght)
					throw new ETangoDataProcessException(
							EXCEPTION_TYPE.EXCEPTION_13, pDane);

			} else if (pPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

				// This split has no limit, so trailing empty tokens are dropped, and pTokens[0] is
				// "H". If a line has fewer than eight tokens, the resulting
				// ArrayIndexOutOfBoundsException is caught below and rethrown as EXCEPTION_0E.
				String[] pTokens = pDane.split(";");
				Akcja = TTangoTools.parseInt(pTokens[1].trim(), -1);
				Numer_dzialu = TTangoTools.parseInt(pTokens[2].trim(), -1);
				Nazwa = pTokens[3].trim();
				Cena = pTokens[4].trim();
				Stawka_PTU = pTokens[5].trim();
				Flagi = pTokens[6].trim();
				HALO = TTangoTools.parseInt(pTokens[7].trim(), -1);
				isLastPacket = pPacket.isLastPacket();

			} else
				throw new ETangoDataProcessException(
						EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			// Kept separate so the generic handler does not rewrap EXCEPTION_13 from the length
			// check as EXCEPTION_0E.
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
			// %02d zero-pads Numer_dzialu and HALO, so 5 becomes "05". %-18s left-aligns Nazwa,
			// %10s right-aligns Cena, and a null String prints as "null".
			pDane = String.format("%s%s%1d%02d%-18s%10s%1s%4s%02d",
					D, Typ_zadania, Akcja, Numer_dzialu, Nazwa, Cena,
					Stawka_PTU, Flagi, HALO);
			return new TTangoPacket(TTangoTools.createPacket(pDane,
					isLastPacket));
		} else if (pFilter == TANGO_TYPE.FTP_MANAGER) {
			pDane = String.format("%s;%d;%d;%s;%s;%s;%s;%d;",
					Typ_zadania, Akcja, Numer_dzialu, Nazwa, Cena,
					Stawka_PTU, Flagi, HALO);
			// No length check applies here, so values wider than the serial fields pass through
			// unchanged.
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
