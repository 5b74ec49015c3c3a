/*
 * Builds loyalty-card customer sessions for the point of sale, taking card, customer,
 * discount-rule, points-rule and sale-limit data from the data provider and settings fixed at
 * construction. Sessions are created from a swiped or typed track, from a pinpad card, from a
 * customer picked from a list, or without any card. The track path tries a full read first; on any
 * failure it falls back to a reduced session built from the card's own discount level or format,
 * and finally to a session that carries the read error. Every session it creates from a card or
 * customer may get a second session from an optional points service attached to it.
 */
package pl.com.galnolix.retail.loyalty.def;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.ICustomerListEditor;
import pl.com.galnolix.retail.customers.TCustomersFactory;
import pl.com.galnolix.retail.loyalty.ALoyaltyServiceBase;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsAnyProductFromGroupRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsNoPointsRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsProductMixRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsProportionalRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyService;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.IPcmDiscountRule;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFuntionsPeriodicity;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Domyślna usługa karty klienta oparta o bazę danych programu.
 */
public class TDefaultLoyaltyService extends ALoyaltyServiceBase implements ILoyaltyService {

	/**
	 * Returned by getNameUnique as this service's unique name.
	 */
	public final static String NAME = "DefaultLoyalty";
	/**
	 * Optional second service; when set, each card or customer session it creates is attached to
	 * the session built here.
	 */
	private ILoyaltyService locServiceForPoints = null;
        private boolean locCzyObslugaLimitow = false;
   		private boolean locCzyObslugaLimitowIlosciowych = false;
	private boolean locRegulyRabatoweAktywne = false;
	private boolean locZapisPunktowLokalnie = false;
	
	/**
	 * Passed unchanged into every session this service creates.
	 */
	private INumber locReceiptValueThreshold=TNumbersFactory.ZERO;
	private boolean locCardExpireBasedOnFormat=false;
	private boolean locDiscountLevelOnlyFromCardFormat=false;
	private boolean locCardExpireIgnore=false;
	private String locImgBaseUrl = null;

	/**
	 * Dereferenced on every session-creating path, so the service needs a non-null value before
	 * any session is requested.
	 */
	private TLoyaltyServiceParams loyaltyParams=null; 
	
