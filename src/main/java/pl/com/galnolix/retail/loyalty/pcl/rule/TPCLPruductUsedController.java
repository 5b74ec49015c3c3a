/*
 * Tracks an available quantity per item index in a map keyed by that index. The
 * ILoyaltyDiscountSetter constructor adds one entry for each item: 0 for storno items or items
 * already under a web rule, and the item's quantity otherwise. Callers can overwrite entries with
 * setAvailableQuantity and then query them.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.HashMap;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLPruductUsedController {

    private HashMap<Integer, INumber> mapa = new HashMap<>();

    public TPCLPruductUsedController() {
    }

    public TPCLPruductUsedController(ILoyaltyDiscountSetter wod) throws ELoyaltyException {
        for (int i = 0; i < wod.getItemsCount(); i++) {
            INumber dostepnaIlosc = TNumbersFactory.ZERO;

            if (!wod.isItemStorno(i) && !wod.isUsedWebRule(i)) {
                dostepnaIlosc = wod.getItemQuantity(i);

            }

            setAvailableQuantity(i, dostepnaIlosc);
        }
    }

    public void setAvailableQuantity(int i, INumber dostepnaIlosc) {
        mapa.put(i, dostepnaIlosc);
    }

    /**
     * Returns null for an index that was never set.
     */
    public INumber get(int i) {
        return mapa.get(i);
    }

    public int getSize() {
        return mapa.size();
    }


    /**
     * An index with no entry counts as below one; isMoreThanZero treats it the same way.
     */
    protected boolean isMoreOrEqualsThanOne(int nr_pozycji) {
        if (!mapa.containsKey(nr_pozycji))
            return false;

        return mapa.get(nr_pozycji).compareTo(TNumbersFactory.ONE) >= 0;
    }

    public boolean isMoreThanZero(int nr_pozycji) {
        if (!mapa.containsKey(nr_pozycji))
            return false;

        return mapa.get(nr_pozycji).compareTo(TNumbersFactory.ZERO) > 0;
    }

    /**
     * True only when the map is non-empty and no entry for indices 0 to size-1 is above zero.
     * Example: quantities {0, 0} give true and {0, 2} give false.
     */
    protected boolean czyNaWszystkichPozycjachWystapilRabat() {
        if (mapa.size() == 0)
            return false;

        for (int i = 0; i < mapa.size(); i++) {
            if (mapa.get(i).compareTo(TNumbersFactory.ZERO) > 0)
            {
                return false;
            }
        }

        return true;
    }
}
