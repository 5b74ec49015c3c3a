package pl.com.galnolix.retail.document.sale.shared;

import pl.com.galnolix.coupons.ECouponsException;

/**
 * Odrzucenie płatności bonem w sprzedaży. To ten sam błąd co ECouponsException: retrySuggested
 * mówi, czy powtórzenie operacji może się udać.
 */
public class ECouponPaymentException extends ECouponsException {

    private static final long serialVersionUID = 1L;

    public ECouponPaymentException(String msg, boolean retrySuggested) {
        super(msg, retrySuggested);
    }
}
