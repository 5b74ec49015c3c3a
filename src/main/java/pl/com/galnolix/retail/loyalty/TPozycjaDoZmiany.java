/*
 * Describes one change to a receipt line produced by a split: the line's index, its UUID, the
 * quantity to set, and whether this part is added as a separate new line rather than applied to
 * the existing one.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.UUID;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPozycjaDoZmiany {
    public int index = 0;
    public INumber quantity = TNumbersFactory.ZERO;
    public boolean isWydzielonaJakoNowa = false;
    public UUID uuid;

    public TPozycjaDoZmiany(int poz, UUID uuid, INumber quantity, boolean isNowa) {
        this.index = poz;
        this.uuid = uuid;
        this.quantity = quantity;
        this.isWydzielonaJakoNowa = isNowa;
    }

}
