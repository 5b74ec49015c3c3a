/*
 * Builds one daily period-report record from values given to the constructor, and renders it in
 * one of two text forms chosen by getPacket's argument. The SERIAL_PORT form is a fixed-width
 * frame passed through TTangoTools.createPacket; the FTP_MANAGER form is a line of
 * semicolon-separated fields. The constructor stores every value and then renders the serial form
 * once. It throws ETangoDataProcessException if that string's length is not packetLenght, so a
 * constructed instance has already passed this size check. All fields are final, so repeated
 * getPacket calls format the same data.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_Daily
implements ITangoResult
{
    /**
     * Starts the serial frame only; the FTP_MANAGER line begins directly with Typ_zadania.
     */
    private final String          packetMarker = "D";
    /**
     * Constant 1, printed as one digit by %1d in the serial frame and by %d in the FTP line.
     */
    public  final int             Typ_pakietu = 1;
    /**
     * Never reassigned, so isLastPacket returns false for every instance of this record.
     */
    private final boolean         isLastPacket = false;
    /**
     * String length the constructor demands of the serial packet. The fixed-width fields plus the
     * one-character marker and packet type take 160 characters, so Typ_zadania and the
     * createPacket step decide whether a frame reaches this total.
     */
    private final int             packetLenght = 167;

    private final String     Typ_zadania;
    /**
     * Goes into a %6s field: a shorter value is left-padded with spaces, and a longer one is kept
     * whole, which widens the frame.
     */
    public  final String     Data_zapisu;                    //RRMMDD
    /**
     * Always set to an empty string. %1s pads it to a single space in the serial frame, and in the
     * FTP line it leaves two adjacent semicolons.
     */
    public  final String     Bajt_zarezerwowany;
    /**
     * Amounts and counters held as double are printed with zero decimals. Formatter rounds half
     * up, so 1234.5 becomes "      1235" in a %10.0f field.
     */
    public  final double     Numer_raportu;                  //9999999999
    public  final double     Suma_sprzedazy;                 //9999999999
    /**
     * Inserted as given, right-aligned in 70 columns. A longer string is not cut, so it pushes
     * every later field to the right.
     */
    public  final String     Sumy_sprzedazy_w_stawkach;      //7xStawka(1-7), 7 x Kwota(9999999999)
    public  final double     Suma_podatku;                   //9999999999
    public  final int        Liczba_paragonow;               //99999
    public  final int        Liczba_wydrukow;                //99999
    public  final int        Zerowanie_RAM;                  //wartości od 0 do 1
    public  final double     Numer_paragonu;                 //9999999999
    public  final double     Numer_wydruku;                  //9999999999
    public  final double     Ilosc_paragonow_anulowanych;    //9999999999
    public  final double     Wartosc_paragonow_anulowanych;  //9999999999

    /**
     * No argument is checked on its own; the only validation is the total serial length compared
     * at the end. An int of 123456 in a %5d field, for example, takes six columns and is caught
     * only through that comparison.
     */
    public  TDType_yz_PeriodReportV2_Daily( String     typ_zadania,
                                            String     data_zapisu,
                                            double     numer_raportu,                  //9999999999
                                            double     suma_sprzedazy,                 //9999999999
                                            String     sumy_sprzedazy_w_stawkach,      //7xStawka(1-7), 7 x Kwota(9999999999)
                                            double     suma_podatku,                   //9999999999
                                            int        liczba_paragonow,               //99999
                                            int        liczba_wydrukow,                //99999
                                            int        zerowanie_RAM,                  //wartości od 0 do 1
                                            double     numer_paragonu,                 //9999999999
                                            double     numer_wydruku,                  //9999999999
                                            double     ilosc_paragonow_anulowanych,    //9999999999
                                            double     wartosc_paragonow_anulowanych ) //9999999999
    throws ETangoDataProcessException
    {
        Typ_zadania = typ_zadania;
        Data_zapisu = data_zapisu;
        Bajt_zarezerwowany = new String();

        Numer_raportu = numer_raportu;
        Suma_sprzedazy = suma_sprzedazy;
        Sumy_sprzedazy_w_stawkach = sumy_sprzedazy_w_stawkach;
        Suma_podatku = suma_podatku;
        Liczba_paragonow = liczba_paragonow;
        Liczba_wydrukow = liczba_wydrukow;
        Zerowanie_RAM = zerowanie_RAM;
        Numer_paragonu = numer_paragonu;
        Numer_wydruku = numer_wydruku;
        Ilosc_paragonow_anulowanych = ilosc_paragonow_anulowanych;
        Wartosc_paragonow_anulowanych = wartosc_paragonow_anulowanych;

        // Must stay after all assignments, because getPacket reads every field. The exception
        // receives the rendered string, so the rejected frame can be inspected.
        String packet = getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ).getPacketAsString();
        if( packet.length() != packetLenght )
            throw new ETangoDataProcessException(
                ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E
                , packet );
    }


    @Override
    public TTangoPacket getPacket( ITangoEngine.TANGO_TYPE type )
    {
        // Widths in this pattern are minimums, not limits. 4200.0 in %10.0f becomes six spaces
        // plus "4200", but 12345678901.0 prints all 11 digits and shifts every following field one
        // column right. A negative value also uses a column for its sign.
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            //format ramki dla portu szeregowego
            String packetString = String.format( "%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f"
                                ,packetMarker
                                ,Typ_zadania
                                ,Typ_pakietu
                                ,Data_zapisu
                                ,Bajt_zarezerwowany
                                ,Numer_raportu
                                ,Suma_sprzedazy
                                ,Sumy_sprzedazy_w_stawkach
                                ,Suma_podatku
                                ,Liczba_paragonow
                                ,Liczba_wydrukow
                                ,Zerowanie_RAM
                                ,Numer_paragonu
                                ,Numer_wydruku
                                ,Ilosc_paragonow_anulowanych
                                ,Wartosc_paragonow_anulowanych
            );

          // Only the serial form goes through TTangoTools.createPacket; the constructor's length
          // check measures the string of this result, not the raw format output.
          return new TTangoPacket( TTangoTools.createPacket( packetString , false ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
          // Same values in the same order, but unpadded, each followed by a semicolon, and without
          // packetMarker. With a Typ_zadania of "Q", the line begins "Q;1;" followed by the date,
          // then ";;" for the empty reserved byte.
          String packetString = String.format( "%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;"
                           ,Typ_zadania
                           ,Typ_pakietu
                           ,Data_zapisu
                           ,Bajt_zarezerwowany
                           ,Numer_raportu
                           ,Suma_sprzedazy
                           ,Sumy_sprzedazy_w_stawkach
                           ,Suma_podatku
                           ,Liczba_paragonow
                           ,Liczba_wydrukow
                           ,Zerowanie_RAM
                           ,Numer_paragonu
                           ,Numer_wydruku
                           ,Ilosc_paragonow_anulowanych
                           ,Wartosc_paragonow_anulowanych
          );

          //format ramki dla odczytu z dysku
          return new TTangoPacket( packetString, false );
        }

        // Reached for any other TANGO_TYPE and also for null, since both comparisons use == and
        // neither matches.
        return new TTangoPacket();
    }


    @Override
    public boolean isLastPacket()
    {
        return isLastPacket;
    }

}
