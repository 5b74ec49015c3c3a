/*
 * Collects the result of splitting a receipt line into three lists: lines whose quantity changes,
 * lines to cancel, and lines to add. The no-argument constructor starts with empty lists that
 * callers fill, while the other constructor builds the lists from one split found by
 * TRozbiciePozycjiFunction.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TRozbiciePozycji {
    /**
     * TRozbiciePozycjiFunction.log compares this with the number of virtual lines on the receipt
     * and logs a warning when there are more, for example 31 against 30.
     */
    public static final int maxRozbic = 30;
    public ArrayList<TPozycjaDoZmiany> pozycjeDoZmianyIlosciList = new ArrayList<TPozycjaDoZmiany>();
    public ArrayList<TPozycjaDoZmiany> pozycjeDoStornowaniaList = new ArrayList<TPozycjaDoZmiany>();
    public ArrayList<TPozycjaDoZmiany> pozycjeDoDodaniaList = new ArrayList<TPozycjaDoZmiany>();

    public TRozbiciePozycji() {}

    /**
     * ilosc is the quantity the original line keeps. When isLastItem is true, the original keeps
     * its position with quantity ilosc; otherwise it is cancelled with quantity zero, and a
     * non-new entry with quantity ilosc is appended to poprzdednieRozbicia so the line is added
     * back. The caller's list is changed and becomes pozycjeDoDodaniaList itself.
     */
    public TRozbiciePozycji(TPozycjaDoRabatuKwotowego pozycja, INumber ilosc,
            ArrayList<TPozycjaDoZmiany> poprzdednieRozbicia, boolean isLastItem) {

        TPozycjaDoZmiany pozZmianaIlosci = new TPozycjaDoZmiany(
                pozycja.poz, pozycja.uuId, ilosc, false);

        ArrayList<TPozycjaDoZmiany> pozycjeDoStornowanaLista = new ArrayList<TPozycjaDoZmiany>();
        ArrayList<TPozycjaDoZmiany> pozycjeDoZmianyLista = new ArrayList<TPozycjaDoZmiany>();

        if (isLastItem) {
            pozycjeDoZmianyLista.add(pozZmianaIlosci);
        } else {
            TPozycjaDoZmiany pozSrornowana = new TPozycjaDoZmiany(
                    pozycja.poz, pozycja.uuId, TNumbersFactory.ZERO, false);

            pozycjeDoStornowanaLista.add(pozSrornowana);
            poprzdednieRozbicia.add(pozZmianaIlosci);
        }

        pozycjeDoZmianyIlosciList = pozycjeDoZmianyLista;
        pozycjeDoStornowaniaList = pozycjeDoStornowanaLista;
        pozycjeDoDodaniaList = poprzdednieRozbicia;
    }
}
