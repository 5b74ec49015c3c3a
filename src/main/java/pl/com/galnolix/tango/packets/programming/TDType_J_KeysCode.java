package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/** Rekord kodu towaru dla klawisza kasy 
 */
public class TDType_J_KeysCode implements ITangoResult {
    
    private final String D = "D";
    private final String Typ_zadania = "J";
    /**
     * This record has no subtype, so the header is only "DJ". 2 header characters plus 20 content
     * characters (2 for the number, 18 for the code) is 22, and the check expects 6 more from
     * createPacket, giving 28.
     */
    private final int packetLenght = 28;
    
    /* 
    Dane            Opis                                    Rozmiar         Dane typu
    D               OPIS OGÓLNY RS232                       1               ASCII ZNAKOWY
    J               OPIS OGÓLNY RS232                       1               ASCII ZNAKOWY
    Numer kodu      Zakres kodów danych: 0 – 32             2               ASCII ZNAKOWY
    Kod towaru      Dowolny kod z ILUKODEM                  18              ASCII ZNAKOWY
    Razem                                                   28
    */
    
    public final int Numer_kodu;
    public final String Kod_towaru;
    private final boolean isLastPacket;
    
    /**
     * @param numerKodu - numer kodu z zakresu  0 – 32
     * @param kodTowaru - Dowolny kod z ILUKODEM; wymagające spełnienia warunków
     * @param isLastPacket Zawartość przekazywana przez instancję TDType_J_RequestType <br>
     * False - to nie jest ostatni pakiet wynikowy<br>
     * True - to jest ostatni pakiet wynikowy<br>
     */    
    public TDType_J_KeysCode(int numerKodu, String kodTowaru, boolean isLastPacket) 
                                throws ETangoDataProcessException
    {
        
 	Numer_kodu = numerKodu;
 	Kod_towaru = kodTowaru;
 	this.isLastPacket = isLastPacket;
        
	// self check
        String s= getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
        // Numbers 0–32 always fit %2d. A code longer than 18 characters lengthens the packet and
        // is rejected here with EXCEPTION_0E.
        if (s.length() != packetLenght)
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
    }
    
    /**Interpretacja otrzymanego pakietu z danymi od interfejsu Tango_WA
     * @param packet - pakiet z otrzymanymi danymi
     * @throws pl.com.galnolix.tango.engine.ETangoDataProcessException <br>
     * W wyniku błednego formatu danych w pakiecie
     */
    public  TDType_J_KeysCode(TTangoPacket packet) throws ETangoDataProcessException {
        
        String s = packet.getPacketAsString();
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                //serial port
                Numer_kodu = TTangoTools.parseInt(s.substring(3, 5).trim(), -1);
                Kod_towaru = s.substring(5, 23).trim();
                
                this.isLastPacket = packet.isLastPacket();
                
                //self check
                String s1 = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
                if (s1.length() != packetLenght)
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, s); //packet length mismatch
                
                               
            }else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                //pliki managera ftp
                String[] elements = s.split(";", -1);
                //header J;
                Numer_kodu = TTangoTools.parseInt(elements[1].trim(), -1);    			
                Kod_towaru = elements[2].trim();	
                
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
    
    /** Zwraca pakiet wynikowy z danymi do modułu TANGO_WA 
     * @param type
     * @return pakiet z danymi do przesłania do modułu Tango_WA
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {              
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            
            String header = String.format("%s%s",D, Typ_zadania);     
            // Both fields are right-aligned and space-padded: number 7 goes out as " 7", and a
            // short code gets leading spaces that parsing trims off.
            String content = String.format("%2d%18s", Numer_kodu, Kod_towaru);

            return new TTangoPacket(TTangoTools.createPacket(header + content, isLastPacket));
            
        }else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        
            String header = String.format("%s;",Typ_zadania);     
            String content = String.format("%d;%s;", Numer_kodu, Kod_towaru);
        
            return new TTangoPacket(header + content, isLastPacket);
            
        }else {
            return new TTangoPacket();
        }
        
    }

    /* Czy ostatni pakiet wynikowy?
     * @return
     * False - to nie jest ostatni pakiet wynikowy<br>
     * True - to jest ostatni pakiet wynikowy<br>
     */
    @Override
    public boolean isLastPacket()
    {
        return isLastPacket;
    }
            
}
