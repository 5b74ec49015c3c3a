/*
 * Extended variant of the D-y period report. One object holds one record, chosen by constructor
 * overload. Besides the reset, currency, currency declaration and subtotal records, it offers
 * extended daily, tax change and electronic copy records (open, close and event). Each constructor
 * builds the matching multirecords object with task letter y, and getPacket delegates to it. Only
 * the subtotal constructor sets isLastPacket to true. Because constructors differ only by
 * parameter types, adding a record kind needs a signature unused by all the others.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CloseECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChange;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChangeDeclaration;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_DailyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_EventECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_OpenECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Reset;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_TaxChangeEx00;

// Paczka: D-y - WYPOŁNIENIE RAPORTU OKRESOWEGO EXTENDED
public class TDType_y_PeriodByDateReportV2Ex00 implements ITangoResult {
	/**
	 * Same task letter as the non-extended period report, so both classes emit y records.
	 */
	private String TYP_ZADANIA = "y";
	private final boolean isLastPacket;
	/**
	 * The single record built at construction; every getPacket call goes to it.
	 */
	private ITangoResult result;

	/* Reset */
	public TDType_y_PeriodByDateReportV2Ex00(int Numer_rejestracyjny, String Data_i_czas_rozpoczecia_rejestracji,
			String Data_i_czas_zakonczenia_rejestracji, int Typ_zakonczenia_rejestracji, int Sekwencyjny_numer_zera)
			throws ETangoDataProcessException {
		// Reset records are never last.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_Reset(TYP_ZADANIA, Numer_rejestracyjny,
				Data_i_czas_rozpoczecia_rejestracji, Data_i_czas_zakonczenia_rejestracji,
				Typ_zakonczenia_rejestracji, Sekwencyjny_numer_zera);
	}

	/* CurrencyChange */
	public TDType_y_PeriodByDateReportV2Ex00(int Numer_rejestracyjny, String Stawka, String Nazwa_waluty,
			String Stawka_1unit_currency, double Sprzedaz_w_tej_walucie) throws ETangoDataProcessException {
		// Currency change record, selected by an int followed by three Strings and a double.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_CurrencyChange(TYP_ZADANIA, Numer_rejestracyjny, Stawka, Nazwa_waluty,
				Stawka_1unit_currency, Sprzedaz_w_tej_walucie);
	}

	/* CurrencyChangeDeclaration */
	public TDType_y_PeriodByDateReportV2Ex00(String Stawka, String Nazwa_waluty, double Deklarowany_kurs_1unit_currency,
			String Dolaczony_dokument) throws ETangoDataProcessException {
		// Chosen by the (String, String, double, String) signature; not the last record.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(TYP_ZADANIA, Stawka, Nazwa_waluty,
				Deklarowany_kurs_1unit_currency, Dolaczony_dokument);
	}

	/* DailyEx00 */
	public TDType_y_PeriodByDateReportV2Ex00(String Data, String Czas, double Sprzedaz_zwolniona, double Sprzedaz_A,
			String Stawka_B, double Sprzedaz_totalB, int Liczba_AC_D, int Raporty_CLOSE_D, int Raporty_periodyczne_D,
			double Stawka_B_VAT_D, double Stawka_C_VAT_D, double Stawka_D_VAT_D, double Stawka_E_VAT_D,
			double Stawka_F_VAT_D, double Stawka_G_VAT_D, double Stawka_H_VAT_D, double Sprzedaz_podliczona_D,
			double Sprzedaz_brutto_D, double Opakowania_zwrotne_D, double Stawka_D_VAT_D2, double Raba_procentowa_D,
			double Raba_kwotowa_D, String Numer_NIP) throws ETangoDataProcessException {
		// The extended daily record takes a time string and more rates and amounts than the plain
		// daily record. Arguments pass through in the same order.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_DailyEx00(TYP_ZADANIA, Data, Czas, Sprzedaz_zwolniona, Sprzedaz_A,
				Stawka_B, Sprzedaz_totalB, Liczba_AC_D, Raporty_CLOSE_D, Raporty_periodyczne_D, Stawka_B_VAT_D,
				Stawka_C_VAT_D, Stawka_D_VAT_D, Stawka_E_VAT_D, Stawka_F_VAT_D, Stawka_G_VAT_D, Stawka_H_VAT_D,
				Sprzedaz_podliczona_D, Sprzedaz_brutto_D, Opakowania_zwrotne_D, Stawka_D_VAT_D2, Raba_procentowa_D,
				Raba_kwotowa_D, Numer_NIP);
	}

	/* TaxChangeEx00 */
	public TDType_y_PeriodByDateReportV2Ex00(String Stawki_przed_zmianami, String Stawki_po_zmianach)
			throws ETangoDataProcessException {
		// Two String arguments select this constructor, which builds the Ex00 tax change record
		// rather than the plain one.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_TaxChangeEx00(TYP_ZADANIA, Stawki_przed_zmianami, Stawki_po_zmianach);
	}

	/* Subtotal */
	public TDType_y_PeriodByDateReportV2Ex00(String Sprzedaz_w_stawkach, String Podatek_w_stawkach,
			double Sumaryczny_podatek, double Sumaryczna_sprzedaz, int Paragony_fiskalne, int Wydruki,
			int Zerowania_RAM, int Zerowania_bazy_kontrolnej, int Zerowania_pamieci_tow, int Zmiany_w_pamieci_tow,
			double Ilosc_paragonow_anulowanych, double Wartosc_paragonow_anulowanych)
			throws ETangoDataProcessException {
		// Subtotal is the only record marked last, so it ends an extended period report.
		this.isLastPacket = true;
		result = new TDType_yz_PeriodReportV2_Subtotal(TYP_ZADANIA, Sprzedaz_w_stawkach, Podatek_w_stawkach,
				Sumaryczny_podatek, Sumaryczna_sprzedaz, Paragony_fiskalne, Wydruki, Zerowania_RAM,
				Zerowania_bazy_kontrolnej, Zerowania_pamieci_tow, Zmiany_w_pamieci_tow, Ilosc_paragonow_anulowanych,
				Wartosc_paragonow_anulowanych);
	}

	/* OpenECopyEx00 */
	public TDType_y_PeriodByDateReportV2Ex00(String Numer_NIP, String Numer_seryjny_AC, int Liczba_AC_D)
			throws ETangoDataProcessException {
		// Open signature is (String, String, int). It is told apart from the close record only by
		// where the int sits.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_OpenECopyEx00(TYP_ZADANIA, Numer_NIP, Numer_seryjny_AC, Liczba_AC_D);
	}

	/* CloseECopyEx00 */
	public TDType_y_PeriodByDateReportV2Ex00(String Data_i_czas_zamkniecia_ECopy, int Liczba_AC_D, String Numer_ECopy)
			throws ETangoDataProcessException {
		// This constructor takes the count before the copy number, but the record's constructor
		// takes the number before the count. The swap here must be kept when either signature
		// changes.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_CloseECopyEx00(TYP_ZADANIA, Data_i_czas_zamkniecia_ECopy, Numer_ECopy,
				Liczba_AC_D);
	}

	/* EventECopyEx00 */
	public TDType_y_PeriodByDateReportV2Ex00(String eventECopy) throws ETangoDataProcessException {
		// A single String argument resolves to the event record.
		this.isLastPacket = false;
		result = new TDType_yz_PeriodReportV2_EventECopyEx00(TYP_ZADANIA, eventECopy);
	}

	/**
	 * Delegates to the stored record; the format is defined there.
	 */
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
		return result.getPacket(type);
	}

	/**
	 * True only when built through the subtotal constructor.
	 */
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
