/*
 * Holds one receipt line as shown on the kitchen display: quantity, name, flags, chosen gastro
 * comments, price, five descriptions, UUID links, state and type. An item can be built in three
 * ways: from another item, from a full list of values (which duplicate uses), or from a UdrStruct
 * in which most fields are optional and have defaults. toUdr writes every field back in a form the
 * UdrStruct constructor reads again, and text "null" comes back as null. Package-private setters
 * change the mutable state: quantity, storno, parent, state, finalization and change flags.
 * isEqual and compareTo match items by their parent UUID or UUID.
 */
package pl.com.galnolix.kitchenserverdisplay;

import java.util.UUID;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Wyświetlana pozycja paragonu
 * 
 */
class TDocDisplayItem
	implements IDocDisplay.IDocDisplayItem {

	/**
	 * Wiersz paragonu do jego wyświetlania
	 * @param item
	 */
	TDocDisplayItem(IDocDisplay.IDocDisplayItem item) {
		// Copies values from another item and stores whatever its getters return, without cloning
		// the comments array here; isChanged is not copied, so it starts false.
		this.quantity = item.getQuantity();
		this.name = item.getName();
		this.id = item.getItemId();
		this.isStorno = item.isItemStorno();
		this.isFormulaItem = item.isFormulaItem();
		this.isGastroSetItem = item.isGastroSetItem();
		this.isFirstGastroSetItem = item.isFirstGastroSetItem();
		this.selectedGastroComments = item.getSelectedGastroComments();
		this.price = item.getPrice();
		this.desc1 = item.getDescription1();
		this.desc2 = item.getDescription2();
		this.desc3 = item.getDescription3();
		this.desc4 = item.getDescription4();
		this.desc5 = item.getDescription5();
		this.gastroSetName = item.getGastroSetName();
		this.uuid = item.getUUID();
		this.parentUUID = item.getParentUUID();
		this.stornoType = item.getStornoType();
		this.isChangedOnlyGastroComment = item.isChangedOnlyGastroComment();
		this.itemOrder = item.getItemOrder();
		this.commentsToItem = item.getCommentsToItem();
		// An empty or "null" parent UUID becomes null, so later checks only need to test for null;
		// toUdr turns null into the text "null" again.
		if(("".equals(parentUUID)) || ("null".equals(parentUUID)))
			parentUUID = null;
		this.itemState = item.getItemState();
		this.isFinalized = item.isFinalized();
		this.commentsToGastroSetItem = item.getCommentsToGastroSetItem();
		this.itemType = item.getItemType();
	}
	
	/**
	 * Full-value constructor that duplicate uses. Because name and gastroSetName pass through new
	 * String, neither may be null. Both change flags stay false here, so a caller that needs them
	 * must set them afterwards.
	 */
	TDocDisplayItem(int Id, boolean isFormulaItem, boolean isGastroSetItem, boolean isFirstGastroSetItem, 
		   INumber quantity, String name, String[] selectedGastroComments, boolean isStorno, String stornoType, INumber price,
		   String desc1, String desc2, String desc3, String desc4, String desc5, String gastroSetName, UUID uuid,
		   String parentUUID,
		   int itemOrder,
		   String commentsToItem,
		   DocDisplayItemState itemState, 
		   boolean isFinalized,
		   String commentsToGastroSetItem, DocDisplayItemType itemType) {
		
		// Quantity passes through the number factory, while price below is stored exactly as
		// given.
		this.quantity = TNumbersFactory.createNumber(quantity);
		this.name = new String(name);
		this.id = Id;
		this.isStorno = isStorno;
		this.isFormulaItem = isFormulaItem;
		this.isGastroSetItem = isGastroSetItem;		
		this.isFirstGastroSetItem = isFirstGastroSetItem;		
		this.selectedGastroComments = selectedGastroComments;
		this.price = price;
		this.desc1 = desc1;
		this.desc2 = desc2;
		this.desc3 = desc3;
		this.desc4 = desc4;
		this.desc5 = desc5;
		this.gastroSetName = new String(gastroSetName);
		this.uuid = uuid;
		this.parentUUID = parentUUID;
		this.stornoType = stornoType;
		this.itemOrder = itemOrder;
		this.commentsToItem = commentsToItem;
		if(("".equals(this.parentUUID)) || ("null".equals(this.parentUUID)))
			this.parentUUID = null;
		this.itemState = itemState;		
		this.isFinalized = isFinalized;		
		this.commentsToGastroSetItem = commentsToGastroSetItem;
		this.itemType = itemType;
	}
	
	/**
	 * ItemQuantity, ItemName, ItemId and ItemStorno are read without a hasField check. Every later
	 * field is optional and gets a default when the struct lacks it: false, "", ZERO, an empty
	 * array, null, 999, NONE or None.
	 */
	TDocDisplayItem(UdrStruct struct) throws UdrException {
		this.quantity = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("ItemQuantity"));
		this.name = new String(struct.getFieldStringValue("ItemName"));
		this.id = struct.getFieldIntegerValue("ItemId");
		this.isStorno = struct.getFieldBooleanValue("ItemStorno");
		if(struct.hasField("IsFormulaItem"))
			this.isFormulaItem = struct.getFieldBooleanValue("IsFormulaItem");
		else
			this.isFormulaItem = false;
		if(struct.hasField("IsGastroSetItem"))
			this.isGastroSetItem = struct.getFieldBooleanValue("IsGastroSetItem");
		else
			this.isGastroSetItem = false;
		if(struct.hasField("IsFirstGastroSetItem"))
			this.isFirstGastroSetItem = struct.getFieldBooleanValue("IsFirstGastroSetItem");
		else
			this.isFirstGastroSetItem = false;
		if(struct.hasField("GastroSetName"))
			this.gastroSetName = new String(struct.getFieldStringValue("GastroSetName"));
		else
			this.gastroSetName = "";
		// The table is copied element by element into a new array, and each element is cast to
		// String. A missing table gives an empty array rather than null, so toString and isEqual
		// can loop over it.
		if(struct.hasField("GastroComments")) {
			UdrTable t = struct.getFieldTableValue("GastroComments");
			this.selectedGastroComments = new String[t.getCount()];
			for(int i=0;i<selectedGastroComments.length;i++)
				this.selectedGastroComments[i] = (String)t.getValue(i);
		}
		else
			this.selectedGastroComments = new String[]{};
		if(struct.hasField("Price"))
			this.price = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("Price"));
		else
			this.price = TNumbersFactory.ZERO;
		if(struct.hasField("Description1"))
			this.desc1 = struct.getFieldStringValue("Description1");
		else
			this.desc1 = "";
		if(struct.hasField("Description2"))
			this.desc2 = struct.getFieldStringValue("Description2");
		else
			this.desc2 = "";
		if(struct.hasField("Description3"))
			this.desc3 = struct.getFieldStringValue("Description3");
		else
			this.desc3 = "";
		if(struct.hasField("Description4"))
			this.desc4 = struct.getFieldStringValue("Description4");
		else
			this.desc4 = "";
		if(struct.hasField("Description5"))
			this.desc5 = struct.getFieldStringValue("Description5");
		else
			this.desc5 = "";
		// The text "null", which toUdr writes for a null uuid, reads back as null. Any other text
		// goes to UUID.fromString, which throws IllegalArgumentException when the text is not a
		// valid UUID.
		if(struct.hasField("UUID") && (!struct.getFieldStringValue("UUID").equals("null")))
			this.uuid = UUID.fromString(struct.getFieldStringValue("UUID"));
		else
			this.uuid = null;
		if(struct.hasField("ParentUUID"))
			this.parentUUID = struct.getFieldStringValue("ParentUUID");
		else
			this.parentUUID = null;
		// The text "null" written by toUdr for a missing storno type is read back as null.
		if(struct.hasField("StornoType") && (!"null".equals(struct.getFieldStringValue("StornoType"))))
			this.stornoType = struct.getFieldStringValue("StornoType");
		else
			this.stornoType = null;
		// An item read without ItemOrder gets 999.
		if(struct.hasField("ItemOrder"))
			this.itemOrder = struct.getFieldIntegerValue("ItemOrder");
		else
			this.itemOrder = 999;
		if(struct.hasField("CommentsToItem"))
			this.commentsToItem = struct.getFieldStringValue("CommentsToItem");
		else
			this.commentsToItem = "";
		// The raw ParentUUID read above is normalized here, so a round trip of a null parent
		// ("null" in the struct) gives null again.
		if(("".equals(parentUUID)) || ("null".equals(parentUUID)))
			parentUUID = null;
		// NONE is the default. An unknown name, such as "FOO", makes valueOf throw, and the catch
		// keeps NONE, so a bad state never stops the item from loading.
		itemState = DocDisplayItemState.NONE;
		if(struct.hasField("ItemState"))
			try {
				itemState = DocDisplayItemState.valueOf(struct.getFieldStringValue("ItemState"));
			} catch (Exception e) {
				itemState = DocDisplayItemState.NONE;
			}
		if(struct.hasField("IsFinalized"))
			this.isFinalized = struct.getFieldBooleanValue("IsFinalized");
		else
			this.isFinalized = false;
		if(struct.hasField("CommentsToGastroSetItem"))
			this.commentsToGastroSetItem = struct.getFieldStringValue("CommentsToGastroSetItem");
		else
			this.commentsToGastroSetItem = "";
		// Same fallback for the type: a missing or unrecognized ItemType name gives None.
		this.itemType = DocDisplayItemType.None;
		if(struct.hasField("ItemType"))
			try {
				itemType = DocDisplayItemType.valueOf(struct.getFieldStringValue("ItemType"));
			} catch (Exception e) {
				itemType = DocDisplayItemType.None;
			}
		// Only this constructor restores isChanged from data; the other two constructors leave it
		// false.
		if(struct.hasField("IsChanged"))
			this.isChanged = struct.getFieldBooleanValue("IsChanged");
		else
			this.isChanged = false;
		if(struct.hasField("IsChangedOnlyGastroComment"))
			this.isChangedOnlyGastroComment = struct.getFieldBooleanValue("IsChangedOnlyGastroComment");
		else
			this.isChangedOnlyGastroComment = false;
		
	}

	/**
	 * Pobiera nazwę pozycji.
	 * 
	 * @return Nazwa pozycji.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Pobiera ilość pozycji.
	 * 
	 * @return Ilość pozycji.
	 */
	@Override
	public INumber getQuantity() {
		return quantity;
	}
	
	/**
	 * Zwiększa ilość pozycji.
	 * 
	 * @param quantity Ilość do dodania.
	 */
	@Override
	public void addQuantity(INumber quantity) {
		// Stores the sum that add returns, so adding 1.5 to a quantity of 2 leaves 3.5.
		this.quantity = this.quantity.add(quantity);
	}
	
	/**
	 * Tworzy strukturę UDR reprezentującą ten obiekt.
	 * 
	 * @return Struktura UDR.
	 */
	@Override
	public UdrStruct toUdr() {
		// Writes every field under the names the UdrStruct constructor reads, so the result can be
		// turned back into an equal item.
		TBasicUdrStruct struct = new TBasicUdrStruct();
		struct.addBigDecimalValue("ItemQuantity", quantity.asBigDecimal());
		struct.addStringValue("ItemName", new String(name));
		struct.addIntegerValue("ItemId", id);
		struct.addBooleanValue("ItemStorno", isStorno);
		struct.addBooleanValue("IsFormulaItem", isFormulaItem);
		struct.addBooleanValue("IsGastroSetItem", isGastroSetItem);
		struct.addBooleanValue("IsFirstGastroSetItem", isFirstGastroSetItem);
		// A null comments array writes no GastroComments field; on reading back, the item then
		// gets an empty array instead of null. If one element fails to be added, only its stack
		// trace is printed and the loop goes on.
		if(selectedGastroComments != null) {
			TBaseUdrTable t = new TBaseUdrTable(UdrStruct.FieldType.STRING);
			for(int i=0;i<selectedGastroComments.length;i++)
				try {
					t.addElement(selectedGastroComments[i]);
				} catch (UdrException e) {
					e.printStackTrace();
				}
			struct.addTableValue("GastroComments", t);
		}
		// Price must be non-null here, because asBigDecimal is called on it directly.
		struct.addBigDecimalValue("Price", price.asBigDecimal());
		struct.addStringValue("GastroSetName", gastroSetName);
		struct.addStringValue("Description1", desc1);
		struct.addStringValue("Description2", desc2);
		struct.addStringValue("Description3", desc3);
		struct.addStringValue("Description4", desc4);
		struct.addStringValue("Description5", desc5);
		// String.valueOf turns a null uuid, parent or storno type into "null", and the struct
		// constructor maps that text back to null.
		struct.addStringValue("UUID", String.valueOf(uuid));
		struct.addStringValue("ParentUUID", String.valueOf(parentUUID));
		struct.addStringValue("StornoType", String.valueOf(stornoType));
		struct.addIntegerValue("ItemOrder", itemOrder);
		struct.addStringValue("CommentsToItem", commentsToItem);
		// itemState and itemType must be non-null here; the first two constructors store them as
		// given.
		struct.addStringValue("ItemState", itemState.name());
		struct.addBooleanValue("IsFinalized", isFinalized);
		struct.addStringValue("CommentsToGastroSetItem", commentsToGastroSetItem);
		struct.addStringValue("ItemType", itemType.name());
		struct.addBooleanValue("IsChanged", isChanged);
		struct.addBooleanValue("IsChangedOnlyGastroComment", isChangedOnlyGastroComment);
		return struct;
	}

	/**
	 * Pobiera identyfikator pozycji.
	 * 
	 * @return Identyfikator obiektu powiązanego z pozycją paragonu.
	 */
	@Override
	public int getItemId() {
		return id;
	}

	/**
	 * Określa czy dana pozycja jest stornem.
	 * 
	 * @return Wartość logiczna true jeśli ta pozycja jest stornem. W przeciwnym przypadku false.
	 */
	@Override
	public boolean isItemStorno() {
		return isStorno;
	}
	
	/**
	 * Porównuje daną pozycji z podaną.
	 * 
	 * @param item Pozycja paragonu, z którą porównywana jest ta pozycja.
	 * @return Wartość logiczna true jeśli pozycje są takie same. W przeciwnym przypadku false.
	 */
	@Override
	public boolean isEqual(IDocDisplay.IDocDisplayItem item) {
		// A null parent UUID on the other item makes the answer false, so two items without a
		// parent are never equal. After that, quantity (by compareTo), storno flag, name and
		// comments must all match. Comments are compared position by position, so ["a","b"] does
		// not equal ["b","a"].
		if((item.getParentUUID() == null) || (!item.getParentUUID().equals(parentUUID)))
			return false;
		if(this.quantity.compareTo(item.getQuantity()) != 0)
			return false;
		if(this.isStorno != item.isItemStorno())
			return false;
		if(!this.name.equals(item.getName()))
			return false;
		if(this.selectedGastroComments != null && item != null)
			if(this.selectedGastroComments.length != item.getSelectedGastroComments().length)
				return false;
			else
				for(int i=0;i<this.selectedGastroComments.length;i++)
					if(!this.selectedGastroComments[i].equals(item.getSelectedGastroComments()[i]))
						return false;
		return true;
	}
	
	/**
	 * Flaga mówiąca czy pozycja została ostatnio zmieniona.
	 * 
	 * @return Wartość true jeśli, pozycja została zmieniona. W przeciwnym przypadku false.
	 */ 
	@Override
	public boolean isChanged() {
		return isChanged;
	}
	
	void setChanged() {
		// The flag is only ever set to true; no method here clears it, apart from the struct
		// constructor reading false.
		isChanged = true;
	}
	
	void setChangedOnlyGastroComment() {
		isChangedOnlyGastroComment = true;
	}
	
	void setQuantity(INumber Quantity) {
		this.quantity = Quantity;
	}
	
	/**
	 * Unlike the constructors, this setter does not turn "" or "null" into null.
	 */
	void setParentUUID(String ParentUUID) {
		this.parentUUID = ParentUUID;
	}

	void setItemState(DocDisplayItemState itemState) {
		this.itemState = itemState;
	}

	void setFinalized(boolean isFinalized) {
		this.isFinalized = isFinalized;
	}

	void setStorno(boolean isStorno) {
		this.isStorno = isStorno;
	}

	void setStornoType(String stornoType) {
		this.stornoType = stornoType;
	}

	// Prywatne pola
	private INumber quantity;
	private final String name;
	private final int id;
	private boolean isStorno;
	private final boolean isFormulaItem;
	private final boolean isGastroSetItem;	
	private final boolean isFirstGastroSetItem;	
	/**
	 * The getter returns this same array, so any change a caller makes to its elements is seen by
	 * this item too.
	 */
	private final String[] selectedGastroComments;
	private final INumber price;
	private final String desc1;
	private final String desc2;
	private final String desc3;
	private final String desc4;
	private final String desc5;
	private final String gastroSetName;
	private UUID uuid;
	/**
	 * After any constructor this is either null or a non-empty text other than "null".
	 */
	private String parentUUID;
	private String stornoType;
	private int itemOrder;
	private final String commentsToItem;
	private DocDisplayItemState itemState;
	private boolean isFinalized;
	private String commentsToGastroSetItem;
	private DocDisplayItemType itemType;
	/**
	 * Flaga mówiąca czy pozycja została ostatnio zmieniona.
	 */
	private boolean isChanged;
	/**
	 * Określa czy zmieniony jest tylko komentarz Gastro
	 */
	private boolean isChangedOnlyGastroComment;

	/**
	 * Copies the comments array into a new array of new strings, so the copy has its own comments.
	 * All other values are passed to the full-value constructor as they are.
	 */
	@Override
	public TDocDisplayItem duplicate() {
		String[] selGastrocomaToSet;
		if(this.selectedGastroComments != null) {
			selGastrocomaToSet = new String[this.selectedGastroComments.length];
			for(int i=0;i<this.selectedGastroComments.length;i++)
				selGastrocomaToSet[i] = new String(this.selectedGastroComments[i]);
		}
		else
			selGastrocomaToSet = null;
		TDocDisplayItem tmp = new TDocDisplayItem(this.id, this.isFormulaItem, this.isGastroSetItem, this.isFirstGastroSetItem, 
			   this.quantity, this.name, selGastrocomaToSet, this.isStorno, this.stornoType, this.price, this.desc1, this.desc2, 
			   this.desc3, this.desc4, this.desc5, this.gastroSetName, this.uuid, this.parentUUID, itemOrder, commentsToItem, 
			   this.itemState, this.isFinalized, this.commentsToGastroSetItem, this.itemType);
		// The full-value constructor does not take the change flags, so they are copied here after
		// it.
		tmp.isChanged = this.isChanged;
		tmp.isChangedOnlyGastroComment = this.isChangedOnlyGastroComment;
		return tmp;
	}

	@Override
	public boolean isFormulaItem() {
		return isFormulaItem;
	}

	@Override
	public String[] getSelectedGastroComments() {
		return selectedGastroComments;
	}

	@Override
	public INumber getPrice() {
		return price;
	}

	@Override
	public String getDescription1() {
		return desc1;
	}
	
	@Override
	public String getDescription2() {
		return desc2;
	}

	@Override
	public String getDescription3() {
		return desc3;
	}

	@Override
	public String getDescription4() {
		return desc4;
	}

	@Override
	public String getDescription5() {
		return desc5;
	}

	@Override
	public String getGastroSetName() {
		return gastroSetName;
	}
	
	@Override
	public boolean isGastroSetItem() {
		return isGastroSetItem;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}
	
	@Override
	public String getParentUUID() {
		return parentUUID;
	}

	@Override
	public String getStornoType() {
		return stornoType;
	}
	
	@Override
	public String toString() {
		StringBuilder attr = new StringBuilder();
		// Newlines and carriage returns are removed from each comment, and each comment is
		// followed by ", ", so the whole item prints on one line.
		if(selectedGastroComments != null)
			for(String g : selectedGastroComments)
				attr.append(g.replace("\r","").replace("\n", "") + ", ");
		// %-15s left-aligns the name in 15 columns. The quantity, formatted with the pattern
		// "0.000" and trimmed, is right-aligned in 7 columns.
		return String.format("%-15s x %7s attr: %s" + " UUID: %s" + " ParentUUID: %s" + " ItemState: %s", TTools.strMax(name, 15), quantity.toStringFormatted("0.000").trim(), attr, uuid, parentUUID, itemState);
	}

	@Override
	public boolean isChangedOnlyGastroComment() {
		return isChangedOnlyGastroComment;
	}
	
	@Override
	public int getItemOrder() {
		return itemOrder;
	}

	@Override
	public String getCommentsToItem() {
		return commentsToItem;
	}

	@Override
	public DocDisplayItemState getItemState() {
		return itemState;
	}

	@Override
	public boolean isFirstGastroSetItem() {
		return isFirstGastroSetItem;
	}

	@Override
	public boolean isFinalized() {
		return isFinalized;
	}

	@Override
	public String getCommentsToGastroSetItem() {
		return commentsToGastroSetItem;
	}

	@Override
	public DocDisplayItemType getItemType() {
		return itemType;
	}

	@Override
	public boolean compareTo(IDocDisplay.IDocDisplayItem item) {
		// Two items match when their UUIDs are equal, or when both have the same parent UUID and
		// this one's parent is neither null nor "null". For example, different UUIDs with the
		// shared parent "P1" still match. This item's UUID must be non-null.
		return (getUUID().equals(item.getUUID())) || ((getParentUUID() != null) && (!getParentUUID().equals("null")) && (getParentUUID().equals(item.getParentUUID())));
	}

}
