package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_EndEx01;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Position;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_PositionWithShortCode;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Rabate;

/**
 * Raport paragonu (pakiet typu k). Pakiet jest tworzony przez jeden z
 * rekordów: pozycję, pozycję z krótkim kodem, zakończenie lub rabat.
 *
 */
public class TDType_k_ReceiptReportEx01
        implements ITangoResult {

    /**
     * Fixed when the object is built. The position, short-code position and rebate constructors
     * set it to false; only the end-record constructor lets the caller choose it.
     */
    private final boolean isLastPacket;

    /**
     * Holds exactly one record, chosen by the constructor overload. It is assigned only in the
     * constructors, and all packet building is delegated to it.
     */
    private ITangoResult result;

    /**
     * Tworzy pozycję paragonu.
     *
     * @param number numer
     * @param code kod PLU - forma tekstowa
     * @param name nazwa towaru
     * @param count ilość
     * @param amount wartość
     * @param amount1 wartość
     * @param amount2 wartość
     * @throws ETangoDataProcessException gdy nie można utworzyć pakietu
     */
    public TDType_k_ReceiptReportEx01(
            int number,
            String code,
            String name,
            int count,
            double amount,
            double amount1,
            double amount2)
            throws ETangoDataProcessException {

        // A position record never closes a report, so it is never the last packet.
        this.isLastPacket = false;
        this.result = new TDType_k_Receipt_Position(
                number,
                code,
                name,
                count,
                amount,
                amount1,
                amount2
        );
    }

    /**
     * Tworzy pozycję paragonu z krótkim kodem.
     *
     * @param number numer
     * @param code kod PLU - forma tekstowa
     * @param name nazwa towaru
     * @param count ilość
     * @param amount wartość
     * @param amount1 wartość
     * @param amount2 wartość
     * @param shortCode numeryczny kod PLU
     * @throws ETangoDataProcessException gdy nie można utworzyć pakietu
     */
    public TDType_k_ReceiptReportEx01(
            int number,
            String code,
            String name,
            int count,
            double amount,
            double amount1,
            double amount2,
            int shortCode) throws ETangoDataProcessException {
        this.isLastPacket = false;
        this.result = new TDType_k_Receipt_PositionWithShortCode(
                number,
                code,
                name,
                count,
                amount,
                amount1,
                amount2,
                shortCode
        );

    }

    /**
     * Tworzy rekord zakończenia paragonu.
     *
     * @param isLastPacket czy to ostatni pakiet
     * @throws ETangoDataProcessException gdy nie można utworzyć pakietu
     */
    public TDType_k_ReceiptReportEx01(int number, double amount, double amount1, String countOfLines, String printerCmdBlock, String printerCmd, String printerCmdOnlyReceipt, String extraText, double units, int paknilnetto, int paknilbrutto, double pakwartnetto, int paknilnetto1, int paknilbrutto1, double pakwartnetto1, int paknilnetto2, int paknilbrutto2, double pakwartnetto2, int paknilnetto3, int paknilbrutto3, double pakwartnetto3, double payment4, double payment5, boolean isLastPacket) throws ETangoDataProcessException {
        // The flag is stored here and also passed to the end record. isLastPacket() answers from
        // this field, so both copies come from the one argument.
        this.isLastPacket = isLastPacket;
        this.result = new TDType_k_Receipt_EndEx01(number, amount, amount1, countOfLines, printerCmdBlock, printerCmd, printerCmdOnlyReceipt, extraText, units, paknilnetto, paknilbrutto, pakwartnetto, paknilnetto1, paknilbrutto1, pakwartnetto1, paknilnetto2, paknilbrutto2, pakwartnetto2, paknilnetto3, paknilbrutto3, pakwartnetto3, payment4, payment5, isLastPacket);
    }

    /**
     * Tworzy rekord rabatu.
     *
     * @param shortCode kod rabatu
     * @param withCode wartość przekazywana do rekordu rabatu
     * @throws ETangoDataProcessException gdy nie można utworzyć pakietu
     */
    public TDType_k_ReceiptReportEx01(
            String shortCode,
            int withCode) throws ETangoDataProcessException {
        // A rebate record never closes a report.
        this.isLastPacket = false;
        this.result = new TDType_k_Receipt_Rabate(
                shortCode,
                withCode
        );
    }

    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
        // Delegates unchanged for every transport type; the output is whatever the wrapped record
        // produces.
        return result.getPacket(type);
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
