/*
 * Holds one line of a biller receipt: its product, prices, discount, quantity and gross, net and
 * discount totals. An item is loaded from a database row (UdrStruct), built from a catalogue
 * product, or built as a component of a gastro set, and calculateItem recomputes its totals after
 * price, quantity or discount changes. It is saved as named SQL parameters for the ReceiptItem
 * table plus a list of TBillerReceiptItemIndex records for the fields that table lacks. Those
 * indexes are applied after loading through setReceiptItemIndex, and unknown kinds are written
 * back unchanged. Inner adapters expose the live item to cashier-event monitoring and to invoice
 * printing.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.documents.gastroset.IGastroSetEditorAcceptListener;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetListEditor;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetProductEditor;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.android.db.product.TProductGroupList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.cashierevents.ICashierEventsReceiptItem;
import pl.com.galnolix.fiscalprinter.IInvoiceData;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.retail.roundup.TDiscountRoundupResult;
import pl.com.galnolix.retail.roundup.TDiscountRoundupValue;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Most setters mark the owning receipt modified and set isModifiedToKitchen, so any edit makes the
 * line go to the kitchen again; setSentToKitchen is the one setter that clears that flag.
 */
public class TBillerReceiptItem implements Cloneable, IGastroSetEditorAcceptListener {
	/**
	 * Floor price given to items built in memory; items loaded from the database take PriceMin
	 * from the row instead.
	 */
	private static INumber PRICE_MIN_DEFAULT = TNumbersFactory.createNumber("0.01");
	private TBillerReceipt receipt;
	private final TProductItem productItem;
	/**
	 * Stays null for ordinary lines; it is set for gastro set components, either by the component
	 * constructor or, on reload, by an it11_ParentReceiptItemId index.
	 */
	private TBillerReceiptItem parentItem; // parent item of a gastro set component
	/**
	 * Random for new and loaded items, but an it09_UUID index replaces it on reload and component
	 * items take the editor's UUID, so the identity survives save and reload.
	 */
	private UUID uuid; // identifies this item on the receipt

	private final int posId;

	/**
	 * Zero means the item has not yet been given a database id; setReceiptItemId assigns one later
	 * and re-tags the kept indexes.
	 */
	private int receiptItemId = 0;

	/**
	 * cloneForInvoice fills this with the receipt item id of the line it copies, so the new line
	 * points back to its source.
	 */
	private int extReceiptItemId; // id of the original receipt item

	private INumber price = TNumbersFactory.ZERO;

	private EDiscountType discountType = EDiscountType.dt0_None;

	private INumber discountValue = TNumbersFactory.ZERO;

	private String discountName = "";

	private EDiscountSource discountSource = EDiscountSource.dsManual;

	private INumber quantity = TNumbersFactory.ZERO;

	/**
	 * Totals are kept with a positive sign in memory even on return documents; the loading
	 * constructor and toSQLInsertParams flip the sign at the database boundary.
	 */
	private INumber totalBrutto = TNumbersFactory.ZERO;

	private INumber totalNetto = TNumbersFactory.ZERO;

	private INumber totalDiscount = TNumbersFactory.ZERO;

	private Object tag = null;
	/**
	 * Filled by the default branch of setReceiptItemIndex and appended unchanged at the end of
	 * getReceiptItemIndexes.
	 */
	private ArrayList<TBillerReceiptItemIndex> notSupportedIndexes = new ArrayList<>(); // indexes not handled here, kept so they are not lost

	private final TVatRate vatRate; // vat rate of the product

	private final TVatRate vatRateReceiptItem; // vat rate stored with the receipt item

	private final EProductType productType;

	private final int productTypeValued; // raw ProductType code, kept apart so an unknown code is not shared

	/**
	 * Price from the catalogue, while price is the price actually charged; setPrice moves
	 * basePrice as well only for products whose catalogue price is zero.
	 */
	private INumber basePrice;

	private boolean isStorno;

	private boolean isReturn;

	private final String barcode;
	
	/**
	 * Passed to the discount roundup, which presumably keeps the discounted unit price from
	 * falling below it; 0.01 for items built in memory.
	 */
	private final INumber priceMin;
	
	private String externalId;
	
	// ExtInfo
	private INumber extInfoLoyaltyPointsPrice;

	/**
	 * Filled from the fourth field of an it05_ExtRecItemInfo index and written back in the same
	 * position.
	 */
	private INumber extInfoValueDiscountInPrice;

	// GastroComments

	private ArrayList<String> gastroAttribs = new ArrayList<>();

	// StornoTypeForKitchen
	private String stornoTypeForKitchen = "Normal";

	// IsSentToKitchen

	private boolean isSentToKitchen;

	/**
	 * True means the line has changes the kitchen has not seen; it is false right after loading
	 * and true for items built in memory.
	 */
	private boolean isModifiedToKitchen;

	// OrderForKitchen

	private int itemOrderForKitchen;

	// CommentsToItem
	private String commentsToItem;

	// RelatedInfo
	private String itemRelatedInfo;

	// SkladnikZestawuProduktUUID
	private UUID skladnikZestawuProduktUUID;

	// GastroSet

	private TGastroSetListEditor gastroSetListEditor;

	// constructors

