/*
 * Turns cashier receipt events into one-line JSON snapshots of the whole receipt and queues them
 * on a message thread for delivery. Each receipt callback passes a status word to
 * encodeAndSendReceiptToJSON, which reads the receipt's totals, customer and items and hands the
 * text to sendText. Shift callbacks only track the current cashier login, and notifyMessage only
 * stores a message that the next snapshot carries and then drops. The shift and message callbacks
 * must come before the receipt event that should carry their values. Subclasses receive the queued
 * text as the message-thread listener and supply closeConnection.
 */
package pl.com.galnolix.cashierevents;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.stela.tools.TMessageThread;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;

public abstract class AEventListenerFullData implements ICashierEventListener, TMessageThread.IMessageThreadListener<String> {

    /**
     * Journal tagged "CET" and wrapped around the given one; here it only records failures to
     * queue text.
     */
    protected IEventJournal locLog = null;
    protected String locSerialNo = "";
    /**
     * Holds the login from the last shift open, reopen or service open, and goes back to empty on
     * close or suspend; it is sent as "kasjer" in every snapshot.
     */
    protected String locCashierLogin = "";
    /**
     * Holds the last notifyMessage text until the next snapshot is built; the snapshot clears it
     * even when it does not send it.
     */
    protected String locMessage = "";

    /**
     * Splits event handling from delivery: callbacks only add text here, and the registered
     * listener gets it from the thread.
     */
    protected final TMessageThread<String> mthrd = new TMessageThread<>(300);
    /**
     * Defaults to false; when false, snapshots leave out "komunikat", but the stored message is
     * still cleared after each one.
     */
    protected final boolean cfgSendMessages;
    protected final TTools.PlCharSet cfgCharSet;
    
    /**
     * Package-private, so only classes in this package can build it; CharSet defaults to "ASCII"
     * and SendMessages to false.
     */
    AEventListenerFullData(ISIngleSectionConfigParams params, String locSerialNo, IEventJournal eventLog) throws ECashierEventsException {
        this.locSerialNo = locSerialNo;
        locLog = EventJournalFactory.createTypeDependentEventJournal("CET", eventLog);
        cfgCharSet = TTools.getCharSet(params.readParamAsStringWithDefault("CharSet", "ASCII"));
        cfgSendMessages = params.readParamAsBooleanWithDefault("SendMessages", false);
	// Registered after every final field is set, so the thread never sees a half-built listener.
	mthrd.addListener(this);
    }

