/*
 * Represents one record of the D-y period report, with the record kind chosen by constructor
 * overload: reset, currency change, currency change declaration, daily totals, tax rate change or
 * subtotal. Each constructor creates the matching multirecords object with task letter y and
 * stores it. getPacket delegates to that object. Unlike the daily reports, the caller supplies no
 * last-packet flag: only the subtotal constructor sets it to true, so the subtotal record alone
 * marks the end of the report.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChange;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChangeDeclaration;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Reset;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_TaxChange;

// Paczka: D-y - WYPOŁNIENIE RAPORTU OKRESOWEGO
public class TDType_y_PeriodByDateReportV2 implements ITangoResult {
	/**
	 * Passed as task letter to every record constructor.
	 */
	private String TYP_ZADANIA = "y";
	private final boolean isLastPacket;
	/**
	 * Holds the one record built by the constructor that ran; getPacket forwards to it.
	 */
	private ITangoResult result;

	/* Reset */
	public TDType_y_PeriodByDateReportV2(int Numer_rejestracyjny, String Data_i_czas_rozpoczecia_rejestracji,
			String Data_i_czas_zakonczenia_rejestracji, int Typ_zakonczenia_rejestracji, int Sekwencyjny_numer_zera)
			throws ETangoDataProcessException {
		// A reset record never ends the report.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_Reset(TYP_ZADANIA, Numer_rejestracyjny,
				Data_i_czas_rozpoczecia_rejestracji, Data_i_czas_zakonczenia_rejestracji,
				Typ_zakonczenia_rejestracji, Sekwencyjny_numer_zera);
	}

	/* CurrencyChange */
	public TDType_y_PeriodByDateReportV2(int Numer_rejestracyjny, String Stawka, String Nazwa_waluty,
			String Stawka_1unit_currency, double Sprzedaz_w_tej_walucie) throws ETangoDataProcessException {
		// Told apart from the declaration overload by its leading int argument.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_CurrencyChange(TYP_ZADANIA, Numer_rejestracyjny, Stawka, Nazwa_waluty,
				Stawka_1unit_currency, Sprzedaz_w_tej_walucie);
	}

	/* CurrencyChangeDeclaration */
	public TDType_y_PeriodByDateReportV2(String Stawka, String Nazwa_waluty, double Deklarowany_kurs_1unit_currency,
			String Dolaczony_dokument) throws ETangoDataProcessException {
		// Selected by the (String, String, double, String) signature.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(TYP_ZADANIA, Stawka, Nazwa_waluty,
				Deklarowany_kurs_1unit_currency, Dolaczony_dokument);
	}

	/* Daily */
	public TDType_y_PeriodByDateReportV2(String Data, double Sprzedaz_zwolniona, double Sprzedaz_A, String Stawka_B,
			double Sprzedaz_totalB, int LZ_D, int Raporty_CLOSE_D, int Raporty_periodyczne_D, double Stawka_B_VAT_D,
			double Stawka_C_VAT_D, double Sprzedaz_mniej_niz_5_proc_D, double Kaucja_dla_opakowan_zwrotnych)
			throws ETangoDataProcessException {
		// Daily totals record; not last, so more records are expected after it.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_Daily(TYP_ZADANIA, Data, Sprzedaz_zwolniona, Sprzedaz_A, Stawka_B,
				Sprzedaz_totalB, LZ_D, Raporty_CLOSE_D, Raporty_periodyczne_D, Stawka_B_VAT_D, Stawka_C_VAT_D,
				Sprzedaz_mniej_niz_5_proc_D, Kaucja_dla_opakowan_zwrotnych);
	}

	/* TaxChange */
	public TDType_y_PeriodByDateReportV2(String Stawki_przed_zmianami, String Stawki_po_zmianach)
			throws ETangoDataProcessException {
		// Any call with exactly two String arguments resolves here, to a tax rate change record.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_TaxChange(TYP_ZADANIA, Stawki_przed_zmianami, Stawki_po_zmianach);
	}

	/* Subtotal */
	public TDType_y_PeriodByDateReportV2(String Sprzedaz_w_stawkach, String Podatek_w_stawkach,
			double Sumaryczny_podatek, double Sumaryczna_sprzedaz, int Paragony_fiskalne, int Wydruki,
			int Zerowania_RAM, int Zerowania_bazy_kontrolnej, int Zerowania_pamieci_tow, int Zmiany_w_pamieci_tow,
			double Ilosc_paragonow_anulowanych, double Wartosc_paragonow_anulowanych)
			throws ETangoDataProcessException {
		// The only constructor that sets the flag to true, so the subtotal is the record that
		// closes a D-y report.
		this.isLastPacket = true;
		result = new TDType_yz_PeriodReportV2_Subtotal(TYP_ZADANIA, Sprzedaz_w_stawkach, Podatek_w_stawkach,
				Sumaryczny_podatek, Sumaryczna_sprzedaz, Paragony_fiskalne, Wydruki, Zerowania_RAM,
				Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow, Zmiany_w_pamieci_tow, Ilosc_paragonow_anulowanych,
				Wartosc_paragonow_anulowanych);
	}

	/**
	 * Pure delegation to the record chosen at construction.
	 */
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		return result.getPacket(type);
	}

	/**
	 * False for every record kind except subtotal.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
