/*
 * Implements IFiscalPrinter by sending each call as a command structure over an
 * IFPRemoteConnection and turning the reply back into return values or exceptions. Every remote
 * method follows one path: TRemoteFPWorker.createUdr builds the command, arguments go into a
 * nested "Params" struct, sendAndReceive blocks for the reply, isResultOK checks it, and any data
 * is read from the reply's "Return" struct. A fiscal receipt spans several calls.
 * beginFiscalReceipt takes the connection lock and maps the remote receipt number to a local id,
 * item and storno calls look that id up, and endFiscalReceipt or cancelReceipt release the lock.
 * Printer capabilities are fetched once and cached per instance, and many operations are answered
 * locally with a fixed value or an exception.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.TRemoteFPWorker.FPCommandType;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Each instance owns one connection and keeps state across calls: the receipt lock, the
 * local-to-remote transaction id map and the cached capability answers. Callers must use the ids
 * it hands out, in begin, item, end order.
 */
class TRemoteFiscalPrinter implements IFiscalPrinter {

	/**
	 * Placeholder connection used when the constructor receives null. Every sendAndReceive fails
	 * with ERemoteConnectionException carrying a localized message. Remote-backed methods
	 * therefore end in their own wrapped exception, and the cached capability getters store their
	 * fallback values. lock, release, close and setMessageListener do nothing, so the receipt
	 * bookkeeping in beginFiscalReceipt and endFiscalReceipt runs without null checks.
	 */
	private class TInvalidConnection implements IFPRemoteConnection {

		@Override
		public void setMessageListener(IFPMessageListener listener) {
		}

		@Override
		public void release() {
		}

		@Override
		public void lock() {
		}

		@Override
		public UdrStruct sendAndReceive(UdrStruct udr)	throws ERemoteConnectionException {
			throw new ERemoteConnectionException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Zdalne_polaczenie_nie_zostalo_zainicjowane" ) );
		}

		@Override
		public void close() {
		}
	}

	/**
	 * Bridges messages pushed by the remote side to the UI listener. As an inner class it reads
	 * locErrMsgListener when each message arrives, not when it is created, so a listener set later
	 * is seen. Every message gets an answer, so the remote side receives a reply whether or not
	 * anything was shown.
	 */
	private class TLocFPMessageListener implements IFPMessageListener {

		@Override
		public void notifyMessage(String landMsg,
				IFPMessageListenerAnswer answ) {

			String answer;

			// The answer is "OK" only when the text was handed to the UI listener. With no
			// listener, the reply carries a localized explanation instead, so the remote side can
			// tell the message was not displayed.
			if (locErrMsgListener != null) {
				locErrMsgListener.showErrorMessage(landMsg);
				answer = "OK";
			} else {
				answer = Messages.getInstance().getString( "TRemoteFiscalPrinter.Brak_listenera_do_pokazania_okienka_z_komunikatem" );
			}
			
			// The answer is sent only after showErrorMessage returns. A blocking dialog therefore
			// delays the reply, and an exception thrown by the UI listener means no answer is
			// sent.
			answ.notifyMessageAnswer(answer);
		}

	}

	/**
	 * Assigned only in the constructor, to the given connection or to a TInvalidConnection, so it
	 * is never null afterwards and the methods below call it without checks.
	 */
	private IFPRemoteConnection locFpConnection = null;

	/**
	 * Maps each local id returned by beginFiscalReceipt to the remote receipt number from the
	 * reply. Entries are added by createLocalTransId and removed only by a successful
	 * endFiscalReceipt. ConcurrentHashMap rejects null keys and values, so a null lookup key
	 * throws NullPointerException.
	 */
	private ConcurrentHashMap<IFPTransactionId, Integer> locTransIdMap = new ConcurrentHashMap<IFPTransactionId, Integer>();
	
	/**
	 * Each capability is cached as a pair: a value and a flag marking it fetched. The getter
	 * queries the printer only while the flag is false. It sets the flag even when the query fails
	 * and the fallback is stored, so a failure is never retried for this instance.
	 */
	private int locMaxLinesCount = 0;
	private boolean locMaxLinesCountSet = false;

	private boolean locIsPackageFractionalQuantityAllowedSet = false;
	private boolean locIsPackageFractionalQuantityAllowed = false;

	private boolean locIsCashCalculatedSet = false;
	private boolean locIsCashCalculated = false;

	private boolean locIsDepositAsOnlyItemAllowedSet = false;
	private boolean locIsDepositAsOnlyItemAllowed = false;

	private boolean locIsZeroTotalizersAllowedSet = false;
	private boolean locIsZeroTotalizersAllowed = false;
	
	private boolean locIsDepositInFirstLineAllowedSet = false;
	private boolean locIsDepositInFirstLineAllowed = false;

	private boolean locIsDepositReturnedInFirstLineAllowedSet = false;
	private boolean locIsDepositReturnedInFirstLineAllowed = false;
	
	private boolean locFPRecItemRoundupMethodSet = false;
	/**
	 * The initial value equals the fallback that getRecItemRoundupMethod stores on every failure
	 * or unrecognised reply.
	 */
	private FPRecItemRoundupMethod locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	
	//Listener obslugi komunikatów o bledach z drukarki
	private IFiscalPrinterErrorMessageListener locErrMsgListener = null;
	
	/**
	 * The message bridge is registered only on a real connection. With null, the placeholder makes
	 * every remote call fail through the normal exception paths instead of a NullPointerException
	 * on the field.
	 */
	public TRemoteFiscalPrinter(IEventJournal journal,
			IFPRemoteConnection connection) {

		if (connection != null) {

			locFpConnection = connection;
			locFpConnection.setMessageListener(new TLocFPMessageListener());

		} else {

			locFpConnection = new TInvalidConnection();

		}

	}

