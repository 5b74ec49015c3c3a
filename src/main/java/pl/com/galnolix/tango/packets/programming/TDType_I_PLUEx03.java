/*
 * Holds a PLU record of subtype "#03", which is the "#00" extended record plus a trailing
 * Rabat_domyslny. It converts that record between fields and a TTangoPacket for the serial-port or
 * FTP manager medium. Rabat_domyslny takes a 2-character serial column and is the sixteenth FTP
 * value. The value constructor and the serial parse path rebuild the serial packet through
 * getPacket and require 140 characters. Errors surface as ETangoDataProcessException.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_I_PLUEx03 implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "I";
    private final String Podtyp_zadania = "#03";
    /**
     * 132 formatted characters as in the "#00" layout, plus 2 for Rabat_domyslny, gives 134, and
     * the check expects six more after wrapping.
     */
    private final int packetLenght = 140;

    public final int Akcja; //1
    public final String Kod_towaru; //2
    public final String Pozycja_towaru; //3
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
    
    /**
     * Read from serial columns 133–134 of the received string, or from props[15] on the FTP path.
     */
    public final int Rabat_domyslny;

    private final boolean isLastPacket;

    public TDType_I_PLUEx03(int Akcja,
            String Kod_towaru,
            String Pozycja_towaru,
            String Nazwa,
            double Cena,
            String Stawka_PTU,
            int Precyzja,
            BitSet Flagi,
            int Dzial,
            int HALO,
            String Tandem,
            int Jednostka_miar,
            double Ilosc_na_magazynie,
            int Kod_klawisza,
            int Rabat_domyslny,
            boolean isLastPacket) throws ETangoDataProcessException {

        this.Akcja = Akcja;
        this.Kod_towaru = Kod_towaru;
        this.Pozycja_towaru = Pozycja_towaru;
        this.Nazwa = Nazwa;
        this.Cena = Cena;
        this.Stawka_PTU = Stawka_PTU;
        this.Precyzja = Precyzja;
        this.Flagi = Flagi;
        this.Dzial = Dzial;
        this.HALO = HALO;
        this.Tandem = Tandem;

        this.Jednostka_miar = Jednostka_miar;
        this.Ilosc_na_magazynie = Ilosc_na_magazynie;
        this.Kod_klawisza = Kod_klawisza;
        
        this.Rabat_domyslny = Rabat_domyslny;
        
        this.isLastPacket = isLastPacket;

        // The serial packet is generated only for its length: any value wider than its column
        // pushes it past 140, and EXCEPTION_0E is thrown with the built text.
        String data = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (data.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, data);
        }
    }

    /**
     * Parses by medium; each branch assigns every final field or throws, as Java requires for
     * final fields.
     */
    public TDType_I_PLUEx03(TTangoPacket tangoPacket) throws ETangoDataProcessException {
        String data = tangoPacket.getPacketAsString();
        try {
            if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

                // Same columns as the "#00" record, one above getPacket's format positions because
                // the received string has one leading character before "D".
                Akcja = TTangoTools.parseInt(data.substring(6, 7).trim(), -1);
                Kod_towaru = data.substring(7, 25).trim();
                Pozycja_towaru = data.substring(25, 30).trim();
                Nazwa = data.substring(30, 70).trim();
                Cena = TTangoTools.parseDouble(data.substring(70, 80).trim(), 0.0);
                Stawka_PTU = data.substring(80, 81).trim();
                Precyzja = TTangoTools.parseInt(data.substring(81, 82).trim(), -1);
                Flagi = TTangoTools.hexToBitSet(data.substring(82, 86).trim());
                Dzial = TTangoTools.parseInt(data.substring(86, 88).trim(), -1);
                HALO = TTangoTools.parseInt(data.substring(88, 90).trim(), -1);
                Tandem = data.substring(90, 108).trim();

                Jednostka_miar = TTangoTools.parseInt(data.substring(108, 110).trim(), -1);
                Ilosc_na_magazynie = TTangoTools.parseDouble(data.substring(110, 130).trim(), 0.0);
                Kod_klawisza = TTangoTools.parseInt(data.substring(130, 133).trim(), -1);
                
                // The last two characters before the wrapping; " 5" trims to "5".
                Rabat_domyslny = TTangoTools.parseInt(data.substring(133, 135).trim(), -1);

                isLastPacket = tangoPacket.isLastPacket();

                // The parsed values are re-serialised; an Akcja fallback of -1 prints two
                // characters, giving 141, and EXCEPTION_13 is raised.
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, data);
                }

            } else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

                // With no limit, split drops trailing empty strings: the final ';' adds nothing,
                // and an empty Rabat_domyslny leaves only 15 elements, so props[15] throws and
                // becomes EXCEPTION_0E. props[0] is "I#03".
                String[] props = data.split(";");

                Akcja = TTangoTools.parseInt(props[1].trim(), -1);
                Kod_towaru = props[2].trim();
                Pozycja_towaru = props[3].trim();
                Nazwa = props[4].trim();
                Cena = TTangoTools.parseDouble(props[5].trim(), 0.0);
                Stawka_PTU = props[6].trim();
                Precyzja = TTangoTools.parseInt(props[7].trim(), -1);
                Flagi = TTangoTools.hexToBitSet(props[8].trim());
                Dzial = TTangoTools.parseInt(props[9].trim(), -1);
                HALO = TTangoTools.parseInt(props[10].trim(), -1);
                Tandem = props[11].trim();

                Jednostka_miar = TTangoTools.parseInt(props[12].trim(), -1);
                Ilosc_na_magazynie = TTangoTools.parseDouble(props[13].trim(), 0.0);
                Kod_klawisza = TTangoTools.parseInt(props[14].trim(), -1);
                
                Rabat_domyslny = TTangoTools.parseInt(props[15].trim(), -1);

                isLastPacket = tangoPacket.isLastPacket();

            } else {
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            // Lets EXCEPTION_13 and the unknown-medium error through unchanged.
            throw ex;
        } catch (Exception ex) {
            // Substring or index failures on malformed input end here as EXCEPTION_0E with the raw
            // text.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, data);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {

        if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // In this layout Kod_towaru is right-aligned (%18s) and Pozycja_towaru is space-padded
            // (%5s). Dzial uses %2d, so 7 prints as " 7", while HALO uses %02d and prints "07".
            // Parsing trims each slice, so both read back as 7. Rabat_domyslny closes the text in
            // 2 characters.
            String data = String.format("%s%s%s%1d%18s%5s%-40s%10.0f%1s%1d%4s%2d%02d%18s%02d%20.0f%3d%2d",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Akcja,
                    Kod_towaru,
                    Pozycja_towaru,
                    Nazwa,
                    Cena,
                    Stawka_PTU,
                    Precyzja,
                    TTangoTools.leadingZeros(TTangoTools.bitSetToHex(Flagi), 4),
                    Dzial,
                    HALO,
                    Tandem,
                    Jednostka_miar,
                    Ilosc_na_magazynie,
                    Kod_klawisza,
                    Rabat_domyslny);

            return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
        } else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // Same as the serial field list, with Rabat_domyslny as the sixteenth ';'-terminated
            // value after "I#03".
            String data = String.format("%s%s;%d;%s;%s;%s;%.0f;%s;%d;%4s;%d;%d;%s;%d;%.0f;%d;%d;",
                    Typ_zadania,
                    Podtyp_zadania,
                    Akcja,
                    Kod_towaru,
                    Pozycja_towaru,
                    Nazwa,
                    Cena,
                    Stawka_PTU,
                    Precyzja,
                    TTangoTools.leadingZeros(TTangoTools.bitSetToHex(Flagi), 4),
                    Dzial,
                    HALO,
                    Tandem,
                    Jednostka_miar,
                    Ilosc_na_magazynie,
                    Kod_klawisza,
                    Rabat_domyslny);

            return new TTangoPacket(data, isLastPacket);
        }

        // Any other medium yields a TTangoPacket from its no-argument constructor.
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }

}
