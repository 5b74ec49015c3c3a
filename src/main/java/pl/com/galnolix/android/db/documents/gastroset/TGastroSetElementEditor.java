/*
 * Edits one group of a gastro set. It holds one TGastroSetProductEditor per product of the group,
 * in the group's order, plus a link to the owning list editor. Validation, the total value and
 * accept or cancel are all computed over those child editors.
 */
package pl.com.galnolix.android.db.documents.gastroset;

import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetProduct;
import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TGastroSetElementEditor extends TList<TGastroSetProductEditor> implements IGastroSetViewObject, Cloneable {

	private TGastroSetElement gsElement;
	private TGastroSetListEditor parentEditor;
	
	/**
	 * Used only by clone, which fills the fields itself.
	 */
	private TGastroSetElementEditor() {
		
	}
	
	TGastroSetElementEditor(TGastroSetElement gsElement, TGastroSetListEditor parentEditor) {
		this.gsElement = gsElement;
		this.parentEditor = parentEditor;
		
		TList<TGastroSetProduct> gsProductList = gsElement.getGastroSetProducts();
		for(int i = 0, e = gsProductList.getCount(); i < e; i++) {
			add(new TGastroSetProductEditor(gsProductList.get(i), this));
		}

	}
	
	/**
	 * The group is invalid when it is obligatory with nothing selected, or single-choice with more
	 * than one selection. It is also invalid when any selected product's value rounds to 0.00,
	 * e.g. quantity 1 at price 0.004.
	 */
	public boolean isValidForSave() {
		int selectedCount = getSelectedCount();
		
		if(gsElement.isObligatory()) {
			if (selectedCount == 0) return false;
		}
		
		if (!gsElement.isMultiSelected()) {
			if (selectedCount > 1) return false;
		}
		
		for(TGastroSetProductEditor gsProductEditor : getElements()) {
			if (gsProductEditor.isSelected()) {
				if (gsProductEditor.getValue().round(2).isZero()) return false; // wartość zerowa
			}
			
		}

		return true;
	}

	public int getSelectedCount() {
		int c = 0;
		int count = getCount();
		for(int i = 0; i < count; i++) {
			if (get(i).isSelected()) c ++;
		}
		return c;
	}

	/**
	 * Each product restores its edited values from its accepted ones; editorAccept below does the
	 * reverse copy.
	 */
	void editorCancel() {
		int count = getCount();

		for(int i = 0; i < count; i++) {
			get(i).editorCancel();
		}
	}

	void editorAccept() {
		int count = getCount();

		for(int i = 0; i < count; i++) {
			get(i).editorAccept();
		}
	}
	
	public TGastroSetElement getGastroSetElement() {
		return gsElement;
	}
	
	void setParentEditor(TGastroSetListEditor parentEditor) {
		this.parentEditor = parentEditor;
	}
	
	public TGastroSetListEditor getParentEditor() {
		return parentEditor;
	}

	/**
	 * Sums the children's values; unselected products add zero, so a group with nothing selected
	 * totals zero.
	 */
	public INumber getValue() {
		INumber r = TNumbersFactory.ZERO;
		
		int count = getCount();
		for(int i = 0; i < count; i++) {
			r = r.add(get(i).getValue());
		}
		return r;
	}

	public String toString() {
		return gsElement.getName();
	}
	
	
	/**
	 * Deep copy. Each product editor is cloned and re-pointed at the copy, so single-choice
	 * deselection in setSelected acts on the copy's siblings, not the original's. The group and
	 * the parent list editor stay shared; TGastroSetListEditor.clone re-points the latter.
	 */
	public TGastroSetElementEditor clone() throws CloneNotSupportedException {
		TGastroSetElementEditor sv = new TGastroSetElementEditor();
		sv.gsElement = this.gsElement;
		sv.parentEditor = this.parentEditor;
		
		sv.clear();
		for(int i = 0, e = getCount(); i < e; i++) {
			TGastroSetProductEditor gspe = get(i).clone();
			gspe.setParentEditor(sv);
			sv.add(gspe);
		}
		return sv;
	}
}
