/*
 * Sends synchronous online requests to a loyalty web service through a service client, and builds
 * the transaction objects those requests carry. Most request methods follow the same sequence:
 * pause the offline request thread, reconnect by ping if that thread reports the service offline,
 * send the request with a request id from the data provider, turn the result code into an
 * exception, a user message or a return value, and resume the thread in a finally block. The
 * online/offline flag lives in the offline thread. A ping sets it, and an EXMLCommException from
 * any request clears it, so the next call pings again. prepareTransactionOnline and the two
 * fiscal-present methods turn sale data into TRPCLTransaction items, discounts, corrections,
 * voucher and coupon entries.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyInterfaceException;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceDataProvider;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceListener;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyServiceClient;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardReg;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardRegAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCouponAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCouponEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCustInfoAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCustomer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLFiscalPresentAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLFiscalPresentEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLPayment;
import pl.com.galnolix.pcloyaltyinterface.TRPCLPingAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLRegulaInfo;
import pl.com.galnolix.pcloyaltyinterface.TRPCLResult;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransaction;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionCoupon;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionDiscountCorrection;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionItem;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionItemDiscount;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionVoucher;
import pl.com.galnolix.pcloyaltyinterface.TRPCLVoucherCheckAnswer;
import pl.com.galnolix.retail.document.sale.shared.ECouponPaymentException;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyDiscountCoupon;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ELoyaltyFiscalPresentException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TDiscountCoupon;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;

public class TPCLoyaltyOnlineControler {

	/**
	 * Holds the shared online flag and the listener registry. It is paused around each online
	 * request here, so its own queued sends do not run alongside them.
	 */
	public TPCLoyaltyOfflineThread locPcLoyaltyOffLineThread;
	/**
	 * Performs the actual web-service calls. Every request method in this class goes through it.
	 */
	public TPCLoyaltyServiceClient locPcLoyaltyServiceClient = null;
	/**
	 * Receives FINER entry and exit records for the ping and the fiscal-present calls.
	 */
	private IEventJournal locLog = null;

	/**
	 * Only stored and reported back by isPCLoyalty. No method here branches on it.
	 */
	private boolean locIsPCLoyalty = true;

	/**
	 * Supplies request ids and document numbers. It also receives the email and phone-number
	 * uniqueness parameters returned by each successful ping.
	 */
	private IPCLoyaltyServiceDataProvider locPCLDataProv;

	/**
	 * Used by cardReg and custInfo to show errors. Those methods return null instead of throwing.
	 */
	private ILoyaltyUserInterface locLoyaltyUserInterface;


	//------------------------TPCLoyaltyOnlineControler-------------------------
	//-------------------------------------------------------------------------
	public TPCLoyaltyOnlineControler(
			TPCLoyaltyServiceClient serviceClient,
			TPCLoyaltyOfflineThread offLineThreadArg,
			IPCLoyaltyServiceDataProvider DataProvider,
			ILoyaltyUserInterface loyaltyUserInterface, IEventJournal log, boolean isPCLoyalty )
	{
		// Collaborators are stored without checks, so a null one fails only when a method first
		// dereferences it.
		locPcLoyaltyServiceClient = serviceClient;
		locPcLoyaltyOffLineThread = offLineThreadArg;

		locPCLDataProv = DataProvider;
		locLoyaltyUserInterface = loyaltyUserInterface;
		locLog = log;
		
		locIsPCLoyalty = isPCLoyalty;
	}


	public boolean isPCLoyalty()
	{
		return locIsPCLoyalty;
	}


	public void addListener( IPCLoyaltyServiceListener l )
	{
		// Listeners are held by the offline thread, not by this controller.
		locPcLoyaltyOffLineThread.addListener( l );
	}


	public void removeListener( IPCLoyaltyServiceListener l )
	{
		// Removal goes by the listener's tag from getPCLTag, not by the object passed in.
		locPcLoyaltyOffLineThread.removeListeners( l.getPCLTag() );
	}


	//--------------------------connectToPCLService----------------------------
	//-------------------------------------------------------------------------
	//Połączenie z systemem lojalnościowym   PCLoyalty: Ping -> PingAnswer  +
	public void connectToPCLService()
	{
		// Stays false unless the ping answer is fully read, so any failure leaves the service
		// marked offline.
		boolean online = false;
		try {
			locLog.logEvent( Level.FINER, "-> pingInfo() [ONLINE]" );

			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń serwisowi loyalti

			// The ping answer carries the service parameters. Passing them to the data provider
			// keeps its uniqueness rules in line with the service.
			TRPCLPingAnswer odp = locPcLoyaltyServiceClient.pingRequest();
			locPCLDataProv.setParams( odp.getPing().getParams().isUniqueEmail(), odp.getPing().getParams().isUniquePhoneNo() );
			boolean EmailUnique = odp.getPing().getParams().isUniqueEmail();
			boolean PhoneUnique = odp.getPing().getParams().isUniquePhoneNo();
			online = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		finally {
			// Written in finally so both a successful and a failed ping update the shared flag
			// before the thread is resumed.
			locPcLoyaltyOffLineThread.setServiceOnline( online );

			locLog.logEvent( Level.FINER, "<- pingInfo() [ONLINE]" );

			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń serwisowi loyalti
		}
	}


	//----------------------------isPCLoyaltyOnline----------------------------
	//-------------------------------------------------------------------------
	public boolean isPCLoyaltyOnline()
	{
		// Reflects the last ping result or the last communication failure recorded by any method
		// here.
		return locPcLoyaltyOffLineThread.isServiceOnline();
	}


	//--------------------------readCardInfoFromService------------------------  Execute CardInfo  +
	//-------------------------------------------------------------------------
	public TRPCLCardEntry readCardInfoFromService( String cardNumber )
			throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException, Exception
	{
		// Looks up a card by number, validates it with verifyCard and returns the card entry.
		// Failures propagate as exceptions rather than null.
		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			//service online?
			if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
				// The reconnect result is not checked. The request below is sent whatever the ping
				// outcome was.
				connectToPCLService();
			}

			TRPCLCardAnswer odp = locPcLoyaltyServiceClient.cardInfoRequest( cardNumber, locPCLDataProv.getRequestId() );

			// Must run before returning, so a rejected or out-of-date card never reaches the
			// caller.
			verifyCard( odp );

			return odp.getCard();
		}
		catch( EPCLoyaltyInterfaceException e ) {
			e.printStackTrace();
			throw e;
		}
		catch( java.net.SocketTimeoutException e ) {
			throw new java.net.SocketTimeoutException( "Upłynał limit połączenia próby czasu połączenia z systemem lojalnościowym" );
		}
		catch( EXMLCommException e ) {
			// Clearing the flag makes the next request ping the service first.
			locPcLoyaltyOffLineThread.setServiceOnline( false );
			throw new EXMLCommException( "Brak połączenia z serwisem lojalnościowym" );
		}
		catch( NoSuchFieldException e ) {
			e.printStackTrace();
			throw e;
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
	}


	//------------------------readCardInfoByPhoneNumber-----------------------
	public TRPCLCardEntry readCardInfoByPhoneNumber( String phoneNumber )
			throws EPCLoyaltyInterfaceException, java.lang.NoSuchFieldException, java.net.SocketTimeoutException, pl.com.galnolix.utilities.xmlcomm.EXMLCommException, java.lang.Exception
	{
		// Same flow and error mapping as readCardInfoFromService. Only the lookup key differs,
		// since the service is asked by phone number.
		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			// service online?
			if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
				connectToPCLService();
			}

			TRPCLCardAnswer odp = locPcLoyaltyServiceClient.phoneNumberRequest( phoneNumber, locPCLDataProv.getRequestId() );

			verifyCard( odp );

			return odp.getCard();
		}
		catch( EPCLoyaltyInterfaceException e ) {
			e.printStackTrace();
			throw e;
		}
		catch( java.net.SocketTimeoutException e ) {
			throw new java.net.SocketTimeoutException( "Upłynał limit połączenia próby czasu połączenia z systemem lojalnościowym" );
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException e ) {
			locPcLoyaltyOffLineThread.setServiceOnline( false );
			throw new pl.com.galnolix.utilities.xmlcomm.EXMLCommException( "Brak połączenia z serwisem lojalnościowym" );
		}
		catch( java.lang.NoSuchFieldException e ) {
			e.printStackTrace();
			throw e;
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
	}


	/**
	 * Rejects the card in two stages. First, any of the eight listed card or generic error codes
	 * is rethrown with the service's own message. Then the card dates are compared with the
	 * current time. Any other result code, OK included, passes the first stage. A null date skips
	 * its own check.
	 */
	private void verifyCard( TRPCLCardAnswer odp ) throws EPCLoyaltyInterfaceException
	{
		//---------------------------verify card result code---------------------------------------------
		if( odp.getResult().getResultCode() == EWSError.BLADKARTY_KOD || odp.getResult().getResultCode() == EWSError.BLADKARTY_KARTANIEAKTUALNA || odp.getResult().getResultCode() == EWSError.BLADKARTY_KARTAZABLOKOWANA || odp.getResult().getResultCode() == EWSError.BLADKARTY_KONTONIEAKTYWNE || odp.getResult().getResultCode() == EWSError.BLADKARTY_KODNIEJEDNOZNACZNY
				|| odp.getResult().getResultCode() == EWSError.BLADKARTY_KARTANIEZAINICJOWANA || odp.getResult().getResultCode() == EWSError.BLADKARTY_UJEMNYSTANKONTA || odp.getResult().getResultCode() == EWSError.BLADINNY ) {
			throw new EPCLoyaltyInterfaceException( new EPCLoyaltyWSError( odp.getResult().getResultCode() ), odp.getResult().getResultMessage() );
		}

		// Card is not valid YET
		if( (odp.getCard().getValidFrom() != null) && (odp.getCard().getValidFrom().compareTo( TDateTimeFactory.createDateTime() ) > 0) ) {
			throw new EPCLoyaltyInterfaceException( new EPCLoyaltyWSError( EWSError.BLADKARTY_KARTANIEAKTUALNA ), odp.getResult().getResultMessage() );
		}

		//Card is not valid ANYMORE
		if( (odp.getCard().getValidTo() != null) && (odp.getCard().getValidTo().compareTo( TDateTimeFactory.createDateTime() ) < 0) ) {
			throw new EPCLoyaltyInterfaceException( new EPCLoyaltyWSError( EWSError.BLADKARTY_KARTANIEAKTUALNA ), odp.getResult().getResultMessage() );
		}

		//Card is not valid(invalidated) ANYMORE
		if( (odp.getCard().getInvalidated() != null) && (odp.getCard().getInvalidated().compareTo( TDateTimeFactory.createDateTime() ) < 0) ) {
			throw new EPCLoyaltyInterfaceException( new EPCLoyaltyWSError( EWSError.BLADKARTY_KARTAZABLOKOWANA ), odp.getResult().getResultMessage() );
		}
	}


	//--------------------------------cardReg    Execute CardReg--------------------------------------------
	public TRPCLCardRegAnswer cardReg( String cardNumber, String firstName, String lastName )
	{
		//czy jest połączenie z serwisem
		if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
			connectToPCLService();
			if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
				locLoyaltyUserInterface.showErrorMessage( "Brak połączenia z serwisem PC-Loyalty", "Dodanie karty systemu PC-Loyalty wymaga połączenia online." );
				return null;
			}
		}

		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			// The registration carries the card number, the current time and a customer built only
			// from first and last name.
			TRPCLCustomer customer = new TRPCLCustomer( firstName, lastName );

			TRPCLCardReg cardReg = new TRPCLCardReg( cardNumber, TDateTimeFactory.createDateTime(), customer );

			TRPCLCardRegAnswer odp = locPcLoyaltyServiceClient.cardRegRequest( cardReg, locPCLDataProv.getRequestId() );

			// Only an OK result returns the answer. Any other code is shown to the user and the
			// method falls through to null.
			if( odp.getResult().getResultCode() == EWSError.OK ) {
				return odp;
			}
			else {
				locLoyaltyUserInterface.showErrorMessage( "Błąd", odp.getResult().getResultMessage() );
			}
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException te ) {
			te.printStackTrace();
			locPcLoyaltyOffLineThread.setServiceOnline( false );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
		return null;
	}


	//--------------------------custInfo----------------------------
	public TRPCLCustInfoAnswer custInfo( String searchValue, String valueType )
	{
		//czy jest połączenie z serwisem
		if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
			// Same reconnect-then-give-up rule as cardReg. The user sees an error and null is
			// returned.
			connectToPCLService();
			if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
				locLoyaltyUserInterface.showErrorMessage( "Brak połączenia z serwisem PC-Loyalty", "Dodanie karty systemu PC-Loyalty wymaga połączenia online." );
				return null;
			}
		}

		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			// The search value and its type are passed to the service as given, with no local
			// validation.
			TRPCLCustInfoAnswer odp = locPcLoyaltyServiceClient.custInfoRequest( searchValue, valueType, locPCLDataProv.getRequestId() );

			if( odp.getResult().getResultCode() == EWSError.OK ) {
				return odp;
			}
			else {
				// A non-OK result is shown to the user and the caller gets null, just as it does
				// for exceptions.
				locLoyaltyUserInterface.showErrorMessage( "Błąd", odp.getResult().getResultMessage() );
			}
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException te ) {
			te.printStackTrace();
			locPcLoyaltyOffLineThread.setServiceOnline( false );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
		return null;
	}


	//--------------------------------voucherCheck---------------------------------------------  BONY
	public TRPCLVoucherCheckAnswer voucherCheck( String couponCode, ILoyaltyDiscountSetter.IVoucherInfo[] usedCoupons ) throws ECouponPaymentException
	{
		// Only 13- or 16-character codes are accepted. A 13-character code is treated as EAN-13
		// with a trailing check digit.
		boolean isBonEan13 = couponCode.length() == 13;
		boolean isBon16 = couponCode.length() == 16;
		TRPCLVoucherCheckAnswer odp = null;
		//tylko bony ean13 i bony 16 są akceptowane
		if( (isBonEan13 == false) && (isBon16 == false) ) {
			throw new ECouponPaymentException( "Niewłaściwa długość bonu.", false );
		}
		// bon ma cyfrę kontrolną
		if( isBonEan13 && (TTools.calculateEAN13Sum( couponCode.substring( 0, 12 ) ).equalsIgnoreCase( couponCode ) == false) ) {
			throw new ECouponPaymentException( "Niewłaściwa cyfra kontrolna bonu.", false );
		}
		// czy bon nie był już wprowadzony
		for( ILoyaltyDiscountSetter.IVoucherInfo info : usedCoupons ) {
			if( info.getCode().equals( couponCode ) ) {
				throw new ECouponPaymentException( "Ten bon został już wprowadzony.", false );
			}
		}

		//czy jest połączenie z serwisem
		if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
			connectToPCLService();
			if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
				throw new ECouponPaymentException( "Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów serwisu PC-Loyalty wymaga połączenia online.", false );
			}
		}

		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			String bonCode = couponCode;
			//wersja ean13 bonu musi być obcięta do 12 cyfr
			if( isBonEan13 ) {
				bonCode = couponCode.substring( 0, 12 );
			}
			odp = locPcLoyaltyServiceClient.voucherCheck( locPCLDataProv.getRequestId(), bonCode );
			// Any non-OK code throws. The listed voucher errors pass the service message
			// unchanged, and all other codes get a generic prefix.
			if( odp.getResult().getResultCode() != EWSError.OK ) {
				switch( odp.getResult().getResultCode() ) {
					case BLADBONU_PRZEKROCZENIEKWOTYPARAG:
					case BLADBONU_NIEZGODNOSCNOMINALU:
					case BLADBONU_NIEZGODNOSCREGULY:
					case BLADBONU_PRZEKROCZENIENOMINALUWLINIACH:
					case BLADBONU_BRAKDANYCH:
					case BLADBONU_BLADDANYCH:
					case BLADBONU_BONNIEWAZNY:
					case BLADBONU_BONZREALIZOWANY:
						throw new ECouponPaymentException( odp.getResult().getResultMessage(), false );
					default:
						throw new ECouponPaymentException( "Błąd serwisu PC-Loyalty - " + odp.getResult().getResultMessage(), false ); //$NON-NLS-1$
				}
			}
		}
		catch( java.net.SocketTimeoutException ste ) {
			ste.printStackTrace();
			throw new ECouponPaymentException( "Błąd serwisu PC-Loyalty online. Upłynął limit czasu żądania ", false ); //$NON-NLS-1$
		}
		catch( java.lang.NoSuchFieldException e ) {
			e.printStackTrace();
			throw new ECouponPaymentException( "Błąd serwisu PC-Loyalty online. ", false ); //$NON-NLS-1$
		}
		catch( EPCLoyaltyInterfaceException pcli ) {
			pcli.printStackTrace();
			throw new ECouponPaymentException( "Błąd serwisu PC-Loyalty online. ", false ); //$NON-NLS-1$
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException te ) {
			te.printStackTrace();
			// The service is marked offline so the next voucher check pings first.
			locPcLoyaltyOffLineThread.setServiceOnline( false );
			throw new ECouponPaymentException( "Błąd połączenia z serwisem PC-Loyalty online. ", false ); //$NON-NLS-1$
		}
		catch( ECouponPaymentException ce ) {
			throw ce;
		}
		catch( Exception e ) {
			e.printStackTrace();
			throw new ECouponPaymentException( "Inny błąd serwisu PC-Loyalty online. ", false ); //$NON-NLS-1$
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
		// Reached only with an OK answer, because every other path throws.
		return odp;
	}


	//--------------------------------checkCouponPoints-------------------------------------------------
	public ArrayList<ILoyaltyDiscountCoupon> checkCouponPoints( String cardNumber, HashMap<String, ILoyaltyDiscountCoupon> couponsList, HashSet<String> failedCouponCodes )
	{
		// Checks each point coupon against the service for the given card. Accepted coupons are
		// returned as TDiscountCoupon objects, and rejected codes are added to the caller's
		// failedCouponCodes set. There is no reconnect attempt, so an offline service at the start
		// gives an empty list.
		ArrayList<ILoyaltyDiscountCoupon> poolDiscountCoupon = new ArrayList<>();

		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			//Sprawdzenie w serwisie, czy reguła kuponu punktowego obowiązuje.
			for( ILoyaltyDiscountCoupon discCoupon : couponsList.values() ) {
				// Checked before each coupon. Once a communication failure clears the flag, the
				// remaining coupons are skipped and the partial list is returned. Skipped coupons
				// are recorded neither as accepted nor as failed.
				if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
					return poolDiscountCoupon;
				}
				try {
					String couponCode = discCoupon.getCouponCode();
					//tylko bony ean 13 powinny być skróconce do 12 cyfr
					if( couponCode.length() != 16 ) {
						couponCode = couponCode.substring( 0, 12 );
					}
					//Execute CheckCouponPoints
					TRPCLCouponAnswer odp = locPcLoyaltyServiceClient.checkCouponPointsRequest( couponCode, cardNumber, locPCLDataProv.getRequestId() );
					if( odp.getResult().getResultCode() != EWSError.OK ) {//kupon odrzucony
						// The original untruncated code is recorded, so the caller can match it
						// against its own map keys.
						failedCouponCodes.add( discCoupon.getCouponCode() );
					}
					else {
						TRPCLCouponEntry couponEntry = odp.getCouponEntry();
						// Built from the service's entry: its code, priority, nominal and end
						// date. The start date and rule id are passed as null. Results follow the
						// HashMap's iteration order, which is unspecified.
						poolDiscountCoupon.add( new TDiscountCoupon( couponEntry.getCode(), couponEntry.getPriority(), couponEntry.getNominal(), null, couponEntry.getValidTo(), null ) );
					}
				}
				catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException te ) {
					locPcLoyaltyOffLineThread.setServiceOnline( false );
					te.printStackTrace();
				}
				catch( Exception e ) {
					e.printStackTrace();
				}
			}
		} finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}

		return poolDiscountCoupon;
	}


	// verifyOnlineCoupons
	public ArrayList<ILoyaltyDiscountCoupon> verifyOnlineCoupons( ILoyaltyDiscountCoupon[] couponList, HashSet<String> failedCouponCodes )
	{
		// Verifies already entered online coupons one by one and returns the accepted ones.
		// Rejected codes go into failedCouponCodes. As in checkCouponPoints, there is no
		// reconnect, so an offline service at the start gives an empty list.
		ArrayList<ILoyaltyDiscountCoupon> poolDiscountCoupon = new ArrayList<>();

		try {
			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			// Sprawdzenie kuponów online w serwisie lojalnościowym
			for( ILoyaltyDiscountCoupon discCoupon : couponList ) {
				// A communication failure on one coupon stops the loop at the next iteration.
				// Coupons not yet checked are left unclassified.
				if( locPcLoyaltyOffLineThread.isServiceOnline() == false )
					return poolDiscountCoupon;

				try {
					String couponCode = discCoupon.getCouponCode();

					// Execute CheckCouponOnline

					TRPCLCouponAnswer odp = locPcLoyaltyServiceClient.checkCouponOnlineRequest( couponCode, locPCLDataProv.getRequestId() );
					if( odp.getResult().getResultCode() != EWSError.OK ) {
						failedCouponCodes.add( discCoupon.getCouponCode() );
					}
					else {
						TRPCLCouponEntry couponEntry = odp.getCouponEntry();
						// Keeps the code as entered and takes the priority, nominal, both dates
						// and the rule id from the service.
						TDiscountCoupon dc = new TDiscountCoupon( couponCode, couponEntry.getPriority(), couponEntry.getNominal(), couponEntry.getValidFrom(), couponEntry.getValidTo(), couponEntry.getRuleId() );
						poolDiscountCoupon.add( dc );
					}
				}
				catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException te ) {
					locPcLoyaltyOffLineThread.setServiceOnline( false );
					te.printStackTrace();
				}
				catch( EPCLoyaltyInterfaceException te ) {
					failedCouponCodes.add( discCoupon.getCouponCode() );
					te.printStackTrace();
				}
				catch( Exception te ) {
					te.printStackTrace();
				}
			}
		} finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}

		return poolDiscountCoupon;
	}


	// ----------------------------------calculateFiscalPresent
	/**
	 * Funkcja wykonuje zapytanie do usługi lojalnościowej o istnienie reguły
	 * fiskalnego wydawania prezentu dla towaru na pozycji 0 zestawu rabatowego.
	 * Jeśli reguła istnie, to w zestawie rabatowym dokonywane są aktualizcje ceny
	 * artykułu obecnej na pozycji 0 oraz jego ilości.
	 *
	 * @param terminalId
	 *            id terminala
	 * @param sriProv
	 *            object z listą towarów do sprawdzenia, ilości i cenami kupowanymi
	 * @throws ELoyaltyException
	 */
	public void calculateFiscalPresent( String terminalId, ILoyaltyDiscountSetter sriProv ) throws ELoyaltyException
	{
		// An empty discount set returns at once. It changes nothing and does not require the
		// service to be online.
		if( sriProv.getItemsCount() == 0 ) {
			return;
		}

		// No reconnect is attempted here. An offline service is reported to the caller
		// immediately.
		if( locPcLoyaltyOffLineThread.isServiceOnline() == false ) {
			throw new ELoyaltyFiscalPresentException(
					"Realizacja usługi fiskalnego wydania prezentu wymaga połączenia onLine z serwisem lojalnościowym PC-Loyalty. " );
		}

		// Exactly one item is allowed, because all the later checks and the request look only at
		// index 0.
		if( sriProv.getItemsCount() > 1 ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Do_paragonu_moze_byc_przyspisany_tylko_1_prezent" ) ); //$NON-NLS-1$
		}

		if( sriProv.isItemPriceOpenOrOnlyDiscountFromCard( 0 ) == false ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Jako_prezent_nie_moze_zostac_wybrany_produkt_ktory_nie_podlega_rabatowaniu" ) ); //$NON-NLS-1$
		}

		if( sriProv.isItemHasPackage( 0 ) ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Jako_prezent_nie_moze_zostac_wybrany_tandem" ) ); //$NON-NLS-1$
		}

		if( sriProv.isItemGastroSet( 0 ) ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Jako_prezent_nie_moze_zostac_wybrany_zestaw" ) ); //$NON-NLS-1$
		}

		if( sriProv.isItemPrepaid( 0 ) ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Jako_prezent_nie_moze_zostac_wybrany_prepaid" ) ); //$NON-NLS-1$
		}

		if( sriProv.isItemPackage( 0 ) ) {
			throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TPCLoyaltyService.Jako_prezent_nie_moze_zostac_wybrane_opakowanie" ) ); //$NON-NLS-1$
		}

		locLog.logEvent( Level.FINER, "-> calculateFiscalPresent()" ); //$NON-NLS-1$

		try {
			//przygotuj docNumber (String)
			String docNumber = locPCLDataProv.prepareDocNumber( sriProv );

			//Transaction
			TRPCLTransaction transaction = new TRPCLTransaction( terminalId, sriProv.getTransactionUUID().toString(), String.valueOf( sriProv.getTransactionNumber() ), docNumber, sriProv.getTransactionTime() );

			// The quantity and base price are kept so the service's answer can be compared with
			// them afterwards.
			INumber itemQuantity = sriProv.getItemQuantity( 0 );
			INumber itemPrice = sriProv.getItemBasePrice( 0 );
			INumber itemValue = sriProv.getItemBaseValue( 0 );

			//Transaction item
			TRPCLTransactionItem transItem = new TRPCLTransactionItem(
					sriProv.getItemUUID( 0 ),
					sriProv.getItemProductDefaultBarcode( 0 ),
					sriProv.getItemProductName( 0 ),
					sriProv.getItemProductGroup( 0 ).getName(),
					sriProv.getItemProductVatRate( 0 ).getNumericValue(),
					itemQuantity,
					itemValue, null );

			transaction.addTransactionItem( transItem );

			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			// This is the checking variant of the fiscal-present request. checkFiscalPresentError
			// throws for any non-OK code before the answer is read.
			TRPCLFiscalPresentAnswer odp = locPcLoyaltyServiceClient.fwpInfoCheckRequest( transaction, locPCLDataProv.getRequestId() );
			checkFiscalPresentError( odp );

			transItem = odp.getFiscalPresentEntry().getFiscalItem();
			// The new unit price is the service's amount divided by its quantity, with 2 as the
			// second argument of divideStd. Example: amount 9.00 and quantity 2 give 4.50. Against
			// a base price of 5.00, the price is rewritten.
			INumber newPrice = transItem.getAmount().divideStd( transItem.getQuantity(), 2 );
			// Quantity and price are written back only when they differ, with the quantity first.
			if( itemQuantity.compareTo( transItem.getQuantity() ) != 0 ) {
				sriProv.setQuanatity( 0, transItem.getQuantity() );
			}
			if( newPrice.compareTo( itemPrice ) != 0 ) {
				sriProv.setPrice( 0, newPrice );
			}
		}
		catch( NoSuchFieldException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Wybrany towar nie został zaakceptowany przez system lojalnościowy" );
		}
		catch( EPCLoyaltyInterfaceException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Wybrany towar nie został zaakceptowany przez system lojalnościowy" );
		}
		catch( java.net.SocketTimeoutException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Brak połączenia z serwisem PC-Loyalty" );
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Brak połączenia z serwisem PC-Loyalty" );
		}
		catch( ELoyaltyFiscalPresentException e ) {
			throw new ELoyaltyFiscalPresentException( e.getMessage() );
		}
		catch( Exception e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Inny błąd wykonywania transakcji systemu lojalnościowego PC-Loyalty." );
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
		// Logged only when no exception was thrown.
		locLog.logEvent( Level.FINER, "<- calculateFiscalPresent()" ); //$NON-NLS-1$
	}


	// --------------transactionTotalFiscalPresentVerify
	public TPCLoyaltyTransInfoPoints transactionTotalFiscalPresentVerify( String terminalId, ISaleTransactionInfo sriProv,
			TPCLoyaltyPackageBuffer packageBuffer ) throws ELoyaltyException
	{
		// Unlike calculateFiscalPresent, this method neither checks online status nor validates
		// the item. It sends item 0 of the sale and returns the resulting point balances, or null
		// when the answer has no entry.
		locLog.logEvent( Level.FINER, "-> transactionTotalFiscalPresentVerify()  [ONLINE]" );

		try {
			//przygotuj docNumber (String)
			String docNumber = locPCLDataProv.prepareDocNumber( sriProv );

			locPcLoyaltyOffLineThread.pause( true ); //pauza wykonywania nadających zleceń loyalti

			//Transaction
			TRPCLTransaction transaction = new TRPCLTransaction( terminalId, sriProv.getTransactionUUID().toString(), String.valueOf( sriProv.getTransactionNumber() ), docNumber, sriProv.getTransactionTime() );

			INumber itemQuantity = sriProv.getItemQuantity( 0 );
			INumber itemValue = sriProv.getItemBaseValue( 0 );

			//Transaction item
			TRPCLTransactionItem transItem = new TRPCLTransactionItem(
					sriProv.getItemUUID( 0 ),
					sriProv.getItemProductDefaultBarcode( 0 ),
					sriProv.getItemProductName( 0 ),
					sriProv.getItemProductGroup( 0 ).getName(),
					sriProv.getItemProductVatRate( 0 ).getNumericValue(),
					itemQuantity,
					itemValue, null );

			transaction.addTransactionItem( transItem );

			INumber requestId;
			// When the buffer's last fiscal-gift transaction compares equal to the new one, the
			// stored transaction and its request id are reused. A repeated call for the same gift
			// therefore goes out under the same id instead of a fresh one.
			if( packageBuffer.isLastFiscalGift() && (transaction.compareTo( packageBuffer.getLastFiscalGift() ) == 0) ) {
				transaction = packageBuffer.getLastFiscalGift();
				requestId = packageBuffer.getLastFiscalGiftRequestId();
			}
			else {
				requestId = locPCLDataProv.getRequestIdWithThrow();
			}
			// The buffer is updated before the request is sent, so after a failure the next call
			// for an equal transaction still reuses this id.
			packageBuffer.setLastFiscalGift( transaction );
			packageBuffer.setLastFiscalGiftRequestId( requestId );

			// This is the non-checking fiscal-present request. Its result codes are mapped by
			// checkFiscalPresentError.
			TRPCLFiscalPresentAnswer odp = locPcLoyaltyServiceClient.fwpInfoRequest( transaction, requestId );
			checkFiscalPresentError( odp );

			TRPCLFiscalPresentEntry fiscalPresentEntry = odp.getFiscalPresentEntry();
			// Example: 120 points before and 70 after give a change of -50. The last two values
			// are passed as zero.
			if( fiscalPresentEntry != null )
				return new TPCLoyaltyTransInfoPoints(
						fiscalPresentEntry.getPointsBefore(),
						fiscalPresentEntry.getPointsAfter(),
						fiscalPresentEntry.getPointsAfter().subtract( fiscalPresentEntry.getPointsBefore() ),
						TNumbersFactory.ZERO,
						TNumbersFactory.ZERO );
		}
		catch( NoSuchFieldException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Wybrany towar nie został zaakceptowany przez system lojalnościowy" );
		}
		catch( EPCLoyaltyInterfaceException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Wybrany towar nie został zaakceptowany przez system lojalnościowy" );
		}
		catch( java.net.SocketTimeoutException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Brak połączenia z serwisem PC-Loyalty" );
		}
		catch( pl.com.galnolix.utilities.xmlcomm.EXMLCommException e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Brak połączenia z serwisem PC-Loyalty" );
		}
		catch( ELoyaltyFiscalPresentException e ) {
			throw new ELoyaltyFiscalPresentException( e.getMessage() );
		}
		catch( Exception e ) {
			e.printStackTrace();
			throw new ELoyaltyFiscalPresentException( "Inny błąd wykonywania transakcji systemu lojalnościowego PC-Loyalty" );
		}
		finally {
			locPcLoyaltyOffLineThread.pause( false ); //wznowienie wykonywania nadających zleceń loyalti
		}
		locLog.logEvent( Level.FINER, "<- transactionTotalFiscalPresentVerify()  [ONLINE]" );

		return null;
	}


	/**
	 * Funkcja zwraca wyjątek w przypadku błędnej odpowiedzi na zapytanie o
	 * informację o fiskalnym wydaniu prezentu. Funkcję należy zaktualizować o
	 * interpretację nowych błędów wynikających ze zmian w serwisie
	 * lojalnościowym.
	 *
	 * @param answer
	 *            - odpowiedź na zapytanie o informację o fiskalnym wydaniu prezentu
	 * @throws ELoyaltyFiscalPresentException
	 */
	public void checkFiscalPresentError( TRPCLFiscalPresentAnswer answer ) throws ELoyaltyFiscalPresentException
	{
		// OK returns normally. Each listed code gets its own fixed message, and any other code is
		// reported as unrecognised together with its numeric code.
		EWSError code = answer.getResult().getResultCode();
		switch( code ) {
			case OK:
				/* nic nie rób */
				break;
			case BRAK_PRZYPISANEJ_REGULY:
				throw new ELoyaltyFiscalPresentException( "Brak reguł fiskalnego wydania prezentu w serwisie lojalnościowym." );
			case BLADTRANS_TOWARNIEZNANY:
				throw new ELoyaltyFiscalPresentException( "Towar nieznany w serwisie lojalnościowym." );
			case BLADTRANS_ZAMALACENA:
				throw new ELoyaltyFiscalPresentException( "Cena nagrody nie może być niższa od ceny formalnej." );
			case BLADTRANS_ZAMALOPKTBEZDOPLATY:
				throw new ELoyaltyFiscalPresentException( "Za mało punktów lojalnościowych." );
			case BLADTRANS_ZAMALOPKTZDOPLATA:
				throw new ELoyaltyFiscalPresentException( "Za mało punktów lojalnościowych. Dopłata nie jest możliwa." );
			case BLADTRANS_TOWARPOZAREGULA:
				throw new ELoyaltyFiscalPresentException( "Wybrany towar nie jest objęty regułą fiskalnego wydania prezentu." );
			case BLADKARTY_UJEMNYSTANKONTA:
				throw new ELoyaltyFiscalPresentException( "Ujemny stan konta." );
			default:
				throw new ELoyaltyFiscalPresentException( "Nierozpoznany numer błędu +[" + code.getCode() + "] po stronie systemu kasowego." );
		}
	}


	//------------------------------------------------------------------
	public void checkTransactionError( TRPCLResult result ) throws ELoyaltyException
	{
		// Matches on the enum's ordinal position, not on named constants. Reordering or inserting
		// EWSError constants changes which codes reach each branch.
		EWSError code = result.getResultCode();
		// kody wyniku rozpoznawane po pozycji w EWSError
		switch( code.ordinal() ) {
			// Only this position counts as success and returns without throwing.
			case 3:
				/* nic nie rób */
				return;

			// These three positions give coupon-specific messages, each telling the operator to
			// remove the point coupons entered.
			case 41:
				throw new ELoyaltyException( "Błąd danych realizacji kuponu punktowego. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty." );
			case 42:
				throw new ELoyaltyException( "Kupon przypisany do paragonu został już zrealizowany lub jest nie ważny. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty." );
			case 43:
				throw new ELoyaltyException( "Suma upustów z kuponu przewyższa jego nominał. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty." );

			case 17:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
				// For every listed position, the message is the enum constant's own text followed
				// by a period.
				throw new ELoyaltyException( code.toString() + "." );

			default:
				// Unlisted positions raise the fiscal-present exception type, carrying the numeric
				// code in the message.
				throw new ELoyaltyFiscalPresentException( "Nierozpoznany numer błędu +[" + code.getCode() + "] po stronie systemu kasowego." );
		}
	}


	//----------------------------prepareTransactionOnline--------------------------------------------------------
	public TRPCLTransaction prepareTransactionOnline(
			ISaleTransactionInfo sriProv,
			String terminalId,
			String docNumber,
			ICouponsPmtCoupon[] vouchersToEmit,
			ICouponsPmtCoupon[] couponsToEmit,
			INumber wartoscLimituPAragonuToRead ) throws ELoyaltyException
	{
		//Transaction field
		TRPCLTransaction transaction = new TRPCLTransaction( terminalId, sriProv.getTransactionUUID().toString(), String.valueOf( sriProv.getTransactionNumber() ), docNumber, TDateTimeFactory.createDateTime(), sriProv.getTransactionValue() );

		// Accumulator for a voucher or coupon used across several items. It holds the summed
		// value, the original value, and the rule name and external id.
		class TLocCouponValueUsed {
			private String code = "";
			private INumber valueUsed = TNumbersFactory.ZERO;
			private INumber orginalValue = TNumbersFactory.ZERO;
			private String extId = "";
			private String name = "";
		}

		//foreach: wyliczamy rabat, sumujemy wartości kuponów i bonów które zostały wykorzystane w poszczególnych pozycjach
		HashMap<String, TLocCouponValueUsed> couponUsed = new HashMap<>();//only Coupons
		// Keyed by voucher code, so amounts one voucher covers on several items are summed into a
		// single realization entry.
		HashMap<String, TLocCouponValueUsed> voucherUsed = new HashMap<>();//only Vouchers
		//Points
		INumber pointsUsedTotal = TNumbersFactory.ZERO;
		// Remembers the external id of the last points discount seen. It is used below to label
		// the receipt-limit correction.
		String lastDiscountExtId = "";
		// Stornoed and returned items are skipped entirely and are not sent as transaction items.
		for( int j = 0; j < sriProv.getItemsCount(); ++j ) {
			if( sriProv.isItemStorno( j ) || sriProv.isItemReturn( j ) ) {
				continue;
			}

			//Transaction item discount ArrayList
			ArrayList<TRPCLTransactionItemDiscount> itemDiscountList = new ArrayList<>();

			INumber quantity = sriProv.getItemQuantity( j );
			// The item's value here, unlike the base value used by the fiscal-present requests.
			INumber value = sriProv.getItemValue( j );

			// get Points
			for( ILoyaltyDiscountSetter.IDiscountItemRule discountInfo : sriProv.getPCLoyaltyDiscount( j ) ) {
				// Only points-for-discount rules are copied. They become DISCOUNT entries with a
				// zero amount and the points used; any other rule type is ignored.
				if( discountInfo.getDiscountFrom() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatZaPunkty ) {

					// transItem discount
					TRPCLTransactionItemDiscount locDisc = new TRPCLTransactionItemDiscount(
							TRPCLTransactionItemDiscount.DiscountSrc.DISCOUNT,
							true, discountInfo.getExternalId(),
							TNumbersFactory.ZERO,
							discountInfo.getPointsUsed() );

					itemDiscountList.add( locDisc );

					lastDiscountExtId = discountInfo.getExternalId();
					pointsUsedTotal = pointsUsedTotal.add( discountInfo.getPointsUsed() );

				}
			}

			//Transaction item vouchers
			for( ILoyaltyDiscountSetter.IVoucherItemRule voucherInfo2 : sriProv.getPCLoyaltyVoucher( j ) ) {

				// transItem discount
				TRPCLTransactionItemDiscount locDisc = new TRPCLTransactionItemDiscount(
						TRPCLTransactionItemDiscount.DiscountSrc.VOUCHERRE,
						true, voucherInfo2.getCode(),
						voucherInfo2.getValue(),
						TNumbersFactory.ZERO );

				itemDiscountList.add( locDisc );

				// sumowanie wartości bonu wykorzystanej na wszystkich pozycjach
				INumber prevValueUsed = TNumbersFactory.ZERO;
				// Example: a voucher covering 20.00 on one item and 15.00 on another ends with a
				// summed value of 35.00. The other fields come from the latest item.
				TLocCouponValueUsed prevUsed = voucherUsed.get( voucherInfo2.getCode() );
				if( prevUsed != null ) {
					prevValueUsed = prevUsed.valueUsed;
				}
				TLocCouponValueUsed used = new TLocCouponValueUsed();
				used.valueUsed = voucherInfo2.getValue().add( prevValueUsed );
				used.code = voucherInfo2.getCode();
				used.extId = voucherInfo2.getExternalId();
				used.name = voucherInfo2.getRuleName();
				used.orginalValue = voucherInfo2.getOryginalValue();
				voucherUsed.put( voucherInfo2.getCode(), used );
			}

			// The item is added even when its discount list is empty.
			transaction.addTransactionItem( new TRPCLTransactionItem(
					sriProv.getItemUUID( j ),
					sriProv.getItemProductDefaultBarcode( j ),
					sriProv.getItemProductName( j ),
					sriProv.getItemProductGroup( j ).getName(),
					sriProv.getItemProductVatRate( j ).getNumericValue(),
					quantity,
					value,
					itemDiscountList ) );
		}

		//Foreach Coupons & and make it compatible with loyalti request
		for( IPCLRuleUsed pclRuleUsed : sriProv.getUsedRules() ) {
			if( pclRuleUsed.getRuleType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponPunktowy ) {

				INumber regSum = TNumbersFactory.ZERO;
				INumber offValue = pclRuleUsed.getCouponValue();

				// Each item a coupon touched gets a COUPONRE discount, attached to the transaction
				// item with the same UUID. The discounts are summed in regSum.
				for( TPCLRuleUsedItem item : pclRuleUsed.getUsedItemList() ) {
					TRPCLTransactionItemDiscount locTransItemDisc = new TRPCLTransactionItemDiscount(
							TRPCLTransactionItemDiscount.DiscountSrc.COUPONRE,
							true,
							pclRuleUsed.getCouponCode(),
							item.getDiscountValue(),
							TNumbersFactory.ZERO );

					regSum = regSum.add( item.getDiscountValue() );

					transaction.addDiscountItem( item.getUUID(), locTransItemDisc );

				}

				//TRPCLTransactionDiscountCorrection   decimal Value
				INumber discountCorValue = TNumbersFactory.ZERO;
				discountCorValue = regSum.subtract( offValue );				//regSum - offValue
				// write the correction discount, if needed
				if( discountCorValue.isPositive() ) {
					transaction.addDiscountsCorrectionItems( new TRPCLTransactionDiscountCorrection( TRPCLTransactionItemDiscount.DiscountSrc.COUPONRE, pclRuleUsed.getCouponCode(), discountCorValue, TNumbersFactory.ZERO ) );
				}
			}

			else if( pclRuleUsed.getRuleType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyOnlineRealizacja ) {

				INumber regSum = TNumbersFactory.ZERO;
				INumber offValue = pclRuleUsed.getCouponValue();

				for( TPCLRuleUsedItem item : pclRuleUsed.getUsedItemList() ) {

					TRPCLTransactionItemDiscount locTransItemDisc = new TRPCLTransactionItemDiscount(
							TRPCLTransactionItemDiscount.DiscountSrc.COUPONRE,
							true,
							pclRuleUsed.getCouponCode(),
							item.getDiscountValue(),
							TNumbersFactory.ZERO );

					regSum = regSum.add( item.getDiscountValue() );

					transaction.addDiscountItem( item.getUUID(), locTransItemDisc );

				}

				// An online amount coupon is also listed for realization, with its value, code and
				// rule info.
				TRPCLRegulaInfo regInfo = new TRPCLRegulaInfo( pclRuleUsed.getRuleName(), pclRuleUsed.getRuleExternalId(), 2076 );
				transaction.addCouponToRealization( new TRPCLTransactionCoupon( offValue, pclRuleUsed.getCouponCode(), regInfo ) );

				INumber discountCorValue = TNumbersFactory.ZERO;
				// Here the correction is the coupon's discount value minus the sum. With a 25.00
				// value and a 30.00 sum it carries -5.00, and it uses the code from the coupon
				// object.
				if( regSum.compareTo( offValue ) > 0 ) {
					discountCorValue = pclRuleUsed.getCoupon().getDiscount().getValue().subtract( regSum );
					// write the correction discount, if needed
					transaction.addDiscountsCorrectionItems( new TRPCLTransactionDiscountCorrection( TRPCLTransactionItemDiscount.DiscountSrc.COUPONRE, pclRuleUsed.getCoupon().getCouponCode(), discountCorValue, TNumbersFactory.ZERO ) );
				}

			}
		}

		//korekta punktów przekraczających limit paragonu
		if( pointsUsedTotal.isPositive() && pointsUsedTotal.compareTo( wartoscLimituPAragonuToRead ) > 0 ) {
			INumber origPointsUsed = pointsUsedTotal;
			INumber pointsUsed = wartoscLimituPAragonuToRead;
			transaction.addDiscountsCorrectionItems( new TRPCLTransactionDiscountCorrection( TRPCLTransactionItemDiscount.DiscountSrc.DISCOUNT, lastDiscountExtId, TNumbersFactory.ZERO, pointsUsed.subtract( origPointsUsed ).negate() ) );
		}

		// vouchers realization
		for( Map.Entry<String, TLocCouponValueUsed> e : voucherUsed.entrySet() ) {

			TLocCouponValueUsed ei = e.getValue();
			TRPCLRegulaInfo rInfo = new TRPCLRegulaInfo( ei.name, ei.extId, 2071 );

			transaction.addVoucherToRealization( new TRPCLTransactionVoucher( ei.valueUsed, ei.code, rInfo ) );
		}

		// coupons realization
		for( Map.Entry<String, TLocCouponValueUsed> e : couponUsed.entrySet() ) {
			INumber offValue = TNumbersFactory.ZERO;

			TLocCouponValueUsed ei = e.getValue();
			TRPCLRegulaInfo rInfo = new TRPCLRegulaInfo( ei.name, ei.extId, 2076 );

			transaction.addCouponToRealization( new TRPCLTransactionCoupon( ei.orginalValue, ei.code, rInfo ) );

			if( ei.valueUsed.compareTo( ei.orginalValue ) > 0 ) {
				offValue = ei.orginalValue.subtract( ei.valueUsed );

				transaction.addDiscountsCorrectionItems( new TRPCLTransactionDiscountCorrection( TRPCLTransactionItemDiscount.DiscountSrc.COUPONRE, ei.code, offValue, TNumbersFactory.ZERO ) );
			}
		}

		// vouchers emission
		for( ICouponsPmtCoupon coup : vouchersToEmit ) {
			String ruleName = coup.getAdditionalInfo().getRuleName();
			String ruleExternalId = coup.getAdditionalInfo().getRuleExtId();
			int ruleType = coup.getAdditionalInfo().getRuleType();
			TRPCLRegulaInfo rInfo = new TRPCLRegulaInfo( ruleName, ruleExternalId, ruleType );

			transaction.addVoucherToEmission( new TRPCLTransactionVoucher( coup.getCouponId(), coup.getAmount(), rInfo ) );
		}

		// coupons emission
		for( ICouponsPmtCoupon coup : couponsToEmit ) {
			String ruleName = coup.getAdditionalInfo().getRuleName();
			String ruleExternalId = coup.getAdditionalInfo().getRuleExtId();
			int ruleType = coup.getAdditionalInfo().getRuleType();
			TRPCLRegulaInfo rInfo = new TRPCLRegulaInfo( ruleName, ruleExternalId, ruleType );

			transaction.addCouponToEmission( new TRPCLTransactionCoupon( coup.getCouponId(), coup.getAmount(), rInfo ) );
		}

		// Transaction Payments Points
		for( ILoyaltyDiscountSetter.ILoyaltyPointsPayments info : sriProv.getPCLoyaltyPointPayments() ) {
			String ruleName = info.getRuleName();
			String ruleExternalId = info.getExternalId();
			TRPCLRegulaInfo rInfo = new TRPCLRegulaInfo( ruleName, ruleExternalId, 2066 );

			transaction.addPayments( new TRPCLPayment( info.getValue(), info.getPointsValue(), rInfo ) );
		}

		// The transaction is only built here. Sending it and handling the result are left to the
		// caller.
		return transaction;
	}

}
