/*
 * Converts discount and surcharge settings to and from packet text: four whole-number percentages
 * and four amounts. The serial layout uses fixed columns of 5 and 10 characters, and the
 * FTP-manager layout separates values with semicolons. One constructor takes the values and the
 * other decodes a received TTangoPacket. Each constructor, and the serial branch of the other,
 * calls getPacket to render the serial form and checks its length against packetLenght, which
 * rejects values wider than their columns. Every packet of this type is marked as the last one.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * 
 * Klasa definiująca wiadomość do ustawienia parametrów rabatu/narzutu
 * 
 *<pre>
     -------------------------------------------------------------------------------
    |  Pole                         | Opis                          | Długość       |
    | Procentowy rabat standardowy  | Bez %                         |             5 |
    | Procentowy                    | Bez %                         |             5 |
    |  rabat maksymalny             |                               |               |
    | Procentowy                    | Bez %                         |             5 |
    |  narzut standardowy           |                               |               |
    | Procentowy                    | Bez %                         |             5 |
    |  narzut maksymalny            |                               |               |
    | Kwotowy                       |                               |            10 |
    |  rabat standardowy            |                               |               |
    | Kwotowy                       |                               |            10 |
    |  rabat maksymalny             |                               |               |
    | Kwotowy                       |                               |            10 |
    |  narzut standardowy           |                               |               |
    | Kwotowy                       |                               |            10 |
    |  narzut maksymalny            |                               |               |
     -------------------------------------------------------------------------------
</pre>
 */
public class TDType_G_DiscountsSettings implements ITangoResult {

    /**
     * The serial packet begins with both letters, DG, while the FTP form writes only Typ_zadania
     * as its first field.
     */
    private final String D = "D";
    private final String Typ_zadania = "G";
    /**
     * This is fixed at true, so every packet built here, and every decoded object, is marked last.
     */
    private final boolean isLastPacket = true;
    /**
     * The formatted serial text is 2 + 4 × 5 + 4 × 10 = 62 characters, and the packet string built
     * from it by createPacket must measure 68.
     */
    private final int packetLenght = 68;

    /**
     * Bez %
     */
    public final int Standardowy_rabat_procentowy;
    /**
     * Bez %
     */
    public final int Maksymalny_rabat_procentowy;
    /**
     * Bez %
     */
    public final int Standardowy_narzut_procentowy;
    /**
     * Bez %
     */
    public final int Maksymalny_narzut_procentowy;

    /**
     * The four amounts are doubles, but both layouts write them without decimals and round
     * half-up, so 12.34 goes out as 12 and 12.5 as 13.
     */
    public final double Standardowy_rabat_kwotowy;

    public final double Maksymalny_rabat_kwotowy;

    public final double Standardowy_narzut_kwotowy;

    public final double Maksymalny_narzut_kwotowy;

    /**
     * Stores the settings, then formats the serial packet to measure it. A percentage outside
     * -9999..99999, or an amount that rounds to more than 10 characters, changes the length and
     * raises EXCEPTION_0E.
     */
    public TDType_G_DiscountsSettings(int standardowyRabatProcentowy, int maksymalnyRabatProcentowy,
            int standardowyNarzutProcentowy, int maksymalnyNarzutProcentowy, double standardowyRabatKwotowy,
            double maksymalnyRabatKwotowy, double standardowyNarzutKwotowy, double maksymalnyNarzutKwotowy)
            throws ETangoDataProcessException {
        Standardowy_rabat_procentowy = standardowyRabatProcentowy;
        Maksymalny_rabat_procentowy = maksymalnyRabatProcentowy;
        Standardowy_narzut_procentowy = standardowyNarzutProcentowy;
        Maksymalny_narzut_procentowy = maksymalnyNarzutProcentowy;
        Standardowy_rabat_kwotowy = standardowyRabatKwotowy;
        Maksymalny_rabat_kwotowy = maksymalnyRabatKwotowy;
        Standardowy_narzut_kwotowy = standardowyNarzutKwotowy;
        Maksymalny_narzut_kwotowy = maksymalnyNarzutKwotowy;

        String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (packetString.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }
    }