	public TBillerReceiptItem(TBillerReceipt receipt, UdrStruct result, TProductItem productItem) throws UdrException {
		// Rebuilds an item from a ReceiptItem row without calling calculateItem, so the stored
		// totals are trusted as they are. Money fields are rounded to two places, but Quantity
		// keeps its full precision.
		this.receipt = receipt;
		this.productItem = productItem;
		this.parentItem = null;
		this.uuid = UUID.randomUUID();
		this.posId = result.getFieldIntegerValue("PosId");
		this.receiptItemId = result.getFieldIntegerValue("ReceiptItemId");
		vatRate = this.productItem.getVatRate();
		// vatRate comes from the current catalogue product, while vatRateReceiptItem keeps the
		// rate stored on the row, so the two can differ if the product's rate changed after the
		// sale.
		vatRateReceiptItem = new TVatRate(
				TNumbersFactory.createNumber(result.getFieldBigDecimalValue("VatRate")));
		productTypeValued = result.getFieldIntegerValue("ProductType");
		// productTypeValued keeps the raw code so toSQLInsertParams and toUdr write back exactly
		// what was read, whatever createEnum mapped it to.
		productType = EProductType.createEnum(productTypeValued);
		basePrice = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("BasePrice")).round(2);
		price = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("Price")).round(2);
		discountType = EDiscountType.createEnum(result.getFieldIntegerValue("DiscountType"));
		discountValue = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("DiscountValue")).round(2);
		quantity = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("Quantity"));
		totalBrutto = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("TotalBrutto")).round(2);
		totalNetto = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("TotalNetto")).round(2);
		totalDiscount = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("TotalDiscount")).round(2);
		// return documents store negated amounts
		if (this.receipt.getDocType() == IDatabase.DocType.dtReturnToReceipt
				|| this.receipt.getDocType() == IDatabase.DocType.dtInvoiceCorrection) {
			// toSQLInsertParams negates again on save, so the round trip holds: a stored quantity
			// of -2 becomes 2 in memory and is written back as -2.
			quantity = quantity.negate();
			totalBrutto = totalBrutto.negate();
			totalNetto= totalNetto.negate();
			totalDiscount= totalDiscount.negate();
		}
		isStorno = result.getFieldIntegerValue("IsStorno") == 1;
		isReturn = result.getFieldIntegerValue("IsReturn") == 1;
		barcode = result.getFieldStringValue("Barcode");
		priceMin = TNumbersFactory.createNumber(result.getFieldBigDecimalValue("PriceMin")).round(2);
		// Read as Integer because the column may be null; a null becomes 0, the same value used
		// for items with no source line.
		Integer extReceiptItemId = result.getFieldIntegerValue("ExtReceiptItemId");
		this.extReceiptItemId = extReceiptItemId != null ? extReceiptItemId : 0;
		externalId = result.getFieldStringValue("ExternalId");

		// indexes ExtInfo
		extInfoLoyaltyPointsPrice = TNumbersFactory.ZERO;
		extInfoValueDiscountInPrice = TNumbersFactory.ZERO;

		// 999 is the order given when no it17_ItemOrderForKitchen index says otherwise.
		itemOrderForKitchen = 999;

		// indexes gastroset

		gastroSetListEditor = null;

		// Only gastro set products get a list editor here; the editor calls back into
		// onGastroSetEditorAccepted through this item as its accept listener.
		switch (productType) {
		case v06_GASTROSET:
			gastroSetListEditor = new TGastroSetListEditor(productItem.getGastroSetList(), this);
			break;
		}
		isModifiedToKitchen = false;
		isSentToKitchen = false;
		commentsToItem = "";
		itemRelatedInfo = "";
	}

	/**
	 * Creates a new line for one unit of a catalogue product at its first price, with no discount,
	 * and calls calculateItem(true), so the whole receipt is recalculated as soon as the item is
	 * built.
	 */
	public TBillerReceiptItem(TBillerReceipt receipt, TProductItem productItem, String barcode) {
		this.receipt = receipt;
		this.productItem = productItem;
		this.parentItem = null;
		this.uuid = UUID.randomUUID();
		this.posId = receipt.getPosId();
		this.receiptItemId = 0;
		this.vatRate = productItem.getVatRate();
		this.vatRateReceiptItem = new TVatRate(productItem.getVatRate().getValue());
		this.productType = productItem.getProductType();
		this.productTypeValued = productItem.getProductTypeValued();
		basePrice = productItem.getPrice1();
		price = productItem.getPrice1();
		discountType = EDiscountType.dt0_None;
		discountValue = TNumbersFactory.ZERO;
		discountName = "";
		quantity = TNumbersFactory.ONE;
		totalDiscount = TNumbersFactory.ZERO;
		isStorno = false;
		isReturn = false;
		this.barcode = barcode;
		priceMin = PRICE_MIN_DEFAULT;
		extReceiptItemId = 0;
		externalId = "";
		isSentToKitchen = false;
		isModifiedToKitchen = true;
		extInfoLoyaltyPointsPrice = TNumbersFactory.ZERO;
		extInfoValueDiscountInPrice = TNumbersFactory.ZERO;
		itemOrderForKitchen = 999; // default value
		commentsToItem = "";
		itemRelatedInfo = "";
		// An editor is created for every product type here, unlike the loading constructor, which
		// creates one only for gastro sets.
		gastroSetListEditor = new TGastroSetListEditor(productItem.getGastroSetList(), this);
		calculateItem(true);
	}
	
	/**
	 * Creates the receipt line for one product chosen inside a gastro set. Identity, receipt item
	 * id, price, quantity and kitchen order come from the set product editor rather than the
	 * catalogue, so reloads and edits keep matching the editor's selection.
	 */
	public TBillerReceiptItem(TBillerReceipt receipt, TBillerReceiptItem parentItem, TGastroSetProductEditor gastroSetProduct) {
		this.receipt = receipt;
		this.productItem = gastroSetProduct.getGastroSetProduct().getProductItem();
		this.parentItem = parentItem;
		this.uuid = gastroSetProduct.getUUID();
		this.posId = receipt.getPosId();
		this.receiptItemId = gastroSetProduct.getReceiptItemId();
		this.vatRate = productItem.getVatRate();
		this.vatRateReceiptItem = new TVatRate(productItem.getVatRate().getValue());
		this.productType = productItem.getProductType();
		this.productTypeValued = productItem.getProductTypeValued();
		basePrice = productItem.getPrice1();
		price = gastroSetProduct.getPrice();
		discountType = EDiscountType.dt0_None;
		discountValue = TNumbersFactory.ZERO;
		discountName = "";
		quantity = gastroSetProduct.getQuantity();
		totalDiscount = TNumbersFactory.ZERO;
		isStorno = false;
		isReturn = false;
		this.barcode = productItem.getDefaultBarcode();
		priceMin = PRICE_MIN_DEFAULT;
		extReceiptItemId = 0;
		externalId = "";
		isSentToKitchen = false;
		isModifiedToKitchen = true;
		extInfoLoyaltyPointsPrice = TNumbersFactory.ZERO;
		extInfoValueDiscountInPrice = TNumbersFactory.ZERO;
		itemOrderForKitchen = gastroSetProduct.getItemOrderForKitchen();
		commentsToItem = "";
		itemRelatedInfo = "";
		// Shares the parent set's list editor, two levels up from the product editor, instead of
		// creating one.
		gastroSetListEditor = gastroSetProduct.getParentEditor().getParentEditor();
		calculateItem(true);
	}

	/**
	 * Lists every column of a ReceiptItem row with its type for reading through UdrStruct. LotId
	 * and LotNr are listed, but the constructor never reads them, and toSQLInsertParams always
	 * writes 0 and an empty string for them.
	 */
	public static HashMap<String, UdrStruct.FieldType> getFields(){
		HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
		fields.put("PosId",UdrStruct.FieldType.INTEGER);
		fields.put("ProductId",UdrStruct.FieldType.INTEGER);
		fields.put("ReceiptItemId",UdrStruct.FieldType.INTEGER);
		fields.put("VatRate",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("ProductType",UdrStruct.FieldType.INTEGER);
		fields.put("BasePrice",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("Price",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("DiscountType",UdrStruct.FieldType.INTEGER);
		fields.put("DiscountValue",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("Quantity",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalBrutto",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalNetto",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalDiscount",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("IsStorno",UdrStruct.FieldType.INTEGER);
		fields.put("IsReturn",UdrStruct.FieldType.INTEGER);
		fields.put("Barcode",UdrStruct.FieldType.STRING);
		fields.put("PriceMin",UdrStruct.FieldType.BIGDECIMAL);
		fields.put("LotId",UdrStruct.FieldType.INTEGER);
		fields.put("LotNr",UdrStruct.FieldType.STRING);
		fields.put("ExtReceiptItemId",UdrStruct.FieldType.INTEGER);
		fields.put("ExternalId",UdrStruct.FieldType.STRING);
		return fields;
	}

	// private methods
	private void calculateItem(boolean recalculateReceipt) {
		// Rate discounts and no discount go through the roundup with the receipt's rounding
		// method, and the discount value is replaced by the rounded rate. Value discounts go
		// through calculateValuedDiscount, and discountValue becomes the total discounted amount.
		if ((discountType == EDiscountType.dt1_Rate) || (discountType == EDiscountType.dt0_None)) {
			TDiscountRoundupResult discountedBruttoRound = TDiscountRoundup.calculateDiscountedBrutto(discountValue,
					price, priceMin, quantity, receipt.getDiscountRoundupMethod());
			totalBrutto = discountedBruttoRound.getValueAfterDiscount();
			totalDiscount = discountedBruttoRound.getTotalDiscountedValue();
			discountValue = discountedBruttoRound.getDiscountValue(); // discount after rounding
		} else {
			TDiscountRoundupValue discountedBruttoRound = TDiscountRoundup.calculateValuedDiscount(discountValue, price,
					priceMin, quantity);
			totalBrutto = discountedBruttoRound.getValueAfterDiscount();
			totalDiscount = discountedBruttoRound.getTotalDiscountedValue();
			discountValue = discountedBruttoRound.getTotalDiscountedValue();
		}

		// Netto is brutto divided by one plus the rate; for a 23 rate, 23/100 gives 0.23, plus 1
		// gives 1.23, and a brutto of 12.30 yields a netto of 10.00. The rate fraction is rounded
		// to two places before use. A rate of zero fails isPositive, so netto equals brutto.
		if (vatRate.getValue().isPositive()) {
			INumber valueForDivide = vatRate.getValue().divideStd(TNumbersFactory.HUNDRED, 2).add(TNumbersFactory.ONE);
			totalNetto = totalBrutto.divideStd(valueForDivide, 2);
		} else {
			totalNetto = totalBrutto;
		}

		if (recalculateReceipt) {
			receipt.calculateReceipt();
		}
	}

	// getters and setters

	public TBillerReceipt getReceipt() {
		return receipt;
	}

	public void setReceipt(TBillerReceipt _receipt) {
		receipt = _receipt;
	}
	
	public INumber getTotalBrutto() {
		return totalBrutto;
	}

	public INumber getTotalNetto() {
		return totalNetto;
	}

	public INumber getTotalDiscount() {
		return totalDiscount;
	}

	public TProductItem getProductItem() {
		return productItem;
	}

	public int getReceiptItemId() {
		return receiptItemId;
	}

	/**
	 * Besides storing the id, re-tags every kept unknown index with the receipt's PosId and
	 * ReceiptId and the new item id, so they are saved under the right key.
	 */
	public void setReceiptItemId(int receiptItemId) {
		this.receiptItemId = receiptItemId;
		for (TBillerReceiptItemIndex receiptItemIndex : notSupportedIndexes) {
			receiptItemIndex.setReceiptInfo(receipt.getPosId(), receipt.getReceiptId(), this.receiptItemId);
		}
	}

	public boolean isStorno() {
		return isStorno;
	}

	public void setStorno(boolean storno) {
		this.receipt.setModified(true);
		this.isModifiedToKitchen = true;
		isStorno = storno;
	}

	/**
	 * Replaces the whole list with the given values in order; duplicates are kept. Like the other
	 * gastroAttrib methods, it marks the receipt modified and flags the line for the kitchen.
	 */
	public void gastroAttribSetAll(String[] attribs) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		gastroAttribs.clear();
		for (String value : attribs) {
			gastroAttribs.add(value);
		}
	}

	public String[] gastroAttribGetAll() {
		return gastroAttribs.toArray(new String[gastroAttribs.size()]);
	}

	public void gastroAttribAdd(String value) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		gastroAttribs.add(value);
	}

	/**
	 * ArrayList.remove(Object) drops only the first equal entry; if the value is absent, the list
	 * is left as it is.
	 */
	public void gastroAttribRemove(String value) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		gastroAttribs.remove(value);
	}

	public TGastroSetListEditor getGastroSetEditor() {
		return gastroSetListEditor;
	}

	/**
	 * Builds the parameters named in toSQLInsert, one per column. Quantity and the three totals
	 * are negated for return-to-receipt and invoice-correction documents, mirroring the negation
	 * in the loading constructor. A null barcode is written as an empty string.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
		params.add(TSqlDbNamedFactory.createParam("PosId", posId));
		params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
		params.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId()));
		params.add(TSqlDbNamedFactory.createParam("VatRate", vatRate.asNumValue()));
		params.add(TSqlDbNamedFactory.createParam("ProductType", productTypeValued));
		params.add(TSqlDbNamedFactory.createParam("BasePrice", basePrice));
		params.add(TSqlDbNamedFactory.createParam("Price", price));
		params.add(TSqlDbNamedFactory.createParam("DiscountType", discountType.getValue()));
		params.add(TSqlDbNamedFactory.createParam("DiscountValue", discountValue));
		boolean isSaleReturn = (receipt.getDocType() == IDatabase.DocType.dtReturnToReceipt || receipt.getDocType() == IDatabase.DocType.dtInvoiceCorrection) ? true : false;
		params.add(TSqlDbNamedFactory.createParam("Quantity", isSaleReturn ? quantity.negate() : quantity));
		params.add(TSqlDbNamedFactory.createParam("TotalBrutto", isSaleReturn ? totalBrutto.negate() : totalBrutto));
		params.add(TSqlDbNamedFactory.createParam("TotalNetto", isSaleReturn ? totalNetto.negate() : totalNetto));
		params.add(TSqlDbNamedFactory.createParam("TotalDiscount", isSaleReturn ? totalDiscount.negate(): totalDiscount));
		params.add(TSqlDbNamedFactory.createParam("IsStorno", isStorno ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("IsReturn", isReturn ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("Barcode", barcode == null ? "" : barcode));
		params.add(TSqlDbNamedFactory.createParam("PriceMin", priceMin));
		params.add(TSqlDbNamedFactory.createParam("LotId", 0));
		params.add(TSqlDbNamedFactory.createParam("LotNr", ""));
		params.add(TSqlDbNamedFactory.createParam("ExtReceiptItemId", extReceiptItemId));
		params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
		return params;
	}

	/**
	 * Applies one stored index record after the item is loaded. The ';'-separated formats read
	 * here match the ones written by getReceiptItemIndexes, so a save followed by a load restores
	 * the same values.
	 */
	void setReceiptItemIndex(TBillerReceiptItemIndex receiptItemIndex) {
		String[] textValues;
		switch (receiptItemIndex.type) {
		case it05_ExtRecItemInfo:
			textValues = TTools.strSplit(receiptItemIndex.text, ";");
			// The text has the form taxFree;vatId;loyaltyPrice;discountInPrice, and only fields 2
			// and 3 are read. For example, "0;3;1.5;0.2" sets the loyalty price to 1.5 and the
			// discount in price to 0.2. Text with fewer than four fields leaves both at their
			// current values, and an unparsable number falls back to zero.
			if (textValues.length >= 4) {
				try {
					extInfoLoyaltyPointsPrice = TNumbersFactory.createNumber(textValues[2]);
				} catch (NumberFormatException nfe) {
					extInfoLoyaltyPointsPrice = TNumbersFactory.ZERO;
				}

				try {
					extInfoValueDiscountInPrice = TNumbersFactory.createNumber(textValues[3]);
				} catch (NumberFormatException nfe) {
					extInfoValueDiscountInPrice = TNumbersFactory.ZERO;
				}
			}
			break;

		case it06_GastroComments:
			textValues = TTools.strSplit(receiptItemIndex.text, ";");
			// gastroAttribSetAll also sets isModifiedToKitchen to true, so the loaded kitchen flag
			// depends on whether the it07 index is applied after this one.
			gastroAttribSetAll(textValues);
			break;

		case it07_ModifiedForKitchen:
			isModifiedToKitchen = Boolean.valueOf(receiptItemIndex.text);
			break;

		case it08_StornoTypeForKitchen:
			stornoTypeForKitchen = receiptItemIndex.text;
			break;

		// UUID.fromString throws IllegalArgumentException on malformed text; nothing here catches
		// it.
		case it09_UUID:
			uuid = UUID.fromString(receiptItemIndex.text);
			break;

		case it10_SentToKitchen:
			isSentToKitchen = Boolean.valueOf(receiptItemIndex.text);
			break;

		case it11_ParentReceiptItemId:
			// Searches the receipt's current items by receipt item id, so the parent must already
			// be on the receipt when this index is applied. If several items match, the last one
			// wins; an id of 0, or one with no match, leaves parentItem as it was.
			int parentId = Integer.valueOf(receiptItemIndex.text);
			if (parentId != 0) {
				for (int i = 0; i < receipt.itemGetCount(); i++) {
					TBillerReceiptItem item = receipt.itemGet(i);
					if (item.getReceiptItemId() == parentId) {
						parentItem = item;
					}
				}
			}
			break;

		case it16_ItemRelatedInfo:
			itemRelatedInfo = receiptItemIndex.text;
			break;

		case it17_ItemOrderForKitchen:
			// Integer.valueOf throws NumberFormatException on non-numeric text, which propagates
			// to the caller.
			itemOrderForKitchen = Integer.valueOf(receiptItemIndex.text);
			break;

		case it18_CommentsToItem:
			commentsToItem = receiptItemIndex.text;
			break;

		case it21_SkladnikZestawuProduktUUID:
			skladnikZestawuProduktUUID = UUID.fromString(receiptItemIndex.text);
			break;

		case it24_DiscountName:
			discountName = receiptItemIndex.text;
			break;

		default:
			notSupportedIndexes.add(receiptItemIndex); // kept unchanged and written back
			break;

		}
	}

	/**
	 * Builds the index records saved alongside the row. The ExtInfo, ModifiedForKitchen, UUID,
	 * SentToKitchen and ItemOrderForKitchen records are always written; the others only when they
	 * carry a value. Every record is keyed by the receipt's PosId and ReceiptId and this item's
	 * receiptItemId, so this should run after setReceiptItemId.
	 */
	public List<TBillerReceiptItemIndex> getReceiptItemIndexes() {
		ArrayList<TBillerReceiptItemIndex> indexes = new ArrayList<>();

		StringBuilder sbExtInfo = new StringBuilder();
		// Fields 0 and 1 hold the tax-free flag and the VAT rate id, which setReceiptItemIndex
		// skips; the two money fields are written with up to two decimals and no trailing zeros.
		sbExtInfo.append(String.format("%d;%d;%s;%s", vatRate.isTaxFree() ? 1 : 0, vatRate.getId(),
				extInfoLoyaltyPointsPrice.toStringFormattedNoTrailingZeros(2),
				extInfoValueDiscountInPrice.toStringFormattedNoTrailingZeros(2)));
		indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
				TBillerReceiptItemIndex.EReceiptItemIndexType.it05_ExtRecItemInfo, 0, sbExtInfo.toString()));

		StringBuilder sbGastroComments = new StringBuilder();
		for (String attrib : gastroAttribs) {
			sbGastroComments.append(attrib);
			sbGastroComments.append(';');
		}
		// An empty attribute list writes no record, so on reload the attributes simply stay empty.
		if (sbGastroComments.length() > 0) {
			sbGastroComments.deleteCharAt(sbGastroComments.length()- 1); // remove the trailing ';'
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it06_GastroComments, 0, sbGastroComments.toString()));
		}

		indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
				TBillerReceiptItemIndex.EReceiptItemIndexType.it07_ModifiedForKitchen, 0,
				Boolean.valueOf(isModifiedToKitchen).toString()));
		// The storno kitchen type is saved only for storno lines; other lines keep the "Normal"
		// default on reload.
		if (isStorno) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it08_StornoTypeForKitchen, 0, stornoTypeForKitchen));
		}

		indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
				TBillerReceiptItemIndex.EReceiptItemIndexType.it09_UUID, 0, uuid.toString()));

		indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
				TBillerReceiptItemIndex.EReceiptItemIndexType.it10_SentToKitchen, 0,
				Boolean.valueOf(isSentToKitchen).toString()));

		// Written only for components, so on reload the lookup in setReceiptItemIndex links the
		// component back to its parent by id.
		if (parentItem != null) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it11_ParentReceiptItemId, 0,
					(parentItem != null) ? String.valueOf(parentItem.getReceiptItemId()) : "0"));
		}

		if (itemRelatedInfo.length() > 0) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it16_ItemRelatedInfo, 0, itemRelatedInfo));
		}

		indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
				TBillerReceiptItemIndex.EReceiptItemIndexType.it17_ItemOrderForKitchen, 0,
				String.valueOf(itemOrderForKitchen)));
		if (commentsToItem.length() > 0) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it18_CommentsToItem, 0, commentsToItem));
		}

		if (skladnikZestawuProduktUUID != null) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it21_SkladnikZestawuProduktUUID, 0,
					skladnikZestawuProduktUUID.toString()));
		}

		if (discountName.length() > 0) {
			indexes.add(new TBillerReceiptItemIndex(receipt.getPosId(), receipt.getReceiptId(), receiptItemId,
					TBillerReceiptItemIndex.EReceiptItemIndexType.it24_DiscountName, 0, TTools.strMax(discountName, 40)));
		}
		// Unknown indexes go last, exactly as they were read, with the keys last set by
		// setReceiptItemId or clone.
		indexes.addAll(notSupportedIndexes);
		return indexes;
	}

	public INumber getQuantity() {
		return quantity;
	}

	/**
	 * Takes the quantity as given, with no sign or range check, and recalculates both the line and
	 * the receipt.
	 */
	public void setQuantity(INumber qty) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		quantity = qty;
		calculateItem(true);
	}

	/**
	 * Turns a negative quantity positive, for example -2 becomes 2, and then recalculates every
	 * total from it.
	 */
	public void setItemReturned() {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		quantity = quantity.abs();
		totalBrutto = totalBrutto.abs();
		totalNetto = totalNetto.abs();
		calculateItem(true);
	}

	public INumber getPrice() {
		return price;
	}
	
	public INumber getMinimalPositionPrice() {
		return priceMin;
	}

	/**
	 * Ignored for gastro sets, whose price comes only from the set editor through
	 * onGastroSetEditorAccepted. If the catalogue price is zero, as with an open-price product,
	 * the new price also becomes the base price, so toUdr and invoices show it as the list price.
	 */
	public void setPrice(INumber _price, boolean recalculateReceipt) {
		if (productType != EProductType.v06_GASTROSET) {
			receipt.setModified(true);
			isModifiedToKitchen = true;
			price = _price;
			if (productItem.getPrice1().isZero()) {
				basePrice = _price;
			}
			calculateItem(recalculateReceipt);
		}
	}

	/**
	 * Ignored for gastro sets and packages, so those lines keep no discount. discountVal may be
	 * changed by calculateItem, for example when a rate is rounded by the roundup method.
	 */
	public void setDiscount(EDiscountType discountType, EDiscountSource discSource, INumber discountVal, String discName,
			boolean recalculateReceipt) {
		if (productType != EProductType.v06_GASTROSET) {
			if (productType != EProductType.v01_PACKAGE) {
				receipt.setModified(true);
				isModifiedToKitchen = true;
				this.discountType = discountType;
				this.discountSource = discSource;
				this.discountValue = discountVal;
				this.discountName = discName;
				calculateItem(recalculateReceipt);
			}
		}
	}

	public EDiscountType getDiscountType() {
		return discountType;
	}

	public EDiscountSource getDiscountSource() {
		return discountSource;
	}

	public INumber getDiscountValue() {
		return discountValue;
	}

	public String getDiscountName() {
		return discountName;
	}

	public int getItemOrderForKitchen() {
		return itemOrderForKitchen;
	}

	public void setItemOrderForKitchen(int itmOrderForKitchen) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		itemOrderForKitchen = itmOrderForKitchen;
	}

	// implements for gastroset
	@Override
	public void onGastroSetEditorAccepted(TGastroSetListEditor Editor) {
		price = Editor.getValue();
		receipt.setModified(true);
		isModifiedToKitchen = true;
		calculateItem(true);
	}

	/**
	 * Builds a new component item for each product selected in the set editor on every call, so
	 * repeated calls return distinct objects; non-set products return an empty list.
	 */
	public ArrayList<TBillerReceiptItem> getSubItems() {
		ArrayList<TBillerReceiptItem> subitems = new ArrayList<>();
		if (getProductItem().getProductType() == EProductType.v06_GASTROSET) {
			for (TGastroSetProductEditor gastroSetProductEditor : getGastroSetEditor().getSelectedProducts()) {
				subitems.add(new TBillerReceiptItem(receipt, this, gastroSetProductEditor));
			}
		}
		return subitems;
	}

	public TBillerReceiptItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(TBillerReceiptItem parentItem) {
		this.parentItem = parentItem;
	}

	public String getBarcode() {
		return barcode;
	}

	public UUID getUUID() {
		return uuid;
	}
	
	public TVatRate getVatRate() {
		return vatRate;
	}
	
	public TVatRate getVatRateFromReceiptItem() {
		return vatRateReceiptItem;
	}

	/**
	 * Builds a fresh TVatRate from the numeric value alone and returns its monitorable form.
	 */
	public IVatRate getVatRateMonitorable(){
			TVatRate vatRate = new TVatRate(this.getVatRate().getValue());
			return vatRate.getMonitorableVatRate();
	}

	public boolean isReturn() {
		return isReturn;
	}

	public void setReturn(boolean isReturn) {
		this.isReturn = isReturn;
	}

	/**
	 * Both sending and un-sending clear isModifiedToKitchen, because the kitchen's view is then
	 * taken to be current.
	 */
	public void setSentToKitchen(boolean isSentToKitchen) {
		receipt.setModified(true);
		isModifiedToKitchen = false;
		this.isSentToKitchen = isSentToKitchen;
	}
	
	public int getExtReceiptItemId() {
		return extReceiptItemId;
	}

	public void setExtReceiptItemId(int extReceiptItemId) {
		this.extReceiptItemId = extReceiptItemId;
	}

	public String getCommentsToItem() {
		return commentsToItem;
	}

	public void setCommentsToItem(String commentsToItem) {
		receipt.setModified(true);
		isModifiedToKitchen = true;
		this.commentsToItem = commentsToItem;
	}

	public String getItemRelatedInfo() {
		return itemRelatedInfo;
	}

	/**
	 * Appends with a comma separator: "a" followed by "b" gives "a,b". The first value is stored
	 * as it is.
	 */
	public void addItemRelatedInfo(String itemRelatedInfo) {
		if (this.itemRelatedInfo.isEmpty()) {
			this.itemRelatedInfo = itemRelatedInfo;
			} else {
			this.itemRelatedInfo = this.itemRelatedInfo + "," + itemRelatedInfo;
			}
	}
	
	// copies the attribute list, gastro set editor and unsupported indexes
	public TBillerReceiptItem clone() throws CloneNotSupportedException {
		TBillerReceiptItem ric = (TBillerReceiptItem) super.clone();
		ric.gastroAttribs = new ArrayList<>();
		for (String gastroAttrib : this.gastroAttribs) {
			ric.gastroAttribs.add(gastroAttrib);
		}
		
		if (productItem.getProductType() == EProductType.v06_GASTROSET) {
			// The cloned editor's accept listener is pointed at the clone, so accepting a set edit
			// on the copy reprices the copy and not the original.
			ric.gastroSetListEditor = gastroSetListEditor.clone();
			ric.gastroSetListEditor.setAcceptListener(ric);
		}
		
		ric.notSupportedIndexes = new ArrayList<>();
		for (TBillerReceiptItemIndex receiptItemIndex : this.notSupportedIndexes) {
			TBillerReceiptItemIndex copy = receiptItemIndex.clone();
			// The copies are tagged with the clone's keys, which at this point are still the
			// original's receipt and item id.
			copy.setReceiptInfo(ric.getReceipt().getPosId(), ric.getReceipt().getReceiptId(), ric.getReceiptItemId());
			ric.notSupportedIndexes.add(copy);
		}
		
		return ric;
	}

	/**
	 * Copies this line onto another receipt, such as an invoice. The copy gets a new UUID, an item
	 * id of 0 so it is inserted as a new row, extReceiptItemId pointing at this line, and related
	 * info describing this line on its current receipt.
	 */
	public TBillerReceiptItem cloneForInvoice(TBillerReceipt parent) throws CloneNotSupportedException {
		
		TBillerReceiptItem ric = this.clone();
		ric.extReceiptItemId = receiptItemId;
		ric.uuid = UUID.randomUUID();
		ric.receipt = parent;
		ric.receiptItemId = 0;
		ric.externalId = "";
		ric.itemRelatedInfo = createItemRelatedInfo();
		
		return ric;
	}

	/**
	 * Returns "posId;receiptId;itemId;docNr;timestamp;0". The timestamp is the receipt's operation
	 * date as 17 digits, from year to milliseconds, and the last field is always 0.
	 */
	public String createItemRelatedInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(receipt.getPosId()); sb.append(';');
		sb.append(receipt.getReceiptId()); sb.append(';');
		sb.append(receiptItemId); sb.append(';');
		sb.append(receipt.getDocNr()); sb.append(';');
		sb.append(receipt.getOperationDate().toStringFormatted("yyyyMMddHHmmssSSS")); sb.append(';');
		sb.append(0);
		
		return sb.toString();
	}

	/**
	 * Exports the line for external processing. Quantity, netto, VAT and brutto are sent as
	 * absolute values, while TotalDiscount keeps its sign. DiscountedPrice repeats Price, and
	 * SellPrice repeats BasePrice.
	 */
	public UdrStruct toUdr(IDatabase db) throws UdrException, EDatabaseException {
		TBasicUdrStruct productInfoStruct = new TBasicUdrStruct();
		productInfoStruct.addStringValue("ProductExtId", productItem.getExternalId());
		productInfoStruct.addIntegerValue("ReceiptItemId", receiptItemId);
		productInfoStruct.addStringValue("ExternalId", null);
		productInfoStruct.addBooleanValue("IsStorno", isStorno);

		productInfoStruct.addStringValue("VatRateExtId", vatRate.getExternalId());
		productInfoStruct.addBooleanValue("VatRateTaxFree", vatRate.isTaxFree());
		productInfoStruct.addBigDecimalValue("VatRateValue", vatRate.asNumValue().asBigDecimal());

		productInfoStruct.addIntegerValue("ProductType", productTypeValued);
		productInfoStruct.addStringValue("Barcode", barcode);
		productInfoStruct.addStringValue("Pkwiu", "");
		productInfoStruct.addBooleanValue("IsReturn", isReturn);
		
		productInfoStruct.addIntegerValue("DiscountType",discountType.getValue());
		productInfoStruct.addBigDecimalValue("DiscountValue", discountValue.asBigDecimal());
		productInfoStruct.addBooleanValue("AllowValueDiscount", false);
		productInfoStruct.addStringValue("BaseItemExtId",null);
		productInfoStruct.addBooleanValue("IsLotClear", false);
		productInfoStruct.addBooleanValue("IsLotStoreClear", false);
		productInfoStruct.addBooleanValue("IsFuel", (productType == EProductType.v04_FUEL));
		productInfoStruct.addBigDecimalValue("Quantity", quantity.asBigDecimal().abs());
		productInfoStruct.addBigDecimalValue("Price", price.asBigDecimal());
		productInfoStruct.addBigDecimalValue("DiscountedPrice", price.asBigDecimal());
		productInfoStruct.addBigDecimalValue("SellPrice", basePrice.asBigDecimal());
		productInfoStruct.addBigDecimalValue("BasePrice", basePrice.asBigDecimal());
		productInfoStruct.addBigDecimalValue("TotalNetto", totalNetto.asBigDecimal().abs());
		// VAT is derived as brutto minus netto; for example 12.30 - 10.00 gives 2.30.
		productInfoStruct.addBigDecimalValue("TotalVat", totalBrutto.subtract(totalNetto).asBigDecimal().abs());
		productInfoStruct.addBigDecimalValue("TotalBrutto", totalBrutto.asBigDecimal().abs());
		productInfoStruct.addBigDecimalValue("TotalDiscount", totalDiscount.asBigDecimal());
		productInfoStruct.addTableValue("PcLoyaltyInfo",UdrFactory.array2UdrTable());

		// When the database holds information about a related item, a copy of it is attached, with
		// the ReceiptDate date field swapped for the string field ReceiptDateStr in the unified
		// format.
		UdrStruct relatedItemInfo = db.getRelatedItemInfo(receiptItemId);
		if (relatedItemInfo != null) {
			TBasicUdrStruct relatedItemInfoCopy = UdrFactory.asBasicUdrStruct(relatedItemInfo);
			IDateTime receiptRelatedDateTime = TDateTimeFactory.createDateTime(relatedItemInfo.getFieldDateValue("ReceiptDate"));
			// the receipt date is passed on as a string
			relatedItemInfoCopy.removeField("ReceiptDate");
			relatedItemInfoCopy.addStringValue("ReceiptDateStr", receiptRelatedDateTime.toStringUnified());
			productInfoStruct.addStructValue("ReceiptItemRelatedInfo", relatedItemInfoCopy);
		}

		return productInfoStruct;
	}

	public ICashierEventsReceiptItem getMonitorableReceiptItem(int posId, IDatabase db) {
			return new TCashierEventsReceiptItem(posId, db);
	}

	/**
	 * Non-static inner class that reads the outer item's fields on each call, so monitoring sees
	 * the line's current price, quantity and totals rather than a snapshot.
	 */
	public class TCashierEventsReceiptItem implements ICashierEventsReceiptItem
	{
			private final int posId;

			private final IDatabase db;

			public TCashierEventsReceiptItem(int posId, IDatabase db) {
					this.posId = posId;
					this.db = db;
			}

			@Override
			public int getPosId() {
					return posId;
			}

			@Override
			public String getBarcode() {
					return getProductItem().getDefaultBarcode();
			}

			@Override
			public String getName() {
					return getProductItem().getName();
			}

			@Override
			public String getProductExternalId() {
					return getProductItem().getExternalId() == null ? String.valueOf(4) : getProductItem().getExternalId();
			}

			@Override
			public INumber getPrice() {
					return price;
			}

			@Override
			public INumber getQuantity() {
					return quantity;
			}

			@Override
			public INumber getDiscountValue() {
					return discountValue;
			}

			@Override
			public IVatRate getVatRate() {
					return vatRate.getMonitorableVatRate();
			}

			/**
			 * On a database error, logs at SEVERE level and returns null instead of throwing.
			 */
			@Override
			public IUnitName getUnitName() {
					TUnitName unitName = null;
					try {
							unitName = db.getUnitNameList(false, true, false).getById(getProductItem().getUnitNameId());
					} catch (EDatabaseException e) {
							TApp.getEventJournal().logEvent(Level.SEVERE, e.toString());
							return null;
					}

					return unitName.getMonitorableUnitName();
			}

			/**
			 * Looks the group up by the product's group id, and logs and returns null if the list
			 * cannot be loaded.
			 */
			@Override
			public IProductGroup getProductGroup() {
					TProductGroupList groupList = null;
					try {
							groupList = db.getProductGroupList(false, false, true, false, false);
					} catch (EDatabaseException e) {
							TApp.getEventJournal().logEvent(Level.SEVERE, e.toString());
							return null;
					}

					return groupList.getById(TBillerReceiptItem.this.getProductItem().getGroupId());
			}

			@Override
			public INumber getValue() {
					return TBillerReceiptItem.this.getTotalBrutto();
			}

			@Override
			public INumber getBaseValue() {
					// Always reports a base value of zero.
					return TNumbersFactory.createNumber(0);
			}

			@Override
			public boolean isPackage() {
					// A line counts as a package whenever its product has a non-zero package id,
					// whatever its product type.
					return getProductItem().getPackageId() != 0;
			}
	}

	public IInvoiceData.IInvoiceVATItem getVatInvoiceItem() {
			return new TBillerReceiptItem.TVatInvoiceItem(TBillerReceiptItem.this);
	}
	/**
	 * Wraps an item for invoice printing. getVatInvoiceItem passes the outer item itself, so bri
	 * and the implicit outer instance are the same object.
	 */
	private class TVatInvoiceItem implements IInvoiceData.IInvoiceVATItem {
			TBillerReceiptItem bri = null;

			public TVatInvoiceItem(TBillerReceiptItem bri) {
					this.bri = bri;
			}

			@Override
			public String getProductName() {
					return bri.getProductItem().getName();
			}

			@Override
			public INumber getQuantity() {
					return bri.getQuantity();
			}

			@Override
			public INumber getPriceBrutto() {
					return bri.getPrice();
			}

			@Override
			public INumber getPriceBaseBrutto() {
					return basePrice;
			}

			@Override
			public INumber getDiscountValue() {
					return bri.getTotalDiscount();
			}

			@Override
			public INumber getAmountNetto() {
					return bri.getTotalNetto();
			}

			@Override
			public INumber getAmountBrutto() {
					return bri.getTotalBrutto();
			}

			@Override
			public String getVatRate() {
					return bri.getVatRate().toString();
			}

			@Override
			public INumber getVatAmount() {
					// VAT amount is brutto minus netto, the same derivation toUdr uses for
					// TotalVat.
					return bri.totalBrutto.subtract(getTotalNetto());
			}

			@Override
			public String getDescription1() {
					return bri.getProductItem().getDescription1();
			}

			@Override
			public String getDescription2() {
					return bri.getProductItem().getDescription2();
			}

			@Override
			public String getDescription3() {
					return bri.getProductItem().getDescription3();
			}

			@Override
			public String getDescription4() {
					return bri.getProductItem().getDescription4();
			}

			@Override
			public String getDescription5() {
					return bri.getProductItem().getDescription5();
			}

			@Override
			public String getBarcode() {
					// A null barcode is printed as an empty string.
					return bri.getBarcode() != null ? bri.getBarcode() : "";
			}

	}

	public IInvoiceData.IVatInvoicePackageItem getVatInvoicePackageItem() {
		return new TBillerReceiptItem.TVatInvoicePackageItem(TBillerReceiptItem.this);
	}
	
	/**
	 * Package line for invoices: quantity is reported as an absolute value, while amount and price
	 * keep their sign.
	 */
	private class TVatInvoicePackageItem implements IInvoiceData.IVatInvoicePackageItem {
			TBillerReceiptItem bri = null;

			public TVatInvoicePackageItem(TBillerReceiptItem bri) {
					this.bri = bri;
			}

			@Override
			public String getProductName() {
					return bri.getProductItem().getName();
			}

			@Override
			public INumber getQuantity() {
					return bri.getQuantity().abs();
			}

			@Override
			public INumber getPrice() {
					return bri.getPrice();
			}

			@Override
			public INumber getAmount() {
					return bri.getTotalBrutto();
			}

	}

	public void setSkladnikZestawuProduktUUID(UUID skladnikZestawuProduktUUID) {
			this.skladnikZestawuProduktUUID = skladnikZestawuProduktUUID;
	}

	public UUID getSkladnikZestawuProduktUUID() {
			return this.skladnikZestawuProduktUUID;
	}

	public boolean isSentToKitchen () { return isSentToKitchen; }

	public enum EDiscountType {
		dt0_None(0), dt1_Rate(1), dt2_Value(2);

		private final int value;

		EDiscountType(int value) {
			this.value = value;
		}

		/**
		 * Maps a stored code to its constant; any unknown code falls back to dt0_None, so an
		 * unrecognised discount is treated as no discount.
		 */
		public static EDiscountType createEnum(int value) {
			for (EDiscountType enumValue : values()) {
				if (enumValue.value == value) {
					return enumValue;
				}
			}
			return dt0_None;
		}

		public int getValue() {
			return value;
		}
	}

	public enum EDiscountSource {
		dsManual(0), dsFromCard(1), dsFromList(2), dsFromRAD(3);

		private final int value;

		EDiscountSource(int value) {
			this.value = value;
		}

		/**
		 * Any unknown code falls back to dsManual.
		 */
		public static EDiscountSource createEnum(int value) {
			for (EDiscountSource enumValue : values()) {
				if (enumValue.value == value) {
					return enumValue;
				}
			}
			return EDiscountSource.dsManual;
		}

		public int getValue() {
			return value;
		}
	}
	
		public void setTag(Object tag) {
			this.tag = tag;
		}
		
	public Object getTag() {
		return this.tag;
	}

	/**
	 * Column list and named placeholders match, one for one, the parameter names built by
	 * toSQLInsertParams.
	 */
	public String toSQLInsert() {
		return "INSERT INTO ReceiptItem (PosId, ReceiptId, ProductId, VatRate, ProductType, BasePrice, Price, DiscountType, DiscountValue, Quantity, TotalBrutto, TotalNetto, TotalDiscount, IsStorno, IsReturn, Barcode, PriceMin, LotId, LotNr, ExtReceiptItemId, ExternalId) VALUES(:PosId, :ReceiptId, :ProductId, :VatRate, :ProductType, :BasePrice, :Price, :DiscountType, :DiscountValue, :Quantity, :TotalBrutto, :TotalNetto, :TotalDiscount, :IsStorno, :IsReturn, :Barcode, :PriceMin, :LotId, :LotNr, :ExtReceiptItemId, :ExternalId)";
	}

}
