/*
 * Exercises the coupon payment factory on its own. A transaction from the service returned by
 * createServiceSpoof refuses vouchers. An amount coupon builds its barcode from prefix, amount and
 * check digit. An issued bon keeps its id until a barcode is filled in.
 */
package pl.com.galnolix.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;

import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Voucher payments of a sale through the coupon payment factory.
 */
public class TFactoryCouponsPmtTest {

    @Test
    public void voucherForASaleWithoutAServiceIsRefusedForGood() {
        SaleFixture sale = new SaleFixture().add("5900000000011", 1, "2", "30.00");
        UUID saleId = UUID.randomUUID();
        // This service reports itself inactive. Its transaction refuses the coupon with a message
        // and no retry hint, and records neither a value nor a coupon.
        ICouponsPmtService service = TFactoryCouponsPmt.createServiceSpoof();
        ICouponsPmtTransaction payment = service.createTransaction(saleId.toString());

        assertFalse(service.isActive());
        assertEquals("Brak serwisu", service.getDescription());
        try {
            payment.addCoupon(null, "2901234000256", sale.setter, TNumbersFactory.createNumber("25"), saleId);
            fail();
        } catch (ECouponsException e) {
            assertEquals("Funkcja nieobsługiwana", e.getMessage());
            assertFalse(e.isRetrySuggested());
        }
        assertTrue(payment.getTotalValue().isZero());
        assertEquals(0, payment.getCoupons().length);
    }

    @Test
    public void amountBasedVoucherBarcodeCarriesTheAmountAndACheckDigit() {
        // Worked example: prefix 2901234, then the amount 25 written as 00025, then check digit 6,
        // gives 2901234000256.
        ICouponsPmtCoupon voucher = TFactoryCouponsPmt.createCoupon("2901234", TNumbersFactory.createNumber("25"), null, null, "K1", "",
                ICouponsPmtCoupon.CouponAmountType.kwota, true, false, "PLN");
        assertEquals("2901234000256", voucher.getBarcode());

        // 250000 does not fit the five amount digits, and the expected barcode holds 99999 in
        // their place.
        voucher.feelBarcodeWithAmount(TNumbersFactory.createNumber("250000"));
        assertEquals("2901234999994", voucher.getBarcode());

        // A 16-digit code replaces the barcode as given, with no check digit added.
        voucher.fillCoupon("1234567890123456", null, null, null);
        assertEquals("1234567890123456", voucher.getBarcode());
    }

    @Test
    public void emittedBonKeepsItsEmissionIdUntilTheServerGivesItsCode() {
        // As TRuleVoucher emits it: a random UUID as the id, the cash register number last.
        String emissionId = UUID.randomUUID().toString();
        ICouponsPmtCoupon bon = TFactoryCouponsPmt.createBon(ICouponsPmtCoupon.CouponType.bon, TNumbersFactory.createNumber("20"),
                emissionId, "Bon 20 zł", "3", null);
        assertEquals(emissionId, bon.getCouponId());
        assertEquals("Bon 20 zł", bon.getDescription());

        // Twelve digits get a check digit appended, so 590123400001 becomes 5901234000017.
        bon.fillCoupon("590123400001", null, null, null);
        assertEquals("5901234000017", bon.getBarcode());
    }
}
