/*
 * Supplies loyalty account details for an M/Platform customer card, backed by a data provider for
 * points and transaction history. Card, name and provider are fixed at construction; with a null
 * card, code, points and history fall back to empty or zero without touching the provider. Photos
 * and sale limits are not supported, and the service type is reported as Default.
 */
package pl.com.galnolix.retail.loyalty.mplatform;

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

class TMPlatformAccountInfo extends ALoyaltyAccountInfo implements ILoyaltyAccountInfo {

	/* Deklaracje zmiennych
	 */
	private ICustomerCard locCard;
	private String locName;
	private IDefaultLoyaltyServiceDataProvider locDataProv;

	/* Definicje metod
	 */
	public TMPlatformAccountInfo(final ICustomerCard aCard, final String aName, final IDefaultLoyaltyServiceDataProvider aDataProv) {

		locCard = aCard;
		locName = aName;
		locDataProv = aDataProv;
	}

	@Override
	public String getCustomerCardCode() {
		if (locCard == null)
			return "";
		return locCard.getCardCode();
	}

	@Override
	public String getCustomerName() {
		return locName;
	}

	@Override
	public ILoyaltyServiceType getServiceType() {
		return ILoyaltyServiceType.Default;
	}

	@Override
	public boolean isCustomerPhoto() {
		return false;
	}

	@Override
	public boolean isPoints() {
		return false;
	}

	@Override
	public INumber getPoints() {
		if (locCard == null)
			return TNumbersFactory.ZERO;
		// Points are looked up by the card's customer code, not its card code, through the
		// provider on each call, even though isPoints reports false.
		return locDataProv.readPointsByCard(locCard.getCustomerCode());
	}

	@Override
	public IStoreChainSaleLimitInfo getSaleLimitInfo() {
		return null;
	}

	@Override
	public boolean isSaleLimitInfo() {
		return false;
	}

	@Override
	public UdrClosableIterator readLoyaltyHistory() throws ELoyaltyException {
		// A null card yields an empty iterator instead of null, so the result can still be
		// iterated and closed.
		if (locCard == null)
			return UdrFactory.udrStructTab2ClosableIterator(new UdrStruct[]{});
		try {
			// Any provider failure, checked or unchecked, is rethrown as ELoyaltyException with
			// its message and the original as cause.
			return locDataProv.readLoyaltyTransactionsHistory(locCard.getCustomerCode());
		} catch (Exception e) {
			throw new ELoyaltyException(e.getMessage(), e);
		}
	}

	@Override
	public JavaAwt_Image getCustomerPhoto(BlockingProgressListener aBPL)
		throws ELoyaltyException {

		// Always throws, in line with isCustomerPhoto returning false.
		throw new ELoyaltyException("System lojalnościowy M/Platform nie obsługuje zdjęcia klienta");
	}

	@Override
	public String getServiceName() {
		return "System lojalnościowy M/Platform";
	}

}
