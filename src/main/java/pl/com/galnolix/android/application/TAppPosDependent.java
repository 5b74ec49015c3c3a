/*
 * Runs the shared start-up, session state and data synchronisation for a point-of-sale (POS)
 * biller application built on a local database and a remote JDBC database. `initialize(Activity)`
 * shows a blocking spinner and runs the start-up steps on a worker thread: serial check, backup
 * set-up, database connection, and matching the configured POS number against the database before
 * the subclass hook runs. After start-up, the `db`, `posId`, `operator` and `receipt` fields hold
 * the session state used by the receipt methods. The sync entry points each show a progress dialog
 * and hand the work to a worker thread. One worker rebuilds or refreshes dictionaries and products
 * from the remote database. Another exchanges frozen receipts in both directions, guided by two
 * timestamps stored as config values in the local database.
 */
package pl.com.galnolix.android.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.android.dataexchange.TDataExchangeProperties;
import pl.com.galnolix.android.dataexchange.TDataImportTimes;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.IDatabase.EItemsFields;
import pl.com.galnolix.android.db.IDatabase.ETable;
import pl.com.galnolix.android.db.IDatabaseBuffer;
import pl.com.galnolix.android.db.TBillerReceiptFilter;
import pl.com.galnolix.android.db.TDatabasePcPosJdbc;
import pl.com.galnolix.android.db.TDatabasePcPosSQLite;
import pl.com.galnolix.android.db.TPos;
import pl.com.galnolix.android.db.TPosList;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeader;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.filters.TCommonFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorList;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TOperatorProfileList;
import pl.com.galnolix.android.db.product.TProductGroup;
import pl.com.galnolix.android.db.product.TProductGroupList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.android.progress.TUiBlockingProgressListener;
import pl.com.galnolix.android.tools.IRefreshListener;
import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Subclasses supply the SQLite open helper for local mode and a final start-up step, which runs
 * only after the database is connected and the POS number is verified.
 */
public abstract class TAppPosDependent extends TApp {

    /**
     * The cast throws ClassCastException if the singleton held by `TApp` is not a subclass of this
     * class.
     */
    public static TAppPosDependent getAppInstance() {
        return (TAppPosDependent) TApp.getInstance();
    }

    /**
     * The login modes are read from preference text; each mode also has a numeric code, and
     * `getByCode` maps that code back to the same text.
     */
    public enum ELoginMode {
        List(0)
        , LoginAlpha(1)
        , LoginDigit(2)
        , LoginCardCode(3)
        ;

        private final int value;
        ELoginMode(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Any text that matches no case keeps the `LoginAlpha` default, so "xyz" gives
         * `LoginAlpha`. A null text makes the String switch throw NullPointerException.
         */
        public static ELoginMode createEnum(String text) {
            ELoginMode result = LoginAlpha;
            switch (text) {
                case "list": {
                    result = List;
                    break;
                }
                case "login_alpha": {
                    result = LoginAlpha;
                    break;
                }
                case "login_digit": {
                    result = LoginDigit;
                    break;
                }
                case "login_cardCode": {
                    result = LoginCardCode;
                    break;
                }
            }
            return result;
        }

        /**
         * The map mirrors the strings in `createEnum`, so `getByCode(2)` gives "login_digit",
         * which `createEnum` turns back into `LoginDigit`. A code outside 0..3 returns null.
         */
        static Map<Integer, String> map = new HashMap<>();
        static {
            map.put(0, "list");
            map.put(1, "login_alpha");
            map.put(2, "login_digit");
            map.put(3, "login_cardCode");
        }
        public static String getByCode(int code){
            return map.get(code);
        }
    }

    public enum EItemsViewType {
        List(0), Grid(1);

        private final int value;
        EItemsViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown text falls back to `List`, the same value as the preference default used in
         * `getItemsViewType`.
         */
        public static EItemsViewType createEnum(String text) {
            EItemsViewType result = List;
            switch (text) {
                case "list": {
                    result = List;
                    break;
                }
                case "grid": {
                    result = Grid;
                    break;
                }
            }
            return result;
        }

        /**
         * Maps code 0 or 1 to the preference text that `createEnum` accepts; any other code
         * returns null.
         */
        static Map<Integer, String> map = new HashMap<>();
        static {
            map.put(0, "list");
            map.put(1, "grid");
        }
        public static String getByCode(int code){
            return map.get(code);
        }
    }

    /**
     * `initializeDb` builds an SQLite database for `Local` and a JDBC database for `PCGastronom`.
     */
    public enum EDbMode { Local, PCGastronom };

    public TAppPosDependent() {
        super();
    }

    /**
     * Both flags are written by the start-up thread and read from other threads.
     * `isInitializationFinished` becomes true after success and after failure alike, so callers
     * need `isInitialized` to tell the two apart.
     */
    protected volatile boolean isInitialized;
    protected volatile boolean isInitializationFinished;

    /**
     * Nothing in this class assigns this field; it stays `Local` unless a subclass changes it.
     */
    protected EDbMode cfgDbMode = EDbMode.Local;

    /**
     * Null until `initializeDb` runs; every receipt and sync method dereferences it.
     */
    protected IDatabase db = null;
    /**
     * The one receipt currently open in the session; null means none, which `receiptGet` and
     * `receiptCreateEmpty` check.
     */
    protected TBillerReceipt receipt = null;
    /**
     * `posId` is the database id and `posNo` the POS number, both copied from the matching `TPos`
     * during start-up. The defaults of 1 hold only until then.
     */
    protected int posId = 1;
    protected int posNo = 1;
    protected TOperator operator = null;

    /**
     * Monitor for `syncFrozenReceiptsWorker`, so within this object only one frozen-receipt sync
     * runs at a time.
     */
    private String locker = "";

    @Override
    public void initialize(Activity activity) {
        // The spinner cannot be cancelled and the progress listener releases it when done. The
        // heavy work runs on a new thread so the calling UI thread is not blocked.
        if (!isInitialized) {
            final TProgressDialog dlg = new TProgressDialog(activity);
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.show();
            final ProgressListener progressListener = new TUiBlockingProgressListener(dlg, activity);
            // Wykonywanie inicjalizacji w osobnym wątku
            new Thread(new TRunnableInitialize(activity, progressListener)).start();
        }
    }

    /**
     * Catches every Throwable from start-up, including errors, so the progress dialog is always
     * released and the finished flag is always set.
     */
    private class TRunnableInitialize implements Runnable {
        private final Activity activity;
        private final ProgressListener progressListener;

        private TRunnableInitialize(Activity activity, ProgressListener progressListener) {
            this.activity = activity;
            this.progressListener = progressListener;
        }

