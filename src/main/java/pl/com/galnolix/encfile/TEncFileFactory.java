package pl.com.galnolix.encfile;

import java.security.SecureRandom;

/**
 * Fabryka klas odpowiedzialnych za kodowanie/dekodowanie plików .ENC z
 * parametrami systemowymi.
 */
public final class TEncFileFactory {

    //Hasło do szyfrowania
    private static final String PASS
            = "ENC_PASSWORD_PLACEHOLDER";

    /**
     * Metoda fabrykująca interfejs parametrów systemowych.
     *
     * @param name nazwa parametru
     * @param value wartość parametru
     * @param group grupa parametru
     * @param isproteced czy chroniony
     * @return obiekt interfejsu parametrów systemowych.
     */
    public static ISerialParam createParam(String name, String value,
            String group, boolean isproteced) {
        return new TSerialParam(name, value, group, isproteced);
    }

    /**
     * Metoda odczytuje parametry systemowe z zaszyfrowanego pliku.
     *
     * @param filename nazwa pliku
     * @param encodePassword hasło do szyfrowania
     * @return tablica parametrów systemowych
     * @throws EEncCryptException
     */
    public static ISerialParam[] readParamsFromFile(String filename, String encodePassword)
            throws EEncCryptException {
        TEncFile encFile = new TEncFile(encodePassword);

        return encFile.readParams(filename);
    }

    /**
     * Metoda zapisuje parametry systemowe do zakodowanego pliku.
     *
     * @param params tablica parametrów systemowych
     * @param filename plik docelowy
     * @param encodePassword hasło do kodowania
     * @throws EEncCryptException
     */
    public static void writeParamsToFile(ISerialParam[] params, String filename, String encodePassword)
            throws EEncCryptException {

        TEncFile encFile = new TEncFile(encodePassword);
        encFile.writeParams(params, filename);
    }

    /**
     * Metoda udostępniająca podstawową klasę kryptograficzną.
     *
     * @param isEncodeTrible - tryb kodowania 3xDES
     * @param klucz1 - pierwszy klucz do kodowania/dekodowania
     * @param klucz2 - drugi klucz do kodowania/dekodowania
     * @param bin - Tablica bajtów do kodowania/dekodowania
     * @param allowEmpty czy dla pustej tablicy zwracany jest pusty ciąg
     * @return zakodowany ciąg cyfr
     * @throws pl.com.galnolix.encfile.EEncCryptException
     */
    public static String encToolsBinaryEncryptToStr(final boolean isEncodeTrible, final String klucz1,
            final String klucz2, final byte[] bin, final boolean allowEmpty) throws EEncCryptException {
        TEncTools encTools = new TEncTools(isEncodeTrible, klucz1, klucz2);
        return encTools.binaryEncryptToStr(bin, allowEmpty);
    }

    /**
     * Metoda udostępniająca podstawową klasę kryptograficzną.
     *
     * @param isEncodeTrible - tryb kodowania 3xDES
     * @param klucz1 - pierwszy klucz do kodowania/dekodowania
     * @param klucz2 - drugi klucz do kodowania/dekodowania
     * @param strDecode - zakodowany ciąg cyfr
     * @return odkodowana tablica bajtów
     * @throws pl.com.galnolix.encfile.EEncCryptException
     */
    public static byte[] encToolsBinaryDecryptToStr(final boolean isEncodeTrible, final String klucz1,
            final String klucz2, final String strDecode) throws EEncCryptException {
        TEncTools encTools = new TEncTools(isEncodeTrible, klucz1, klucz2);
        return encTools.binaryDecryptFromStr(strDecode);
    }

    /**
     * Zakodowanie ciągu bytów hasłem.
     *
     * @param password - hasło do kodowania
     * @param bytes - bytes do zakodowania
     * @return tekst zapisany do pliku
     * @throws EEncCryptException
     */
    public static String encrypt(String password, byte[] bytes) throws EEncCryptException {
        if (bytes.length % 8 != 0) {
            throw new EEncCryptException("Ilość bajtów do zakodowania musi być wielokrotnością 8");
        }

        TEncTools encTools = new TEncTools(true, password, "");
        return encTools.binaryEncryptToStr(bytes, false);
    }

