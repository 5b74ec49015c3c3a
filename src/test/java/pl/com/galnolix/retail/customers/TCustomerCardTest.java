/*
 * Tests that a TCustomerCard built from an empty record has a null CustomerCardId, and that a copy
 * made by duplicate keeps its account name and mother id when written back through asUdr. Both
 * tests use a card format source that fails every format lookup.
 */
package pl.com.galnolix.retail.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/**
 * Customer card: built from a record, copied and written back.
 */
public class TCustomerCardTest {

    /**
     * Fakes throws any Throwable given as a value, so every call to
     * getCompatibleCustomerCardFormat throws CARD_NOT_FOUND; the other methods return Fakes
     * defaults.
     */
    private static ICustomerCardFormatListEditor.ICustomerCardFormatDs formats() {
        return Fakes.of(ICustomerCardFormatListEditor.ICustomerCardFormatDs.class,
                "getCompatibleCustomerCardFormat", new ECustomerException(ECustomerException.CustomerExceptionType.CARD_NOT_FOUND));
    }

    @Test
    public void recordWithoutCardIdGivesANewCard() throws Exception {
        TCustomerCard card = new TCustomerCard(new TBasicUdrStruct(), formats());

        assertTrue(card.asUdr().getFieldIdentifierValue("CustomerCardId").isNull());
    }

    @Test
    public void copyKeepsTheAccount() throws Exception {
        TCustomerCard card = new TCustomerCard("1234567", formats());
        card.setAccountName("Konto firmowe");
        card.setAccounMotherId(TUdrIdFactory.createIdFactory().createFromInt(9));

        ICustomerCard copy = card.duplicate(false);

        UdrStruct saved = copy.asUdr();
        assertEquals("Konto firmowe", saved.getFieldStringValue("AccountName"));
        // compareUdr gives 0 only when the copy's mother id equals the id 9 set on the source
        // card.
        assertEquals(0, copy.getAccountMotherId().compareUdr(TUdrIdFactory.createIdFactory().createFromInt(9)));
    }
}
