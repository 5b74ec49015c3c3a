/*
 * Creates M/Platform customer sessions for the point of sale in three ways: a default session
 * without a card, a session for a card number (typed or from a pinpad), and one for an already
 * chosen customer. The card-number path turns the customer's discount rate into a RATE discount;
 * the other two start at a zero rate. Inherited fields such as the rule manager, data provider and
 * forbidden payment types are passed into the sessions along with the show-name flag.
 */
package pl.com.galnolix.retail.loyalty.mplatform;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.ICustomerListEditor;
import pl.com.galnolix.retail.customers.TCustomersFactory;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ALoyaltyServiceBase;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyService;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * 
 * Implementacja wtyczki obsługi lojalności M/Platform
 *
 */
public class TMPlatformLoyaltyService extends ALoyaltyServiceBase implements ILoyaltyService {

	/**
	 * Returned by getNameUnique as the service's identifier.
	 */
	public static final String NAME = "MPlatform";
	/**
	 * Handed to sessions to decide whether the customer's name is read at session creation.
	 */
	private boolean locIsShowCustomerName = true;

	/**
	 * Konstruktor
	 * 
	 * @param icfeds Dostawca danych formatu numerów karty
	 * @param icleds Dostawca danych listy kontrahentów
	 * @param log Dziennik systemowy
	 */
	public TMPlatformLoyaltyService(IRuleManager locRuleManager,
			IDefaultLoyaltyServiceDataProvider irdp,
			ICustomerCardFormatListEditor.ICustomerCardFormatDs icfeds,
			ICustomerListEditor.ICustomerDataSource icleds,
			ILoyaltyUserInterface iluif,
			boolean locCzyObslugaPoziomuCen2,
			boolean czyManualDiscountOverride,
			IEventJournal log, int defaultGrupaTowarowa, boolean locIsShowCustomerName) {
		// The rule manager goes to the base class and is later handed to every session as
		// locRuleManager.
		super(locRuleManager, irdp, icfeds, icleds, iluif,
				locCzyObslugaPoziomuCen2,  czyManualDiscountOverride, log, defaultGrupaTowarowa);
		this.locIsShowCustomerName = locIsShowCustomerName;
	}

	@Override
	public ILoyaltyCustomerSession createDefaultCustomerSession() throws ELoyaltyException {
		
		// No card, no validity and price level -1; the manual discount override is fixed to true
		// here, while the other paths use the configured flag.
		ILoyaltyDiscountSetter.IDiscountWithFrom discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE
				, TNumbersFactory.ZERO, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA);
		return new TMPlatformCustomerSession(null, discount, 
				locRuleManager, null, -1, locLog, locDataProv
				, locForbiddenPaymentTypes, locCzyObslugaPoziomuCen,
				 locIsShowCustomerName,
				true);
	}

	@Override
	public ILoyaltyCustomerSession createCustomerSession(String cardNumber, boolean czyNieWypelnionyRabat) {
		// The card is built from the number using the card-format and customer data sources.
		ICustomerCard card = TCustomersFactory.createCustomerCard(cardNumber, locCardFmtDs, locCustDs);

		try {
			// Any exception inside this block, including one raised while reading the rate of the
			// customer found, is logged and replaced by a card-less session carrying that
			// exception, so the block never propagates it.
			ICustomer customer = locDataProv.readCustomerByCard(card);

			ILoyaltyDiscountSetter.IDiscountWithFrom discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE
					, customer.getDiscountRate(), ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA);

			return new TMPlatformCustomerSession(card, discount
					, locRuleManager, card.getValidUntil(), -1, locLog, locDataProv
					, locForbiddenPaymentTypes, locCzyObslugaPoziomuCen, locIsShowCustomerName
					, locIsManualDiscountOverride);
		} catch (Exception e) {
			locLog.logEvent(Level.SEVERE, e.getMessage(), e);
			return new TMPlatformCustomerSession(locLog, locDataProv, locForbiddenPaymentTypes
					, locCzyObslugaPoziomuCen, locIsManualDiscountOverride, e, locRuleManager);
		}
	}

	@Override
	public ILoyaltyCustomerSession createCustomerSession(IPinpad.IPinpadVerifyInfo pinpadVerifyInfo, boolean czyNieWypelnionyRabat)
			throws ELoyaltyException {
		// Pinpad verification supplies only the card PAN, which then takes the card-number path.
		return createCustomerSession(pinpadVerifyInfo.getCardPAN(), czyNieWypelnionyRabat);
	}

	@Override
	public ILoyaltyCustomerSession createCustomerSession(ICustomer customer) {
		// The card is built from the format data source alone and its validity taken from it; the
		// customer contributes only its default price level, not its discount rate.
		ICustomerCard cardNumber = TCustomersFactory.createCustomerCard(locCardFmtDs);		
		IDateTime validUntil = cardNumber.getValidUntil();
		ILoyaltyDiscountSetter.IDiscountWithFrom discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE
				, TNumbersFactory.ZERO, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA);
		return new TMPlatformCustomerSession(cardNumber, discount, locRuleManager, validUntil, customer.getDefaultPriceLevel(), locLog, locDataProv,
				locForbiddenPaymentTypes, locCzyObslugaPoziomuCen,  locIsShowCustomerName, locIsManualDiscountOverride);
	}

	@Override
	public String getNameTitle() {
		// Title shown to users, distinct from the unique name.
		return "System lojalnościowy M/Platform";
	}

	@Override
	public String getNameUnique() {
		return NAME;
	}
	
}
