/*
 * Wraps another IFiscalPrinter driver and forwards each call to it. Most device commands are
 * wrapped in a shared critical section that serialises threads, in FINER entry and exit lines plus
 * SEVERE failure lines in an event journal, and often in a monitoring event sent to
 * TFactoryMonitoring.sharedMonitoring unless the driver is a TSpoofFiscalPrinter. A typical
 * command polls for the section, logs "->", calls the driver, logs "<-" or "<-!", converts foreign
 * throwables into its declared exception, releases the section and, when disconnect-per-command is
 * set, closes the driver connection. With EconomizeCashierLogins set, operatorLogOn and
 * operatorLogOff only record the operator, and checkLoginChange sends the real logon lazily before
 * the commands that call it. Capability queries bypass the lock and the journal.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 *
 * Klasa loguje do zdarzenia polecenia sterownika drukarki fiskalnej
 */
public class TFiscalEventLogger implements IFiscalPrinter {

    // rzeczywiste drukarki fiskalny różnych producentów
    private final IFiscalPrinter printer;

    // opcja rozłączania po każdym poleceniu
    private final boolean locDisconnectEveryCmd;

    /**
     * The operator last passed to operatorLogOn. checkLoginChange compares it by name with
     * fiscalLoggedOperator to decide whether the device still needs a logon. operatorLogOff never
     * clears it.
     */
    private IFPOperator loggedOperator = null;
    /**
     * The identifying label given with that logon, replayed as the second argument when
     * checkLoginChange sends the deferred operatorLogOn.
     */
    private String loggedEcrNumber = "";
    /**
     * Written only inside checkLoginChange. It stays null until the first deferred logon succeeds,
     * so the first command after any operatorLogOn always tries the device logon.
     */
    private IFPOperator fiscalLoggedOperator = null;
    /**
     * When true, operatorLogOn and operatorLogOff do not reach the device. The logon is sent
     * lazily by checkLoginChange instead, and a repeated logon under the same operator name costs
     * no device command.
     */
    private final boolean locEconomizeCashierLogins;

    /**
     * Journal of type "FEL" built over the journal supplied by the caller. Each logging helper
     * below checks it for null before use.
     */
    private final IEventJournal eventJournal;

    // Wskazane przez niniejsze pole globalny obiekt sterowania
    // sekcją krytyczną musi być powiązany z drukarką i współdzielony przez każdy wątek
    // który poprzez obiekty drukarki sterują drukarką.
    private final ICriticalSection locCriticalSection;

    /**
     *
     * Konstruktor wskazuje rzeczywistą drukarkę fiskalną oraz tworzy nowy obiekt
     * sterowania dostępem do drukarki z uwzględnieniem wielowątkowości
     *
     * @param aFiscalPrinter rzeczywista drukarka fiskalna
     * @param configParams parametry konfiguracyjne sterownika drukarki lub puste jeśli sterownik wirtualny.
     * @param ecrConfigParams parametry konfiguracyjne drukarki
     * @param aJournal obiekt pobierany z kasy i dla którego aplikacje wysyłają zdarzenia dotyczące dokumentów
     * @param aDisconnectEveryCmd czy po każdym poleceniu rozłączać połączenie
     * @param aCriticalSection globalny obiekt sterowania sekcją krytyczną
     * @throws EFiscalPrinterException błędy podczas ewentualnej inicjacji parametrów.
     */

    TFiscalEventLogger(IFiscalPrinter aFiscalPrinter, ISIngleSectionConfigParams configParams, ISIngleSectionConfigParams ecrConfigParams, IEventJournal aJournal, boolean aDisconnectEveryCmd, ICriticalSection aCriticalSection) throws EFiscalPrinterException {

        // Construction reads only EconomizeCashierLogins from configParams, false when the key is
        // absent. The two flags, the journal and the section are fixed for the life of the object,
        // while the operator fields change with later calls.
        printer = aFiscalPrinter;
        locDisconnectEveryCmd = aDisconnectEveryCmd;
        // OPcja logowania kasjerów
        locEconomizeCashierLogins = configParams.readParamAsBooleanWithDefault("EconomizeCashierLogins", false);

        // Tworzenie loggera
        eventJournal = EventJournalFactory.createTypeDependentEventJournal("FEL", aJournal);

        // Mechanizm blokujący
        locCriticalSection = (aCriticalSection != null) ? aCriticalSection : new TCriticalSectionSpoof();

    }

    /**
     * Polls takeoverCriticalSection until it returns true, calling TTools.sleep(100) between
     * attempts. There is no timeout, so a thread that never leaves the section blocks every other
     * caller here indefinitely. Each caller pairs this with criticalSectionLeave in a finally
     * block.
     */
    private void criticalSectionWait() {
        while (!locCriticalSection.takeoverCriticalSection()) {
            TTools.sleep(100);
        }
    }

    /**
     * Releases the section taken by criticalSectionWait. Callers invoke it from finally, so a
     * failing driver call cannot leave the device locked for other threads.
     */
    private void criticalSectionLeave() {
        locCriticalSection.leaveCriticalSection();
    }

    /**
     * Exposes the wrapped driver. Calls made on it directly skip the critical section, the journal
     * entries and the monitoring events added by this class.
     */
    public IFiscalPrinter getPrinter() {
        return printer;
    }

