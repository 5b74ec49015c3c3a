package pl.com.galnolix.tango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.BitSet;

import org.junit.Test;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.programming.TDType_A_CustomMenuItems;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkSettings;
import pl.com.galnolix.tango.packets.programming.TDType_D_CashierEx;
import pl.com.galnolix.tango.packets.programming.TDType_D_Role;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroupEx50;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.programming.TDType_r_PLUChange;

/**
 * Programming records written by their own encoder and read back by their parser, as the POS and
 * the back office exchange them.
 */
public class TTangoPacketsTest {

    /** A serial record that parses but does not re-encode to its length is refused with code 13. */
    @Test
    public void lengthMismatchIsReportedWithItsOwnCode() throws Exception {
        String sent = new TDType_I_PLU(1, "1", "Herbata", 500, "A", 2, "00000", 1, 0, "", true)
                .getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // A blank action digit reads as -1, which takes two characters when written again.
        String blankAction = sent.substring(0, 3) + " " + sent.substring(4);
        try {
            new TDType_I_PLU(new TTangoPacket(TTangoTools.stringToByteArray(blankAction)));
            fail();
        } catch (ETangoDataProcessException e) {
            assertEquals("13", e.getErrorHexCode());
        }
    }

    @Test
    public void networkSettingsWithOrdinaryAddressesTravelOverSerial() throws Exception {
        TDType_A_NetworkSettings sent = new TDType_A_NetworkSettings("192.168.1.10", "255.255.255.0", "192.168.1.1",
                "8.8.8.8");
        TDType_A_NetworkSettings read = new TDType_A_NetworkSettings(sent.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT));
        assertEquals("192.168.1.10", read.Adres_IP_kasy);
        assertEquals("8.8.8.8", read.Domyslny_serwer_DNS);
    }

    @Test
    public void menuItemsShorterThanThreeCharactersKeepTheirPlaces() throws Exception {
        String[] items = {"A", "BC", "DEF"};
        TTangoPacket sent = new TDType_A_CustomMenuItems(1, items).getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
        assertArrayEquals(items, new TDType_A_CustomMenuItems(sent).Pozycja);
    }

    /** The FTP line of an extended group carries its subtype, so it is not taken for a base group. */
    @Test
    public void extendedGroupFtpLineIsReadAsExtendedGroup() throws Exception {
        TTangoPacket line = new TDType_H_PLUGroupEx50(1, 2, "Napoje", "500", "A", "0000", 0, 18, "0000", true)
                .getPacket(ITangoEngine.TANGO_TYPE.FTP_MANAGER);
        assertEquals(TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX, line.getTaskSubType());
        assertEquals(18, new TDType_H_PLUGroupEx50(line).Minimalny_wiek_kupujacego);
    }

    /** The extended cashier's name starts its field, as the role's name does. */
    @Test
    public void extendedCashierNameIsLeftAlignedAsInTheRoleRecord() throws Exception {
        String cashier = new TDType_D_CashierEx(1, 3, "Anna", "1234", 1, new BitSet(), new BitSet(), true)
                .getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        String role = new TDType_D_Role(1, 3, "Anna", new BitSet(), true)
                .getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        assertEquals(role.substring(9, 29), cashier.substring(9, 29));
    }

    /** A price change of eight digits (in grosze) goes out in the PLU record's number form and reads back. */
    @Test
    public void largePriceChangeTravelsOverSerial() throws Exception {
        TTangoPacket sent = new TDType_r_PLUChange("5901234123457", "", 12345678, "", 2, "0000", 1, 0, "")
                .getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
        assertEquals("  12345678", sent.getPacketAsString().substring(21, 31));
        assertEquals(12345678, new TDType_r_PLUChange(sent).Cena, 0);
    }
}
