/*
 * Assembles a TPCLoyaltyServiceClient, offline thread, online controller and service against a
 * PcLoyaltyStandIn server on loopback, for tests that talk HTTPS to it. Key material is made once
 * per JVM by running keytool into a temporary directory. startStandIn must run before client,
 * because client reads that directory and its trust file. TPosData keeps imported rules in memory,
 * keyed by external id, and hands them back by card type. PclSale adds the receipt data the
 * session sends and is exposed through its pcl proxy; importRules runs one offline pass and blocks
 * on a latch until the listener reports it.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceDataProvider;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceListener;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyServiceClient;
import pl.com.galnolix.pcpos7dataexchange.base.IPosImportData;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.retail.customers.ECustomerException;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.ICustomerListEditor;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.IReceiptStatusNotify;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.retail.loyalty.TWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.standin.pcloyalty.PcLoyaltyStandIn;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Test support for PC-Loyalty: the server stand-in over HTTPS with client keys (made here with
 * keytool), the client pointed at it through its COM_Host setting, the POS side of the loyalty
 * data (rules written by the offline thread, read by card type) and a sale that also answers as
 * ISaleTransactionInfo.
 */
public final class PcLoyaltyKit {

    /**
     * Password for every key store made here and for the client's key store setting.
     */
    public static final String PASSWORD = "haslo123";

    private PcLoyaltyKit() {
    }

    /**
     * Set only after all key files and the server context exist, so a non-null value marks
     * makeKeys as done; if a step throws, it stays null and the next call starts again.
     */
    private static File keyDir;
    /**
     * TLS context of the server: its own key, and trust in the client certificate only.
     */
    private static SSLContext serverContext;

