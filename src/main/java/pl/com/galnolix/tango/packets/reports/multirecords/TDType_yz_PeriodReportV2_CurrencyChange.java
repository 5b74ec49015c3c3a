/*
 * Builds a currency-change record for packet type 5 or 8. The record holds a record date, a
 * currency, the date the change took effect and a rate, followed by a blank reserved area. The
 * constructor renders the serial form once and throws ETangoDataProcessException unless
 * Typ_pakietu is 5 or 8 and that packet string is exactly 167 characters. The FTP form is an
 * unchecked semicolon list of the same values. isLastPacket is a constant false.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_CurrencyChange implements ITangoResult
{
    private final String D = "D";
    
    public final int Typ_pakietu;
    
    private final String Typ_zadania;
    
    private final boolean isLastPacket = false;
    
    private final int packetLenght = 167;
    
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final String Waluta;
    public final String Data_wprowadzenia_zmiany;
    public final double Kurs;
    public final String Bajty_zarezerwowane;
       
    /**
     * Typ_pakietu is the only numeric type chosen by the caller; both reserved strings are set
     * blank here.
     */
    public TDType_yz_PeriodReportV2_CurrencyChange(final String Typ_zadania, final int Typ_pakietu, final String Data_zapisu, final String Waluta, final String Data_wprowadzenia_zmiany, final double Kurs) throws ETangoDataProcessException
    {                 
       this.Typ_zadania = Typ_zadania;
       this.Typ_pakietu = Typ_pakietu;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = new String();
       this.Waluta = Waluta;
       this.Data_wprowadzenia_zmiany = Data_wprowadzenia_zmiany;
       this.Kurs = Kurs;
       this.Bajty_zarezerwowane = new String();
                        
       // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();  
        // The packet is rendered before the type test, so a Typ_pakietu of 6 throws with the full
        // serial text attached, just as a length mismatch does.
        if( (Typ_pakietu == 5) || (Typ_pakietu == 8) )                
        {                        
            if( packet.length() != packetLenght )
               throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
        }
        else
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // The widths give 160 characters plus the length of Typ_zadania. Kurs goes through
            // %20.0f, which rounds half up to a whole number, so 4.27 is written as "4"
            // right-aligned in 20 columns. Waluta is left-padded to 6 and Data_wprowadzenia_zmiany
            // to 12.
            final String packet = String.format("%s%s%1d%6s%1s%6s%12s%20.0f%113s",
                D, Typ_zadania,
                Typ_pakietu,         
                Data_zapisu,
                Bajt_zarezerwowany,
                Waluta,
                Data_wprowadzenia_zmiany,
                Kurs,
                Bajty_zarezerwowane              
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // Kurs is rounded the same way here without padding, so 4.27 again gives "4". The
            // blank reserved fields remain as empty items at both ends.
            final String packet = String.format("%s;%d;%s;%s;%s;%s;%.0f;%s;", 
                Typ_zadania,
                Typ_pakietu,
                Data_zapisu,
                Bajt_zarezerwowany,
                Waluta,
                Data_wprowadzenia_zmiany,
                Kurs,
                Bajty_zarezerwowane
            );

            return new  TTangoPacket( packet, isLastPacket );
        }

        // Any other type, or null, falls through to an empty-constructor packet.
        return new  TTangoPacket();
    }         

   @Override
   public boolean isLastPacket()
   {
      return isLastPacket;
   }
       
}