        @Override
        public void run() {
            try {
                initialize(progressListener, activity);
                isInitialized = true;
            }
            catch (Throwable e) {
                isInitialized = false;
                // On failure the error is shown for the activity and `isInitialized` stays false,
                // so a later `initialize(Activity)` call tries the whole sequence again.
                getAlertUI().showErrorMessage(activity, R.string.app_cannotRunProgram, e);
            }
            // Set after `isInitialized`, so a reader that sees "finished" also sees the final
            // success value.
            isInitializationFinished = true;
            progressListener.release();
        }
    }

    /**
     * The steps run in a fixed order: serial check, backup, database connection, POS list check,
     * then the subclass hook. An exception at any step stops the later steps and reaches
     * `TRunnableInitialize`.
     */
    private void initialize(ProgressListener progressListener, Activity activity) throws Exception {
        SharedPreferences prefs = getSharedPreferences();

        progressListener.setOperationStageDescription(getString(R.string.app_verifySerialisation));
        initAndCheckSerialisation(activity, getAppName(), getAppSerialName());

        String serialNo = getSerialNo();
        // For the "DEMO" serial, `initBackup` receives null instead of a serial number.
        if (serialNo.equals("DEMO"))
            serialNo = null;    // ustawienie serialNo na wartosc null dla wersji demo
        initBackup(activity, getAppName(), serialNo);

        progressListener.setOperationStageDescription(getString(R.string.app_connectingDb));
        initializeDb(prefs, progressListener, activity);

        TPosList posList;
        try {
            posList = db.getPosList();
        } catch (EDatabaseException e) {
            // A database failure while reading the POS list is wrapped with a POS-specific message
            // and keeps the original exception as its cause.
            throw new Exception(getString(R.string.app_badPosNo4), e);
        }
        // The POS number comes from preferences, where a missing or unreadable value gives 0.
        int checkPosNo = getPosNo();

        // Identyfikator kasy musi odpowiadać jednemu
        // z istniejących w bazie
        posId = -1;
        StringBuilder sb = new StringBuilder();
        // The loop stops at the first POS whose number matches. The list of available numbers is
        // complete only when nothing matches, which is the only case that uses it. For example,
        // with configured 5 and POS numbers 1 and 2, `sb` becomes "1, 2" and `posId` stays -1.
        for(int i = 0; i < posList.getCount(); ++i) {
            TPos pos = posList.get(i);
            if (pos.getPosNo() == checkPosNo) {
                // Sprawdzenie się udało
                posId = pos.getId();
                posNo = pos.getPosNo();
                break;
            }
            // Utworzenie listy dostępnych numerów kas
            sb.append(String.valueOf(pos.getPosNo()));
            if (i < posList.getCount() - 1) {
                sb.append(", ");
            }
        }
        // Still -1 means no POS number matched, so start-up fails with a message naming the
        // configured number and the available ones.
        if (posId == -1) {
            // Numer kasy nie jest poprawny
            String message = String.format(
                "%s %d. %s %s. %s",
                getString(R.string.app_badPosNo1),
                checkPosNo,
                getString(R.string.app_badPosNo2),
                sb.toString(),
                getString(R.string.app_badPosNo3)
            );
            throw new Exception(message);
        }
        initializeAbstract(progressListener, activity);
    }

    /**
     * Picks the database class from `getCfgDbMode()` and connects it. `db` is assigned before
     * `connect()`, so a failed connect still leaves the object in the field for `dispose()`.
     */
    private void initializeDb(SharedPreferences preferences, ProgressListener progressListener, Context context) throws Exception {
        switch (getCfgDbMode()) {
            case Local:
                db = new TDatabasePcPosSQLite(getOpenHelper(context, progressListener), getEventJournal());
                break;
            case PCGastronom:
                db = new TDatabasePcPosJdbc(preferences, getEventJournal());
                break;
            default:
                throw new Exception(context.getString(R.string.app_dbTypeNotSupported));
        }
        // uruchomienie połączenia z bazą danych
        db.connect();
    }

    /**
     * Called only in `Local` mode. It receives the progress listener so the helper can report
     * progress while opening the database.
     */
    protected abstract SQLiteOpenHelper getOpenHelper(Context context, ProgressListener progressListener);

    /**
     * Runs on the start-up worker thread, with `db`, `posId` and `posNo` already set.
     */
    protected abstract void initializeAbstract(ProgressListener progressListener, Activity activity);

    /**
     * Resetting both flags lets a later `initialize(Activity)` run start-up again. The `db` field
     * keeps pointing at the disposed object until `initializeDb` replaces it.
     */
    @Override
    public void dispose() {
        isInitialized = false;
        isInitializationFinished = false;
        if (db != null)
            db.dispose();
    }

    /**
     * Synchronized accessors over volatile fields; either one alone already gives readers the
     * latest value.
     */
    public synchronized boolean isInitialized() { return isInitialized; }
    public synchronized boolean isInitializationFinished() { return isInitializationFinished; }

    @Override
    public IDatabase getDb() { return db; }

    /**
     * Only `Local` mode has a separate remote database. Each call builds and connects a new JDBC
     * database that the caller must dispose; other modes throw.
     */
    public IDatabase getExternalDb() throws Exception {
        switch (getCfgDbMode()) {
            case Local: {
                SharedPreferences prefs = getSharedPreferences();
                IDatabase externalDb = new TDatabasePcPosJdbc(prefs, getEventJournal());
                externalDb.connect();
                return externalDb;
            }
            default:
                throw new Exception(getContext().getString(R.string.app_dbTypeNotSupported));
        }
    }

    /**
     * Throws ClassCastException if the active database class does not implement `IDatabaseBuffer`.
     */
    public IDatabaseBuffer getDbBuffer() { return (IDatabaseBuffer)db; }

    public EDbMode getCfgDbMode() { return cfgDbMode; }

    public int getPosId() { return posId; }

    /**
     * Returns the number configured in preferences, not the `posNo` field. A missing or
     * non-numeric value gives 0, with 0 passed as the fallback.
     */
    public int getPosNo() {
        SharedPreferences prefs = getSharedPreferences();
        String posNo = prefs.getString("pl.com.galnolix.android.androbiller.posNo","0");
        return TTools.parseInt(posNo, 0);
    }

    /**
     * A missing preference gives "list", which maps to `ELoginMode.List`.
     */
    public ELoginMode getCfgLoginMode() {
        SharedPreferences prefs = getSharedPreferences();
        String val = prefs.getString("pl.com.galnolix.android.androbiller.loginMode","list");
        return ELoginMode.createEnum(val);
    }

    public TOperator getOperator() { return operator; }
    public void setOperator(TOperator operator) { this.operator = operator; }

    public String getCurrency() { return getString(R.string.app_currency); }

    /**
     * A missing preference gives "list", so the list view is the default.
     */
    public EItemsViewType getItemsViewType(){
        SharedPreferences prefs = getSharedPreferences();
        String val = prefs.getString("pl.com.galnolix.android.androbiller.itemsViewType","list");
        return EItemsViewType.createEnum(val);
    }