    /** Server key (127.0.0.1) and the client key "mpayclient" in pclClient.jks, made once. */
    private static synchronized void makeKeys() throws Exception {
        // Later calls return at once, so every server and client in the JVM shares one set of
        // keys.
        if (keyDir != null) {
            return;
        }
        File dir = Files.createTempDirectory("pclkeys").toFile();
        dir.deleteOnExit();
        // The SAN entry for the loopback IP lets the server certificate match an IP address, not
        // only its CN.
        keytool(new File(dir, "server.p12"), "pcloyalty", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        // The client key goes under the alias the client looks for. The file is PKCS12, since
        // keytool is given -storetype PKCS12.
        keytool(new File(dir, "pclClient.jks"), "mpayclient", "CN=POS 1");
        KeyStore server = load(new File(dir, "server.p12"));
        KeyStore client = load(new File(dir, "pclClient.jks"));

        // The server trusts the client key; the client trusts the server key (its trust store file).
        KeyStore serverTrust = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; a KeyStore must be loaded before entries
        // can be set.
        serverTrust.load(null, null);
        serverTrust.setCertificateEntry("mpayclient", client.getCertificate("mpayclient"));
        KeyStore clientTrust = KeyStore.getInstance("PKCS12");
        clientTrust.load(null, null);
        clientTrust.setCertificateEntry("pcloyalty", server.getCertificate("pcloyalty"));
        // Only the client's trust is written to disk as trust.p12, because the client reads its
        // trust store from a file named in system properties. The server's trust goes straight
        // into its context.
        try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
            clientTrust.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server presents the pcloyalty key from server.p12.
        kmf.init(server, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(serverTrust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        serverContext = ctx;
        keyDir = dir;
    }

    private static void keytool(File store, String alias, String dname, String... ext) throws Exception {
        ArrayList<String> cmd = new ArrayList<String>();
        // A self-signed RSA 2048 key pair, valid for 2 days. No prompt appears because the dname
        // and the store password are given on the command line.
        String[] base = { System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", dname, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD };
        for (String s : base) {
            cmd.add(s);
        }
        for (String s : ext) {
            cmd.add(s);
        }
        // Standard error is merged into standard output, and all output is read before waitFor, so
        // keytool cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        // A non-zero exit fails with the alias in the message.
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + alias);
        }
        // Registered for deletion at JVM exit once it exists.
        store.deleteOnExit();
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            // Every store here uses the same password.
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** The stand-in on a free loopback port, over HTTPS that needs the client key. */
    public static PcLoyaltyStandIn startStandIn() throws Exception {
        makeKeys();
        PcLoyaltyStandIn s = new PcLoyaltyStandIn(serverContext);
        // Port 0 asks for any free port; the client's host setting is then taken from getHost.
        s.start(0, true);
        return s;
    }

    /**
     * The client built from its settings: COM_Host is the stand-in, the key store pclClient.jks is
     * taken from the key directory. The server key is trusted through the JVM trust store
     * setting, read only while the client makes its TLS context.
     */
    public static TPCLoyaltyServiceClient client(PcLoyaltyStandIn standIn) throws Exception {
        // 7 is the default shop number.
        return client(standIn, "7");
    }

    /** The client of POS 1 in the given shop. */
    public static TPCLoyaltyServiceClient client(PcLoyaltyStandIn standIn, String shopNumber) throws Exception {
        final Map<String, Object> settings = new LinkedHashMap<String, Object>();
        // These four settings are the only ones offered, and the host comes from the running
        // server.
        settings.put("COM_Host", standIn.getHost());
        settings.put("COM_ConnectTimeoutSec", 5);
        settings.put("COM_ReadTimeoutSec", 10);
        settings.put("COM_SSLKeyStoragePassword", PASSWORD);
        // Answers only readParamAs... calls whose first argument is a key in settings. Any other
        // call, or an unknown key, throws UnsupportedOperationException naming the method and the
        // key, so a setting the client begins to read shows up as a test error.
        ISIngleSectionConfigParams cfg = (ISIngleSectionConfigParams) Proxy.newProxyInstance(
                ISIngleSectionConfigParams.class.getClassLoader(), new Class<?>[] { ISIngleSectionConfigParams.class },
                (proxy, m, args) -> {
                    if (m.getName().startsWith("readParamAs") && settings.containsKey(args[0])) {
                        return settings.get(args[0]);
                    }
                    throw new UnsupportedOperationException(m.getName() + " " + args[0]);
                });
        // The client takes its trust store from these JVM-wide properties, so they are set only
        // around its construction.
        String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
        String[] values = { new File(keyDir, "trust.p12").getPath(), PASSWORD, "PKCS12" };
        String[] previous = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Earlier values are saved so that the rest of the JVM sees them again afterwards.
            previous[i] = System.getProperty(keys[i]);
            System.setProperty(keys[i], values[i]);
        }
        try {
            // keyDir must already have been set by startStandIn. The POS number is 1.
            return new TPCLoyaltyServiceClient(cfg, keyDir.getPath(), "1", shopNumber, journal(), new TXMLHandlerCreator());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                // System.setProperty rejects a null value, so a property that was absent before is
                // cleared instead.
                if (previous[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], previous[i]);
                }
            }
        }
    }

    /** The offline thread of POS 1 in shop 7, not started. */
    public static TPCLoyaltyOfflineThread offlineThread(TPCLoyaltyServiceClient client, TPosData data) {
        // Shop 7 and the PCLOYALTY_ONLINE import type are fixed here, whatever shop the client was
        // made for.
        return new TPCLoyaltyOfflineThread(client, data,
                Fakes.of(ICustomerCardFormatListEditor.ICustomerCardFormatDs.class), 10, true, false, 7, journal(),
                AWebLoyaltyDiscountRule.ImportRuleType.PCLOYALTY_ONLINE);
    }

    /**
     * One pass of the offline thread of POS 1 in shop 7: ping, the rules changed since the last
     * import written to the POS data, offline transactions sent. Waits for the pass to end.
     */
    public static void importRules(TPCLoyaltyServiceClient client, TPosData data) throws Exception {
        // Counted down when the thread reports through importInCompletedRules that its rule import
        // has finished.
        final CountDownLatch imported = new CountDownLatch(1);
        TPCLoyaltyOfflineThread thread = offlineThread(client, data);
        thread.addListener(new IPCLoyaltyServiceListener() {
            @Override
            public String getPCLTag() {
                return "test";
            }

            @Override
            public void importInCompletedRules(ArrayList<IPosImportData.IRuleImportStatus> ruleImportStatuses) {
                imported.countDown();
            }

            @Override
            public void onConnectionStatusChanged(boolean isOnline) {
            }
        });
        // start(true) begins the pass; the calling test thread then waits on the latch.
        thread.start(true);
        // Waits up to 30 seconds; if no report arrives in that time, the test fails.
        if (!imported.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("brak importu reguł");
        }
        // On success the thread is disposed after its one pass.
        thread.dispose();
    }

