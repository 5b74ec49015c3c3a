/*
 * Loads discount levels from a UDR iterator, finds one by level number, and fills an empty
 * DiscountLevel table with starting levels.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDiscountLevelList extends TList<TDiscountLevel> {

    public TDiscountLevelList(UdrClosableIterator udr) throws UdrException{
        super();

        while (udr.next()) {
            add(new TDiscountLevel(udr.getCurrentValue()));
        }
    }

    /**
     * Returns the first level whose number equals id, or null when none does.
     */
    public TDiscountLevel getById(int id){
        for(TDiscountLevel actElem : getElements()){
            if(actElem.getId() == id){
                return actElem;
            }
        }
        return null;
    }

    /**
     * Runs only when the DiscountLevel table is empty, so existing levels are never replaced. It
     * then saves ten levels numbered 1 to 10, one per entry of discountRates, each with rate 0 and
     * the other TDiscountLevel defaults, passing true to saveRecord.
     */
    public static void initializeDiscountLevelTable(IDatabase database) throws EDatabaseException {
        float [] discountRates = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

        if (database.isEmpty(new IDatabase.ETable[] {IDatabase.ETable.DiscountLevel})) {
            for (int i = 0; i < discountRates.length; i++) {
                TDiscountLevel discountLevel = new TDiscountLevel();
                discountLevel.setId(i + 1);
                discountLevel.setDiscountRate(TNumbersFactory.createNumber(discountRates[i]));
                database.saveRecord(discountLevel, true);
            }
        }
    }
}
