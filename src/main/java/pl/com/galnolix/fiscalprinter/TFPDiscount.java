/*
 * Maps a numeric discount type code and a BigDecimal amount to an IFPDiscount. discountType2Int
 * converts an FPDiscountType back to its code.
 */
package pl.com.galnolix.fiscalprinter;

import java.math.BigDecimal;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFPDiscount implements IFPDiscount {
    private FPDiscountType locType  = FPDiscountType.NONE;
    private INumber        locValue = TNumbersFactory.ZERO;
    private String         locName  = "";

    /**
     * Codes 1 and 2 become RATE and VALUE; 0 and any other code become NONE, so TFPDiscount(7, x)
     * reports NONE.
     */
    public TFPDiscount(int discountType, BigDecimal value) {
        locValue = TNumbersFactory.createNumber(value);

        // discount type codes: 0 - none, 1 - percent, 2 - value
        switch (discountType) {
            case 1:
                locType = FPDiscountType.RATE;
                break;
            case 2:
                locType = FPDiscountType.VALUE;
                break;
            case 0:
                locType = FPDiscountType.NONE;
                break;
            default:
                locType = FPDiscountType.NONE;
                break;
        }

    }

    public FPDiscountType getType() {
        return locType;
    }

    public INumber getValue() {
        return locValue;
    }

    /**
     * No code in this class assigns locName, so this returns the initial empty string.
     */
    public String getName() {
        return locName;
    }

    /**
     * Reverses the constructor's mapping: RATE gives 1, VALUE 2, NONE 0. Codes 0 to 2 round-trip,
     * but code 7 comes back as 0.
     */
    static int discountType2Int(FPDiscountType type) {
        switch (type) {
            case RATE:
                return 1;
            case VALUE:
                return 2;
            case NONE:
                return 0;
            default:
                return 0;

        }
    }

}
