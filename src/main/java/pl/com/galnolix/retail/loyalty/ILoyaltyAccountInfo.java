/*
 * Describes a loyalty account for one customer card: which loyalty service it comes from, customer
 * and fleet details, sale limits, points, an optional photo and a history iterator. Most items
 * come as a boolean isX query declared next to a getX accessor. The photo and history reads are
 * the only calls declared to throw ELoyaltyException.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ILoyaltyAccountInfo {
	/**
	 * Identifies the loyalty service; getServiceType returns one of these constants.
	 */
	public enum ILoyaltyServiceType {
		Default,
		PCLoyalty,
		FreeBee,
		Comarch,
		PCFlota,
		Globsoft,
		Pep,
		Pim,
		Nmv,
		LoyaltyPoint,
                ProfitCard
	}

	ILoyaltyServiceType getServiceType();
	String getServiceName();

	String getCustomerCardCode();
	String getCustomerName();
	ILoyaltyMessage[] getMessage();

	boolean isFleetName();
	boolean isFleetCarDriverName();
	boolean isFleetCarLicencePlate();
	boolean isFleetCarMileage();
	boolean isFleetContract();
	
	String getFleetName();
	String getFleetCarDriverName();
	String getFleetCarLicencePlate();
	String getFleetCarMileage();
	String getFleetContract();
        boolean getIsFleetMandatoryCarDriverName();
        boolean getIsFleetMandatoryCarRegNo();
        boolean getIsFleetMandatoryCarCounterValue();

	boolean isFleetPaymentCurrentLimit();
	INumber getFleetPaymentCurrentLimit();

	boolean isCustomerPhoto();
	/**
	 * The only accessor that takes a progress listener, and one of the two that can fail with
	 * ELoyaltyException.
	 */
	JavaAwt_Image getCustomerPhoto(BlockingProgressListener progressListener) throws ELoyaltyException;

	boolean isSaleLimitInfo();
	IStoreChainSaleLimitInfo getSaleLimitInfo();

	boolean isPoints();
	INumber getPoints();

	UdrClosableIterator readLoyaltyHistory() throws ELoyaltyException;

}
