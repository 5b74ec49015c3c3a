/*
 * Holds a single header text and converts it between a fixed-width serial packet and a
 * ';'-separated FTP line. The value constructor stores the text and builds the serial form to
 * confirm it fits. The packet constructor takes the text out by offset or by splitting, depending
 * on the medium, and for serial input rebuilds the packet to check its length.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_B_Header implements ITangoResult
{
    private final String D = "D";
    private final String Typ_zadania = "B";
    private final boolean isLastPacket = true;
    /**
     * Serial length both constructors check. The format gives 1 + 1 + 217 = 219 characters, so
     * createPacket supplies the other 6; the header offset of 3 puts one of them ahead of D.
     */
    private final int packetLenght = 225;

    public final String Tresc_naglowka;
    //----------------------------------------------------------------------------------------------------------------------

    public TDType_B_Header(String Tresc_naglowka) throws ETangoDataProcessException
    {
        this.Tresc_naglowka = Tresc_naglowka;
        String packet = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        // %-217s pads on the right but does not cut, so a header longer than 217 characters
        // lengthens the packet and raises EXCEPTION_0E.
        if (packet.length() != packetLenght)
            throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, packet);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public TDType_B_Header(TTangoPacket packet) throws ETangoDataProcessException
    {
        final String pck = packet.getPacketAsString();
        try {
            if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                // Trim removes the right padding and also any leading spaces of the header. Input
                // shorter than 220 characters makes substring throw, which is reported as
                // EXCEPTION_0E.
                this.Tresc_naglowka = pck.substring(3, 220).trim();
                String packetStr = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
                if (packetStr.length() != packetLenght)
                    throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, pck);
            } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                // An empty header is kept as "". A ';' inside the header cuts it short.
                String tab[] = pck.split(";", -1);
                // Input without any ';' splits into one element, so tab[1] throws and EXCEPTION_0E
                // follows. The first element is not compared with B.
                this.Tresc_naglowka = tab[1].trim();
            } else
                throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, pck);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isLastPacket()
    {
        return isLastPacket;
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type)
    {
        String packetStr;
        if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            packetStr = String.format("%s%s%-217s",
                    this.D,
                    this.Typ_zadania,
                    this.Tresc_naglowka);
            return new TTangoPacket(TTangoTools.createPacket(packetStr, true));
        } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // FTP form is "B;", then the header, then ";", with no D and no padding.
            packetStr = String.format("%s;%s;",
                    this.Typ_zadania,
                    this.Tresc_naglowka);
            return new TTangoPacket(packetStr, true);
        } else {
            return new TTangoPacket();
        }
    }
}
