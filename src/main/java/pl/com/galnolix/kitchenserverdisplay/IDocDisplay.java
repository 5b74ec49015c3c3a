/*
 * Declares the contract for an order document on a kitchen display and for its line items. Each
 * can serialize itself to a UdrStruct, compare itself with another and report whether it changed.
 * A document carries order numbers, table, comment, printer and type, gives items by position and
 * records items marked done. markChanges, changeOrderDone and mergeDocs derive or combine document
 * states, and the implementing class decides how.
 */
package pl.com.galnolix.kitchenserverdisplay;

import java.util.UUID;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IDocDisplay {

  /**
   * Document type read by getType and set by setType; both createDocDisplay overloads that take
   * explicit fields need it as an argument.
   */
  public static enum DokumentDisplayType {
    DOC_OPEN, DOC_WRITE_NORMAL, DOC_CANCELED, DOC_RETURN,
  };

  /**
   * Contract for one line of a display document. TDocDisplayFactory.createDocDisplayItem creates
   * items, and the factory's change methods alter their quantity, parent UUID, state and finalized
   * flag by casting to the concrete class.
   */
  public interface IDocDisplayItem {

    public static enum DocDisplayItemState {

      NONE, ITEM_WRITE_NORMAL //Normal write
    };
    /**
     * Kind of line, passed as the last argument of createDocDisplayItem.
     */
    public static enum DocDisplayItemType {

      None, Product, GastroSetName, Package
    }

    public int getItemId();

    public boolean isChanged();

    public void addQuantity(INumber quantValue);

    public boolean isGastroSetItem();

    public boolean isFirstGastroSetItem();

    public boolean isFormulaItem();

    public INumber getQuantity();

    public String getGastroSetName();

    public String getName();

    public boolean isEqual(IDocDisplayItem item);

    public String getCommentsToItem();

    public String[] getSelectedGastroComments();

    public String getDescription1();

    public String getDescription2();

    public String getDescription3();

    public String getDescription4();

    public String getDescription5();

    public INumber getPrice();

    public boolean isChangedOnlyGastroComment();

    public boolean isItemStorno();

    public String getStornoType();

    public String getCommentsToGastroSetItem();

    public UUID getUUID();

    /**
     * The parent link is a String while the item's own identifier is a UUID;
     * TDocDisplayFactory.changeDocDisplayItemParentUUID sets it.
     */
    public String getParentUUID();

    public int getItemOrder();

    public DocDisplayItemState getItemState();

    public DocDisplayItemType getItemType();

    /**
     * Unlike the document's toUdr, this declares no UdrException.
     */
    public UdrStruct toUdr();

    public boolean compareTo(IDocDisplayItem item2);

    /**
     * TDocDisplayFactory.changeDocDisplayItemQuantity casts the result to TDocDisplayItem, so an
     * implementation used there must return that class.
     */
    public IDocDisplayItem duplicate();

    /**
     * Okresla czy pozycja zakonczona.
     *
     * @return true - je¶li pozycja poprawnie wydana.
     */
    public boolean isFinalized();

  }

  /**
   * Declared to throw UdrException; TDocDisplayFactory.createDocDisplay(UdrStruct) takes a
   * UdrStruct and can throw the same exception.
   */
  UdrStruct toUdr() throws UdrException;

  IDocDisplay markChanges(IDocDisplay savedDokument);

  public String getUserName();

  public void setTime(IDateTime time);

  public IDateTime getTime();

  public String getKitchenComment();

  public boolean isKitchenCommentChanged();

  public int getPosPrinterId();

  public String getGastroTableNo();

  public DokumentDisplayType getType();

  public void setType(DokumentDisplayType docType);

  public boolean isChanged();

  public void setChanges();

  public UdrIdentifier getDocId();

  public int getDocDayCounter();

  public void setDocDayCounter(int counter);

  public boolean compareDokid(UdrIdentifier otherDocid);

  public int getItemCount();

  public IDocDisplayItem getItem(int iPos);

  public String getOrderNo();

  public String getFullPosOrderNo();

  void sortItems();

  void setDeleted();

  public long getUtc();

  boolean isDeleted();

  boolean isReturn();

  public boolean compareTo(IDocDisplay doc);

  public void setItemsDone(IDocDisplayItem[] item, boolean isOnePress);

  public void cancelChanges();

  IDocDisplayItem[] getItemsDoneNoCopy();

  public void setAllowedReadByKitchenScreen(boolean allowed);

  public boolean isAllowedReadByKitchenScreen();

  public void setAllowedOrderDisplay(boolean allowed);

  public boolean isAllowedOrderDisplay();

  public int getPrinterNumber();

  public String getDocName();

  /**
   * Boxed Integer, so it can hold null, unlike the int identifiers beside it.
   */
  public Integer getReceiptContainerId();

  public void setReceiptContainerId(Integer receiptContainerId);

  /**
   * Okresla czy zamkniety.
   *
   * @return true gdy tak
   */
  public boolean isClose();

  public IDocDisplayItem[] getItemsDone();

  public void setLeavePrintingOrderIfNotChanged(boolean leavePrintingOrderIfNotChanged);

  public boolean getLeavePrintingOrderIfNotChanged();

  public void setSendError();

  public boolean isError();

  public IDocDisplay changeOrderDone();

  void mergeDocs(IDocDisplay doc);

  boolean compareToDone(IDocDisplay doc);

  boolean isOrderDisplaySerialized();

  INumber getQuantity();

}
