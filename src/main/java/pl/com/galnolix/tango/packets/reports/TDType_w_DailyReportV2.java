/*
 * Represents one record of the D-w daily report, either a reset record or a daily totals record,
 * chosen by which constructor is called. Each constructor builds the matching multirecords object
 * with task letter w and keeps it. getPacket passes every call straight to that object.
 * isLastPacket answers from the caller's flag, which is also handed to the record.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_xw_DailyReportV2_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_xw_DailyReportV2_Reset;

//Paczka: D-w - WYPOŁNIENIE RAPORTÓW DOBOWYCH - CZĘŚĆ 1
public class TDType_w_DailyReportV2 implements ITangoResult {
	private String TYP_ZADANIA = "w";
	private final boolean isLastPacket;
	/**
	 * Assigned by whichever constructor runs. It is set whenever an instance exists, so getPacket
	 * can delegate without a null check.
	 */
	private ITangoResult result;

	/* Reset */
	public TDType_w_DailyReportV2(int Numer_rejestracyjny, String Data_i_czas_rozpoczecia_rejestracji,
			String Data_i_czas_zakonczenia_rejestracji, int Typ_zakonczenia_rejestracji, int Sekwencyjny_numer_zera,
			boolean isLastPacket) throws ETangoDataProcessException {
		// The caller decides whether this record ends the report, and the same flag is passed on
		// to the reset record.
		this.isLastPacket = isLastPacket;
		result = new TDType_xw_DailyReportV2_Reset(TYP_ZADANIA, Numer_rejestracyjny,
				Data_i_czas_rozpoczecia_rejestracji, Data_i_czas_zakonczenia_rejestracji,
				Typ_zakonczenia_rejestracji, Sekwencyjny_numer_zera, isLastPacket);
	}

	/* Daily */
	public TDType_w_DailyReportV2(String Data, double Sprzedaz_zwolniona, double Sprzedaz_A, String Stawka_B,
			double Sprzedaz_totalB, int LZ_D, int Raporty_CLOSE_D, int Raporty_periodyczne_D, double Stawka_B_VAT_D,
			double Stawka_C_VAT_D, double Sprzedaz_mniej_niz_5_proc_D, double Kaucja_dla_opakowan_zwrotnych,
			boolean isLastPacket) throws ETangoDataProcessException {
		// Any ETangoDataProcessException comes from the daily record's constructor; this class
		// does no checking of its own.
		this.isLastPacket = isLastPacket;
		result = new TDType_xw_DailyReportV2_Daily(TYP_ZADANIA, Data, Sprzedaz_zwolniona, Sprzedaz_A, Stawka_B,
				Sprzedaz_totalB, LZ_D, Raporty_CLOSE_D, Raporty_periodyczne_D, Stawka_B_VAT_D, Stawka_C_VAT_D,
				Sprzedaz_mniej_niz_5_proc_D, Kaucja_dla_opakowan_zwrotnych, isLastPacket);
	}

	/**
	 * Output depends entirely on the stored record, including how unknown types are handled.
	 */
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		return result.getPacket(type);
	}

	/**
	 * Returns the caller's flag, not a value asked of the stored record.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
