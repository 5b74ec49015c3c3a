/*
 * Builds the E-type reply packet that carries an error code for a given task, transmission type
 * and data range. Every instance reports itself as the last packet.
 */
package pl.com.galnolix.tango.packets;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.engine.TTangoPacket.TASK_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket.TRANSMISSION_TYPE;

public class TETypeErrorCode implements ITangoResult {

    private final String E = "E";
    public final TASK_TYPE Typ_zadania;
    public final TRANSMISSION_TYPE Typ_transmisji;
    public final String Kod_bledu;
    public final String Poczatek;
    public final String Koniec;
    private final boolean isLastPacket = true;

    public TETypeErrorCode(
            TASK_TYPE Typ_zadania,
            TRANSMISSION_TYPE Typ_transmisji,
            String Kod_bledu,
            String Poczatek,
            String Koniec) {
        this.Typ_zadania = Typ_zadania;
        this.Typ_transmisji = Typ_transmisji;
        this.Kod_bledu = Kod_bledu;
        this.Poczatek = Poczatek;
        this.Koniec = Koniec;
    }

    @Override
    public TTangoPacket getPacket(TANGO_TYPE tType) {
        // An unmatched or null transmission type falls back to digit 0, the same as GET.
        int tmpTyp_transmisji = 0;

        //Typ_transmisji: 0: GET, 1: SET, 2: GET z kasowaniem
        if (this.Typ_transmisji == TRANSMISSION_TYPE.TRANSIMSION_GET) {
            tmpTyp_transmisji = 0;
        } else if (this.Typ_transmisji == TRANSMISSION_TYPE.TRANSIMSION_SET) {
            tmpTyp_transmisji = 1;
        } else if (this.Typ_transmisji == TRANSMISSION_TYPE.TRANSIMSION_GET_AND_RESET) {
            tmpTyp_transmisji = 2;
        }

        // The fields are joined with no separators. %2s and %18s pad shorter values with leading
        // spaces but do not cut longer ones, so code "7" becomes " 7". The tType argument is not
        // used.
        String packetData = String.format("%s%c%d%2s%18s%18s",
                E,
                TTangoPacket.typeToChar(this.Typ_zadania),
                tmpTyp_transmisji,
                this.Kod_bledu,
                this.Poczatek,
                this.Koniec);

        return new TTangoPacket(TTangoTools.createPacket(packetData, true));
    }

    @Override
    public boolean isLastPacket() {
        return isLastPacket;
    }
}
