/*
 * Combines up to three loyalty services behind one ILoyaltyService. The M/Platform service is used
 * directly everywhere it appears, while the default and PCL services are optional and skipped when
 * null. Each session factory creates an M/Platform session with POS discount switched off. It then
 * adds sessions from whichever optional services exist, each flagged as part of a combined setup,
 * and wraps all three in a TManyLoyaltySession, passing null for any service that is absent.
 * Coupon printing, new-customer actions and disposal are routed only to the optional services,
 * while the pinpad comes from M/Platform.
 */
package pl.com.galnolix.retail.loyalty.many;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyAsyncListener;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyNewCustomerAction;
import pl.com.galnolix.retail.loyalty.ILoyaltyService;
import pl.com.galnolix.retail.loyalty.def.TDefaultLoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.def.TDefaultLoyaltyService;
import pl.com.galnolix.retail.loyalty.mplatform.TMPlatformCustomerSession;
import pl.com.galnolix.retail.loyalty.mplatform.TMPlatformLoyaltyService;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyService;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * System obslugi programu lojalnosciowego M/Platform i System domyslnego 
 * 
 */
public class TManyLoyaltyService implements ILoyaltyService {

	/**
	 * Returned by getNameUnique as this combined service's identifier.
	 */
	public static String NAME_MANY = "ManyLoyaltyService";
	
	/**
	 * Expected to be non-null: the session factories, getPinpad and setCouponPrinter call it
	 * without a check.
	 */
	private TMPlatformLoyaltyService locMPlatformLoyaltyService = null;
	private TDefaultLoyaltyService locDefaultLoyaltyService = null;
	/**
	 * When null, every PCL step below is skipped, and the combined session receives null for the
	 * PCL part.
	 */
	private TPCLoyaltyService locPCLoyaltyService = null;

	/**
	 * Konstruktor
	 * 
	 * @param mPlatformLoyaltyService glowna usluga systemu lojalnosciowego
	 * @param defaultLoyaltyService uslga systemu domyslnego
	 * @param pclLoyaltyService usluga systemu M/PCL
	 */
	public TManyLoyaltyService(TMPlatformLoyaltyService mPlatformLoyaltyService,
			TDefaultLoyaltyService defaultLoyaltyService, TPCLoyaltyService pclLoyaltyService) {
		this.locMPlatformLoyaltyService = mPlatformLoyaltyService;
		this.locDefaultLoyaltyService = defaultLoyaltyService;
		this.locPCLoyaltyService = pclLoyaltyService;
	}
	
	/**********************************************************************************************/
	/* ILoyaltyService implementation                                                             */
	/**********************************************************************************************/

	@Override
	public ILoyaltyCustomerSession createCustomerSession(String cardCode,
			boolean searchTinIfNotFound) {
		// The cast requires the M/Platform service to return a TMPlatformCustomerSession,
		// otherwise a ClassCastException is thrown.
		TMPlatformCustomerSession mSession = (TMPlatformCustomerSession) locMPlatformLoyaltyService.createCustomerSession(cardCode, searchTinIfNotFound);
		// All four factories disable POS discount on the M/Platform session in the same way.
		mSession.setAllowPosDiscount(false);
		
		TDefaultLoyaltyCustomerSession dSession = null;
		
		if(locDefaultLoyaltyService != null){
			dSession = (TDefaultLoyaltyCustomerSession) locDefaultLoyaltyService.createCustomerSession(cardCode, searchTinIfNotFound);
			// Marks the default session as running inside the combined service, and the PCL
			// session gets the same flag below.
			dSession.setManyCustomerService(true);
		}
		
		TPCLoyaltyCustomerSession pSession = null;
		if(locPCLoyaltyService != null){
			pSession = (TPCLoyaltyCustomerSession) locPCLoyaltyService.createCustomerSession(cardCode, searchTinIfNotFound);
			pSession.setManyCustomerService(true);
		}
		
		// A service that is not configured contributes null here, so the composite receives only
		// the sessions that were actually created.
		return new TManyLoyaltySession(mSession, dSession, pSession);
	}
	
	@Override
	public ILoyaltyCustomerSession createCustomerSession(ICustomer customer) throws ELoyaltyException {
		TMPlatformCustomerSession mSession = (TMPlatformCustomerSession) locMPlatformLoyaltyService.createCustomerSession(customer);
		mSession.setAllowPosDiscount(false);
		
		TDefaultLoyaltyCustomerSession dSession = null;
		if(locDefaultLoyaltyService != null){
			dSession = (TDefaultLoyaltyCustomerSession) locDefaultLoyaltyService.createCustomerSession(customer);
			dSession.setManyCustomerService(true);
		}		
		
		TPCLoyaltyCustomerSession pSession = null;
		if(locPCLoyaltyService != null){
			pSession = (TPCLoyaltyCustomerSession) locPCLoyaltyService.createCustomerSession(customer);
			pSession.setManyCustomerService(true);
		}
		
		return new TManyLoyaltySession(mSession, dSession, pSession);
	}	
	