	/**
	 * Opens a receipt on the remote printer and returns an opaque local id that the item, storno
	 * and end calls need. The connection lock stays taken after a successful return and is
	 * released by endFiscalReceipt or cancelReceipt. On any failure it is released here before the
	 * exception leaves.
	 */
	@Override
	public IFPTransactionId beginFiscalReceipt(IFPOperator operator,
			String registerNo, String operatorNo, boolean nonFiscalReceipt,
			IFPAirlineTicketInfo airlineTicketInfo, String owner)
			throws EFiscalPrinterException {

		// True from the moment the lock is taken until a local id has been stored. The finally
		// block uses it to decide whether to give the lock back.
		boolean lockHeldOnFailure = false;

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.beginFiscalReceipt );
			TBasicUdrStruct params = new TBasicUdrStruct();

			// new String(...) throws NullPointerException on a null argument. Any null operator
			// name, register number or owner therefore fails here, before the lock is taken, so
			// nothing needs releasing.
			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( registerNo ) );
			params.addStringValue( "SystemNo", new String( operatorNo ) );
			params.addStringValue( "ShopNo", new String( owner ) );
			
			command.addStructValue( "Params", params );

			// Taken before the send and held for the whole receipt once it is opened. If opening
			// fails it is released here; otherwise only endFiscalReceipt and cancelReceipt call
			// release.
			locFpConnection.lock();
			// Set only after lock() returns. A failure while building the command leaves it false,
			// so the finally block does not release a lock that was never taken.
			lockHeldOnFailure = true;
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( TRemoteFPWorker.isResultOK( receivedUdr ) ) {

				// Reading "Return"/"TransactionId" can throw UdrException. The flag is still true
				// at that point, so a malformed reply releases the lock as well.
				IFPTransactionId localTransId = createLocalTransId( receivedUdr.getFieldStructValue( "Return" ).getFieldIntegerValue( "TransactionId" ) );
				// Cleared only after the id is in the map. Only this path keeps the lock past the
				// finally block.
				lockHeldOnFailure = false;
				return localTransId;

			} else {

				TRemoteFPWorker.generateException( receivedUdr );
				// Covers the case where generateException returns without throwing: a transaction
				// id must still come back, so an error reply can never reach the return statement.
				throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.TRemoteFiscalPrinterbeginFiscalReceipt()_Nie_otrzymano_identyfikatora_transakcji_pomimo_braku_zgloszonego_bledu" ) );

			}

		} catch (EFiscalPrinterConfigException e) {
			// All three checked failure types are rewrapped with the method name prefixed, keeping
			// the cause, so callers only handle EFiscalPrinterException.
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::beginFiscalReceipt(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::beginFiscalReceipt(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::beginFiscalReceipt(): " + e.getMessage(), e );
		} finally {
			// Runs on every exit path. The lock is released for error replies, connection failures
			// and UDR parsing errors, and kept only after a successful open.
			if ( lockHeldOnFailure ) {
				locFpConnection.release();
			}
		}
	}

	/**
	 * Cancels the open receipt on the printer. No transaction id is sent, so it acts on whatever
	 * receipt the remote side has open, and no local id is removed.
	 */
	@Override
	public void cancelReceipt() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.cancelReceipt );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
			// The release is reached only when the reply is OK or generateException returns. An
			// exception from the send or from generateException skips it.
			locFpConnection.release();

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cancelReceipt(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cancelReceipt(): " + e.getMessage(), e );
		}
	}

	/**
	 * Registers a cash deposit as a single amount. description1 travels as "CustomerName" and
	 * description2 as "Comment". The reply carries no data, so success is signalled only by the
	 * absence of an exception.
	 */
	@Override
	public void cashIn(IFPOperator operator, String registerNo, INumber value,
			String description1, String description2)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.cashIn );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( registerNo ) );
			// asBigDecimal is called on value directly, so a null value throws
			// NullPointerException. That exception is unchecked and passes through the catch
			// blocks unwrapped.
			params.addBigDecimalValue( "Value", value.asBigDecimal() );
			params.addStringValue( "CustomerName", new String( description1 ) );
			params.addStringValue( "Comment", new String( description2 ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashIn(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashIn(): " + e.getMessage(), e );
		}
	}

	/**
	 * Same parameter layout as cashIn. Only the command type differs, so a field renamed in one
	 * should be renamed in the other to keep them in step.
	 */
	@Override
	public void cashOut(IFPOperator operator, String registerNo, INumber value,
			String description1, String description2)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.cashOut );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( registerNo ) );
			params.addBigDecimalValue( "Value", value.asBigDecimal() );
			params.addStringValue( "CustomerName", new String( description1 ) );
			params.addStringValue( "Comment", new String( description2 ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashOut(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashOut(): " + e.getMessage(), e );
		}

	}

	/**
	 * Delegates to the connection. On the placeholder connection this does nothing.
	 */
	@Override
	public void closeConnection() {
		locFpConnection.close();
	}

	/**
	 * Shows text on the printer's display. No transaction id is involved, so it can be called
	 * inside or outside a receipt.
	 */
	@Override
	public void displayMessage(String message, boolean largeCharacter)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.displayMessage );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "Message", new String( message ) );
			// The largeCharacter flag is sent under the key "OperatorOnly". The remote side
			// interprets it by that key.
			params.addBooleanValue( "OperatorOnly", new Boolean( largeCharacter ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::displayMessage(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::displayMessage(): " + e.getMessage(), e );
		}

	}

	/**
	 * Closes the receipt opened by beginFiscalReceipt, sending the total, the receipt-level
	 * discount, payments and extra transaction info. On success it releases the connection lock
	 * and forgets the local id, so the id cannot be used again.
	 */
	@Override
	public void endFiscalReceipt(IFPTransactionId transId, INumber totalValue,
			IFPDiscount addedDiscount, IFPPayment[] payments,
			IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException {


		// The id is resolved before any traffic. An id not in the map, for example one already
		// ended, fails here without sending anything and without touching the lock or the map.
		Integer receiptId = getRemoteTransId( transId );
		if ( receiptId == null ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji" ) );
		}
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.endFiscalReceipt );
			TBasicUdrStruct params = new TBasicUdrStruct();

			// The remote receipt number, not the local object, is what the printer sees, for
			// example local id A mapped to 17 sends ReceiptId 17.
			params.addIntegerValue( "ReceiptId", receiptId );
			params.addBigDecimalValue( "Total", totalValue.asBigDecimal() );
			// The discount becomes a struct, and the payment and ext-info arrays become UDR tables
			// through the TRemoteFPWorker converters. A converter failure surfaces as UdrException
			// and is wrapped below.
			params.addStructValue( "Discount", TRemoteFPWorker.fpDiscount2Udr( addedDiscount ) );
			params.addTableValue( "PaymentInfo", TRemoteFPWorker.fpPayment2UdrTab( payments ) );
			params.addTableValue( "ExtTransInfo", TRemoteFPWorker.fpTransactionExtInfo2UdrTab( extInfo ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

			// Release happens before the map entry is removed. An exception from the send skips
			// both steps, so the id stays mapped and the lock stays held.
			locFpConnection.release();
			
			removeLocalTransId( transId );
			
		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::endFiscalReceipt(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::endFiscalReceipt(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::endFiscalReceipt(): " + e.getMessage(), e );
		}

	}

	/**
	 * Reads the printer's clock. It is not cached, so each call is a round trip.
	 */
	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.getDeviceDateTime );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( TRemoteFPWorker.isResultOK( receivedUdr ) ) {

				// The reply's "DateTime" date field is turned into an IDateTime, which is passed
				// to createDateTime again to get the returned instance.
				return TDateTimeFactory.createDateTime( TDateTimeFactory.createDateTime( receivedUdr.getFieldStructValue( "Return" ).getFieldDateValue( "DateTime" ) ) );

			} else {

				TRemoteFPWorker.generateException( receivedUdr );
				// Needed so the method cannot fall through without a value if generateException
				// returns instead of throwing.
				throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.TRemoteFiscalPrintergetDeviceDateTime()_Nie_otrzymano_daty_i_czasu_drukarki_pomimo_braku_zgloszonego_bledu" ) );

			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getDeviceDateTime(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getDeviceDateTime(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getDeviceDateTime(): " + e.getMessage(), e );
		}

	}

	/**
	 * Returns the printer's line limit, fetched on the first call and cached. It never throws: any
	 * failure caches 0, so 0 is both a possible printer answer and the failure value, and callers
	 * cannot tell them apart.
	 */
	@Override
	public int getMaxLinesCount() {

		if ( !locMaxLinesCountSet ) {
			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.getMaxLinesCount);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locMaxLinesCount = receivedUdr.getFieldStructValue(
							"Return").getFieldIntegerValue("MaxLinesCount");

				} else {

					// An error reply is not raised here. It simply yields the 0 fallback, which is
					// then cached like a real answer.
					locMaxLinesCount = 0;

				}

			} catch (EFiscalPrinterConfigException e) {
				locMaxLinesCount = 0;
			} catch (ERemoteConnectionException e) {
				locMaxLinesCount = 0;
			} catch (UdrException e) {
				locMaxLinesCount = 0;
			}
			// Set after both the success and failure branches, so a printer that is offline on the
			// first call keeps reporting 0 until the instance is replaced.
			locMaxLinesCountSet = true;
		}

		return locMaxLinesCount;

	}

	/**
	 * Asks the printer for status. statusQuery is sent unchanged as "StatusRequest", so its
	 * meaning is defined by the remote side. The "Return" struct is converted by fpStatusFromUdr.
	 */
	@Override
	public IFPStatus getPrinterStatus(int statusQuery)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.getPrinterStatus );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue( "StatusRequest", new Integer( statusQuery ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( TRemoteFPWorker.isResultOK( receivedUdr ) ) {

				return TRemoteFPWorker.fpStatusFromUdr( receivedUdr.getFieldStructValue( "Return" ) );

			} else {

				TRemoteFPWorker.generateException( receivedUdr );
				throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.TRemoteFiscalPrintergetPrinterStatus()_Nie_otrzymano_statusu_drukarki_pomimo_braku_zgloszonego_bledu" ) );

			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getPrinterStatus(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getPrinterStatus(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::getPrinterStatus(): " + e.getMessage(), e );
		}

	}

	/**
	 * Fetches the rounding method for receipt items once and caches it. It never throws: error
	 * replies, connection and UDR failures, and unrecognised names all cache DISCOUNT_IN_PRICE.
	 */
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {

		if ( !locFPRecItemRoundupMethodSet ) {
			
			try {
				
				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.getRecItemRoundupMethod);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					String roundupMethod = receivedUdr.getFieldStructValue("Return").getFieldStringValue("RoundupMethod");	
					// Matching ignores case, so "inprice" and "INVALUE1" are accepted. A name such
					// as "InValue3" matches none of the three and falls through to
					// DISCOUNT_IN_PRICE.
					if (roundupMethod.compareToIgnoreCase("InPrice") == 0) {
						locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
					} else if (roundupMethod.compareToIgnoreCase("InValue1") == 0) {
						locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;
					} else if (roundupMethod.compareToIgnoreCase("InValue2") == 0) {
						locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
					} else {
						locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
					}

				} else {

					// An error reply is not raised from this getter. It produces the same default
					// as an unknown name.
					locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	
				}

			} catch (EFiscalPrinterConfigException e) {
				locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
			} catch (ERemoteConnectionException e) {
				locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
			} catch (UdrException e) {
				locFPRecItemRoundupMethod = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
			}
			locFPRecItemRoundupMethodSet = true;
			
		}
		
		return locFPRecItemRoundupMethod;
	}

	/**
	 * Sends the initialize command with no parameters. The reply carries no data, so success is
	 * signalled only by the absence of an exception.
	 */
	@Override
	public void initialize() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.initialize );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::initialize(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::initialize(): " + e.getMessage(), e );
		}

	}

	/**
	 * Cached on the first call like the other capability getters. The reply field
	 * "IsCashCalculated" is used on success, and false is cached on any failure.
	 */
	@Override
	public boolean isCashCalculated() {

		if (!locIsCashCalculatedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isCashCalculated);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsCashCalculated = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsCashCalculated");

				} else {

					locIsCashCalculated = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsCashCalculated = false;
			} catch (ERemoteConnectionException e) {
				locIsCashCalculated = false;
			} catch (UdrException e) {
				locIsCashCalculated = false;
			}

			locIsCashCalculatedSet = true;

		}

		return locIsCashCalculated;

	}

	/**
	 * Fetched once from "IsDepositAsOnlyItemAllowed". Any failure caches false, so an unreachable
	 * printer is treated as not allowing it for the life of this instance.
	 */
	@Override
	public boolean isDepositAsOnlyItemAllowed() {

		if (!locIsDepositAsOnlyItemAllowedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isDepositAsOnlyItemAllowed);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsDepositAsOnlyItemAllowed = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsDepositAsOnlyItemAllowed");

				} else {

					locIsDepositAsOnlyItemAllowed = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsDepositAsOnlyItemAllowed = false;
			} catch (ERemoteConnectionException e) {
				locIsDepositAsOnlyItemAllowed = false;
			} catch (UdrException e) {
				locIsDepositAsOnlyItemAllowed = false;
			}

			locIsDepositAsOnlyItemAllowedSet = true;

		}

		return locIsDepositAsOnlyItemAllowed;

	}

	
	/**
	 * Fetched once from "IsZeroTotalizersAllowed", with false cached when the query fails for any
	 * reason.
	 */
	@Override
	public boolean isZeroTotalizersAllowed() {

		if (!locIsZeroTotalizersAllowedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isZeroTotalizersAllowed);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsZeroTotalizersAllowed = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsZeroTotalizersAllowed");

				} else {

					locIsZeroTotalizersAllowed = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsZeroTotalizersAllowed = false;
			} catch (ERemoteConnectionException e) {
				locIsZeroTotalizersAllowed = false;
			} catch (UdrException e) {
				locIsZeroTotalizersAllowed = false;
			}

			locIsZeroTotalizersAllowedSet = true;

		}

		return locIsZeroTotalizersAllowed;

	}
	
	/**
	 * Fetched once from "IsDepositInFirstLineAllowed". false is the fallback on error replies and
	 * on connection or UDR failures.
	 */
	@Override
	public boolean isDepositInFirstLineAllowed() {

		if (!locIsDepositInFirstLineAllowedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isDepositInFirstLineAllowed);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsDepositInFirstLineAllowed = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsDepositInFirstLineAllowed");

				} else {

					locIsDepositInFirstLineAllowed = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsDepositInFirstLineAllowed = false;
			} catch (ERemoteConnectionException e) {
				locIsDepositInFirstLineAllowed = false;
			} catch (UdrException e) {
				locIsDepositInFirstLineAllowed = false;
			}

			locIsDepositInFirstLineAllowedSet = true;

		}

		return locIsDepositInFirstLineAllowed;

	}
	
	/**
	 * Fetched once from "IsDepositReturnedInFirstLineAllowed". The flag is set after either
	 * outcome, so the first answer or fallback is final.
	 */
	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {

		if (!locIsDepositReturnedInFirstLineAllowedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isDepositReturnedInFirstLineAllowed);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsDepositReturnedInFirstLineAllowed = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsDepositReturnedInFirstLineAllowed");

				} else {

					locIsDepositReturnedInFirstLineAllowed = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsDepositReturnedInFirstLineAllowed = false;
			} catch (ERemoteConnectionException e) {
				locIsDepositReturnedInFirstLineAllowed = false;
			} catch (UdrException e) {
				locIsDepositReturnedInFirstLineAllowed = false;
			}

			locIsDepositReturnedInFirstLineAllowedSet = true;

		}

		return locIsDepositReturnedInFirstLineAllowed;

	}

	/**
	 * Unlike the capability getters this is not cached and, on failure, throws instead of falling
	 * back. A stale or defaulted value would misreport whether a receipt is open.
	 */
	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.isInTransaction );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( TRemoteFPWorker.isResultOK( receivedUdr ) ) {

				return receivedUdr.getFieldStructValue( "Return" ).getFieldBooleanValue( "IsInTransaction" );

			} else {

				TRemoteFPWorker.generateException( receivedUdr );
				throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.TRemoteFiscalPrinterisInTransaction()_Nie_otrzymano_informacji_od_drukarki_pomimo_braku_zgloszonego_bledu" ) );

			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::isInTransaction(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::isInTransaction(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::isInTransaction(): " + e.getMessage(), e );
		}

	}

	/**
	 * Fetched once from "IsPackageFractionalQuantityAllowed". false is cached when the query fails
	 * for any reason.
	 */
	@Override
	public boolean isPackageFractionalQuantityAllowed() {

		if (!locIsPackageFractionalQuantityAllowedSet) {

			try {

				TBasicUdrStruct command = TRemoteFPWorker
						.createUdr(FPCommandType.isPackageFractionalQuantityAllowed);

				UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);

				if (TRemoteFPWorker.isResultOK(receivedUdr)) {

					locIsPackageFractionalQuantityAllowed = receivedUdr.getFieldStructValue(
							"Return").getFieldBooleanValue("IsPackageFractionalQuantityAllowed");

				} else {

					locIsPackageFractionalQuantityAllowed = false;

				}

			} catch (EFiscalPrinterConfigException e) {
				locIsPackageFractionalQuantityAllowed = false;
			} catch (ERemoteConnectionException e) {
				locIsPackageFractionalQuantityAllowed = false;
			} catch (UdrException e) {
				locIsPackageFractionalQuantityAllowed = false;
			}

			locIsPackageFractionalQuantityAllowedSet = true;

		}

		return locIsPackageFractionalQuantityAllowed;

	}

	/**
	 * A fixed answer, given without contacting the remote side.
	 */
	@Override
	public boolean isSpoofFiscalPrinter() {
		return false;
	}

	/**
	 * Sends the operator's three name parts and the register number. Like beginFiscalReceipt, any
	 * null among them fails in new String before sending.
	 */
	@Override
	public void operatorLogOff(IFPOperator operator, String ecrNumber)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.operatorLogOff );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( ecrNumber ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::operatorLogOff(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::operatorLogOff(): " + e.getMessage(), e );
		}

	}

	/**
	 * Same fields as operatorLogOff with a different command type.
	 */
	@Override
	public void operatorLogOn(IFPOperator operator, String ecrNumber)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.operatorLogOn );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( ecrNumber ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::operatorLogOn(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::operatorLogOn(): " + e.getMessage(), e );
		}

	}

	/**
	 * lineCount is sent unchanged as "LineCount". No range check is made here, so zero or negative
	 * values are left for the remote side to accept or reject.
	 */
	@Override
	public void paperFeed(int lineCount) throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.paperFeed );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue( "LineCount", new Integer( lineCount ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::paperFeed(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::paperFeed(): " + e.getMessage(), e );
		}

	}

	/**
	 * The whole "Params" struct is built by fpShiftReport2Udr from the report definition, so the
	 * field layout lives in TRemoteFPWorker rather than here.
	 */
	@Override
	public void printCustomReport(IFPCustomShiftReportDef def)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printCustomReport );

			command.addStructValue( "Params", TRemoteFPWorker.fpShiftReport2Udr( def ) );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printCustomReport(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printCustomReport(): " + e.getMessage(), e );
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printCustomReport(): " + e.getMessage(), e );
		}

	}

	/**
	 * The command is sent without a "Params" struct, so the report content is decided by the
	 * remote side.
	 */
	@Override
	public void printDailyReport(IFPTotalizer[] totalizerList)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printDailyReport );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printDailyReport(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printDailyReport(): " + e.getMessage(), e );
		}

	}

	/**
	 * Sends the period as two date fields and the report type as an integer code.
	 */
	@Override
	public void printPeriodicReport(IDateTime dateFrom, IDateTime dateTo,
			FPPeriodicReportType type) throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printPeriodicReport );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addDateValue( "StartDate", dateFrom.getTime() );
			params.addDateValue( "EndDate", dateTo.getTime() );

			// FULL is sent as 0 and SUMMARY as 1. Any other enum value adds no "Type" field at
			// all. A null type throws NullPointerException from the switch before anything is
			// sent.
			switch ( type ) {
			case FULL:
				params.addIntegerValue( "Type", new Integer( 0 ) );
				break;
			case SUMMARY:
				params.addIntegerValue( "Type", new Integer( 1 ) );
				break;
			}

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPeriodicReport(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPeriodicReport(): " + e.getMessage(), e );
		}

	}

	/**
	 * Adds a sale line to the receipt identified by transId, which must come from
	 * beginFiscalReceipt and not yet be ended. lcdName is sent as "UnitName" and quantity as
	 * "Amount".
	 */
	@Override
	public void printRecItem(IFPTransactionId transId, String name,
			String lcdName, IFPVatRate vatRate, INumber quantity, INumber price,
			IFPDiscount addedDiscount, String[] lines, String vatGroup,
			boolean slipFromTransaction) throws EFiscalPrinterException {


		// An unknown id fails before any traffic, with the same localized message used by every
		// receipt-scoped method.
		Integer receiptId = getRemoteTransId( transId );
		if ( receiptId == null ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji" ) );
		}
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRecItem );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue( "ReceiptId", receiptId );
			params.addStringValue( "Name", new String( name ) );
			params.addStringValue( "UnitName", new String( lcdName ) );
			// The VAT rate and the line discount are converted to nested structs by
			// TRemoteFPWorker helpers.
			params.addStructValue( "VatRate", TRemoteFPWorker.fpVatRate2Udr( vatRate ) );
			params.addBigDecimalValue( "Amount", quantity.asBigDecimal() );
			params.addBigDecimalValue( "Price", price.asBigDecimal() );
			params.addStructValue( "Discount", TRemoteFPWorker.fpDiscount2Udr( addedDiscount ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printRecItem(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printRecItem(): " + e.getMessage(), e );
		}

	}

	/**
	 * Adds a package line to the open receipt. Unlike printRecItem it sends no VAT rate and no
	 * unit name, only name, amount, price and discount.
	 */
	@Override
	public void printRecPackage(IFPTransactionId transId, String name,
			INumber quantity, INumber price, IFPDiscount addedDiscount)
			throws EFiscalPrinterException {


		Integer receiptId = getRemoteTransId( transId );
		if ( receiptId == null ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji" ) );
		}
		
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRecPackage );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue("ReceiptId", receiptId);
			params.addStringValue("Name", new String(name));
			params.addBigDecimalValue("Amount", quantity.asBigDecimal());
			params.addBigDecimalValue("Price", price.asBigDecimal());
			params.addStructValue("Discount", TRemoteFPWorker
					.fpDiscount2Udr(addedDiscount));

			command.addStructValue("Params", params);

			UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);
			if (!TRemoteFPWorker.isResultOK(receivedUdr)) {
				TRemoteFPWorker.generateException(receivedUdr);
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printRecPackage(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printRecPackage(): " + e.getMessage(), e );
		}

	}

	/**
	 * Sends the command with no parameters and no transaction id, so it applies to whatever
	 * receipt the remote side has open.
	 */
	@Override
	public void printSubTotal() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printSubTotal );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printSubTotal(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printSubTotal(): " + e.getMessage(), e );
		}

	}

	/**
	 * Sends the command with no parameters. The reply is only checked for success.
	 */
	@Override
	public void printTotalCash() throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printTotalCash );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printTotalCash(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printTotalCash(): " + e.getMessage(), e );
		}

	}

	/**
	 * Reverses an item line on the open receipt. It sends exactly the fields printRecItem sends,
	 * so the remote side can match the line being cancelled.
	 */
	@Override
	public void stornoRecItem(IFPTransactionId transId, String name,
			String lcdName, IFPVatRate vatRate, INumber quantity, INumber price,
			IFPDiscount addedDiscount) throws EFiscalPrinterException {

		Integer receiptId = getRemoteTransId( transId );
		if ( receiptId == null ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji" ) );
		}
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.stornoRecItem );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue( "ReceiptId", receiptId );
			params.addStringValue( "Name", new String( name ) );
			params.addStringValue( "UnitName", new String( lcdName ) );
			params.addStructValue( "VatRate", TRemoteFPWorker.fpVatRate2Udr( vatRate ) );
			params.addBigDecimalValue( "Amount", quantity.asBigDecimal() );
			params.addBigDecimalValue( "Price", price.asBigDecimal() );
			params.addStructValue( "Discount", TRemoteFPWorker.fpDiscount2Udr( addedDiscount ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::stornoRecItem(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::stornoRecItem(): " + e.getMessage(), e );
		}

	}

	/**
	 * Reverses a package line. No discount struct is sent, unlike printRecPackage.
	 */
	@Override
	public void stornoRecPackage(IFPTransactionId transId, String name,
			INumber quantity, INumber price) throws EFiscalPrinterException {


		Integer receiptId = getRemoteTransId( transId );
		if ( receiptId == null ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji" ) );
		}
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker
					.createUdr(FPCommandType.stornoRecPackage);
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addIntegerValue( "ReceiptId", receiptId );
			params.addStringValue("Name", new String(name));
			params.addBigDecimalValue("Amount", quantity.asBigDecimal());
			params.addBigDecimalValue("Price", price.asBigDecimal());

			command.addStructValue("Params", params);

			UdrStruct receivedUdr = locFpConnection.sendAndReceive(command);
			if (!TRemoteFPWorker.isResultOK(receivedUdr)) {
				TRemoteFPWorker.generateException(receivedUdr);
			}

		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::stornoRecPackage(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::stornoRecPackage(): " + e.getMessage(), e );
		}

	}

	/**
	 * Fire-and-forget: the reply is not checked with isResultOK and both failure types are caught
	 * and dropped, so the caller gets no signal when the drawer command fails.
	 */
	@Override
	public void openDrawer() {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr(FPCommandType.openDrawer);

			locFpConnection.sendAndReceive(command);

		} catch (EFiscalPrinterConfigException e) {

		} catch (ERemoteConnectionException e) {
			
		}

	}
	
	/**
	 * Each call creates a new anonymous IFPTransactionId. Its equals and hashCode are Object's, so
	 * the map matches by identity. Only the exact object returned by beginFiscalReceipt finds
	 * remote number 17, and an equal-looking id from elsewhere does not.
	 */
	private IFPTransactionId createLocalTransId( Integer fpTransId ) {
		
		IFPTransactionId localTransId = new IFPTransactionId() {};
		locTransIdMap.put( localTransId, fpTransId );
		return localTransId;
		
	}

	/**
	 * Returns null for ids never issued or already removed. A null id makes ConcurrentHashMap
	 * throw NullPointerException rather than return null.
	 */
	private Integer getRemoteTransId( IFPTransactionId localTransId ) {
		
		return locTransIdMap.get(localTransId);
		
	}
	
	/**
	 * Called only after a successful end, which invalidates the id for every later receipt call.
	 */
	private void removeLocalTransId( IFPTransactionId localTransId ) {
		
		locTransIdMap.remove( localTransId );
		
	}

	/**
	 * Sends an EFT printout built by eftPrintableData2Udr. Every failure, including
	 * EFiscalPrinterException raised inside the try block, is rewrapped as
	 * ECardPaymentPrinterException so it matches the card-payment interface.
	 */
	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {
		
		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTAP );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAP(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAP(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAP(): " + e.getMessage(), e );
		}

	}

	
	/**
	 * Identical to printRTAP except for the command type. The printable data and the client-copy
	 * flag are converted the same way.
	 */
	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {

		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTAS );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAS(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAS(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAS(): " + e.getMessage(), e );
		}

	}

	
	/**
	 * Same conversion and error translation as the other EFT printouts, with the printRTAN command
	 * type.
	 */
	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {

		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTAN );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAN(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAN(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTAN(): " + e.getMessage(), e );
		}

	}

	
	/**
	 * Same body as printRTAP, differing only in the command type.
	 */
	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {

		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTC );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTC(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTC(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTC(): " + e.getMessage(), e );
		}

	}

	
	/**
	 * Same body as printRTAP, differing only in the command type.
	 */
	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {

		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTD );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTD(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTD(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTD(): " + e.getMessage(), e );
		}

	}

	

	/**
	 * Same body as printRTAP, differing only in the command type.
	 */
	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData rtData, boolean isClientCopyRequired)
			throws ECardPaymentPrinterException {

		try {
			
			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printRTE );
			
			command.addStructValue( "Params", TRemoteFPWorker.eftPrintableData2Udr( rtData, isClientCopyRequired ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTE(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTE(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new ECardPaymentPrinterException( "TRemoteFiscalPrinter::printRTE(): " + e.getMessage(), e );
		}

	}

	
	
	
	
	/**
	 * Not offered through this remote path. It fails immediately with a localized message and
	 * sends nothing.
	 */
	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData,
			boolean isClientCopyRequired) throws EPrepaidPrinterException {
		
		throw new EPrepaidPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydrukow_doladowan_pre-paid" ) );
		
	}

	
	/**
	 * Fails immediately with a localized EPrepaidPrinterException, without contacting the printer.
	 */
	@Override
	public void printBill(IBillPrintableData billData,
			boolean isClientCopyReqired) throws EPrepaidPrinterException {

		throw new EPrepaidPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydrukow_zaplaty_za_rachunek" ) );

	}
	
	/**
	 * A fixed answer given locally, with no remote query or caching involved.
	 */
	@Override
	public boolean isAdditionalDiscountAllowed() {
		return false;
	}

	/**
	 * Fails locally with a localized message. No command is sent.
	 */
	@Override
	public void printCashStatusReport(IFPCustomShiftReportDef def) throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_stanu_gotowki" ) );
		
	}

	/**
	 * All four VAT invoice entry points fail locally with the same localized message. No local id
	 * is created, so no receipt lock is taken. This matches isVatInvoiceSupported returning false.
	 */
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator,
			String ecrNumber, String operatorName, IShopInfo shopInfo, String operatorNumber, String ownerDescription, IDateTime transactionTime, String name, String description, String eKasier, String legalPattern, String invoiceHeader, String invoiceNumber)
			throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT" ) );
		
	}

	@Override
	public void vatInvoicePrintItem(IFPTransactionId transactionId,
			String name, String lcdName, IFPVatRate vatRate,
			INumber quantity, INumber price, IFPDiscount addedDiscount,
			String[] lines, String vatGroup) throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT" ) );
		
	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId transId, INumber totalValue,
			IFPDiscount addedDiscount, 
			IFPPayment[] payments,
			IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT" ) );
		
	}

	@Override
	public void vatInvoice( IInvoiceData invoiceData, IFPPayment[] payments, boolean isFullInvoice )
			throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT" ) );
		
	}

	/**
	 * Fails locally with a localized message, before any traffic.
	 */
	@Override
	public void infoPrintItems(IShopInfo shopInfo, IItemInfoPrinter.IItemPrintInfo[] itemInfos) throws EFiscalPrinterException {

		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_dodatkowych_informacji_o_towarach" ) );
		
	}

	/**
	 * false, consistent with every vatInvoice method throwing.
	 */
	@Override
	public boolean isVatInvoiceSupported() {
		
		return false;
		
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		return false;
	}

	@Override
	public void freePrinter(boolean gateIsOpen, boolean isPCCardInstalled, String additionalError) {
		
	}

	/**
	 * Fails locally. No transaction id lookup is made, so even an invalid id gets this message.
	 */
	@Override
	public void printAddItemDiscount(IFPTransactionId transactionId,
			IFPItemDiscount[] discounts, boolean sendReceiptItemDescription, boolean sendCouponDescription) 
					throws EFiscalPrinterException {
		throw new EFiscalPrinterException( Messages.getInstance().getString( "TRemoteFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach" ) );
	}


	/**
	 * Multi-currency variant of cashIn. It sends a "PaymentInfo" table from fpCurrPayment2UdrTab
	 * instead of a single "Value". Catching Throwable wraps everything, including
	 * NullPointerException from new String and EFiscalPrinterException from generateException,
	 * which gets a second message prefix.
	 */
	@Override
	public void cashIn(IFPOperator operator, String registerNo,
			String description1, String description2,
			IFPCurrencyPayment[] payments) throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.cashIn );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( registerNo ) );
			params.addTableValue( "PaymentInfo", TRemoteFPWorker.fpCurrPayment2UdrTab( payments ) );
			params.addStringValue( "CustomerName", new String( description1 ) );
			params.addStringValue( "Comment", new String( description2 ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (Throwable e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashIn(): " + e.getMessage(), e );
		}

	}

	/**
	 * Multi-currency variant of cashOut with the same layout and the same catch-everything
	 * wrapping as the cashIn overload above.
	 */
	@Override
	public void cashOut(IFPOperator operator, String registerNo,
			String description1, String description2,
			IFPCurrencyPayment[] payments) throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.cashOut );
			TBasicUdrStruct params = new TBasicUdrStruct();

			params.addStringValue( "OperatorName", new String( operator.getName() ) );
			params.addStringValue( "OperatorFirstName", new String( operator.getFirstName() ) );
			params.addStringValue( "OperatorFamilyName", new String( operator.getFamilyName() ) );
			params.addStringValue( "EcrNumber", new String( registerNo ) );
			params.addTableValue( "PaymentInfo", TRemoteFPWorker.fpCurrPayment2UdrTab( payments ) );
			params.addStringValue( "CustomerName", new String( description1 ) );
			params.addStringValue( "Comment", new String( description2 ) );

			command.addStructValue( "Params", params );

			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}

		} catch (Throwable e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::cashOut(): " + e.getMessage(), e );
		}

	}	

	/**
	 * Sends a kitchen document built by kitchenDocPrintableData2Udr. All four failure types,
	 * including errors reported by the printer, are rewrapped as EKitchenDocException with the
	 * method name prefixed.
	 */
	@Override
	public void printKitchenDoc(IDocDisplay docDisplay)
			throws EKitchenDocException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printKitchenDoc );

			command.addStructValue( "Params", TRemoteFPWorker.kitchenDocPrintableData2Udr( docDisplay ) );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (UdrException e) {
			throw new EKitchenDocException( "TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new EKitchenDocException( "TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EKitchenDocException( "TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e );
		} catch (EFiscalPrinterException e) {
			throw new EKitchenDocException( "TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e );
		}

	}

	@Override
	public void printPreliminaryBill(IFPPreliminaryBill preliminaryBill)
			throws EFiscalPrinterException {

		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printPreliminaryBill );
			TBasicUdrStruct params = new TBasicUdrStruct();
			
			// The bill is sent as four tables, for item lines, returned packages, sold packages
			// and the VAT summary, each built by its own TRemoteFPWorker converter.
			params.addTableValue( "RecItems", TRemoteFPWorker.fpRecItems2UdrTab( preliminaryBill.getRecItems() ) );
			params.addTableValue( "RecPackagesReturned", TRemoteFPWorker.fpRecPackagesReturned2UdrTab( preliminaryBill.getRecPackagesReturned() ) );
			params.addTableValue( "RecPackagesSold", TRemoteFPWorker.fpRecPackagesSold2UdrTab( preliminaryBill.getRecPackagesSold() ) );
			params.addTableValue( "RecVatTable", TRemoteFPWorker.fpRecVat2UdrTab( preliminaryBill.getRecVatTable() ) );
			
			command.addStructValue( "Params", params );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (UdrException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPreliminaryBill(): " + e.getMessage(), e );
		} catch (EFiscalPrinterConfigException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPreliminaryBill(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPreliminaryBill(): " + e.getMessage(), e );
		} catch (EFiscalPrinterException e) {
			// Rewraps the printer's own exception too, so the message gets the method prefix and
			// the original becomes the cause.
			throw new EFiscalPrinterException( "TRemoteFiscalPrinter::printPreliminaryBill(): " + e.getMessage(), e );
		}

	}

	/**
	 * Prints an order number slip. All failures become EOrderNumberException.
	 */
	@Override
	public void printOrderNumber(int orderNumber, String cashierNumber, String tableNumber)
			throws EOrderNumberException {
		
		try {

			TBasicUdrStruct command = TRemoteFPWorker.createUdr( FPCommandType.printOrderNumber );
			TBasicUdrStruct params = new TBasicUdrStruct();
			
			// The int is boxed automatically. The strings are passed as given without a new String
			// copy, so nulls here do not fail locally.
			params.addIntegerValue( "Number", orderNumber );
			params.addStringValue( "Cashier", cashierNumber );
			params.addStringValue( "TableNo", tableNumber);

			
			command.addStructValue( "Params", params );
			
			UdrStruct receivedUdr = locFpConnection.sendAndReceive( command );
			if ( !TRemoteFPWorker.isResultOK( receivedUdr ) ) {
				TRemoteFPWorker.generateException( receivedUdr );
			}
			
		} catch (EFiscalPrinterConfigException e) {
			throw new EOrderNumberException( "TRemoteFiscalPrinter::printOrderNumber(): " + e.getMessage(), e );
		} catch (ERemoteConnectionException e) {
			throw new EOrderNumberException( "TRemoteFiscalPrinter::printOrderNumber(): " + e.getMessage(), e );
		} catch (EFiscalPrinterException e) {
			throw new EOrderNumberException( "TRemoteFiscalPrinter::printOrderNumber(): " + e.getMessage(), e );
		}
		
	}


	/**
	 * Always accepts the item, without asking the printer.
	 */
	@Override
	public boolean checkRecItem(String lcdName, IFPVatRate vatRate) throws EFiscalPrinterException {
		return true;
	}
	
	/**
	 * A fixed answer with no remote query.
	 */
	@Override
	public boolean isDiscountLinesCountLimited() {
		return true;
	}

	@Override
	public void sendVatRates(IFPVatRate[] vatRates) throws EFiscalPrinterException {}
	
	@Override
	public void printCashierReport(IFPCashierShiftReportDef def) throws EFiscalPrinterException {
		
	}
	
	@Override
	public void printPeriodicReportByNumbers(int numberFrom,
			int numberTo, FPPeriodicReportType type)
			throws EFiscalPrinterException {}
	
    
/**
 * Stores the UI listener and registers a fresh bridge with the connection. The bridge reads the
 * field at notification time, so a null listener makes later messages get the localized "no
 * listener" answer.
 */
@Override
public void setFiscalPrinterErrorMessageListener( IFiscalPrinterErrorMessageListener listener ) {
    	
    	locErrMsgListener = listener;
    	locFpConnection.setMessageListener(new TLocFPMessageListener());
    	
    }

@Override
public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData ebeData,
		ICardPaymentPrinter.REPORT_MODE reportMode) throws ECardPaymentPrinterException {
	
}

@Override
public void printConfirmation(IConfirmationAddNewCardPrintData printableData) throws EConfirmationException {
	
}

@Override
public void printTransportOrder(IPropertyCustomerDef deliveryParams, String name2) throws ETransportOrderException {
	
}

@Override
public void printCoupon(ICouponsPmtCoupon coupon, String pfcOrFpcDeliverVoucherId) throws ECouponsException {
    
}

}
