/*
 * Carries a discounted value, a discount value and the list of item indexes they refer to. The
 * fields are set only by the constructor, and the getters return them as stored, so callers share
 * the list object.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TRoznicaWWartosciRabatu {

    private INumber discountValue = TNumbersFactory.ZERO;
    private INumber discountedValue = TNumbersFactory.ZERO;
    /**
     * The constructor replaces this empty list with its argument, so passing null leaves the field
     * null.
     */
    private ArrayList<Integer> itemIndexList = new ArrayList<Integer>();

    public TRoznicaWWartosciRabatu(INumber discountedValue, INumber discountValue, ArrayList<Integer> itemIndexList) {
        this.discountedValue = discountedValue;
        this.discountValue = discountValue;
        this.itemIndexList = itemIndexList;
    }

    public INumber getDiscountValue() {
	return discountValue;
    }

    public INumber getDiscountedValue() {
	return discountedValue;
    }

    public ArrayList<Integer> getItemIndexList() {
	return itemIndexList;
    }

}
