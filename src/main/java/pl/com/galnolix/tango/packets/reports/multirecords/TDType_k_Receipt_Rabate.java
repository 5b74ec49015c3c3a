/*
 * Builds a discount line from a card code and a discount value, both fixed at construction, as a
 * fixed-width record for the serial port or a semicolon list for the FTP manager. The constructor
 * renders the serial form once and throws ETangoDataProcessException unless that packet string is
 * exactly packetLenght (30) characters long, so every built object has passed the check.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_k_Receipt_Rabate implements ITangoResult
{
    private final String D = "D";
    private final String Typ_zadania = "k";
    public final int Typ_pozycji = 5;
    
    private final boolean isLastPacket;
    private final int packetLenght = 30;
    
    public final String Kod_karty_rabatowej;
    public final int Rabat;
                        
    /**
     * isLastPacket is always false here, and every field must be assigned before the check below,
     * because getPacket reads them all.
     */
    public TDType_k_Receipt_Rabate(final String Kod_karty_rabatowej, final int Rabat) throws ETangoDataProcessException
    {                                
        isLastPacket = false;
        this.Kod_karty_rabatowej = Kod_karty_rabatowej;
        this.Rabat = Rabat;
        
        // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();        
        if( packet.length() != packetLenght )
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // The body is 24 characters when the code fits in 18 and Rabat in 3. Widths are
            // minimums, so a Rabat of 1000 is not cut and widens the body. A null code prints as
            // "null" padded to 18.
            final String packet = String.format("%s%s%1d%18s%3d",
                D, Typ_zadania, 
                Typ_pozycji,         
                Kod_karty_rabatowej,         
                Rabat         
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // This form has no D prefix, no padding and no length check. A discount of 10 for code
            // C gives "k;5;C;10;".
            final String packet = String.format("%s;%d;%s;%d;",
                Typ_zadania, 
                Typ_pozycji, 
                Kod_karty_rabatowej, 
                Rabat
            );

            return new  TTangoPacket( packet, isLastPacket );
        }

        // Any other type, including null, gets a packet from the no-argument constructor.
        return new  TTangoPacket();
    }         

   @Override
   public boolean isLastPacket()
   {
      return isLastPacket;
   }
       
}
