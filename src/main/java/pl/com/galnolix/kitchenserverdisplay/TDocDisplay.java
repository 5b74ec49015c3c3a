/*
 * Holds one kitchen display document: header data such as printer, order numbers, user, table,
 * kitchen comment and status flags, plus two item lists, one of pending items and one of items
 * already done. The three constructors build it from a list of source items or from a UdrStruct,
 * and toUdr writes it back to a UdrStruct. compareTo, compareToDone and markChanges compare this
 * document with another version of the same document. They match items by UUID, or by a parent
 * UUID that is not null and not the text "null". markChanges returns a new document holding only
 * the differences, while mergeDocs folds the other version into this one in place. The changes
 * flag is raised on the compared document by the comparison methods and cleared by cancelChanges.
 */
package pl.com.galnolix.kitchenserverdisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrGetter;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Formula items always sit directly after the item they belong to in the items list;
 * findFormulaItemsToAdd, mergeDocs and sortItems all depend on that adjacency.
 */
class TDocDisplay implements IDocDisplay {

    private String nazwa;
    /**
     * Returned by getPosPrinterId and printed as PosPrinterId by toString; it is kept apart from
     * printerNumber, which is returned by getPrinterNumber.
     */
    private int kasaid;
    private UdrIdentifier dokid;
    /**
     * Pending items in display order; getItem hands out the stored instances, so callers edit them
     * in place.
     */
    private ArrayList<TDocDisplayItem> items;
    /**
     * Items already done; compareQuantity and changeOrderDone add their quantities to pending
     * items that have the same UUID.
     */
    private ArrayList<TDocDisplayItem> listDone; 
    /**
     * Starts false in the first two constructors and is set to true only by setSendError, so it
     * never goes back to false on an existing instance.
     */
    private boolean sendError;
    /**
     * Raised by setChanges, which compareTo and the other comparison helpers call on the compared
     * document; lowered only by cancelChanges.
     */
    private boolean changes;
    private int printerNumber;
    /**
     * setType keeps isClose, isReturn and isDeleted in step with this value, but the UdrStruct
     * constructor reads those flags from their own fields instead.
     */
    private DokumentDisplayType status;
    private IDateTime creation;
    private boolean isDeleted;
    /**
     * These four strings default to empty so that toUdr always has a value to write when the
     * UdrStruct constructor finds no field.
     */
    private String fullPosOrderNo = "";
    private String orderNo = "";
    private String userName = "";
    private String gastroTableNo = "";
    private boolean isClose;
    private boolean isReturn;
    private String locKitchenComment;
    /**
     * May stay null when the first two constructors are used; getDocDayCounter reports null as -1
     * and toUdr leaves the field out.
     */
    private Integer docDayCounter;
    /**
     * The second constructor always sets this to one; the other two take it from the caller or
     * from the "quantity" field.
     */
    private INumber locDocDisplayQuantity;
    private boolean locLeavePrintingOrderIfNotChanged;
    private boolean locIsAllowedReadByKitchenScreen;
    private boolean locIsAllowedOrderDisplay;
    /**
     * Set by mergeDocs and markChanges when the other document's kitchen comment differs from this
     * one; read through isKitchenCommentChanged.
     */
    private boolean locKitchenCommentChanged = false;
    /**
     * Null means the document has no container id, and toUdr then writes no ReceiptContainerId
     * field.
     */
    private Integer receiptContainerId = null; 
    private boolean isOrderDisplaySerialized = false; 

    /**
     * Creation time is the current moment. Every string argument must be non-null, because new
     * String(null) throws a NullPointerException. Each source item is wrapped in a new
     * TDocDisplayItem, and listDone starts empty.
     */
    TDocDisplay(int printerNumber, String fullPosOrderNo, String orderNo, String userName, String gastroTableNo, DokumentDisplayType type,
    		INumber locDocDisplayQuantity, String docName, int kasaid, UdrIdentifier dokid, ArrayList<IDocDisplayItem> sourceItems, 
    		String locKitchenComment, Integer receiptContainerId, boolean isOrderDisplaySerialized) { 
        this.userName = new String(userName);
        this.gastroTableNo = new String(gastroTableNo);

        this.fullPosOrderNo = new String(fullPosOrderNo);
        this.orderNo = new String(orderNo);

        this.printerNumber = printerNumber;
        creation = TDateTimeFactory.createDateTime();
        nazwa = new String(docName);
        this.kasaid = kasaid;
        this.dokid = dokid;
        sendError = false;
        this.locDocDisplayQuantity = locDocDisplayQuantity;
        
        // setType runs before the items are built, so the close, return and delete flags follow
        // the given type from the start.
        setType(type);
        items = new ArrayList<>();
        for (int i=0; i<sourceItems.size(); i++) {
            items.add(new TDocDisplayItem(sourceItems.get(i)));
        }
        listDone = new ArrayList<>();
        this.locKitchenComment = locKitchenComment; 
        this.receiptContainerId = receiptContainerId; 
        this.isOrderDisplaySerialized = isOrderDisplaySerialized; 
    }

    /**
     * Unlike the first constructor, this one takes the creation time from the caller, turns a null
     * docName into an empty string and fixes the document quantity at one.
     */
    TDocDisplay(ArrayList<IDocDisplayItem> sourceItems, int printerNumber, String fullPosOrderNo, String orderNo,
    		String userName, String gastroTableNo, DokumentDisplayType type,
            IDateTime creation, String docName, int kasaid, UdrIdentifier dokid, String locKitchenComment, 
            Integer receiptContainerId, boolean isOrderDisplaySerialized) { 
        this.userName = new String(userName);
        this.gastroTableNo = new String(gastroTableNo);

        this.fullPosOrderNo = new String(fullPosOrderNo);
        this.orderNo = new String(orderNo);

        this.printerNumber = printerNumber;
        this.creation = creation;
        nazwa = new String(docName != null ? docName : "");
        this.kasaid = kasaid;
        this.dokid = dokid;
        sendError = false;
        this.locDocDisplayQuantity = TNumbersFactory.ONE;
        setType(type);
        this.items = new ArrayList<>();
        for (int i=0; i<sourceItems.size(); i++)
            this.items.add(new TDocDisplayItem(sourceItems.get(i)));
        this.listDone = new ArrayList<>();
        this.locKitchenComment = locKitchenComment; 
        this.receiptContainerId = receiptContainerId; 
        this.isOrderDisplaySerialized = isOrderDisplaySerialized; 
    }
    
