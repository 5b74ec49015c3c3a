/*
 * Builds the #00 variant of a type-9 record from a record date, a time and a number, with a blank
 * filler that brings the serial form up to 353 characters. The serial form is fixed-width; the FTP
 * form is a semicolon list. The constructor takes four values, always sets isLastPacket to false,
 * and throws ETangoDataProcessException if the serial packet string is not exactly 353 characters.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_CloseECopyEx00 implements ITangoResult
{
    private final String D = "D";    
    public final int Typ_pakietu = 9;
    
    /**
     * Podtyp_zadania is written directly after Typ_zadania in both forms, with no separator
     * between them.
     */
    private final String Podtyp_zadania = "#00";

    private final boolean isLastPacket;
    private final int packetLenght = 353;
       
    private final String Typ_zadania;
    
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final String Czas;
    public final int Numer;
    public final String Wypelnienie;    
        
    public TDType_yz_PeriodReportV2_CloseECopyEx00(final String Typ_zadania, final String Data_zapisu, final String Czas, final int Numer) throws ETangoDataProcessException
    {                 
       isLastPacket = false; 
       this.Typ_zadania = Typ_zadania;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = new String();
       this.Czas = Czas;
       this.Numer = Numer;
       this.Wypelnienie = new String();
                        
       // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();        
        // The check runs only after every field is set, because getPacket reads them.
        if( packet.length() != packetLenght )
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // The body is 346 characters plus the length of Typ_zadania, and most of it is the
            // 327-wide filler. Czas is padded to 4 and Numer to 3. A Numer of 1000 takes four
            // columns and pushes the filler one column right.
            final String packet = String.format("%s%s%s%1d%6s%1s%4s%3d%327s",
                D, Typ_zadania, 
                Podtyp_zadania, 
                Typ_pakietu,         
                Data_zapisu,
                Bajt_zarezerwowany,
                Czas,
                Numer,
                Wypelnienie
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // Typ_zadania and the subtype form one item, so for a task code T the list begins
            // "T#00;9;". The blank reserved fields remain as empty items.
            final String packet = String.format("%s%s;%d;%s;%s;%s;%d;%s;", 
                Typ_zadania, 
                Podtyp_zadania, 
                Typ_pakietu, 
                Data_zapisu,
                Bajt_zarezerwowany,
                Czas,
                Numer,
                Wypelnienie
            );

            return new  TTangoPacket( packet, isLastPacket );
        }

        // Unknown or null types fall through to an empty-constructor packet.
        return new  TTangoPacket();
    }         

   @Override
   public boolean isLastPacket()
   {
      return isLastPacket;
   }
       
}
