/*
 * Contract for driving a customer display during a sale. While a receipt is open, items, discounts
 * and running totals are sent; finishReceipt or cancelReceipt ends it, and dispose releases the
 * device. isSpoof tells callers whether a real device sits behind the instance.
 */
package pl.com.galnolix.posdisplay;

import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * wyświetlacz klienta
 */
public interface IPosDisplay {

    /**
     * The Novitus implementation sends dt1_Rate as 0x01 and any other value as 0x02.
     */
    public static enum EPosDisplayDiscountType1 {
       dt1_Rate, dt2_Value // stawka, kwota
    }

    /**
     * The Novitus implementation sends 0 for dt0_Position and 1 for anything else.
     */
    public static enum EPosDisplayDiscountType2  {
        dt0_Position, dt1_Receipt // dla pozycji, dla paragonu
    }

    public void addProduct(
            String _productName,
            INumber _posPrice, INumber _posValue, INumber _posQuantity,
            INumber _receiptTotal,
            boolean _isStorno,
            String _vatName,
            String _unitName
    ) throws ECustomerDisplayException;

    public void addDiscount(
            INumber _discountValue,
            INumber _receiptTotal,
            EPosDisplayDiscountType1 _type1,
            EPosDisplayDiscountType2 _type2
    ) throws ECustomerDisplayException;

    public void finishReceipt(
            INumber _receiptTotal,
            INumber _paid,
            INumber _change
    ) throws ECustomerDisplayException;

    public void cancelReceipt() throws ECustomerDisplayException;

    public void updateReceiptTotal(
            INumber _receiptTotal
    ) throws ECustomerDisplayException;

    public void dispose();

    public boolean isSpoof();

}
