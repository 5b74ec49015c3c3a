/*
 * Extends the type "o" cash report with the #00 subtype and renders it for the serial-port or FTP
 * engine. It adds transfer and customer-account totals plus two more reserved text fields.
 * Construction stores all values, sets the three reserved fields to empty strings and then builds
 * the serial packet; a length other than 512 raises ETangoDataProcessException carrying that
 * packet. getPacket chooses fixed-width columns wrapped by TTangoTools.createPacket for the serial
 * port, a semicolon line for FTP, and an empty TTangoPacket for any other engine type.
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
public class TDType_o_CashReportEx00 implements ITangoResult{

    private final String D = "D";
    private final String Typ_zadania = "o";
    /**
     * Subtype, written right after the type with no separator in both layouts, giving o#00.
     */
    private final String Podtyp_zadania = "#00";

    /**
     * Printed with plain %s, so a sign longer or shorter than one character shifts all later
     * columns and normally makes the constructor reject the report.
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
     * This value and the next three fill left-aligned 10-wide columns (%-10.0f), so 7 becomes 7
     * followed by nine spaces, unlike the right-aligned 20-wide amounts.
     */
    public final double Paragony_anulowane;         //int    - ilośc paragonów anulowanych
    public final double Storno_ilosc;               //int    - ilośc storno
    public final double Rabaty1;                    //int    - rabat 1
    public final double Rabaty2;                    //int    - rabat 2
    public final double Rabaty3;                    //int    - rabat 3
    public final double Rabaty4;                    //int    - rabat 4
    public final double Paragony_anulowane_wartosc; //double - wartość paragonów anulowanych
    /**
     * Also printed left-aligned in a 10-wide column; the fraction is rounded away by %.0f.
     */
    public final double Ilość;                      //int    - ilość
    public final double Stan1;                      //double
    public final double Stan2;                      //double
    public final double Wplaty_EUR;                 //double - wartość wpłaty EUR
    public final double Wyplaty_EUR;                //double - wartość wypłaty EUR
    /**
     * Stays empty; together with Zarezerwowane2 and Zarezerwowane3 it becomes 10 + 20 + 20 spaces
     * in the serial packet and three empty fields in the FTP line.
     */
    public final String Zarezerwowane;              //String - zarezerwowane

    /**
     * Printed after the first reserved field in both layouts, in a right-aligned 20-wide column on
     * the serial side.
     */
    public final double Przelew;                   //double - wartość przelewu
    public final double Konto_klienta;             //double - wartość na koncie klienta
    public final String Zarezerwowane2;            //String - zarezerwowane
    public final String Zarezerwowane3;            //String - zarezerwowane

    private final boolean isLastPacket = true;
    /**
     * Length of the full packet returned by TTangoTools.createPacket; the formatted data alone is
     * 506 characters when the sign is one character.
     */
    private final int packetLenght = 512;

    public TDType_o_CashReportEx00( final String Znak_wartosci_gotowki,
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
                                    final double Wyplaty_EUR,
                                    final double Przelew,
                                    final double Konto_klienta) throws ETangoDataProcessException {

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
        this.Zarezerwowane = new String();
        this.Przelew = Przelew;
        this.Konto_klienta = Konto_klienta;
        this.Zarezerwowane2 = new String();
        this.Zarezerwowane3 = new String();

        // The check formats every field, so it must stay after the last assignment. A number
        // longer than its column, such as a 21-digit amount in a 20-wide field, lengthens the
        // packet, and the exception is thrown with that packet.
        String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packet.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E,packet);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoEngine_TYPE) {
        if (tangoEngine_TYPE == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // The prefix D, o, #00 and the sign take 6 characters. Then come 11×20, 4×10
            // left-aligned, 3×20, 1×10 left-aligned, 4×20, 10 reserved spaces, 2×20 for Przelew
            // and Konto_klienta, and 2×20 reserved spaces. The total is 6+220+40+60+10+80+10+40+40
            // = 506 characters.
            String data = String.format("%s%s%s%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f%-10.0f%-10.0f%-10.0f%20.0f%20.0f%20.0f%-10.0f%20.0f%20.0f%20.0f%20.0f%10s%20.0f%20.0f%20s%20s",
                D,
                Typ_zadania,
                Podtyp_zadania,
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
                Zarezerwowane,
                Przelew,
                Konto_klienta,
                Zarezerwowane2,
                Zarezerwowane3);

            return new TTangoPacket(TTangoTools.createPacket(data, true));
        }

        if (tangoEngine_TYPE == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // Type and subtype run together as the first field; the sign and each value follow,
            // each ended by a semicolon and without padding. A space sign, zero amounts and empty
            // reserved text give o#00; ;0;...;0;;0;0;;;
            String data = String.format("%s%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;%.0f;%.0f;%s;%s;",
                Typ_zadania,
                Podtyp_zadania,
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
                Zarezerwowane,
                Przelew,
                Konto_klienta,
                Zarezerwowane2,
                Zarezerwowane3);

            return new TTangoPacket(data,true);
        }
        // An unknown or null engine type yields an empty packet, not an exception.
        return new TTangoPacket();
    }

    /**
     * Returns the constant true, so this result is always marked as the final packet.
     */
    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
