/*
 * Carries a packet as text and turns it back into bytes on request. The constructor that takes a
 * received packet always marks it as last, while the other constructor lets the caller choose.
 */
package pl.com.galnolix.tango.packets;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;

public class TPTypeECopyPacket implements ITangoResult {

    public final String Packet;
    private final boolean isLastPacket;

    public TPTypeECopyPacket(String Packet, boolean isLastPacket) throws ETangoDataProcessException {
        this.Packet = Packet;
        this.isLastPacket = isLastPacket;
    }

    public TPTypeECopyPacket(TTangoPacket packet) throws ETangoDataProcessException {
        this.Packet = packet.getPacketAsString();
        this.isLastPacket = true;
    }

    @Override
    public TTangoPacket getPacket(TANGO_TYPE tType) {
        // The same packet comes back for every tType, since the argument is ignored.
        return new TTangoPacket(TTangoTools.stringToByteArray(this.Packet));
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
