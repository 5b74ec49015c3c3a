/*
 * Holds one PLU record of ten fields and converts it in both directions between those fields and a
 * TTangoPacket. The serial-port medium uses fixed-width columns wrapped by
 * TTangoTools.createPacket, and the FTP manager medium uses semicolon-separated text. One
 * constructor takes field values and the other parses a received packet. The value constructor and
 * the serial parse path both rebuild the serial form through getPacket and require it to be
 * exactly 84 characters, so getPacket alone defines the serial layout. Every failure surfaces as
 * ETangoDataProcessException.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Every field is final and set once in a constructor, so an instance gives the same packet on each
 * getPacket call.
 */
public class TDType_I_PLU implements ITangoResult {

    private final String D = "D";
    private final String Typ_zadania = "I";
    /**
     * getPacket's serial format yields 1+1+1+18+18+10+1+1+5+2+2+18 = 78 characters, and this check
     * expects six more after wrapping.
     */
    private final int packetLenght = 84;

    /**
     * The trailing numbers give each field's position and its serial column width; the widths hold
     * only while values fit, because the format pads but never cuts.
     */
    public final int Akcja; //1
    public final String Kod_towaru; //2 ->18
    public final String Nazwa;      //3 ->18
    public final double Cena;       //4 ->10
    public final String Stawka_PTU; //5 ->1
    public final int Precyzja;      //6 ->1
    public final String Flagi;      //7 ->5
    public final int Dzial;         //8 ->2
    public final int HALO;          //9 ->2
    public final String Tandem;     //10 ->18

    /**
     * Passed into every packet getPacket builds; when parsing, it is taken from the received
     * packet.
     */
    private final boolean isLastPacket;

    //tworzenie struktury do wygenerowania pakietu
    public TDType_I_PLU(int _Akcja,
            String _Kod_towaru,
            String _Nazwa,
            double _Cena,
            String _Stawka_PTU,
            int _Precyzja,
            String _Flagi,
            int _Dzial,
            int _HALO,
            String _Tandem,
            boolean _isLastPacket) throws ETangoDataProcessException {

        Akcja = _Akcja;
        Kod_towaru = _Kod_towaru;
        Nazwa = _Nazwa;
        Cena = _Cena;
        Stawka_PTU = _Stawka_PTU;
        Precyzja = _Precyzja;
        Flagi = _Flagi;
        Dzial = _Dzial;
        HALO = _HALO;
        Tandem = _Tandem;

        isLastPacket = _isLastPacket;

        // The packet is built only to measure it: %-18s and %18s pad short values but never
        // truncate, so a 20-character Nazwa gives 86 characters instead of 84, and the constructor
        // throws EXCEPTION_0E with the built text.
        String data = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (data.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, data);
        }

    }

    //analiza danych pakietu; przy błędzie generuje wyjątek (ETangoDataProcessException)
    public TDType_I_PLU(TTangoPacket tangoPacket) throws ETangoDataProcessException {
        String data = tangoPacket.getPacketAsString();

        // Each branch that does not throw must assign every final field, which is why both medium
        // branches set all eleven.
        try {

            if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {

                // Offsets are one above the positions in getPacket's format (Akcja is index 2
                // there and 3 here), so the received string carries one character before "D". Each
                // slice is trimmed, and numeric slices pass -1 or 0.0 as the fallback to
                // TTangoTools.
                Akcja = TTangoTools.parseInt(data.substring(3, 4).trim(), -1);
                Kod_towaru = data.substring(4, 22).trim();
                Nazwa = data.substring(22, 40).trim();
                Cena = TTangoTools.parseDouble(data.substring(40, 50).trim(), 0.0);
                Stawka_PTU = data.substring(50, 51).trim();
                Precyzja = TTangoTools.parseInt(data.substring(51, 52).trim(), -1);
                Flagi = data.substring(52, 57).trim();
                Dzial = TTangoTools.parseInt(data.substring(57, 59).trim(), -1);
                HALO = TTangoTools.parseInt(data.substring(59, 61).trim(), -1);
                Tandem = data.substring(61, 79).trim();

                isLastPacket = tangoPacket.isLastPacket();

                // Round-trip check on the parsed values: if Akcja falls back to -1, %1d prints
                // "-1", the packet grows to 85 characters and EXCEPTION_13 is raised.
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, data);
                }

            } else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

                // A limit of -1 keeps trailing empty fields, so the indexes stay fixed. props[0]
                // holds the "I" that getPacket writes first and is skipped. Too few fields throw
                // ArrayIndexOutOfBoundsException, which the catch below turns into EXCEPTION_0E.
                String[] props = data.split(";", -1);

                Akcja = TTangoTools.parseInt(props[1].trim(), -1);
                Kod_towaru = props[2].trim();
                Nazwa = props[3].trim();
                Cena = TTangoTools.parseDouble(props[4].trim(), 0.0);
                Stawka_PTU = props[5].trim();
                Precyzja = TTangoTools.parseInt(props[6].trim(), -1);
                Flagi = props[7].trim();
                Dzial = TTangoTools.parseInt(props[8].trim(), -1);
                HALO = TTangoTools.parseInt(props[9].trim(), -1);
                Tandem = props[10].trim();

                isLastPacket = tangoPacket.isLastPacket();

            } else {
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as a short serial string making substring throw, becomes
            // EXCEPTION_0E carrying the raw text.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, data);
        }
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {

        if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // Columns in order: D, I, Akcja (1), Kod_towaru right-aligned (18), Nazwa left-aligned
            // (18), Cena without decimals (10, so 1234.0 becomes six spaces then "1234"),
            // Stawka_PTU, Precyzja, Flagi, Dzial, HALO, and Tandem right-aligned (18).
            String data = String.format("%s%s%1d%18s%-18s%10.0f%1s%1d%5s%2d%2d%18s",
                    D,
                    Typ_zadania,
                    Akcja,
                    Kod_towaru,
                    Nazwa,
                    Cena,
                    Stawka_PTU,
                    Precyzja,
                    Flagi,
                    Dzial,
                    HALO,
                    Tandem);

            return new TTangoPacket(TTangoTools.createPacket(data, isLastPacket));
        } else if (mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

            // One line of ';'-terminated values with no padding, starting with the task type;
            // Akcja 1 and code "A1" begin as "I;1;A1;".
            String data = String.format("%s;%d;%s;%s;%.0f;%s;%d;%s;%d;%d;%s;",
                    Typ_zadania,
                    Akcja,
                    Kod_towaru,
                    Nazwa,
                    Cena,
                    Stawka_PTU,
                    Precyzja,
                    Flagi,
                    Dzial,
                    HALO,
                    Tandem);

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
