/*
 * Converts a list of integers to and from comma-separated text: the string constructor and addAll
 * parse each piece, and toString joins the values back with commas.
 */
package pl.com.galnolix.stela.tools;

import java.util.ArrayList;

/**
 * Lista liczb calkowitych z konwersja do i z tekstu rozdzielanego przecinkami.
 *
 */
public class TListOfIntegers extends ArrayList<Integer> {

    private static final long serialVersionUID = 1L;

    public TListOfIntegers() {
        super();
    }

    public TListOfIntegers(String aCommaSeparatedIntegers) {
        super();
        this.addAll(aCommaSeparatedIntegers);
    }

    @Override
    public String toString() {
        // A null element would throw here on unboxing, since ArrayList accepts nulls.
        int lst[] = new int[size()];
        for (int i = 0; i < lst.length; i++) {
            lst[i] = get(i);
        }
        return TTools.strJoinSeparated(",", lst);
    }

    public void addAll(String aCommaSeparatedIntegers) {
        for (String k : TTools.strSplit(aCommaSeparatedIntegers, ",")) {
            try {
                // Integer.parseInt does not trim, so a piece such as " 2" is dropped.
                add(Integer.parseInt(k));
            } catch (NumberFormatException ex) {
                // niepoprawne wartosci sa pomijane
            }
        }

    }

}
