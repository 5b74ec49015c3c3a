/*
 * Keeps the editing state for one product of a gastro set group in two copies, accepted and
 * edited. Setters write only the edited copy. Getters read the accepted copy while isAccepted is
 * true and the edited copy otherwise. editorAccept copies edited into accepted; editorCancel
 * copies back and clears isAccepted. The parent group editor supplies the pricing mode and the
 * siblings to clear on single choice.
 */
package pl.com.galnolix.android.db.documents.gastroset;

import java.util.UUID;

import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetProduct;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TGastroSetProductEditor implements IGastroSetViewObject, Cloneable {
	
	private final TGastroSetProduct gsProduct;
	private TGastroSetElementEditor parentEditor;
	
	/**
	 * Committed values, written by the constructor, by reset and by editorAccept.
	 */
	private INumber acceptedPrice;
	private INumber acceptedQuantity;
	private boolean acceptedIsSelected;
	private int acceptedItemOrderForKitchen;
	
	/**
	 * Working values changed by the setters; they equal the accepted values after construction,
	 * reset or cancel.
	 */
	private INumber editedPrice;
	private INumber editedQuantity;
	private boolean editedIsSelected;
	private int editedItemOrderForKitchen;
	
	private int receiptItemId;
	private UUID uuid;
	
	/**
	 * Selects which copy getPrice, getQuantity, isSelected and getItemOrderForKitchen read.
	 */
	private boolean isAccepted;
	
	TGastroSetProductEditor(TGastroSetProduct gsProduct, TGastroSetElementEditor parentEditor) {
		this.gsProduct = gsProduct;
		this.parentEditor = parentEditor;
		
		TGastroSetElement gse = gsProduct.getParentElement();
		// In a group with different prices, each product takes either its own price or the price
		// of its product, depending on isPriceFromProduct. Otherwise every product uses the
		// group's single price.
		if (gse.isDifferentPrice()) {
			if (this.gsProduct.isPriceFromProduct()) {
				acceptedPrice = this.gsProduct.getProductPrice();
			} else {
				acceptedPrice = this.gsProduct.getPrice();
			}
		} else {
			acceptedPrice = gse.getPrice();
		}
		
		
		acceptedQuantity = gsProduct.getQuantity();
		acceptedIsSelected = gsProduct.isDefault();
		acceptedItemOrderForKitchen = 999; // domyślna kolejność dla kuchni
		
		editedPrice = acceptedPrice;
		editedQuantity = acceptedQuantity;
		editedIsSelected = acceptedIsSelected;
		editedItemOrderForKitchen = acceptedItemOrderForKitchen;
		
		receiptItemId = 0;
		// Each editor gets a fresh random UUID. reset keeps it, and selectByReceiptItem may
		// replace it with the receipt item's UUID.
		uuid = UUID.randomUUID();
		
		isAccepted = false;
	}
	
	/**
	 * Sets the same starting values as the constructor, except that the default selection applies
	 * only when useDefault is true. The UUID is left unchanged.
	 */
	public void reset(boolean useDefault) {
		TGastroSetElement gse = gsProduct.getParentElement();
		if (gse.isDifferentPrice()) {
			if (this.gsProduct.isPriceFromProduct()) {
				acceptedPrice = this.gsProduct.getProductPrice();
			} else {
				acceptedPrice = this.gsProduct.getPrice();
			}
		} else {
			acceptedPrice = gse.getPrice();
		}
		
		
		acceptedQuantity = gsProduct.getQuantity();
		acceptedIsSelected = useDefault ? gsProduct.isDefault() : false;
		acceptedItemOrderForKitchen = 999;
		
		editedPrice = acceptedPrice;
		editedQuantity = acceptedQuantity;
		editedIsSelected = acceptedIsSelected;
		editedItemOrderForKitchen = acceptedItemOrderForKitchen;
		
		receiptItemId = 0;
		
		isAccepted = false;
	}


	/**
	 * The edited or accepted price is used only in groups with different prices. A non-positive
	 * result falls back to the product's price: e.g. a group price of 0 makes the item charge its
	 * product's price.
	 */
	public INumber getPrice() {
		INumber r = TNumbersFactory.ZERO;
		
		TGastroSetElement gse = parentEditor.getGastroSetElement();
		if (gse.isDifferentPrice()) {
			if (isAccepted) {
				r = acceptedPrice;
			} else {
				r = editedPrice;
			}
		} else {
			r = gse.getPrice();
		}
		
		
		if (!r.isPositive()) {
			TGastroSetProduct gsp = getGastroSetProduct();
			if (gsp != null) {
				r = gsp.getProductPrice();
			} else {
				r = TNumbersFactory.ZERO;
			}
		}
		
		return r;
	}
	
	public void setPrice(INumber price) {
		editedPrice = price;
	}
	
	public INumber getQuantity() {
		return isAccepted ? acceptedQuantity : editedQuantity;
	}
	
	/**
	 * A quantity of zero or less deselects the product and restores the accepted quantity instead
	 * of keeping the new one.
	 */
	public void setQuantity(INumber quantity) {
		editedQuantity = quantity;
		if (!editedQuantity.isPositive()) {
			setSelected(false);
			editedQuantity = acceptedQuantity;
		}
	}
	
	/**
	 * Multiplies quantity by price and rounds to 2 places, e.g. 3 × 1.25 = 3.75. Unselected
	 * products are worth zero.
	 */
	public INumber getValue() {
		if (isSelected()) {
			return getQuantity().multiply(getPrice()).round(2);
		} else {
			return TNumbersFactory.ZERO;
		}
	}
	
	public boolean isSelected() {
		return isAccepted ? acceptedIsSelected : editedIsSelected;
	}
	
	/**
	 * Any change of selection resets the quantity to the product's default. Siblings are cleared
	 * with setSelected(false), which skips the deselection loop.
	 */
	public void setSelected(boolean isSelected) {
		editedIsSelected = isSelected;
		setQuantity(gsProduct.getQuantity()); // w przypadku zmiany stanu zaznaczenia resetuj ilość do domyślnej
		
		// przy pojedynczym wyborze odznacz pozostałe pozycje
		if (editedIsSelected && parentEditor.getGastroSetElement().isMultiSelected() == false) {
			for(int i = 0, e = parentEditor.getCount(); i < e; i++) {
				TGastroSetProductEditor o = parentEditor.get(i);
				if (o != this) o.setSelected(false);
			}
		}
	}
	
	public int getItemOrderForKitchen() {
		return isAccepted ? acceptedItemOrderForKitchen : editedItemOrderForKitchen;
	}
	
	public void setItemOrderForKitchen(int itemOrderForKitchen) {
		this.editedItemOrderForKitchen = itemOrderForKitchen;
	}
	
	public TGastroSetProduct getGastroSetProduct() {
		return gsProduct;
	}
	

	void editorCancel() {
		editedPrice = acceptedPrice;
		editedQuantity = acceptedQuantity;
		editedIsSelected = acceptedIsSelected;
		editedItemOrderForKitchen = acceptedItemOrderForKitchen;
		isAccepted = false;
	}

	void editorAccept() {
		acceptedPrice = editedPrice;
		acceptedQuantity = editedQuantity;
		acceptedIsSelected = editedIsSelected;
		acceptedItemOrderForKitchen = editedItemOrderForKitchen;
		isAccepted = true;
		
	}
	
	public TGastroSetElementEditor getParentEditor() {
		return parentEditor;
	}
	
	public void setParentEditor(TGastroSetElementEditor parentEditor) {
		this.parentEditor = parentEditor;
	}
	

	public void setReceiptItemId(int receiptItemId) {
		this.receiptItemId = receiptItemId;
	}
	
	public int getReceiptItemId() {
		return receiptItemId;
	}
	
	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}
	
	public UUID getUUID() {
		return uuid;
	}
	
	
	public String toString() {
		TProductItem pi = gsProduct.getProductItem();
		if (pi != null) {
			return pi.getName();
		} else {
			return "ProductId = " + String.valueOf(gsProduct.getProductId());
		}
		
	}
	
	/**
	 * Shallow copy: the product, parent editor, UUID and number references are shared. The caller
	 * re-points the parent with setParentEditor.
	 */
	public TGastroSetProductEditor clone() throws CloneNotSupportedException {
		return (TGastroSetProductEditor) super.clone();
	}
	
}
