/*
 * Models one element of a product set: a named slot with quantity, price and selection rules,
 * holding the candidate products that can fill it. It is built either from a UDR record, whose
 * nested GastroSetProducts table becomes child products pointing back to this element, or blank
 * for editing. The stored integer Type is turned by EGastroSetType into two flags, obligatory and
 * multi-select. Adding or removing products renumbers their list ordinals to match positions, and
 * switching to single select trims the defaults down to one.
 */
package pl.com.galnolix.android.db.product;

import java.util.HashMap;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TGastroSetElement implements Cloneable{

	public static enum EGastroSetType {
		v0_MANY_OBLIG(0), 
		v1_ONE(1), 
		v2_ONE_OBLIG(2), 
		v3_MANY(3);
		
		private final int value;

		EGastroSetType(int value) {
			this.value = value;
		}

		/**
		 * Maps a stored integer to its constant; an unknown value falls back to v0_MANY_OBLIG,
		 * obligatory multi-select. For example 2 gives v2_ONE_OBLIG and 7 gives v0_MANY_OBLIG.
		 */
		private static EGastroSetType createEnum(int i) {
			for (EGastroSetType e : values())
				if (i == e.value)
					return (e);
			return (v0_MANY_OBLIG);
		}

		/**
		 * Inverse of the two flag accessors, for example multiSelect false with isObligatory true
		 * gives v2_ONE_OBLIG; the four checks cover every combination.
		 */
		public static EGastroSetType createEnum(boolean multiSelect,
				boolean isObligatory) {
			if(!multiSelect && !isObligatory)
				return v1_ONE;
			if(!multiSelect && isObligatory) 
				return v2_ONE_OBLIG;
			if(multiSelect && !isObligatory)
				return v3_MANY;
			if(multiSelect && isObligatory)
				return v0_MANY_OBLIG;
			return v0_MANY_OBLIG;
		}

		public boolean isObligatory() {
			switch (this) {
			case v0_MANY_OBLIG:
				return true;
			case v1_ONE:
				return false;
			case v2_ONE_OBLIG:
				return true;
			case v3_MANY:
				return false;
			}
			return true;
		}

		public boolean isMultiSelected() {

			switch (this) {
			case v0_MANY_OBLIG:
				return true;
			case v1_ONE:
				return false;
			case v2_ONE_OBLIG:
				return false;
			case v3_MANY:
				return true;
			}
			return true;
		}
		public int getValue() {
			return value;
		}
	};
	
	private int ordinal;
	private String name;
	private INumber quantity;
	private INumber price;
	private boolean isObligatory;
	private boolean isMultiSelected;
	private boolean isDifferentPrice;
	
	private final TProductItem parentProduct;
	private TList<TGastroSetProduct> gastroSetProducts;

	/**
	 * Reads the scalar fields and then the nested GastroSetProducts table, each record of which
	 * becomes a product whose parent is this element.
	 */
	public TGastroSetElement(UdrStruct fs, TProductItem parentProduct)
			throws UdrException {
		ordinal = fs.getFieldIntegerValue("Ordinal");
		name = fs.getFieldStringValue("Name");
		quantity = TNumbersFactory.createNumber(fs.getFieldBigDecimalValue("Quantity"));
		price = TNumbersFactory.createNumber(fs.getFieldBigDecimalValue("Price"));
		this.parentProduct = parentProduct;
		// Only the two derived flags are kept; the Type value itself is not stored.
		EGastroSetType egst = EGastroSetType.createEnum(fs.getFieldIntegerValue("Type"));
		isObligatory = egst.isObligatory();
		isMultiSelected = egst.isMultiSelected();
		gastroSetProducts = new TList<TGastroSetProduct>();
		UdrTable gsp = fs.getFieldTableValue("GastroSetProducts");
		for (int i = 0; i < gsp.getCount(); i++) {
			UdrStruct gspRecord = (UdrStruct)gsp.getValue(i);
			gastroSetProducts.add(new TGastroSetProduct(gspRecord, this));
		}
		// IsDifferentPrice is optional, so the flag is true only when the field is present and
		// equals 1.
		Integer isDP = null;
		if(fs.hasField("IsDifferentPrice"))
			isDP = fs.getFieldIntegerValue("IsDifferentPrice");
		isDifferentPrice = isDP!=null && isDP==1?true:false;
	}
	
	/**
	 * Blank element for editing: ordinal -1 until a list renumbers it, quantity one, price zero,
	 * optional single select, differing prices enabled.
	 */
	public TGastroSetElement(TProductItem parentProduct) {
		ordinal = -1;
		name = "";
		quantity = TNumbersFactory.ONE;
		price = TNumbersFactory.ZERO;
		isObligatory = false;
		isMultiSelected = false;
		isDifferentPrice = true;
		this.parentProduct = parentProduct;
		gastroSetProducts = new TList<TGastroSetProduct>();
	}

	/**
	 * Names and types of the scalar columns only; the nested product table is not part of this
	 * map.
	 */
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> fs = new HashMap<String, FieldType>();
		fs.put("Ordinal", FieldType.INTEGER);
		fs.put("Name", FieldType.STRING);
		fs.put("Quantity", FieldType.BIGDECIMAL);
		fs.put("Price", FieldType.BIGDECIMAL);
		fs.put("Type", FieldType.INTEGER);
		fs.put("IsDifferentPrice", FieldType.INTEGER);
		return fs;
	}
	
	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public INumber getQuantity() {
		return quantity;
	}

	public void setQuantity(INumber quantity) {
		this.quantity = quantity;
	}

	public INumber getPrice() {
		return price;
	}

	public void setPrice(INumber price) {
		this.price = price;
	}

	public boolean isObligatory() {
		return isObligatory;
	}

	public void setObligatory(boolean isObligatory) {
		this.isObligatory = isObligatory;
	}

	public boolean isMultiSelected() {
		return isMultiSelected;
	}

	/**
	 * Sets the mode and, when switching to single select, keeps only the first default product in
	 * list order. Returns true only if defaults were cleared, for example three defaults leave the
	 * first one and return true; switching to multi select returns false.
	 */
	public boolean setMultiSelected(boolean isMultiSelected) {
		
		this.isMultiSelected = isMultiSelected;
		int defCount = 0;
		if(!isMultiSelected) {
			for(TGastroSetProduct gsp:gastroSetProducts.getElements())
				if(gsp.isDefault()) defCount++;
			if(defCount>1) {
				// keep only the first default product
				boolean first = false;
				for(TGastroSetProduct gsp:gastroSetProducts.getElements()) 
					if(gsp.isDefault()) {
						if(!first)
							first = true;
						else
							gsp.setDefault(false);
					}
			}
		}
		return defCount>1; 
	}

	public boolean isDifferentPrice() {
		return isDifferentPrice;
	}

	public void setDifferentPrice(boolean isDifferentPrice) {
		this.isDifferentPrice = isDifferentPrice;
	}

	/**
	 * Returns the live list, so products added through it are not renumbered.
	 */
	public TList<TGastroSetProduct> getGastroSetProducts() {
		return gastroSetProducts;
	}

	public TProductItem getParentProduct() {
		return parentProduct;
	}

	/**
	 * Wraps the item in a new product with this element as parent, appends it, then renumbers so
	 * list ordinals equal positions 0 to n-1.
	 */
	public void addProduct(TProductItem productItem) {
		TGastroSetProduct gsp = new TGastroSetProduct(this, productItem);
		gastroSetProducts.add(gsp);
		refactorListOrdinals();
	}

	/**
	 * Remaining products are renumbered, for example deleting the first of three makes the others
	 * 0 and 1.
	 */
	public void removeProduct(TGastroSetProduct oldGastroSetProduct) {
		gastroSetProducts.delete(oldGastroSetProduct);
		refactorListOrdinals();
	}

	private void refactorListOrdinals() {
		for(int i=0; i<gastroSetProducts.getCount(); i++) {
			gastroSetProducts.get(i).setListOrdinal(i);
		}
	}
	
	/**
	 * super.clone gives a shallow copy, so the product list is replaced by clones whose parent is
	 * the copy; the parent product and number fields stay shared with the original.
	 */
	@Override
	public TGastroSetElement clone() {
		TGastroSetElement ret = null;
		try {
			ret = (TGastroSetElement) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		ret.gastroSetProducts = new TList<TGastroSetProduct>();
		for(TGastroSetProduct gsp:gastroSetProducts.getElements()) {
			ret.gastroSetProducts.add(gsp.clone(ret));
		}
		return ret;
	}
	

}