    /**
     * Builds one snapshot per event: "status" is the given eventId, totals use the "0.00" format
     * and item quantities use "0.000" (a quantity of 1.5 becomes "1.500"); "klient" and the
     * customer card are added only when getCustomer is not null.
     */
    private void encodeAndSendReceiptToJSON(String eventId, ICashierEventsReceipt eventsReceipt) {
        try {
            JSONObject json = new JSONObject();

            json.put("pos", locSerialNo);
            json.put("kasjer", locCashierLogin);

            json.put("idtransakcji", eventsReceipt.getReceiptId());

            JSONObject klient = new JSONObject();
            ICustomer customer = eventsReceipt.getCustomer();
            if (customer != null) {
                klient.put("nazwa", customer.getName());
                klient.put("karta", eventsReceipt.getCustomerCard());
                json.put("klient", klient);
            }

            json.put("status", eventId);
            json.put("wartoscporabacie", eventsReceipt.getTotalBrutto().toStringFormatted("0.00"));
            json.put("wartoscrabatu", eventsReceipt.getTotalValueDiscounted().toStringFormatted("0.00"));

            // Asks for items with forcePackage false, and the array length fills "ilosclinii"; an
            // empty receipt gives 0 and an empty "linie" array.
            ICashierEventsReceiptItem[] itms = eventsReceipt.getItems(false);

            json.put("ilosclinii", itms.length);

            JSONObject jitem = null;
            JSONArray linie = new JSONArray();
            for (int i = 0; i < itms.length; i++) {
                jitem = new JSONObject();

                jitem.put("towarid", itms[i].getProductExternalId());
                jitem.put("kodtowaru", itms[i].getBarcode());
                jitem.put("nazwatowaru", itms[i].getName());
                
                // Unit and product group are dereferenced directly, so a null from either ends the
                // snapshot in the catch block and nothing is queued.
                jitem.put("jmid", itms[i].getUnitName().getExternalId());
                jitem.put("jmnazwa", itms[i].getUnitName().getName());
                
                jitem.put("asid", itms[i].getProductGroup().getExternalId());
                jitem.put("asnazwa", itms[i].getProductGroup().getName());

                jitem.put("ilosc", itms[i].getQuantity().toStringFormatted("0.000"));
                jitem.put("cena", itms[i].getPrice().toStringFormatted("0.00"));
                // Unlike price and quantity, the line value is stored as the INumber itself,
                // without a format string.
                jitem.put("wartosc", itms[i].getValue());
                // Putting at index i keeps the lines in the order getItems returned them.
                linie.put(i, jitem);
            }
            json.put("linie", linie);

            if (cfgSendMessages) {
                // The message is converted from UTF8 to WINDOWS here, whatever CharSet is
                // configured.
                json.put("komunikat", TTools.convertPl(locMessage, TTools.PlCharSet.UTF8, TTools.PlCharSet.WINDOWS));
            }

            // org.json's toString emits no line breaks, so the added "\n" makes each snapshot
            // exactly one line.
            sendText(json.toString() + "\n");

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.toString());
            
        } finally {
            // Runs on success and failure alike, so a stored message is never attached to a second
            // event.
            locMessage = "";
        }
    }
    
    @Override
    public void dispose() {
        // Stops the message thread before the subclass closes its connection.
        mthrd.dispose();
        closeConnection();
    }

    /**
     * Only queues the text; a failure is logged as SEVERE and not thrown, so the event callbacks
     * do not fail because of delivery.
     */
    protected void sendText(String text) {
        try {
            mthrd.addMessage(text);

        } catch (Exception ex) {
            locLog.logEvent(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Cash drawer, cash in/out, daily report, invoice and refund events produce no output.
     */
    @Override
    public void notifyCashDrawerOpen(String info)  {
        // intentionally left blank        
    }
    
    @Override
    public void notifyCashIn(String info, ICurrencyPayment[] payments) {
        // intentionally left blank
    }
    
    @Override
    public void notifyCashOut(String info, ICurrencyPayment[] payments) {
        // intentionally left blank
    }
    
    @Override
    public void notifyDailyReport(String info)  {
        // intentionally left blank        
    }
    
    @Override
    public void notifyReceiptAccepted(String info, INumber endValue, INumber changeValue, int quantity, String receiptId, ICashierEventsReceipt eventsReceipt) {
        // The status words show which event triggered a snapshot; several events share "zmiana"
        // and "rabat", so the receiver cannot tell those events apart.
        encodeAndSendReceiptToJSON("zakonczenie", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptInitialize(ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("inicjacja", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptAddProduct(int quantity, String receiptId, String creationTime, String info, INumber noReceiptIds, INumber completed, INumber count, INumber total, IVatRate vatRate, boolean discountPercent, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("nowytowar", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptCanceled(String cashierId, INumber totalGross, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("anulowanie", eventsReceipt);
    }

    @Override
    public void notifyReceiptChange(ICashierEventsReceipt eventsReceipt) {
        // In loyalty mode, plain receipt changes and product changes send nothing, but
        // package-return changes below still send.
        if (!eventsReceipt.isInLoyaltyMode()) {
            encodeAndSendReceiptToJSON("zmiana", eventsReceipt);
        }
    }
    
    @Override
    public void notifyReceiptChangePackageReturn(int quantity, String info, String customerClass, String creationTime, INumber noReceiptIds, INumber completed, INumber count, INumber total, IVatRate vatRate, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("zmiana", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptChangeProduct(int quantity, String info, String customerClass, String creationTime, INumber noReceiptIds, INumber completed, INumber count, INumber total, IVatRate vatRate, boolean discountPercent, ICashierEventsReceipt eventsReceipt) {
        if (!eventsReceipt.isInLoyaltyMode()) {
            encodeAndSendReceiptToJSON("zmiana", eventsReceipt);
        }
    }
    
    @Override
    public void notifyReceiptCustomerCard(String cashierId, String cardNumber, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("kartaklienta", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptInvoice(String cashierId, int invoiceNumber, String invoiceSymbol, INumber totalGross) {
        // intentionally left blank        
    }
    
    @Override
    public void notifyReceiptPackageReturn(int itemNumber, String cashierId, String gtin, String symbol, INumber qty, INumber discountedPriceWithVat, INumber totalGross, INumber discount, IVatRate vatRate, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("zwrotopakowania", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptPercentDiscount(String cashierId, INumber discountPct, INumber totalGross, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("rabat", eventsReceipt);
    }

    @Override
    public void notifyReceiptRefund(String cashierId, int refundNumber, String refundSymbol, INumber totalGross) {
        // intentionally left blank        
    }

    @Override
    public void notifyReceiptStornoItem(int itemNumber, String cashierId, String symbol, String gtin, INumber qty, INumber discountedPriceWithVat, INumber totalGross, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("stornopozycji", eventsReceipt);
    }
    
    @Override
    public void notifyReceiptValueDiscount(String cashierId, INumber discountValue, INumber totalGross, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("rabat", eventsReceipt);
    }
    
    @Override
    public void notifyServiceShiftClose(String cashierLogin, String terminalNumber)  {
        // After a close or suspend, snapshots report an empty "kasjer" until the next open or
        // reopen.
        locCashierLogin = "";
    }

    @Override
    public void notifyServiceShiftOpen(String cashierLogin, String terminalNumber)  {
        locCashierLogin = cashierLogin;
    }

    @Override
    public void notifyShiftClose(String cashierLogin, String terminalNumber)  {
        locCashierLogin = "";
    }

    @Override
    public void notifyShiftOpen(String cashierLogin, String terminalNumber)  {
        locCashierLogin = cashierLogin;
    }

    @Override
    public void notifyShiftReopen(String cashierLogin, String terminalNumber)  {
        locCashierLogin = cashierLogin;
    }

    @Override
    public void notifyShiftSuspended(String cashierLogin, String terminalNumber)  {
        locCashierLogin = "";
    }
    
    @Override
    public void notifyMessage(String info)  {
        // Only stores the text; it goes out with the next receipt snapshot, and only if
        // SendMessages is set.
        locMessage = info;
    }    
    
    @Override
    public void notifyReceiptFreeze(ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("parkowanie", eventsReceipt);
    }    
   
    @Override
    public void notifyReceiptRestore(ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("podniesienie", eventsReceipt);
    }    

    @Override
    public void notifyReceiptItemPercentDiscount(String info, INumber endValue, INumber count, boolean itemState, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("rabat", eventsReceipt);
    }    
    
    @Override
    public void notifyReceiptItemValueDiscount(String info, INumber endValue, INumber count, boolean itemState, ICashierEventsReceipt eventsReceipt) {
        encodeAndSendReceiptToJSON("rabat", eventsReceipt);
    }    
    
    @Override
    public void notifyChangePriceLevel(String info, ICashierEventsReceipt receipt) {
        // This status contains spaces, unlike the other status words.
        encodeAndSendReceiptToJSON("zmiana poziomu cen", receipt);
    }    
    
    /**
     * Called by dispose after the message thread has been disposed.
     */
    protected abstract void closeConnection();
}
