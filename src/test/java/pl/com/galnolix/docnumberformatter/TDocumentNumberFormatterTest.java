/*
 * Builds document numbers from backslash tokens in a pattern, filled from a format-data object,
 * and converts one counter token into another.
 */
package pl.com.galnolix.docnumberformatter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Document numbers built from a pattern.
 */
public class TDocumentNumberFormatterTest {

    @Test
    public void numberFromPatternCounterAndDate() throws Exception {
        IDocumentNumberFormatData data = TDocumentNumberFormatter.createDocumentFormatData();
        data.setComment("PA");
        data.setDocumentCounter(7);
        data.setPosNumber(3);
        data.setShopNumber(12);
        data.setDocumentDate(TDateTimeFactory.createDateTime(2024, 5, 9));
        // \B gives the comment, \4C the counter 7 as 0007, \2k POS 3 as 03 and \3s shop 12 as 012.
        // \D and \M give day and month, and \r and \R give a two- and a four-digit year.
        assertEquals("PA/0007/03/012/09.05.24/2024",
                TDocumentNumberFormatter.createDocumentNumber("\\B/\\4C/\\2k/\\3s/\\D.\\M.\\r/\\R", data));
    }

    @Test
    public void missingDataCustomerNumberBarcodeAndCounterConversion() {
        IDocumentNumberFormatData data = TDocumentNumberFormatter.createDocumentFormatData();
        // no data: tokens stay, an unset comment and customer number are removed
        assertEquals("\\C/\\k/", TDocumentNumberFormatter.createDocumentNumber("\\C/\\k/\\B\\Z", data));

        data.setDocumentCounter(15);
        data.setDefaultBarcode("590123");
        // \N writes the counter 15 unpadded; \13K left-pads the barcode with zeros to 13 digits.
        assertEquals("FV/15/0000000590123", TDocumentNumberFormatter.createDocumentNumber("FV/\\N/\\13K", data));
        // a customer's own number replaces the whole result
        data.setCustomerDocumentNumber("ZEW/1");
        assertEquals("ZEW/1", TDocumentNumberFormatter.createDocumentNumber("FV/\\C\\Z", data));

        // \3L becomes \3N with its width kept.
        assertEquals("FV/\\3N", TDocumentNumberFormatter.replaceMagCounterToNormalCounter("FV/\\3L"));
        // When \N is already present, /\L is dropped rather than converted, leaving one counter.
        assertEquals("FV/\\N", TDocumentNumberFormatter.replaceMagCounterToNormalCounter("FV/\\N/\\L"));
    }
}
