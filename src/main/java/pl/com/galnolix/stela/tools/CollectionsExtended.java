/*
 * Keeps a list sorted while adding: each element goes to the insertion point found by binary
 * search, and an element the comparator judges equal to an existing one is not added.
 */
package pl.com.galnolix.stela.tools;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsExtended {

    public static <T> boolean addToSortedList(List<T> list, T o, Comparator<? super T> c) {
        int idx = Collections.binarySearch(list, o, c);
        if (idx < 0) {
            // binarySearch zwraca -(punkt_wstawienia) - 1
            idx = idx * -1 - 1;
            if (idx > list.size()) {
                list.add(o);
            } else {
                list.add(idx, o);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns how many elements of llst were inserted; repeats, including repeats within llst
     * itself, are not counted.
     */
    public static <T> int addListToSortedList(List<T> list, List<T> llst, Comparator<? super T> c) {
        int n = 0;
        for (int i = 0; i < llst.size(); i++) {
            if (CollectionsExtended.<T>addToSortedList(list, llst.get(i), c)) {
                n++;
            }
        }
        return n;
    }

}
