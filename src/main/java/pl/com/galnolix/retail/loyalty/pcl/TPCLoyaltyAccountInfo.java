/*
 * Describes a customer's loyalty account for the online PC-Loyalty service, built on
 * ALoyaltyAccountInfo, which supplies the fleet-related members that are not overridden here.
 * Points come from the online controller and fall back to the local data provider when it fails.
 * History is read only locally, and the customer photo is refused with an exception.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.loyalty.ALoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLoyaltyAccountInfo extends ALoyaltyAccountInfo implements ILoyaltyAccountInfo {

    private String locName = "";
    protected IDefaultLoyaltyServiceDataProvider locDataProv = null;
    /**
     * A null card is allowed. Card-dependent methods then return an empty code, zero points or an
     * empty history.
     */
    protected ICustomerCard locCard;

    protected TPCLoyaltyOnlineControler pcLoyaltyOnlineController;

    /**
     * Stores the arguments unchecked. The controller and provider are first used in getPoints and
     * readLoyaltyHistory.
     */
    public TPCLoyaltyAccountInfo(TPCLoyaltyOnlineControler pcLoyaltyOnlineController, IDefaultLoyaltyServiceDataProvider locDataProv, ICustomerCard locCard, String locName) {
        this.locCard = locCard;
        this.locName = locName;
        this.pcLoyaltyOnlineController = pcLoyaltyOnlineController;
        this.locDataProv = locDataProv;
    }

    @Override
    public boolean isPoints() {
        return true;
    }

    @Override
    public boolean isCustomerPhoto() {
        return false;
    }

    @Override
    public boolean isSaleLimitInfo() {
        return false;
    }

    @Override
    public String getCustomerCardCode() {
        if (locCard == null) {
            return "";
        } else {
            return locCard.getCardCode();
        }
    }

    @Override
    public String getCustomerName() {
        return locName;
    }

    /**
     * An online read uses the customer code without leading zeros and rounds down to whole points,
     * so 12.7 becomes 12. An empty card code returns zero without any service call.
     */
    @Override
    public INumber getPoints() {

        if (locCard == null) {
            return TNumbersFactory.ZERO;
        }

        if (locCard.getCardCode().length() == 0) {
            return TNumbersFactory.ZERO;
        }

        try {

            return pcLoyaltyOnlineController.readCardInfoFromService(locCard.getCustomerCodeWithoutLeadingZeros())
                    .getPoints().round(0, INumber.ROUNDING_MODE.DOWN);

        } catch (Exception e) {
            // Any exception falls back to the local provider by the full customer code, with no
            // rounding applied.
            e.printStackTrace();

            return locDataProv.readPointsByCard(locCard.getCustomerCode());
        }

    }

    @Override
    public UdrClosableIterator readLoyaltyHistory() throws ELoyaltyException {
        // Without a card the result is an empty iterator. Provider errors are wrapped in
        // ELoyaltyException with their cause.
        if (locCard == null) {
            return UdrFactory.udrStructTab2ClosableIterator(new UdrStruct[]{});
        }
        try {
            return locDataProv.readLoyaltyTransactionsHistory(locCard.getCustomerCode());
        } catch (Exception e) {
            throw new ELoyaltyException(e.getMessage(), e);
        }
    }

    @Override
    public JavaAwt_Image getCustomerPhoto(BlockingProgressListener progress) throws ELoyaltyException {
        // Always throws, matching isCustomerPhoto returning false.
        throw new ELoyaltyException("System lojalnościowy PC-Loyalty online nie obsługuje zdjęcia klienta");

    }

    @Override
    public ILoyaltyServiceType getServiceType() {
        return ILoyaltyServiceType.PCLoyalty;
    }

    /**
     * Null, matching isSaleLimitInfo returning false.
     */
    @Override
    public IStoreChainSaleLimitInfo getSaleLimitInfo() {
        return null;
    }

    @Override
    public String getServiceName() {
        return "System lojalnościowy PC-Loyalty online";
    }

}
