/*
 * Tracks one invoice line's original quantity, an edited quantity and selection state, with the
 * rule that a line related to another document is never selected.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.utilities.numbers.INumber;

public class TInvoiceItemEditor {
	private final INumber originalQuantity;
	private INumber editedQuantity;
	private boolean isRelatedOnOtherDoc;
	private boolean isSelected;
	
	
	public TInvoiceItemEditor(INumber originalQuantity, boolean isSelected) {
		super();
		this.originalQuantity = originalQuantity;
		// Starts null until setEditedQuantity is called.
		editedQuantity = null;
		isRelatedOnOtherDoc = false;
		this.isSelected = isSelected;
		correctSelected();
	}
	public void setEditedQuantity(INumber editedQuantity) {
		this.editedQuantity = editedQuantity;
	}
	public INumber getEditedQuantity() {
		return this.editedQuantity;
	}
	public INumber getOriginalQuantity() {
		return originalQuantity;
	}
	public boolean isRelatedOnOtherDoc() {
		return isRelatedOnOtherDoc;
	}
	/**
	 * Setting the relation clears the selection; clearing the relation later does not restore the
	 * selection.
	 */
	public void setRelatedonOtherDoc(boolean isRelatedOnOtherDoc) {
		this.isRelatedOnOtherDoc = isRelatedOnOtherDoc;
		correctSelected();
	}
	/**
	 * A request to select is undone at once while the line is related to another document.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;		
		correctSelected();
	}
	public boolean isSelected() {
		return isSelected;
	}
	// an item already related to another document cannot stay selected
	private void correctSelected() {
		if (isRelatedOnOtherDoc) {
			isSelected = false;			
		}		
	}
	
}
