/*
 * Checks the daily card-payment report by adding one transaction of each type plus an unknown one.
 * The report's printable-data view is then checked for its totals per kind. Finally the report is
 * written as XML, and the file's name and content are checked against the report date and rows.
 */
package pl.com.galnolix.cardpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TCardPaymentDailyReportDataTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds one report row; amount and cashback are parsed from decimal strings, so "0" gives a
     * row without cashback.
     */
    private static TCardPaymentDailyReportData.TDailyReportTransaction tx(
            TCardPaymentDailyReportData.TransactionType type, String amount, String cashback) {
        TCardPaymentDailyReportData.TDailyReportTransaction t = new TCardPaymentDailyReportData.TDailyReportTransaction();
        t.setType(type);
        t.setAmount(TNumbersFactory.createNumber(amount));
        t.setCashback(TNumbersFactory.createNumber(cashback));
        return t;
    }

    @Test
    public void totalsCountEachKindAndTheNetAmount() throws Exception {
        TCardPaymentDailyReportData report = new TCardPaymentDailyReportData(new TXMLHandlerCreator());
        // The saved file name below comes from this date: 20240131213000 becomes
        // raport_20240131_213000.xml.
        report.setDate(TDateTimeFactory.createDateTime("yyyyMMddHHmmss", "20240131213000"));
        report.setMID("M1");
        report.setTID("T1");
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.SALE, "100.00", "20.00"));
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.SALE, "30.00", "0"));
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.SALE_CANCEL, "30.00", "0"));
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.REFUND, "15.50", "0"));
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.REFUND_CANCEL, "5.50", "0"));
        report.addTransaction(tx(TCardPaymentDailyReportData.TransactionType.UNKNOWN, "9.99", "0"));

        ICardPaymentPrinter.IEFTDailyReportPrintableData p = report.getAsPrintableData();
        assertEquals(2, p.getSaleNumber());
        // Only the two SALE amounts count: 100.00 + 30.00 = 130.00. The 20.00 cashback on the
        // first sale is not added, and the SALE_CANCEL row does not lower this figure.
        assertEquals("130.00", p.getSaleAmount().toStringFormatted("0.00"));
        assertEquals(1, p.getSaleCancelNumber());
        assertEquals(1, p.getRefundNumber());
        assertEquals("15.50", p.getRefundAmount().toStringFormatted("0.00"));
        assertEquals(1, p.getRefundCancelNumber());
        // Only the row with a non-zero cashback is counted, so one row worth 20.00.
        assertEquals(1, p.getCashBackNumber());
        assertEquals("20.00", p.getCashBackAmount().toStringFormatted("0.00"));
        // all six rows are counted; the amount is 130 - 30 - 15.50 + 5.50, the unknown row adds nothing
        assertEquals(6, p.getTotalNumber());
        assertEquals("90.00", p.getTotalAmount().toStringFormatted("0.00"));
        assertEquals("M1", p.getMID());

        // saveXML takes a directory under the temporary folder and returns the path of the file it
        // wrote.
        String file = report.saveXML(dir.getRoot().getPath() + "/raporty");
        assertTrue(file.endsWith("raport_20240131_213000.xml"));
        String xml = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        // Amounts are written with two decimals. The XML itself is the failure message, so a
        // mismatch shows the whole document.
        assertTrue(xml, xml.contains("<Type>REFUND_CANCEL</Type>") && xml.contains("<Amount>15.50</Amount>"));
    }
}
