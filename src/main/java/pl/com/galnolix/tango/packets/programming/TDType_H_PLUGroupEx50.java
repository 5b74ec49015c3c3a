package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Extended record with subtype "#50". It carries the same fields as TDType_H_PLUGroup plus minimum
 * buyer age and option flags.
 */
public class TDType_H_PLUGroupEx50 implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "H";
	private final String Podtyp_zadania = "#50";
	/**
	 * 5+1+2+40+10+1+4+2+2+4 = 71 formatted characters, plus the 6 added by createPacket.
	 */
	private final int packetLenght = 77;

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
	/**
	 * Minimalny wiek kupującego
	 */
	public final int Minimalny_wiek_kupujacego;
	/**
	 * Flagi opcji
	 */
	public final String Flagi_opcji;
	private final boolean isLastPacket;

	
	/**
	 * Konstruktor.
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
	 * @param minimalnyWiekKupujacego
	 *            Minimalny wiek kupującego
	 * @param flagiOpcji
	 *            Flagi opcji
	 * @param isLastPacket
	 *            Informacja czy pakiet jest ostatni
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLUGroupEx50(int akcja, int numerDzialu, String nazwa,
			String cena, String stawkaPTU, String flagi, int halo,
			int minimalnyWiekKupujacego, String flagiOpcji, boolean isLastPacket) throws ETangoDataProcessException {
		super();

		Akcja = akcja;
		Numer_dzialu = numerDzialu;
		Nazwa = nazwa;
		Cena = cena;
		Stawka_PTU = stawkaPTU;
		Flagi = flagi;
		HALO = halo;
		Minimalny_wiek_kupujacego = minimalnyWiekKupujacego;
		Flagi_opcji = flagiOpcji;
		this.isLastPacket = isLastPacket;

		// This check must run after every field is set. A Nazwa over 40 characters, a Cena over
		// 10, Akcja outside 0..9, or Numer_dzialu, HALO or the minimum age outside -9..99 change
		// the length and fail here.
		String pDane = getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (pDane.length() != packetLenght)
			throw new ETangoDataProcessException(
					EXCEPTION_TYPE.EXCEPTION_0E, pDane);
	}

	/**
	 * Konstruktor pakietu w oparciu o pakiet SERIAL_PORT lub FTP_MANAGER.
	 * 
	 * @param pPacket
	 *            Pakiet (TTangoPacket)
	 * @throws ETangoDataProcessException
	 */
	public TDType_H_PLUGroupEx50(TTangoPacket pPacket)
			throws ETangoDataProcessException {

		String pDane = pPacket.getPacketAsString();
		try {

			if (pPacket.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Offsets are one past the formatted positions. Akcja is written at index 5 but
				// read at index 6.
				Akcja = TTangoTools.parseInt(pDane.substring(6, 7).trim(), -1);
				Numer_dzialu = TTangoTools.parseInt(pDane.substring(7, 9)
						.trim(), -1);
				// Nazwa takes 40 characters here, so Cena starts at 9+40 = 49. Every later offset
				// depends on that width.
				Nazwa = pDane.substring(9, 49).trim();
				Cena = pDane.substring(49, 59).trim();
				Stawka_PTU = pDane.substring(59, 60).trim();
				Flagi = pDane.substring(60, 64).trim();
				HALO = TTangoTools
						.parseInt(pDane.substring(64, 66).trim(), -1);
				// The two-digit age is zero-padded on output, so 18 travels as "18" and 5 as "05".
				Minimalny_wiek_kupujacego = TTangoTools.parseInt(pDane
						.substring(66, 68).trim(), -1);
				Flagi_opcji = pDane.substring(68, 72).trim();
				isLastPacket = pPacket.isLastPacket();

				if (getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString()
						.length() != packetLenght)
					throw new ETangoDataProcessException(
							EXCEPTION_TYPE.EXCEPTION_13, pDane);

			} else if (pPacket.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

				// Token 0 holds "H" with the subtype, and tokens 1..9 follow the format order. A ';' in any
				// text field shifts the later tokens.
				String[] pTokens = pDane.split(";", -1);
				Akcja = TTangoTools.parseInt(pTokens[1].trim(), -1);
				Numer_dzialu = TTangoTools.parseInt(pTokens[2].trim(), -1);
				Nazwa = pTokens[3].trim();
				Cena = pTokens[4].trim();
				Stawka_PTU = pTokens[5].trim();
				Flagi = pTokens[6].trim();
				HALO = TTangoTools.parseInt(pTokens[7].trim(), -1);
				Minimalny_wiek_kupujacego = TTangoTools.parseInt(pTokens[8]
						.trim(), -1);
				Flagi_opcji = pTokens[9].trim();
				isLastPacket = pPacket.isLastPacket();

			} else
				throw new ETangoDataProcessException(
						EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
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
			pDane = String.format("%s%s%s%1d%02d%-40s%10s%1s%4s%02d%02d%4s",
					D, Typ_zadania, Podtyp_zadania, Akcja, Numer_dzialu, Nazwa,
					Cena, Stawka_PTU, Flagi, HALO, Minimalny_wiek_kupujacego,
					Flagi_opcji);
			return new TTangoPacket(TTangoTools.createPacket(pDane,
					isLastPacket));

		} else if (pFilter == TANGO_TYPE.FTP_MANAGER) {
			// This FTP line has no trailing ';', and token 0 carries the subtype.
			pDane = String.format(
					"%s%s;%d;%d;%s;%s;%s;%s;%d;%d;%s",
					Typ_zadania, Podtyp_zadania, Akcja, Numer_dzialu, Nazwa, Cena,
					Stawka_PTU, Flagi, HALO, Minimalny_wiek_kupujacego,
					Flagi_opcji);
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
