/*
 * Applies manually entered discounts to the lines of a loyalty transaction. A transaction-wide
 * manual discount and a map of per-line manual discounts are held as session state.
 * setManualDiscount and setManualItemDiscount fill that state, and calculateDiscount or
 * calculateDiscountChangedLines then push it to the lines through the ILoyaltyDiscountSetter. A
 * per-line RATE discount wins over a positive transaction-wide RATE, while a transaction-wide
 * VALUE discount goes to the transaction as a whole instead of to lines.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.IDiscount.DiscountType;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

abstract public class ALoyaltyDiscountCalculator implements  ILoyaltyCustomerSession {
    /**
     * Transaction-wide manual discount; the constructor starts it as a NONE discount of zero, so
     * isManualDiscountSet reports false until a nonzero one is set.
     */
    private IDiscount locManualDiscount = null;
    //reczne rabaty na pozycjach wg unikalnego id pozycji
    private final HashMap<String,IDiscount> locManualItemDiscount = new HashMap<String,IDiscount>();
    private final IEventJournal log;

    public ALoyaltyDiscountCalculator( IEventJournal log ) {
        this.log=log;        
        locManualDiscount=
                TDiscountFactory.createDiscountAdapter(DiscountType.NONE, TNumbersFactory.ZERO);
    }

    @Override
    public final void calculateDiscount (ILoyaltyDiscountSetter lds) throws ELoyaltyException {
        // Rate choice per line: a RATE entry in the per-line map keyed by the line's unique id
        // wins, else a positive transaction-wide RATE, else zero, so lines without any manual rate
        // are reset to a zero rate. For example, a line with id 7 mapped to 5% gets 5% even when
        // the transaction rate is 10%.
        if (locManualDiscount != null) {
            for (int i = 0; i < lds.getItemsCount(); i++) {
                try {
                    IDiscount locDiscount;
                    INumber itemDiscValue=TNumbersFactory.ZERO;
                    IDiscount itemDisc = lds.getItemDiscount(i);

                    // Returned and cancelled lines keep their discount untouched; the continue
                    // also skips the VALUE step at the end of the loop body for that line.
                    if (lds.isItemReturn(i) || lds.isItemStorno(i)) {
                        continue;
                    }
                    IDiscount locAsignedManualItemDiscount = locManualItemDiscount.get(Integer.toString(lds.getItemUniqueId(i)));
                    if(locAsignedManualItemDiscount!=null
                           && locAsignedManualItemDiscount.getType() == DiscountType.RATE) {
                          itemDiscValue = locAsignedManualItemDiscount.getValue();    
                    } else if (locManualDiscount.getType() == DiscountType.RATE &&
                            locManualDiscount.getValue().isPositive()) {
                          itemDiscValue = locManualDiscount.getValue();
                    }
                    locDiscount = TDiscountFactory.createDiscountAdapter(DiscountType.RATE,itemDiscValue);
                    //jesli na pozycji jest juz ten sam rabat to nie zmieniaj
                    if (!(itemDisc.getType() == DiscountType.RATE &&
                            itemDisc.getValue().compareTo(itemDiscValue) == 0)) {
                        lds.setDiscount(i, locDiscount);
                    }
                } catch (ELoyaltyException le) {
                    // A failure on one line is logged and the loop goes on with the next line.
                    log.logEvent( Level.SEVERE, le.getMessage(), le );
                }
                // This sits inside the loop, so a VALUE discount is set again after each line that
                // was not skipped, and is not set at all when there are no lines or every line is
                // a return or cancellation.
                if (locManualDiscount.getType() == DiscountType.VALUE) {
                    lds.setValueDiscountOnTransaction(locManualDiscount.getValue());
                }
            }
        }
    }

    @Override
    public final void calculateDiscountChangedLines (ILoyaltyDiscountSetter lds, int[] changedLines) throws ELoyaltyException {
        if (locManualDiscount != null) {
            // Same rate choice as calculateDiscount, but only for the indexes in changedLines, and
            // the rate is written even when the line already carries the same one.
            for (int i = 0; i < changedLines.length; i++) {
                try {
                    IDiscount locDiscount;
                    INumber itemDiscValue=TNumbersFactory.ZERO;

                    if (lds.isItemReturn(changedLines[i]) || lds.isItemStorno(changedLines[i])) {
                        continue;
                    }
                    IDiscount locAsignedManualItemDiscount = locManualItemDiscount.get(Integer.toString(lds.getItemUniqueId(changedLines[i])));
                    if(locAsignedManualItemDiscount!=null
                            && locAsignedManualItemDiscount.getType() == DiscountType.RATE){
                      itemDiscValue = locAsignedManualItemDiscount.getValue();
                    } else if (locManualDiscount.getType() == DiscountType.RATE &&
                            locManualDiscount.getValue().isPositive()) {
                          itemDiscValue = locManualDiscount.getValue();
                    }

                    locDiscount = TDiscountFactory.createDiscountAdapter(DiscountType.RATE,itemDiscValue );
                    lds.setDiscount(changedLines[i], locDiscount);
                } catch (ELoyaltyException le) {
                    log.logEvent( Level.SEVERE, le.getMessage(), le );
                }
            }
        }
        // Outside the null check and the loop, so a VALUE discount is applied once per call, even
        // for an empty changedLines array.
        if (locManualDiscount.getType() == DiscountType.VALUE) {
            lds.setValueDiscountOnTransaction(locManualDiscount.getValue());
        }
    }

    @Override
    public final void setManualDiscount (IDiscount discount) throws ELoyaltyException {
        // For example, setting a RATE of zero stores that discount and also drops every per-line
        // manual discount entered earlier.
        locManualDiscount = discount;
        //usuwa rabat na pozycjach
        if (discount.getType() == DiscountType.NONE || discount.getValue().isZero()) {
            locManualItemDiscount.clear();
        }
    }

    @Override
    public final IDiscount getManualDiscount () {
        return locManualDiscount;
    }

    @Override
    public final void setManualItemDiscount (int assortmentUniqueId, IDiscount discount, ILoyaltyDiscountSetter.IDiscountFrom ldf) throws ELoyaltyException {
        // Keyed by the decimal string of the id, matching the lookups in both calculate methods; a
        // second call for the same id replaces the first, and only RATE entries are ever applied.
        locManualItemDiscount.put(Integer.toString(assortmentUniqueId), discount);
      }

    @Override
    public final boolean isManualDiscountSet () {
        // True for any nonzero value whatever the type, so only the value decides.
        return (locManualDiscount.getValue().isZero()) ? false : true;
    }

    @Override
    public final boolean isManualDiscountOverride() {
       return true;
    }
  }
