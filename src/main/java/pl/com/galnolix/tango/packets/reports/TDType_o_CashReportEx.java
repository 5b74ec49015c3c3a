/*
 * Holds the register totals of an extended cash report (type "o") and renders them as an outgoing
 * packet in one of two layouts. The constructor stores every figure and leaves the reserved text
 * empty. It then builds the serial-port packet and throws ETangoDataProcessException, carrying
 * that packet, when its length is not 429, so an instance exists only if its serial form has that
 * length. getPacket writes the same fields either as fixed-width columns wrapped by
 * TTangoTools.createPacket or as a semicolon-separated line for the FTP engine; any other engine
 * type gets an empty TTangoPacket.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Pobieranie stanu kasy
 */
public class TDType_o_CashReportEx implements ITangoResult{

    /**
     * Leading character of the serial layout only; the FTP layout starts with the task type
     * instead.
     */
    private final String D = "D";
    /**
     * Task type, sent right after D in the serial packet and as the first field of the FTP line.
     */
    private final String Typ_zadania = "o";

    /**
     * Printed with plain %s, so its length feeds straight into the serial packet length; anything
     * but one character (a null prints as "null") shifts every later column and normally trips the
     * constructor's length check.
     */
    public final String Znak_wartosci_gotowki;      //char - ” ” +, ” ” -
    public final double Gotowka;                    //double - wartość gotowki
    public final double Czeki;                      //double - wartość czeków
    public final double Karty_kredytowe;            //double - wartość kart kredytowych
    public final double Kredyt;                     //double - wartość kredytów
    public final double Talony;                     //double - wartość talonów
    public final double Zwroty;                     //double - wartość zwrotów
    public final double Wplaty;                     //double - wartość wpłat
    public final double Wyplaty;                    //double - wartość wypłat
    public final double Storno;                     //double - wartość storna
    public final double Rabaty;                     //double - wartość rabatów
    public final double Narzuty;                    //double - wartość narzutów
    /**
     * Counts are kept as double and, like every number here, printed with %.0f, so a fraction is
     * rounded half-up (2.5 becomes 3) rather than kept.
     */
    public final double Paragony_anulowane;         //int    - ilośc paragonów anulowanych
    public final double Storno_ilosc;               //int    - ilośc storno
    public final double Rabaty1;                    //int    - rabat 1
    public final double Rabaty2;                    //int    - rabat 2
    public final double Rabaty3;                    //int    - rabat 3
    public final double Rabaty4;                    //int    - rabat 4
    public final double Paragony_anulowane_wartosc; //double - wartość paragonów anulowanych
    public final double Ilość;                      //int    - ilość
    public final double Stan1;                      //double
    public final double Stan2;                      //double
    public final double Wplaty_EUR;                 //double - wartość wpłaty EUR
    public final double Wyplaty_EUR;                //double - wartość wypłaty EUR
    /**
     * Always the empty string; %10s turns it into ten spaces in the serial packet and an empty
     * field in the FTP line.
     */
    public final String Zarezerwowane;              //String - zarezerwowane

    /**
     * Constant true, returned by isLastPacket, so every instance marks itself as the final packet.
     */
    private final boolean isLastPacket = true;
    /**
     * Expected length of the whole packet returned by TTangoTools.createPacket, not of the
     * 423-character data string formatted in getPacket.
     */
    private final int packetLenght = 429;

    public TDType_o_CashReportEx( final String Znak_wartosci_gotowki,
                                        final double Gotowka,
                                        final double Czeki,
                                        final double Karty_kredytowe,
                                        final double Kredyt,
                                        final double Talony,
                                        final double Zwroty,
                                        final double Wplaty,
                                        final double Wyplaty,
                                        final double Storno,
                                        final double Rabaty,
                                        final double Narzuty,
                                        final double Paragony_anulowane,
                                        final double Storno_ilosc,
                                        final double Rabaty1,
                                        final double Rabaty2,
                                        final double Rabaty3,
                                        final double Rabaty4,
                                        final double Paragony_anulowane_wartosc,
                                        final double Ilość,
                                        final double Stan1,
                                        final double Stan2,
                                        final double Wplaty_EUR,
                                        final double Wyplaty_EUR) throws ETangoDataProcessException {

        // All fields must be assigned before the length check below, because that check formats
        // them.
        this.Znak_wartosci_gotowki = Znak_wartosci_gotowki;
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
        this.Ilość = Ilość;
        this.Stan1 = Stan1;
        this.Stan2 = Stan2;
        this.Wplaty_EUR = Wplaty_EUR;
        this.Wyplaty_EUR = Wyplaty_EUR;
        this.Zarezerwowane = "";

        // Builds the serial form only to measure it. The column widths are minimums, so a value
        // with more digits than its column, e.g. 1e21 (22 digits) in a 20-wide field, widens the
        // packet and raises the exception.
        String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoEngine_TYPE) {
        if (tangoEngine_TYPE == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

            // After D, the type and the sign, the right-aligned columns are matched to arguments
            // in order: eleven of width 20, four of 10, three of 20, one of 10, four of 20, then
            // ten spaces for the reserved text. With a one-character sign the data is
            // 2+1+220+40+60+10+80+10 = 423 characters; for example, Gotowka 1234 becomes 16 spaces
            // then 1234.
            String data = String.format("%s%s%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%10.0f%10.0f%10.0f%10.0f%20.0f%20.0f%20.0f%10.0f%20.0f%20.0f%20.0f%20.0f%10s",
                D,
                Typ_zadania,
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
                Ilość,
                Stan1,
                Stan2,
                Wplaty_EUR,
                Wyplaty_EUR,
                Zarezerwowane);

            return new TTangoPacket(TTangoTools.createPacket(data, true));
        }
        if (tangoEngine_TYPE == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The FTP form drops the D prefix and all padding: each value is written at its
            // natural width and ended by a semicolon. A space sign and all-zero values give o;
            // ;0;...;0;; where the last empty field is the reserved text.
            String data = String.format("%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;",
                Typ_zadania,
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
                Ilość,
                Stan1,
                Stan2,
                Wplaty_EUR,
                Wyplaty_EUR,
                Zarezerwowane);

            return new TTangoPacket(data,true);
        }
        // Any other engine type, including null, falls through to an empty packet rather than an
        // error.
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
