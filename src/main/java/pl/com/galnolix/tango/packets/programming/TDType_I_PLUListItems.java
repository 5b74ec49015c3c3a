package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * PLU list element record
 */
public class TDType_I_PLUListItems implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "I";
    private final String Podtyp_zadania = "#02";
    /**
     * 5 header characters plus 63 content characters (1+2+2+18+40) is 68. The check assumes
     * createPacket adds the remaining 6, one before the header and five after the name.
     */
    private final int packetLenght = 74;
    
    /*
    Dane            Opis                         Rozmiar         Dane typu
    D               OPIS OGÓLNY RS232            1               ASCII ZNAKOWY
    I               OPIS OGÓLNY RS232            1               ASCII ZNAKOWY
    #02	            PAKIET DLA I AGENTA          3               ASCII ZNAKOWY
    Akcja           0 – brak akcji          		1               ASCII ZNAKOWY
                    1 – write 
                    2 – delete
                    3 – release hold
    Indeks listy                                 2               ASCII ZNAKOWY
    Indeks na 
      liscie                                     2               ASCII ZNAKOWY
    Kod PLU         Dowolny kod z ILUKODEM       18              ASCII ZNAKOWY
    Nazwa towaru    Nazwa towaru                 40              ASCII ZNAKOWY
    Razem                                        74
    */            
    public final int Akcja;     
    public final int Indeks_listy;
    public final int Indeks_na_liscie;
    public final String Kod_PLU;
    public final String Nazwa;
    private final boolean isLastPacket;
    
    /**Pakiet dla typu I agenta, element listy alternatywnej rezerwującej 
     * @param akcja - 0 – brak akcji, 1 – write, 2 – delete, 3 – release hold
     * @param indeksListy - 1 – 32
     * @param indeksNaLiscie - 1 – 32
     * @param kodPLU - Dowolny kod z ILUKODEM; wymagające spełnienia warunków
     * @param nazwa - Nazwa towaru
     * @param isLastPacket Zawartość przekazywana przez instancję TDType_J_RequestType lub Tango_WA <br>
     * False - to nie jest ostatni pakiet wynikowy<br>
     * True - to także jest ostatni pakiet wynikowy<br>
     */    
    public TDType_I_PLUListItems(int akcja, int indeksListy, int indeksNaLiscie, 
                        String kodPLU, String nazwa, boolean isLastPacket) 
                        throws ETangoDataProcessException
    {

        Akcja = akcja;           
 	Indeks_listy = indeksListy; 
 	Indeks_na_liscie = indeksNaLiscie;
 	Kod_PLU = kodPLU;
 	Nazwa = nazwa;
        this.isLastPacket = isLastPacket;
         
	//self check
        String s= getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
        // Overlong values fail here: an Akcja above 9 or below 0, an index outside -9 to 99, a
        // code over 18 characters or a name over 40. Akcja 0–3 and indices 1–32 always fit.
        if (s.length() != packetLenght)
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
    }

    /** Pakiet wynikowy z danymi przekazywanymi z TDType_H_TablePLUListItems <br><br>pakiet nie weryfikowany przez moduł nadawczy.
     * @param packet - pakiet z otrzymanymi danymi
     * @throws ETangoDataProcessException <br>
     * W wyniku błednego formatu danych w pakiecie.
     */
    public  TDType_I_PLUListItems(TTangoPacket packet) throws ETangoDataProcessException
    {
        String s = packet.getPacketAsString();
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                //port szeregowy
                Akcja = TTangoTools.parseInt(s.substring(6, 7).trim(), -1);
                Indeks_listy = TTangoTools.parseInt(s.substring(7, 9).trim(), -1);
                Indeks_na_liscie = TTangoTools.parseInt(s.substring(9, 11).trim(), -1);                
                Kod_PLU = s.substring(11, 29).trim();
                Nazwa = s.substring(29, 69).trim();

                this.isLastPacket = packet.isLastPacket();
                
                //self check
                String s1 = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
                // Re-encoding catches values that no longer fit their slot. A -1 fallback for
                // Akcja prints as two characters and lengthens the packet by one.
                if (s1.length() != packetLenght)
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, s); //packet length mismatch
                
                
            }else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                //pliki managera ftp
                String[] elements = s.split(";", -1);
                //header I#02;
                Akcja = TTangoTools.parseInt(elements[1].trim(), -1);    			
                Indeks_listy = TTangoTools.parseInt(elements[2].trim(), -1);
                Indeks_na_liscie = TTangoTools.parseInt(elements[3].trim(), -1);                    			
                Kod_PLU = elements[4].trim();
                Nazwa = elements[5].trim();
                
                this.isLastPacket = packet.isLastPacket();
            }else{
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }
                      
        } catch (ETangoDataProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
        }    
    }
    
    
    /** Zwraca pakiet wynikowy z danymi przekazywanymi z TDType_H_TablePLUListItems do modułu TANGO_WA.
     * @param type
     * @return pakiet z danymi do przesłania do modułu Tango_WA
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) 
    {        

        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            
            String header = String.format("%s%s%s",D, Typ_zadania, Podtyp_zadania);
            // Unlike the PLU EX record, Nazwa is right-aligned here, so a short name is padded
            // with leading spaces. trim on parsing removes the padding either way.
            String content = String.format("%1d%2d%2d%18s%40s", 
                    Akcja, Indeks_listy, Indeks_na_liscie, Kod_PLU, Nazwa);

            return new TTangoPacket(TTangoTools.createPacket(header + content, isLastPacket));
            
        }else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        
            String header = String.format("%s%s;",Typ_zadania, Podtyp_zadania);
            String content = String.format("%d;%d;%d;%s;%s;", 
                    Akcja, Indeks_listy, Indeks_na_liscie, Kod_PLU, Nazwa);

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
