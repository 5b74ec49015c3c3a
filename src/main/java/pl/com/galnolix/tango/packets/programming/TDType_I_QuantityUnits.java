package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/** Record of the weight, volume and unit of quantity 
 */
public class TDType_I_QuantityUnits implements ITangoResult {
    
    private final String D = "D";
    private final String Typ_zadania = "I";
    private final String Podtyp_zadania = "#01";
    /**
     * 5 header characters plus 12 content characters (2 for the index, 10 for the name) is 17. The
     * check expects 6 more from createPacket, giving 23.
     */
    private final int packetLenght = 23;
    
    /* 
    D               OPIS OGÓLNY RS232           1               ASCII ZNAKOWY
    I               OPIS OGÓLNY RS232           1               ASCII ZNAKOWY
    #01     		PAKIET DLA 1 AGENTA         3               ASCII ZNAKOWY
    Indeks jednostki miar                       2               ASCII ZNAKOWY
    Nazwa jednostki                             10              ASCII ZNAKOWY
    Razem                                       23
    */
    public final int Indeks_jednostki;
    public final String Nazwa_jednostki;
    private final boolean isLastPacket;
    
    /**
     * @param indeksJednostki Index jednostki miary (1 – 32)
     * @param nazwaJednostki Nazwa jednostki
     * @param isLastPacket Content passed by TDType_J_RequestType instance.</p>
     * False - this isn’t last packet.
     * True - this is last packet.
     * @throws pl.com.galnolix.tango.engine.ETangoDataProcessException In result of incorrect data format in packet
     */
    public TDType_I_QuantityUnits(int indeksJednostki, String nazwaJednostki, boolean isLastPacket)
                                throws ETangoDataProcessException
    {
          
 	Indeks_jednostki =  indeksJednostki; //1 – 32
 	Nazwa_jednostki = nazwaJednostki;
 	this.isLastPacket = isLastPacket;
        
        //self check
        String s= getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
        // A name over 10 characters or an index outside -9 to 99 lengthens the packet and is
        // rejected here with EXCEPTION_0E.
        if (s.length() != packetLenght)
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
    }
    
    /** Interpretation received data packet.
     * @param packet Received data packet
     * @throws pl.com.galnolix.tango.engine.ETangoDataProcessException As a result of incorrect data format in packet.
     */
    public  TDType_I_QuantityUnits(TTangoPacket packet) throws ETangoDataProcessException {
        
        String s = packet.getPacketAsString();
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                //serial port
                Indeks_jednostki = TTangoTools.parseInt(s.substring(6, 8).trim(), -1);
                Nazwa_jednostki = s.substring(8, 18).trim();
                
                this.isLastPacket = packet.isLastPacket();
                
                //self check
                String s1 = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
                // Slices of two and ten characters re-encode to the same widths, so this mainly
                // guards the framed length of 23.
                if (s1.length() != packetLenght)
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, s); //packet length mismatch
                              
            }else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                //pliki managera ftp
                String[] elements = s.split(";", -1);
                //header I#01;
                Indeks_jednostki = TTangoTools.parseInt(elements[1].trim(), -1);
                Nazwa_jednostki = elements[2].trim();
                
                this.isLastPacket = packet.isLastPacket();
            }else{
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }
                      
        } catch(ETangoDataProcessException e) {
            throw e;
        } catch(Exception e) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
        }
        
    }

    /** Return of packet with data to TANGO_WA module.
     * @param type
     * @return Packet with data.
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {        
 
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            
            String header = String.format("%s%s%s",D, Typ_zadania, Podtyp_zadania);     
            // The index is zero-padded to two digits, so 5 goes out as "05". The name is
            // left-aligned in ten, so trim on parsing only strips trailing spaces.
            String content = String.format("%02d%-10s", Indeks_jednostki, Nazwa_jednostki);
   
            return new TTangoPacket(TTangoTools.createPacket(header + content, isLastPacket));
            
        }else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        
            String header = String.format("%s%s;",Typ_zadania, Podtyp_zadania);     
            String content = String.format("%d;%s;", Indeks_jednostki, Nazwa_jednostki);
        
            return new TTangoPacket(header + content, isLastPacket);
            
        }else {
            return new TTangoPacket();
        }
        
    }

    /* Is this the last packet?
     * @return
     * False - this isn’t last packet.<br>
     * True - this is last packet.
     */
    @Override
    public boolean isLastPacket()
    {
        return isLastPacket;
    }
            
}
