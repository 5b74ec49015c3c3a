/*
 * Wraps request type 'Z' around one of four multirecords builders. TDType_YZ_PeriodReport_Reset
 * takes cashier and report values, _Daily takes one item's values, _TaxChange takes two strings,
 * and _Subtotal takes the period bounds and six further counts. Each constructor passes the letter
 * 'Z' and its arguments to its builder, and getPacket forwards to it. The caller supplies no
 * last-packet flag: the first three kinds are fixed as not last and only the subtotal as last. A
 * caller producing a report sequence must therefore end it with the subtotal constructor.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_YZ_PeriodReport_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_YZ_PeriodReport_Reset;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_YZ_PeriodReport_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_YZ_PeriodReport_TaxChange;

/**
 *
 * Typ zadania 'Z'
 * Pobierz raport okresowy według numeru i zresetuj okresowe dane sprzedaży
 */
public class TDType_Z_PeriodByNoReport implements ITangoResult {
    // stałe pakietu
    private String TYP_ZADANIA = "Z";

    /**
     * Chosen by the constructor used, never by the caller.
     */
    private final boolean isLastPacket;
    private ITangoResult result;

    // rozpoczęcie raportowania
    public TDType_Z_PeriodByNoReport(
            int Numer_kasjera,
            String Identyfikator_raportu,
            String Opis_raportu,
            int Pierwsza_transakcja,
            int Ostatnia_transakcja)
            throws ETangoDataProcessException {

        // Marked not last, so the report continues after this record.
        isLastPacket = false;
        // A builder's ETangoDataProcessException propagates, leaving no object behind.
        result = new TDType_YZ_PeriodReport_Reset(TYP_ZADANIA, Numer_kasjera, Identyfikator_raportu, Opis_raportu, Pierwsza_transakcja, Ostatnia_transakcja);
    }

    // w pakiecie dane o sprzedaży towaru
    public TDType_Z_PeriodByNoReport(
            String Identyfikator_towaru,
            double Numer_grupy_towarowej,
            double Numer_podgrupy_towarowej,
            String Opis_towaru,
            double Cena_podstawowa,
            int Numer_stawki_podatkowej,
            int Ilosc_sprzedazy,
            int Ilosc_paragonow,
            double Zysk,
            double Wartosc_sprzedazy_netto)
            throws ETangoDataProcessException {

        // Also not last; any number of these item records can follow the first record.
        isLastPacket = false;
        result = new TDType_YZ_PeriodReport_Daily(TYP_ZADANIA, Identyfikator_towaru, Numer_grupy_towarowej,
                Numer_podgrupy_towarowej, Opis_towaru, Cena_podstawowa, Numer_stawki_podatkowej, Ilosc_sprzedazy,
                Ilosc_paragonow, Zysk, Wartosc_sprzedazy_netto);
    }

    // w pakiecie pozycje Podatek% Pobór% Zysk% Suma%
    public TDType_Z_PeriodByNoReport(
            String Podatek_procentowy,
            String Pobor_kaucji)
            throws ETangoDataProcessException {

        // Not last either; the builder receives only the letter and the two strings.
        isLastPacket = false;
        result = new TDType_YZ_PeriodReport_TaxChange(TYP_ZADANIA, Podatek_procentowy, Pobor_kaucji);
    }

    // wartości z rozbiciem na grupy PLU podatek sprzedaz kaucje
    public TDType_Z_PeriodByNoReport(
            String Okres_raportu_OD,
            String Okres_raportu_DO,
            double Grupa,
            double Podgrupa,
            int Pozostale_1,
            int Pozostale_2,
            int Pozostale_3,
            int Pozostale_4,
            int Pozostale_5,
            int Pozostale_6)
            throws ETangoDataProcessException {

        // The only record kind marked last, so it must be built at the end of the sequence.
        isLastPacket = true;
        result = new TDType_YZ_PeriodReport_Subtotal(TYP_ZADANIA, Okres_raportu_OD, Okres_raportu_DO,
                Grupa, Podgrupa, Pozostale_1, Pozostale_2, Pozostale_3,
                Pozostale_4, Pozostale_5, Pozostale_6);
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
        // Layout and engine-type handling belong to the builder; none of these builders is given
        // the flag.
        return result.getPacket(tangoType);
    }

    @Override
    public boolean isLastPacket() {
        // Returns the value fixed by the constructor, which is true only for the subtotal record.
        return isLastPacket;
    }

}
