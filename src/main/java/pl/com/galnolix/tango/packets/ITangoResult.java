/*
 * Lets a result object render itself as an outgoing packet and say whether it is the last one.
 */
package pl.com.galnolix.tango.packets;

import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;

public interface ITangoResult {

    public TTangoPacket getPacket(TANGO_TYPE tType);

    public boolean isLastPacket();
}
