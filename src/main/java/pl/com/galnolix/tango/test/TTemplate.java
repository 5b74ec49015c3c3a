/*
 * Represents one packet carrying a text field. One constructor reads the text from an incoming
 * TTangoPacket and the other takes it directly, while getPacket rebuilds a packet from the fixed
 * fields through TTangoTools.createPacket. Both constructors then require the rebuilt packet to be
 * exactly packetLenght characters long and throw ETangoDataProcessException otherwise, with a
 * different exception type in each constructor.
 */
package pl.com.galnolix.tango.test;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.TTangoPacket;

public class TTemplate {

public final String Tekst;

private final String D = "";
private final String Typ_zadania= "";

private final String Podtyp_zadania = "#07";
private final boolean isLastPacket = true;
/**
 * Expected length in characters of the string returned by getPacket().getPacketAsString().
 */
private final int packetLenght = 191;


/**
 * Takes characters 6 to 65 of the packet string, trimmed, so a packet shorter than 66 characters
 * throws StringIndexOutOfBoundsException before the length check is reached; that check measures
 * the rebuilt packet, not the one passed in.
 */
public TTemplate(TTangoPacket packet) throws ETangoDataProcessException {
    //Odczyt tekstu z pakietu
    Tekst = packet.getPacketAsString().substring(6, 66).trim();

    //Kontrola dlugosci pakietu
    if ( getPacket().getPacketAsString().length() != packetLenght)
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
}


public TTemplate(String Tekst) throws ETangoDataProcessException{
    this.Tekst = Tekst;
    if ( getPacket().getPacketAsString().length() != packetLenght)
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
}


/**
 * Hands the formatted body and the isLastPacket flag, fixed at true, to TTangoTools.createPacket
 * and wraps the result in a new TTangoPacket on every call.
 */
public TTangoPacket getPacket(){



   String pom = String.format(
                              "",
                              Typ_zadania,
                              D,
                              Podtyp_zadania
                             );

    return new TTangoPacket(TTangoTools.createPacket(pom, isLastPacket));
}
    public boolean isLastPacket() {
        return true;
    }
}
