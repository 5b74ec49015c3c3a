/*
 * No-op IPosDisplay that the factory returns for any interface type other than "Novitus". Every
 * display call returns at once without throwing, dispose does nothing, and isSpoof reports true so
 * callers can tell no device is attached.
 */
package pl.com.galnolix.posdisplay;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Klasa pusta - NoOp. Stosowana gdy brak wyświetlacza.
 */
class TPosDisplaySpoof implements IPosDisplay {

    @Override
    public void addDiscount(INumber _discountValue, INumber _receiptTotal, EPosDisplayDiscountType1 _type1, EPosDisplayDiscountType2 _type2) {
        // Empty
    }

    /**
     * The total parameter is named _receiptValue here; parameter names do not affect the override.
     */
    @Override
    public void addProduct(
            String _productName,
            INumber _posPrice, INumber _posValue, INumber _posQuantity,
            INumber _receiptValue,
            boolean _isStorno, String _vatName, String _unitName
    ) {
        // Empty
    }

    @Override
    public void cancelReceipt() {
        // Empty
    }

    @Override
    public void dispose() {
        // Empty
    }

    @Override
    public void finishReceipt(INumber _receiptTotal, INumber _paid, INumber _change) {
        // Empty
    }

    @Override
    public boolean isSpoof() {
        return true;
    }

    @Override
    public void updateReceiptTotal(INumber _receiptTotal) {
        // Empty
    }

}
