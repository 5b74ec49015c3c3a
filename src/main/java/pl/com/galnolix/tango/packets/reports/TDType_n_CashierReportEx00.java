package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Raport kasjera (pakiet typu n, podtyp #00).
 *
 */
public class TDType_n_CashierReportEx00
        implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "n";
    private final String Podtyp_zadania = "#00";
    /**
     * 514 is 508 data characters plus 6 for framing. 508 = 1 + 1 + 3 + 2 + 1 + 18×20 + 5×10 + 10 +
     * 2×20 + 2×20, which assumes the cashier number fits in 2 characters and the sign is 1
     * character.
     */
    private final int packetLenght = 514;

    /**
     * Numer kasjera.
     */
    public final int Numer_kasjera;
    /**
     * Znak wartości gotówki.
     */
    public final String Znak_wartosci_gotowki;
    /**
     * Gotówka - 20 znaków bez części ułamkowej.
     *
     */
    public final double Gotowka;
    /**
     * Czeki.<br> Format wartości jak Gotówka.
     *
     */
    public final double Czeki;
    /**
     * Karty kredytowe.<br> Format wartości jak Gotówka.
     *
     */
    public final double Karty_kredytowe;
    /**
     * Kredyt.<br> Format wartości jak Gotówka.
     *
     */
    public final double Kredyt;
    /**
     * Talony.<br> Format wartości jak Gotówka.
     *
     */
    public final double Talony;
    /**
     * Zwroty.<br> Format wartości jak Gotówka.
     *
     */
    public final double Zwroty;
    /**
     * Wpłaty.<br> Format wartości jak Gotówka.
     *
     */
    public final double Wplaty;
    /**
     * Wypłaty.<br> Format wartości jak Gotówka.
     *
     */
    public final double Wyplaty;
    /**
     * Storno - format wartości jak Gotówka.
     *
     */
    public final double Storno;
    /**
     * Rabaty - format wartości jak Gotówka.
     *
     */
    public final double Rabaty;
    /**
     * Narzuty - format wartości jak Gotówka.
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
    /**
     * Rabaty2 - 10 znaków wyrównanych do lewej.
     *
     */
    public final double Rabaty2;
    /**
     * Rabaty3 - format wartości jak Gotówka.
     *
     */
    public final double Rabaty3;
    /**
     * Rabaty4 - format wartości jak Gotówka.
     */
    public final double Rabaty4;
    /**
     * Wartość anulowanych paragonów - format wartości jak Gotówka.
     *
     */
    public final double Paragony_anulowane_wartosc;
    /**
     * Ilość - 10 znaków wyrównanych do lewej.
     *
     */
    public final double Ilosc;
    /**
     * Stan kasy 1 - format wartości jak Gotówka.
     *
     */
    public final double Stan1;
    /**
     * Stan kasy 2 - format wartości jak Gotówka.
     *
     */
    public final double Stan2;
    /**
     * Wpłaty euro - format wartości jak Gotówka.
     *
     */
    public final double Wplaty_EUR;
    /**
     * Wypłaty EUR - format wartości jak Gotówka.
     *
     */
    public final double Wyplaty_EUR;
    /**
     * Zarezerwowane - 10 znaków.
     *
     */
    public final String Zarezerwowane;

    /**
     * Przelew - format wartości jak Gotówka.
     *
     */
    public final double Przelew;
    /**
     * Konto klienta - format wartości jak Gotówka.
     *
     */
    public final double Konto_klienta;

    /**
     * Zarezerwowane - 20 znaków.
     *
     */
    public final String Zarezerwowane2;

    /**
     * Zarezerwowane - 20 znaków.
     *
     */
    public final String Zarezerwowane3;

    /**
     * Not final: setIsLastPacket can change it after construction.
     */
    private boolean isLastPacket;

    /**
     * Zapis przez podanie parametrów.
     *
     * @param numerKasjera numer kasjera
     * @param znakWartosciGotowki znak wartości gotówki
     * @param Gotowka Gotówka.
     * @param Czeki Czeki.
     * @param Karty_kredytowe Karty kredytowe.
     * @param Kredyt Kredyt.
     * @param Talony Talony.
     * @param Zwroty Zwroty.
     * @param Wplaty Wpłaty.
     * @param Wyplaty Wypłaty.
     * @param Storno Storno.
     * @param Rabaty Rabaty.
     * @param Narzuty Narzuty.
     * @param Paragony_anulowane Anulowane paragony.
     * @param Storno_ilosc Ilość operacji storno.
     * @param Rabaty1 Rabaty 1.
     * @param Rabaty2 Rabaty 2.
     * @param Rabaty3 Rabaty 3.
     * @param Rabaty4 Rabaty 4.
     * @param Paragony_anulowane_wartosc Wartość anulowanych paragonów.
     * @param Ilosc Ilość.
     * @param dkasa Stan kasy 1.
     * @param fkasa Stan kasy 2.
     * @param Wplaty_EUR Wpłaty euro.
     * @param Wyplaty_EUR Wypłaty EUR.
     * @param Przelew Przelew.
     * @param Konto_klienta Konto klienta.
     * @param isLastPacket czy to ostatni pakiet
     * @throws ETangoDataProcessException gdy pakiet dla portu szeregowego nie ma
     * oczekiwanej długości
     */
    public TDType_n_CashierReportEx00(
            int numerKasjera,
            String znakWartosciGotowki,
            double Gotowka,
            double Czeki,
            double Karty_kredytowe,
            double Kredyt,
            double Talony,
            double Zwroty,
            double Wplaty,
            double Wyplaty,
            double Storno,
            double Rabaty,
            double Narzuty,
            double Paragony_anulowane,
            double Storno_ilosc,
            double Rabaty1,
            double Rabaty2,
            double Rabaty3,
            double Rabaty4,
            double Paragony_anulowane_wartosc,
            double Ilosc,
            double dkasa,
            double fkasa,
            double Wplaty_EUR,
            double Wyplaty_EUR,
            double Przelew,
            double Konto_klienta,
            boolean isLastPacket)
            throws ETangoDataProcessException {

        this.Numer_kasjera = numerKasjera;
        this.Znak_wartosci_gotowki = znakWartosciGotowki;
        this.Gotowka = Gotowka;
        this.Czeki = Czeki;
        this.Karty_kredytowe = Karty_kredytowe;
        this.Kredyt = Kredyt;
        this.Talony = Talony;
        this.Zwroty = Zwroty;
        this.Wplaty = Wplaty;
        this.Wyplaty = Wyplaty;
        this.Storno = Storno;
        this.Rabaty = Rabaty;
        this.Narzuty = Narzuty;
        this.Paragony_anulowane = Paragony_anulowane;
        this.Storno_ilosc = Storno_ilosc;
        this.Rabaty1 = Rabaty1;
        this.Rabaty2 = Rabaty2;
        this.Rabaty3 = Rabaty3;
        this.Rabaty4 = Rabaty4;
        this.Paragony_anulowane_wartosc = Paragony_anulowane_wartosc;
        this.Ilosc = Ilosc;
        this.Stan1 = dkasa;
        this.Stan2 = fkasa;
        this.Wplaty_EUR = Wplaty_EUR;
        this.Wyplaty_EUR = Wyplaty_EUR;
        // An empty string; %10s writes it as 10 spaces.
        this.Zarezerwowane = new String();
        this.Przelew = Przelew;
        this.Konto_klienta = Konto_klienta;
        // Both reserved strings are empty, so %20s writes each as 20 spaces. The FTP form writes
        // each as an empty field.
        this.Zarezerwowane2 = new String();
        this.Zarezerwowane3 = new String();

        this.isLastPacket = isLastPacket;

        // The %2d cashier number fits for values 0 to 99 and -9 to -1 (for example, 5 becomes "
        // 5"). A value of 100 gives 515 characters and throws. The sign must be exactly 1
        // character, and amounts wider than their field also throw.
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
        }

    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // After "#00" comes the same 25-value block as the plain type-n report. It is followed
            // by Przelew and Konto_klienta, each 20 wide, and two 20-space reserved fields.
            final String data = String.format(
                    "%s%s%s%2d%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f%-10.0f%-10.0f%-10.0f%20.0f%20.0f%20.0f%-10.0f%20.0f%20.0f%20.0f%20.0f%10s%20.0f%20.0f%20s%20s",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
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
                    Zarezerwowane,
                    Przelew,
                    Konto_klienta,
                    Zarezerwowane2,
                    Zarezerwowane3
            );

            return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
        } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // Type and subtype are joined with no separator, so the packet starts "n#00;". There
            // is no "D" prefix or fixed widths, and the reserved fields are empty between their
            // semicolons.
            final String data = String.format(
                    "%s%s;%d;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;%.0f;%.0f;%s;%s;",
                    Typ_zadania,
                    Podtyp_zadania,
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
                    Zarezerwowane,
                    Przelew,
                    Konto_klienta,
                    Zarezerwowane2,
                    Zarezerwowane3
            );

            return new TTangoPacket(data, isLastPacket);
        }
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

    /**
     * Only affects later getPacket calls. The length check ran in the constructor with the
     * original value and is not repeated here.
     */
    public void setIsLastPacket(boolean isLastPacket) {
        this.isLastPacket = isLastPacket;
    }

}
