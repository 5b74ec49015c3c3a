package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * One PLU EX type 4 record (subtype "#04" of task I). It is built from field values or from a
 * received serial or FTP manager packet, and getPacket writes it back in either form.
 */
public class TDType_I_PLUEx04 implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "I";
    private final String Podtyp_zadania = "#04";
    /**
     * Serial length including framing: 5 header characters plus 131 content characters
     * (1+18+5+40+10+1+1+4+2+2+18+2+20+3+2+2) is 136. The check passes only if createPacket adds 6
     * more, one before the header and five after the last field, as the parsing offsets show.
     */
    private final int packetLenght = 142;
    
    /*
    Dane    Opis                                Rozmiar               Dane typu
    D       ZGODNIE Z OPISEM OGÓLNYM RS232       1       ASCII ZNAKOWY
    I       ZGODNIE Z OPISEM OGÓLNYM RS232       1       ASCII ZNAKOWY
    #04     DLA TANGO WA (PLU EX - TYPE 4)       3       ASCII ZNAKOWY
    SS      PRZYJĘTO / ODRZUCONO PRZEZ TANGO 
            Dostępne wartości to:                1       NUMERYCZNY
                0 – przyjęto,
                1 – odrzucono.
    Kod_towaru      Dowolny kod z ILUKODEM       18      ASCII ZNAKOWY
    Pozycja_towaru  Pozycja towaru na etykiecie  5       ASCII ZNAKOWY
    Nazwa	        Nazwa towaru m.in. w raporcie 
                    fiskalnym                    40      ASCII ZNAKOWY
    Cena            Podaj cenę artykułu. Zakres 
                    danych 1 - 99999999,99 Dane 
                    mogą być wpisane na 8 pozycjach 
                    całkowitych (lewa strona przecinka) 
                    i 2 miejscach dziesiętnych (prawa strona przecinka)	10	    ASCII ZNAKOWY
    Stawka PTU	Dane muszą być numeryczne i mogą 
                    przyjmować następujące wartości:    1       ASCII ZNAKOWY
                0 - stawka A    5 - stawka F
                1 - stawka B    6 - stawka G
                2 - stawka C    7 - stawka H
                3 - stawka D    8 - stawka I
                4 - stawka E    9 - stawka J
    Specyfikacja 
    Precyzja    artykułu (ilość miejsc po 
                przecinku) - 0 - kilogramy, 
                1 - sztuki, 2 - litry	             1       ASCII ZNAKOWY
    Flagi              1	2	3	4	5	6	7	8	9	10	11	12	13	14	15	16       4       OSTAŁE
                       Wartości flag muszą być numeryczne i wynoszą: 1 - flaga włączona     0 - flaga wyłączona   
    Dział              Numer działu do którego przypisany jest artykuł do  sprzedaży. Kasa „F9” do rejestracji towarów w sprzedaży.    2      ASCII ZNAKOWY
    HALO               Numer kategorii HALO      2           ASCII ZNAKOWY
    Tandem Kod        	Dowolny kod z ILUKODEM    18      ASCII ZNAKOWY
    Jednostka miary     0 - kg                    2	      ASCII ZNAKOWY
                        1 - szt                  
                        2 - l                   
    Ilosc na magazynie                            20      ASCII ZNAKOWY 
    Kod klawisza	kod klawisza na kasie         3       ASCII ZNAKOWY
    Rabat domyślny                                2       ASCII ZNAKOWY
    Opis towaru                                   2       ASCII ZNAKOWY
    Razem                                         142
 
    */
    public final int Akcja; 
    public final String Kod_towaru;
    public final String Pozycja_towaru;
    public final String Nazwa;
    public final double Cena;
    public final String Stawka_PTU;
    public final int Precyzja;
    public final BitSet Flagi;
    public final int Dzial;
    public final int HALO;
    public final String Tandem;
    public final int Jednostka_miar;
    public final double Ilosc_na_magazynie;
    public final int Kod_klawisza;
    public final int Rabat_domyslny;
    public final int Opis_towaru;
    private final boolean isLastPacket;
        
    /**An additional record for agents of type PLU_EX04. 
     * @param akcja Action 1 – insert, 2 – delete
     * @param kodTowaru Code: any code with ILUKOD conditions must be met
     * @param pozycjaTowaru Item position on a label.
     * @param nazwa Item name.
     * @param cena Price: Price should be passed as double with 2 digits after comma.
     * @param stawkaPTU VAT code: Digit determines the VAT for the item. In case of TANGO/TBT agent PTU value isn’t printed on the receipt.
     * @param precyzja Precision - no of digits after comma: 0 – weight in kg,  1 - piece unit,  2 – weight in liter.
     * @param flagi Flags: Flag determines type of the item.
     * @param dzial Department
     * @param halo 
     * @param tandem Tandem 
     * @param jednostkaMiar jednostka miar: 0 - kg ,1 - szt ,2 - l 
     * @param iloscNaMagazynie
     * @param kodKlawisza
     * @param rabatDomyslny
     * @param opisTowaru
     * @param isLastPacket Content passed by TDType_J_RequestType instance.</p>
     * False - this isn’t last packet.
     * True - this is last packet.
     */
    public TDType_I_PLUEx04(int akcja, String kodTowaru, String pozycjaTowaru,
                        String nazwa, double cena, String stawkaPTU,
                        int precyzja, BitSet flagi, int dzial, int halo,
                        String tandem, int jednostkaMiar,  
                        double iloscNaMagazynie, int kodKlawisza, 
                        int rabatDomyslny, int opisTowaru,                         
                        boolean isLastPacket) throws ETangoDataProcessException
    {
        
        Akcja = akcja;
        Kod_towaru = kodTowaru;
	Pozycja_towaru = pozycjaTowaru;
	Nazwa = nazwa;
	Cena = cena;
	Stawka_PTU = stawkaPTU;
	Precyzja = precyzja;
        Flagi = flagi;
	Dzial = dzial;
 	HALO = halo;
 	Tandem = tandem; 
 	Jednostka_miar =jednostkaMiar; 
 	Ilosc_na_magazynie = iloscNaMagazynie;
 	Kod_klawisza = kodKlawisza;
 	Rabat_domyslny = rabatDomyslny;
 	Opis_towaru = opisTowaru;
        this.isLastPacket = isLastPacket;
       
        //self check
        String s = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
        // Format widths are minimums, so only overlong values change the length. A 41-character
        // name, an Akcja of 10 or -1, a Cena of 1e10 or more, or a null Stawka_PTU (printed as
        // "null") lengthens the packet and is rejected here.
        if (s.length() != packetLenght)
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s); //invalid data
    }

    /** Interpretation received data packet.
     * @param packet Received data packet
     * @throws pl.com.galnolix.tango.engine.ETangoDataProcessException As a result of incorrect data format in packet.
     */
    public TDType_I_PLUEx04(TTangoPacket packet) throws ETangoDataProcessException
    {
        String s = packet.getPacketAsString();
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                //serial port
                Akcja = TTangoTools.parseInt(s.substring(6, 7).trim(), -1);
                Kod_towaru = s.substring(7, 25).trim();
                Pozycja_towaru = s.substring(25, 30).trim();
                Nazwa = s.substring(30, 70).trim();
                Cena = TTangoTools.parseDouble(s.substring(70, 80).trim(), 0d);
                Stawka_PTU = s.substring(80, 81).trim();
                Precyzja = TTangoTools.parseInt(s.substring(81, 82).trim(), -1);
                // The 4-character slot carries flags 1–16 as hex, the same form getPacket writes
                // through bitSetToHex and leadingZeros.
                Flagi = TTangoTools.hexToBitSet(s.substring(82, 86).trim());
                Dzial = TTangoTools.parseInt(s.substring(86, 88).trim(), -1);
                HALO = TTangoTools.parseInt(s.substring(88, 90).trim(), -1);
                Tandem = s.substring(90, 108).trim();
                Jednostka_miar = TTangoTools.parseInt(s.substring(108, 110).trim(), -1);
                Ilosc_na_magazynie = TTangoTools.parseDouble(s.substring(110, 130).trim(), 0d);
                Kod_klawisza = TTangoTools.parseInt(s.substring(130, 133).trim(), -1);
                Rabat_domyslny = TTangoTools.parseInt(s.substring(133, 135).trim(), -1);
                Opis_towaru  = TTangoTools.parseInt(s.substring(135, 137).trim(), -1);

               
                this.isLastPacket = packet.isLastPacket();
                
                //self check
                String s1 = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString(); 
                // Re-encoding the parsed values catches slots that no longer fit. If parseInt
                // returns its -1 fallback for Akcja, it prints as two characters in the %1d slot
                // and the packet grows by one.
                if (s1.length() != packetLenght)
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, s); //packet length mismatch            
                
                
            }else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                //pliki managera ftp
                String[] elements = s.split(";");
                //header I#04;
                Akcja = TTangoTools.parseInt(elements[1].trim(), -1);    			
                Kod_towaru = elements[2].trim();
                Pozycja_towaru = elements[3].trim();
                Nazwa = elements[4].trim();
                Cena = TTangoTools.parseDouble(elements[5].trim(), 0d);
                Stawka_PTU = elements[6].trim();
                Precyzja = TTangoTools.parseInt(elements[7].trim(), -1);
                Flagi = TTangoTools.hexToBitSet(elements[8].trim());
                Dzial = TTangoTools.parseInt(elements[9].trim(), -1);
                HALO = TTangoTools.parseInt(elements[10].trim(), -1);
                Tandem = elements[11].trim();
                Jednostka_miar = TTangoTools.parseInt(elements[12].trim(), -1);
                Ilosc_na_magazynie = TTangoTools.parseDouble(elements[13].trim(), 0d);
                Kod_klawisza = TTangoTools.parseInt(elements[14].trim(), -1);
                Rabat_domyslny = TTangoTools.parseInt(elements[15].trim(), -1);
                Opis_towaru = TTangoTools.parseInt(elements[16].trim(), -1);

                // The FTP path has no length self-check, so values wider than the serial slots are
                // not rejected here.
                this.isLastPacket = packet.isLastPacket();
            }else{
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s);
            }
                      
        } catch (ETangoDataProcessException e) {
            throw e;
        } catch (Exception e) {
            // Any parse or index error ends here as EXCEPTION_0E carrying the raw packet string.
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
            // Order and widths must stay in step with the offsets in the packet constructor.
            // Kod_towaru and Tandem are right-aligned in 18 and Nazwa is left-aligned in 40. HALO
            // and Jednostka_miar are zero-padded while Dzial is space-padded. Cena and
            // Ilosc_na_magazynie print with no decimals, rounded half-up, so 12.5 goes out as "13"
            // in ten characters and any fraction is lost.
            String content = String.format("%1d%18s%5s%-40s%10.0f%1s%1d%4s%2d%02d%18s%02d%20.0f%3d%2d%2d", 
                    Akcja, Kod_towaru, Pozycja_towaru, Nazwa, Cena, Stawka_PTU,
                    Precyzja, TTangoTools.leadingZeros(TTangoTools.bitSetToHex(Flagi), 4), Dzial, HALO, Tandem, 
                    Jednostka_miar, Ilosc_na_magazynie, Kod_klawisza, Rabat_domyslny, Opis_towaru);
            
            return new TTangoPacket(TTangoTools.createPacket(header + content, isLastPacket));
            
        }else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        
            String header = String.format("%s%s;",Typ_zadania, Podtyp_zadania);
            // The FTP form drops the "D" and all padding. Every field, including the last, ends
            // with ';', and Flagi keeps the 4-digit hex used on the serial port.
            String content = String.format("%d;%s;%s;%s;%.0f;%s;%d;%4s;%d;%d;%s;%d;%.0f;%d;%d;%d;", 
                    Akcja, Kod_towaru, Pozycja_towaru, Nazwa, Cena, Stawka_PTU,
                    Precyzja, TTangoTools.leadingZeros(TTangoTools.bitSetToHex(Flagi), 4), Dzial, HALO, Tandem, 
                    Jednostka_miar, Ilosc_na_magazynie, Kod_klawisza, Rabat_domyslny, Opis_towaru);
            
            return new TTangoPacket(header + content, isLastPacket);
            
        }else {
            // Other medium types get an empty packet rather than an exception.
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
