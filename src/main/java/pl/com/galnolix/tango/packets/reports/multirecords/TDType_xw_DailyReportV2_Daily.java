/*
 * Turns one day's totals, counters and a caller-prepared block of per-rate sums into a report
 * record. The record is either padded to fixed widths for the serial port or joined with
 * semicolons for the FTP manager. Typ_pakietu is fixed at 1, while Typ_zadania and isLastPacket
 * come from the caller, so this record can close a sequence. The constructor renders the serial
 * form once and throws ETangoDataProcessException, carrying the rendered text, unless that packet
 * string is exactly 167 characters.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/*
 * Dobowy raport fiskalny V2 – pakiet 1 danych
 */
public class TDType_xw_DailyReportV2_Daily implements ITangoResult
{
    private final String D = "D";
    public  final int Typ_pakietu = 1;
    
    private final String Typ_zadania;
    
    private final boolean isLastPacket;
    
    private final int packetLenght = 167;
    
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final double Numer_raportu;
    public final double Suma_sprzedazy;
    public final String Sumy_sprzedazy_w_stawkach;
    public final double Suma_podatku;
    public final int Liczba_paragonow;
    public final int Liczba_wydrukow;
    public final int Zerowanie_RAM;
    public final double Numer_paragonu;
    public final double Numer_wydruku;
    public final double Ilosc_paragonow_anulowanych;
    public final double Wartosc_paragonow_anulowanych;
        
    /**
     * Bajt_zarezerwowany is not a parameter. It is set blank here and gets its single column only
     * from width padding on the serial form.
     */
    public TDType_xw_DailyReportV2_Daily(final String Typ_zadania, final String Data_zapisu, final double Numer_raportu, final double Suma_sprzedazy, final String Sumy_sprzedazy_w_stawkach, final double Suma_podatku, final int Liczba_paragonow, final int Liczba_wydrukow, final int Zerowanie_RAM, final double Numer_paragonu, final double Numer_wydruku, final double Ilosc_paragonow_anulowanych, final double Wartosc_paragonow_anulowanych, final boolean isLastPacket) throws ETangoDataProcessException
    {                 
       this.Typ_zadania = Typ_zadania;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = "";
       this.Numer_raportu = Numer_raportu;
       this.Suma_sprzedazy = Suma_sprzedazy;
       this.Sumy_sprzedazy_w_stawkach = Sumy_sprzedazy_w_stawkach;
       this.Suma_podatku = Suma_podatku;
       this.Liczba_paragonow = Liczba_paragonow;
       this.Liczba_wydrukow = Liczba_wydrukow;
       this.Zerowanie_RAM = Zerowanie_RAM;
       this.Numer_paragonu = Numer_paragonu;
       this.Numer_wydruku = Numer_wydruku;
       this.Ilosc_paragonow_anulowanych = Ilosc_paragonow_anulowanych;
       this.Wartosc_paragonow_anulowanych = Wartosc_paragonow_anulowanych;       
       this.isLastPacket = isLastPacket;
                        
        // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();        
        // The check comes after every assignment, since getPacket reads all the fields; moving it
        // earlier would format unset values.
        if( packet.length() != packetLenght )
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // Fixed widths add up to 160 characters plus the length of Typ_zadania.
            // Sumy_sprzedazy_w_stawkach is not split or validated; it is only left-padded to 70,
            // so the caller must lay it out. Each %10.0f rounds half up and right-aligns the
            // result, so 1234.56 becomes "      1235". Widths are minimums: an 11-digit total or a
            // Zerowanie_RAM of 10 widens the body and changes the length checked in the
            // constructor.
            final String packet = String.format("%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f",
                D, Typ_zadania, 
                Typ_pakietu, 
                Data_zapisu,
                Bajt_zarezerwowany,
                Numer_raportu,
                Suma_sprzedazy,
                Sumy_sprzedazy_w_stawkach,
                Suma_podatku,
                Liczba_paragonow,
                Liczba_wydrukow,
                Zerowanie_RAM,
                Numer_paragonu,
                Numer_wydruku,
                Ilosc_paragonow_anulowanych,
                Wartosc_paragonow_anulowanych
            );
            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // The field order is the same as the serial form, but D and all padding are dropped.
            // Every double is printed rounded to a whole number with no grouping, so a
            // Suma_podatku of 99.5 gives "100".
            final String packet = String.format("%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%1.0f;%.0f;%.0f;",
                Typ_zadania, 
                Typ_pakietu,
                Data_zapisu,
                Bajt_zarezerwowany,
                Numer_raportu,
                Suma_sprzedazy,
                Sumy_sprzedazy_w_stawkach,
                Suma_podatku,
                Liczba_paragonow,
                Liczba_wydrukow,
                Zerowanie_RAM,
                Numer_paragonu,
                Numer_wydruku,
                Ilosc_paragonow_anulowanych, 
                Wartosc_paragonow_anulowanych
            );
            return new  TTangoPacket( packet, isLastPacket );
        }

        // A null or unknown type falls through to an empty-constructor packet.
        return new  TTangoPacket();
    }         

   @Override
   public boolean isLastPacket()
   {
      return isLastPacket;
   }
       
}
