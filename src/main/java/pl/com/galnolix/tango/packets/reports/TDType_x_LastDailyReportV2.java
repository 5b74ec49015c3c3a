/*
 * Represents one record of the D-x last daily report, either a reset record or a daily totals
 * record, selected by constructor overload. It builds the same multirecords classes as the D-w
 * report, passing task letter x. getPacket delegates to the stored record. isLastPacket returns
 * the flag the caller gave, which is also forwarded to the record.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_xw_DailyReportV2_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_xw_DailyReportV2_Reset;

// Paczka: D-x - WYPOŁNIENIE RAPORTU DOBOWEGO OSTATNIEGO (CZĘŚĆ 1)
public class TDType_x_LastDailyReportV2 implements ITangoResult {
	/**
	 * Passed to each record constructor. It is the only thing that separates these packets from
	 * the D-w daily report.
	 */
	private String TYP_ZADANIA = "x";
	private final boolean isLastPacket;
	/**
	 * Set once in either constructor and used only by getPacket.
	 */
	private ITangoResult result;

	/* Reset */
	public TDType_x_LastDailyReportV2(int Numer_rejestracyjny, String Data_i_czas_rozpoczecia_rejestracji,
			String Data_i_czas_zakonczenia_rejestracji, int Typ_zakonczenia_rejestracji, int Sekwencyjny_numer_zera,
			boolean isLastPacket) throws ETangoDataProcessException {
		// The caller marks whether this record closes the report. The same flag is forwarded to
		// the reset record.
		this.isLastPacket = isLastPacket;
		result = new TDType_xw_DailyReportV2_Reset(TYP_ZADANIA, Numer_rejestracyjny,
				Data_i_czas_rozpoczecia_rejestracji, Data_i_czas_zakonczenia_rejestracji,
				Typ_zakonczenia_rejestracji, Sekwencyjny_numer_zera, isLastPacket);
	}

	/* Daily */
	public TDType_x_LastDailyReportV2(String Data, double Sprzedaz_zwolniona, double Sprzedaz_A, String Stawka_B,
			double Sprzedaz_totalB, int LZ_D, int Raporty_CLOSE_D, int Raporty_periodyczne_D, double Stawka_B_VAT_D,
			double Stawka_C_VAT_D, double Sprzedaz_mniej_niz_5_proc_D, double Kaucja_dla_opakowan_zwrotnych,
			boolean isLastPacket) throws ETangoDataProcessException {
		// Exceptions from the daily record's constructor propagate unchanged; no extra validation
		// happens here.
		this.isLastPacket = isLastPacket;
		result = new TDType_xw_DailyReportV2_Daily(TYP_ZADANIA, Data, Sprzedaz_zwolniona, Sprzedaz_A, Stawka_B,
				Sprzedaz_totalB, LZ_D, Raporty_CLOSE_D, Raporty_periodyczne_D, Stawka_B_VAT_D, Stawka_C_VAT_D,
				Sprzedaz_mniej_niz_5_proc_D, Kaucja_dla_opakowan_zwrotnych, isLastPacket);
	}

	/**
	 * Pure delegation: the packet format is defined by the stored record class.
	 */
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		return result.getPacket(type);
	}

	/**
	 * Answers from the flag given at construction.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
