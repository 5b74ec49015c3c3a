/*
 * Supplies, through getters only, the data that IPrepaidPrinter.printBill needs to print a prepaid
 * bill receipt for an accepted or a cancelled bill: shop details, biller and identifiers, amounts,
 * dates, the POS and transaction numbers, cashier and product.
 */
package pl.com.galnolix.prepaid;

import java.util.GregorianCalendar;

import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs danych do drukowania rachunku za prepaid
 *
 */
public interface IBillPrintableData {

    /**
     * Picks the printed header; the printer also receives a separate isCancel flag.
     */
    public static enum HeaderTypes {

        ACCEPT_BILL,
        CANCEL_BILL,
    }

    public HeaderTypes getHeaderType();

    public IShopInfo getShopInfo();

    public String getBillerName();

    public String getUID();

    public String getTID();

    public String getHashCode();

    public GregorianCalendar getDateInvoicePayment();

    public INumber getValCommission();

    public INumber getValInterest();

    public INumber getValOriginalAmount();

    public INumber getValTotal();

    public GregorianCalendar getDateTimeCurrent();

    /**
     * POS and transaction numbers are ints here, unlike the String transaction number of prepaid
     * data.
     */
    public int getPOSNumber();

    public int getTransactionSetNo();

    public int getTransactionNo();

    public String getCashierName();

    public String getMarketingNotices();

    public String getProductCode();

    public String getProductName();

    public String getProductBarcode();

    public String getPID();
}
