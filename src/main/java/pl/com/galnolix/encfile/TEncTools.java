/*
 * Wraps TEncCrypt to turn bytes into a string of 3-digit decimal numbers and back, 8 bytes per
 * cipher block. The constructor sets the triple mode and then derives a 16-byte key from two
 * strings in setKeys. Each instance owns its own TEncCrypt.
 */
package pl.com.galnolix.encfile;

import pl.com.galnolix.stela.tools.TTools;

final class TEncTools {

    private final TEncCrypt crypt = new TEncCrypt();

    TEncTools(boolean isEncodeTrible, String klucz1, String klucz2) {
        if (isEncodeTrible) {
            crypt.tripleEnable();
        } else {
            crypt.tripleDisable();
        }

        setKeys(klucz1, klucz2);
    }

    String binaryEncryptToStr(byte[] bin, boolean allowEmpty) throws EEncCryptException {
        String result = "";

        byte[] strBlock = new byte[8];
        // Rounds up to whole blocks: 10 bytes give 2 blocks and 48 digits, with zeros as padding.
        // Empty input gives one zero block unless allowEmpty is set, in which case the result is
        // "".
        int blockCount = (bin.length + 8 - 1) / 8;
        if (blockCount == 0 && allowEmpty == false) {
            blockCount = 1;
        }

        for (int blockInx = 0; blockInx < blockCount; ++blockInx) {
            for (int byteInx = 0; byteInx < 8; ++byteInx) {
                int i = blockInx * 8 + byteInx;
                if (i < bin.length) {
                    strBlock[byteInx] = bin[i];
                } else {
                    strBlock[byteInx] = 0;
                }
            }
            // The block is read back after this call, so encryption works in place.
            crypt.encryptTriple(strBlock, null);
            for (int j = 0; j < 8; ++j) {
                // Each byte is written as an unsigned value, e.g. -1 becomes "255".
                result += String.format("%03d", 0x00FF & strBlock[j]);
            }
        }
        return result;
    }

    byte[] binaryDecryptFromStr(String bin) throws EEncCryptException {
        byte[] strBlock = new byte[8];

        // 24 digits make one 8-byte block.
        if (bin.length() % 24 != 0) {
            throw new EEncCryptException("Rozmiar bloku do zdekodowania musi być podzielny przez 24 (3 cyfry * 8 bajtów)");
        }

        byte[] result = new byte[bin.length() / 3];
        int writeInx = 0;

        int blockCount = bin.length() / 24;

        for (int blockInx = 0; blockInx < blockCount; ++blockInx) {
            for (int byteInx = 0; byteInx < 8; ++byteInx) {
                int readHere = (blockInx * 8 + byteInx) * 3;
                try {
                    strBlock[byteInx] =
                            (byte) (0x00FF & Integer.valueOf(bin.substring(readHere, 3 + readHere)));
                } catch (NumberFormatException ex) {
                    throw new EEncCryptException("Nieprawidłowy ciąg do zdekodowania");
                }
            }

            crypt.decryptTriple(strBlock, null);
            for (int j = 0; j < 8; ++j) {
                result[writeInx++] = strBlock[j];
            }
        }

        // Zero padding added by encryption is returned as well; callers must know the real length.
        return result;
    }

    private void setKeys(String klucz1, String klucz2) {
        // Key byte i is the XOR of both keys' uppercase Windows-codepage bytes at i; a missing
        // character adds nothing and characters past 16 are ignored, so an empty klucz2 leaves
        // klucz1's bytes as the key.
        byte[] orginalKey = new byte[16];
        for (int i = 0; i < 16; ++i) {
            orginalKey[i] = 0x00;
            if (klucz1.length() > i) {
                orginalKey[i] ^= toUpperPl(klucz1.charAt(i));
            }
            if (klucz2.length() > i) {
                orginalKey[i] ^= toUpperPl(klucz2.charAt(i));
            }
        }
        crypt.tripleEnable();
        // The two 8-byte halves of the key are loaded as the triple key pair.
        crypt.loadKeyTriple(
                TTools.subTable(orginalKey, 0, 8),
                TTools.subTable(orginalKey, 8, 8));
    }

    private byte toUpperPl(char ch) {
        String strPl =
                TTools.convertPl(String.valueOf(Character.toUpperCase(ch)),
                TTools.PlCharSet.UTF8, TTools.PlCharSet.WINDOWS);
        // Only the first byte of the converted character is used.
        return TTools.strLSBBytes(strPl)[0];
    }
}
