package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Raport kasjera (pakiet typu n).
 *
 */
public class TDType_n_CashierReportEx
        implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "n";
    /**
     * 430 is 424 data characters plus 6 for framing. 424 = 2 + 1 + 1 + 18×20 + 5×10 + 10, which
     * assumes a one-character cashier number and a one-character sign.
     */
    private final int packetLenght = 430;

	/**
	 * Numer kasjera.
	 */
	public final String Numer_kasjera;
	/**
	 * Znak wartości gotówki
	 */
	public final String Znak_wartosci_gotowki;
	/**
	 * Gotówka - 20 znaków bez części ułamkowej.
	 *
	 */
	public final double Gotowka;
	/**
	 * Czeki - format jak Gotówka.
	 *
	 */
	public final double Czeki;
	/**
	 * Karty kredytowe - format jak Gotówka.
	 *
	 */
	public final double Karty_kredytowe;
	/**
	 * Kredyt - format jak Gotówka.
	 *
	 */
	public final double Kredyt;
	/**
	 * Talony - format jak Gotówka.
	 *
	 */
	public final double Talony;
	/**
	 * Zwroty - format jak Gotówka.
	 *
	 */
	public final double Zwroty;
	/**
	 * Wpłaty - format jak Gotówka.
	 *
	 */
	public final double Wplaty;
	/**
	 * Wypłaty - format jak Gotówka.
	 *
	 */
	public final double Wyplaty;
	/**
	 * Storno - format jak Gotówka.
	 *
	 */
	public final double Storno;
	/**
	 * Rabaty - format jak Gotówka.
	 *
	 */
	public final double Rabaty;
	/**
	 * Narzuty - format jak Gotówka.
	 *
	 */
	public final double Narzuty;
	/**
	 * Anulowane paragony - 10 znaków wyrównanych do lewej.
	 *
	 */
	public final double Paragony_anulowane;
	/**
	 * Ilość operacji storno - 10 znaków wyrównanych do lewej.
	 *
	 */
	public final double Storno_ilosc;
	/**
	 * Rabaty1 - 10 znaków wyrównanych do lewej.
	 *
	 */
	public final double Rabaty1;

	public final double Rabaty2;

	public final double Rabaty3;

	public final double Rabaty4;

	public final double Paragony_anulowane_wartosc;
	/**
	 * Ilość - 10 znaków wyrównanych do lewej.
	 *
	 */
	public final double Ilosc;
	/**
	 * Stan kasy 1 - format jak Gotówka.
	 *
	 */
	public final double Stan1;
	/**
	 * Stan kasy 2 - format jak Gotówka.
	 *
	 */
	public final double Stan2;
	/**
	 * Wpłaty euro - format jak Gotówka.
	 *
	 */
	public final double Wplaty_EUR;
	/**
	 * Wypłaty euro - format jak Gotówka.
	 *
	 */
	public final double Wyplaty_EUR;
	/**
	 * Zarezerwowane - 10 spacji.
	 *
	 */
	public final String Zarezerwowane;

	/**
	 * Set only in the constructor.
	 */
	private final boolean isLastPacket;

	/**
	 * Zapis przez podanie parametrów.
	 *
	 * @param numerKasjera numer kasjera
	 * @param znakWartosciGotowki znak wartości gotówki
	 * @param gotowka gotówka
	 * @param czeki czeki
	 * @param kartyKredytowe karty kredytowe
	 * @param kredyt kredyt
	 * @param talony talony
	 * @param zwroty zwroty
	 * @param wplaty wpłaty
	 * @param wyplaty wypłaty
	 * @param storno storno
	 * @param rabaty rabaty
	 * @param narzuty narzuty
	 * @param paragonyAnulowane anulowane paragony
	 * @param stornoIlosc ilość operacji storno
	 * @param rabaty1 rabaty 1
	 * @param rabaty2 rabaty 2
	 * @param rabaty3 rabaty 3
	 * @param rabaty4 rabaty 4
	 * @param paragonyAnulowaneWartosc wartość anulowanych paragonów
	 * @param ilosc ilość
	 * @param stan1 stan kasy 1
	 * @param stan2 stan kasy 2
	 * @param wplatyEUR wpłaty euro
	 * @param wyplatyEUR wypłaty euro
	 * @param isLastPacket czy to ostatni pakiet
	 * @throws ETangoDataProcessException gdy pakiet dla portu szeregowego nie ma
	 * oczekiwanej długości
	 */
	public TDType_n_CashierReportEx(
	        String numerKasjera,
	        String znakWartosciGotowki,
	        double gotowka,
	        double czeki,
	        double kartyKredytowe,
	        double kredyt,
	        double talony,
	        double zwroty,
	        double wplaty,
	        double wyplaty,
	        double storno,
	        double rabaty,
	        double narzuty,
	        double paragonyAnulowane,
	        double stornoIlosc,
	        double rabaty1,
	        double rabaty2,
	        double rabaty3,
	        double rabaty4,
	        double paragonyAnulowaneWartosc,
	        double ilosc,
	        double stan1,
	        double stan2,
	        double wplatyEUR,
	        double wyplatyEUR,
	        boolean isLastPacket)
	        throws ETangoDataProcessException {
		Numer_kasjera = numerKasjera;
		Znak_wartosci_gotowki = znakWartosciGotowki;
		Gotowka = gotowka;
		Czeki = czeki;
		Karty_kredytowe = kartyKredytowe;
		Kredyt = kredyt;
		Talony = talony;
		Zwroty = zwroty;
		Wplaty = wplaty;
		Wyplaty = wyplaty;
		Storno = storno;
		Rabaty = rabaty;
		Narzuty = narzuty;
		Paragony_anulowane = paragonyAnulowane;
		Storno_ilosc = stornoIlosc;
		Rabaty1 = rabaty1;
		Rabaty2 = rabaty2;
		Rabaty3 = rabaty3;
		Rabaty4 = rabaty4;
		Paragony_anulowane_wartosc = paragonyAnulowaneWartosc;
		Ilosc = ilosc;
		Stan1 = stan1;
		Stan2 = stan2;
		Wplaty_EUR = wplatyEUR;
		Wyplaty_EUR = wyplatyEUR;
		// In the serial packet this becomes 10 spaces through %10s. In the FTP packet it is an
		// empty field, ";;".
		Zarezerwowane = "";

		this.isLastPacket = isLastPacket;

		// The cashier number has width 1, so "12" gives 431 characters and throws. The sign has no
		// width at all and must be exactly 1 character; an empty sign gives 429. Any value wider
		// than its field also throws, and a minus sign counts toward the width.
		final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
        }

	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// The argument order is the wire order. Cancelled receipts, storno count, Rabaty1,
			// Rabaty2 and Ilosc are left-aligned in 10 characters; every other amount is
			// right-aligned in 20.
			final String data = String.format(
			        "%s%s%1s%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f%-10.0f%-10.0f%-10.0f%20.0f%20.0f%20.0f%-10.0f%20.0f%20.0f%20.0f%20.0f%10s",
			        D,
			        Typ_zadania,
			        Numer_kasjera,
			        Znak_wartosci_gotowki,
			        Gotowka,
			        Czeki,
			        Karty_kredytowe,
			        Kredyt,
			        Talony,
			        Zwroty,
			        Wplaty,
			        Wyplaty,
			        Storno,
			        Rabaty,
			        Narzuty,
			        Paragony_anulowane,
			        Storno_ilosc,
			        Rabaty1,
			        Rabaty2,
			        Rabaty3,
			        Rabaty4,
			        Paragony_anulowane_wartosc,
			        Ilosc,
			        Stan1,
			        Stan2,
			        Wplaty_EUR,
			        Wyplaty_EUR,
			        Zarezerwowane);

			return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
		} else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Same field order as the serial form, but without the "D" prefix or widths. Each
			// field ends with ';'.
			final String data = String.format(
			        "%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;",
			        Typ_zadania,
			        Numer_kasjera,
			        Znak_wartosci_gotowki,
			        Gotowka,
			        Czeki,
			        Karty_kredytowe,
			        Kredyt,
			        Talony,
			        Zwroty,
			        Wplaty,
			        Wyplaty,
			        Storno,
			        Rabaty,
			        Narzuty,
			        Paragony_anulowane,
			        Storno_ilosc,
			        Rabaty1,
			        Rabaty2,
			        Rabaty3,
			        Rabaty4,
			        Paragony_anulowane_wartosc,
			        Ilosc,
			        Stan1,
			        Stan2,
			        Wplaty_EUR,
			        Wyplaty_EUR,
			        Zarezerwowane);
			return new TTangoPacket(data, isLastPacket);
		}
		// Any other transport type gets an empty packet.
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return this.isLastPacket;
	}

}
