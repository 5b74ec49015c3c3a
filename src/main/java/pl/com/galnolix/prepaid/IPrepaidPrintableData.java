/*
 * Supplies, through getters only, the data that IPrepaidPrinter.printPrepaid needs to print a
 * prepaid or code purchase, or its cancellation: shop and logo, product and value, code and
 * serial, phone, identifiers and dates.
 */
package pl.com.galnolix.prepaid;

import java.util.GregorianCalendar;

import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs danych do drukowania zakupu prepaidu
 *
 */
public interface IPrepaidPrintableData {

    /**
     * Combines accept or cancel with one of two product kinds, so the header carries both facts.
     */
    public static enum HeaderTypes {

        ACCEPT_TELEKOD,
        ACCEPT_PREPAID,
        CANCEL_TELEKOD,
        CANCEL_PREPAID,
    }
    
    public HeaderTypes getHeaderType();

    public int getPOSNumber();

    public IShopInfo getShopInfo();

    public String getProductName();

    public INumber getValue();

    public String getPaymentName();

    public String getSerialNo();

    public String getCode();

    public String getPhoneNo();

    public String getUID();

    public String getTID();

    /**
     * A String here, while the bill interface returns an int transaction number.
     */
    public String getTransactionNo();

    public String getPID();

    public GregorianCalendar getDateTimeExpiration();

    public GregorianCalendar getDateTimeCurrent();

    public String getCashierName();

    public IShopInfo getLogo();

    public String getInstructions();

    public String getPacketNo();

    public String getHashCode();
}