    /**
     * The online controller of POS 1 in shop 7 on the client; its offline thread is not started.
     */
    public static TPCLoyaltyOnlineControler controller(TPCLoyaltyServiceClient client, TPosData data) {
        // Each call makes a new, unstarted offline thread for the controller. The user interface
        // fake answers every call with Fakes defaults.
        return new TPCLoyaltyOnlineControler(client, offlineThread(client, data), data, Fakes.of(ILoyaltyUserInterface.class), journal(), true);
    }

    /** The PC-Loyalty loyalty service on the controller, with a coupon printer. */
    public static TPCLoyaltyService service(TPCLoyaltyOnlineControler controller, TPosData data) {
        // Every card format lookup throws CARD_NOT_FOUND.
        ICustomerCardFormatListEditor.ICustomerCardFormatDs formats = Fakes.of(ICustomerCardFormatListEditor.ICustomerCardFormatDs.class,
                "getCompatibleCustomerCardFormat", new ECustomerException(ECustomerException.CustomerExceptionType.CARD_NOT_FOUND));
        // The rule manager fake answers with Fakes defaults.
        TPCLoyaltyService service = new TPCLoyaltyService(Fakes.of(IRuleManager.class), controller,
                Fakes.of(IDefaultLoyaltyServiceDataProvider.class), data, formats, Fakes.of(ICustomerListEditor.ICustomerDataSource.class),
                false, false, false, 1, Fakes.of(ILoyaltyUserInterface.class), journal(), true);
        // The coupon printer reports itself available; its other methods return defaults.
        service.setCouponPrinter(Fakes.of(ICouponsPmtPrinter.class, "isCouponPrinterAvailable", true));
        return service;
    }

    public static IEventJournal journal() {
        return Fakes.of(IEventJournal.class);
    }

    public static INumber n(String s) {
        return TNumbersFactory.createNumber(s);
    }

    // ------------------------------------------------------------------ POS loyalty data

    /**
     * The POS side of the PC-Loyalty data: a rule written by the offline thread is stored as the
     * POS rule record (RuleId, Data1/2, Products by product id, Params by ParamType) and read back
     * as a discount rule by card type. Products are known by code through the catalogue.
     */
    public static class TPosData implements IPCLoyaltyServiceDataProvider {
        /**
         * Maps product code to product id. writeWebRule looks up every product code of an imported
         * rule here, so tests fill this map before importing.
         */
        public final Map<String, Integer> catalogue = new LinkedHashMap<String, Integer>();
        /**
         * Imported rules by external id, in insertion order. Importing an id again replaces its
         * rule and keeps its position.
         */
        public final Map<Integer, IWebLoyaltyDiscountRule> rules = new LinkedHashMap<Integer, IWebLoyaltyDiscountRule>();
        /**
         * Null until the first import time is written.
         */
        public IDateTime ruleTimeImport;
        public final ArrayList<Integer> inCompletedRules = new ArrayList<Integer>();
        /**
         * Incremented before use, so the first id handed out is 101, then 102.
         */
        private int requestId = 100;

        @Override
        public String getFirstDefaultCurrencyCode() {
            return "PLN";
        }

        @Override
        public synchronized INumber getRequestId() {
            // synchronized keeps the ids unique when two threads ask at once.
            return TNumbersFactory.createNumber(++requestId);
        }

        @Override
        public INumber getRequestIdWithThrow() {
            return getRequestId();
        }

        @Override
        public String prepareDocNumber(ISaleTransactionInfo saleTransactionInfo) {
            // With PclSale's transaction number 1, this gives PAR/1.
            return "PAR/" + saleTransactionInfo.getTransactionNumber();
        }

        @Override
        public String readConfigValue(String groupName, String name) {
            return "";
        }

        @Override
        public ArrayList<Integer> readInCompletedImportedRule() {
            // Returns a copy, so the caller cannot change the stored list.
            return new ArrayList<Integer>(inCompletedRules);
        }