	public TDefaultLoyaltyService(IRuleManager aRuleManager,
			IDefaultLoyaltyServiceDataProvider aDataProv,
			boolean cardExpireBasedOnFormat,
			ICustomerCardFormatListEditor.ICustomerCardFormatDs aCardFmtDs,
			ICustomerListEditor.ICustomerDataSource aCustDs,
			INumber receiptValueThreshold,
			boolean regulyRabatoweAktywne,
			boolean cardExpireIgnore,
			boolean discountLevelOnlyFromCardFormat,
			boolean zapisPunktowLokalnie,
			String imgBaseUrl[],
			boolean czyObslugaLimitow,
			boolean czyObslugaLimitowIlosciowych,
			boolean czyTrybKasyCafe,
			boolean czyObslugaPoziomuCen,
			IEventJournal aLog,
			ILoyaltyUserInterface aLoyaltyUI, 
			ILoyaltyService locServiceForPoints,
			TLoyaltyServiceParams aLoyaltyParams, int numStan) {
		// The base class holds the shared state used below, such as the data provider, format and
		// customer sources, coupon printer and log.
		super( aRuleManager, aDataProv, aCardFmtDs, aCustDs, aLoyaltyUI,czyTrybKasyCafe,czyObslugaPoziomuCen, aLog ,   numStan);
		locCardExpireIgnore=cardExpireIgnore;
		locCardExpireBasedOnFormat=cardExpireBasedOnFormat;
		locReceiptValueThreshold=receiptValueThreshold;
		locRegulyRabatoweAktywne=regulyRabatoweAktywne;
		locDiscountLevelOnlyFromCardFormat=discountLevelOnlyFromCardFormat;
		locCzyObslugaLimitow = czyObslugaLimitow;
		locCzyObslugaLimitowIlosciowych = czyObslugaLimitowIlosciowych;
		locZapisPunktowLokalnie=zapisPunktowLokalnie;
		this.locServiceForPoints = locServiceForPoints;
		// Only the first element is kept, so a non-null array must have at least one element or
		// indexing throws.
		if(imgBaseUrl!=null)
		{
			locImgBaseUrl = imgBaseUrl[0];
		}
		loyaltyParams=aLoyaltyParams;
		
	}
	
	
	
	
	/**
	 * Tworzy domyślną sesję dla trybu pracy bez karty klienta
	 *
	 * @return obiekt sesji karty klienta w trybie pracy bez karty klienta
	 */
	@Override
	public ILoyaltyCustomerSession createDefaultCustomerSession()  throws ELoyaltyException {
		// Without the PC loyalty option a cardless session cannot be made, and callers get an
		// exception instead.
		if (!loyaltyParams.isPCLoyaltyAvailable()) {
			throw new ELoyaltyException(Messages.getInstance().getString("TDefaultLoyaltyService.Tryb_pracy_bez_karty_klienta_nie_jest_obslugiwany"));
		}

		// Cardless sessions get no points rules and no PCM rules.
		ILoyaltyPointsRule[] locLoyaltyPointsRules = new ILoyaltyPointsRule[0];

		IPcmDiscountRule[] locPcmDiscountRules = new IPcmDiscountRule[0];
		// Web rules are read with the ALL read type and then narrowed to those active at this
		// moment.
		IWebLoyaltyDiscountRule[] locWebLoyaltyDiscountRules = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(readWebRuleTab());
		IWebLoyaltyDiscountRule[] locWebLoyaltyDiscountRulesCoupon = readWebRuleCouponRealization();
		IWebLoyaltyDiscountRule[] locWebLoyaltyDiscountRulesPercent = readWebRulePercentRealization();

		// The session has a null card, an empty name, a zero discount rate and no sale limits; no
		// points-service session is attached here.
		return new TDefaultLoyaltyCustomerSession(null, "", TNumbersFactory.ZERO, locPcmDiscountRules, locWebLoyaltyDiscountRules,
				  IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.ALL, locReceiptValueThreshold, true, null,
				  locRegulyRabatoweAktywne, locLoyaltyPointsRules, null, -1, locWebLoyaltyDiscountRulesCoupon, locWebLoyaltyDiscountRulesPercent,
				  locLoyaltyUserInterface, locLog, locDataProv, locCzyObslugaLimitow,   locCzyObslugaLimitowIlosciowych,locCouponPrinter,
				  locForbiddenPaymentTypes,locImgBaseUrl,
				  locCzyObslugaPoziomuCen,locZapisPunktowLokalnie,false,loyaltyParams,true);
	}

	/**
	 * Drukuje wszystkie kupony rabatowe
	 *
	 * @param coupons kupony do wydruku
	 * @param posno numer systemowy dokumentu
	 * @param doctype typ dokumentu fiskalnego (para lub fsv)
	 * @throws ECouponsException w przypadku awarii
	 */
	@Override
	public void printCoupon(ICouponsPmtCoupon[] coupons,int posno,int doctype) throws ECouponsException{

		//Jeśli brak kuponów nie podejmuj zadnej akcji
		if(coupons.length==0){
			// An empty array returns before the printer is checked, so no error is raised when
			// nothing needs printing.
			return;
		}

		//Jeśli drukarka nie obsługuje kuponów wystąp z wyjątkiem
		if(!locCouponPrinter.isCouponPrinterAvailable()){
			String msg=Messages.getInstance().getString("TDefaultLoyaltyCustomerSession.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow");
			// The whole batch is refused when the printer cannot print coupons; nothing is
			// printed.
			throw new ECouponsException(msg,false);
		}


		//Drukuj kupony
		for(ICouponsPmtCoupon coup : coupons)
		{
			// Null entries and coupons whose amount is zero or negative are skipped without error.
			if(coup!=null){
				if(coup.getAmount().isPositive()){
					if(locCouponPrinter!=null){
						//wdruk kuponu rabatowego
						locCouponPrinter.printCoupon(coup, ""+locPosNumber);

						// The log labels the document a VAT invoice only when doctype is 31, and a
						// receipt otherwise.
						locLog.logEvent(Level.INFO, new StringBuilder().append("[PC-Loyalty] Wydruk kuponu rabatowego o wartości: ").append(coup.getAmount()).append(" dla ").append((doctype == 31) ? "faktury VAT" : "paragonu").append(" o numerze systemowym: ").append(posno).toString());
					}
				}
			}
		}
	}
	
