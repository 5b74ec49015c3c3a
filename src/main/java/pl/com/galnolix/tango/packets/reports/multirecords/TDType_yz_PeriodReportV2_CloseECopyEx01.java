/*
 * Builds the #01 variant of a type-9 record. Along with the record date, time and number, it
 * carries Etykieta_nosnika and Skrot in fixed columns, followed by a blank filler. The serial form
 * must come to exactly 170 characters or the constructor throws ETangoDataProcessException. The
 * FTP form lists the same values separated by semicolons without padding. isLastPacket is always
 * false, so this record never closes a sequence.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_CloseECopyEx01 implements ITangoResult
{
    private final String D = "D";
    
    private final String Podtyp_zadania = "#01";
    public final int Typ_pakietu = 9;
    
    private final boolean isLastPacket;
    
    private final int packetLenght = 170;
    
    private final String Typ_zadania;
    
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final String Czas;
    public final int Numer;
    public final String Etykieta_nosnika;
    public final String Skrot;
    public final String Wypelnienie;
        
    /**
     * The caller supplies six values; Bajt_zarezerwowany and Wypelnienie are always set blank
     * here.
     */
    public TDType_yz_PeriodReportV2_CloseECopyEx01(final String Typ_zadania, final String Data_zapisu, final String Czas, final int Numer, final String Etykieta_nosnika, final String Skrot) throws ETangoDataProcessException
    {                 
       isLastPacket = false; 
       this.Typ_zadania = Typ_zadania;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = new String();
       this.Czas = Czas;
       this.Numer = Numer;
       this.Etykieta_nosnika = Etykieta_nosnika;
       this.Skrot = Skrot;
       this.Wypelnienie = new String();
                
        // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();        
        // The check follows all assignments, since getPacket formats every field.
        if( packet.length() != packetLenght )
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // The widths give 163 characters plus the length of Typ_zadania. Etykieta_nosnika is
            // left-padded to 16 and Skrot to 40. Longer values are not cut: a 41-character Skrot
            // shifts the 88-column filler one place right and changes the checked length.
            final String packet = String.format("%s%s%s%1d%6s%1s%4s%3d%16s%40s%88s",
                D, Typ_zadania, 
                Podtyp_zadania, 
                Typ_pakietu,         
                Data_zapisu,
                Bajt_zarezerwowany,
                Czas,
                Numer,
                Etykieta_nosnika,
                Skrot,
                Wypelnienie                              
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // The subtype is glued to Typ_zadania as in the serial form. Each of the eight values
            // after that is its own item, including the blank filler.
            final String packet = String.format("%s%s;%d;%s;%s;%s;%d;%s;%s;%s;", 
                Typ_zadania, 
                Podtyp_zadania, 
                Typ_pakietu, 
                Data_zapisu,
                Bajt_zarezerwowany,
                Czas,
                Numer,
                Etykieta_nosnika,
                Skrot,
                Wypelnienie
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
