/*
 * Round-trips parameters through an encrypted .ENC file and short texts through password
 * encryption into digit strings. writeParamsToFile and readParamsFromFile must get the same
 * password. The read returns the parameters in write order, with name, value, group and protection
 * flag. encryptPasswd output is decoded by decryptPasswd, while encrypt and decrypt reject input
 * of the wrong shape.
 */
package pl.com.galnolix.encfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parameters in .ENC files and password-encrypted texts.
 */
public class TEncFileFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void paramsWrittenToEncFileReadBackAndWrongPasswordRefused() throws Exception {
        File file = tmp.newFile("klucz.ENC");
        ISerialParam[] params = {
            TEncFileFactory.createParam("CzyDemo", "0", "Licencja", false),
            TEncFileFactory.createParam("NIP", "5260001246", "Firma", true)};
        TEncFileFactory.writeParamsToFile(params, file.getPath(), "Haslo1");

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Two parameters give two records of 1055 bytes; the bytes asserted at the second record's
        // start and at the file's end pin the layout.
        assertEquals(2 * 1055, bytes.length);
        assertEquals(0x01, bytes[1055]);
        assertEquals(0x04, bytes[2 * 1055 - 1]);
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the protected
        // value.
        assertFalse(new String(bytes, "ISO-8859-1").contains("5260001246"));

        ISerialParam[] read = TEncFileFactory.readParamsFromFile(file.getPath(), "Haslo1");
        assertEquals(2, read.length);
        assertEquals("CzyDemo", read[0].getName());
        assertEquals("0", read[0].getValue());
        assertEquals("Licencja", read[0].getGroup());
        assertFalse(read[0].isProtected());
        assertEquals("NIP", read[1].getName());
        assertEquals("5260001246", read[1].getValue());
        assertTrue(read[1].isProtected());

        try {
            // A different password is refused with EEncCryptException instead of returning values.
            TEncFileFactory.readParamsFromFile(file.getPath(), "Haslo2");
            fail();
        } catch (EEncCryptException e) {
            // refused
        }
    }

    @Test
    public void passwordTextsAndDigitStrings() throws Exception {
        String cipher = TEncFileFactory.encryptPasswd("tajne", "Klucz");
        // length byte + text padded with random bytes to at least 6 blocks, 3 digits a byte
        assertEquals(6 * 8 * 3, cipher.length());
        assertTrue(cipher.matches("[0-9]+"));
        // the key is built from upper-case letters
        assertEquals("tajne", TEncFileFactory.decryptPasswd(cipher, "KLUCZ"));

        try {
            TEncFileFactory.encrypt("Klucz", new byte[7]);
            fail();
        } catch (EEncCryptException e) {
            // not a whole number of blocks
        }
        try {
            // Dropping the first digit leaves 143 digits, not a multiple of 24.
            TEncFileFactory.decrypt("Klucz", cipher.substring(1));
            fail();
        } catch (EEncCryptException e) {
            // not 24 digits a block
        }
        try {
            // The string still has 24 characters, but one of them is x.
            TEncFileFactory.decrypt("Klucz", cipher.substring(0, 21) + "x12");
            fail();
        } catch (EEncCryptException e) {
            // not a digit
        }
    }

    @Test
    public void passwordTextLongerThan127BytesIsRecovered() throws Exception {
        // 200 bytes: the length byte is 0xC8
        String text = "haslo-1234".repeat(20);
        // As a signed Java byte 0xC8 is -56, so the round trip holds only if the length is read as
        // unsigned.
        assertEquals(text, TEncFileFactory.decryptPasswd(TEncFileFactory.encryptPasswd(text, "Klucz"), "KLUCZ"));
    }
}
