/*
 * Represents one index entry attached to a receipt item, with a type from EReceiptItemIndexType
 * and free text. An entry is built either from explicit values or from a UDR struct whose fields
 * match getFields. toUdr writes it back as one UDR row per piece of the text split at width 40.
 * setReceiptInfo and addText let an entry be re-keyed or extended before export. clone gives a
 * copy that can be changed that way without touching the original.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

@SuppressWarnings("SpellCheckingInspection")
public class TBillerReceiptItemIndex implements Cloneable {
	private int posId;
	private int receiptId;
	private int receiptItemId;
	/**
	 * type and typeCode are kept side by side because toUdr writes typeCode. A code read from UDR
	 * therefore keeps its number even when type maps it to Unknown.
	 */
	final EReceiptItemIndexType type;
	final int typeCode;
	final int ordinal;
	String text;
	
	public TBillerReceiptItemIndex(int posId, int receiptId, int receiptItemId,
			EReceiptItemIndexType type, int ordinal, String text) {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
		this.type = type;
		this.typeCode = type.getValue();
		this.ordinal = ordinal;
		this.text = text;
	}

	public TBillerReceiptItemIndex(int posId, int receiptId, int receiptItemId, UdrStruct udrReceiptItemIndex) throws UdrException {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
		// The raw code is stored before it is mapped to the enum, so a code with no matching
		// constant is not lost when type becomes Unknown.
		this.typeCode = udrReceiptItemIndex.getFieldIntegerValue("Type");
		this.type = EReceiptItemIndexType.createEnum(this.typeCode);
		this.ordinal = udrReceiptItemIndex.getFieldIntegerValue("Ordinal");
		this.text = TTools.antiTrimCharRemove(udrReceiptItemIndex.getFieldStringValue("ItemIndex"));
	}
	
	/**
	 * Lists the names and types of the fields the UDR constructor reads, plus ReceiptItemId. PosId
	 * and ReceiptId are passed as constructor arguments and are not listed.
	 */
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		HashMap<String, UdrStruct.FieldType> result = new HashMap<>();
    	result.put("ReceiptItemId", UdrStruct.FieldType.INTEGER);
    	result.put("Type", UdrStruct.FieldType.INTEGER);
    	result.put("Ordinal", UdrStruct.FieldType.INTEGER);
    	result.put("ItemIndex", UdrStruct.FieldType.STRING);
		return result;
	}

	/**
	 * Appends to the existing text, so a long entry can be built from several parts before toUdr
	 * splits it again.
	 */
	void addText(String text) {
		this.text += text;
	}

	void setReceiptInfo(int posId, int receiptId, int receiptItemId) {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
	}

	int getReceiptItemId() {
		return this.receiptItemId;
	}

	public List<UdrStruct> toUdr() {
		ArrayList<UdrStruct> result = new ArrayList<>();
		
		// Gastro comments go through TTools.antiTrimText with width 40 before splitting; every
		// other type is split as it is.
		String s = type == EReceiptItemIndexType.it06_GastroComments
				? TTools.antiTrimText(text, 40)
					: text;
		String[] indexItems = TTools.split(s, 40);
		for(int i = 0; i < indexItems.length; i++) {
			TBasicUdrStruct receiptItemIndex = new TBasicUdrStruct();
			receiptItemIndex.addIntegerValue("PosId", posId);
			receiptItemIndex.addIntegerValue("ReceiptId", receiptId);
			receiptItemIndex.addIntegerValue("ReceiptItemId", receiptItemId);
			receiptItemIndex.addIntegerValue("Type", typeCode);
			// Ordinal is the piece's position starting at 0, not the ordinal field. A text split
			// into three pieces therefore gets ordinals 0, 1 and 2.
			receiptItemIndex.addIntegerValue("Ordinal", i);
			receiptItemIndex.addStringValue("ItemIndex", indexItems[i]);
			result.add(receiptItemIndex);
		}
				
		return result;
	}

	@Override
	public TBillerReceiptItemIndex clone() throws CloneNotSupportedException {
		return (TBillerReceiptItemIndex) super.clone();
	}

	// Rodzaj pozycji indexowej
	@SuppressWarnings("SpellCheckingInspection")
	enum EReceiptItemIndexType {
		it00_Petrol(0),
		it01_Description(1),
		it02_SerialNumber(2),
		it03_PowiazaniePoz(3),
		it04_ParentUUID(4),
		it05_ExtRecItemInfo(5),
		it06_GastroComments(6),
		it07_ModifiedForKitchen(7),
		it08_StornoTypeForKitchen(8),
		it09_UUID(9),
		it10_SentToKitchen(10),
		it11_ParentReceiptItemId(11),
		it12_Lot(12),
		it13_Comment1(13),
		it14_Comment2(14),
		it15_BaseItemExtId(15),
		it16_ItemRelatedInfo(16),
		it17_ItemOrderForKitchen(17),
		it18_CommentsToItem(18),
		it21_SkladnikZestawuProduktUUID(21),
		it24_DiscountName(24),
		Unknown(9999);
		
		private int value, orgValue;
		
		private EReceiptItemIndexType(int value) {
			this.value = value;
			this.orgValue = -1;
		}

		/**
		 * Searches all constants in declaration order. For example, 6 gives it06_GastroComments,
		 * while a code with no constant, such as 19, gives Unknown.
		 */
		static EReceiptItemIndexType createEnum(int value) {
			EReceiptItemIndexType[] items = EReceiptItemIndexType.values();
			for(EReceiptItemIndexType item : items) {
				if(item.value == value)
					return item;
			}
			EReceiptItemIndexType it = EReceiptItemIndexType.Unknown;
			it.orgValue = value;
			return it;
		}

		/**
		 * Known constants report their own code. Unknown reports orgValue, which stays -1 until
		 * createEnum assigns it.
		 */
		int getValue() {
			if (this == EReceiptItemIndexType.Unknown)
				return orgValue;
			else
				return value;
		}

	}
	
}