    /**
     * Rebuilds a document from a UdrStruct. The required fields are read directly and fail with
     * whatever the struct reports when they are missing. Optional fields are checked with hasField
     * and fall back to empty strings, false, -1 or null.
     */
    TDocDisplay(UdrStruct struct) throws UdrException {
        userName = UdrGetter.getFieldAsString(struct, "UserName");
        gastroTableNo = UdrGetter.getFieldAsString(struct, "GastroTableNo");

        // Older structs may lack the order numbers; the field initialisers then leave them as
        // empty strings.
        if (struct.hasField("fullPosOrderNo"))
            fullPosOrderNo = struct.getFieldStringValue("fullPosOrderNo"); 
        if (struct.hasField("orderNo"))
            orderNo = struct.getFieldStringValue("orderNo");

        creation = TDateTimeFactory.createDateTime(struct.getFieldDateValue("creation"));
        nazwa = new String(struct.getFieldStringValue("name"));
        kasaid = struct.getFieldIntegerValue("kasaid");
        dokid = struct.getFieldIdentifierValue("dokid");
        printerNumber = struct.getFieldIntegerValue("printerNumber");
        sendError = struct.getFieldBooleanValue("SendError");
        isClose = struct.getFieldBooleanValue("isClose");
        isReturn = struct.getFieldBooleanValue("isReturn");
        isDeleted = struct.getFieldBooleanValue("isDeleted");
        locDocDisplayQuantity = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("quantity"));
        // Enum valueOf throws IllegalArgumentException for a status text that is not a
        // DokumentDisplayType constant.
        status = DokumentDisplayType.valueOf(struct.getFieldStringValue("status"));
        // A missing or null docDayCounter becomes -1, the same value getDocDayCounter reports for
        // null.
        if ((struct.hasField("docDayCounter")) && (struct.getFieldIntegerValue("docDayCounter") != null))
            docDayCounter = struct.getFieldIntegerValue("docDayCounter");
        else 
            docDayCounter = -1;
        
        items = new ArrayList<>();
        UdrTable table = struct.getFieldTableValue("Items");
        for (int i = 0; i < table.getCount(); ++i) {
            UdrStruct tableStruct = (UdrStruct) table.getValue(i); 
            TDocDisplayItem item = new TDocDisplayItem(tableStruct);
            // When printFormulaItem is present, formula items are kept only if it is true, and
            // other items are always kept. For example, with printFormulaItem false the rows item,
            // formula, item give two items. When the field is absent every row is kept.
            if (struct.hasField("printFormulaItem")) {
                if (item.isFormulaItem() && struct.getFieldBooleanValue("printFormulaItem"))
                    items.add(item);
                if (!item.isFormulaItem())
                    items.add(item);
            } else 
                items.add(item);
        }
        
