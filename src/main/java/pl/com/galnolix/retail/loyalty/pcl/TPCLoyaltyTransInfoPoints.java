/*
 * Holds one transaction's loyalty point figures: the balance before and after, the calculated
 * points, the income and the outcome. The no-argument constructor marks the data as offline and
 * leaves every figure at zero. The other constructor stores whole-point values and leaves the
 * offline flag false.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLoyaltyTransInfoPoints{
    private INumber pointsBeforeTransaction = TNumbersFactory.ZERO;
    private INumber pointsAfterTransaction = TNumbersFactory.ZERO;
    private INumber pointsCalculated = TNumbersFactory.ZERO;
    private INumber pointsIncome = TNumbersFactory.ZERO;
    private INumber pointsOutcome = TNumbersFactory.ZERO;
    
    /**
     * Only the no-argument constructor sets this to true.
     */
    private boolean isOffline = false;
    
    public TPCLoyaltyTransInfoPoints(){
        isOffline = true;
    }
    public TPCLoyaltyTransInfoPoints(INumber pointsBeforeTransaction, INumber pointsAfterTransaction, INumber pointsCanCalculated, INumber transactionPointsIncome, INumber transactionPointsOutcome){
        // Each input is wrapped by createNumber and rounded to zero decimals in DOWN mode, so 12.7
        // points are kept as 12.
        this.pointsBeforeTransaction = TNumbersFactory.createNumber(pointsBeforeTransaction).round(0, INumber.ROUNDING_MODE.DOWN);
        this.pointsAfterTransaction = TNumbersFactory.createNumber(pointsAfterTransaction).round(0, INumber.ROUNDING_MODE.DOWN);
        this.pointsCalculated = TNumbersFactory.createNumber(pointsCanCalculated).round(0, INumber.ROUNDING_MODE.DOWN);
        this.pointsIncome = TNumbersFactory.createNumber(transactionPointsIncome).round(0, INumber.ROUNDING_MODE.DOWN);
        this.pointsOutcome = TNumbersFactory.createNumber(transactionPointsOutcome).round(0, INumber.ROUNDING_MODE.DOWN);
    }
    public INumber getPointsBeforeTransaction(){
        return pointsBeforeTransaction;
    }
    public INumber getPointsAfterTransaction(){
        return pointsAfterTransaction;
    }
    /**
     * Returns the value that was passed as pointsCanCalculated.
     */
    public INumber getPointsCalculated(){
        return pointsCalculated;
    }
    public boolean isOffline(){
        return isOffline;
    }
    public INumber getTransactionPointsIncome(){
        return pointsIncome;
    }
    public INumber getTransactionPointsOutcome(){
        return pointsOutcome;
    }
}
