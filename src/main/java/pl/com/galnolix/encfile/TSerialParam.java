/*
 * Holds one system parameter of an .ENC file, either built from values or parsed from a decrypted
 * record, whose layout the record constructor validates before it cuts out the three text fields.
 */
package pl.com.galnolix.encfile;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Parametr systemowy zapisywany w pliku .ENC.
 * Rekord po odszyfrowaniu: nazwa (100 bajtów), wartość (100), grupa (100),
 * znacznik ochrony ('1' lub '0'), dalej zera do pełnego bloku 8 bajtów; teksty dopełnione zerami.
 */
final class TSerialParam implements ISerialParam {

    /**
     * Width of each text field; the protection flag sits at 3 * FIELD_SIZE = 300.
     */
    private static final int FIELD_SIZE = 100;

    private final String name;
    private final String value;
    private final String group;
    private final boolean isProtected;

    TSerialParam(String name, String value, String group, boolean isProtected) {
        this.name = name;
        this.value = value;
        this.group = group;
        this.isProtected = isProtected;
    }

    /**
     * Odczyt odszyfrowanego rekordu; rekord o złej budowie (np. odszyfrowany złym hasłem)
     * jest odrzucany.
     */
    TSerialParam(byte[] record) throws EEncCryptException {
        int flagIndex = 3 * FIELD_SIZE;
        // A record must reach past the flag byte and carry '0' or '1' there; since length > 300 is
        // required, the three field reads below stay within the array.
        boolean valid = record.length > flagIndex
                && (record[flagIndex] == 0x30 || record[flagIndex] == 0x31);
        // Every byte after the flag must be zero, e.g. bytes 301..303 of a 304-byte record; a
        // nonzero byte rejects the record.
        for (int i = flagIndex + 1; valid && i < record.length; ++i) {
            valid = record[i] == 0;
        }
        if (!valid) {
            throw new EEncCryptException("Nieprawidłowe hasło lub uszkodzony rekord pliku ENC");
        }
        name = field(record, 0);
        value = field(record, FIELD_SIZE);
        group = field(record, 2 * FIELD_SIZE);
        isProtected = record[flagIndex] == 0x31;
    }

    /**
     * Takes the 100-byte slice at begin and converts only the bytes before the first zero; a field
     * with no zero keeps all 100.
     */
    private static String field(byte[] record, int begin) {
        byte[] bytes = TTools.subTable(record, begin, FIELD_SIZE);
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            ++len;
        }
        return TTools.strLSBBytes(TTools.subTable(bytes, 0, len));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public boolean isProtected() {
        return isProtected;
    }
}