        @Override
        public ArrayList<Integer> readIncompletedImportedGraphicsForRule() {
            return new ArrayList<Integer>();
        }

        @Override
        public UdrClosableIterator readOfflineTransaction() {
            // An iterator fake whose methods return Fakes defaults.
            return Fakes.of(UdrClosableIterator.class);
        }

        @Override
        public IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRules(Integer cardType) {
            ArrayList<IWebLoyaltyDiscountRule> list = new ArrayList<IWebLoyaltyDiscountRule>();
            for (IWebLoyaltyDiscountRule r : rules.values()) {
                // A rule matches when it has no card type, when no card type is asked for, or when
                // the two are equal. Example: with rules of card types 1, 2 and none, asking for 1
                // gives the rules of 1 and none, and asking for null gives all three.
                if (r.getCardType() == null || cardType == null || r.getCardType().equals(cardType)) {
                    list.add(r);
                }
            }
            return list.toArray(new IWebLoyaltyDiscountRule[list.size()]);
        }

        @Override
        public IDateTime readWebRuleTimeImport() throws Exception {
            // When no import time has been recorded, a fixed default time is returned.
            return ruleTimeImport != null ? ruleTimeImport : TDateTimeFactory.createDateTime(2000, 1, 1);
        }

        @Override
        public void removeAllWebRule() {
            rules.clear();
        }

        @Override
        public void repairInvalidExternalIdInt5OnPointsRule() {
        }

        @Override
        public void setParams(boolean isBusyReloadImage, boolean forceLoad) {
        }

        @Override
        public void writeConfigValue(String groupName, String name, String value) {
        }

        @Override
        public void writeImagesForSavedRules(String list) {
        }

        @Override
        public void writeInCompletedImportedRule(Integer[] ruleIds) {
            // The stored list is replaced, not appended to.
            inCompletedRules.clear();
            inCompletedRules.addAll(Arrays.asList(ruleIds));
        }

        @Override
        public void writeIncompletedImportedGraphicsForRule(Integer[] ruleIds) {
        }

        @Override
        public void writeOfflinePoints(int shopId, int cashDeskId, INumber points, IDateTime dateTime, INumber purchaseAmount) {
        }

