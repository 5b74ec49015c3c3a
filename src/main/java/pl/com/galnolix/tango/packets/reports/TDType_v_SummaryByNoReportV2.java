/*
 * Builds the single D-v summary report packet, with the same twelve fields and layout as the D-u
 * packet but task letter v. Each field is assigned before the constructor renders the SERIAL_PORT
 * form and checks its length. Because of that order, getPacket never runs on unset fields.
 * getPacket produces either the fixed-width serial text or a semicolon list for FTP_MANAGER.
 * isLastPacket is always true.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

//Paczka: D-v - WYPOLNIENIE RAPORTÓW SUMARYCZNYCH OKRESOWYCH-CZĘŚĆ 1
public class TDType_v_SummaryByNoReportV2 implements ITangoResult {
	private final String packetPrefix = "D";
	private final String Typ_zadania = "v";
	public final String Bajt_zarezerwowany = "6";
	private final boolean isLastPacket = true;
	/**
	 * The padded format text is 375 characters long (3 + 140 + 140 + 20 + 20 + 4×5 + 1 + 1 + 10 +
	 * 20). Matching 381 therefore requires the packet wrapping to add exactly six characters.
	 */
	private final int packetLenght = 381;
		
	public final String Sprzedaz_w_stawkach;
	public final String Podatek_w_stawkach;
	public final double Sumaryczny_podatek;
	public final double Sumaryczna_sprzedaz;
	public final int Paragony_fiskalne;
	public final int Wydruki;
	public final int Zerowania_RAM;
	public final int Zerowania_bazy_kontrolnej;
	public final int Zerowania_pamieci_tow;
	public final int Zmiany_w_pamieci_tow;
	public final double Ilosc_paragonow_anulowanych;
	public final double Wartosc_paragonow_anulowanych;

	public TDType_v_SummaryByNoReportV2(String Sprzedaz_w_stawkach, String Podatek_w_stawkach,
			double Sumaryczny_podatek, double Sumaryczna_sprzedaz, int Paragony_fiskalne, int Wydruki,
			int Zerowania_RAM, int Zerowania_bazy_kontrolnej, int Zerowania_pamieci_tow, int Zmiany_w_pamieci_tow,
			double Ilosc_paragonow_anulowanych, double Wartosc_paragonow_anulowanych)
			throws ETangoDataProcessException {
		this.Sprzedaz_w_stawkach = Sprzedaz_w_stawkach;
		this.Podatek_w_stawkach = Podatek_w_stawkach;
		this.Sumaryczny_podatek = Sumaryczny_podatek;
		this.Sumaryczna_sprzedaz = Sumaryczna_sprzedaz;
		this.Paragony_fiskalne = Paragony_fiskalne;
		this.Wydruki = Wydruki;
		this.Zerowania_RAM = Zerowania_RAM;
		this.Zerowania_bazy_kontrolnej = Zerowania_bazy_kontrolnej;
		this.Zerowania_pamieci_tow = Zerowania_pamieci_tow;
		this.Zmiany_w_pamieci_tow = Zmiany_w_pamieci_tow;
		this.Ilosc_paragonow_anulowanych = Ilosc_paragonow_anulowanych;
		this.Wartosc_paragonow_anulowanych = Wartosc_paragonow_anulowanych;
		/* Walidacja */
		TTangoPacket packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		String packetString = packet.getPacketAsString();
		// Any field wider than its format slot makes the string longer than 381. For example,
		// 123456 receipts in a %5d slot gives six digits, and Zmiany_w_pamieci_tow = 12 in a %1d
		// slot gives two. The exception carries the offending string.
		if (packetString.length() != packetLenght) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
		}
	}

	/**
	 * Returns a freshly built packet per call. An unknown type yields an empty TTangoPacket
	 * instead of an exception.
	 */
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		TTangoPacket tangoPacket;
		if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// Doubles pass through %.0f, which keeps no decimals: a cancelled-receipt value of
			// 99.5 becomes 100, padded to 20 characters.
			String text = String.format("%s%s%1s%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d%10.0f%20.0f",
					packetPrefix, Typ_zadania, Bajt_zarezerwowany,
					Sprzedaz_w_stawkach, Podatek_w_stawkach,
					Sumaryczny_podatek, Sumaryczna_sprzedaz, 
					Paragony_fiskalne, Wydruki, Zerowania_RAM,
					Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow,
					Zmiany_w_pamieci_tow, Ilosc_paragonow_anulowanych, Wartosc_paragonow_anulowanych);
			tangoPacket = new TTangoPacket(TTangoTools.createPacket(text, true));
		} else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Same values as the serial form, but unpadded and semicolon-terminated, with no D
			// prefix. The constructor does not validate this form.
			String text = String.format("%s;%s;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;%.0f;%.0f;",
					Typ_zadania, Bajt_zarezerwowany,
					Sprzedaz_w_stawkach, Podatek_w_stawkach,
					Sumaryczny_podatek, Sumaryczna_sprzedaz, 
					Paragony_fiskalne, Wydruki, Zerowania_RAM,
					Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow,
					Zmiany_w_pamieci_tow, Ilosc_paragonow_anulowanych, Wartosc_paragonow_anulowanych);
			tangoPacket = new TTangoPacket(text, true);
		} else {
			tangoPacket = new TTangoPacket();
		}
		return tangoPacket;
	}
	
	/**
	 * Always true: this packet is the whole response.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
