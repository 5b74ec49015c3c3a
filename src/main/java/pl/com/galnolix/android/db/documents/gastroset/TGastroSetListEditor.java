/*
 * Edits a whole gastro set: one TGastroSetElementEditor per group of the TGastroSetList, each
 * holding product editors. A flat view list interleaves each group with its products so they can
 * be shown by index. Changes go into the products' edited state; editorAccept commits them down
 * the tree and then notifies the listener, and editorCancel reverts them. clone rebuilds the tree
 * and the view list so the copy can be edited apart from the original.
 */
package pl.com.galnolix.android.db.documents.gastroset;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabaseBuffer;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetList;
import pl.com.galnolix.android.db.product.TGastroSetProduct;
import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TGastroSetListEditor extends TList<TGastroSetElementEditor> implements Cloneable {
	
	private boolean isAccepted;
	private IGastroSetEditorAcceptListener acceptListener;
	/**
	 * Flat display order: e.g. group A with two products and group B with one give A, a1, a2, B,
	 * b1, so getViewElementCount returns 5.
	 */
	private final ArrayList<IGastroSetViewObject> viewObjects = new ArrayList<IGastroSetViewObject>();
	private TGastroSetList gastroSetList;
	
	
	/**
	 * Used only by clone, which sets gastroSetList.
	 */
	private TGastroSetListEditor() {
		super();
		
		isAccepted = false;
		acceptListener = null;
	}
	
	/**
	 * Builds the group editors in list order and fills viewObjects in the same pass, so each group
	 * is followed directly by its products.
	 */
	public TGastroSetListEditor(TGastroSetList gastroSetList, IGastroSetEditorAcceptListener acceptListener) {
		super();
		
		isAccepted = false;
		
		this.gastroSetList = gastroSetList;
		this.acceptListener = acceptListener;
		
		for(int i = 0, e = gastroSetList.getCount(); i < e; i++) {
			TGastroSetElementEditor gse = new TGastroSetElementEditor(gastroSetList.get(i), this);
			add(gse);
			viewObjects.add(gse);
			
			for(int j = 0, je = gse.getCount(); j < je; j++) {
				viewObjects.add(gse.get(j));
			}
		}
		
	}
	
	/**
	 * Every group must first pass its own check. After that the set is valid if any group is
	 * obligatory, since that group's check already demanded a selection. With no obligatory group,
	 * at least one product anywhere in the set must be selected. A set with no groups returns
	 * false.
	 */
	public boolean isValidForSave() {
		for (int i = 0, e = getCount(); i < e; i++) {
			// czy grupa jest poprawnie wypełniona
			if (!get(i).isValidForSave()) return false;
		}
		
		boolean withObligatory = false;
		
		for(int i = 0, e = getCount(); i < e; i++) {
			TGastroSetElementEditor ge = get(i); 
			TGastroSetElement gse = ge.getGastroSetElement();
			
			// czy jest grupa obligatoryjna
			if (gse.isObligatory()) {
				withObligatory = true;
				break;
			}
		}
		boolean withSelected = false;
		if (!withObligatory) {
			outerLoop:
			for(int i = 0, e = getCount(); i < e; i++) {
				TGastroSetElementEditor ge = get(i);
				TGastroSetElement gse = ge.getGastroSetElement();
				
				if (!gse.isObligatory()) {
					for (TGastroSetProductEditor gpe : getAllProducts()) {
						if (gpe.isSelected()) {
							withSelected = true;
							break outerLoop;
						}
					}
				}
			}
		}
		
		return withObligatory || withSelected;
	}
	
	/**
	 * Czy zestaw można sprzedać bez okna edycji: wszystkie grupy są obligatoryjne,
	 * a wszystkie produkty są oznaczone jako domyślne.
	 */
	public boolean isValidForQuickSale() {

		// A set with no groups passes. Otherwise the first optional group or non-default product
		// ends the check with false.
		for(int i = 0, e = getCount(); i < e; i++) {
			TGastroSetElementEditor ge = get(i); 
			TGastroSetElement gse = ge.getGastroSetElement();
			
			if (!gse.isObligatory()) {
				return false;
			}
			
			for(TGastroSetProduct gsp : gse.getGastroSetProducts().getElements()) {
				if (!gsp.isDefault()) return false;
			}
		}
		
		return true;
	}
	
	public void editorCancel() {
		isAccepted = false;
		
		int count = getCount();
		for(int i = 0; i < count; i++) {
			get(i).editorCancel();
		}
		
	}
	
	/**
	 * Children are committed before the listener runs, so the listener reads accepted values
	 * through getValue and isSelected.
	 */
	public void editorAccept() {
		isAccepted = true;
		
		int count = getCount();
		for(int i = 0; i < count; i++) {
			get(i).editorAccept();
		}
		
		if (acceptListener != null) {
			acceptListener.onGastroSetEditorAccepted(this);
		}
		
	}
	
	public boolean isAccepted() {
		return isAccepted;
	}
	
	/**
	 * With a fixed price, the set costs the parent product's price1, reached through the first
	 * group, so at least one group must exist. Otherwise the set costs the sum of the group
	 * values, e.g. 2 × 3.50 plus 1 × 4.00 gives 11.00.
	 */
	public INumber getValue() {
		if (gastroSetList.isStalaCena()) {
			// cena stała wg produktu nadrzędnego zestawu
			TGastroSetElement gse = gastroSetList.getElements().get(0);
			return TNumbersFactory.createNumber(gse.getParentProduct().getPrice1());
		} else {
		
			INumber r = TNumbersFactory.ZERO;
			
			int count = getCount();
			for(int i = 0; i < count; i++) {
				TGastroSetElementEditor gse = get(i);
				r = r.add(gse.getValue());
			}
			return r;
		}
	}
	
	public int getViewElementCount() {
		return viewObjects.size();
	}
	
	public IGastroSetViewObject getViewElement(int i) {
		return viewObjects.get(i);
	}
	
	public TGastroSetList getGastroSetList() {
		return gastroSetList;
	}


	// pomocnicze

	// produkty gastronomiczne wybrane do sprzedaży
	public List<TGastroSetProductEditor> getSelectedProducts() {
		List<TGastroSetProductEditor> r = new ArrayList<TGastroSetProductEditor>();
	
		for (TGastroSetProductEditor ge : getAllProducts()) {
			if (ge.isSelected()) {
				r.add(ge);
			}
		}
		
		return r;
	}



	// lista wszystkich produktów zestawu
	public List<TGastroSetProductEditor> getAllProducts() {
		List<TGastroSetProductEditor> r = new ArrayList<TGastroSetProductEditor>();

		for(int i = 0, e = getCount(); i < e; i++) {
			TGastroSetElementEditor gse = get(i);

			for(int j = 0, je = gse.getCount(); j < je; j++) {
				r.add(gse.get(j));
			}
		}
		return r;
	}

	// ustawia zaznaczenie gastro set produktu, na element z receiptItem
	public boolean selectByReceiptItem(TBillerReceiptItem receiptItem) {
		for(TGastroSetProductEditor gpe : getAllProducts()) {
			// Only the first still-unselected product with the same product id is claimed. Two
			// receipt items for one product therefore fill two matching slots in order, and the
			// method returns false when no slot is left.
			if (gpe.getGastroSetProduct().getProductId() == receiptItem.getProductItem().getProductId().intValue()) {
				if (!gpe.isSelected()) {
					// setSelected runs first because it resets the quantity to the default and
					// clears siblings in a single-choice group; the receipt's quantity and price
					// are applied after it.
					gpe.setSelected(true);
					gpe.setQuantity(receiptItem.getQuantity());
					gpe.setPrice(receiptItem.getPrice());
					gpe.setReceiptItemId(receiptItem.getReceiptItemId());
					gpe.setUUID(receiptItem.getUUID());
					gpe.setItemOrderForKitchen(receiptItem.getItemOrderForKitchen());
					
					// utrwalenie wartości jako zaakceptowanych
					gpe.editorAccept();
					// Accept followed by cancel leaves the accepted and edited values equal and
					// isAccepted false. Later edits start from the receipt values, and a cancel
					// returns to them.
					gpe.editorCancel();
					
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Each product goes back to its catalog price and quantity. It stays selected only if
	 * useDefault is true and it is a default product.
	 */
	public void reset(boolean useDefault) {
		for(TGastroSetProductEditor gpe : getAllProducts()) {
			gpe.reset(useDefault);
		}
		this.isAccepted = false;
	}
	
	public void updateProductItemInfo(IDatabaseBuffer dbb) throws EDatabaseException {
		gastroSetList.updateProductItemInfo(dbb);
	}
	
	public void setAcceptListener(IGastroSetEditorAcceptListener acceptListener) {
		this.acceptListener = acceptListener;
	}
	
	/**
	 * The copy shares the set list and the listener but gets cloned group editors re-pointed at
	 * itself. viewObjects is rebuilt from those clones, so view indices reach the copy's editors
	 * rather than the original's.
	 */
	public TGastroSetListEditor clone() throws CloneNotSupportedException {
		TGastroSetListEditor sv = new TGastroSetListEditor();
		sv.isAccepted = this.isAccepted;
		sv.gastroSetList = this.gastroSetList;
		sv.acceptListener = this.acceptListener;
		
		sv.clear();
		sv.viewObjects.clear();
		for(int i = 0, e = getCount(); i < e; i++) {
			TGastroSetElementEditor tgse = get(i).clone();
			tgse.setParentEditor(sv);
			sv.add(tgse);
			
			sv.viewObjects.add(tgse);
			
			for(int j = 0, je = tgse.getCount(); j < je; j++) {
				sv.viewObjects.add(tgse.get(j));
			}
		}
		
		return sv;
	}
}
