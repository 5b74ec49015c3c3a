/*
 * Checks how a kitchen display document takes in a newer version of an order and survives
 * conversion to a UDR structure and back. It also checks how items reported done are taken off
 * pending ones. The helpers build items and documents through TDocDisplayFactory with fixed values
 * for everything except the item's id, UUID, parent UUID, name, quantity and changed flag, and the
 * document's items and kitchen comment.
 */
package pl.com.galnolix.kitchenserverdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;

import pl.com.galnolix.kitchenserverdisplay.IDocDisplay.IDocDisplayItem;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDocDisplayTest {

    /**
     * Builds an item with no parent UUID.
     */
    private static IDocDisplayItem item(int id, UUID uuid, String name, int quantity, boolean changed) {
        return item(id, uuid, null, name, quantity, changed);
    }

    private static IDocDisplayItem item(int id, UUID uuid, String parentUuid, String name, int quantity, boolean changed) {
        // The id is passed in two argument positions. Every item costs 12.50 and has state
        // ITEM_WRITE_NORMAL and type Product.
        return TDocDisplayFactory.createDocDisplayItem(id, changed, false, false, TNumbersFactory.createNumber(quantity), name,
                new String[0], false, "", TNumbersFactory.createNumber("12.50"), "", "", "", "", "", "", uuid, parentUuid, id, "",
                IDocDisplayItem.DocDisplayItemState.ITEM_WRITE_NORMAL, false, "", IDocDisplayItem.DocDisplayItemType.Product);
    }

    // As TKitchenPrinterManager builds it: the document name, then the kitchen comment after the id.
    private static IDocDisplay doc(String comment, IDocDisplayItem... items) {
        ArrayList<IDocDisplayItem> list = new ArrayList<IDocDisplayItem>();
        for (IDocDisplayItem i : items) {
            list.add(i);
        }
        return TDocDisplayFactory.createDocDisplay(list, 2, "3;00;1000", "", "Anna", "", IDocDisplay.DokumentDisplayType.DOC_WRITE_NORMAL,
                TDateTimeFactory.createDateTime(1000L), "Stolik 4", 3,
                TUdrIdFactory.createIdFactory().createFromIntTab(new int[]{15, 0}), comment, Integer.valueOf(9), true);
    }

    @Test
    public void kitchenDocumentMergedWithChangeAndConvertedToUdrAndBack() throws Exception {
        UUID soup = UUID.randomUUID();
        UUID steak = UUID.randomUUID();
        IDocDisplay sent = doc("", item(1, soup, "Zupa", 1, false), item(2, steak, "Stek", 2, false));

        // the next version of the order: one more soup and a dessert, with a comment for the kitchen
        IDocDisplay next = doc("bez cebuli", item(1, soup, "Zupa", 2, false), item(2, steak, "Stek", 2, false),
                item(3, UUID.randomUUID(), "Lody", 1, false));
        // Compared with the sent version, only the differences remain: the soup going from 1 to 2
        // and the new dessert. That gives 2 items, and the unchanged steak drops out.
        IDocDisplay changes = next.markChanges(sent);
        assertEquals(2, changes.getItemCount());
        // Merging into the sent document updates matching items in place, appends the new one and
        // takes over the comment; the flags checked below show which entries changed.
        sent.mergeDocs(next);

        assertEquals(3, sent.getItemCount());
        assertEquals(0, sent.getItem(0).getQuantity().compareTo(TNumbersFactory.createNumber(2)));
        assertTrue(sent.getItem(0).isChanged());
        assertFalse(sent.getItem(1).isChanged());
        assertEquals("Lody", sent.getItem(2).getName());
        assertTrue(sent.getItem(2).isChanged());
        assertEquals("bez cebuli", sent.getKitchenComment());
        assertTrue(sent.isKitchenCommentChanged());

        // The round trip must keep the items in order with their names, UUIDs and quantities,
        // along with the header fields checked below.
        IDocDisplay back = TDocDisplayFactory.createDocDisplay(sent.toUdr());
        assertEquals(3, back.getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(sent.getItem(i).getName(), back.getItem(i).getName());
            assertEquals(sent.getItem(i).getUUID(), back.getItem(i).getUUID());
            assertEquals(0, sent.getItem(i).getQuantity().compareTo(back.getItem(i).getQuantity()));
        }
        assertEquals(sent.getFullPosOrderNo(), back.getFullPosOrderNo());
        assertEquals(sent.getUserName(), back.getUserName());
        assertEquals(sent.getDocName(), back.getDocName());
        assertEquals(sent.getKitchenComment(), back.getKitchenComment());
        assertEquals(sent.getReceiptContainerId(), back.getReceiptContainerId());
        assertEquals(sent.getUtc(), back.getUtc());
        // Document ids are compared with compareUdr, where 0 means equal.
        assertEquals(0, sent.getDocId().compareUdr(back.getDocId()));
    }

    @Test
    public void doneEntryIsTakenOffEveryMatchingPendingItem() {
        // two items of one set share its parent UUID; one of each is done
        String set = UUID.randomUUID().toString();
        IDocDisplay doc = doc("", item(1, UUID.randomUUID(), set, "Zupa", 1, false), item(2, UUID.randomUUID(), set, "Stek", 2, false));
        // The done entry has its own UUID but the shared parent. Its quantity of 1 comes off each
        // item with that parent, so the soup goes from 1 to 0 and is removed, and the steak goes
        // from 2 to 1.
        doc.setItemsDone(new IDocDisplayItem[]{item(3, UUID.randomUUID(), set, "Zestaw", 1, false)}, false);

        assertEquals(1, doc.getItemCount());
        assertEquals("Stek", doc.getItem(0).getName());
        assertEquals(0, doc.getItem(0).getQuantity().compareTo(TNumbersFactory.createNumber(1)));
    }
}
