/*
 * Presents PC-Loyalty transaction points as a loyalty points session. Every value is read from the
 * TPCLoyaltyTransInfoPoints given at construction, at the moment it is requested. waitForAnswer
 * fails when that data is marked offline. Points are never saved locally.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyMessage;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLoyaltyPointsSesssion implements ILoyaltyPointsSession {

    private TPCLoyaltyTransInfoPoints locTransInfoPoints = null;   

    public TPCLoyaltyPointsSesssion(TPCLoyaltyTransInfoPoints transInfoPoints) {
        this.locTransInfoPoints = transInfoPoints;       
    }

    @Override
    public ILoyaltyPointsInfo getPoints() throws ELoyaltyException {
        // A fresh wrapper over the same instance, so later changes to it show through.
        return new TLocPointsInfo(locTransInfoPoints);
    }

    @Override
    public void waitForAnswer(long timeout) throws ELoyaltyException {
        // Returns at once when online, with no waiting. Offline data makes it throw with an empty
        // message.
        if (locTransInfoPoints.isOffline()) {
            throw new ELoyaltyException("");
        }
    }

    /**
     * Nothing needs releasing at the end of the session.
     */
    @Override
    public void completed() {
    }

    @Override
    public boolean isSavePointsLocal() {
        return false;
    }

    /**
     * Maps the points data onto ILoyaltyPointsInfo. Balance, transaction, income and outcome
     * points come from it, and the remaining members return empty or zero values.
     */
    private class TLocPointsInfo implements ILoyaltyPointsInfo {

        private TPCLoyaltyTransInfoPoints transInfoPoints = null;

        public TLocPointsInfo(TPCLoyaltyTransInfoPoints transInfoPoints) {
            this.transInfoPoints = transInfoPoints;
        }

        @Override
        public INumber getAccountBalance() {
            return transInfoPoints.getPointsAfterTransaction();
        }

        @Override
        public INumber getTransactionPoints() {
            return transInfoPoints.getPointsCalculated();
        }
        
        @Override
        public ILoyaltyMessage[] getMessage() {
            return new ILoyaltyMessage[]{};
        }

        @Override
        public UdrStruct getTransactionPointsDetails() {
            // An empty structure, so callers receive no per-item breakdown.
            return new TBasicUdrStruct();
        }

        @Override
        public INumber getTransactionPointsOnAccountMother() {
            // Always zero, since nothing is booked on a mother account here.
            return TNumbersFactory.ZERO;
        }
        
        @Override
        public INumber getTransactionIncomePoints() {
            return transInfoPoints.getTransactionPointsIncome();
        }

        @Override
        public INumber getTransactionOutcomePoints() {
            return transInfoPoints.getTransactionPointsOutcome();
        }

        @Override
        public boolean isCalculatedZeroPoints() {
            // Always false, whatever the calculated points are.
            return false;
        }

    }

}