    // **************************************************************************
    // *                                                                        *
    // * Obsługa rachunków                                                      *
    // *                                                                        *
    // **************************************************************************

    public TBillerReceipt receiptGet() throws Exception {
        // Throws instead of returning null, so callers never receive a missing receipt.
        if (receipt == null) throw new Exception(getString(R.string.app_noOpenedReceipt));
        return receipt;
    }

    /**
     * Needs no open receipt and a logged-in operator. The new receipt is a frozen receipt bound to
     * the session's POS id, POS number and operator id, and it becomes the open receipt.
     */
    public TBillerReceipt receiptCreateEmpty(int externalId) throws Exception {
        if (receipt != null) throw new Exception(getString(R.string.app_cannotCreateNewReceipt1));
        if (operator == null) throw new Exception(getString(R.string.app_cannotCreateNewReceipt2));
        receipt = new TBillerReceipt(externalId, posId, posNo, operator.getId(),
            0,
            TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_VALUE_1,
            DocType.dtFrozenReceipt
        );
        return receipt;
    }

    /**
     * Replaces the open receipt without checks; passing null closes it.
     */
    public void receiptSet(TBillerReceipt receipt){
        this.receipt = receipt;
    }

    public void receiptFreeze() throws Exception{
        // A missing or empty receipt is not saved at all.
        if(receipt == null || receipt.itemGetCount() == 0){
            return;
        }
        // Product details are refreshed from the buffered database before the save. The receipt
        // remains open because the field is not cleared.
        receipt.updateProductItemInfo(getDbBuffer());
        getDb().saveBillerReceipt(receipt,true);
    }

    /**
     * Drops only the in-memory receipt; nothing is written to the database.
     */
    public void receiptCancel() throws Exception {
        receipt = null;
    }

    /**
     * A receipt id of 0 skips the database cancel. The open receipt is closed only when its id
     * matches, so cancelling another receipt leaves the session receipt in place.
     */
    public void receiptCancel(int receiptId, int posId) throws Exception {
        if (receiptId != 0)
            db.cancelBillerReceipt(receiptId, posId);
        if ((receipt != null) && (receipt.getReceiptId() == receiptId))
            receipt = null;
    }

    // **************************************************************************
    // *                                                                        *
    // * UI                                                                     *
    // *                                                                        *
    // **************************************************************************

