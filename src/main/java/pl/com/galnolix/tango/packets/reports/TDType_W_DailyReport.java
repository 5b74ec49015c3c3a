/*
 * Wraps request type 'W' around one of two record builders. One constructor makes a
 * TDType_XW_DailyReport_Reset from cashier and report values; the other makes a
 * TDType_XW_DailyReport_Daily from one item's values. Both pass the letter 'W' and the caller's
 * last-packet flag to the builder. getPacket forwards to that builder, so the packet layout and
 * any length check live there.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_XW_DailyReport_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_XW_DailyReport_Reset;

/**
 *
 * Typ zadania 'W' Pobierz całościowy raport sprzedaży za dzień + zerowanie
 */
public class TDType_W_DailyReport implements ITangoResult {

    // stałe pakietu
    private String TYP_ZADANIA = "W";

    /**
     * Kept here as well as handed to the builder, so isLastPacket answers without asking the
     * builder.
     */
    private final boolean isLastPacket;
    /**
     * Assigned by whichever constructor ran. It is never null on a returned object, because each
     * constructor either sets it or throws.
     */
    private ITangoResult result;

    // konstruktor
    public TDType_W_DailyReport(
            int Numer_kasjera,
            String Identyfikator_raportu,
            String Opis_raportu,
            int Pierwsza_transakcja,
            int Ostatnia_transakcja,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.isLastPacket = isLastPacket;
        // An ETangoDataProcessException from the builder's constructor propagates, so no
        // half-built report is returned.
        result = new TDType_XW_DailyReport_Reset(TYP_ZADANIA, Numer_kasjera, Identyfikator_raportu, Opis_raportu, Pierwsza_transakcja, Ostatnia_transakcja, isLastPacket);
    }

    // konstruktor
    public TDType_W_DailyReport(
            String Identyfikator_towaru,
            double Numer_grupy_towarowej,
            double Numer_podgrupy_towarowej,
            String Opis_towaru,
            double Cena_podstawowa,
            int Numer_stawki_podatkowej,
            int Ilosc_sprzedazy,
            int Ilosc_paragonow,
            double Zysk,
            double Wartosc_sprzedazy_netto,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.isLastPacket = isLastPacket;
        // Same letter and flag as the other constructor; only the builder class and its fields
        // differ.
        result = new TDType_XW_DailyReport_Daily(TYP_ZADANIA, Identyfikator_towaru, Numer_grupy_towarowej,
                Numer_podgrupy_towarowej, Opis_towaru, Cena_podstawowa, Numer_stawki_podatkowej, Ilosc_sprzedazy,
                Ilosc_paragonow, Zysk, Wartosc_sprzedazy_netto, isLastPacket);
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
        // Engine-type handling, including any fallback packet, is decided by the builder.
        return result.getPacket(tangoType);
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
