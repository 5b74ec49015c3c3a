package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Builds the currency-change declaration record with Typ_pakietu fixed at 7. The record holds a
 * record date, a currency, a rate and a declared effective date, followed by a blank reserved
 * area. The constructor renders the serial form once and throws ETangoDataProcessException unless
 * that packet string is exactly 167 characters. The FTP form is the same values in the same order,
 * joined with semicolons and not checked. isLastPacket is a constant false.
 */
public class TDType_yz_PeriodReportV2_CurrencyChangeDeclaration implements ITangoResult
{
    private final String D = "D";
    
    public final int Typ_pakietu = 7;
    
    private final boolean isLastPacket = false;
    
    private final int packetLenght = 167;
    
    private final String Typ_zadania;
    
    public final String Data_zapisu;
    public final String Bajt_zarezerwowany;
    public final String Waluta;
    public final double Kurs;
    public final String Deklarowana_data_wprowadzenia;
    public final String Bajty_zarezerwowane;
       
    /**
     * The rate comes before the date in both the parameters and the output, the reverse of the
     * currency-change record.
     */
    public TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(final String Typ_zadania, final String Data_zapisu, final String Waluta, final double Kurs, final String Deklarowana_data_wprowadzenia) throws ETangoDataProcessException
    {                 
       this.Typ_zadania = Typ_zadania;
       this.Data_zapisu = Data_zapisu;
       this.Bajt_zarezerwowany = new String();
       this.Waluta = Waluta;
       this.Kurs = Kurs;
       this.Deklarowana_data_wprowadzenia = Deklarowana_data_wprowadzenia;
       this.Bajty_zarezerwowane = new String();
                        
       // sprawdzenie pakietu do wysyłki
        final String packet = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();        
        // The check runs only after every field is set, because getPacket formats all of them.
        if( packet.length() != packetLenght )
           throw  new  ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }
    
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {    
        if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
        {
            // The widths give 160 characters plus the length of Typ_zadania. The 20-column rate is
            // rounded half up to a whole number, so 3.5 becomes "4", and it sits before the
            // 12-column date. A longer date or currency is not cut and shifts the 113-column
            // reserved area.
            final String packet = String.format("%s%s%1d%6s%1s%6s%20.0f%12s%113s",
                D, Typ_zadania,
                Typ_pakietu,         
                Data_zapisu,
                Bajt_zarezerwowany,
                Waluta,
                Kurs,
                Deklarowana_data_wprowadzenia,
                Bajty_zarezerwowane              
            );

            return new  TTangoPacket( TTangoTools.createPacket( packet, isLastPacket ) );
        }
        else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
        {
            // Kurs is printed rounded with no padding or grouping. The blank reserved fields still
            // take their places in the list.
            final String packet = String.format("%s;%d;%s;%s;%s;%.0f;%s;%s;", 
                Typ_zadania,
                Typ_pakietu,
                Data_zapisu,
                Bajt_zarezerwowany,
                Waluta,
                Kurs,
                Deklarowana_data_wprowadzenia,
                Bajty_zarezerwowane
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