    public void syncLists(Activity _activity) {
        // The dialog is created on the caller's thread, while the yes/no question is asked from
        // the worker thread.
        final TProgressDialog dlg = new TProgressDialog(_activity);
        dlg.setTitle("Import wykazów");
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();
        final ProgressListener bpl = new TUiBlockingProgressListener(dlg, _activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a YES answer runs the full import, then releases the dialog and restarts
                // the app. The worker catches its own errors, so the restart happens even after a
                // failed import.
                if (TApp.getAlertUI().showQuestion(_activity, R.string.alertUi_question, R.string.app_syncListQuestion, false) == IAlertUI.AnswerType.YES) {
                    syncListWorker((TUiBlockingProgressListener)bpl);
                    bpl.release();
                    // Restart aplikacji
                    restartApp();
                }
                else {
                    bpl.release();
                }
            }
        }, "SyncList").start();
    }

    /**
     * Runs the incremental update with `resetSync` false, so dictionaries and changed products are
     * both refreshed. The `finally` releases the dialog on every path.
     */
    public void syncListsUpdate(Activity _activity) {
        final TProgressDialog dlg = new TProgressDialog(_activity);
        dlg.setTitle("Update wykazów");
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();
        final ProgressListener progressListener = new TUiBlockingProgressListener(dlg, _activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker catches and reports its own exceptions, so this catch handles
                    // only errors raised outside its try block.
                    syncListUpdateWorker((TUiBlockingProgressListener)progressListener, false);
                }
                catch (Exception e) {
                    getAlertUI().showErrorMessage(
                        _activity,
                        _activity.getString(R.string.alertUi_error),
                        e.getMessage()
                    );
                }
                finally {
                    progressListener.release();
                }
            }
        }, "SyncList").start();
    }

    public void syncFrozenReceipts(Activity _activity) {
        final TProgressDialog dlg = new TProgressDialog(_activity);
        dlg.setTitle(_activity.getString(R.string.app_progress_syncReceipts));
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();
        final ProgressListener bpl = new TUiBlockingProgressListener(dlg, _activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (IAlertUI.AnswerType.YES == IAlertUI.AnswerType.YES) {
                    // No refresh listener is passed, so the worker makes no per-receipt refresh
                    // callbacks.
                    syncFrozenReceiptsWorker((TUiBlockingProgressListener)bpl,
                        null,
                        _activity);
                    bpl.release();
                }
                else {
                    bpl.release();
                }
            }
        }, "SyncFrozenReceipts").start();
    }

    public void resetFrozenReceipts(Activity _activity) {
        final TProgressDialog dlg = new TProgressDialog(_activity);
        dlg.setTitle(_activity.getString(R.string.app_progress_syncReceipts));
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();
        final TUiBlockingProgressListener bpl = new TUiBlockingProgressListener(dlg, _activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                // The question is asked from the worker thread. The dialog is released in
                // `finally` whether the user declines, the reset fails or the sync throws.
                if (getAlertUI().showQuestion(
                    _activity,
                    getString(R.string.alertUi_question),
                    getString(R.string.app_resetDocQuestion),
                    false
                ) == IAlertUI.AnswerType.YES) {
                    boolean result = resetFrozenReceiptsWorker(bpl);
                    // The sync runs only after a successful reset. With both receipt timestamps
                    // now at zero, it behaves as a first transfer.
                    if (result) {
                        syncFrozenReceiptsWorker(bpl,
                                null,
                                _activity);
                    }
                }
            }
            finally {
                bpl.release();
            }
            }
        }, "ResetFrozenReceipts").start();
    }

    public void restartApp(){
        // Disposing first closes the database and clears the start-up flags, so the relaunched
        // activity starts up again from scratch.
        getInstance().dispose();

        Intent mStartActivity = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        // `FLAG_ACTIVITY_CLEAR_TOP` clears the activities above the launched one.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }

    // **************************************************************************
    // *                                                                        *
    // * Specyficzne dla projektu                                               *
    // *                                                                        *
    // **************************************************************************

    private void syncListWorker(TUiBlockingProgressListener progressListener) {
        // Full import: empties the local tables, then copies POS, profiles, operators, units, VAT
        // rates, groups and products from the remote database.
        IDatabase externalDb = null;
        try {
            progressListener.setOperationStageDescription(getString(R.string.app_progress_connectingExternalDb));
            SharedPreferences prefs = getSharedPreferences();
            externalDb = new TDatabasePcPosJdbc(prefs, getEventJournal());
            externalDb.connect();

            // Przed całościową synchronizacja odczytujemy aktualny czas w bazie zdalnej jako czas ostatniej synchronizacji
            TDataImportTimes importTimes = new TDataImportTimes(new TDataExchangeProperties(db));
            // The remote time is read before the full import and stored as the product sync time
            // after it. Products changed remotely while it runs are picked up by the next update.
            // Until then the product sync time stands at epoch zero, so after a failed import the
            // next update fetches every product again.
            IDateTime importTime = externalDb.getDbTime();
            importTimes.setTime(TDataImportTimes.ESyncTime.t01_Products, TDateTimeFactory.createDateTime(0L));

            // Czyszczenie bazy lokalnej
            progressListener.setOperationStageDescription(getString(R.string.app_progress_clearingExternalDb));
            TTools.sleep(500);

            // Both receipt sync timestamps go back to zero, so the next frozen-receipt sync treats
            // both directions as a first transfer.
            String lastSyncTimeText = TDateTimeFactory.createDateTime(0).toStringUnified();
            db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimeLoc",lastSyncTimeText);
            db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimePos",lastSyncTimeText);
            // All receipt, fiscal report and shift tables are emptied along with the dictionaries,
            // so local receipts not yet exported are lost.
            db.clearTable(ETable.ReceiptToReceipt);
            db.clearTable(ETable.ReceiptCurrency);
            db.clearTable(ETable.ReceiptPayment);
            db.clearTable(ETable.ReceiptVat);
            db.clearTable(ETable.ReceiptDescription);
            db.clearTable(ETable.ReceiptItem);
            db.clearTable(ETable.ReceiptItemIndex);
            db.clearTable(ETable.PaymentPlan);
            db.clearTable(ETable.Receipt);
            db.clearTable(ETable.PosDocCounter);
            db.clearTable(ETable.FiscalReportVat);
            db.clearTable(ETable.FiscalReport);
            db.clearTable(ETable.OperatorShift);
            progressListener.setOperationStageDescription(getString(R.string.app_progress_joke1) + "\r\n" + getString(R.string.app_progress_joke2));
            TTools.sleep(500);
            db.clearTable(ETable.Barcode);
            db.clearTable(ETable.ProductDescription);
            db.clearTable(ETable.GastroElementList);
            db.clearTable(ETable.GastroElement);
            db.clearTable(ETable.Product);
            db.clearTable(ETable.ProductGroup);
            db.clearTable(ETable.ProductGroupTree);
            db.clearTable(ETable.VatRate);
            db.clearTable(ETable.VatRateLtr);
            db.clearTable(ETable.UnitName);
            db.clearTable(ETable.OperatorProfile);
            db.clearTable(ETable.Operator);
            db.clearTable(ETable.Currency);
            db.clearTable(ETable.PaymentForm);
            db.clearTable(ETable.Pos);

            // Lista kas
            progressListener.setOperationStageDescription(getString(R.string.app_progress_importPosList));
            // From here on every save passes true, which the update worker uses for records that
            // do not exist yet; that holds here because the tables were just emptied.
            TPosList posList = externalDb.getPosList();
            for(int i = 0; i < posList.getCount(); ++i){
                TPos pos = posList.get(i);
                db.saveRecord(pos, true);
            }

            // Lista profili
            progressListener.setOperationStageDescription(getString(R.string.app_progress_importOperatorProfiles));
            TOperatorProfileList operatorProfileList = externalDb.getOperatorProfileList();
            for(int i = 0; i < operatorProfileList.getCount(); ++i){
                TOperatorProfile operatorProfile = operatorProfileList.get(i);
                db.saveOperatorProfile(operatorProfile, true);
            }

            // Lista operatorów
            progressListener.setOperationStageDescription(getString(R.string.app_progress_importOperators));
            // Operators are imported after operator profiles, and groups before products.
            TOperatorList operatorList = externalDb.getOperatorList(false, true, true);
            for(int i = 0; i < operatorList.getCount(); ++i){
                TOperator operator = operatorList.get(i);
                db.saveOperator(operator, true);
            }

            // Lista jednostek
            progressListener.setOperationStageDescription(getString(R.string.app_progress_importUnitNames));
            TUnitNameList unitNameList = externalDb.getUnitNameList(false, true, true);
            for(int i = 0; i < unitNameList.getCount(); ++i){
                TUnitName unitName = unitNameList.get(i);
                db.saveUnitName(unitName, true);
            }

            // Lista stawek vat
            progressListener.setOperationStageDescription(getString(R.string.app_progress_importVatRates));
            TVatRateList vatRateList = externalDb.getVatRateList(false, true, true);
            for(int i = 0; i < vatRateList.getCount(); ++i){
                TVatRate vatRate = vatRateList.get(i);
                db.saveVatRate(vatRate, true);
            }

            // Lista grup
            String progressStageDescription = getString(R.string.app_progress_importProductGroups);
            progressListener.setOperationStageDescription(progressStageDescription);
            // Each group is saved with a running counter in the progress text. The group tree is
            // saved once, after all groups exist.
            TProductGroupList groupList = externalDb.getProductGroupList(false, true, true, true, false);
            for(int i = 0; i < groupList.getCount(); ++i){
                progressListener.setOperationStageDescription(String.format("%s [%d]", progressStageDescription, i + 1));
                TProductGroup group = groupList.get(i);
                db.saveProductGroup(group, true);
            }
            // Drzewo grup
            db.saveProductGroupTree(groupList.getTree());

            // Lista towarów
            progressStageDescription = getString(R.string.app_progress_importProducts);
            progressListener.setOperationStageDescription(progressStageDescription);
            // Only ids that pass the hidden-on-biller filter are fetched. Each product is then
            // loaded and saved one at a time.
            int[] productItemIds = externalDb.getProductItemIds(
                    EItemsFields.ifProductId,
                    TProductItemFilter.createProductIsHiddenOnBiller()
            );
            for(int i = 0; i < productItemIds.length; ++i) {
                try {
                    progressListener.setOperationStageDescription(String.format("%s [%d]", progressStageDescription, i+1));
                    TProductItem productItem = externalDb.getProductItem(productItemIds[i]);
                    db.saveProductItem(productItem, true);
                }
                catch (Exception e) {
                    // The rethrown exception names the failing product id. The import stops there
                    // and the products sync time is not updated.
                    throw new Exception(String.format(getString(R.string.app_progress_errorProductId), productItemIds[i]), e);
                }
            }
            // Reached only after every product is saved.
            importTimes.setTime(TDataImportTimes.ESyncTime.t01_Products, importTime);
        }
        catch (Exception e) {
            getEventJournal().logEvent(Level.SEVERE, e.getMessage(), e);
            getAlertUI().showErrorMessage(
                progressListener.getActivity(),
                R.string.alertUi_error,
                R.string.app_syncListError,
                e
            );
        }
        finally {
            // The remote connection is disposed on every path, including a failed `connect()`.
            if (externalDb != null)
                externalDb.dispose();
        }
    }

    /**
     * Incremental import. `progressListener` may be null, in which case no progress text or error
     * dialog is shown. `resetSync` true skips the dictionaries and refreshes products only.
     */
    public void syncListUpdateWorker(TUiBlockingProgressListener progressListener, boolean resetSync) {
        IDatabase externalDb = null;
        try {
            if (progressListener != null)
                progressListener.setOperationStageDescription(getString(R.string.app_progress_connectingExternalDb));
            SharedPreferences prefs = getSharedPreferences();
            externalDb = new TDatabasePcPosJdbc(prefs, getEventJournal());
            externalDb.connect();

            TDataImportTimes importTimes = new TDataImportTimes(new TDataExchangeProperties(db));
            // The remote time is read before fetching and stored only at the end, so remote
            // changes made during the run are fetched again next time.
            IDateTime importTime = externalDb.getDbTime();

            if (!resetSync) {
                TOperatorProfileList operatorProfileList;
                TOperatorList operatorList;
                TUnitNameList unitNameList;
                TVatRateList vatRateList;
                TProductGroupList groupList;

                // Lista profili
                String progressStageDescription = getString(R.string.app_progress_importOperatorProfiles);
                if (progressListener != null)
                    progressListener.setOperationStageDescription(progressStageDescription);
                operatorProfileList = externalDb.getOperatorProfileList();
                for (int i = 0; i < operatorProfileList.getCount(); ++i) {
                    TOperatorProfile operatorProfile = operatorProfileList.get(i);
                    // The save flag is the negation of existence: a missing profile is saved with
                    // true as a new record, an existing one with false.
                    boolean exists = db.existsById(ETable.OperatorProfile, operatorProfile.getId());
                    db.saveOperatorProfile(operatorProfile, !exists);
                }

                // Lista operatorów
                progressStageDescription = getString(R.string.app_progress_importOperators);
                if (progressListener != null)
                    progressListener.setOperationStageDescription(progressStageDescription);
                operatorList = externalDb.getOperatorList(false, true, true);
                for (int i = 0; i < operatorList.getCount(); ++i) {
                    TOperator operator = operatorList.get(i);
                    boolean exists = db.existsById(ETable.Operator, operator.getId());
                    db.saveOperator(operator, !exists);
                }

                // Lista jednostek
                progressStageDescription = getString(R.string.app_progress_importUnitNames);
                if (progressListener != null)
                    progressListener.setOperationStageDescription(progressStageDescription);
                unitNameList = externalDb.getUnitNameList(false, true, true);
                for (int i = 0; i < unitNameList.getCount(); ++i) {
                    TUnitName unitName = unitNameList.get(i);
                    boolean exists = db.existsById(ETable.UnitName, unitName.getId());
                    db.saveUnitName(unitName, !exists);
                }

                // Lista stawek vat
                progressStageDescription = getString(R.string.app_progress_importVatRates);
                if (progressListener != null)
                    progressListener.setOperationStageDescription(progressStageDescription);
                vatRateList = externalDb.getVatRateList(false, true, true);
                for (int i = 0; i < vatRateList.getCount(); ++i) {
                    TVatRate vatRate = vatRateList.get(i);
                    boolean exists = db.existsById(ETable.VatRate, vatRate.getId());
                    db.saveVatRate(vatRate, !exists);
                }

                // Lista grup
                progressStageDescription = getString(R.string.app_progress_importProductGroups);
                if (progressListener != null)
                    progressListener.setOperationStageDescription(progressStageDescription);
                groupList = externalDb.getProductGroupList(false, true, true, true, false);
                for (int i = 0; i < groupList.getCount(); ++i) {
                    String tmp = String.format("%s [%d]", progressStageDescription, i + 1);
                    if (progressListener != null)
                        progressListener.setOperationStageDescription(tmp);
                    TProductGroup group = groupList.get(i);
                    // Groups are looked up by `getGroupId()`, not `getId()` as in the other
                    // dictionaries.
                    boolean exists = db.existsById(ETable.ProductGroup, group.getGroupId());
                    db.saveProductGroup(group, !exists);
                }
                // Drzewo grup
                db.saveProductGroupTree(groupList.getTree());
            }

            // Lista towarów
            String progressStageDescription = getString(R.string.app_progress_importProducts);
            if (progressListener != null)
                progressListener.setOperationStageDescription(progressStageDescription);

            // Requests only active products, not hidden on the biller, whose last update falls in
            // a period built from the stored products time with `PeriodType.START_DAY` and no end.
            // After a failed full import that time is epoch zero, so every product matches.
            int[] productItemIds = externalDb.getProductItemIds(
                EItemsFields.ifProductId,
                TProductItemFilter.createProductIsHiddenOnBiller(),
                TCommonFilter.createDateLastUpdatePeriod(
                    TDateTimeFactory.createDateTimePeriod(0, IDatePeriod.PeriodType.START_DAY, importTimes.getTime(TDataImportTimes.ESyncTime.t01_Products), null)
                ),
                TCommonFilter.createIsActive(true, true)
            );
            for (int i = 0; i < productItemIds.length; ++i) {
                try {
                    String tmp = String.format("%s [%d]", progressStageDescription, i + 1);
                    if (progressListener != null)
                        progressListener.setOperationStageDescription(tmp);
                    TProductItem productItem = externalDb.getProductItem(productItemIds[i]);
                    // The same rule applies to products: a new product id is saved with true, an
                    // existing one with false.
                    boolean exists = db.existsById(ETable.Product, productItem.getProductId());
                    db.saveProductItem(productItem, !exists);
                } catch (Exception e) {
                    // Aborts the update at the failing product, so the stored time stays unchanged
                    // and the next run requests the same range again.
                    throw new Exception(String.format(getString(R.string.app_progress_errorProductId), productItemIds[i]), e);
                }
            }

            // The products time advances only after all requested products are saved.
            importTimes.setTime(TDataImportTimes.ESyncTime.t01_Products, importTime);
        }
        catch (Exception e) {
            // Without a progress listener, as in background runs, a failure is only logged.
            getEventJournal().logEvent(Level.SEVERE, e.getMessage(), e);
            if (progressListener != null) {
                getAlertUI().showErrorMessage(
                    progressListener.getActivity(),
                    R.string.alertUi_error,
                    R.string.app_syncListError,
                    e
                );
            }
        }
        finally {
            if (externalDb != null)
                externalDb.dispose();
        }
    }

    /**
     * Returns true only when every step succeeds. The caller then runs a receipt sync, which with
     * zeroed timestamps behaves as a first transfer.
     */
    private boolean resetFrozenReceiptsWorker(TUiBlockingProgressListener progressListener){
        try{
            String lastSyncTimeText = TDateTimeFactory.createDateTime(0).toStringUnified();
            // The timestamps are zeroed before the receipts are cancelled, so a failure halfway
            // still forces the next sync to start from zero.
            db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimeLoc",lastSyncTimeText);
            db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimePos",lastSyncTimeText);
            if(progressListener != null)
                progressListener.setOperationStageDescription(getString(R.string.app_progress_deleteReceipts));
            // Every local receipt matching the active filter is cancelled with POS id -1.
            List<Integer> externalIds = db.getBillerReceiptIds(
                TCommonFilter.createIsActive(true, false)
            );
            for(Integer externalId : externalIds) {
                db.cancelBillerReceipt(externalId, -1);
            }
            // Clears the external ids in the receipt table, so local receipts no longer point at
            // remote ones.
            db.clearExternalIds(ETable.Receipt);
            return true;
        }
        catch (Exception e) {
            // A failure is written to logcat and shown only when there is a progress listener;
            // either way the method returns false.
            Log.e("tag", getString(R.string.app_errorDuringReceiptSynchronization) + "\n" + e.getMessage());
            if (progressListener != null) {
                getAlertUI().showErrorMessage(
                    progressListener.getActivity(),
                    R.string.alertUi_error,
                    R.string.app_syncReceiptsError,
                    e
                );
            }
            return false;
        }
    }

    /**
     * Two phases. First, remote frozen receipts updated after the stored POS time are imported.
     * Then local frozen receipts since the stored local time are exported, except those just
     * imported. Both timestamps are stored only if both phases succeed. `activity` must not be
     * null: it is dereferenced when a remote receipt is new and used by the conflict checks.
     */
    public void syncFrozenReceiptsWorker(TUiBlockingProgressListener progressListener,
                                         IRefreshListener refreshListener,
                                         Activity activity
    ) {
        // Serialises concurrent runs, for example one from the UI and one from a background
        // caller.
        synchronized (locker) {
        IDatabase externalDb = null;
        try {
            // Used only for the duration shown in the final summary.
            long syncTimeStart = System.currentTimeMillis();
            List<Integer> importedReceiptIds = new ArrayList<>();
            logInfo("Rozpocz\u0119cie synchronizacji rachunków zamro\u017conych");
            try {
                logInfo("Start importu rachunków zamro\u017conych z bazy zdalnej");
                if (progressListener != null)
                    progressListener.setOperationStageDescription(getString(R.string.app_progress_connectingExternalDb));
                SharedPreferences prefs = getSharedPreferences();
                externalDb = new TDatabasePcPosJdbc(prefs, getEventJournal());
                externalDb.connect();

                // A missing config value counts as epoch zero, meaning a first transfer.
                String lastSyncTimeLocString = db.readCfgValue("AndroBiller","ReceiptsLastSyncTimeLoc");
                IDateTime lastSyncTimeLoc;
                if(lastSyncTimeLocString == null){
                    lastSyncTimeLoc = TDateTimeFactory.createDateTime(0);
                }
                else{
                    lastSyncTimeLoc = TDateTimeFactory.createDateTimeUnified(lastSyncTimeLocString);
                }

                String lastSyncTimeString = db.readCfgValue("AndroBiller","ReceiptsLastSyncTimePos");
                IDateTime lastSyncTime;
                if(lastSyncTimeString == null){
                    lastSyncTime = TDateTimeFactory.createDateTime(0);
                }
                else{
                    lastSyncTime = TDateTimeFactory.createDateTimeUnified(lastSyncTimeString);
                }

                IDateTime tmpLastSyncTime;

                IDateTime externalDbTime = externalDb.getDbTime();
                IDateTime localDbTime = TDateTimeFactory.createDateTime();
                long diffMilis;
                boolean plusDiff;
                // Clock offset between the two databases. If the local clock reads 12:00:05 and
                // the remote one 12:00:00, `diffMilis` is 5000 and `plusDiff` is false. Remote
                // times are then shifted forward by 5000 ms before being compared with local ones.
                if(localDbTime.compareTo(externalDbTime) > 0){
                    diffMilis = localDbTime.getCalendar().getTimeInMillis() - externalDbTime.getCalendar().getTimeInMillis();
                    plusDiff = false;
                }
                else{
                    diffMilis = externalDbTime.getCalendar().getTimeInMillis() - localDbTime.getCalendar().getTimeInMillis();
                    plusDiff = true;
                }

                TBillerReceiptFilter dateFilter = TBillerReceiptFilter.createLastUpdateAfter(lastSyncTime);
                TBillerReceiptFilter typeFilter = TBillerReceiptFilter.createDocType(DocType.dtFrozenReceipt);
                TBillerReceiptFilter activeFilter;
                // A zero POS timestamp marks the first import, which uses different flags for the
                // active filter than later runs.
                if(lastSyncTime.getCalendar().getTimeInMillis() == 0) {
                    activeFilter = TBillerReceiptFilter.createIsActiveIn(true, false);
                }
                else {
                    activeFilter = TBillerReceiptFilter.createIsActiveIn(true, true);
                }

                if (progressListener != null)
                    progressListener.setOperationStageDescription(getString(R.string.app_progress_importExternalReceipts));

                // Only headers are fetched in bulk; each full receipt is loaded separately inside
                // the loop, with its product details taken from the remote database.
                TBillerReceiptHeaderList externalRecepits = externalDb.getBillerReceiptHeaders(
                        activeFilter,
                        dateFilter,
                        typeFilter
                );
                int count = externalRecepits.getCount();
                int skipCount = 0;
                for(int i = 0; i < count; ++i){
                    if (progressListener != null)
                        progressListener.setOperationStageDescription(
                                String.format("%s [%d/%d]",
                                        getString(R.string.app_progress_importExternalReceipts),
                                        i + 1,
                                        count
                                )
                        );
                    TBillerReceiptHeader tmpReceiptHead = externalRecepits.get(i);
                    TBillerReceipt tmpReceipt = externalDb.getBillerReceipt(tmpReceiptHead.getReceiptId(), tmpReceiptHead.getPosId());
                    tmpReceipt.updateProductItemInfo(externalDb);

                    int externalReceiptId = tmpReceipt.getReceiptId();
                    // A local copy is looked up by transaction UUID first, then by external id as
                    // a fallback; a negative result means not found. A fallback hit is logged as
                    // unexpected.
                    int localReceiptId = db.findDocByTransactionUUID(tmpReceipt.getTransactionUUID(), DocType.dtFrozenReceipt);
                    boolean replace = true;
                    if(localReceiptId < 0) {
                        localReceiptId = db.findDocByExternalId(externalReceiptId, DocType.dtFrozenReceipt, true, true);
                        if(localReceiptId >= 0) {
                            String logMessage = "Nie znaleziono rachunku po identyfikatorze transakcji = " + tmpReceipt.getTransactionUUID().toString() + ", ale znaleziono po externalId " + String.valueOf(externalReceiptId) + ". Takie zdarzenie nigdy nie powinno wystąpić. ";
                            logInfo(logMessage);
                        }
                    }

                    if(localReceiptId < 0) {
                        // A receipt with no local copy is always imported when the app runs under
                        // one specific package name. Otherwise it is skipped when its table number
                        // is 0 or below.
                        if(activity.getBaseContext().getPackageName().equals("pl.com.galnolix.android.androassistant")) {
                            replace = true;
                        }
                        else if(tmpReceipt.getGastroTableNo() <= 0) {
                            String logMessage = "Pominięto import rachunku o externalId " + String.valueOf(externalReceiptId) + " powód: " + "numer stolika <= 0";
                            logInfo(logMessage);
                            ++skipCount;
                            continue;
                        }
                        else {
                            replace = true;
                        }
                        // Nowy rachunek w bazie lokalnej
                        localReceiptId = 0;
                    }
                    else {
                        // Remote and local last-update times are compared on one clock. With the
                        // remote update at 10:00:00, a local clock 5 s ahead and a local update at
                        // 10:00:07, the corrected remote time is 10:00:05, so the local copy is
                        // newer and the receipt is skipped.
                        IDateTime internalLastUpdateTime = db.getBillerReceipt(localReceiptId, -1).getLastUpdateTime();
                        String logMessage = null;
                        long tmpLastSyncTimeMilis = tmpReceipt.getLastUpdateTime().getCalendar().getTimeInMillis();
                        long correctionMilis = 0;
                        if (plusDiff) {
                            correctionMilis += tmpLastSyncTimeMilis - diffMilis;
                        } else {
                            correctionMilis += tmpLastSyncTimeMilis + diffMilis;
                        }
                        IDateTime tmpLastSyncTimeWithCorrection = TDateTimeFactory.createDateTime(correctionMilis);
                        int compareResult = internalLastUpdateTime.compareTo(tmpLastSyncTimeWithCorrection);
                        if(compareResult > 0) {        // znaczy, że w tabeli wewnętrznej znajdują się nowsze dane niż w tabeli zewnętrznej
                            logMessage = "Pominięto import rachunku o externalId " + String.valueOf(externalReceiptId) + " powód: " + "różnica w synchronizacji czasowej ";
                            logInfo(logMessage);
                            ++skipCount;
                            continue;
                        }
                        else if(compareResult < 0) {   // znaczy, że w tabeli wewnętrznej znajdują sie starsze dane niz w tabeli zewnętrznej
                            replace = true;
                        }
                        else {                         // znaczy, że dane są identyczne
                            replace = true;
                        }
                    }

                    // The local id (0 for a new receipt) and the remote id are written onto the
                    // remote copy before it is saved locally.
                    tmpReceipt.setReceiptId(localReceiptId);
                    tmpReceipt.setExternalId(externalReceiptId);
                    int receiptId = db.saveBillerReceipt(tmpReceipt, replace);
                    db.updateBillerReceiptExternalId(tmpReceipt);

                    if (localReceiptId > 0)
                        logInfo("Update zamrożonego rachunku o externalId " + String.valueOf(externalReceiptId));
                    else
                        logInfo("Zapis zamrożonego rachunku o externalId " + String.valueOf(externalReceiptId));

                    if(refreshListener != null)
                        refreshListener.doRefresh();
                    // The ids returned by the save are used later to exclude these receipts from
                    // the export and to stamp their last-update time.
                    importedReceiptIds.add(receiptId);
                }

                logInfo("Koniec importu rachunków zamro\u017conych z bazy zdalnej");
                logInfo("Start eksportu rachunków zamro\u017conych do bazy zdalnej");
                if (progressListener != null)
                    progressListener.setOperationStageDescription(getString(R.string.app_progress_importLocalReceipts));

                DocType[] typeList = new DocType[1];
                typeList[0] = DocType.dtFrozenReceipt;
                // A zero local timestamp marks the first export and is passed to the id query as a
                // separate flag.
                boolean firstTransfer = lastSyncTimeLoc.getCalendar().getTimeInMillis() == 0;
                List<Integer> localReceiptIds = db.getBillerReceiptsIds(lastSyncTimeLoc, firstTransfer, typeList);
                tmpLastSyncTime = null;
                for(Integer receiptId : importedReceiptIds){
                    // The argument is an Integer, so this calls `List.remove(Object)` and removes
                    // by value. An int would remove by index instead.
                    localReceiptIds.remove(receiptId);
                }
                int exportCount = localReceiptIds.size();
                for(int i = 0; i < exportCount; ++i){
                    if (progressListener != null)
                        progressListener.setOperationStageDescription(
                                String.format("%s [%d/%d]",
                                        getString(R.string.app_progress_importLocalReceipts),
                                        i + 1,
                                        exportCount
                                )
                        );
                    int tmpReceiptId = localReceiptIds.get(i);
                    TBillerReceipt tmpReceipt = db.getBillerReceipt(tmpReceiptId, -1);
                    int externalId = tmpReceipt.getExternalId();
                    int tmpExternalId = tmpReceipt.getExternalId();
                    // Both checks always run, with no short-circuit, so each conflict shows its
                    // own notice. The restore check may also cancel the local receipt.
                    boolean sccClear = syncPreserveAgainstChangeLocked(tmpReceipt, externalDb, activity);
                    boolean srClear = syncPreserveAgainstRestore(tmpReceipt, externalDb, activity);
                    boolean clearToExport = srClear && sccClear;
                    if(clearToExport) {
                        // Zapis rachunku do bazy zdalnej
                        TBillerReceipt exportReceipt = tmpReceipt.clone();
                        exportReceipt.clearIds();
                        exportReceipt.setReceiptId(externalId);
                        exportReceipt.updateProductItemInfo(getDbBuffer());
                        int newId = externalDb.saveBillerReceipt(exportReceipt);
                        externalDb.setAndroBillerFlag(newId, posId);
                        if(tmpExternalId <= 0)
                            logInfo("Zapis zamrożonego rachunku do bazy zdalnej. W bazie lokalnej receiptId: " + tmpReceipt.getReceiptId() + ", externalId: " + newId);
                        else
                            logInfo("Aktualizacja zamrożonego rachunku w bazie zdalnej. W bazie lokalnej receiptId: " + tmpReceipt.getReceiptId() + ", externalId: " + newId);
                        tmpReceipt.setExternalId(newId);
                        db.updateBillerReceiptExternalId(tmpReceipt);
                    }
                    else if(!sccClear){
                        // Rachunek zablokowany na POS - odzyskujemy rachunek z bazy zdalnej
                        // zgodnie z identyfikatorem externalId
                        TBillerReceipt exportReceipt = externalDb.getBillerReceipt(externalId, posId);
                        IDateTime lastUpdateTime = tmpReceipt.getLastUpdateTime();
                        exportReceipt.setExternalId(externalId);
                        exportReceipt.setReceiptId(tmpReceiptId);
                        db.saveBillerReceipt(exportReceipt, true);
                        db.saveBillerReceiptLastUpdate(posId, tmpReceiptId, lastUpdateTime);
                    }

                    // Tracks the latest last-update time among the local receipts processed,
                    // including those held back by a conflict.
                    IDateTime tmpTime = tmpReceipt.getLastUpdateTime();
                    if((tmpLastSyncTime == null) || (tmpTime.compareTo(tmpLastSyncTime) > 0)){
                        tmpLastSyncTime = tmpTime;
                    }
                }

                // With nothing exported, the current local time becomes the new local timestamp.
                if(tmpLastSyncTime == null){
                    tmpLastSyncTime = TDateTimeFactory.createDateTime();
                }
                for(Integer receiptId : importedReceiptIds){
                    // Imported receipts are stamped with the same time that is stored as the local
                    // timestamp.
                    db.saveBillerReceiptLastUpdate(posId, receiptId, tmpLastSyncTime);
                }
                db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimeLoc",tmpLastSyncTime.toStringUnified());
                // The POS timestamp is the remote time read before the import, in the remote
                // clock, so remote changes made during this run are fetched next time.
                db.saveCfgValue("AndroBiller","ReceiptsLastSyncTimePos",externalDbTime.toStringUnified());

                logInfo("Koniec eksportu rachunków zamro\u017conych do bazy zdalnej");

                // "Imported" is the header count minus skipped receipts. "Exported" counts every
                // local receipt considered, including those held back by a conflict.
                String resultMessage = String.format(
                        "%2d zaimportowano\n%2d pominięto\n%2d wyeksportowano" +
                                "\n\nCzas trwania synchronizacji (ms.):" + (System.currentTimeMillis() - syncTimeStart) + "\n" +
                                "Sync time LOC: " + tmpLastSyncTime.toString() + "\n" +
                                "Sync time POS: " + externalDbTime.toString(),
                        count - skipCount,
                        skipCount,
                        localReceiptIds.size()
                );
                // Without a progress listener, as in background runs, the summary goes only to
                // logcat.
                if(progressListener != null)
                    getAlertUI().showInfoMessage(progressListener.getActivity(), getString(R.string.alertUi_info), resultMessage);
                else {
                    Log.d("SYN", "=============================================");
                    Log.d("SYN", resultMessage);
                }
            }
            catch (Exception e) {
                // On failure neither timestamp is stored, so the next run covers the same range
                // again.
                getEventJournal().logEvent(Level.SEVERE, getString(R.string.app_errorDuringReceiptSynchronization), e);
                Log.e("SYN", getString(R.string.app_errorDuringReceiptSynchronization) + "\n" + e.getMessage());
                if (progressListener != null) {
                    getAlertUI().showErrorMessage(
                        progressListener.getActivity(),
                        R.string.alertUi_error,
                        R.string.app_syncReceiptsError,
                        e
                    );
                }
            }
        }
        finally {
            // Runs on success and failure, still inside the lock, so the connection is closed
            // before another sync can start.
            if (externalDb != null)
                externalDb.dispose();
            logInfo("Zako\u0144cznie synchronizacji rachunków zamro\u017conych");
        }
        }
    }

    /**
     * Each message goes both to the event journal and to logcat under the tag "SYN".
     */
    private void logInfo(String message) {
        getEventJournal().logEvent(Level.INFO, message);
        Log.i("SYN", message);
    }

    public boolean syncPreserveAgainstRestore(TBillerReceipt receipt, IDatabase targetDb, Activity activity) throws EDatabaseException{
        // Only receipts that already have a remote id and are active locally are checked.
        if(receipt.getExternalId() > 0){
            if(receipt.getIsActive()){
                // Looks up the remote receipt with exactly this external id among those matching
                // `createIsActive(false, true)`, which the message below describes as deleted on
                // the POS.
                List<Integer> ids = targetDb.getBillerReceiptIds(
                    TCommonFilter.createIsActive(false, true),
                    TCommonFilter.createIdRange(new Pair(receipt.getExternalId(), receipt.getExternalId()))
                );

                if(ids.size() > 0){
                    final String msg = String.format("Wystąpił konflikt replikacji!\n" +
                        "Zamówienie (ExternalId=%d), zostało w tym samym czasie usunięte na POS i poprawione na Bonowniku.\n\n" +
                        "Zignorowano zmiany wykonane na Bonowniku i anulowano zamówienie.", receipt.getExternalId());
                    // On a conflict the notice is logged, shown as a toast with a sound on the UI
                    // thread, and the local receipt is cancelled in this class's own database, not
                    // in `targetDb`. The local changes are then not exported.
                    getEventJournal().logEvent(Level.WARNING, msg);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TApp.getContext(), msg, Toast.LENGTH_LONG).show();
                            TAndroTools.playSound(R.raw.alert02);
                        }
                    });
                    db.cancelBillerReceipt(receipt.getReceiptId(), receipt.getPosId());
                    return false;
                }
            }
        }

        return true;
    }

    public boolean syncPreserveAgainstChangeLocked(TBillerReceipt receipt, IDatabase targetDb, Activity activity) throws EDatabaseException{
        // Unlike the restore check, this one runs even without a remote id, so a receipt with
        // external id 0 queries the range 0..0.
        List<Integer> ids = targetDb.getBillerReceiptIds(
                TCommonFilter.createIsLockedGastro(),
                TCommonFilter.createIdRange(new Pair(receipt.getExternalId(), receipt.getExternalId()))
        );

        // A match means the remote receipt is locked. The notice is shown and false is returned,
        // and the caller then copies the remote version over the local one. Nothing is cancelled
        // here.
        if(ids.size() > 0){
            final String msg = String.format("Wystąpił konflikt replikacji!\n" +
                    "Zamówienie (ExternalId=%d), zostało w tym samym czasie zablokowane do edycji na POS i poprawione na Bonowniku.\n\n" +
                    "Zignorowano zmiany wykonane na Bonowniku.", receipt.getExternalId());
            getEventJournal().logEvent(Level.WARNING, msg);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(TApp.getContext(), msg, Toast.LENGTH_LONG).show();
                    TAndroTools.playSound(R.raw.alert02);
                }
            });
            return false;
        }

        return true;
    }
}
