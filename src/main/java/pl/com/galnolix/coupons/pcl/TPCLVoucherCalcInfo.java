/*
 * Holds the result of a voucher value calculation, either a used value or a failure message,
 * depending on which constructor runs.
 */
package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLVoucherCalcInfo {

    private INumber usedValue = TNumbersFactory.ZERO;
    private boolean isCalcSuccess = false;
    private String calcFailureMessage = ""; //$NON-NLS-1$
     
    /**
     * Failure case: success stays false and the used value stays ZERO.
     */
    public TPCLVoucherCalcInfo(String failureMessage) {
        this.calcFailureMessage = failureMessage;   
    }
    
    /**
     * Success case: the failure message stays empty.
     */
    public TPCLVoucherCalcInfo(INumber usedValue) {
        this.usedValue = usedValue;
        this.isCalcSuccess = true;  
    }
    
    public INumber getUsedValue() {
        return usedValue;
    }

    public boolean isCalcSuccess() {
        return isCalcSuccess;
    }

    public String getCalcFailureMessage() {
        return calcFailureMessage;
    }   
    
}
