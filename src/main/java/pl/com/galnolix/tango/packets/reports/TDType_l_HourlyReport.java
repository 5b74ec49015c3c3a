package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Godzinowy raport sprzedaży (pakiet typu l).
 *
 */
public class TDType_l_HourlyReport
        implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "l";
	/**
	 * Expected length of the serial packet after createPacket. The formatted data is 45 characters
	 * (1+1+2+10+10+10+1+10) when the hour has 2 characters and the sign has 1, which leaves 6 for
	 * the framing.
	 */
	private final int packetLenght = 51;

	/**
	 * Godzina - co najmniej dwa znaki.
	 */
	public final String Godzina;
	/**
	 * Wartość sprzedaży - 10 znaków bez części ułamkowej.
	 */
	public final double Sprzedaz_PLU;
	/**
	 * Ilość paragonów - 10 znaków bez części ułamkowej.
	 */
	public final double Ilosc_paragonow;
	/**
	 * Ilość PLU - 10 znaków bez części ułamkowej.
	 */
	public final double Ilosc_PLU;
	/**
	 * Znak bilansu.
	 */
	public final String Znak_bilansu;
	/**
	 * Bilans opakowań - 10 znaków bez części ułamkowej.
	 */
	public final double Bilans_opakowan;

	private final boolean isLastPacket;

	/**
	 * @param hour godzina
	 * @param sum wartość sprzedaży
	 * @param sellReceipt liczba paragonów
	 * @param sellPLU liczba sprzedanych PLU
	 * @param oct znak bilansu
	 * @param sellPKG bilans opakowań
	 * @param isLastPacket czy to ostatni pakiet
	 * @throws ETangoDataProcessException gdy pakiet dla portu szeregowego nie ma
	 * oczekiwanej długości
	 */
	public TDType_l_HourlyReport(

	        String hour,
	        double sum,
	        double sellReceipt,
	        double sellPLU,
	        String oct,
	        double sellPKG,
	        boolean isLastPacket)
	        throws ETangoDataProcessException {

		Godzina = hour;
		Sprzedaz_PLU = sum;
		Ilosc_paragonow = sellReceipt;
		Ilosc_PLU = sellPLU;
		Znak_bilansu = oct;
		Bilans_opakowan = sellPKG;
		this.isLastPacket = isLastPacket;

		// All fields must be assigned before this call because the check formats them. Widths are
		// only minimums, so the packet gets longer and this throws if the hour is longer than 2
		// characters, the sign is longer than 1, a string is null (formatted as "null"), or a
		// value needs more than 10 characters. Only the serial form is checked.
		final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
        }

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE type) {
		if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %.0f rounds half up, so 12.5 becomes "13". Shorter values are right-aligned with
			// spaces, and a one-character hour such as "9" becomes " 9".
			final String data = String.format("%s%s%2s%10.0f%10.0f%10.0f%1s%10.0f",
			        D,
			        Typ_zadania,
			        Godzina,
			        Sprzedaz_PLU,
			        Ilosc_paragonow,
			        Ilosc_PLU,
			        Znak_bilansu,
			        Bilans_opakowan);
			return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
		} else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// The FTP form has no "D" prefix and no fixed widths. Each field is followed by ';'.
			final String data = String.format("%s;%s;%.0f;%.0f;%.0f;%s;%.0f;",
			        Typ_zadania,
			        Godzina,
			        Sprzedaz_PLU,
			        Ilosc_paragonow,
			        Ilosc_PLU,
			        Znak_bilansu,
			        Bilans_opakowan);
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
