package pl.com.galnolix.stela.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.junit.Test;

import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TToolsTest {

    private static final String PL = "Zażółć gęślą jaźń ĄĆĘŁŃÓŚŹŻ";

    @Test
    public void crc16Ean13AndPolishCharsetsAsTheDriversUseThem() {
        // CRC16 of a Combo/HD packet core, as in TFiscalPrinterCombo101: check value of CRC-CCITT (XModem)
        assertEquals(0x31C3, TCrc16.calculate("123456789"));
        // EAN-13: 12 digits plus the check digit
        assertEquals("5901234123457", TTools.calculateEAN13Sum("590123412345"));
        // Polish letters in one-byte code pages, as sent with strLSBBytes
        assertArrayEquals(PL.getBytes(Charset.forName("windows-1250")),
                TTools.strLSBBytes(TTools.convertPl(PL, TTools.PlCharSet.UTF8, TTools.PlCharSet.WINDOWS)));
        assertArrayEquals(PL.getBytes(Charset.forName("IBM852")),
                TTools.strLSBBytes(TTools.convertPl(PL, TTools.PlCharSet.UTF8, TTools.PlCharSet.LATINII)));
        assertEquals("Zazolc gesla jazn ACELNOSZZ", TTools.convertPl(PL, TTools.PlCharSet.UTF8, TTools.PlCharSet.ASCII));
        String mazovia = TTools.convertPl(PL, TTools.PlCharSet.UTF8, TTools.PlCharSet.MAZOVIA);
        assertEquals(0xA7, mazovia.charAt(2)); // ż in Mazovia
        assertEquals(PL, TTools.convertPl(mazovia, TTools.PlCharSet.MAZOVIA, TTools.PlCharSet.UTF8));
    }

    @Test
    public void ean13RejectsNonDigitsAndDetectsWrongCheckDigit() {
        // the coupon check in TPCLoyaltyOnlineControler compares the recomputed code
        assertNotEquals("5901234123458", TTools.calculateEAN13Sum("5901234123458".substring(0, 12)));
        try {
            TTools.calculateEAN13Sum("59012341234X");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void statusWordsAndColumns() {
        // fiscal status line: ';' and '/' both separate, index from 0, default when missing
        String status = "1#X0;1;0/12.50/3";
        assertEquals(5, TTools.countWords(status, ";/"));
        assertEquals("12.50", TTools.selectWord(status, 3, ";/"));
        assertEquals("?", TTools.selectWord(status, 9, ";/", "?"));
        // strPadRight aligns right, strMinMax aligns left and cuts
        assertEquals("0012", TTools.strPadRight("12", 4, '0'));
        assertEquals("Razem:  ", TTools.strMinMax("Razem:", 8, 8, ' '));
        assertEquals("Raz", TTools.strMinMax("Razem:", 2, 3, ' '));
        // amount in hundredths on 4 bytes, low byte first (Novitus display frames)
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x04, 0, 0},
                TTools.num2Bytes(TNumbersFactory.createNumber(new BigDecimal("12.34")), 2, 4));
    }

    @Test
    public void bitMaskReadsHighestBitFirstAndRejectsOtherText() throws Exception {
        assertEquals(0xF9, new TBitSet("11111001").intValue());
        try {
            new TBitSet("1120");
            fail();
        } catch (ParseException expected) {
        }
        assertArrayEquals(new byte[0], TTools.hexString2Bytes("1G", new byte[0]));
    }

    @Test
    public void antiTrimTextSurvivesTrimmedStorage() {
        String text = "ab cd ";
        String[] parts = TTools.split(TTools.antiTrimText(text, 3), 3);
        StringBuilder back = new StringBuilder();
        for (String p : parts) {
            back.append(TTools.antiTrimCharRemove(p.trim()));
        }
        assertEquals(text, back.toString());
    }
}
