/*
 * Holds the loaded VAT rates and two letter maps built from a second UDR table: letter character
 * code to rate code, and rate code back to letter. Map values are matched against
 * TVatRate.asIntValue, so 23% is 2300, tax-free -1 and tech-zero -3, and an entry whose value
 * matches no rate's code finds nothing. Lookups return the first match or null.
 * getLettersMapModified builds an edited copy of the letter map as a UDR table and leaves the maps
 * held here unchanged.
 */
package pl.com.galnolix.android.db.product;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

@SuppressLint("UseSparseArrays")
public class TVatRateList extends TList<TVatRate> {

    public final boolean hasActive;
    public final boolean hasNotActive;
    /**
     * Keyed by letter character code; it and val2ltrMap agree only while no letter or value
     * repeats.
     */
    private SparseArray<Integer> ltr2valMap = new SparseArray<Integer>();
    private SparseArray<Integer> val2ltrMap = new SparseArray<Integer>();

    public TVatRateList(UdrTable udrList, UdrTable udrListMap, boolean hasActive, boolean hasNotActive) throws UdrException {
        // hasActive and hasNotActive are only stored here.
        this.hasActive = hasActive;
        this.hasNotActive = hasNotActive;
        for (int i = 0; i < udrList.getCount(); ++i) {
            UdrStruct fVatRate = (UdrStruct) udrList.getValue(i);
            add(new TVatRate(fVatRate));
        }
        if (udrListMap != null) {
            for (int i = 0; i < udrListMap.getCount(); ++i) {
                UdrStruct struct= (UdrStruct) udrListMap.getValue(i);
                String aString = struct.getFieldStringValue("Letter");
                INumber aValue = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("Value"));
                // Rows with an empty Letter are skipped, and only the first character is used. A
                // repeated letter or value overwrites its earlier entry, e.g. A->2300 then B->2300
                // leaves 2300->B while A still maps to 2300.
                if (aString.length() > 0) {
                    char ch = aString.charAt(0);
                    int iVal = aValue.asInt();
                    ltr2valMap.put((int)ch, iVal);
                    val2ltrMap.put(iVal, (int)ch);
                }
            }
        }
    }

    public TVatRate getById(int id) {
        TVatRate stawka = null;
        for (TVatRate vatRate : getElements()) {
            if (vatRate.getId() == id) {
                stawka = vatRate;
                break;
            }
        }
        return stawka;
    }

    public TVatRate getByExternalId(String externalId) {
        TVatRate stawka = null;
        for (TVatRate vatRate : getElements()) {
            // externalId must not be null, since equals is called on it.
            if (externalId.equals(vatRate.getExternalId())) {
                stawka = vatRate;
                break;
            }
        }
        return stawka;
    }

    public TVatRate getByVatRateValue(int value) {
        for (TVatRate idx : getElements()) {
            if (idx.asIntValue() == value)
                return idx;
        }
        return null;
    }

    /**
     * Descending by TVatRate.compareTo: e.g. 23%, 8%, 0%, then tax-free, then tech-zero.
     */
    public List<TVatRate> getElementsOrderByVatRate() {
        List<TVatRate> vatRates = getElements();
        Collections.sort(vatRates, Collections.reverseOrder());
        return vatRates;
    }

    public TVatRate getByLetter(char letter) {
        // The char widens to its code; an unmapped letter, or a mapped value that no rate has,
        // yields null.
        Integer iVal = ltr2valMap.get(letter);
        if (iVal != null)
            return getByVatRateValue(iVal);
        else
            return null;
    }

    public Character getLetter(TVatRate vatRate) {
        Integer iCh = val2ltrMap.get(vatRate.asIntValue());
        if (iCh != null)
            return (char)iCh.intValue();
        else
            return null;
    }

    public UdrTable getLettersMapModified(Character modLiter, TVatRate vatRate) {
        // Works on a clone of the letter map. Example: A->2300 with modLiter B gives A->-2 and
        // B->2300; if modLiter is the letter already holding this rate, the later put restores it
        // over the -2. With a null modLiter the rate only loses its letter.
        SparseArray<Integer> modMap = ltr2valMap.clone();
        if (modLiter != null) {
            Integer iPrevLtr = val2ltrMap.get(vatRate.asIntValue());
            // the letter previously mapped to this rate gets -2
            if (iPrevLtr != null)
                modMap.put(iPrevLtr, -2);
            modMap.put((int)modLiter, vatRate.asIntValue());
        }  else {
            Integer iPrevLtr = val2ltrMap.get(vatRate.asIntValue());
            if (iPrevLtr != null)
                modMap.put(iPrevLtr, -2);
        }
        return getLtr2VatMap(modMap);
    }

    private UdrTable getLtr2VatMap(SparseArray<Integer> map) {
        List<UdrStruct> lVatLetterMap = new ArrayList<UdrStruct>();
        // SparseArray iterates keys in ascending order, so rows come out in character-code order.
        for (int i = 0; i < map.size(); ++i) {
            TBasicUdrStruct str = new TBasicUdrStruct();
            str.addStringValue("Letter", String.valueOf((char)map.keyAt(i)));
            str.addIntegerValue("Value", map.valueAt(i));
            lVatLetterMap.add(str);
        }
        try {
            return UdrFactory.collection2UdrTable(lVatLetterMap);
        } catch (UdrException ex) {
            return null;
        }
    }

}
