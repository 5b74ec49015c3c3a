package pl.com.galnolix.stela.tools;

import java.text.ParseException;

/**
 * Zbior bitow slowa statusu urzadzenia (bity 0..31) z opcjonalnymi nazwami bitow.
 */
public class TBitSet {

    private static final int SIZE = 32;

    private int value;
    private final String[] names = new String[SIZE];

    /**
     * @param value wartosc slowa statusu
     */
    public TBitSet(int value) {
        this.value = value;
    }

    /**
     * @param value bajt statusu (bez rozszerzania znaku)
     */
    public TBitSet(byte value) {
        this(value & 0xFF);
    }

    /**
     * @param names nazwy kolejnych bitow, od bitu 0
     * @param value wartosc slowa statusu
     */
    public TBitSet(String[] names, int value) {
        this(value);
        for (int i = 0; i < names.length && i < SIZE; i++) {
            this.names[i] = names[i];
        }
    }

    /**
     * @param bits zapis dwojkowy, najstarszy bit pierwszy, np. "10000001" to bity 7 i 0
     * @throws ParseException gdy tekst nie jest zapisem dwojkowym
     */
    public TBitSet(String bits) throws ParseException {
        if (bits == null || bits.isEmpty() || bits.length() > SIZE) {
            throw new ParseException("Niepoprawny zapis bitow: " + bits, 0);
        }
        int v = 0;
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c != '0' && c != '1') {
                throw new ParseException("Niepoprawny zapis bitow: " + bits, i);
            }
            v = (v << 1) | (c - '0');
        }
        this.value = v;
    }

    /**
     * Ustawia nowa wartosc slowa statusu (nazwy bitow zostaja).
     */
    public void fromInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean get(int bit) {
        return (value & (1 << bit)) != 0;
    }

    public void clear(int bit) {
        value &= ~(1 << bit);
    }

    public void setName(int bit, String name) {
        names[bit] = name;
    }

    /**
     * Ustawione bity, kazdy w nawiasach kwadratowych: nazwa bitu, a bez nazwy jego numer,
     * np. "[TRN][b3]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIZE; i++) {
            if (get(i)) {
                sb.append('[').append(names[i] != null ? names[i] : "b" + i).append(']');
            }
        }
        return sb.toString();
    }
}
