/*
 * Represents one product that may be chosen for a set element, with price, quantity, list
 * position, default flag and a link back to the owning TGastroSetElement. Built from a UDR record
 * it carries only a product id, and the TProductItem is attached later by
 * TGastroSetList.updateProductItemInfo; built from an item it holds that item at once. setDefault
 * reads the parent's multi-select flag so that a single-select element keeps at most one default.
 */
package pl.com.galnolix.android.db.product;

import java.math.BigDecimal;
import java.util.HashMap;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TGastroSetProduct implements Cloneable{

	private TProductItem productItem;
	private int listOrdinal;
	private INumber price;
	private INumber productPrice;
	private INumber quantity;
	private boolean isDefault;
	private TGastroSetElement parentElement;
	private int productId;
	private boolean isPriceFromProduct;
	
	/**
	 * Takes its product id and initial price from the item's first price; quantity one, not
	 * default, price from product, and listOrdinal -1 until the parent renumbers.
	 */
	TGastroSetProduct(TGastroSetElement parentElement, TProductItem productItem) {
		this.productItem = null;
		listOrdinal = -1;
		price = productItem.getPrice1();
		productPrice = null;
		quantity = TNumbersFactory.ONE;
		isDefault = false;
		this.parentElement = parentElement;
		this.productId = productItem.getProductId();
		this.isPriceFromProduct = true;
		this.productItem = productItem;
	}

	/**
	 * The product item stays null here until it is resolved by id.
	 */
	TGastroSetProduct(UdrStruct fs, TGastroSetElement parentElement) throws UdrException {
		productItem = null;
		listOrdinal = fs.getFieldIntegerValue("ListOrdinal");
		price = TNumbersFactory.createNumber(fs.getFieldBigDecimalValue("Price"));
		quantity = TNumbersFactory.createNumber(fs.getFieldBigDecimalValue("Quantity"));
		productId = fs.getFieldIntegerValue("ElementProductId");
		// IsDefault is true only when present and equal to 1; likewise the price-from-product
		// flag, and ProductPrice stays null when absent.
		Integer isDef = fs.hasField("IsDefault")?fs.getFieldIntegerValue("IsDefault"):null;
		isDefault = isDef!=null && isDef==1?true:false; 
		this.parentElement = parentElement;
		Integer isfp = fs.hasField("ispricefromproduct")?fs.getFieldIntegerValue("ispricefromproduct"):null;
		isPriceFromProduct = isfp!=null && isfp==1?true:false;
		BigDecimal pp = fs.hasField("ProductPrice")?fs.getFieldBigDecimalValue("ProductPrice"):null;
		productPrice = pp!=null?TNumbersFactory.createNumber(pp):null;
	}
	
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> fs = new HashMap<String, UdrStruct.FieldType>();
		fs.put("ListOrdinal", FieldType.INTEGER);
		fs.put("Price", FieldType.BIGDECIMAL);
		fs.put("Quantity", FieldType.BIGDECIMAL);
		fs.put("ElementProductId", FieldType.INTEGER);
		fs.put("IsDefault", FieldType.INTEGER);
		fs.put("IsPriceFromProduct", FieldType.INTEGER);
		fs.put("ProductPrice", FieldType.BIGDECIMAL);
		return fs;
	}
	
	public int getListOrdinal() {
		return listOrdinal;
	}

	public void setListOrdinal(int listOrdinal) {
		this.listOrdinal = listOrdinal;
	}

	public INumber getPrice() {
		return price;
	}

	public void setPrice(INumber price) {
		this.price = price;
	}

	public INumber getQuantity() {
		return quantity;
	}

	public void setQuantity(INumber quantity) {
		this.quantity = quantity;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * When made default in a single-select parent, clears every other default sibling and returns
	 * true if any was cleared. Each cleared sibling is called with false, which skips the loop.
	 * For example making B default while A is default clears A and returns true.
	 */
	public boolean setDefault(boolean isDefault) {
		this.isDefault = isDefault;
		boolean setModified = false;
		// in single-select elements only one product may be the default
		if(this.isDefault && !parentElement.isMultiSelected()) {
			for(TGastroSetProduct gsp:parentElement.getGastroSetProducts().getElements()) {
				if(gsp.isDefault() && gsp!=this) {
					gsp.setDefault(false);
					setModified = true;
				}
			}
		}
		return setModified;
	}

	public TGastroSetElement getParentElement() {
		return parentElement;
	}

	public int getProductId() {
		return productId;
	}

	void setProductItem(TProductItem productItem) {
		this.productItem = productItem;
	}

	public TProductItem getProductItem() {
		return productItem;
	}

	public boolean isPriceFromProduct() {
		return isPriceFromProduct;
	}

	public void setPriceFromProduct(boolean isPriceFromProduct) {
		this.isPriceFromProduct = isPriceFromProduct;
	}
	
	/**
	 * Prefers the attached item's current first price; the stored ProductPrice is used only while
	 * no item is attached.
	 */
	public INumber getProductPrice() {
		return productItem!=null?productItem.getPrice1():productPrice;
	}

	/**
	 * Shallow copy re-pointed at the cloned parent; the product item and number fields stay shared
	 * with the original.
	 */
	public TGastroSetProduct clone(TGastroSetElement clonedParent) {
		TGastroSetProduct ret = null;
		try {
			ret = (TGastroSetProduct) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		ret.parentElement = clonedParent;
		return ret;
	}

}
