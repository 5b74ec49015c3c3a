/*
 * Immutable holder for the three values given at construction, returned unchanged through the
 * ISaleSubtotalInfo getters: whether calculations finished, whether the subtotal was cancelled,
 * and a comment.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;

/**
 * Wynik podsumowania paragonu przez sesję lojalnościową.
 */
public class TLoyaltyReceiptSubtotalInfo implements ISaleTransactionInfo.ISaleSubtotalInfo {

    private final boolean calculationsDone;
    private final boolean cancelled;
    private final String comment;

    public TLoyaltyReceiptSubtotalInfo(boolean calculationsDone, boolean cancelled, String comment) {
        this.calculationsDone = calculationsDone;
        this.cancelled = cancelled;
        // The comment is stored as given, with no check, so it is null if the caller passes null.
        this.comment = comment;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isCalculationsDone() {
        return calculationsDone;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