	/**
	 * A failure to build the extra points session is logged, and a null session is ignored. The
	 * main session is returned without it.
	 */
	private void uzupelnijAddPtsSession(TDefaultLoyaltyCustomerSession aSession,ICustomer cust){
		try{
			if(locServiceForPoints!=null){
				ILoyaltyCustomerSession s = locServiceForPoints.createCustomerSession(cust);
				if(s!=null){
					aSession.setAddCustomerSessionForPoints(s);
				}
			}
		}catch(Throwable t){
			locLog.logEvent(Level.SEVERE, String.valueOf(t));
		}
	}
	
	/**
	 * Same as the customer-based overload, but the extra session is requested by track and flag;
	 * failures are logged and the main session is kept.
	 */
	private void uzupelnijAddPtsSession(TDefaultLoyaltyCustomerSession aSession,String seq,boolean isPCLoyalty){
		try{
			if(locServiceForPoints!=null){
				ILoyaltyCustomerSession s = locServiceForPoints.createCustomerSession(seq,isPCLoyalty);
				if(s!=null){
					aSession.setAddCustomerSessionForPoints(s);
				}
			}
		}catch(Throwable t){
			locLog.logEvent(Level.SEVERE, String.valueOf(t));
		}
	}
	
	/**
	 * Tworzy nową sesję karty klienta na podstawie czytnika kart
	 *
	 * @param track wartość odczytana z czytnika kart lub wprowadzona ręcznie
	 * @param isManual flaga przekazywana przy tworzeniu sesji usługi naliczania punktów
	 * @return dane sesji nowego klienta odpowiadające danym karty
	 */
	@Override
	public ILoyaltyCustomerSession createCustomerSession(String track, boolean isManual) {
		// The card is decoded from the track using the card formats and the customer data source.
		ICustomerCard card = TCustomersFactory.createCustomerCard(track, locCardFmtDs, locCustDs);
		// A disabled or invalidated card gets a session with no rules, rule read type NONE and a
		// zero rate, with false in the eighth argument and true in the third-to-last, where the
		// normal path passes true and false.
		if (card.isDisabled() || card.isInvalidated()) {
			INumber discountRate = TNumbersFactory.ZERO;
			IPcmDiscountRule[] pcmRuleTab = new IPcmDiscountRule[0];
			IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
			IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType ruleReadType = IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.NONE;
			ILoyaltyPointsRule[] lprules = new ILoyaltyPointsRule[0];
			IWebLoyaltyDiscountRule webruleCoupon[] = new IWebLoyaltyDiscountRule[0];
			IWebLoyaltyDiscountRule webrulePercent[] = new IWebLoyaltyDiscountRule[0];
			TDefaultLoyaltyCustomerSession session = new TDefaultLoyaltyCustomerSession(card,"",discountRate , pcmRuleTab, webRuleTab,ruleReadType,locReceiptValueThreshold,false, null,locRegulyRabatoweAktywne,lprules,null,-1,webruleCoupon,webrulePercent,
					locLoyaltyUserInterface,locLog, locDataProv, locCzyObslugaLimitow, locCzyObslugaLimitowIlosciowych, locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,
				  	locCzyObslugaPoziomuCen,locZapisPunktowLokalnie,true,loyaltyParams,locIsManualDiscountOverride);
			uzupelnijAddPtsSession(session, track, isManual);
			return session;
		}
		// These defaults stay in place for the fallback paths when the full read below fails
		// partway.
		String name = "";
		INumber discountRate = TNumbersFactory.ZERO;
		IPcmDiscountRule[] pcmRuleTab = new IPcmDiscountRule[0];
		IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
		IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType ruleReadType = IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.NONE;
		ILoyaltyPointsRule[] lpRuleTab = new ILoyaltyPointsRule[0];
		IWebLoyaltyDiscountRule webruleCoupon[] = readWebRuleCouponRealization();
		IWebLoyaltyDiscountRule webrulePercent[] = readWebRulePercentRealization();
		boolean ruleFromPCMavaible = false;
		boolean webRuleFound = false;
                IStoreChainSaleLimitInfo saleLimitInfo = null;
		Exception readError = null;

		try {
			// Starts as the decoded card's date and may be replaced by the date from a matching
			// stored card.
			IDateTime cardValidUntil = card.getValidUntil();
			//Na potrzeby rabatu potraktuj kartę klienta jak wybraną z listy
			ICustomer customer = locDataProv.readCustomerByCard(card);

			ICustomerCard currtmpCard;
			// With format-based expiry off, the expiry date comes from the customer's stored cards
			// instead of the decoded card.
			if (!locCardExpireBasedOnFormat) {
				//W bazie karty klienta są zapisywane bez zer wiodących.
				//Wyszukaj pierwszą nieunieważnioną kartę klienta o podanym numerze i pobierz z niej datę ważności.
				IDateTime currDateTime = TDateTimeFactory.createDateTime();
				// Stored codes have no leading zeros, so they are matched against the decoded
				// card's code without them, ignoring case.
				for (int i = 0; i < customer.getCardCount(); i++) {
					currtmpCard = customer.getCard(i);
					// A card counts only if it has no invalidation date or that date is still in
					// the future.
					if (
							(currtmpCard.getCustomerCode().compareToIgnoreCase(card.getCustomerCodeWithoutLeadingZeros()) == 0)
							&&
							(
							 (currtmpCard.getInvalidate()==null)
							 ||
							 (currtmpCard.getInvalidate().compareTo(currDateTime)>0)
							)
					) {
						// The loop ends at the first matching card; that card replaces the decoded
						// one only if it has a valid-until date or customer accounts are
						// supported.
						if (currtmpCard.isValidUntil()) {
							cardValidUntil = currtmpCard.getValidUntil();
							card = currtmpCard;
							break;
						}
						if (loyaltyParams.isSupportCustomerAccounts()) {
							cardValidUntil = currtmpCard.getValidUntil();
							card = currtmpCard;
							break;
						}
						break;
						
					}
				}
			}
			  
			//Jeżeli ważność karty jest ignorowana, a karta straciła ważność, przesuń datę ważności na dzień następny.
			if (this.locCardExpireIgnore && (cardValidUntil != null)) {
				IDateTime currDate = TDateTimeFactory.createDateTime();
				IDateTime endDate = TDateTimeFactory.createDateTime();
				endDate.addDays(1);
				
				// If copying the expiry date throws, endDate stays tomorrow and the current date
				// is never later, so no shift happens.
				try {
					endDate = TDateTimeFactory.createDateTime(cardValidUntil);
					endDate.addDays(1);
				}
				catch(Throwable t) {
					
				};
				
				if (currDate.compareTo(endDate) > 0) {
				  cardValidUntil = TDateTimeFactory.createDateTime();
				  cardValidUntil.addDays(1);
				}


			}

		    // The same check is used again in the customer-based overload.
		    ruleFromPCMavaible = isRuleFromPCMavailable();


			// Odczyt reguł PCM przypisanych do karty
			if (ruleFromPCMavaible) {
				// With customer accounts, PCM rules are read only when the card has a non-null
				// account id, which is converted to an int key.
				if (loyaltyParams.isSupportCustomerAccounts()) {
					if ((card.getAccountId() != null) &&  !card.getAccountId().isNull()) {
						pcmRuleTab =locDataProv.readDiscountRulesByCard(card.getCustomerCode(),TUdrIdFactory.createIdFactory().getIntFromId(card.getAccountId()));
					}
				} else {
					pcmRuleTab =locDataProv.readDiscountRulesByCard(card.getCustomerCode());
				}
			}
			// Odczyt reguł RW przypisanych do karty
			if (loyaltyParams.isSupportCustomerAccounts()) {
				if ((card.getAccountId() != null) &&  !card.getAccountId().isNull()) {
					webRuleTab = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(locDataProv.readWebLoyaltyDiscountRules(card.getCustomerCode(),TUdrIdFactory.createIdFactory().getIntFromId(card.getAccountId())));
					ruleReadType =
						IWebLoyaltyDiscountRule. PCLoyaltyDiscountRuleReadType.BY_CUSTOMER_CODE_AND_ACCOUNT_ID;
				} else {	
					webRuleTab=readWebRuleTab();
					ruleReadType =
						    IWebLoyaltyDiscountRule. PCLoyaltyDiscountRuleReadType.ALL;
				}
			} else {
				webRuleTab = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(locDataProv.readWebLoyaltyDiscountRules(card.getCustomerCode()));
				ruleReadType =
						    IWebLoyaltyDiscountRule. PCLoyaltyDiscountRuleReadType.BY_CUSTOMER_CODE;
			}
			// Set only after the web rules are read, so the fallback path knows whether webRuleTab
			// is already filled.
			webRuleFound = true;

			
			// Odczyt reguł punktowych na podstawie flagi ZapisPunktowLokalnie
			lpRuleTab = locDataProv.readLoyaltyPointsRules(!locZapisPunktowLokalnie);


			// Odczyt limitów sprzedaży, jeżeli obsługa limitów jest włączona
			if (locCzyObslugaLimitow || locCzyObslugaLimitowIlosciowych) {
				// A limit read error is wrapped with a localized message and rethrown, which sends
				// the method into the fallback below.
				try {
					saleLimitInfo = locDataProv.readSaleLimitInfo(customer.getExternalId(), customer.getId());
				} catch (Exception e) {
					throw new Exception(Messages.getInstance().getString("TDefaultLoyaltyService.Blad_odczytu_limitow_sprzedazy"), e);
				}
			}

			discountRate=customer.getDiscountRate();

			// Rabat z poziomu rabatowego karty lub klienta, jeżeli klient nie ma własnego rabatu
			if ((locDiscountLevelOnlyFromCardFormat && card.isDiscountLevel() && card.getDiscountLevel() != -1)
					|| discountRate.compareTo(TNumbersFactory.ZERO) == 0) {
				int discountLevel;
				boolean levelFromCustomer;
				if (locDiscountLevelOnlyFromCardFormat && card.isDiscountLevel() && card.getDiscountLevel() != -1
						&& !loyaltyParams.isSupportDiscountRule()) {
					discountLevel = card.getDiscountLevel();
					levelFromCustomer = false;
				} else if (!loyaltyParams.isSupportCustomerAccounts()) {
					// When the branch was entered only because the card level condition held, the
					// rate is non-zero, so level 0 is read.
					levelFromCustomer = discountRate.compareTo(TNumbersFactory.ZERO) == 0;
					discountLevel = 0;
				} else {
					// With customer accounts the card type number is used as the discount level.
					discountLevel = card.getCardType();
					levelFromCustomer = false;
				}
				try {
					discountRate = locDataProv.readDiscountLevelByNumber(levelFromCustomer ? customer.getDiscountLevel() : discountLevel).getDiscountValue();
				} catch (Exception e) {
					// A failed level read is logged only in the card-format case; otherwise the
					// customer's rate is kept.
					if (locDiscountLevelOnlyFromCardFormat 
						&& card.isDiscountLevel() && card.getDiscountLevel() != -1
						&& !loyaltyParams.isSupportDiscountRule()) {
						locLog.logEvent(Level.SEVERE, e.getMessage(), e);
					}
				}
			}

			// Only this full path passes sale limits and the customer's default price level into
			// the session.
			TDefaultLoyaltyCustomerSession session = new TDefaultLoyaltyCustomerSession(card,customer.getName(),discountRate , pcmRuleTab, webRuleTab,ruleReadType,locReceiptValueThreshold,true, cardValidUntil,locRegulyRabatoweAktywne,lpRuleTab,saleLimitInfo,customer.getDefaultPriceLevel(),
                       webruleCoupon,webrulePercent,
					   locLoyaltyUserInterface,locLog, locDataProv,locCzyObslugaLimitow,  locCzyObslugaLimitowIlosciowych, locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,
					   locCzyObslugaPoziomuCen,locZapisPunktowLokalnie,false,loyaltyParams,locIsManualDiscountOverride);
			uzupelnijAddPtsSession(session, track, isManual);
			return session;

		} catch (Exception e) {
			readError = e;
		}

		//Odczyt reguł punktowych na podstawie flagi ZapisPunktowLokalnie
		ILoyaltyPointsRule[] cardLpRuleTab = lpRuleTab;
		try {
			// With local saving and customer accounts, the local rules are reread and only four
			// rule kinds are kept: no-points, any product from group, product mix and
			// proportional.
			if (locZapisPunktowLokalnie && loyaltyParams.isSupportCustomerAccounts()) {
				ILoyaltyPointsRule[] localLpRuleTab = locDataProv.readLoyaltyPointsRules(false);
				ArrayList<ILoyaltyPointsRule> lpRuleArrList= new ArrayList<ILoyaltyPointsRule>();
				for (int t=0;t<localLpRuleTab.length;t++) {
				    	if (    localLpRuleTab[t] instanceof ILoyaltyPointsNoPointsRule 
						 || localLpRuleTab[t] instanceof ILoyaltyPointsAnyProductFromGroupRule
						 || localLpRuleTab[t] instanceof ILoyaltyPointsProductMixRule
						 || localLpRuleTab[t] instanceof ILoyaltyPointsProportionalRule) {
						 lpRuleArrList.add(localLpRuleTab[t]);
				    	}
				} 
				cardLpRuleTab = lpRuleArrList.toArray(new ILoyaltyPointsRule[lpRuleArrList.size()]);
			}
				
		} catch (Exception e) {
			// A failure here leaves cardLpRuleTab as the earlier lpRuleTab.
			e.printStackTrace();
		}


		// This fallback needs either a card discount level other than -1 or a card built from a
		// format.
		if ((card.getDiscountLevel() != -1) || (card.isCardFormat())) {
			try {
				// Example: a card level of 2 reads the rate of level 2; with no level but a card
				// format the rate is zero.
				discountRate =  (card.getDiscountLevel() != -1) ? locDataProv.readDiscountLevelByNumber(card.getDiscountLevel()).getDiscountValue() : ((card.isCardFormat() ? TNumbersFactory.ZERO : discountRate)) ;
				// Web rules are reread with the ALL helper only if the main read did not finish
				// them.
				webRuleTab=webRuleFound ?  webRuleTab : readWebRuleTab();
				IDateTime cardValidUntil = card.getValidUntil();
				TDefaultLoyaltyCustomerSession session = new TDefaultLoyaltyCustomerSession(card,name,discountRate , pcmRuleTab, webRuleTab,ruleReadType,locReceiptValueThreshold,true, cardValidUntil,locRegulyRabatoweAktywne,cardLpRuleTab,null,-1,
                       webruleCoupon,webrulePercent,
					  locLoyaltyUserInterface,locLog, locDataProv, locCzyObslugaLimitow, locCzyObslugaLimitowIlosciowych,  locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,
					  locCzyObslugaPoziomuCen,locZapisPunktowLokalnie,false,loyaltyParams,locIsManualDiscountOverride);
				uzupelnijAddPtsSession(session, track, isManual);
				return session;

			} catch (Exception e) {
				// On failure the error is logged and the method drops to the error session below.
				locLog.logEvent(Level.SEVERE, e.getMessage(), e);
			}
		}

		// Last resort: a session built from the card that carries the original read error, with no
		// name or rules other than the points rules.
		TDefaultLoyaltyCustomerSession session = new TDefaultLoyaltyCustomerSession(card,locReceiptValueThreshold,null,locRegulyRabatoweAktywne,lpRuleTab,readError,locLoyaltyUserInterface,locLog, locDataProv,
						 		locCzyObslugaLimitow,locCzyObslugaLimitowIlosciowych,locIsManualDiscountOverride,
						 		 			locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,locCzyObslugaPoziomuCen,
                      				locZapisPunktowLokalnie,loyaltyParams);
		uzupelnijAddPtsSession(session, track, isManual);
		return session;
	}

