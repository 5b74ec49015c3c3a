/*
 * Holds the last transaction, coupon emission and fiscal gift exchanged with PC-Loyalty, each
 * paired with its request id. Each pair is written through its own setters. Its isLast check
 * reports true only after both halves are set, and setting either half to null makes it false
 * again.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import pl.com.galnolix.pcloyaltyinterface.TRPCLCoupon;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransaction;
import pl.com.galnolix.utilities.numbers.INumber;

public class TPCLoyaltyPackageBuffer {
    
    /**
     * The transaction and lastTransactionRequestId form one pair, and isLastTransaction needs both
     * of them non-null.
     */
    private TRPCLTransaction lastTransaction = null;
    private INumber lastTransactionRequestId = null;

    /**
     * Pairs with lastCouponEmissionRequestId for isLastCouponEmission.
     */
    private TRPCLCoupon lastCouponEmission = null;
    private INumber lastCouponEmissionRequestId = null;

    /**
     * Uses the same transaction type as lastTransaction but is kept apart, so storing a fiscal
     * gift never replaces the last transaction.
     */
    private TRPCLTransaction lastFiscalGift = null;
    private INumber lastFiscalGiftRequestId = null;

    /**
     * @return the lastTransaction
     */
    public TRPCLTransaction getLastTransaction() {
        return lastTransaction;
    }

    /**
     * @param lastTransaction the lastTransaction to set
     */
    public void setLastTransaction(TRPCLTransaction lastTransaction) {
        this.lastTransaction = lastTransaction;
    }

    /**
     * @return the lastTransactionRequestId
     */
    public INumber getLastTransactionRequestId() {
        return lastTransactionRequestId;
    }

    /**
     * @param lastTransactionRequestId the lastTransactionRequestId to set
     */
    public void setLastTransactionRequestId(INumber lastTransactionRequestId) {
        this.lastTransactionRequestId = lastTransactionRequestId;
    }
    
    /**
     * False while either half of the pair is missing, for example when the transaction is set but
     * its request id is not yet.
     */
    public boolean isLastTransaction(){
        return (lastTransaction != null) && (lastTransactionRequestId != null);
    }

    /**
     * @return the lastCouponEmission
     */
    public TRPCLCoupon getLastCouponEmission() {
        return lastCouponEmission;
    }

    /**
     * @param lastCouponEmission the lastCouponEmission to set
     */
    public void setLastCouponEmission(TRPCLCoupon lastCouponEmission) {
        this.lastCouponEmission = lastCouponEmission;
    }

    /**
     * @return the lastCouponEmissionRequestId
     */
    public INumber getLastCouponEmissionRequestId() {
        return lastCouponEmissionRequestId;
    }

    /**
     * @param lastCouponEmissionRequestId the lastCouponEmissionRequestId to set
     */
    public void setLastCouponEmissionRequestId(INumber lastCouponEmissionRequestId) {
        this.lastCouponEmissionRequestId = lastCouponEmissionRequestId;
    }
    
    /**
     * Both the coupon and its request id must be present.
     */
    public boolean isLastCouponEmission(){
        return ((lastCouponEmission != null) && (lastCouponEmissionRequestId != null));
    }

    /**
     * @return the lastFiscalGift
     */
    public TRPCLTransaction getLastFiscalGift() {
        return lastFiscalGift;
    }

    /**
     * @param lastFiscalGift the lastFiscalGift to set
     */
    public void setLastFiscalGift(TRPCLTransaction lastFiscalGift) {
        this.lastFiscalGift = lastFiscalGift;
    }

    /**
     * @return the lastFiscalGiftRequestId
     */
    public INumber getLastFiscalGiftRequestId() {
        return lastFiscalGiftRequestId;
    }

    /**
     * @param lastFiscalGiftRequestId the lastFiscalGiftRequestId to set
     */
    public void setLastFiscalGiftRequestId(INumber lastFiscalGiftRequestId) {
        this.lastFiscalGiftRequestId = lastFiscalGiftRequestId;
    }
    
    /**
     * Both the fiscal gift and its request id must be present.
     */
    public boolean isLastFiscalGift(){
        return ((lastFiscalGift != null) && (lastFiscalGiftRequestId!= null));
    }

}