        @Override
        public synchronized IPosImportData.IRuleImportStatus writeWebRule(UdrStruct pcl, AWebLoyaltyDiscountRule.ImportRuleType importRuleType)
                throws Exception {
            // RuleExtId must be an integer string. It becomes the POS RuleId, the map key, and,
            // with an L prefix, the ExternalId.
            final int extId = Integer.parseInt(pcl.getFieldStringValue("RuleExtId"));
            TBasicUdrStruct pos = new TBasicUdrStruct();
            pos.addIdentifierValue("RuleId", TUdrIdFactory.createIdFactory().createFromInt(extId));
            pos.addStringValue("ExternalId", "L" + extId);
            pos.addIntegerValue("CardType", pcl.getFieldIntegerValue("CardType"));
            pos.addIntegerValue("Type", pcl.getFieldIntegerValue("Type"));
            pos.addIntegerValue("Priority", pcl.getFieldIntegerValue("Priority"));
            pos.addIntegerValue("IsActive", pcl.getFieldIntegerValue("IsActive"));
            pos.addStringValue("Name", pcl.getFieldStringValue("Name"));
            // Date1 and Date2 are stored as Data1 and Data2, and LastUpdate as lastUpdate.
            pos.addDateValue("Data1", pcl.getFieldDateValue("Date1"));
            pos.addDateValue("Data2", pcl.getFieldDateValue("Date2"));
            pos.addDateValue("lastUpdate", pcl.getFieldDateValue("LastUpdate"));
            for (String f : new String[] { "Number1", "Number2", "Number3", "Number4" }) {
                pos.addBigDecimalValue(f, pcl.getFieldBigDecimalValue(f));
            }
            for (String f : new String[] { "Int1", "Int2", "Int3", "Int4", "Int5" }) {
                pos.addIntegerValue(f, pcl.getFieldIntegerValue(f));
            }
            // The source fields str1 and str2 are lower case; the POS fields are Str1 and Str2.
            pos.addStringValue("Str1", pcl.getFieldStringValue("str1"));
            pos.addStringValue("Str2", pcl.getFieldStringValue("str2"));
            TBaseUdrTable products = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
            // Each product row is renamed field by field: kod, typ, ilosc, cena and param1 become
            // productcode, Type, quantity, price and Param1, and the product id is looked up in
            // catalogue by kod.
            UdrTable pclProducts = pcl.getFieldTableValue("products");
            for (int i = 0; i < pclProducts.getCount(); i++) {
                UdrStruct t = (UdrStruct) pclProducts.getValue(i);
                TBasicUdrStruct row = new TBasicUdrStruct();
                row.addIdentifierValue("ProductId", TUdrIdFactory.createIdFactory().createFromInt(catalogue.get(t.getFieldStringValue("kod"))));
                row.addStringValue("productcode", t.getFieldStringValue("kod"));
                row.addIntegerValue("Type", t.getFieldIntegerValue("typ"));
                row.addBigDecimalValue("quantity", t.getFieldBigDecimalValue("ilosc"));
                row.addBigDecimalValue("price", t.getFieldBigDecimalValue("cena"));
                row.addIntegerValue("Param1", t.getFieldIntegerValue("param1"));
                products.addElement(row);
            }
            pos.addTableValue("Products", products);
            TBaseUdrTable params = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
            // Each param row maps znaczenie to ParamType and keeps param1 and param2 as Param1 and
            // Param2.
            UdrTable pclParams = pcl.getFieldTableValue("params");
            for (int i = 0; i < pclParams.getCount(); i++) {
                UdrStruct p = (UdrStruct) pclParams.getValue(i);
                TBasicUdrStruct row = new TBasicUdrStruct();
                row.addIntegerValue("ParamType", p.getFieldIntegerValue("znaczenie"));
                row.addIntegerValue("Param1", p.getFieldIntegerValue("param1"));
                row.addStringValue("Param2", p.getFieldStringValue("param2"));
                params.addElement(row);
            }
            pos.addTableValue("Params", params);
            // The POS record is read into a rule object, which replaces any earlier rule with the
            // same external id.
            rules.put(extId, TWebLoyaltyDiscountRule.createWebRule(pos));
            // Every write reports Completed, with the external id given as both the external id
            // and the id.
            return Fakes.of(IPosImportData.IRuleImportStatus.class, "getStatus", IPosImportData.IRuleImportStatus.RuleStatus.Completed,
                    "getExternalId", extId, "getId", extId);
        }

        @Override
        public void writeWebRuleTimeImport(IDateTime timeImport) {
            ruleTimeImport = timeImport;
        }
    }

    // ------------------------------------------------------------------ the sale

    /**
     * A sale as the PC-Loyalty session sees it: the loyalty lines of SaleFixture plus the receipt
     * data sent to the server (card, numbers, product names and VAT, vouchers and points
     * payments). A method neither holds fails the test.
     */
    public static class PclSale extends SaleFixture {
        /**
         * Empty until a test sets the card number.
         */
        public String customerCard = "";
        /**
         * One UUID per sale, returned by getTransactionUUID.
         */
        public final UUID uuid = UUID.randomUUID();
        /**
         * One voucher list per line, kept at the same index as items by add; lines must be added
         * through add so that every index has a list.
         */
        public final ArrayList<ArrayList<ILoyaltyDiscountSetter.IVoucherItemRule>> vouchers = new ArrayList<ArrayList<ILoyaltyDiscountSetter.IVoucherItemRule>>();
        public final ArrayList<ILoyaltyDiscountSetter.ILoyaltyPointsPayments> pointPayments = new ArrayList<ILoyaltyDiscountSetter.ILoyaltyPointsPayments>();
        public String serviceRequestId;
        /**
         * Each notify getter returns its own item fake, whose methods give Fakes defaults.
         */
        public final IReceiptStatusNotify status = Fakes.of(IReceiptStatusNotify.class,
                "getInvalidCouponInformation", Fakes.of(IReceiptStatusNotify.IReceiptStatusNotifyItem.class),
                "getCouponEmissionInformation", Fakes.of(IReceiptStatusNotify.IReceiptStatusNotifyItemCouponEmission.class),
                "getCouponRealizationInformation", Fakes.of(IReceiptStatusNotify.IReceiptStatusNotifyItemCouponRealisation.class),
                "getNotifyCashierInformation", Fakes.of(IReceiptStatusNotify.IReceiptStatusNotifyItemCashier.class),
                "getNotifyPcLPointDiscount", Fakes.of(IReceiptStatusNotify.IReceiptStatusNotifyItemPCLPointDiscount.class));

