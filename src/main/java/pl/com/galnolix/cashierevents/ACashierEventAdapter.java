/*
 * Supplies a do-nothing implementation of the cashier event listener, so a subclass can override
 * only the callbacks it needs and inherit empty ones for the rest. Every method here, dispose
 * included, has an empty body: it ignores its arguments, returns at once and keeps no state
 * between calls.
 */
package pl.com.galnolix.cashierevents;

import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * The class is concrete, so it can also be registered directly as a listener that drops every
 * event. No method calls another, so overriding one callback never changes what a different
 * callback does.
 */
public class ACashierEventAdapter implements ICashierEventListener {

    @Override
    public void notifyShiftOpen(String id, String name) {
    }

    @Override
    public void notifyShiftSuspended(String id, String name) {
    }

    @Override
    public void notifyShiftReopen(String id, String name) {
    }

    @Override
    public void notifyShiftClose(String id, String name) {
    }

    @Override
    public void notifyReceiptChange(ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptRestore(ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptFreeze(ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptInvoice(String id, int receiptNumber, String invoice, INumber ammount) {
    }

    @Override
    public void notifyReceiptRefund(String id, int receiptNumber, String invoice, INumber ammount) {
    }

    @Override
    public void notifyReceiptCustomerCard(String id, String cartdNumber, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyChangePriceLevel(String levelNumber, ICashierEventsReceipt receipt) {
    }

    /**
     * Adding an item and changing an item are separate callbacks here. A subclass that overrides
     * only this one still receives notifyReceiptChangeProduct as a no-op, so changed positions are
     * silently lost unless that method is overridden too.
     */
    @Override
    public void notifyReceiptAddProduct(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, boolean active, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptCanceled(String id, INumber ammount, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptChangeProduct(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, boolean active, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptStornoItem(int position, String code, String name, String barcode, INumber quantity, INumber price, INumber value, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyReceiptPercentDiscount(String id, INumber percent, INumber ammount, ICashierEventsReceipt currentReceipt) {
    }

    @Override
    public void notifyReceiptValueDiscount(String id, INumber percent, INumber ammount, ICashierEventsReceipt currentReceipt) {
    }

    @Override
    public void notifyReceiptItemPercentDiscount(String id, INumber percent, INumber ammpunt, boolean nextpos, ICashierEventsReceipt newReceipt) {
    }

    @Override
    public void notifyReceiptItemValueDiscount(String id, INumber percent, INumber ammount, boolean nextpos, ICashierEventsReceipt newReceipt) {
    }

    /**
     * Package returns and changes to them come through this pair of methods rather than through
     * the add and change product callbacks, so a subclass tracking receipt lines has to override
     * both pairs.
     */
    @Override
    public void notifyReceiptPackageReturn(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, ICashierEventsReceipt newReceipt) {
    }

    @Override
    public void notifyReceiptChangePackageReturn(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, ICashierEventsReceipt newReceipt) {
    }

    @Override
    public void notifyReceiptAccepted(String id, INumber amount, INumber change, int receiptNumber, String receiptName, ICashierEventsReceipt receipt) {
    }

    @Override
    public void notifyCashIn(String id, ICurrencyPayment[] payments) {
    }

    @Override
    public void notifyCashOut(String id, ICurrencyPayment[] payments) {
    }

    @Override
    public void notifyCashDrawerOpen(String id) {
    }

    @Override
    public void notifyDailyReport(String id) {
    }

    /**
     * Ignoring the message here means free-text messages disappear unless a subclass overrides
     * this method.
     */
    @Override
    public void notifyMessage(String message) {
    }

    @Override
    public void notifyReceiptInitialize(ICashierEventsReceipt currentReceipt) {
    }

    @Override
    public void notifyServiceShiftOpen(String id, String name) {
    }

    @Override
    public void notifyServiceShiftClose(String id, String name) {
    }

    /**
     * It releases nothing. A subclass that opens a port, stream or other resource has to override
     * this method to free it.
     */
    @Override
    public void dispose() {
    }

}