    /**
     * Writes "-> name" at FINER before a driver call. It is paired with logEnd or logException, so
     * a command normally leaves both an entry line and an exit line in the journal.
     */
    private void logStart(String method) {
        if (eventJournal != null) {
            eventJournal.logEvent(Level.FINER, "-> " + method);
        }
    }

    /**
     * Writes "<- name" at FINER only after the driver call has returned normally. A command that
     * failed gets "<-!" from logException instead.
     */
    private void logEnd(String method) {
        if (eventJournal != null) {
            eventJournal.logEvent(Level.FINER, "<- " + method);
        }
    }

    /**
     * Records the throwable at SEVERE with its message and stack, then writes the "<-!" exit
     * marker. Without a journal it falls back to printing the stack trace to standard error.
     */
    private void logException(Throwable e, String method) {
        if (eventJournal != null) {
            eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
            eventJournal.logEvent(Level.FINER, "<-! " + method);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Used after a command when locDisconnectEveryCmd is set. It calls the driver directly without
     * journal lines, unlike the public closeConnection, and runs after criticalSectionLeave, so
     * the close itself happens outside the section.
     */
    private void closePort() {
        printer.closeConnection();
    }

    /**
     * Sends the deferred operator logon in economized mode. It returns without touching the device
     * when economizing is off, when no operator has logged on, or when the device already holds an
     * operator of the same name. Example: operatorLogOn(A) only stores A. The next
     * beginFiscalReceipt reaches here with fiscalLoggedOperator null, sends A's logon and records
     * A. A following cashIn finds equal names and returns. After operatorLogOn(B), the next
     * command sends B's logon.
     */
    private void checkLoginChange() {
        if (!locEconomizeCashierLogins) {
            return;
        }
        // No operatorLogOn has happened yet, so there is nothing to replay.
        if (loggedOperator == null) {
            return;
        }
        // The comparison uses getName() rather than object identity, so a different operator
        // object carrying the same name does not trigger another device logon.
        if (fiscalLoggedOperator != null && fiscalLoggedOperator.getName().equals(loggedOperator.getName())) {
            return;
        }
        // The operator is marked as logged on only after the device accepts the logon. If
        // operatorLogOn fails below, the failure is only logged and a later command retries.
        try {
            // This method takes and releases the section itself. Callers therefore invoke it
            // before their own criticalSectionWait, not inside their locked block.
            criticalSectionWait();
            try {
                logStart("operatorLogOn() - economized");
                printer.operatorLogOn(loggedOperator, loggedEcrNumber);
                // Assigned only after the driver returned, so this field mirrors what the device
                // accepted and not what was requested.
                fiscalLoggedOperator = loggedOperator;
                logEnd("operatorLogOn() - economized");
            } catch (EFiscalPrinterException e) {
                // The failure is logged and swallowed, so the caller's command still runs after a
                // refused logon and no exception reaches it from here.
                logException(e, "operatorLogOn() - economized");
            } catch (Throwable e) {
                logException(e, "operatorLogOn() - economized");
            }
        } finally {
            // The finally also runs after a failed logon. The section is released and, in
            // disconnect mode, the connection is closed whether or not the logon succeeded.
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Starts a receipt: the deferred logon runs first, then a monitoring event is sent, then the
     * driver call runs under the section. Unlike most commands it never closes the port, even in
     * disconnect mode, so the connection stays open across the item lines until a later command
     * that does close it, such as endFiscalReceipt.
     */
    @Override
    public IFPTransactionId beginFiscalReceipt(IFPOperator aLoggedOperator, String aOperatorIdentLabel, String aLine, boolean aDisplayOnDisplay, IFPAirlineTicketInfo aAirlineTicketInfo, String aCardCode) throws EFiscalPrinterException {
        checkLoginChange();
        // The monitoring event is skipped for a TSpoofFiscalPrinter driver. It is sent before the
        // section is taken, so it is recorded even if the command later waits or fails.
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.beginFiscalReceipt, "");
        }
        // The section is taken outside the try, so the finally below runs criticalSectionLeave
        // only once the section is actually held.
        criticalSectionWait();
        try {
            logStart("beginFiscalReceipt()");
            // The driver's transaction id is returned unchanged. The item, storno and end calls
            // take it back as aTransactionId.
            IFPTransactionId result = printer.beginFiscalReceipt(aLoggedOperator, aOperatorIdentLabel, aLine, aDisplayOnDisplay, aAirlineTicketInfo, aCardCode);
            logEnd("beginFiscalReceipt()");
            return result;
        } catch (EFiscalPrinterException e) {
            logException(e, "beginFiscalReceipt()");
            // The driver's own EFiscalPrinterException passes through unchanged, so callers still
            // see its original type and data.
            throw e;
        } catch (Throwable e) {
            logException(e, "beginFiscalReceipt()");
            // Any other throwable, including Error subclasses, becomes an EFiscalPrinterException
            // built from the message alone. The stack trace survives only in the journal entry
            // written just above.
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Cancelling does not call checkLoginChange, so it runs under whichever operator the device
     * already holds.
     */
    @Override
    public void cancelReceipt() throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.cancelReceipt, "");
        }
        // Here the wait sits inside the outer try, so the release and the optional port close in
        // finally run for every outcome of the driver call.
        try {
            criticalSectionWait();
            try {
                logStart("cancelReceipt()");
                printer.cancelReceipt();
                logEnd("cancelReceipt()");
            } catch (EFiscalPrinterException e) {
                logException(e, "cancelReceipt()");
                throw e;
            } catch (Throwable e) {
                logException(e, "cancelReceipt()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            // With locDisconnectEveryCmd set, the connection is dropped after this command whether
            // it succeeded or threw.
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Amount-based cash deposit. aLH, the bill number and the permission string go to the driver
     * as given, and monitoring records only the operation type, not the amount.
     */
    @Override
    public void cashIn(IFPOperator aLoggedOperator, String aOperatorIdentLabel, INumber aLH, String aBillNumber, String aOtherRCPMPermission) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.cashIn, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("cashIn()");
                printer.cashIn(aLoggedOperator, aOperatorIdentLabel, aLH, aBillNumber, aOtherRCPMPermission);
                logEnd("cashIn()");
            } catch (EFiscalPrinterException e) {
                logException(e, "cashIn()");
                throw e;
            } catch (Throwable e) {
                logException(e, "cashIn()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Overload taking two text lines and per-currency payments. It logs under the same "cashIn()"
     * name and monitoring type as the amount overload, so journal entries do not tell the two
     * apart.
     */
    @Override
    public void cashIn(IFPOperator aLoggedOperator, String aOperatorIdentLabel, String aLine0, String aLine1, IFPCurrencyPayment[] aPayments) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.cashIn, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("cashIn()");
                printer.cashIn(aLoggedOperator, aOperatorIdentLabel, aLine0, aLine1, aPayments);
                logEnd("cashIn()");
            } catch (EFiscalPrinterException e) {
                logException(e, "cashIn()");
                throw e;
            } catch (Throwable e) {
                logException(e, "cashIn()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Cash withdrawal counterpart of the amount-based cashIn, with the same deferred logon,
     * locking, error conversion and port closing.
     */
    @Override
    public void cashOut(IFPOperator aLoggedOperator, String aOperatorIdentLabel, INumber aLH, String aBillNumber, String aOtherRCPMPermission) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.cashOut, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("cashOut()");
                printer.cashOut(aLoggedOperator, aOperatorIdentLabel, aLH, aBillNumber, aOtherRCPMPermission);
                logEnd("cashOut()");
            } catch (EFiscalPrinterException e) {
                logException(e, "cashOut()");
                throw e;
            } catch (Throwable e) {
                logException(e, "cashOut()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Multi-currency withdrawal overload. Like its cashIn twin, it shares the journal name
     * "cashOut()" with the amount version.
     */
    @Override
    public void cashOut(IFPOperator aLoggedOperator, String aOperatorIdentLabel, String aLine0, String aLine1, IFPCurrencyPayment[] aPayments) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.cashOut, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("cashOut()");
                printer.cashOut(aLoggedOperator, aOperatorIdentLabel, aLine0, aLine1, aPayments);
                logEnd("cashOut()");
            } catch (EFiscalPrinterException e) {
                logException(e, "cashOut()");
                throw e;
            } catch (Throwable e) {
                logException(e, "cashOut()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Not guarded by the section, and it never throws: any failure from the driver is logged and
     * swallowed, so callers need not handle errors from it.
     */
    @Override
    public void closeConnection() {
        try {
            logStart("closeConnection()");
            printer.closeConnection();
            logEnd("closeConnection()");
        } catch (Throwable e) {
            logException(e, "closeConnection()");
        }
    }

    /**
     * Display text command. It skips checkLoginChange, so an economized logon is not sent ahead of
     * display-only traffic.
     */
    @Override
    public void displayMessage(String aMessage, boolean aClean) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.displayMessage, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("displayMessage()");
                printer.displayMessage(aMessage, aClean);
                logEnd("displayMessage()");
            } catch (EFiscalPrinterException e) {
                logException(e, "displayMessage()");
                throw e;
            } catch (Throwable e) {
                logException(e, "displayMessage()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Closes a receipt. The monitoring detail lists the transaction numbers found in aInfos before
     * the locked driver call.
     */
    @Override
    public void endFiscalReceipt(IFPTransactionId aTransactionId, INumber aAH, IFPDiscount aDiscount, IFPPayment[] aPayments, IFPTransactionExtInfo[] aInfos) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {

            // Example: aInfos holding one TRANSACTION_NUMBER entry with info "1234" and one entry
            // of another type yields the detail "ReceiptId: 1234\n". A null aInfos leaves the
            // detail empty.
            StringBuilder buffer = new StringBuilder("");
            if (aInfos != null) {
                for (IFPTransactionExtInfo info : aInfos) {
                    // Only TRANSACTION_NUMBER entries are copied to monitoring. Entries of other
                    // types still reach the driver through aInfos.
                    if (info.getType() == IFPTransactionExtInfo.FPTransactionExtInfoType.TRANSACTION_NUMBER) {
                        buffer.append("ReceiptId: ").append(info.getInfo()).append("\n");
                    }
                }
            }
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.endFiscalReceipt, buffer.toString());
        }
        try {
            criticalSectionWait();
            try {
                logStart("endFiscalReceipt()");
                // All arguments, including aInfos, reach the driver unchanged.
                printer.endFiscalReceipt(aTransactionId, aAH, aDiscount, aPayments, aInfos);
                logEnd("endFiscalReceipt()");
            } catch (EFiscalPrinterException e) {
                logException(e, "endFiscalReceipt()");
                throw e;
            } catch (Throwable e) {
                logException(e, "endFiscalReceipt()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            // Unlike beginFiscalReceipt and the item, subtotal and storno calls, this one closes
            // the port in disconnect mode.
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Reads the device clock under the section. No monitoring event is sent and no deferred logon
     * is replayed.
     */
    @Override
    public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("getDeviceDateTime()");
                // The driver's date is returned as received, and no conversion happens here.
                IDateTime result = printer.getDeviceDateTime();
                logEnd("getDeviceDateTime()");
                return result;
            } catch (EFiscalPrinterException e) {
                logException(e, "getDeviceDateTime()");
                throw e;
            } catch (Throwable e) {
                logException(e, "getDeviceDateTime()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Passes straight to the driver with no section, journal or monitoring, so it may run while
     * another thread holds the section.
     */
    @Override
    public int getMaxLinesCount() {
        return printer.getMaxLinesCount();
    }

    /**
     * aVerbose is forwarded unchanged. Status reads are locked and journaled but produce no
     * monitoring event.
     */
    @Override
    public IFPStatus getPrinterStatus(int aVerbose) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("getPrinterStatus()");
                IFPStatus result = printer.getPrinterStatus(aVerbose);
                logEnd("getPrinterStatus()");
                return result;
            } catch (EFiscalPrinterException e) {
                logException(e, "getPrinterStatus()");
                throw e;
            } catch (Throwable e) {
                logException(e, "getPrinterStatus()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Unlocked pass-through, like getMaxLinesCount.
     */
    @Override
    public FPRecItemRoundupMethod getRecItemRoundupMethod() {
        return printer.getRecItemRoundupMethod();
    }

    /**
     * Driver initialisation under the section. In disconnect mode the connection is closed right
     * after initialisation returns or fails.
     */
    @Override
    public void initialize() throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("initialize()");
                printer.initialize();
                logEnd("initialize()");
            } catch (EFiscalPrinterException e) {
                logException(e, "initialize()");
                throw e;
            } catch (Throwable e) {
                logException(e, "initialize()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * The capability flags from here through isZeroTotalizersAllowed go straight to the driver
     * without locking, journal entries or monitoring.
     */
    @Override
    public boolean isCashCalculated() {
        return printer.isCashCalculated();
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return printer.isDepositAsOnlyItemAllowed();
    }

    @Override
    public boolean isDepositInFirstLineAllowed() {
        return printer.isDepositInFirstLineAllowed();
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return printer.isDepositReturnedInFirstLineAllowed();
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        return printer.isZeroTotalizersAllowed();
    }

    /**
     * Locked and journaled, but there is no catch. A driver exception propagates as thrown,
     * unconverted and without a "<-!" line, although finally still releases the section and closes
     * the port in disconnect mode.
     */
    @Override
    public boolean isInTransaction() throws EFiscalPrinterException {

        try {
            criticalSectionWait();
            logStart("isInTransaction()");
            // The result comes directly from the driver. This class keeps no transaction state of
            // its own to compare it with.
            boolean result = printer.isInTransaction();
            logEnd("isInTransaction()");
            return result;
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Unlocked capability pass-through.
     */
    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return printer.isPackageFractionalQuantityAllowed();
    }

    @Override
    public boolean isAdditionalDiscountAllowed() {
        return printer.isAdditionalDiscountAllowed();
    }

    @Override
    public boolean isDiscountLinesCountLimited() {
        return printer.isDiscountLinesCountLimited();
    }

    /**
     * Reports what the wrapped driver answers. The monitoring checks in this class instead test
     * the driver's class with instanceof TSpoofFiscalPrinter.
     */
    @Override
    public boolean isSpoofFiscalPrinter() {
        return printer.isSpoofFiscalPrinter();
    }

    /**
     * Opening the drawer cannot fail for the caller. Every throwable from the driver is logged and
     * swallowed, and the section is still released in finally.
     */
    @Override
    public void openDrawer() {
        try {
            criticalSectionWait();
            try {
                logStart("openDrawer()");
                printer.openDrawer();
                logEnd("openDrawer()");
            } catch (Throwable e) {
                logException(e, "openDrawer()");
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * In economized mode no logoff reaches the device; only the journal lines and the monitoring
     * event are written. loggedOperator and fiscalLoggedOperator keep their values.
     */
    @Override
    public void operatorLogOff(IFPOperator aLoggedOperator, String aOperatorIdentLabel) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.operatorLogOff, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("operatorLogOff()");
                // Skipping the device logoff keeps the device logon in place, so a later
                // checkLoginChange for the same operator name sends nothing.
                if (!locEconomizeCashierLogins) {
                    printer.operatorLogOff(aLoggedOperator, aOperatorIdentLabel);
                }
                logEnd("operatorLogOff()");
            } catch (EFiscalPrinterException e) {
                logException(e, "operatorLogOff()");
                throw e;
            } catch (Throwable e) {
                logException(e, "operatorLogOff()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * The operator is recorded before anything else, so checkLoginChange has the latest operator
     * even if this call later fails.
     */
    @Override
    public void operatorLogOn(IFPOperator aLoggedOperator, String aOperatorIdentLabel) throws EFiscalPrinterException {
        // Stored even when economizing is off, although checkLoginChange ignores it in that case.
        loggedOperator = aLoggedOperator;
        loggedEcrNumber = aOperatorIdentLabel;
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.operatorLogOn, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("operatorLogOn()");
                // In economized mode the device logon is deferred to checkLoginChange, on the next
                // command that calls it.
                if (!locEconomizeCashierLogins) {
                    printer.operatorLogOn(aLoggedOperator, aOperatorIdentLabel);
                }
                logEnd("operatorLogOn()");
            } catch (EFiscalPrinterException e) {
                logException(e, "operatorLogOn()");
                throw e;
            } catch (Throwable e) {
                logException(e, "operatorLogOn()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * aPaperRows is forwarded unchanged. Paper feed sends no monitoring event and replays no
     * deferred logon.
     */
    @Override
    public void paperFeed(int aPaperRows) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("paperFeed()");
                printer.paperFeed(aPaperRows);
                logEnd("paperFeed()");
            } catch (EFiscalPrinterException e) {
                logException(e, "paperFeed()");
                throw e;
            } catch (Throwable e) {
                logException(e, "paperFeed()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Custom shift report. The deferred logon runs first, then monitoring, then the locked driver
     * call with the port closed afterwards in disconnect mode.
     */
    @Override
    public void printCustomReport(IFPCustomShiftReportDef aReport) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printCustomReport, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("printCustomReport()");
                printer.printCustomReport(aReport);
                logEnd("printCustomReport()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printCustomReport()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printCustomReport()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * aIdxes is passed unchanged to the driver's daily report. A deferred logon is replayed before
     * it.
     */
    @Override
    public void printDailyReport(IFPTotalizer[] aIdxes) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printDailyReport, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("printDailyReport()");
                printer.printDailyReport(aIdxes);
                logEnd("printDailyReport()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printDailyReport()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printDailyReport()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Periodic report selected by a date range. The dates and type go to the driver unchanged.
     */
    @Override
    public void printPeriodicReport(IDateTime aStartDate, IDateTime aEndDate, FPPeriodicReportType aType) throws EFiscalPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            // The detail string calls toString on both dates and name on the type before the
            // section is taken. A null argument therefore ends the call with a
            // NullPointerException before any journal entry is written.
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printPeriodicReport, "StartDane: " + aStartDate.toString() + "\nEndDate: " + aEndDate.toString() + "\nType: " + aType.name());
        }
        try {
            criticalSectionWait();
            try {
                logStart("printPeriodicReport()");
                printer.printPeriodicReport(aStartDate, aEndDate, aType);
                logEnd("printPeriodicReport()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printPeriodicReport()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printPeriodicReport()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Item line inside an open receipt. There is no deferred logon and no port close, so it runs
     * under the logon and connection left by beginFiscalReceipt.
     */
    @Override
    public void printRecItem(IFPTransactionId aTransactionId, String aName, String aCodeName, IFPVatRate aVatRate, INumber aLC, INumber aQuantity, IFPDiscount aDiscount, String[] aComments, String aPluNumber, boolean isEnclosedDeposit) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            // The monitoring detail carries the item name, e.g. "Name: Milk" for aName "Milk".
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printRecItem, "Name: " + aName);
        }
        criticalSectionWait();
        try {
            logStart("printRecItem()");
            printer.printRecItem(aTransactionId, aName, aCodeName, aVatRate, aLC, aQuantity, aDiscount, aComments, aPluNumber, isEnclosedDeposit);
            logEnd("printRecItem()");
        } catch (EFiscalPrinterException e) {
            logException(e, "printRecItem()");
            throw e;
        } catch (Throwable e) {
            logException(e, "printRecItem()");
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Package line within a receipt, handled like printRecItem: monitoring records the name, the
     * driver call is locked, and the port is not closed.
     */
    @Override
    public void printRecPackage(IFPTransactionId aTransactionId, String aName, INumber aLC, INumber aQuantity, IFPDiscount aDiscount) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printRecPackage, "Name: " + aName);
        }
        criticalSectionWait();
        try {
            logStart("printRecPackage()");
            printer.printRecPackage(aTransactionId, aName, aLC, aQuantity, aDiscount);
            logEnd("printRecPackage()");
        } catch (EFiscalPrinterException e) {
            logException(e, "printRecPackage()");
            throw e;
        } catch (Throwable e) {
            logException(e, "printRecPackage()");
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Subtotal also leaves the connection open and replays no deferred logon.
     */
    @Override
    public void printSubTotal() throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printSubTotal, "");
        }
        criticalSectionWait();
        try {
            logStart("printSubTotal()");
            printer.printSubTotal();
            logEnd("printSubTotal()");
        } catch (EFiscalPrinterException e) {
            logException(e, "printSubTotal()");
            throw e;
        } catch (Throwable e) {
            logException(e, "printSubTotal()");
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Cash total printout. Unlike the receipt-line calls it closes the port in disconnect mode,
     * and it does not call checkLoginChange.
     */
    @Override
    public void printTotalCash() throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printTotalCash, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("printTotalCash()");
                printer.printTotalCash();
                logEnd("printTotalCash()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printTotalCash()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printTotalCash()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Not locked. A failure while registering the listener is logged with a "<-!" line but no
     * matching "->" line, and it is not reported to the caller.
     */
    @Override
    public void setFiscalPrinterErrorMessageListener(IFiscalPrinterErrorMessageListener aListener) {
        try {
            printer.setFiscalPrinterErrorMessageListener(aListener);
        } catch (Throwable e) {
            logException(e, "setFiscalPrinterErrorMessageListener()");
        }
    }

    /**
     * Storno of an item line, handled like printRecItem: the item name goes into monitoring and
     * the port is left open.
     */
    @Override
    public void stornoRecItem(IFPTransactionId aTransactionId, String aName, String aCodeName, IFPVatRate aVatRate, INumber aLC, INumber aQuantity, IFPDiscount aDiscount) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.stornoRecItem, "Name: " + aName);
        }
        criticalSectionWait();
        try {
            logStart("stornoRecItem()");
            printer.stornoRecItem(aTransactionId, aName, aCodeName, aVatRate, aLC, aQuantity, aDiscount);
            logEnd("stornoRecItem()");
        } catch (EFiscalPrinterException e) {
            logException(e, "stornoRecItem()");
            throw e;
        } catch (Throwable e) {
            logException(e, "stornoRecItem()");
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Storno of a package line, with the same shape as stornoRecItem.
     */
    @Override
    public void stornoRecPackage(IFPTransactionId aTransactionId, String aName, INumber aLC, INumber aQuantity) throws EFiscalPrinterException {
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.stornoRecPackage, "Name: " + aName);
        }
        criticalSectionWait();
        try {
            logStart("stornoRecPackage()");
            printer.stornoRecPackage(aTransactionId, aName, aLC, aQuantity);
            logEnd("stornoRecPackage()");
        } catch (EFiscalPrinterException e) {
            logException(e, "stornoRecPackage()");
            throw e;
        } catch (Throwable e) {
            logException(e, "stornoRecPackage()");
            throw new EFiscalPrinterException(e.getMessage());
        } finally {
            criticalSectionLeave();
        }
    }

    /**
     * Foreign throwables are converted into ECardPaymentPrinterException here, matching the
     * method's declared exception rather than EFiscalPrinterException.
     */
    @Override
    public void freePrinter(boolean aIsCardPayment, boolean aScanner, String aCommonData) throws ECardPaymentPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("freePrinter()");
                printer.freePrinter(aIsCardPayment, aScanner, aCommonData);
                logEnd("freePrinter()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "freePrinter()");
                throw e;
            } catch (Throwable e) {
                logException(e, "freePrinter()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }

    }

    /**
     * The card-payment printouts printRTAP through printRTD call checkLoginChange first. They send
     * no monitoring event and wrap foreign throwables in ECardPaymentPrinterException.
     */
    @Override
    public void printRTAP(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printRTAP()");
                printer.printRTAP(aData, aCopy);
                logEnd("printRTAP()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTAP()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTAP()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Same shape as printRTAP; only the driver method and the journal name differ.
     */
    @Override
    public void printRTAS(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printRTAS()");
                printer.printRTAS(aData, aCopy);
                logEnd("printRTAS()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTAS()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTAS()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    @Override
    public void printRTAN(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printRTAN()");
                printer.printRTAN(aData, aCopy);
                logEnd("printRTAN()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTAN()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTAN()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Same shape as printRTAP, with its own journal name.
     */
    @Override
    public void printRTC(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printRTC()");
                printer.printRTC(aData, aCopy);
                logEnd("printRTC()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTC()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTC()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    @Override
    public void printRTD(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printRTD()");
                printer.printRTD(aData, aCopy);
                logEnd("printRTD()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTD()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTD()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Unlike the other RT printouts, printRTE does not call checkLoginChange, so no deferred logon
     * is sent before it.
     */
    @Override
    public void printRTE(ICardPaymentPrinter.IEFTPrintableData aData, boolean aCopy) throws ECardPaymentPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("printRTE()");
                printer.printRTE(aData, aCopy);
                logEnd("printRTE()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printRTE()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printRTE()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Bill printout. The deferred logon and monitoring run first, and foreign throwables are
     * wrapped in EPrepaidPrinterException.
     */
    @Override
    public void printBill(IBillPrintableData aData, boolean aCopy) throws EPrepaidPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printBill, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("printBill()");
                printer.printBill(aData, aCopy);
                logEnd("printBill()");
            } catch (EPrepaidPrinterException e) {
                logException(e, "printBill()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printBill()");
                throw new EPrepaidPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Prepaid printout, with the same deferred logon, locking and EPrepaidPrinterException
     * conversion as printBill.
     */
    @Override
    public void printPrepaid(IPrepaidPrintableData aData, boolean aCopy) throws EPrepaidPrinterException {
        checkLoginChange();
        if (!(printer instanceof TSpoofFiscalPrinter)) {
            TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.undef, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printPrepaid, "");
        }
        try {
            criticalSectionWait();
            try {
                logStart("printPrepaid()");
                printer.printPrepaid(aData, aCopy);
                logEnd("printPrepaid()");
            } catch (EPrepaidPrinterException e) {
                logException(e, "printPrepaid()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printPrepaid()");
                throw new EPrepaidPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Here the monitoring event is sent inside the section, after criticalSectionWait, rather than
     * before it as in most commands.
     */
    @Override
    public void printCashStatusReport(IFPCustomShiftReportDef aReport) throws EFiscalPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                if (!(printer instanceof TSpoofFiscalPrinter)) {
                    TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printTotalCash, "");
                }
                logStart("printCashStatusReport()");
                printer.printCashStatusReport(aReport);
                logEnd("printCashStatusReport()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printCashStatusReport()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printCashStatusReport()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Opens an invoice and returns the driver's transaction id for vatInvoicePrintItem and
     * vatInvoiceEnd. None of the invoice calls sends a monitoring event.
     */
    @Override
    public IFPTransactionId vatInvoiceBegin(IFPOperator aLoggedOperator, String aOperatorIdentLabel, String aCardCode, IShopInfo aShopInfo, String aShopExtraTax, String aShopCity, IDateTime aDate, String aBuyerStreetName, String aBuyerStreetNumber, String aBuyerCityName, String aBuyerNip, String aBuyerFullName, String aBuyerCompanyName) throws EFiscalPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("vatInvoiceBegin()");
                IFPTransactionId result = printer.vatInvoiceBegin(aLoggedOperator, aOperatorIdentLabel, aCardCode, aShopInfo, aShopExtraTax, aShopCity, aDate, aBuyerStreetName, aBuyerStreetNumber, aBuyerCityName, aBuyerNip, aBuyerFullName, aBuyerCompanyName);
                logEnd("vatInvoiceBegin()");
                // The id is returned before finally runs, so the release and any port close still
                // happen after the result is computed.
                return result;
            } catch (EFiscalPrinterException e) {
                logException(e, "vatInvoiceBegin()");
                throw e;
            } catch (Throwable e) {
                logException(e, "vatInvoiceBegin()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Invoice item lines, unlike receipt item lines, call checkLoginChange and close the port
     * after each line in disconnect mode.
     */
    @Override
    public void vatInvoicePrintItem(IFPTransactionId aTransactionId, String aName, String aCodeName, IFPVatRate aVatRate, INumber aLC, INumber aQuantity, IFPDiscount aDiscount, String[] aComments, String aUnitName) throws EFiscalPrinterException {

        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("vatInvoicePrintItem()");
                printer.vatInvoicePrintItem(aTransactionId, aName, aCodeName, aVatRate, aLC, aQuantity, aDiscount, aComments, aUnitName);
                logEnd("vatInvoicePrintItem()");
            } catch (EFiscalPrinterException e) {
                logException(e, "vatInvoicePrintItem()");
                throw e;
            } catch (Throwable e) {
                logException(e, "vatInvoicePrintItem()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }

    }

    /**
     * Closes the invoice started by vatInvoiceBegin. Its arguments mirror endFiscalReceipt, but no
     * ReceiptId detail is built from aInfos.
     */
    @Override
    public void vatInvoiceEnd(IFPTransactionId aTransactionId, INumber aAH, IFPDiscount aDiscount, IFPPayment[] aPayments, IFPTransactionExtInfo[] aInfos) throws EFiscalPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("vatInvoiceEnd()");
                printer.vatInvoiceEnd(aTransactionId, aAH, aDiscount, aPayments, aInfos);
                logEnd("vatInvoiceEnd()");
            } catch (EFiscalPrinterException e) {
                logException(e, "vatInvoiceEnd()");
                throw e;
            } catch (Throwable e) {
                logException(e, "vatInvoiceEnd()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Single-call invoice built from aInvoiceData. The return-registration flag is passed through
     * unchanged.
     */
    @Override
    public void vatInvoice(IInvoiceData aInvoiceData, IFPPayment[] aPayments, boolean aAdditionalReturnRegistrationNeeded) throws EFiscalPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("vatInvoice()");
                printer.vatInvoice(aInvoiceData, aPayments, aAdditionalReturnRegistrationNeeded);
                logEnd("vatInvoice()");
            } catch (EFiscalPrinterException e) {
                logException(e, "vatInvoice()");
                throw e;
            } catch (Throwable e) {
                logException(e, "vatInvoice()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Unlocked capability pass-through.
     */
    @Override
    public boolean isVatInvoiceSupported() {
        return printer.isVatInvoiceSupported();
    }

    /**
     * Item information printout. It runs the deferred logon, locking and journaling, but sends no
     * monitoring event.
     */
    @Override
    public void infoPrintItems(IShopInfo aShopInfo, IItemInfoPrinter.IItemPrintInfo[] aItemsInfo) throws EFiscalPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("infoPrintItems()");
                printer.infoPrintItems(aShopInfo, aItemsInfo);
                logEnd("infoPrintItems()");
            } catch (EFiscalPrinterException e) {
                logException(e, "infoPrintItems()");
                throw e;
            } catch (Throwable e) {
                logException(e, "infoPrintItems()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Item discounts. The monitoring event is sent inside the section, and no deferred logon
     * precedes it.
     */
    @Override
    public void printAddItemDiscount(IFPTransactionId aTransactionId, IFPItemDiscount[] aItemDiscounts, boolean aNextItemsDiscEnabled, boolean aNextItemsDiscValue) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                if (!(printer instanceof TSpoofFiscalPrinter)) {
                    TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.FiscalEventLogger, TFiscalPrinterFactory.TMonFiscalPrinterOperationTypes.printAddItemDiscount, "");
                }
                logStart("printAddItemDiscount()");
                printer.printAddItemDiscount(aTransactionId, aItemDiscounts, aNextItemsDiscEnabled, aNextItemsDiscValue);
                logEnd("printAddItemDiscount()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printAddItemDiscount()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printAddItemDiscount()");
                throw new EFiscalPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Only ECouponsException is caught and logged. Any other throwable leaves unconverted and
     * without a journal exit line, though finally still releases the section. isFirst is a String
     * passed through as given.
     */
    @Override
    public void printCoupon(ICouponsPmtCoupon aCoupon, String isFirst) throws ECouponsException {

        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printCoupon()");
                printer.printCoupon(aCoupon, isFirst);
                logEnd("printCoupon()");
            } catch (ECouponsException e) {
                logException(e, "printCoupon()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    @Override
    public boolean isCouponPrinterAvailable() {
        // This query takes the critical section, so in disconnect mode the port is closed only
        // after the section has been held by this thread.
        try {
            criticalSectionWait();
            logStart("isCouponPrinterAvailable()");
            // There is no catch, so a driver exception propagates with no "<-!" journal line.
            boolean result = printer.isCouponPrinterAvailable();
            logEnd("isCouponPrinterAvailable()");
            return result;
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Returns the driver's verdict for the name and VAT rate. Only EFiscalPrinterException is
     * logged, and other throwables pass through without a journal line.
     */
    @Override
    public boolean checkRecItem(String aName, IFPVatRate aVatRate) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("checkRecItem()");
                boolean result = printer.checkRecItem(aName, aVatRate);
                logEnd("checkRecItem()");
                return result;
            } catch (EFiscalPrinterException e) {
                logException(e, "checkRecItem()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Kitchen document printout. Only EKitchenDocException is logged and rethrown, with no
     * deferred logon or monitoring.
     */
    @Override
    public void printKitchenDoc(IDocDisplay aDocDisplay) throws EKitchenDocException {
        try {
            criticalSectionWait();
            try {
                logStart("printKitchenDoc()");
                printer.printKitchenDoc(aDocDisplay);
                logEnd("printKitchenDoc()");
            } catch (EKitchenDocException e) {
                logException(e, "printKitchenDoc()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Card payment daily report. It runs the deferred logon first, with a full catch that converts
     * foreign throwables to ECardPaymentPrinterException.
     */
    @Override
    public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData aDailyRepRepData, ICardPaymentPrinter.REPORT_MODE aRepType) throws ECardPaymentPrinterException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printCardPaymentDailyReport()");
                printer.printCardPaymentDailyReport(aDailyRepRepData, aRepType);
                logEnd("printCardPaymentDailyReport()");
            } catch (ECardPaymentPrinterException e) {
                logException(e, "printCardPaymentDailyReport()");
                throw e;
            } catch (Throwable e) {
                logException(e, "printCardPaymentDailyReport()");
                throw new ECardPaymentPrinterException(e.getMessage());
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Transport order printout. Only ETransportOrderException is logged, and other throwables
     * leave unlogged after the section is released.
     */
    @Override
    public void printTransportOrder(IPropertyCustomerDef aPustomer, String aDocNumber) throws ETransportOrderException {
        try {
            criticalSectionWait();
            try {
                logStart("printTransportOrder()");
                printer.printTransportOrder(aPustomer, aDocNumber);
                logEnd("printTransportOrder()");
            } catch (ETransportOrderException e) {
                logException(e, "printTransportOrder()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Preliminary bill. Like the methods below it through printOrderNumber, it catches only its
     * declared exception, sends no monitoring event and replays no deferred logon.
     */
    @Override
    public void printPreliminaryBill(IFPPreliminaryBill aData) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("printPreliminaryBill()");
                printer.printPreliminaryBill(aData);
                logEnd("printPreliminaryBill()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printPreliminaryBill()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * aFrom and aTo are forwarded unchanged, and no range check happens here.
     */
    @Override
    public void printPeriodicReportByNumbers(int aFrom, int aTo, FPPeriodicReportType aType) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("printPeriodicReportByNumbers()");
                printer.printPeriodicReportByNumbers(aFrom, aTo, aType);
                logEnd("printPeriodicReportByNumbers()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printPeriodicReportByNumbers()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * aRates is passed to the driver as given, under the section.
     */
    @Override
    public void sendVatRates(IFPVatRate[] aRates) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("sendVatRates()");
                printer.sendVatRates(aRates);
                logEnd("sendVatRates()");
            } catch (EFiscalPrinterException e) {
                logException(e, "sendVatRates()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * Cashier shift report, printed without a preceding deferred logon.
     */
    @Override
    public void printCashierReport(IFPCashierShiftReportDef aCashierReport) throws EFiscalPrinterException {
        try {
            criticalSectionWait();
            try {
                logStart("printCashierReport()");
                printer.printCashierReport(aCashierReport);
                logEnd("printCashierReport()");
            } catch (EFiscalPrinterException e) {
                logException(e, "printCashierReport()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

    /**
     * aOrderNumber, aHeader and aFooter are forwarded unchanged. Only EOrderNumberException is
     * logged.
     */
    @Override
    public void printOrderNumber(int aOrderNumber, String aHeader, String aFooter) throws EOrderNumberException {
        try {
            criticalSectionWait();
            try {
                logStart("printOrderNumber()");
                printer.printOrderNumber(aOrderNumber, aHeader, aFooter);
                logEnd("printOrderNumber()");
            } catch (EOrderNumberException e) {
                logException(e, "printOrderNumber()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }

    }

    /**
     * Confirmation printout. It replays the deferred logon first and catches only
     * EConfirmationException.
     */
    @Override
    public void printConfirmation(IConfirmationAddNewCardPrintData aConfData) throws EConfirmationException {
        checkLoginChange();
        try {
            criticalSectionWait();
            try {
                logStart("printConfirmation()");
                printer.printConfirmation(aConfData);
                logEnd("printConfirmation()");
            } catch (EConfirmationException e) {
                logException(e, "printConfirmation()");
                throw e;
            }
        } finally {
            criticalSectionLeave();
            if (locDisconnectEveryCmd) {
                closePort();
            }
        }
    }

}