	/**
	 * The card PAN is used as the track, and skipCheckPIN is passed on as the manual flag.
	 */
	@Override
	public ILoyaltyCustomerSession createCustomerSession(IPinpad.IPinpadVerifyInfo karta, boolean skipCheckPIN) throws ELoyaltyException{
		return createCustomerSession(karta.getCardPAN(),skipCheckPIN);
	}
	
	/**
	 * Tworzy nową sesję karty klienta na podstawie wybranego klienta z listy
	 *
	 * @param customer kontrahent
	 * @return dane sesji nowego klienta odpowiadające danym karty
	 */
	@Override
	public ILoyaltyCustomerSession createCustomerSession(ICustomer customer) {
		ILoyaltyPointsRule[] lpRuleTab = new ILoyaltyPointsRule[0];

		// The card is built from the card formats alone, with no track, so its codes come only
		// from that source.
		ICustomerCard card = TCustomersFactory.createCustomerCard(locCardFmtDs);
		IDateTime cardValidUntil = card.getValidUntil();
		INumber discountRate = customer.getDiscountRate();

		IPcmDiscountRule[] pcmRuleTab = new IPcmDiscountRule[0];
		//Odczyt reguł PCM przypisanych do karty.
		//W przypadku gdy wybrany jest tryb obsługi kont do kart nie odczytaj reguł PCM przypisanych do karty.
		if (isRuleFromPCMavailable() && ! loyaltyParams.isSupportCustomerAccounts()) {
			pcmRuleTab =locDataProv.readDiscountRulesByCard(card.getCustomerCode());
		}
		IWebLoyaltyDiscountRule[] webRuleTab;
		IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType ruleReadType;
		// Odczyt reguł RW przypisanych do karty
		if (card.getCardCode().length() > 0) {
			webRuleTab =TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow (locDataProv.readWebLoyaltyDiscountRules(card.getCardCode()));
			ruleReadType =
						    IWebLoyaltyDiscountRule. PCLoyaltyDiscountRuleReadType.BY_CARD_CODE;
		} else {
			webRuleTab=readWebRuleTab();
			ruleReadType =
					    IWebLoyaltyDiscountRule. PCLoyaltyDiscountRuleReadType.ALL;
		}
		IWebLoyaltyDiscountRule webruleCoupon[] = readWebRuleCouponRealization();
		IWebLoyaltyDiscountRule webrulePercent[] = readWebRulePercentRealization();

		IStoreChainSaleLimitInfo saleLimitInfo = null;

		//Odczyt limitów sprzedaży
		try {
			// Limits are read only if either limit flag is on; a failure returns an error session
			// at once.
			saleLimitInfo = ((locCzyObslugaLimitow) || (locCzyObslugaLimitowIlosciowych)) ? locDataProv.readSaleLimitInfo(customer.getExternalId(), customer.getId()) : null;
		} catch (Exception e) {
			locLog.logEvent(Level.SEVERE, e.getMessage(), e);
			return new TDefaultLoyaltyCustomerSession(card,locReceiptValueThreshold,null,locRegulyRabatoweAktywne,lpRuleTab,e,locLoyaltyUserInterface,locLog, locDataProv,
			locCzyObslugaLimitow,locCzyObslugaLimitowIlosciowych,locIsManualDiscountOverride,
			 			locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,locCzyObslugaPoziomuCen,
           				locZapisPunktowLokalnie,loyaltyParams);
		}
		
		//Odczyt reguł punktowych na podstawie flagi ZapisPunktowLokalnie
		try {
			// A failure here is logged and the session gets no points rules.
			lpRuleTab = locDataProv.readLoyaltyPointsRules(!locZapisPunktowLokalnie);
		} catch (Exception e) {
			locLog.logEvent(Level.SEVERE, e.getMessage(), e);
		}

        	// A zero rate falls back to the customer's discount level, but only without account
        	// support; if that read fails the rate stays zero.
        	if (discountRate.isZero() && ! loyaltyParams.isSupportCustomerAccounts()) {
			try {
        		discountRate =  locDataProv.readDiscountLevelByNumber(customer.getDiscountLevel()).getDiscountValue();
			} catch (Exception e) {
				//Zignoruj błąd
			}
		}

	
		TDefaultLoyaltyCustomerSession customerSession = new TDefaultLoyaltyCustomerSession(card,customer.getName(),discountRate , pcmRuleTab, webRuleTab,ruleReadType,locReceiptValueThreshold,true, cardValidUntil,locRegulyRabatoweAktywne,lpRuleTab,saleLimitInfo,customer.getDefaultPriceLevel(),
                       webruleCoupon,webrulePercent, locLoyaltyUserInterface,locLog, locDataProv, locCzyObslugaLimitow, locCzyObslugaLimitowIlosciowych, locCouponPrinter,locForbiddenPaymentTypes,locImgBaseUrl,
					   locCzyObslugaPoziomuCen,locZapisPunktowLokalnie,false,loyaltyParams,locIsManualDiscountOverride);
		// Unlike the track path, the extra points session is requested by customer.
		this.uzupelnijAddPtsSession(customerSession,customer);
		return customerSession;

	}

	/**
	 * Informuje czy możliwe jest czytanie reguł PCM powiązane z kartą klienta.
	 */
	private boolean isRuleFromPCMavailable() {
		// PCM rules can be read when discount rules are supported or when data exchange is off.
		return loyaltyParams.isSupportDiscountRule() || !loyaltyParams.isDataExchangeEnable();  
	}

	
	/**
	 * Zwraca nazwę systemu lojalnościowego
	 */
	@Override
	public String getNameTitle() {
		// Fixed display title, independent of configuration.
		return "System lojalnościowy Galnolix";
	}
	
	/**
	 * Zwraca unikalną nazwę TDefaultLoyaltyService
	 */
	@Override
	public String getNameUnique() {
		return NAME;
	}
	
}