	@Override
	public ILoyaltyCustomerSession createCustomerSession(IPinpad.IPinpadVerifyInfo pinInfo,
			boolean searchTinIfNotFound) throws ELoyaltyException {
		TMPlatformCustomerSession mSession = (TMPlatformCustomerSession) locMPlatformLoyaltyService.createCustomerSession(pinInfo, searchTinIfNotFound);
		mSession.setAllowPosDiscount(false);
		
		TDefaultLoyaltyCustomerSession dSession = null;
		if(locDefaultLoyaltyService != null){
			dSession = (TDefaultLoyaltyCustomerSession) locDefaultLoyaltyService.createCustomerSession(pinInfo, searchTinIfNotFound);
			dSession.setManyCustomerService(true);
		}
		
		TPCLoyaltyCustomerSession pSession = null;
		if(locPCLoyaltyService != null){
			pSession = (TPCLoyaltyCustomerSession) locPCLoyaltyService.createCustomerSession(pinInfo, searchTinIfNotFound);
			pSession.setManyCustomerService(true);
		}
		
		return new TManyLoyaltySession(mSession, dSession, pSession);
	}
	
	@Override
	public ILoyaltyCustomerSession createDefaultCustomerSession() throws ELoyaltyException {
		TMPlatformCustomerSession mSession = (TMPlatformCustomerSession) locMPlatformLoyaltyService.createDefaultCustomerSession();
		mSession.setAllowPosDiscount(false);
		
		TDefaultLoyaltyCustomerSession dSession = null;
		if(locDefaultLoyaltyService != null){
			dSession = (TDefaultLoyaltyCustomerSession) locDefaultLoyaltyService.createDefaultCustomerSession();
			dSession.setManyCustomerService(true);
		}
		
		TPCLoyaltyCustomerSession pSession = null;
		if(locPCLoyaltyService != null){
			pSession = (TPCLoyaltyCustomerSession) locPCLoyaltyService.createDefaultCustomerSession();
			pSession.setManyCustomerService(true);
		}
		
		return new TManyLoyaltySession(mSession, dSession, pSession);
	}	
	
	@Override
	public String getNameUnique() {
		return NAME_MANY;
	}
	
	@Override
	public String getNameTitle() {
		String result = "";
		// The title stays an empty string when there is no default service, even if PCL is
		// present.
		if(locDefaultLoyaltyService != null)
			result = "System lojalnościowy Domyślny i M/PLatform";
		return result;
	}

	@Override
	public IPinpad getPinpad() {
		// The pinpad always comes from M/Platform, whatever optional services exist.
		return locMPlatformLoyaltyService.getPinpad();
	}

	
	@Override
	public void setCouponPrinter(ICouponsPmtPrinter printer) {
		if(locDefaultLoyaltyService != null)
			locDefaultLoyaltyService.setCouponPrinter(printer);
		if(locPCLoyaltyService != null)
			locPCLoyaltyService.setCouponPrinter(printer);
		// The printer reaches every present service, with M/Platform set last.
		locMPlatformLoyaltyService.setCouponPrinter(printer);
	}
	
	
	@Override
	public void printCoupon(ICouponsPmtCoupon[] coupons, int slipCount, int coverSlipCount) throws ECouponsException{
		// Coupons go to the default and PCL services only, never to M/Platform. When both are
		// present, the same coupons are passed to each in turn.
		if(locDefaultLoyaltyService != null)
			locDefaultLoyaltyService.printCoupon(coupons, slipCount, coverSlipCount);
		if(locPCLoyaltyService != null)
			locPCLoyaltyService.printCoupon(coupons, slipCount, coverSlipCount);
	}	

	@Override
	public void printCouponsAndVouchersOnline(ICouponsPmtCoupon[] coupons, int coverSlipCount) throws ECouponsException{
		// Only PCL handles online coupons and vouchers, so without it this call does nothing.
		if(locPCLoyaltyService != null)
			locPCLoyaltyService.printCouponsAndVouchersOnline(coupons, coverSlipCount);
	}

	@Override
	public ILoyaltyNewCustomerAction getActionForNewCustomer(UdrIdentifier identifier, ILoyaltyDiscountSetter loyaltyDiscountSetter) {
		// The default service takes precedence, PCL is consulted only when the default is absent,
		// and the result is null when neither exists.
		if(locDefaultLoyaltyService != null)
			return locDefaultLoyaltyService.getActionForNewCustomer(identifier, loyaltyDiscountSetter);
		if(locPCLoyaltyService != null)
			return locPCLoyaltyService.getActionForNewCustomer(identifier, loyaltyDiscountSetter);
		return null;
	}

	/**
	 * The listener is ignored and is not passed to any of the underlying services.
	 */
	@Override
	public void setLoyaltyAsyncListener(ILoyaltyAsyncListener asyncListener) {
	}
	
	/**
	 * May return null when no PCL service was supplied.
	 */
	public TPCLoyaltyService getPCLoyaltyService(){
		return locPCLoyaltyService;
	}

	@Override
	public void dispose() {
		// Only PCL is disposed here; the M/Platform and default services are left untouched.
		if(locPCLoyaltyService!=null)
			locPCLoyaltyService.dispose();
	}

	@Override
	public boolean isCardCodeSupported(String cardCode) {
		// Accepts every card code without inspecting it.
		return true;
	}
}
