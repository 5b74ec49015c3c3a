/*
 * Describes a clear request that is either built locally from a start value, with CLEAR, GET with
 * reset and an empty end, or parsed from a received packet; the getters expose the fields. A
 * parsed packet keeps whatever task type its own character gives, and it is accepted only with
 * transmission digit 2.
 */
package pl.com.galnolix.tango.packets;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.engine.TTangoPacket.TASK_SUBTYPE;
import pl.com.galnolix.tango.engine.TTangoPacket.TASK_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket.TRANSMISSION_TYPE;

public class TSTypeClearPacket {

    private final String S = "S";
    private final TASK_TYPE Typ_zadania;
    private final TRANSMISSION_TYPE Typ_transmisji;
    private final TASK_SUBTYPE Podtyp_zadania;
    private final String Poczatek;
    private final String Koniec;

    public TSTypeClearPacket(String Poczatek) {
        this.Typ_zadania = TASK_TYPE.CLEAR;
        this.Typ_transmisji = TRANSMISSION_TYPE.TRANSIMSION_GET_AND_RESET;
        this.Podtyp_zadania = TASK_SUBTYPE.BASIC;
        this.Poczatek = Poczatek;
        this.Koniec = new String();
    }

    public TSTypeClearPacket(TTangoPacket packet) throws ETangoDataProcessException {
        String aString = packet.getPacketAsString();
        this.Typ_zadania = TTangoPacket.charToType(aString.charAt(2));
        this.Podtyp_zadania = TASK_SUBTYPE.BASIC;

        // Character 3 is the transmission digit. A non-numeric value parses to -1 and is rejected
        // below.
        int tmp = TTangoTools.parseInt(aString.substring(3, 4), -1);

        // The range sits at fixed offsets, two 18-character fields starting at 4 and 22, so a
        // string shorter than 40 characters throws StringIndexOutOfBoundsException here.
        this.Poczatek = aString.substring(4, 22);
        this.Koniec = aString.substring(22, 40);

        if (tmp == 2) {
            this.Typ_transmisji = TRANSMISSION_TYPE.TRANSIMSION_GET_AND_RESET;
        } else {
            throw new ETangoDataProcessException(
                    ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_02);
        }
    }

    public TASK_TYPE getTaskType() {
        return this.Typ_zadania;
    }

    public TASK_SUBTYPE getTaskSubType() {
        return this.Podtyp_zadania;
    }

    public TRANSMISSION_TYPE getTransmissionType() {
        return this.Typ_transmisji;
    }

    public String getStart() {
        return this.Poczatek;
    }

    public String getEnd() {
        return this.Koniec;
    }
}
