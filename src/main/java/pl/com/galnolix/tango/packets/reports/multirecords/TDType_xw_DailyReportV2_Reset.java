/*
 * Builds the reset records of the daily report, packet type 2 or 3. Each record holds a record
 * date, a time, a reason code and a number, followed by a long reserved area that is blank and
 * exists only as padding. The constructor accepts only types 2 and 3, and only when the serial
 * packet string is exactly 167 characters. Otherwise it throws ETangoDataProcessException with
 * that string attached. The FTP form is a semicolon list and is not checked.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/*
 * Dobowy raport fiskalny V2 – pakiety 2 i 3
 */
public class TDType_xw_DailyReportV2_Reset implements ITangoResult
{
    private final String D = "D";
    
    private final int packetLenght = 167;
    
    private final String Typ_zadania;
    
    public final int Typ_pakietu;
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final String Czas;
    public final int Przyczyna_zerowania;
    public final int Numer;
    public final String Bajty_zarezerwowane;
    
    private final boolean isLastPacket;        
        
    /**
     * Unlike the daily record, the caller chooses Typ_pakietu and isLastPacket here; both reserved
     * strings are set blank rather than passed in.
     */
    public TDType_xw_DailyReportV2_Reset(final String Typ_zadania, final int Typ_pakietu, final String Data_zapisu, final String Czas, final int Przyczyna_zerowania, final int Numer, final boolean isLastPacket) throws ETangoDataProcessException
    {                
       this.Typ_zadania = Typ_zadania;
       this.Typ_pakietu = Typ_pakietu;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = new String();
       this.Czas = Czas;
       this.Przyczyna_zerowania = Przyczyna_zerowania;
       this.Numer = Numer;
       this.Bajty_zarezerwowane = new String();
                
       this.isLastPacket = isLastPacket;
       
       // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // The serial text is built before the type test, so a rejected Typ_pakietu such as 4 still
        // throws with the rendered text attached.
        if( (Typ_pakietu == 2) || (Typ_pakietu == 3) )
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
            // The widths give 160 characters plus the length of Typ_zadania. Przyczyna_zerowania
            // has one column and Numer three, so a reason of 10 or a Numer of 1000 shifts every
            // later column right by one.
            final String packet = String.format("%s%s%1d%6s%1s%4s%1d%3d%143s",
                D, Typ_zadania, 
                Typ_pakietu, 
                Data_zapisu,
                Bajt_zarezerwowany,
                Czas,
                Przyczyna_zerowania,
                Numer,
                Bajty_zarezerwowane
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // The blank reserved fields still keep their places in the list, so the item count
            // stays the same whatever their content.
            final String packet = String.format("%s;%d;%s;%s;%s;%d;%d;%s;", 
                Typ_zadania, 
                Typ_pakietu, 
                Data_zapisu, 
                Bajt_zarezerwowany, 
                Czas,
                Przyczyna_zerowania,
                Numer,
                Bajty_zarezerwowane);

            return new  TTangoPacket( packet, isLastPacket );
        }

        return new  TTangoPacket();
    }         

   @Override
   public boolean isLastPacket()
   {
      return isLastPacket;
   }
       
}
