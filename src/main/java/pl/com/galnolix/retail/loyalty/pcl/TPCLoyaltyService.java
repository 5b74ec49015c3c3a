/*
 * Implements the PC-Loyalty loyalty service: it builds customer sessions, prints coupons and
 * vouchers through the inherited coupon printer, and forwards voucher, points-payment and
 * points-discount calls to a PC-Loyalty session. Card-number sessions ask the online controller
 * for card data. When that lookup fails, the kind of failure decides between a session with
 * general rules and an error session that carries the cause. Every forwarding method first finds a
 * TPCLoyaltyCustomerSession, either directly or inside a TManyLoyaltySession, and returns a
 * neutral value when there is none. The rule manager, data sources, log, printer and forbidden
 * payment types come from base-class fields filled by the constructor.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import java.net.SocketTimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.TPCLVoucherCalcInfo;
import pl.com.galnolix.coupons.pcl.TPCLoyaltyFactory;
import pl.com.galnolix.coupons.pcl.payments.EPCLoyaltyPaymentCalculatePointException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyInterfaceException;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceDataProvider;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionVoucher;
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
import pl.com.galnolix.retail.loyalty.IWebLoyaltyCheckerRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.many.TManyLoyaltySession;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDiscountForPoints;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFuntionsPeriodicity;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;

/**
 * Reuses the base class's rule manager, card format and customer data sources, log, coupon printer
 * and forbidden payment types. It adds the PC-Loyalty data provider and the online controller, and
 * these go into every session it creates.
 */
