/*
 * Static factory that builds TDocDisplay and TDocDisplayItem objects and returns them as
 * IDocDisplay and IDocDisplayItem. Documents are built from a UdrStruct or from explicit fields,
 * in two overloads that take either a quantity or a time. Items come from one long constructor
 * call. The change methods cast an item to TDocDisplayItem to reach setters the interface lacks,
 * so any other implementation makes them fail with ClassCastException.
 */
package pl.com.galnolix.kitchenserverdisplay;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public class TDocDisplayFactory {

  /**
   * The TDocDisplay constructor reads the structure, and its UdrException reaches the caller.
   */
  public static IDocDisplay createDocDisplay(UdrStruct udr) throws UdrException {
    return new TDocDisplay(udr);
  }

  /**
   * Takes a total quantity rather than a time, with the item list after docId; compare the
   * overload that takes the items first and an IDateTime.
   */
  public static IDocDisplay createDocDisplay(int docDayCounter,
          String orderNo,
          String fullPosOrderNo,
          String gastroTableNo,
          String userName,
          IDocDisplay.DokumentDisplayType type,
          INumber quantity,
          String kitchenComment,
          int posPrinterId,
          UdrIdentifier docId,
          ArrayList<IDocDisplay.IDocDisplayItem> listItem,
          String docName,
          Integer receiptContainerId,
          boolean close) {
    return new TDocDisplay(docDayCounter, orderNo, fullPosOrderNo, gastroTableNo, userName, type, quantity, kitchenComment, posPrinterId, docId, listItem, docName, receiptContainerId, close);
  }

  /**
   * Every argument goes unchanged, in the same order, to the TDocDisplayItem constructor.
   */
  public static IDocDisplay.IDocDisplayItem createDocDisplayItem(
          int itemId,
          boolean changed,
          boolean isFirstGastroSetItem,
          boolean isFormulaItem,
          INumber quantity,
          String name,
          String[] selectedGastroComments,
          boolean isItemStorno,
          String CommentsToGastroSetItem,
          INumber price,
          String description1,
          String description2,
          String description3,
          String description4,
          String description5,
          String gastroSetName,
          UUID UUID,
          String parentUUID,
          int itemOrder,
          String stornoType,
          IDocDisplay.IDocDisplayItem.DocDisplayItemState itemState,
          boolean finalized,
          String commentsToItem,
          IDocDisplay.IDocDisplayItem.DocDisplayItemType type) {
    return new TDocDisplayItem(itemId,
            changed,
            isFirstGastroSetItem,
            isFormulaItem,
            quantity,
            name,
            selectedGastroComments,
            isItemStorno,
            CommentsToGastroSetItem,
            price,
            description1,
            description2,
            description3,
            description4,
            description5,
            gastroSetName,
            UUID,
            parentUUID,
            itemOrder,
            stornoType,
            itemState,
            finalized,
            commentsToItem,
            type);
  }

  public static IDocDisplay.IDocDisplayItem changeDocDisplayItemQuantity(
          IDocDisplay.IDocDisplayItem itemDisplay,
          INumber quantity,
          boolean changed) {
    // Quantity is set on the object returned by duplicate(), not on itemDisplay, and that object
    // is returned, so the caller must use the result.
    TDocDisplayItem itemDisplayNoInterface = (TDocDisplayItem) itemDisplay.duplicate();
    itemDisplayNoInterface.setQuantity(quantity);
    // The result is marked changed if the source item was changed or the caller passes true; with
    // both false setChanged is not called and the result keeps the flag duplicate() gave it. The
    // single | evaluates both sides, which does no harm for two plain booleans.
    if (itemDisplay.isChanged() | changed) {
      itemDisplayNoInterface.setChanged();
    }
    return itemDisplayNoInterface;
  }

  /**
   * Unlike the quantity change, this and the two methods below alter the passed item itself and
   * return nothing.
   */
  public static void changeDocDisplayItemParentUUID(IDocDisplay.IDocDisplayItem itemDisplay, String parentUUID) {
    TDocDisplayItem itemDisplayNoInterface = (TDocDisplayItem) itemDisplay;
    itemDisplayNoInterface.setParentUUID(parentUUID);
  }

  public static void changeDocDisplayItemState(IDocDisplay.IDocDisplayItem itemDisplay, IDocDisplay.IDocDisplayItem.DocDisplayItemState state) {
    TDocDisplayItem itemDisplayNoInterface = (TDocDisplayItem) itemDisplay;
    itemDisplayNoInterface.setItemState(state);
  }

  public static void changeDocDisplayItemFinalized(IDocDisplay.IDocDisplayItem itemDisplay, boolean finalized) {
    TDocDisplayItem itemDisplayNoInterface = (TDocDisplayItem) itemDisplay;
    itemDisplayNoInterface.setFinalized(finalized);
  }

  /**
   * Takes the item list first and an IDateTime instead of a quantity. The other arguments share
   * their types with the overload above, so the position of the items and the time-versus-quantity
   * type decide which one Java calls.
   */
  public static IDocDisplay createDocDisplay(
          ArrayList<IDocDisplay.IDocDisplayItem> items,
          int docDayCounter,
          String orderNo,
          String fullPosOrderNo,
          String gastroTableNo,
          String userName,
          IDocDisplay.DokumentDisplayType type,
          IDateTime time,
          String kitchenComment,
          int posPrinterId,
          UdrIdentifier docId,
          String docName,
          Integer receiptContainerId,
          boolean close) {

    return new TDocDisplay(items,
            docDayCounter,
            orderNo,
            fullPosOrderNo,
            gastroTableNo,
            userName,
            type,
            time,
            kitchenComment,
            posPrinterId,
            docId,
            docName,
            receiptContainerId,
            close);
  }
}
