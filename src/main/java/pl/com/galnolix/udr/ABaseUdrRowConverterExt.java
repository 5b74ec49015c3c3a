/*
 * Lets a row converter attach extra named record streams to each main row. Callers register
 * iterators with addExtIterator and the key field names with setKeyFields. loadExtIterators then
 * reads those key values from the current main row and, from each iterator, collects the run of
 * records whose key fields match into a table stored under the iterator's name.
 * notifyMainResultSetClosed closes every registered iterator.
 */
package pl.com.galnolix.udr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Klasa bazowa dla konwerterów, które używają obiektów wewnętrznych oraz tabel wewnętrznych
 */
public abstract class ABaseUdrRowConverterExt implements UdrRowConverterExt {

    private String[] locKeyFieldsTab = {};
    private ArrayList<TIteratorRec> locIterTab = new ArrayList<TIteratorRec>();

    private class TIteratorRec {
        String name;
        UdrClosableIterator iter;
    }

    /**
     * Zamyka wszystkie dodatkowe iteratory.
     */
    @Override
    public void notifyMainResultSetClosed() {
        for (int i = 0; i < locIterTab.size(); i++) {
            locIterTab.get(i).iter.close();
        }
    }

    protected HashMap<String, UdrTable> loadExtIterators(UdrRowConverter.UdrColumnMap cm, Object[] productArray) throws UdrException {
        HashMap<String, UdrTable> result = new HashMap();

        int[] keyArray = new int[locKeyFieldsTab.length];
        for (int i = 0; i < locKeyFieldsTab.length; i++) {
            // cm maps each key field name to its column in productArray, and the value found there
            // is turned into an int key by UdrFactory.getKeyIdAsInt.
            keyArray[i] = UdrFactory.getKeyIdAsInt(productArray[cm.get(locKeyFieldsTab[i]).getColumnNumber()]);
        }
        for (int i = 0; i < locIterTab.size(); i++) {
            UdrClosableIterator iter = locIterTab.get(i).iter;
            TBaseUdrTable it = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
            UdrStruct iRec=null;
            // Each extra iterator is read as a merge: a record that does not match the keys ends
            // the scan and stays current for the next main row, so matching records must come
            // grouped and in the same key order as the main rows. If getCurrentValue throws, the
            // iterator is advanced once and read again; with no next record the table keeps what
            // was collected so far.
            nextIter: while (true) {
                try {
                    iRec = iter.getCurrentValue();
                } catch (UdrException e) {
                    if (iter.next()) {
                        iRec = iter.getCurrentValue();
                    } else {
                        break;
                    }
                }
                boolean b = true;
                for (int j = 0; j < locKeyFieldsTab.length; j++) {
                    if (keyArray[j] != iRec.getFieldIntegerValue(locKeyFieldsTab[j])) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    boolean hasNext;
                    try {
                        it.addElement(iRec);
                        hasNext = iter.next();
                    } catch (Throwable e){
                        System.out.println("KeyTab: [" + keyArray[0] + "," + keyArray[1] + "] Iterator: "
                                + locIterTab.get(i).name + ", rozmiar: " + it.getCount());
                        throw new UdrException(e.getMessage());
                    }
                    if (hasNext) {
                        continue nextIter;
                    } else {
                        break nextIter;
                    }
                } else {
                    break nextIter;
                }
            }
            // An iterator with no matching records still gets an entry, holding an empty table.
            result.put(locIterTab.get(i).name, it);
        }
        return result;
    }

    /**
     * Metoda do dodawania do konwertera zewnętrznej pętli o podanej nazwie.
     * Można dodać dowolną ilość pętli dodatkowych.
     */
    public void addExtIterator(String name, UdrClosableIterator iterator) {
        TIteratorRec ir = new TIteratorRec();
        ir.name = name;
        ir.iter = iterator;
        locIterTab.add(ir);
    }
    /**
     * Metoda do ustawienia nazw pól, które są kluczem podstawowym w zewnętrznej pętli.
     */
    public void setKeyFields(String[] keyFields) {
        locKeyFieldsTab = keyFields;
    }
}