    /**
     * Dekodowanie ciągu bytów z pliku hasłem.
     *
     * @param password - hasło do kodowania
     * @param cipher - ciąg zaszyfrowany
     * @return odszyfrowane bajty
     * @throws EEncCryptException
     */
    public static byte[] decrypt(String password, String cipher)
            throws EEncCryptException {
        TEncTools encTools = new TEncTools(true, password, "");
        return encTools.binaryDecryptFromStr(cipher);
    }

    /**
     * Zakodowanie tekstu hasłem.
     *
     * @param text - text do zakodowania
     * @param pass - hasło do kodowania
     * @return tekst zapisany do pliku
     * @throws EEncCryptException
     */
    public static String encryptPasswd(String text, String pass)
            throws EEncCryptException {
        SecureRandom rand = new SecureRandom();

        byte[] bytes = text.getBytes();

        int s = (bytes.length + 1 + 7) / 8;
        s = (s < 6) ? 6 : s;

        byte[] complBytes = new byte[s * 8];

        complBytes[0] = new Integer(bytes.length).byteValue();

        int i = 1;
        for (int ind = 0; ind < bytes.length; ind++) {
            complBytes[i++] = bytes[ind];

        }

        byte[] rnd = new byte[complBytes.length - (bytes.length + 1)];
        rand.nextBytes(rnd);

        i = 0;
        for (int ind = 0; ind < rnd.length; ind++) {
            complBytes[bytes.length + 1 + i++] = rnd[ind];

        }

        return encrypt(pass, complBytes);
    }

    /**
     * Dekodowanie tekstu zapisanego do pliku hasłem.
     *
     * @param text - text zakodowany
     * @param pass - hasło do kodowania
     * @return odszyfrowany tekst
     * @throws EEncCryptException
     */
    public static String decryptPasswd(String text, String pass)
            throws EEncCryptException {
        byte[] bytes = decrypt(pass, text);

        if (bytes.length == 0) {
            return "";
        }
        int l = bytes[0] & 0xFF;
        byte[] text2Code = new byte[l];

        for (int ind = 1; ind < l + 1; ind++) {
            text2Code[ind - 1] = bytes[ind];
        }

        return new String(text2Code);
    }

    /**
     * Tworzy 8-literowy kod na podstawie hasła.
     *
     * @param pass
     * @return
     * @throws EEncCryptException
     */
    public static String createPCMPassword(String pass) throws EEncCryptException {
        byte[] bs = pass.getBytes();

        String codeRes = encToolsBinaryEncryptToStr
                (true, "PCM_KEY1_PLACEHOLDER", "PCM_KEY2_PLACEHOLDER", bs, false);

        char[] alphabet = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

        String modRes = "";

        codeRes = new String(codeRes);

        while (codeRes.length() < 48) {
            codeRes = codeRes + "0";
        }

        for (int i = 0; i < 8; i++) {
            int code = (codeRes.charAt(3 * i) - '0') * 100 + (codeRes.charAt(3 * i + 1) - '0') * 10 + (codeRes.charAt(3 * i + 2) - '0');
            code += (codeRes.charAt(3 * i + 24) - '0') * 100 + (codeRes.charAt(3 * i + 25) - '0') * 10 + (codeRes.charAt(3 * i + 26) - '0');
            code = code % alphabet.length;
            modRes += alphabet[code];
        }

        return modRes;
    }

    public static String decryptPass(String passwd) throws EEncCryptException {
        return decryptPasswd(passwd, PASS);
    }

    public static String encryptPass(String passwd) throws EEncCryptException {
        return encryptPasswd(passwd, PASS);
    }
}
