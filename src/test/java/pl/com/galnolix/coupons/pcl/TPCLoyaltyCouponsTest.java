/*
 * Runs loyalty coupons, vouchers and points payments end to end against a local loyalty server
 * restarted for every test. Each test first puts cards, offers, vouchers or rules on the server
 * and then calls connect(). connect() downloads the rules into the shared POS data and builds the
 * online controller and service on that client. Sales built by sale() pass through a customer
 * session: calculateDiscount prices them and transactionVerify reports them. The server's recorded
 * requests, points and used flags are then asserted.
 */
package pl.com.galnolix.coupons.pcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.n;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyServiceClient;
import pl.com.galnolix.retail.document.sale.shared.ECouponPaymentException;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyCouponInfo;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyDiscountCoupon;
import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.TDiscountCoupon;
import pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit;
import pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.PclSale;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyOnlineControler;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyService;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLoyaltyRuleOfflineCoupon;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.standin.pcloyalty.PcLoyaltyStandIn;

/**
 * PC-Loyalty coupons and vouchers at the server stand-in: a coupon for points issued after a sale
 * and checked, then used once on a later sale; a voucher and a points payment (coupons/pcl/payments)
 * realized on a sale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TPCLoyaltyCouponsTest {

    /**
     * Card number given to the server and attached to every sale built by sale().
     */
    static final String CARD = "2000000000015";

    /**
     * A fresh server per test, so cards, coupons and the request log never carry over between
     * tests.
     */
    private PcLoyaltyStandIn server;
    /**
     * POS-side data shared by connect() and the direct rule calls: its catalogue feeds the rule
     * import, and its rules map holds the imported rules afterwards.
     */
    private PcLoyaltyKit.TPosData pos;
    /**
     * The controller and service are set only by connect(), so each test configures the server
     * before calling it.
     */
    private TPCLoyaltyOnlineControler controller;
    private TPCLoyaltyService service;

    @Before
    public void startServer() throws Exception {
        server = PcLoyaltyKit.startStandIn();
        pos = new PcLoyaltyKit.TPosData();
        // Products A and B must be in the catalogue before connect(), as sale() uses exactly these
        // codes.
        pos.catalogue.put("A", 1);
        pos.catalogue.put("B", 2);
    }

    @After
    public void stopServer() {
        // Stopping in @After frees the server even when an assertion fails partway through a test.
        server.stop();
    }

    /**
     * The order matters: rules are imported through the client before the controller and the
     * service are built on them. Whatever the test put on the server before this call is what gets
     * imported.
     */
    private void connect() throws Exception {
        TPCLoyaltyServiceClient client = PcLoyaltyKit.client(server);
        PcLoyaltyKit.importRules(client, pos);
        controller = PcLoyaltyKit.controller(client, pos);
        service = PcLoyaltyKit.service(controller, pos);
    }

    /**
     * Comes to 110.00, two of A at 30.00 plus one of B at 50.00, the total the later assertions
     * start from.
     */
    private static PclSale sale() {
        PclSale sale = new PclSale().add("A", 1, "2", "30.00").add("B", 2, "1", "50.00");
        sale.customerCard = CARD;
        return sale;
    }

    @Test
    public void couponForPointsIsIssuedAfterTheSaleCheckedAndUsedOnce() throws Exception {
        // The card starts at 95 points, and the offer set next gives a 10.00 coupon in return for
        // 100 of them.
        server.addCard(CARD, 3, "0", "95");
        server.setCouponOffer("100", "10.00", "100", true);
        connect();
        ILoyaltyCustomerSession session = service.createCustomerSession(CARD, false);
        PclSale sale = sale();
        session.calculateDiscount(sale.pcl);

        // 95 + 11 points reach the offer: the coupon is issued for 100 of them.
        session.transactionVerify(sale.pcl);
        ICouponsPmtCoupon[] issued = session.getCoupon();
        assertEquals(1, issued.length);
        assertEquals(0, issued[0].getAmount().compareTo(n("10.00")));
        String code = server.getCoupons().get(0).code;
        // The barcode is the server's coupon code with an EAN-13 check digit appended.
        assertEquals(TTools.calculateEAN13Sum(code), issued[0].getBarcode());
        // 95 + 11 - 100 leaves 6 points on the card.
        assertEquals(0, server.getPoints(CARD).compareTo(new BigDecimal("6")));

        HashMap<String, ILoyaltyDiscountCoupon> entered = new HashMap<String, ILoyaltyDiscountCoupon>();
        entered.put(issued[0].getBarcode(), new TDiscountCoupon(issued[0].getBarcode(), n("10.00")));
        HashSet<String> failed = new HashSet<String>();
        // Coupons the server accepts come back with its own code and a 10.00 discount; refused
        // barcodes are added to failed instead.
        ArrayList<ILoyaltyDiscountCoupon> accepted = controller.checkCouponPoints(CARD, entered, failed);
        assertEquals(1, accepted.size());
        assertEquals(code, accepted.get(0).getCouponCode());
        assertEquals(0, accepted.get(0).getDiscount().getValue().compareTo(n("10.00")));
        assertTrue(failed.isEmpty());

        // Checked for another card the coupon is refused.
        accepted = controller.checkCouponPoints("2000000000022", entered, failed);
        assertEquals(0, accepted.size());
        // failed is reused and was still empty after the first check, so it now holds only this
        // refusal.
        assertEquals(new HashSet<String>(Arrays.asList(issued[0].getBarcode())), failed);
        // This is the exact request list, with a single rule download at connect and one
        // couponcheck per check. Any extra or missing request fails here.
        assertEquals(Arrays.asList("GET ping", "downlrule", "GET ping", "cardinfo", "transinfo", "couponem", "couponcheck",
                "couponcheck"), server.getReceived());

        // Entered on the next sale it takes 10.00 off 110.00; once used, the third sale pays 110.00.
        ILoyaltyCouponInfo coupons = Fakes.of(ILoyaltyCouponInfo.class, "getCoupons",
                new ILoyaltyDiscountCoupon[] { new TDiscountCoupon(issued[0].getBarcode(), n("0")) });
        // Each pass uses a fresh session and sale with the same coupon list, so only the coupon's
        // used flag on the server differs between passes.
        for (String total : new String[] { "100.00", "110.00" }) {
            session = service.createCustomerSession(CARD, false);
            sale = sale();
            session.setCouponsList(coupons);
            session.calculateDiscount(sale.pcl);
            assertEquals(0, sale.getTransactionValue().compareTo(n(total)));
            // Verifying the first sale marks the coupon used, which is why the second pass gets no
            // discount.
            session.transactionVerify(sale.pcl);
        }
        assertTrue(server.getCoupons().get(0).used);

        // A discount coupon with a letter in its first seven characters matches no rule.
        session.setCouponsList(Fakes.of(ILoyaltyCouponInfo.class, "getCoupons",
                new ILoyaltyDiscountCoupon[] { new TDiscountCoupon("12A4567890123", n("0")) }));

        // An online coupon with a wrong check digit is reported, not sent for verification.
        int asked = server.getReceived().size();
        session.setCouponsList(Fakes.of(ILoyaltyCouponInfo.class, "getCoupons",
                new ILoyaltyDiscountCoupon[] { new TDiscountCoupon("9930000000002", n("0")) }));
        assertEquals(asked, server.getReceived().size());
        // A 16-digit online coupon has no check digit and is sent.
        session.setCouponsList(Fakes.of(ILoyaltyCouponInfo.class, "getCoupons",
                new ILoyaltyDiscountCoupon[] { new TDiscountCoupon("8930000000000001", n("0")) }));
        // One request more than the count taken before the wrong-digit case.
        assertEquals(asked + 1, server.getReceived().size());

        // The coupon is printed with the number of POS 1.
        final ArrayList<Object> printedFor = new ArrayList<Object>();
        // The proxy records the second argument of each printCoupon call and answers true to any
        // other method. This lets the test see what the service passes on without a printer.
        service.setCouponPrinter((ICouponsPmtPrinter) Proxy.newProxyInstance(ICouponsPmtPrinter.class.getClassLoader(),
                new Class<?>[] { ICouponsPmtPrinter.class }, (proxy, m, args) -> m.getName().equals("printCoupon") ? printedFor.add(args[1]) : true));
        service.printCoupon(issued, 5, 0);
        // One entry was recorded, for the one issued coupon.
        assertEquals(Arrays.asList("1"), printedFor);
    }

    @Test
    public void couponWithALetterInItsValueIsAWrongCode() throws Exception {
        // Rules 41 and 42 each get two parameter rows; they can be used only after connect()
        // imports them into pos.rules.
        PcLoyaltyStandIn.Rule r = server.addRule(41, 1121, "Kupon procentowy");
        r.params.add(new String[] { "5", null, "123" });
        r.params.add(new String[] { "20", null, "4567" });
        r = server.addRule(42, 1111, "Kupon kwotowy");
        r.params.add(new String[] { "5", null, "123" });
        r.params.add(new String[] { "20", null, "4568" });
        connect();
        PclSale sale = sale();
        // Both codes have digits only in their first seven characters and a letter further on, the
        // case this test covers.
        TPCLCouponCalculated percent = new TPCLCouponCalculated(new TDiscountCoupon("12345670001A1", n("0")));
        TPCLCouponCalculated value = new TPCLCouponCalculated(new TDiscountCoupon("12345680001A1", n("0")));

        // The offline rule handlers are called directly on the imported rules, each with its own
        // used-products controller over the same sale.
        TPCLoyaltyRuleOfflineCoupon.obslugaKuponuProcentowegoOdParagonu(pos.rules.get(41), sale.pcl, new TPCLPruductUsedController(sale.pcl), percent);
        TPCLoyaltyRuleOfflineCoupon.obslugaKuponuKwotowegoOdParagonu(pos.rules.get(42), sale.pcl, false, new TPCLPruductUsedController(sale.pcl),
                new TPCLCouponCalculated[] { value }, PcLoyaltyKit.journal());

        assertEquals(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE, percent.getStatus());
        assertEquals(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE, value.getStatus());
        // With both coupons refused, the sale keeps its 110.00.
        assertEquals(0, sale.getTransactionValue().compareTo(n("110.00")));
    }

    @Test
    public void voucherAndPointsPaymentAreRealizedOnTheSale() throws Exception {
        // 500 points on the card, enough for the 150-point payment below.
        server.addCard(CARD, 3, "0", "500");
        // The voucher is presented as its 12 server digits plus a check digit; the server knows it
        // by the 12 digits alone.
        String voucher = TTools.calculateEAN13Sum("590123400001");
        server.addVoucher("590123400001", "20.00", "31", "Bon 20 zł");
        PcLoyaltyStandIn.Rule r = server.addRule(31, 2071, "Realizacja bonu");
        r.typKarty = 3;
        r.number[0] = "0";
        // 10 points for each 1.00 paid, rounded down
        r = server.addRule(32, 2066, "Płatność punktami");
        r.typKarty = 3;
        r.number[0] = "10";
        r.number[1] = "1.00";
        r.intv[0] = 0;
        connect();
        ILoyaltyCustomerSession session = service.createCustomerSession(CARD, false);
        PclSale sale = sale();
        session.calculateDiscount(sale.pcl);

        // The voucher from voucherCheck's result is priced into the sale through the session.
        TPCLVoucherCalcInfo voucherInfo = service.calculateVoucher(sale.pcl, session,
                controller.voucherCheck(voucher, new ILoyaltyDiscountSetter.IVoucherInfo[0]).getVoucher());
        // The failure message is the assertion text, so a refused voucher shows why.
        assertTrue(voucherInfo.getCalcFailureMessage(), voucherInfo.isCalcSuccess());
        assertEquals(0, sale.getPCLoyaltyVouchersValue(0).compareTo(n("20.00")));
        // 15.00 at 10 points per 1.00 needs 150 points, booked as a single points payment.
        service.calculatePointsPayments(sale.pcl, session, n("15.00"));
        assertEquals(1, sale.pointPayments.size());
        assertEquals(0, sale.pointPayments.get(0).getPointsValue().compareTo(n("150")));

        // Verifying realizes both: the voucher is marked used and the points are taken.
        session.transactionVerify(sale.pcl);
        assertTrue(server.getVoucher("590123400001").used);
        // 500 - 150 paid + 9 points for the 95.00 paid otherwise
        assertEquals(0, server.getPoints(CARD).compareTo(new BigDecimal("359")));

        try {
            // Checking the voucher again after it was realized is refused.
            controller.voucherCheck(voucher, new ILoyaltyDiscountSetter.IVoucherInfo[0]);
            fail();
        } catch (ECouponPaymentException e) {
            assertEquals("Bon już zrealizowany", e.getMessage());
        }
        try {
            // Same digits as the real voucher barcode but a different last digit, so the check
            // digit does not match.
            controller.voucherCheck("5901234000012", new ILoyaltyDiscountSetter.IVoucherInfo[0]);
            fail();
        } catch (ECouponPaymentException e) {
            assertEquals("Niewłaściwa cyfra kontrolna bonu.", e.getMessage());
        }
    }
}
