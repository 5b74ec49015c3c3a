/*
 * Describes a start request for a task, either built directly or parsed from a received packet
 * whose layout is chosen by its total length; the getters expose the five fields.
 */
package pl.com.galnolix.tango.packets;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.engine.TTangoPacket.TASK_SUBTYPE;
import pl.com.galnolix.tango.engine.TTangoPacket.TASK_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket.TRANSMISSION_TYPE;

public class TSTypeStartPacket {

    private final String S = "S";
    private final TASK_TYPE Typ_zadania;
    private final TRANSMISSION_TYPE Typ_transmisji;
    private final TASK_SUBTYPE Podtyp_zadania;
    private final String Poczatek;
    private final String Koniec;

    public TSTypeStartPacket(TASK_TYPE typ_zadania, TRANSMISSION_TYPE typ_transmisji, TASK_SUBTYPE podtyp_zadania, String Poczatek, String Koniec) {
        this.Typ_zadania = typ_zadania;
        this.Typ_transmisji = typ_transmisji;
        this.Podtyp_zadania = podtyp_zadania;
        this.Poczatek = Poczatek;
        this.Koniec = Koniec;
    }

    /**
     * Character 2 is read before the length check, so a string under three characters throws
     * StringIndexOutOfBoundsException instead of EXCEPTION_13.
     */
    public TSTypeStartPacket(TTangoPacket packet) throws ETangoDataProcessException {
        String aString = packet.getPacketAsString();
        int tmp = -1;
        this.Typ_zadania = TTangoPacket.charToType(aString.charAt(2));
        // A 45-character packet uses the basic layout: the digit at 3, then two 18-character
        // fields at 4 and 22, with subtype BASIC.
        if (aString.length() == 45) {
            tmp = TTangoTools.parseInt(aString.substring(3, 4), -1);
            this.Podtyp_zadania = TASK_SUBTYPE.BASIC;
            this.Poczatek = aString.substring(4, 22);
            this.Koniec = aString.substring(22, 40);
        } else if (aString.length() == 48 || aString.length() == 66) {
            tmp = TTangoTools.parseInt(aString.substring(6, 7), -1);
            this.Podtyp_zadania = TTangoPacket.stringToSubType(aString.substring(3, 6), this.Typ_zadania);
            this.Poczatek = aString.substring(7, 25);
            this.Koniec = aString.substring(25, 43);
        } else {
            throw new ETangoDataProcessException(
                    ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, aString);
        }
        // Digits 0, 1 and 2 map to GET, SET and GET with reset. Anything else, including -1 from a
        // non-numeric character, throws EXCEPTION_02.
        if (tmp == 0) {
            this.Typ_transmisji = TRANSMISSION_TYPE.TRANSIMSION_GET;
        } else if (tmp == 1) {
            this.Typ_transmisji = TRANSMISSION_TYPE.TRANSIMSION_SET;
        } else if (tmp == 2) {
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