        // Done items are always taken whole; the printFormulaItem filter applies only to the
        // pending list.
        listDone = new ArrayList<>();
        UdrTable tableDone = struct.getFieldTableValue("ItemsDone");
        for (int i = 0; i < tableDone.getCount(); ++i) {
            UdrStruct tableStruct = (UdrStruct) tableDone.getValue(i);
            TDocDisplayItem item = new TDocDisplayItem(tableStruct);
            listDone.add(item);
        }
        // A missing, null or zero-length comment is stored as an empty string, so
        // getKitchenComment and the comparisons never see null from this path.
        if (struct.hasField("KitchenComment") && (struct.getFieldStringValue("KitchenComment") != null) && 
                (struct.getFieldStringValue("KitchenComment").length() > 0))
            locKitchenComment = struct.getFieldStringValue("KitchenComment");
        else    
            locKitchenComment = "";
        // Each permission flag defaults to false when the struct predates the field.
        if (struct.hasField("IsAllowedReadByKitchenScreen"))
            locIsAllowedReadByKitchenScreen = struct.getFieldBooleanValue("IsAllowedReadByKitchenScreen");
        else
            locIsAllowedReadByKitchenScreen = false;
        if (struct.hasField("LeavePrintingOrderIfNotChanged"))
            locLeavePrintingOrderIfNotChanged = struct.getFieldBooleanValue("LeavePrintingOrderIfNotChanged");
        else
            locLeavePrintingOrderIfNotChanged = false;
        if (struct.hasField("locIsAllowedOrderDisplay"))
            locIsAllowedOrderDisplay = struct.getFieldBooleanValue("locIsAllowedOrderDisplay"); 
        else
            locIsAllowedOrderDisplay = false; 
        // Without the field, receiptContainerId keeps its initial null.
        if (struct.hasField("ReceiptContainerId"))
            receiptContainerId = struct.getFieldIntegerValue("ReceiptContainerId");
        if (struct.hasField("isOrderDisplaySerialized"))
        	isOrderDisplaySerialized = struct.getFieldBooleanValue("isOrderDisplaySerialized"); 
        else
        	isOrderDisplaySerialized = false; 
    }   

    /**
     * Lists each pending and done item with its item order and, for storno items, the storno type
     * in brackets.
     */
    @Override
    public String toString() {
        String s = "";
        String done = "";
        for(TDocDisplayItem item : items) {
            s += "    (" + item.getItemOrder() + ") " + item.toString() + (item.isItemStorno() ? "[" + item.getStornoType() + "]" : "") + "\n";
        }
        for(TDocDisplayItem item : listDone) {
            done += "    (" + item.getItemOrder() + ") " + item.toString() + (item.isItemStorno() ? "[" + item.getStornoType() + "]" : "") +
                    "\n";
        }
        // The PosPrinterId line prints kasaid, and DocDayCounter goes through getDocDayCounter so
        // null appears as -1.
        return String.format("PosPrinterId:   %d\n" +
                "IsError:        %s\n" +
                "IsChanged:      %s\n" +
                "DocName:        %s\n" +
                "DocDayCounter:  %d\n" +
                "Time:           %s\n" +
                "Items[]:\n%sItemsDone[]:\n%s",
                kasaid, String.valueOf(sendError), String.valueOf(changes), nazwa, getDocDayCounter(), creation.toString(), s, done
                );
    }

    @Override
    public void setChanges() {
        changes = true;
    }

    @Override
    public boolean isChanged() {
        return changes;
    }

    @Override
    public String getDocName() {
        return nazwa;
    }
    
    @Override
    public INumber getQuantity() {
        return locDocDisplayQuantity;
    }

    @Override
    public int getPosPrinterId() {
        return kasaid;
    }

    @Override
    public UdrIdentifier getDocId() {
        return dokid;
    }
    
    @Override
    public String getKitchenComment() {
        // A null comment is reported as an empty string, so compareTo and mergeDocs can call
        // equals on the result without a null check.
        return locKitchenComment == null ? "" : locKitchenComment; 
    }    

    @Override
    public IDateTime getTime() {
        return creation;
    }
    
    @Override
    public int getDocDayCounter() {
        // -1 stands for an unknown counter, whether it came from the struct default or was never
        // set.
        return (docDayCounter != null ? docDayCounter : -1);
    }    

    @Override
    public void setDocDayCounter(int _docDayCounter) {
        docDayCounter = _docDayCounter;
    }       
    
    @Override
    public TDocDisplayItem getItem(int index) {
        // Returns the stored item itself, so changes made by the caller affect this document.
        return items.get(index);
    }

    public void setItems(ArrayList<TDocDisplayItem> _items) {
    	// Replaces the list reference itself; sortItems uses this to install the reordered list.
    	items = _items;
    }   
    
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void setSendError() {
        sendError = true;
    }

    @Override
    public boolean isError() {
        return sendError;
    }

    @Override
    public int getPrinterNumber() {
        return printerNumber;
    }

    @Override
    public DokumentDisplayType getType() {
        return status;
    }

    @Override
    public boolean isClose() {
        return isClose;
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public boolean isReturn() {
        return isReturn;
    }

    @Override
    public void setTime(IDateTime time) {
        // Rebuilds the creation time from the given time's millisecond value rather than storing
        // the caller's object.
        creation = TDateTimeFactory.createDateTime(time.getTime().getTime());
    }

    @Override
    public long getUtc() {
        // A document without a creation time reports 0 milliseconds.
        if (creation!=null)
            return creation.getTime().getTime();
        return 0;
    }    
    
    @Override
    public void setDeleted() {
        isDeleted = true;
    }
    
    @Override
    public UdrStruct toUdr() throws UdrException {
        TBasicUdrStruct result = new TBasicUdrStruct();
        TBaseUdrTable itemsTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        for (int i = 0; i < items.size(); ++i) {
            itemsTable.addElement(items.get(i).toUdr());
        }
        result.addTableValue("Items", itemsTable);
        
        TBaseUdrTable itemsTableDone = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);        
        for (int i=0; i< listDone.size(); i++)
            itemsTableDone.addElement(listDone.get(i).toUdr());
        result.addTableValue("ItemsDone", itemsTableDone);        
        result.addBigDecimalValue("Quantity", locDocDisplayQuantity.asBigDecimal()); 
        result.addIntegerValue("kasaid", kasaid);
        result.addIdentifierValue("dokid", dokid);
        result.addStringValue("fullPosOrderNo", fullPosOrderNo);
        result.addStringValue("orderNo", orderNo);
        result.addIntegerValue("printerNumber", printerNumber);
        result.addStringValue("name", nazwa);
        result.addStringValue("status", status.name());
        result.addDateValue("creation", creation.getTime());
        result.addBooleanValue("sendError", sendError);
        result.addBooleanValue("isClose", isClose);
        result.addBooleanValue("isDeleted", isDeleted);
        result.addBooleanValue("isReturn", isReturn);
        result.addBooleanValue("isChanged", changes);
        if (docDayCounter!=null)
            result.addIntegerValue("docDayCounter", docDayCounter);        
        result.addStringValue("UserName", userName);
        result.addStringValue("GastroTableNo", gastroTableNo);
        result.addStringValue("KitchenComment", locKitchenComment);
        result.addBooleanValue("IsAllowedReadByKitchenScreen", locIsAllowedReadByKitchenScreen);
        result.addBooleanValue("locIsAllowedOrderDisplay", locIsAllowedOrderDisplay);
        result.addBooleanValue("LeavePrintingOrderIfNotChanged", locLeavePrintingOrderIfNotChanged);
        if (receiptContainerId !=null)
            result.addIntegerValue("ReceiptContainerId", receiptContainerId); 
        result.addBooleanValue("isOrderDisplaySerialized", isOrderDisplaySerialized); 
        return result;
    }

    /**
     * Compares case-insensitively; two nulls count as equal, and one null against a non-null does
     * not.
     */
    private boolean equalsKitchenComment(String _kitchenComment, String _anotherKitchenComment) {
        if ((_kitchenComment != null) && (_anotherKitchenComment != null))
            return _kitchenComment.equalsIgnoreCase(_anotherKitchenComment);
        return ((_kitchenComment == null) && (_anotherKitchenComment == null));
    }    
    
    /**
     * Adds to this item's quantity the quantity of every done item whose UUID matches the other
     * item, then compares the total with the other item's quantity. Example: pending 2 plus done 1
     * against another quantity of 3 gives 3 against 3, which is 0.
     */
    private int compareQuantity(IDocDisplayItem _thisItem, IDocDisplayItem _anotherItem) { 
    	INumber thisQuantity = _thisItem.getQuantity(); 
    	for (IDocDisplayItem item : listDone)
    		if (item.getUUID().equals(_anotherItem.getUUID()))
        		thisQuantity = thisQuantity.add(item.getQuantity()); 
    	return thisQuantity.compareTo(_anotherItem.getQuantity()); 
    }
    
    @Override
    public boolean compareTo(IDocDisplay _docDisplay) {
        boolean find;
        for (int i =0; i < _docDisplay.getItemCount(); i++) {
            IDocDisplayItem item = _docDisplay.getItem(i);
            if (!item.isFormulaItem()) {
                find = false;
                int indexFind = -1;
                for (int j = 0; j < items.size(); j++) {
                    IDocDisplayItem itemMy = items.get(j);
                    if (!itemMy.isFormulaItem()) {
                        // An item matches on equal UUIDs, or on equal parent UUIDs when this
                        // item's parent is neither null nor the text "null"; the first match wins.
                        if (itemMy.getUUID().equals(item.getUUID()) || 
                                ((itemMy.getParentUUID() != null) && (!itemMy.getParentUUID().equals("null")) && 
                                itemMy.getParentUUID().equals(item.getParentUUID())) ) {
                            indexFind = j;
                            find = true;
                            break;
                        }
                    }
                }
                // Jeżeli tego itemu nie ma to nie porównujemy z doDispalyem 
                if (!find) {
                    _docDisplay.setChanges();
                    return false; 
                }
                // TODO: Czy to powinno byc tak ze jezeli storno to robi zawsze sumowanie.
                IDocDisplayItem itemMy = items.get(indexFind); 
                // A quantity difference is ignored only when the incoming item is a storno of type
                // "Normal". Example: here 2 and there 1 with a Normal storno gives no change, but
                // the same quantities without storno mark the document as changed.
                if ((compareQuantity(itemMy, item) != 0) && (!item.isItemStorno() ||
                        !"Normal".equals(item.getStornoType()))) {
                    _docDisplay.setChanges();
                    return false;                   
                }
                // A changed position in the order also counts as a change, so the display can
                // reorder.
                if (item.getItemOrder() != itemMy.getItemOrder()) {
                    _docDisplay.setChanges();
                    return false;                     
                }
                if (!compareItemsGastroComments(itemMy, item)) {
                    _docDisplay.setChanges();
                    return false; 
                }
                // Equality of the free-text item comments is case-sensitive, unlike the kitchen
                // comment check below.
                if (!itemMy.getCommentsToItem().equals(item.getCommentsToItem())) {
                    _docDisplay.setChanges();
                    return false; 
                }
                // Set comments are compared only on the first item of a gastro set, so one set is
                // checked once.
                if (item.isFirstGastroSetItem()) {
                    if (!itemMy.getCommentsToGastroSetItem().equals(item.getCommentsToGastroSetItem())) {
                        _docDisplay.setChanges();
                        return false; 
                    }
                } 
                // The kitchen comment is checked inside the item loop, so it is compared only when
                // the given document has at least one non-formula item.
                if (!equalsKitchenComment(getKitchenComment(), _docDisplay.getKitchenComment())) {
                    _docDisplay.setChanges();
                    return false;                     
                }
                // A changed storno type counts only when the new type is "Normal" or the given
                // document is deleted.
                if ((item.isItemStorno()) && (!item.getStornoType().equals(itemMy.getStornoType())) && 
                	("Normal".equals(item.getStornoType()) || _docDisplay.isDeleted())) {
                    _docDisplay.setChanges();
                    return false; 
                }
                // In a deleted document, every item without a storno type (null or the text
                // "null") counts as a change.
                if (((item.getStornoType() == null) || (item.getStornoType().equals("null"))) && (_docDisplay.isDeleted())) {
                    _docDisplay.setChanges();
                    return false; 
                }                
                if (item.getParentUUID() != null) {
                    if (!item.getParentUUID().equals(itemMy.getParentUUID()))
                        return false;                     
                }
            }
        }
        return true;
    }    
    
    private boolean compareItems(IDocDisplayItem _item, IDocDisplay _docDisplay) {
        for (int i=0; i < _docDisplay.getItemCount(); i++) {
            if ((_item.getUUID().equals(_docDisplay.getItem(i).getUUID())) || 
                    ((_item.getParentUUID() != null) && (!_item.getParentUUID().equals("null")) &&    
                    (_item.getParentUUID().equals(_docDisplay.getItem(i).getParentUUID()))) ) {
                if (_docDisplay.getItem(i).getQuantity().compareTo(_item.getQuantity()) == 0)
                    return true;
                else {
                    _docDisplay.setChanges();
                    return false;                        
                }
            }
        }
        return false;
    }

    /**
     * retainAll returns true when it removes anything, so the two lists are equal only when
     * neither removes an element. Order and repeats are ignored: ["a","b"] against ["b","a"] is
     * equal, while ["a"] against ["a","b"] is not, because the second call drops "b". Two nulls
     * are equal, and a single null is not.
     */
    private boolean compareItemsGastroComments(IDocDisplayItem _item, IDocDisplayItem _docDisplay) {        
        if (_item.getSelectedGastroComments() != null && _docDisplay.getSelectedGastroComments() != null) {
            ArrayList<String> itemCommans = new ArrayList<>(Arrays.asList(_item.getSelectedGastroComments()));
            ArrayList<String> docDisplayCommans = new ArrayList<>(Arrays.asList(_docDisplay.getSelectedGastroComments()));        
            if ((!itemCommans.retainAll(docDisplayCommans)) && 
                    (!docDisplayCommans.retainAll(itemCommans))) 
            { 
                return true;                    
            } else {
                return false;
            } 
        } 
        if (_item.getSelectedGastroComments() == null && _docDisplay.getSelectedGastroComments() == null) {
            return true;
        }
        return false;
    }
    
    private boolean compareItemGastroComments(UUID _uuid, String[] _commends, IDocDisplay _docDisplay) {        
        for (int i=0; i < _docDisplay.getItemCount(); i++) {
            if ((_docDisplay.getItem(i).getUUID() != null) && (_docDisplay.getItem(i).getUUID().equals(_uuid))) { 
                if (_docDisplay.getItem(i).getSelectedGastroComments() != null && _commends != null) {
                    ArrayList<String> itemCommans = new ArrayList<>(Arrays.asList(_docDisplay.getItem(i).getSelectedGastroComments()));
                    ArrayList<String> docDisplayCommans = new ArrayList<>(Arrays.asList(_commends));        
                    if ((!itemCommans.retainAll(docDisplayCommans)) && 
                        (!docDisplayCommans.retainAll(itemCommans))) {
                        return true;                    
                    } else {
                        _docDisplay.setChanges();
                        return false;
                    }
                } else if (_docDisplay.getItem(i).getSelectedGastroComments() == null && _commends == null) {
                    return true;
                } else {
                    _docDisplay.setChanges();
                    return false;                    
                }
            }
        }
        return true;
    }    
    
    /**
     * Looks through copies of the given document's done items for the first non-formula match to
     * _item. Equal quantities, or a storno done item with the same storno type, give true. Any
     * other match marks the given document as changed and returns false, as does finding no match.
     * An exception, for example from a null UUID or storno type, is printed and gives false.
     */
    private boolean findAndCompareItemWeek(IDocDisplayItem _item, IDocDisplay _docDisplay) {
        try {
            for (IDocDisplayItem item : _docDisplay.getItemsDone()) {
                if (!item.isFormulaItem())
                    if ((item.getUUID().equals(_item.getUUID())) || ((item.getParentUUID() != null) && (!item.getParentUUID().equals("null")) && 
                            (item.getParentUUID().equals(_item.getParentUUID())))) {
                        if (item.getQuantity().compareTo(_item.getQuantity()) == 0)
                            return true;
                        else // W przypadku jezeli jedno jest stornowane a drugie nie, i w pozostalych przypadkach tez. 
                        		// Il mamy ten sam przypadek to jest ok.
                        	if ((item.isItemStorno()) && (item.getStornoType().equals(_item.getStornoType())))
                        		return true;
                            else {
                            	_docDisplay.setChanges();
                           		return false;
                            }
                    }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    @Override
    public void mergeDocs(IDocDisplay anotherDocDisplay) {
        ArrayList<TDocDisplayItem> newList = new ArrayList<>(items.size());
        for (TDocDisplayItem item : items)
            newList.add(new TDocDisplayItem(item));
        items = newList;  
        for (int i =0; i < anotherDocDisplay.getItemCount(); i++) {
            IDocDisplayItem item = anotherDocDisplay.getItem(i);
            if (item.getUUID() != null) {
                // Note the inverted meaning: justFound stays true when no match was found, and
                // becomes false when the item exists here at index.
                boolean justFound = true;
                int index = -1;
                for (int j=0; j < items.size(); j++) {
                    IDocDisplayItem itemMy = items.get(j);
                    if (!itemMy.isFormulaItem()) {
                        if ((itemMy.getUUID().equals(item.getUUID())) || 
                                ((itemMy.getParentUUID() != null) && (!itemMy.getParentUUID().equals("null")) && 
                                (itemMy.getParentUUID().equals(item.getParentUUID()))) ) {
                            justFound = false;
                            index = j;
                            break;
                        }
                    }
                }
              
                // For a deleted incoming document, the quantity of a matched non-storno item is
                // subtracted. Example: here 3 and incoming 3 gives 0, so the item is replaced by a
                // "Normal" storno copy with quantity 0. Here 3 and incoming 1 leaves quantity 2
                // marked as changed.
                if ((anotherDocDisplay.isDeleted()) && (!justFound)) {
                	if (!item.isItemStorno()) {
                		INumber itemNumber = items.get(index).getQuantity().subtract(item.getQuantity());
                		items.get(index).setQuantity(itemNumber); 
                		items.get(index).setChanged();
                		if (itemNumber.compareTo(TNumbersFactory.ZERO) <= 0) {
                			TDocDisplayItem docDisplayItem = copyDocDisplayItem(items.get(index), true, "Normal",
                					itemNumber);
                			items.set(index, docDisplayItem);
                		}
                	}
                } else if (justFound) {
                    TDocDisplayItem findItem = null;
                    boolean findUuid = false;
                    boolean findQuantity = false;
                    for (int v = 0; v<listDone.size(); v++) {
                        findItem = listDone.get(v);
                        if ((item.getUUID().equals(findItem.getUUID())) || ((findItem.getParentUUID() != null) && 
                                (!findItem.getParentUUID().equals("null")) && 
                                (findItem.getParentUUID().equals(item.getParentUUID())))) {
                            findUuid = true;
                            if (item.getQuantity().compareTo(findItem.getQuantity()) != 0)
                                findQuantity = true;
                            break;
                        }
                    }
                    if ((!findUuid) || (findQuantity)) { 
                        if ((findUuid) && (findQuantity)) { 
                            TDocDisplayItem newItem = new TDocDisplayItem(item);
                            // Example: incoming 5 against done 2 appends a changed item with
                            // quantity 3.
                            INumber num = item.getQuantity().subtract(findItem.getQuantity());                            
                            newItem.setQuantity(num); 
                            newItem.setChanged();
                            items.add(newItem);
                        } else { 
                            ArrayList<IDocDisplayItem> listFormulItem = findFormulaItemsToAdd(i, anotherDocDisplay);
                            TDocDisplayItem newItem = new TDocDisplayItem(item);
                            newItem.setChanged(); 
                            items.add(newItem);
                            if (!listFormulItem.isEmpty()) 
                                for (IDocDisplayItem formulaItem : listFormulItem)
                                    items.add((TDocDisplayItem)formulaItem);
                        }
                    } 
                } else if ((item.isChanged()) && (index != -1)) { 
                    boolean hasStorno = items.get(index).isItemStorno();
                    String stornoType = items.get(index).getStornoType();
                    if ((hasStorno) && ("Normal".equals(stornoType))) 
                        continue;
                    else if ((item.isItemStorno()) && ("Normal".equals(item.getStornoType()))) {
                        // Example: here 2 and an incoming Normal storno of 2 give 0, so the item
                        // becomes a zero-quantity Normal storno and so do the formula items that
                        // follow it. With an incoming storno of 1, quantity 1 remains and is
                        // marked as changed.
                        INumber itemNumber = items.get(index).getQuantity().subtract(item.getQuantity());
                        if (itemNumber.compareTo(TNumbersFactory.ZERO) <= 0) {
                            TDocDisplayItem itemNew = copyDocDisplayItem(items.get(index), true, 
                            		"Normal", TNumbersFactory.ZERO);
                            itemNew.setChanged();
                            items.set(index, itemNew);
                            ArrayList<IDocDisplayItem> listFormulItem = findFormulaItemsToAdd(i, anotherDocDisplay);
                            if (!listFormulItem.isEmpty()) 
                                for (IDocDisplayItem formulaItem : listFormulItem) {
                                    index++;
                                    TDocDisplayItem itemFormul = copyDocDisplayItem(formulaItem, true, "Normal", 
                                    		TNumbersFactory.ZERO);
                                    items.set(index, itemFormul);
                                    items.get(index).setChanged();
                                }
                        } else {
                            items.get(index).setQuantity(itemNumber); 
                            items.get(index).setChanged();
                        }
                    } else if (compareQuantity(items.get(index), item) != 0) {
                        TDocDisplayItem newItem = new TDocDisplayItem(item);
                        newItem.setChanged(); 
                        INumber num = items.get(index).getQuantity().add(item.getQuantity().subtract(items.get(index).getQuantity()));
                        newItem.setQuantity(num);
                        items.set(index, newItem);
                        ArrayList<IDocDisplayItem> listFormulItem = findFormulaItemsToAdd(i, anotherDocDisplay);
                        if (!listFormulItem.isEmpty()) 
                            for (IDocDisplayItem formulaItem : listFormulItem) {
                                index++;
                                TDocDisplayItem itemFormul = new TDocDisplayItem(formulaItem);
                                itemFormul.setQuantity(items.get(index).getQuantity().add(itemFormul.getQuantity().subtract(items.get(index).getQuantity())));
                                items.set(index, itemFormul);
                                items.get(index).setChanged();
                            }
                    } else {
                        TDocDisplayItem newItem = new TDocDisplayItem(item);
                        newItem.setChanged(); 
                        items.set(index, newItem);
                    } 
                } else {
                	// Unchanged incoming items replace the local copy with their own storno state.
                	// A "ReceiptSplit" storno instead becomes a plain item with an empty storno
                	// type, unless the local item is already a Normal storno.
                	if ("ReceiptSplit".equals(item.getStornoType())) {
		                if (!"Normal".equals(items.get(index).getStornoType())) {
		                	items.set(index, copyDocDisplayItem(item, false, "", item.getQuantity()));
		                }
                	} else {
                		items.set(index, copyDocDisplayItem(item, item.isItemStorno(), item.getStornoType(), item.getQuantity()));
	                }
                }
            }
        }
        // The incoming comment is adopted whenever the texts differ, with case counting, and the
        // change is recorded for isKitchenCommentChanged.
        if (!getKitchenComment().equals(anotherDocDisplay.getKitchenComment())) {
            locKitchenComment = anotherDocDisplay.getKitchenComment();
            locKitchenCommentChanged = true;
        }
        setDeleteFlag(anotherDocDisplay.isDeleted());
    }
    
    /**
     * Counts items that are Normal stornos or have a quantity of zero or less, and marks the
     * document deleted only when _flag is true and every item counts. An empty list therefore also
     * becomes deleted when _flag is true.
     */
    private void setDeleteFlag(boolean _flag) {
        int count = 0;
        for (TDocDisplayItem item : items) {
            if (!(((item.isItemStorno()) && ("Normal".equals(item.getStornoType()))) || 
            		((item.getQuantity().compareTo(TNumbersFactory.ZERO) <= 0)))) 
            	continue;
            ++count;
        }
        if (count == items.size() && _flag)
            setDeleted();
    }
    
    /**
     * Builds a new item with every property taken from _item except the storno flag, storno type
     * and quantity, which come from the arguments.
     */
    private TDocDisplayItem copyDocDisplayItem(IDocDisplayItem _item, boolean _isStorno, String _stornoType, INumber _quantity) {
        return new TDocDisplayItem(_item.getItemId(), _item.isFormulaItem(), _item.isGastroSetItem(), _item.isFirstGastroSetItem(), _quantity, 
                _item.getName(), _item.getSelectedGastroComments(), _isStorno, 
                _stornoType, _item.getPrice(), _item.getDescription1(), _item.getDescription2(), 
                _item.getDescription3(), _item.getDescription4(), _item.getDescription5(),
                _item.getGastroSetName(), _item.getUUID(), _item.getParentUUID(), _item.getItemOrder(), _item.getCommentsToItem(), 
                _item.getItemState(), _item.isFinalized(), _item.getCommentsToGastroSetItem(), _item.getItemType()); 
    }

    @Override
    public IDocDisplay markChanges(IDocDisplay _anotherDocDisplay) {
        int commentCopy;
        boolean isStorno;
        ArrayList<IDocDisplayItem> needChangedList = new ArrayList<>();
        HashMap<Integer, INumber> changesQuantity = new HashMap<>();
        for (int i=0; i<items.size(); i++) {
            isStorno = false;
            commentCopy = 0;
            IDocDisplayItem item = items.get(i);
            int stopFlag = 0;
            int findFlag = 0;
            if (!item.isFormulaItem()) {
                for (int j=0; j<_anotherDocDisplay.getItemCount(); j++) {
                    IDocDisplayItem cmp_item = _anotherDocDisplay.getItem(j);
                    if (item.getUUID().equals(cmp_item.getUUID()) || 
                            ((item.getParentUUID() != null) && (!item.getParentUUID().equals("null")) &&
                            (item.getParentUUID().equals(cmp_item.getParentUUID())))) 
                    {
                        findFlag = 1;
                        // When both sides are Normal stornos, nothing is recorded, and since the
                        // item was found it is left out of the result.
                        if (!(item.isItemStorno() && "Normal".equals(item.getStornoType()) && 
                                cmp_item.isItemStorno() && "Normal".equals(cmp_item.getStornoType()))) {
                            // For a deleted document the remainder is recorded. Example: own 5 and
                            // other 2 record 3; own 2 and other 2 give 0 or less, so the item is
                            // treated as a storno.
                            if ((_anotherDocDisplay.isDeleted()) && (!cmp_item.isItemStorno())) {
                                stopFlag = 1;
                                INumber itemNumber = item.getQuantity().subtract(cmp_item.getQuantity());
                                if (itemNumber.compareTo(TNumbersFactory.ZERO) <= 0) {
                                    isStorno = true;
                                } else {
                                    changesQuantity.put(i, itemNumber);
                                }
                            } else if (cmp_item.isItemStorno() && "Normal".equals(cmp_item.getStornoType()) && 
                                    !_anotherDocDisplay.isDeleted()) {
                                isStorno = true;
                                stopFlag = 1;
                            } else if ((cmp_item.getQuantity().compareTo(item.getQuantity()) != 0) && 
                                    !_anotherDocDisplay.isDeleted()) {
                                // The recorded difference is own minus other. Example: own 2 and
                                // other 5 record -3.
                                INumber number = item.getQuantity().subtract(cmp_item.getQuantity());
                                changesQuantity.put(i, number);
                                stopFlag = 1;
                            } else if ((item.isItemStorno() != cmp_item.isItemStorno()) && 
                            		(("Normal".equals(item.getStornoType())) && (!_anotherDocDisplay.isDeleted()))) {
                                // The storno flags differ while the own item is a Normal storno,
                                // so the result is emitted as a storno.
                                isStorno |= item.isItemStorno() | cmp_item.isItemStorno();
                                stopFlag = 1;
                            } else if (((!cmp_item.getCommentsToItem().equals(item.getCommentsToItem())) && (!_anotherDocDisplay.isDeleted())) || 
                            		(isDiffBetweenGastroComments(cmp_item.getSelectedGastroComments(), item.getSelectedGastroComments())) || 
                            		(cmp_item.getItemOrder() != item.getItemOrder())) {
                                // Only comments, gastro comments or item order differ, so the copy
                                // is flagged as a gastro-comment-only change and keeps its
                                // quantity.
                                commentCopy = 1;
                                stopFlag = 1;
                            }
                        }
                        break;
                    }
                }
            }
            // A matching done item overwrites the recorded difference with own quantity minus done
            // quantity. This alone does not put the item in the result, because the condition
            // below also needs a change or a missing match.
            IDocDisplayItem[] listItemDone = _anotherDocDisplay.getItemsDone();
            if (listItemDone != null && listItemDone.length > 0)
                if (!item.isFormulaItem()) {
                    for (IDocDisplayItem itemDone : listItemDone) {
                        try {
                            if ((item.getUUID().equals(itemDone.getUUID())) || ((item.getParentUUID() != null) && 
                                    (!item.getParentUUID().equals("null")) && 
                                    (item.getParentUUID().equals(itemDone.getParentUUID())))) {
                                changesQuantity.put(i, item.getQuantity().subtract(itemDone.getQuantity()));
                                break;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            // Evaluated on every pass of the item loop, so the final value reflects the comment
            // comparison, and the flag is left as it was when there are no items.
            if (!_anotherDocDisplay.getKitchenComment().equals(locKitchenComment))
                locKitchenCommentChanged = true; 
            else
                locKitchenCommentChanged = false;
            // An item is emitted when a change was recorded, or when a document that is not
            // deleted has no counterpart for it.
            if ((!item.isFormulaItem()) && ((stopFlag == 1) || ((!_anotherDocDisplay.isDeleted()) && (findFlag == 0)))) {
                IDocDisplayItem[] listItemDone1 = _anotherDocDisplay.getItemsDone();
                boolean isWeek = false;
                if (listItemDone1 != null && listItemDone1.length > 0) {
                    for (IDocDisplayItem anotherDocItem : listItemDone1) {
                        if ((item.getUUID().equals(anotherDocItem.getUUID())) || ((item.getParentUUID() != null) && 
                                (!item.getParentUUID().equals("null")) && 
                                (item.getParentUUID().equals(anotherDocItem.getParentUUID())))) {
                            // A done item with exactly the same quantity means the kitchen already
                            // has this item, so it is skipped.
                            if (anotherDocItem.getQuantity().compareTo(item.getQuantity()) == 0)
                                isWeek = true;
                            break;                            
                        }
                    }
                }
                if (!isWeek) { 
                    items.get(i).setChanged(); 
                    ArrayList<IDocDisplayItem> listFormulItem = findFormulaItemsToAdd(i);
                    TDocDisplayItem itemNew = items.get(i).duplicate();
                    if (commentCopy == 1)
                        itemNew.setChangedOnlyGastroComment();
                    INumber number = changesQuantity.get(i);
                    // With a recorded non-zero difference, a deleted document gets the negated
                    // rest: own 5 and difference 3 give -(5-3) = -2. Otherwise the copy carries
                    // the difference itself. A zero difference becomes a Normal storno with
                    // quantity 0.
                    if (number != null) {
                        if (number.compareTo(TNumbersFactory.ZERO) != 0) {
                        	INumber quantity = itemNew.getQuantity();
                        	if (_anotherDocDisplay.isDeleted()) {
                        		itemNew.setQuantity(quantity.subtract(number).negate());
                        	} else {
                        		itemNew.setQuantity(number);
                        	}
                        } else {
                            itemNew = copyDocDisplayItem(itemNew, true, "Normal", number);
                        }  
                        needChangedList.add(itemNew);  
                        if (!listFormulItem.isEmpty()) 
                            for (IDocDisplayItem formulaItem : listFormulItem) 
                                needChangedList.add(formulaItem);
                    } else {
                        // Without a recorded difference, a storno case is sent as the negated full
                        // quantity, for example 2 becomes -2.
                        if (isStorno)
                            itemNew.setQuantity(itemNew.getQuantity().negate()); 
                        needChangedList.add(itemNew);
                        if (!listFormulItem.isEmpty()) 
                            for (IDocDisplayItem formulaItem : listFormulItem) 
                                needChangedList.add(formulaItem);
                    }
                }
            }
        }
        // The result keeps the header of this document, including its status and creation time,
        // but not the done list.
        IDocDisplay needChangedDocDisplay = TDocDisplayFactory.createDocDisplay(needChangedList, printerNumber, fullPosOrderNo, orderNo,
        	userName,gastroTableNo, status, creation, nazwa, kasaid, dokid, locKitchenComment, receiptContainerId, isOrderDisplaySerialized); 
        needChangedDocDisplay.setChanges();
        return needChangedDocDisplay;
    }
    
    /**
     * Collects the unbroken run of formula items right after index in this document's items,
     * marking each one as changed; it stops at the first non-formula item or the end of the list.
     */
    private ArrayList<IDocDisplayItem> findFormulaItemsToAdd(int index) {
        ArrayList<IDocDisplayItem> listFormulItem = new ArrayList<>();
        do {
            index++;
            if ((index >= items.size()) || (!items.get(index).isFormulaItem()))
                break;
            items.get(index).setChanged();
            listFormulItem.add(items.get(index));
        } while (true);
        return listFormulItem;
    }
    /**
     * Same run search as the other variant, but over the given document's items and without
     * marking anything as changed.
     */
    private ArrayList<IDocDisplayItem> findFormulaItemsToAdd(int index, IDocDisplay anotherDocDisplay) {
        ArrayList<IDocDisplayItem> listFormulItem = new ArrayList<>();
        do {
            index++;
            if (index >= anotherDocDisplay.getItemCount())
                break;        
            if (!anotherDocDisplay.getItem(index).isFormulaItem())
                break;
            listFormulItem.add(anotherDocDisplay.getItem(index));
        } while (true);
        return listFormulItem;
    }
    /**
     * Reports a difference when exactly one side is null, when the lengths differ, or when some
     * source entry is missing from copy. Order does not matter: ["a","b"] against ["b","a"] gives
     * false. Two nulls give false.
     */
    private boolean isDiffBetweenGastroComments(String[] source, String[] copy) {
            if (source != null && copy == null) {
                return true;
            }
            if (source == null && copy != null) {
                return true;
            }
            if (source != null && copy != null) {
                if (source.length != copy.length) {
                    return true;
                } else {
                    for (int i=0; i<source.length; i++) {
                        int j=0;
                        boolean isFindItem = false;
                        while (j < copy.length && !isFindItem) {
                            if (source[i].equals(copy[j])) {
                                isFindItem = true;
                            }
                            j++;
                        }
                        if (!isFindItem) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
    }    
    
    /**
     * Equal identifiers mean compareUdr returns 0; a UdrException is printed and treated as not
     * equal.
     */
    @Override
    public boolean compareDokid(UdrIdentifier _dokid) {
        try {
            return dokid.compareUdr(_dokid) == 0;
        } catch (UdrException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void setType(DokumentDisplayType _type) {
        status = _type;
        switch (status) {
        case DOC_CANCELED:
            isClose = true;
            isReturn = false;
            isDeleted = true;
            break;
        case DOC_OPEN:
            isClose = false;
            isReturn = false;
            isDeleted = false;
            break;
        case DOC_WRITE_NORMAL: 
            isClose = true;
            isReturn = false;
            isDeleted = false;
            break;                
        case DOC_RETURN:
            isClose = true;
            isReturn = true;
            isDeleted = false;
            break;   
        default:
            break;
        }
    }
    
    @Override
    public IDocDisplayItem[] getItemsDone() {
        TDocDisplayItem[] itemsDone = new TDocDisplayItem[listDone.size()];
        for (int i=0; i<listDone.size(); i++)
            itemsDone[i] = new TDocDisplayItem(listDone.get(i));
        return itemsDone;
    }
    
    @Override
    public IDocDisplayItem[] getItemsDoneNoCopy() {
        TDocDisplayItem[] itemsDone = new TDocDisplayItem[listDone.size()];
        for (int i=0; i<listDone.size(); i++)
            itemsDone[i] = listDone.get(i);
        return itemsDone;
    }
    
    @Override
    public void setItemsDone(IDocDisplayItem[] _itemsDone, boolean _addToItemsDone) {
        listDone.clear();
        for (int i=0; i<_itemsDone.length; i++) {
            if (!_addToItemsDone) {
                for (int j=0; j<items.size(); j++) {
                    IDocDisplayItem localItem = items.get(j);
                    if (localItem.compareTo(_itemsDone[i])) {
                        localItem.addQuantity(_itemsDone[i].getQuantity().negate()); 
                        if (localItem.getQuantity().compareTo(TNumbersFactory.ZERO) <= 0)
                            items.remove(j--);
                    }
                }
            }
            listDone.add(new TDocDisplayItem(_itemsDone[i]));
        }
    }
    
    @Override
    public TDocDisplay changeOrderDone() {
        Integer localReceiptContainerId = null; 
        if (receiptContainerId != null)
        	localReceiptContainerId = receiptContainerId;
        TDocDisplay returnDoc = new TDocDisplay(printerNumber, fullPosOrderNo, orderNo, userName, gastroTableNo, status, 
                locDocDisplayQuantity, nazwa, kasaid, dokid, (new ArrayList<IDocDisplayItem>()), locKitchenComment, 0, isOrderDisplaySerialized); 
        
        // The creation time, error flag, day counter and changes flag are set after construction,
        // because the constructor would stamp the current time and reset the error flag.
        returnDoc.creation = TDateTimeFactory.createDateTime(creation);
        returnDoc.sendError = sendError;
        returnDoc.docDayCounter = docDayCounter;
        returnDoc.changes = changes;
        for (int i=0; i<items.size(); i++) {
            boolean pass = false;
            for (int j = 0; j<listDone.size(); j++) {
                if ((items.get(i).getUUID() != null) && (items.get(i).getUUID().equals(listDone.get(j).getUUID()))) {
                    INumber quantityPrint = items.get(i).getQuantity().add(listDone.get(j).getQuantity());
                    TDocDisplayItem localItem = new TDocDisplayItem(items.get(i));
                    localItem.setQuantity(quantityPrint);
                    returnDoc.listDone.add(localItem);
                    pass = true;
                    break;
                }
            }
            if (!pass)
                returnDoc.listDone.add(new TDocDisplayItem(items.get(i)));
        }
        for (int i=0; i<listDone.size(); i++) {
            if (!listDone.get(i).isFormulaItem()) {
                boolean findPlace = false;
                for (int j=0; j<returnDoc.listDone.size(); j++) 
                    if (listDone.get(i).getUUID().equals(returnDoc.listDone.get(j).getUUID())) {
                        findPlace = true;
                        break;
                    }
                if (!findPlace) {
                    TDocDisplayItem localItem = new TDocDisplayItem(listDone.get(i));
                    localItem.setQuantity(listDone.get(i).getQuantity());
                    returnDoc.listDone.add(localItem);
                }
            }
        }
        return returnDoc;
    }    
    
    @Override
    public boolean compareToDone(IDocDisplay _docDisplay) {
        for (int i =0; i < _docDisplay.getItemCount(); i++) {
            IDocDisplayItem item = _docDisplay.getItem(i);
            if (!item.isFormulaItem()) 
                if (!findAndCompareItemWeek(item, this))
                    return false;
        }
        return true;
    }

    @Override
    public String getFullPosOrderNo() {
        return fullPosOrderNo;
    }
    
    @Override
    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public void cancelChanges() {
        changes = false;
    }
    
    @Override
    public String getGastroTableNo() {
        return gastroTableNo; 
    }
    
    public void setGastroTableNo(String _gastroTableNo) {
       gastroTableNo = _gastroTableNo;
    }    

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public boolean isAllowedReadByKitchenScreen() {
        return locIsAllowedReadByKitchenScreen;
    }

    @Override
    public void setAllowedReadByKitchenScreen(boolean _allowedReadByKitchenScreen) {
        locIsAllowedReadByKitchenScreen = _allowedReadByKitchenScreen;
    }
    
    @Override
    public boolean isAllowedOrderDisplay() {
        return locIsAllowedOrderDisplay; 
    }
    
    @Override
    public void setAllowedOrderDisplay(boolean _isAllowedOrderDisplay) {
        locIsAllowedOrderDisplay = _isAllowedOrderDisplay;
    }

    @Override
    public boolean getLeavePrintingOrderIfNotChanged() {
        return locLeavePrintingOrderIfNotChanged;
    }

    @Override
    public void setLeavePrintingOrderIfNotChanged(boolean _leavePrintingOrderIfNotChanged) {
        locLeavePrintingOrderIfNotChanged = _leavePrintingOrderIfNotChanged;
    }    
    
    @Override
    public boolean isKitchenCommentChanged() {
        return locKitchenCommentChanged;
    }     
    
    @Override
    public void setReceiptContainerId(Integer _receiptContainerId) { 
        receiptContainerId = _receiptContainerId;
    }
    
    @Override
    public Integer getReceiptContainerId() {
        return receiptContainerId;
    }
    
    @Override
    public void sortItems() {
        class TItemsGroup {
            final ArrayList<IDocDisplayItem> items = new ArrayList<>();
            int itemOrder;
            TItemsGroup(int _itemOrder) {
                itemOrder = _itemOrder;
            }
        };
        
        ArrayList<TItemsGroup> itemsGroups = new ArrayList<>();
        
        // Each group starts at an item and swallows the items that follow it. i is advanced by
        // count-1 so that the loop's own increment lands on the first item after the group.
        for (int i = 0; i < getItemCount(); i++) {
            IDocDisplayItem currItem = getItem(i);
            IDocDisplayItem nextItem = i+1 < getItemCount() ? getItem(i+1) : null;
            
            TItemsGroup itemsGroup = new TItemsGroup(currItem.getItemOrder());
            itemsGroup.items.add(currItem);
            if ((nextItem != null) && (nextItem.isFormulaItem())) {
                int count = 1;
                while (nextItem != null && nextItem.isFormulaItem()) {
                    itemsGroup.items.add(nextItem);
                    nextItem = ++count + i < getItemCount() ? getItem(count + i) : null; 
                }
                i += (count-1);
            } else if ((nextItem != null) && (nextItem.isGastroSetItem())) {
                int count = 1;
                // A gastro set group takes the lowest order among the items that follow the head,
                // not the head's own order, starting from 999. Example: head 5 with followers 2
                // and 4 sorts as 2.
                int newItemOrder = 999; 
                while (nextItem != null && nextItem.isGastroSetItem()) {
                    if (nextItem.getItemOrder() < newItemOrder)
                        newItemOrder = nextItem.getItemOrder();
                    itemsGroup.items.add(nextItem);
                    nextItem = ++count + i < getItemCount() ? getItem(count + i) : null;                     
                }
                i += (count-1);
                itemsGroup.itemOrder = newItemOrder; 
                
            }
            itemsGroups.add(itemsGroup);            
        }    
        
        // Collections.sort is stable, so groups with equal item order keep their original relative
        // order. Example: A(3) followed by a formula item, then B(1), becomes B, A, formula item.
        Collections.sort(itemsGroups, new Comparator<TItemsGroup>() {
            @Override
            public int compare(TItemsGroup _o1, TItemsGroup _o2) {
                if (_o1.itemOrder == _o2.itemOrder)
                        return 0;
                        if (_o1.itemOrder < _o2.itemOrder)
                            return -1;
                        else
                            return 1;
            }
        });
        
        ArrayList<TDocDisplayItem> temp = new ArrayList<>(getItemCount());
        
        for (TItemsGroup group : itemsGroups) {
            for (IDocDisplayItem item : group.items) {
                temp.add((TDocDisplayItem)item);
            }
        }
        setItems(temp);
    }
    
    @Override
    public boolean isOrderDisplaySerialized() {
        return isOrderDisplaySerialized;
    }    
}
