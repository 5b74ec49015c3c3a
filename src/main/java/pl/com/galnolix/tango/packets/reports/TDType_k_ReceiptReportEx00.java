package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_EndEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Position;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_PositionWithShortCode;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Rabate;

/**
 * Raport paragonu (pakiet typu k). Pakiet jest tworzony przez jeden z
 * rekordów: pozycję, pozycję z krótkim kodem, zakończenie lub rabat.
 *
 */
public class TDType_k_ReceiptReportEx00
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
    public TDType_k_ReceiptReportEx00(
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
    public TDType_k_ReceiptReportEx00(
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
    public TDType_k_ReceiptReportEx00(
            int number,
            double amount,
            double amount1,
            String countOfLines,
            String printerCmdBlock,
            String printerCmd,
            String printerCmdOnlyReceipt,
            String extraText,
            double paymentForm1,
            double paymentForm2,
            double payment_EUR,
            double payment_USD,
            double payment4,
            double payment5,
            double payment6,
            double payment7,
            double payment8,
            double changeReturned,
            boolean isLastPacket)
            throws ETangoDataProcessException {
        // The same flag is stored here and also passed to the end record. isLastPacket() answers
        // from this field, so both copies must come from the one argument.
        this.isLastPacket = isLastPacket;
        this.result = new TDType_k_Receipt_EndEx00(
                number,
                amount,
                amount1,
                countOfLines,
                printerCmdBlock,
                printerCmd,
                printerCmdOnlyReceipt,
                extraText,
                paymentForm1,
                paymentForm2,
                payment_EUR,
                payment_USD,
                payment4,
                payment5,
                payment6,
                payment7,
                payment8,
                changeReturned,
                isLastPacket);
    }

    /**
     * Tworzy rekord rabatu.
     *
     * @param shortCode kod rabatu
     * @param withCode wartość przekazywana do rekordu rabatu
     * @throws ETangoDataProcessException gdy nie można utworzyć pakietu
     */
    public TDType_k_ReceiptReportEx00(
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
        // Delegates unchanged for every transport type. The output, including what an unsupported
        // type yields, is whatever the wrapped record produces.
        return result.getPacket(type);
    }

    @Override
    public boolean isLastPacket() {
        return this.isLastPacket;
    }

}