public class TPCLoyaltyService extends ALoyaltyServiceBase implements ILoyaltyService

	{

	/**
	 * Holds the same literal that getNameUnique returns, so changing one without the other makes
	 * the constant and the unique name differ.
	 */
	public static final String NAME = "PcLoyalty";

	/**
	 * Source of the card-type-specific discount rules in createCustomerSession. It is also passed
	 * into every session and returned by getDataProv.
	 */
	protected IPCLoyaltyServiceDataProvider locPCLDataProv = null;
	

	/**
	 * Reads card data online in createCustomerSession and is handed to every session it builds.
	 * Its offline thread is stopped by dispose, so a null controller makes dispose throw a
	 * NullPointerException.
	 */
	protected TPCLoyaltyOnlineControler pcLoyaltyOnlineController;

	/**
	 * Passed as the last argument to each full session constructor call in this class, so it takes
	 * effect only inside the sessions.
	 */
	private boolean locIsShowCustomerName = true;

	/**
	 * Kept here as well as in the base class so the coupon printing methods can pass the terminal
	 * number to the printer as text.
	 */
	private int locPosNumber = 0;
	
	/**
	 * Set once by the constructor; nothing in this class changes it afterwards, and only
	 * isRunningWithPcLoyalty reads it.
	 */
	protected boolean locIsPCLoyaltyAvailable = true;


	/**
	 * The position number goes both to the base constructor and to locPosNumber. The
	 * show-customer-name and availability flags stay in this class only.
	 */
	public TPCLoyaltyService( IRuleManager    aRuleManager,
                                  TPCLoyaltyOnlineControler aPcLoyaltyOnlineController,
                                  IDefaultLoyaltyServiceDataProvider aDefaultDataProv,
                                IPCLoyaltyServiceDataProvider aPCLDataProv,
	                          ICustomerCardFormatListEditor.ICustomerCardFormatDs aCardFmtDs,
	                          ICustomerListEditor.ICustomerDataSource aCustDs,
                                  boolean aIsManualDiscountOverride,
                                  boolean aCzyObslugaPoziomuCen,
                                  boolean aIsShowCustomerName,
	                          int aPosNumber,
                                  ILoyaltyUserInterface aLoyaltyUserInterface,
                                  IEventJournal aLog, 
	                          boolean aIsPCLoyaltyAvailable )
		{
		// The base class receives its arguments in a different order from this constructor's
		// parameters, so keep the positions matched when adding parameters.
		super(aRuleManager,
                aDefaultDataProv, 
                aCardFmtDs, 
                aCustDs,
	            aLoyaltyUserInterface, 
                aIsManualDiscountOverride, 
                aCzyObslugaPoziomuCen, 
	            aLog, aPosNumber);
		// These assignments must come after super; none is checked for null, so a null controller
		// or provider surfaces only later, when a session is created or disposed.
		pcLoyaltyOnlineController = aPcLoyaltyOnlineController;
                locPCLDataProv = aPCLDataProv;
                locPosNumber = aPosNumber;
                locIsShowCustomerName = aIsShowCustomerName;
		locIsPCLoyaltyAvailable = aIsPCLoyaltyAvailable;
		}

	/**
	 * Tworzy domyślną sesję lojalnościową, która zostanie założona
	 * gdy klient wejdzie do systemu bez podania karty klienta
	 */
	@Override
	public ILoyaltyCustomerSession createDefaultCustomerSession() throws ELoyaltyException
		{

		// przygotowanie parametrów sesji
		INumber DISCOUNT_IN_DEFAULT_SESSION = TNumbersFactory.ZERO;	
                
                // Three rule sets are read: the general rule table, coupon-realization rules and
                // percent-realization rules. The last two take the same positions in every full
                // session built here.
                IWebLoyaltyDiscountRule[] rules1 = readWebRuleTab();
                // Coupon-realization rules are read the same way here as in the card-based and
                // customer-based session methods, so all kinds of session share the same set.
                IWebLoyaltyDiscountRule[] rules2 = readWebRuleCouponRealization();
                // Percent-realization rules complete the three sets. The default session then has
                // no card, a zero rate discount, read type ALL with group -1, and no expiry time.
                IWebLoyaltyDiscountRule[] rules3 = readWebRulePercentRealization();

		// zwrocenie sesji
		return new TPCLoyaltyCustomerSession( null,
		                                     TDiscountFactory.createDiscountAdapter(
		                                     IDiscount.DiscountType.RATE, DISCOUNT_IN_DEFAULT_SESSION, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA),
		                                     locRuleManager,
                                                     rules1,
                                                     IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.ALL,
                                                     -1,
                                                     true, 
                                                     null, 
		                                     -1,
		                                     false,
                                                     rules2, rules3,
		                                     locLog,
		                                     pcLoyaltyOnlineController,
		                                     locDataProv,
		                                     locPCLDataProv,
                                                     locLoyaltyUserInterface, locCouponPrinter, locForbiddenPaymentTypes,
                                                     locCzyObslugaPoziomuCen,
                                                     locIsManualDiscountOverride, locIsShowCustomerName);
		}
        
        /**
         * Prints each eligible coupon and then writes an INFO log line for it. An empty array
         * returns before the printer check, so an unavailable printer raises an error only when
         * there is something to print.
         */
        @Override
	 public void printCoupon(ICouponsPmtCoupon[] aPmtCoupons,
                             int aDocSystemNumber,
                             int aDocType) throws ECouponsException
		{
		// The length check assumes a non-null array; a null array throws a NullPointerException
		// here.
		if (aPmtCoupons.length ==0) return;
		// An unavailable printer throws before the loop starts, so no coupon from the batch is
		// printed.
		if (!locCouponPrinter.isCouponPrinterAvailable())
			throw new ECouponsException(Messages.getInstance().getString("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"), false);
		// Example: for the array [null, coupon 10.00, coupon -5.00], only the 10.00 coupon is
		// printed and logged; the other two are skipped by the checks below.
		for (ICouponsPmtCoupon locPmtCoupon : aPmtCoupons)
			{
			if(locPmtCoupon == null) continue;    //Dla kuponu potencjalnego null.
                        // A coupon whose barcode equals this fixed literal, compared ignoring
                        // case, is skipped without being printed or logged. The barcode must not
                        // be null.
                        if (locPmtCoupon.getBarcode().equalsIgnoreCase("0000000000000")) continue;
			if(!locPmtCoupon.getAmount().isPositive()) continue;   //Kuponu z kwota ujemna nie drukujemy.
			if(locCouponPrinter == null) continue; 
			// If printing throws, the exception leaves the method, so the remaining coupons are
			// neither printed nor logged.
			locCouponPrinter.printCoupon(locPmtCoupon,String.valueOf(locPosNumber));
                        // The log line is built only after a successful print, so the journal
                        // lists only coupons that reached the printer.
                        StringBuilder logInf = new StringBuilder();
                        // typ dokumentu 31 - faktura VAT
                        logInf.append("[PC-Loyalty] Wydruk kuponu ")
                                .append(locPmtCoupon.isBarcodeBasedOnAmount() ? " rabatowego "  : " punktowego ")
                                .append(" [")
                                .append(locPmtCoupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.kwota ? "Kwotowego" : "Procentowego")
                                .append("] o wartości: ")
                                .append(locPmtCoupon.getAmount())
                                .append(" dla ")
                                .append(aDocType == 31 ? "faktury VAT" : "paragonu")
                                .append(" o numerze systemowym: ")
                                .append(aDocSystemNumber);
			locLog.logEvent(Level.INFO, logInf.toString());
			}
		}
        
    /**
     * Prints online coupons and vouchers. Unlike printCoupon, a missing printer ends it quietly,
     * and only the barcode literal filters coupons: there are no null or amount checks. The log
     * always refers to a receipt.
     */
    @Override
    public void printCouponsAndVouchersOnline(
            ICouponsPmtCoupon[] aPmtCoupons, 
            int aDocSystemNumber) throws ECouponsException
            {          
	// Checks run in a fixed order: an empty array returns, a null printer returns quietly, and an
	// unavailable printer throws ECouponsException.
	if (aPmtCoupons.length ==0) return;
        if(locCouponPrinter == null) return;
		if (!locCouponPrinter.isCouponPrinterAvailable())
			throw new ECouponsException(Messages.getInstance().getString("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"), false);
		for (ICouponsPmtCoupon locPmtCoupon : aPmtCoupons)
			{
                        // This uses the same barcode literal as in printCoupon, and matching
                        // entries are skipped before printing.
                        if (locPmtCoupon.getBarcode().equalsIgnoreCase("0000000000000")) continue;
			// A printing failure ends the loop and propagates to the caller, just as in
			// printCoupon.
			locCouponPrinter.printCoupon(locPmtCoupon,String.valueOf(locPosNumber));
			 StringBuilder logInf = new StringBuilder();
                           
                          // Coupon type kupon is logged as an amount coupon; every other type is
                          // logged as an amount voucher.
                          if(locPmtCoupon.getCouponType() == ICouponsPmtCoupon.CouponType.kupon)
                           {
                           logInf.append("[PC-Loyalty] Wydruk kuponu kwotowego o wartości ");
                           }
                          else
                            {
                          logInf.append("[PC-Loyalty] Wydruk bonu kwotowego o wartości ");
                            }
                           logInf      .append(locPmtCoupon.getAmount())
                                .append(" dla paragonu o numerze systemowym: ")
                                .append(aDocSystemNumber);
			// One INFO entry is written for each printed item, and it includes the document's
			// system number.
			locLog.logEvent(Level.INFO, logInf.toString());
			}
    }

	/**
	 * Tworzy sesję lojalnościową dla kontraktora o podanym numerze karty.
	 * Informacje o karcie są odczytywane z serwisu PC-Loyalty. Przy braku
	 * komunikacji z serwisem lub gdy karta ma poziom rabatowy albo format
	 * karty, tworzona jest sesja z regułami ogólnymi.
	 *
	 * @param aCardNo
	 * @param aIsCardFormat
	 */
	@Override
	public ILoyaltyCustomerSession createCustomerSession( String aCardNo, boolean aIsCardFormat )
		{
            
              // The realization rules are read before the online query so that both the online
              // session and the general-rules fallback can use them.
              IWebLoyaltyDiscountRule[] rules2 = readWebRuleCouponRealization();
              IWebLoyaltyDiscountRule[] rules3 = readWebRulePercentRealization();

              // przygotowanie karty klienta
              ICustomerCard locCustomerCard = TCustomersFactory.createCustomerCard(aCardNo, locCardFmtDs, locCustDs);

		// odczyt informacji o karcie z serwisu PC-Loyalty
                boolean locIsConnected = true;
                // Remains null unless the generic catch runs, and is later passed to the error
                // session as its cause.
                Exception locException = null;
		// Any exception, whether from the online read or from building the session, is sent to one
		// of the catch branches below.
		try
			{
                        // The online lookup is the only network step here. Its result supplies the
                        // card's discount and the card type used to pick rules.
                        TRPCLCardEntry cardForms = pcLoyaltyOnlineController.readCardInfoFromService(aCardNo);
                        
                        // The discount returned by the service becomes the session's RATE
                        // discount. In the other session methods this discount is zero.
                        INumber rabat = cardForms.getDiscount();
                        // The card type is boxed because it is passed to
                        // readWebLoyaltyDiscountRules as the key for selecting rules.
                        Integer cardType = new Integer(cardForms.getCardType());
                        
			// przygotowanie zbioru reguł lojalnościowych
                        IWebLoyaltyDiscountRule[] rules1 = locPCLDataProv.readWebLoyaltyDiscountRules(cardType);
                        // Only the card-type rules that are active now stay in the session,
                        // filtered once when it is created.
                        rules1 = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(rules1);

			// ustalenie czasu ważnosci sesji lojalnościowej
			IDateTime sessionValidTo = locCustomerCard.getValidUntil();

			// zwrocenie sesji klienta
			return new TPCLoyaltyCustomerSession(locCustomerCard,
			                                    TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, rabat, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA),
			                                    locRuleManager,

                                                        rules1, IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.BY_CARD_TYPE,
                                                        cardType,
			                                    true,
			                                    sessionValidTo,

                                                        1, true,
                                                        rules2,
                                                        rules3,
			                                    locLog,
			                                    pcLoyaltyOnlineController,
			                                    locDataProv,
			                                    locPCLDataProv,
                                                        locLoyaltyUserInterface, locCouponPrinter, locForbiddenPaymentTypes,
                                                        locCzyObslugaPoziomuCen, locIsManualDiscountOverride, locIsShowCustomerName);


			}
		catch (EPCLoyaltyInterfaceException f)
                   {
			// błąd obsługi wprowadzonej karty
                    return new TPCLoyaltyCustomerSession(
                           locLoyaltyUserInterface,
                           locLog,
                           locDataProv,
                           locCouponPrinter,
                           locForbiddenPaymentTypes,
                           locCzyObslugaPoziomuCen,
                           locIsManualDiscountOverride,
                            null,null,
                            pcLoyaltyOnlineController,
                            locPCLDataProv,
                            locIsShowCustomerName);
                   
                   }
                catch (EXMLCommException g)
                   {
                   // brak komunikacji z serwisem - sesja z regułami ogólnymi
                   }
                catch (SocketTimeoutException h)
                   {
                   // brak komunikacji z serwisem - sesja z regułami ogólnymi
                   }
                catch(Exception j)
                   {
                   // Only unexpected exceptions clear locIsConnected. EXMLCommException and
                   // SocketTimeoutException leave it true, so a lost connection always leads to
                   // the general-rules session.
                   locIsConnected = false;
                   locException = j;
                   locException.getMessage();
                   }
                 // A general-rules session is built when the connection was lost, when the card
                 // has a discount level other than -1, or when the card is a format card. Example:
                 // a generic exception with level -1 and a card that is not a format card skips
                 // this block and returns the error session with that exception.
                 if (locIsConnected|| locCustomerCard.getDiscountLevel() != -1 || locCustomerCard.isCardFormat())
                 {
                    // Building the general-rules session is guarded separately: if it fails, the
                    // method falls through to the error session instead of throwing.
                    try
                        {

                        // przygotowanie parametrów sesji
                        INumber DISCOUNT_IN_DEFAULT_SESSION = TNumbersFactory.ZERO;

                        // pobranie reguł PC-Loyalty
                        IWebLoyaltyDiscountRule[] rules1 = readWebRuleTab();

                        // zwrocenie sesji
                        return new TPCLoyaltyCustomerSession(locCustomerCard,
                                             TDiscountFactory.createDiscountAdapter(
                                             IDiscount.DiscountType.RATE, DISCOUNT_IN_DEFAULT_SESSION, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA),
                                             locRuleManager,
                                             rules1, IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.ALL,
                                             -1,//ID Grupy kart klienta
                                             true,
                                             locCustomerCard.getValidUntil(),
                                             -1,
                                             false,
                                             rules2,
                                             rules3,
                                             locLog,
                                             pcLoyaltyOnlineController,
					     locDataProv,
					     locPCLDataProv,
                                             locLoyaltyUserInterface, locCouponPrinter, locForbiddenPaymentTypes, locCzyObslugaPoziomuCen, locIsManualDiscountOverride, locIsShowCustomerName);

                        }
                        catch (Exception e)
                            {
                            // The failure is logged as SEVERE with its stack trace. The error
                            // session below then receives locException, which is null when the
                            // original problem was a communication error.
                            locLog.logEvent(Level.SEVERE, e.getMessage(),e);
                            }
                 }
             // This is the last resort, so the method returns a session instead of throwing, even
             // though the card could not be handled.
             return new TPCLoyaltyCustomerSession(
                           locLoyaltyUserInterface,
                           locLog,
                           locDataProv,
                           locCouponPrinter,
                           locForbiddenPaymentTypes,
                           locCzyObslugaPoziomuCen,
                           locIsManualDiscountOverride,
                           locException, null,
                           pcLoyaltyOnlineController,
                           locPCLDataProv,
                           locIsShowCustomerName);
		}

	/**
	 * Tworzy sesję lojalnościową dla klienta na podstawie
	 * numeru karty podanego w parametrze verifyInfo.
	 *
	 * @param aPinpadVerifyInfo
	 */
	@Override
	public  ILoyaltyCustomerSession createCustomerSession( IPinpad.IPinpadVerifyInfo aPinpadVerifyInfo, boolean aIsCardFormat )
                throws ELoyaltyException
		{
		 // Uses only the PAN read by the pinpad and delegates to the card-number method, so the
		 // online lookup and all fallbacks apply in the same way.
		 return createCustomerSession(aPinpadVerifyInfo.getCardPAN(), aIsCardFormat);
		}

	/**
	 * Tworzy sesje lojalnościową dla istniejącego kontraktora
	 *
	 * @param aCustomer
	 */
	@Override
	public ILoyaltyCustomerSession createCustomerSession( ICustomer aCustomer )
		{
		// wybierz odpowiedzni format karty kontraktora
		ICustomerCard locCustomerCard = TCustomersFactory.createCustomerCard(locCardFmtDs);

		// ustal czas waznosci sesji lojalnościowej
		IDateTime sessionValidTo = locCustomerCard.getValidUntil();

                 //pobierz reguły rabatowe
                IWebLoyaltyDiscountRule[] rules1 = readWebRuleTab();
                // This session does no online query. Its card comes only from the card-format data
                // source, not from the customer, and only the price level is taken from the
                // customer.
                IWebLoyaltyDiscountRule[] rules2 = readWebRuleCouponRealization();
                // The third rule set completes the arguments. This session has a zero discount and
                // read type ALL with group -1, and the customer's default price level replaces the
                // -1 used in the default session.
                IWebLoyaltyDiscountRule[] rules3 = readWebRulePercentRealization();

		// zwrocenie sesji dla kontraktora
		return new TPCLoyaltyCustomerSession(locCustomerCard,
                                                     TDiscountFactory.createDiscountAdapter(
                                                     IDiscount.DiscountType.RATE, TNumbersFactory.ZERO, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA),
                                                     locRuleManager,
                                                     rules1,
                                                     IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.ALL,
                                                     -1,
                                                     true,
                                                     sessionValidTo,
                                                     aCustomer.getDefaultPriceLevel(),
                                                     false,
                                                     rules2, rules3,
                                                     locLog, 
                                                     pcLoyaltyOnlineController,
                                                     locDataProv,
                                                     locPCLDataProv,
                                                     locLoyaltyUserInterface, 
                                                     locCouponPrinter, 
                                                     locForbiddenPaymentTypes,
                                                     locCzyObslugaPoziomuCen,
                                                     locIsManualDiscountOverride, 
                                                     locIsShowCustomerName);
		}

	/**
	 * Zatrzymuje wątek pracy offline PC-Loyalty.
	 */
	@Override
	public void dispose()
		{
		// Reaches through the controller to its offline thread, so the controller and its thread
		// field must be set before dispose is called.
		pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.dispose();
		}
                


	/**
	 * Zwraca implementację danych dla systemu PC-Loyalty.
	 */
	public IPCLoyaltyServiceDataProvider getDataProv()
		{
		// Returns the provider given to the constructor, the same object that every session
		// created here receives.
		return this.locPCLDataProv ;
		}

	/**
	 * Dodaje bon do sesji lojalnościowej.
	 * @param aDiscountSetter - obiekt ustawiający rabaty.
	 * @param aCustomerSession - sesja lojalnościowa.
	 * @param aTransactionVoucher - Bon, który ma zostać dodany do sesji.
	 */
	public TPCLVoucherCalcInfo calculateVoucher(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession, TRPCLTransactionVoucher aTransactionVoucher )
		{
                // Turns the transport voucher into a coupon voucher through TPCLoyaltyFactory and
                // adds it to the resolved session. Returns null when no PC-Loyalty session can be
                // found.
                TPCLoyaltyCustomerSession customerSession = null;
                
                // A session of either type is accepted. A TManyLoyaltySession whose inner
                // PC-Loyalty session is null leaves the local variable null.
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   customerSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) customerSession = tmp.getPCLCustSession();
                   }
                 // Without a PC-Loyalty session there is nothing to attach the voucher to, so the
                 // caller receives null and nothing is changed.
                 if (customerSession == null) return null;
		return customerSession.addVoucher(aDiscountSetter, TPCLoyaltyFactory.createVoucher(aTransactionVoucher));
		}

	
	/**
	 * Forwards to the session's removeAllVoucher with the discount setter and does nothing when no
	 * PC-Loyalty session is found.
	 */
	public void removeAllVoucher(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return;
                 tmpCustSession.removeAllVoucher(aDiscountSetter);
		}

	/**
	 * Returns an empty array when there is no PC-Loyalty session. Otherwise it returns the
	 * session's vouchersRe field itself, so callers share that array.
	 */
	public ILoyaltyDiscountSetter.IVoucherInfo[] getVouchers(ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return new ILoyaltyDiscountSetter.IVoucherInfo[0];
		return tmpCustSession.vouchersRe;
		}
	/**
	 * Usuwa dodane bony z sesji lojalnościowej.
	 * @param aDiscountSetter - obiekt ustawiający rabaty.
	 * @param aCustomerSession - sesja lojalnościowa.
	 */
	public void removeVouchers(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession)
		{
                // Resolves the session the same way as the other forwarding methods, then calls
                // the session's removeVouchers, which is a separate method from removeAllVoucher.
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return;
                 tmpCustSession.removeVouchers(aDiscountSetter);
		}

	/**
	 * Clears any earlier points payment before calculating the new one, so a repeated call
	 * replaces the previous amount instead of adding to it.
	 */
	public void calculatePointsPayments(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession, INumber aPointsToPay)
                throws EPCLoyaltyPaymentCalculatePointException
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return;
                 tmpCustSession.clearPointsPayment(aDiscountSetter);
                 tmpCustSession.calculatePointsPayment(aDiscountSetter, aPointsToPay);
		}
	
	/**
	 * Does nothing when there is no PC-Loyalty session. Otherwise it clears the points payment
	 * through the given discount setter.
	 */
	public void clearPointsPayment(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                 if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return;
                 tmpCustSession.clearPointsPayment(aDiscountSetter);
		}
	
	/**
	 * Returns zero when there is no PC-Loyalty session, so callers get a usable number instead of
	 * null.
	 */
	public INumber calculateMaxValuePointsPayment(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession, INumber aTransactionAmount)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return TNumbersFactory.ZERO;
                 return tmpCustSession.calculateMaxValuePointsPayment(aDiscountSetter, aTransactionAmount);
		}
	
	
	/**
	 * Returns false when there is no PC-Loyalty session; otherwise it reports the session's own
	 * online acceptance state.
	 */
	public boolean isCardAcceptedOnline(ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return false;
                return tmpCustSession.isAcceptedOnline();
		}

	
	/**
	 * Returns false when there is no PC-Loyalty session; otherwise it asks the session whether its
	 * rules include the discount-for-points rule.
	 */
	public boolean isContainsRuleRabatZaPunkty(ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return false;
                return tmpCustSession.isContainsRuleRabatZaPunkty();
		}

	
	/**
	 * Wraps the cost, value and item into a TPCLoyaltyDiscountForPoints, stores it in the session,
	 * and recalculates discounts through the setter so the new discount is applied at once. It
	 * does nothing when there is no session.
	 */
	public void setPCLPointsDiscount(ILoyaltyDiscountSetter aDiscountSetter, ILoyaltyCustomerSession aCustomerSession, INumber aPointsCost, INumber aDiscountValue, UdrIdentifier aItemId) throws ELoyaltyException
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return ;
                tmpCustSession.setPCLPointsDiscount(new TPCLoyaltyDiscountForPoints(aPointsCost, aDiscountValue, aItemId));
                tmpCustSession.calculateDiscount(aDiscountSetter);
		}

	
	/**
	 * Returns null when there is no PC-Loyalty session, the same result the caller would see if no
	 * points discount had been set.
	 */
	public TPCLoyaltyDiscountForPoints getPCLPointsDiscount(ILoyaltyCustomerSession aCustomerSession)
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) return null;
                return tmpCustSession.getPCLPointsDiscount();
		}

	
	/**
	 * Unlike the other forwarding methods, this one throws a generic Exception when no PC-Loyalty
	 * session can be found instead of returning a default.
	 */
	public IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty checkRuleDiscountForPoints(ILoyaltyCustomerSession aCustomerSession, ILoyaltyDiscountSetter aDiscountSetter) throws Exception
		{
                TPCLoyaltyCustomerSession tmpCustSession = null;
                
                if (aCustomerSession instanceof TPCLoyaltyCustomerSession)
                   {
                   tmpCustSession = (TPCLoyaltyCustomerSession) aCustomerSession;
                   }
                if (aCustomerSession instanceof TManyLoyaltySession)
                   {
                   TManyLoyaltySession tmp = (TManyLoyaltySession) aCustomerSession;
                   if (tmp.getPCLCustSession() != null) tmpCustSession = tmp.getPCLCustSession();
                   }
                 if (tmpCustSession == null) throw new Exception("Błąd tworzenia sesji lojalnościowej klienta");
                return tmpCustSession.checkRuleDiscountForPoints(aDiscountSetter);
		}                

	/**
	 * Reports the availability flag given to the constructor; it does not check the online
	 * connection.
	 */
	public boolean isRunningWithPcLoyalty()
		{
		return locIsPCLoyaltyAvailable;
		}

	/**
	 * A fixed display title for this service, separate from the unique name below.
	 */
	@Override
	public String getNameTitle()
		{
		return "System lojalno\u015bciowy Acme";
		}

	/**
	 * Returns the same literal as NAME.
	 */
	@Override
	public String getNameUnique()
		{
		return "PcLoyalty";
		}
	}
