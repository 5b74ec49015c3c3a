package pl.com.galnolix.cardpayment;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Znacznik TLV w kodowaniu BER (EMV), używany w protokołach terminali (Elavon, PeP, eService)
 * i w danych zapisywanych na kartach.
 * <ul>
 * <li>numer znacznika: jeden bajt, a gdy pięć młodszych bitów pierwszego bajtu jest
 * ustawionych (np. 0x9F, 0xDF) - kolejne bajty, dopóki bajt ma ustawiony najstarszy bit, i jeszcze
 * jeden (0xDF 0x01 to znacznik 0xDF01);</li>
 * <li>długość: do 127 jeden bajt, dalej 0x81 nn albo 0x82 nn nn;</li>
 * <li>wartość: kwoty i liczby w BCD (najstarsza cyfra pierwsza), teksty jako bajty znaków.</li>
 * </ul>
 */
public class TTag {

    private final byte[] tag;
    private final byte[] length;
    private final byte[] value;

    private TTag(byte[] tag, byte[] value) {
        this(tag, encodeLength(value.length), value);
    }

    private TTag(byte[] tag, byte[] length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    // ------------------------------------------------------------------ tworzenie

    /**
     * Znacznik 0xDC z tekstem (np. numer stanowiska POS).
     */
    public static TTag createDC(String value) {
        return new TTag(new byte[]{(byte) 0xDC}, TTools.strLSBBytes(value));
    }

    /**
     * Znacznik 0xDF01 z dwubajtową wartością (rodzaj operacji).
     */
    public static TTag createDF01(byte b1, byte b2) {
        return new TTag(new byte[]{(byte) 0xDF, (byte) 0x01}, new byte[]{b1, b2});
    }

    /**
     * Znacznik 0xDE z dwubajtową wartością (kod błędu / potwierdzenie).
     */
    public static TTag createDE(byte b1, byte b2) {
        return new TTag(new byte[]{(byte) 0xDE}, new byte[]{b1, b2});
    }

    /**
     * Znacznik jednobajtowy bez wartości.
     */
    public static TTag createEmpty(byte tag) {
        return new TTag(new byte[]{tag}, new byte[0]);
    }

    /**
     * Kwota w groszach zapisana w BCD na length bajtach, np. 12.34 na 6 bajtach daje
     * 00 00 00 00 12 34.
     */
    public static TTag createBCDValue(byte tag1, byte tag2, INumber value, int length) {
        return createBCDValue(tag1, tag2, value, length, true);
    }

    /**
     * Kwota zapisana w BCD na length bajtach.
     * @param inMinorUnits true - w groszach (12.34 daje 1234), false - część całkowita (12)
     */
    public static TTag createBCDValue(byte tag1, byte tag2, INumber value, int length, boolean inMinorUnits) {
        long v = inMinorUnits
                ? value.multiply(TNumbersFactory.HUNDRED).round(0).asLong()
                : value.round(0).asLong();
        return new TTag(new byte[]{tag1, tag2}, long2Bcd(v, length));
    }

    /**
     * Liczba całkowita zapisana w BCD na length bajtach, np. 2 na 1 bajcie daje 02.
     */
    public static TTag createBCDIValue(byte tag1, byte tag2, int value, int length) {
        return new TTag(new byte[]{tag1, tag2}, long2Bcd(value, length));
    }

    /**
     * Tekst zapisany w podanym zestawie polskich znaków, po jednym bajcie na znak.
     */
    public static TTag createStringANS(byte tag1, byte tag2, String value, TTools.PlCharSet charSet) {
        return new TTag(new byte[]{tag1, tag2},
                TTools.strLSBBytes(TTools.convertPl(value, TTools.PlCharSet.UTF8, charSet)));
    }

    /**
     * Odczytuje jeden znacznik z tablicy, zaczynając od offset. Długość całego znacznika podaje
     * getBytes().length.
     * @throws IllegalArgumentException gdy dane są ucięte
     */
    public static TTag createReceived(byte[] data, int offset) {
        int o = offset;
        try {
            // numer znacznika
            int tagStart = o;
            if ((data[o++] & 0x1F) == 0x1F) {
                while ((data[o++] & 0x80) != 0) {
                }
            }
            byte[] tag = TTools.subTable(data, tagStart, o - tagStart);
            // długość
            int lengthStart = o;
            int length = data[o++] & 0xFF;
            if (length >= 0x80) {
                int n = length & 0x7F;
                length = 0;
                for (int i = 0; i < n; i++) {
                    length = (length << 8) | (data[o++] & 0xFF);
                }
            }
            if (length > data.length - o) {
                throw new IllegalArgumentException("Nieprawidłowa długość znacznika: " + length);
            }
            return new TTag(tag, TTools.subTable(data, lengthStart, o - lengthStart), TTools.subTable(data, o, length));
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Niekompletny znacznik od pozycji " + offset, ex);
        }
    }

    // ------------------------------------------------------------------ odczyt

    /**
     * @return znacznik zakodowany: numer, długość, wartość
     */
    public byte[] getBytes() {
        return TTools.joinTables(tag, length, value);
    }

    /**
     * @return numer znacznika, bajty numeru od najstarszego, np. 0xDF02
     */
    public int getField() {
        return unsigned(tag);
    }

    /**
     * @return wartość jako liczba binarna bez znaku, najstarszy bajt pierwszy (np. 10 51 daje
     * 0x1051)
     */
    public int getValueAsB() {
        return unsigned(value);
    }

    /**
     * @return wartość jako tekst, każdy bajt jeden znak
     */
    public String getValueAsAN() {
        return TTools.strLSBBytes(value);
    }

    /**
     * @return wartość zapisana cyframi szesnastkowymi - dla danych BCD są to cyfry liczby,
     * np. 20 24 01 31 daje "20240131"
     */
    public String getValueAsN() {
        return TTools.bytes2HexString(value);
    }

    /**
     * @return liczba całkowita zapisana w BCD
     */
    public int getValueAsBCDI() {
        return TTools.bcdBytes2Int(value);
    }

    /**
     * @return kwota zapisana w BCD w groszach, np. 00 00 12 34 daje 12.34
     */
    public INumber getValueAsBCD() {
        long v = 0;
        for (byte b : value) {
            v = v * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return TNumbersFactory.createNumber(v).divideStd(TNumbersFactory.HUNDRED, 2);
    }

    // ------------------------------------------------------------------ pomocnicze

    private static byte[] encodeLength(int n) {
        if (n < 0x80) {
            return new byte[]{(byte) n};
        } else if (n < 0x100) {
            return new byte[]{(byte) 0x81, (byte) n};
        }
        return new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
    }

    private static int unsigned(byte[] bytes) {
        int r = 0;
        for (byte b : bytes) {
            r = (r << 8) | (b & 0xFF);
        }
        return r;
    }

    private static byte[] long2Bcd(long value, int length) {
        String digits = Long.toString(value);
        if (value < 0 || digits.length() > length * 2) {
            throw new IllegalArgumentException("Wartość " + value + " nie mieści się w " + length + " bajtach BCD");
        }
        return TTools.hexString2Bytes(TTools.strPadRight(digits, length * 2, '0'));
    }
}
