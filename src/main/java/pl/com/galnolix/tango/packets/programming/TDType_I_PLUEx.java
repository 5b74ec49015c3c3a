/*
 * Holds an extended PLU record of subtype "#00" and converts it between fields and a TTangoPacket
 * for the serial-port or FTP manager medium. It adds Pozycja_towaru, a BitSet Flagi,
 * Jednostka_miar, Ilosc_na_magazynie and Kod_klawisza to the basic record. Flagi travels as four
 * hex characters, produced by bitSetToHex and leadingZeros and read back by hexToBitSet. The value
 * constructor and the serial parse path both rebuild the serial packet through getPacket and
 * demand 138 characters. Errors surface as ETangoDataProcessException.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_I_PLUEx implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "I";
    private final String Podtyp_zadania = "#00";
    /**
     * The formatted serial text is 1+1+3+1+18+5+40+10+1+1+4+2+2+18+2+20+3 = 132 characters, and
     * this check expects six more after wrapping.
     */
    private final int packetLenght = 138;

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

    private final boolean isLastPacket;

    //tworzenie struktury do wygenerowania pakietu
    public TDType_I_PLUEx(int Akcja,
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
            boolean isLastPacket) throws ETangoDataProcessException {

        this.Akcja = Akcja;
        this.Kod_towaru = Kod_towaru;
        this.Pozycja_towaru = Pozycja_towaru;
        this.Nazwa = Nazwa;
        this.Cena = Cena;
        this.Stawka_PTU = Stawka_PTU;
        this.Precyzja = Precyzja;
        // The BitSet reference is stored as given, and getPacket reads it on each call, so later
        // changes to that BitSet change the packets built.
        this.Flagi = Flagi;
        this.Dzial = Dzial;
        this.HALO = HALO;
        this.Tandem = Tandem;

        this.Jednostka_miar = Jednostka_miar;
        this.Ilosc_na_magazynie = Ilosc_na_magazynie;
        this.Kod_klawisza = Kod_klawisza;

        this.isLastPacket = isLastPacket;

        // Built only to validate widths: a Nazwa over 40 characters or a Cena needing more than 10
        // digits lengthens the packet past 138, and EXCEPTION_0E is thrown with the built text.
        String data = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (data.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, data);
        }
    }

    //analiza danych pakietu; przy błędzie generuje wyjątek (ETangoDataProcessException)
    public TDType_I_PLUEx(TTangoPacket tangoPacket) throws ETangoDataProcessException {
        String data = tangoPacket.getPacketAsString();
        try {
            if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

                Akcja = TTangoTools.parseInt(data.substring(6, 7).trim(), -1);
                Kod_towaru = data.substring(7, 25).trim();
                Pozycja_towaru = data.substring(25, 30).trim();
                Nazwa = data.substring(30, 70).trim();
                Cena = TTangoTools.parseDouble(data.substring(70, 80).trim(), 0.0);
                Stawka_PTU = data.substring(80, 81).trim();
                Precyzja = TTangoTools.parseInt(data.substring(81, 82).trim(), -1);
                // The four hex characters written by getPacket are turned back into a BitSet.
                Flagi = TTangoTools.hexToBitSet(data.substring(82, 86).trim());
                Dzial = TTangoTools.parseInt(data.substring(86, 88).trim(), -1);
                HALO = TTangoTools.parseInt(data.substring(88, 90).trim(), -1);
                Tandem = data.substring(90, 108).trim();

                Jednostka_miar = TTangoTools.parseInt(data.substring(108, 110).trim(), -1);
                // The 20-character quantity column carries no decimals, because getPacket writes
                // it with %20.0f.
                Ilosc_na_magazynie = TTangoTools.parseDouble(data.substring(110, 130).trim(), 0.0);
                Kod_klawisza = TTangoTools.parseInt(data.substring(130, 133).trim(), -1);

                isLastPacket = tangoPacket.isLastPacket();

                // The parsed values are re-serialised; an Akcja fallback of -1 prints two
                // characters, giving 139, and EXCEPTION_13 is raised.
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, data);
                }

            } else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

                // props[0] is "I#00" as getPacket writes it, and fields 1–14 follow in serial
                // column order. A limit of -1 keeps empty trailing values so the indexes stay
                // fixed.
                String[] props = data.split(";", -1);

                Akcja = TTangoTools.parseInt(props[1].trim(), -1);
                Kod_towaru = props[2].trim();
                Pozycja_towaru = props[3].trim();
                Nazwa = props[4].trim();
                Cena = TTangoTools.parseDouble(props[5].trim(), 0.0);
                Stawka_PTU = props[6].trim();
                Precyzja = TTangoTools.parseInt(props[7].trim(), -1);
                // The FTP flags field is the same hex text as the serial column.
                Flagi = TTangoTools.hexToBitSet(props[8].trim());
                Dzial = TTangoTools.parseInt(props[9].trim(), -1);
                HALO = TTangoTools.parseInt(props[10].trim(), -1);
                Tandem = props[11].trim();

                Jednostka_miar = TTangoTools.parseInt(props[12].trim(), -1);
                Ilosc_na_magazynie = TTangoTools.parseDouble(props[13].trim(), 0.0);
                Kod_klawisza = TTangoTools.parseInt(props[14].trim(), -1);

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
            // Kod_towaru is left-aligned by the nested "%1$-18s". Pozycja_towaru is right-aligned
            // in 5 and then every space becomes '0', so "12" becomes "00012". Dzial, HALO and
            // Jednostka_miar are zero-padded to 2, so 5 becomes "05", and Kod_klawisza fills 3.
            String data = String.format("%s%s%s%1d%s%s%-40s%10.0f%1s%1d%4s%02d%02d%18s%02d%20.0f%3d",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Akcja,
                    String.format("%1$-18s", Kod_towaru),
                    String.format("%5s", Pozycja_towaru).replace(' ', '0'),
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
                    Kod_klawisza);

            return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
        } else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // "%s%s" joins type and subtype with no separator, so the first value is "I#00". Flagi
            // gets the same hex text as the serial form, and the other values are unpadded.
            String data = String.format("%s%s;%d;%s;%s;%s;%.0f;%s;%d;%4s;%d;%d;%s;%d;%.0f;%d;",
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
                    Kod_klawisza);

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