    /**
     * Chooses the layout by medium type. An unknown medium throws EXCEPTION_0E without the packet
     * text, which the first catch rethrows unchanged.
     */
    public TDType_G_DiscountsSettings(TTangoPacket Packet) throws ETangoDataProcessException {

        String packetString = Packet.getPacketAsString();
        try {
            if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
                // Percentages occupy 5-character slots from index 3 to 23 and amounts occupy
                // 10-character slots from 23 to 63, each one past its place in the getPacket text.
                // Input shorter than 63 characters throws from substring and becomes EXCEPTION_0E.
                Standardowy_rabat_procentowy = TTangoTools.parseInt(packetString.substring(3, 8).trim(), -1);
                Maksymalny_rabat_procentowy = TTangoTools.parseInt(packetString.substring(8, 13).trim(), -1);
                Standardowy_narzut_procentowy = TTangoTools.parseInt(packetString.substring(13, 18).trim(), -1);
                Maksymalny_narzut_procentowy = TTangoTools.parseInt(packetString.substring(18, 23).trim(), -1);

                Standardowy_rabat_kwotowy = TTangoTools.parseDouble(packetString.substring(23, 33).trim(), 0.0);
                Maksymalny_rabat_kwotowy = TTangoTools.parseDouble(packetString.substring(33, 43).trim(), 0.0);
                Standardowy_narzut_kwotowy = TTangoTools.parseDouble(packetString.substring(43, 53).trim(), 0.0);
                Maksymalny_narzut_kwotowy = TTangoTools.parseDouble(packetString.substring(53, 63).trim(), 0.0);

                // aby sprawdzić poprawność packetu
                if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
                    // A percentage of -1 still fits %5d ("   -1") and passes this check.
                    throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13,
                            packetString);
                }
            } else if (Packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
                // Splitting on ';' leaves the type letter in fields[0] and the eight values in
                // 1–8. Fewer than nine fields throw from the array access and end as EXCEPTION_0E.
                // This branch makes no length check.
                String[] fields = packetString.split(";");

                Standardowy_rabat_procentowy = TTangoTools.parseInt(fields[1].trim(), -1);
                Maksymalny_rabat_procentowy = TTangoTools.parseInt(fields[2].trim(), -1);
                Standardowy_narzut_procentowy = TTangoTools.parseInt(fields[3].trim(), -1);
                Maksymalny_narzut_procentowy = TTangoTools.parseInt(fields[4].trim(), -1);

                Standardowy_rabat_kwotowy = TTangoTools.parseDouble(fields[5].trim(), 0.0);
                Maksymalny_rabat_kwotowy = TTangoTools.parseDouble(fields[6].trim(), 0.0);
                Standardowy_narzut_kwotowy = TTangoTools.parseDouble(fields[7].trim(), 0.0);
                Maksymalny_narzut_kwotowy = TTangoTools.parseDouble(fields[8].trim(), 0.0);
            } else {
                throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
            }

        } catch (ETangoDataProcessException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure in the try reaches callers as EXCEPTION_0E carrying the raw packet
            // string.
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
        }

    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE TangoMediumType) {
        if (TangoMediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // For example, percentages 5, 10, 0 and 20 with amounts 0, 100, 0 and 250.5 give DG,
            // then the four percentages padded to 5 characters each, then four 10-character slots,
            // the last showing 251 after half-up rounding.
            String packetString = String.format("%s%s%5d%5d%5d%5d%10.0f%10.0f%10.0f%10.0f",
                    D,
                    Typ_zadania,
                    Standardowy_rabat_procentowy,
                    Maksymalny_rabat_procentowy,
                    Standardowy_narzut_procentowy,
                    Maksymalny_narzut_procentowy,
                    Standardowy_rabat_kwotowy,
                    Maksymalny_rabat_kwotowy,
                    Standardowy_narzut_kwotowy,
                    Maksymalny_narzut_kwotowy);
            // The 62-character text goes through createPacket with the fixed last flag, and the
            // constructors compare the resulting packet string with 68.
            return new TTangoPacket(TTangoTools.createPacket(packetString, isLastPacket));

        } else if (TangoMediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // The same values in the FTP form give G;5;10;0;20;0;100;0;251; with no padding, so
            // widths are not limited.
            String packetString = String.format("%s;%d;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;",
                    Typ_zadania,
                    Standardowy_rabat_procentowy,
                    Maksymalny_rabat_procentowy,
                    Standardowy_narzut_procentowy,
                    Maksymalny_narzut_procentowy,
                    Standardowy_rabat_kwotowy,
                    Maksymalny_rabat_kwotowy,
                    Standardowy_narzut_kwotowy,
                    Maksymalny_narzut_kwotowy);

            return new TTangoPacket(packetString, isLastPacket);
        } else {
            // Any other medium returns an empty TTangoPacket rather than throwing.
            return new TTangoPacket();
        }
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
