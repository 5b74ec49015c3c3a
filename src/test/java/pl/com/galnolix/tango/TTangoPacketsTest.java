package pl.com.galnolix.tango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;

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
}