        /**
         * The inherited setter looks methods up on SaleFixture and so misses the methods added
         * here. This proxy looks them up on PclSale, so code that calls the receipt methods below
         * must be given pcl.
         */
        public final ILoyaltyDiscountSetter pcl = (ILoyaltyDiscountSetter) Proxy.newProxyInstance(
                ILoyaltyDiscountSetter.class.getClassLoader(), new Class<?>[] { ILoyaltyDiscountSetter.class }, (proxy, m, args) -> {
                    Method own;
                    try {
                        own = PclSale.class.getMethod(m.getName(), m.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        throw new UnsupportedOperationException("PclSale: " + m);
                    }
                    try {
                        return own.invoke(this, args);
                    } catch (InvocationTargetException e) {
                        // The target's own exception is rethrown as is.
                        throw e.getCause();
                    }
                });

        @Override
        public PclSale add(String barcode, int productId, String quantity, String price) {
            // Overrides add so that a voucher list is created for every new line.
            super.add(barcode, productId, quantity, price);
            vouchers.add(new ArrayList<ILoyaltyDiscountSetter.IVoucherItemRule>());
            return this;
        }

        public String getCustomerCard() {
            return customerCard;
        }

        public UUID getTransactionUUID() {
            return uuid;
        }

        public int getTransactionNumber() {
            return 1;
        }

        public boolean isSaveAsReceipt() {
            return true;
        }

        public boolean isSplitItemsByDiscountValue() {
            return false;
        }

        public IReceiptStatusNotify getStatusInfo() {
            return status;
        }

        public void setServiceRequestId(String requestId) {
            // Kept in a public field for tests to read.
            serviceRequestId = requestId;
        }

        public String getItemProductDefaultBarcode(int i) {
            return getItemBarcode(i);
        }

        public String getItemProductName(int i) {
            // The name is Towar followed by the line's barcode.
            return "Towar " + getItemBarcode(i);
        }

        public IVatRate getItemProductVatRate(int i) {
            // Returns a new VAT rate fake of 23 on each call.
            return Fakes.of(IVatRate.class, "getNumericValue", n("23"));
        }

        public boolean isItemReturn(int i) {
            return false;
        }

        public ArrayList<ILoyaltyDiscountSetter.IDiscountItemRule> getPCLoyaltyDiscount(int i) {
            // Returns the live list of the line's rule discounts, the same list addDiscount fills
            // and discountAmount reads, so discounts added either way count in the line value.
            return items.get(i).ruleDiscounts;
        }

        public ArrayList<ILoyaltyDiscountSetter.IVoucherItemRule> getPCLoyaltyVoucher(int i) {
            return vouchers.get(i);
        }

        public INumber getPCLoyaltyVouchersValue(int i) {
            // Sums the values of the line's vouchers; 0 when it has none.
            INumber sum = TNumbersFactory.ZERO;
            for (ILoyaltyDiscountSetter.IVoucherItemRule v : vouchers.get(i)) {
                sum = sum.add(v.getValue());
            }
            return sum;
        }

        public void addPCLoyaltyVoucher(int i, ILoyaltyDiscountSetter.IVoucherItemRule voucher) {
            vouchers.get(i).add(voucher);
        }

        public void clearPcLoyaltyVouchers(int i) {
            vouchers.get(i).clear();
        }

        public ArrayList<ILoyaltyDiscountSetter.ILoyaltyPointsPayments> getPCLoyaltyPointPayments() {
            return pointPayments;
        }

        public void addPCLoyaltyPointsPayments(ILoyaltyDiscountSetter.ILoyaltyPointsPayments payment) {
            pointPayments.add(payment);
        }

        public void clearPCLoyaltyPayments() {
            pointPayments.clear();
        }
    }
}
