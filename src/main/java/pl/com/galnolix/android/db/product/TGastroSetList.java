/*
 * Ordered list of set elements for one product, carrying two flags, isReceptura and isStalaCena,
 * which this class only stores and copies. It is filled from an element array or from a UDR
 * iterator, each record becoming an element of the given parent product. Product items of the
 * child entries are attached afterwards through updateProductItemInfo, and the add and remove
 * helpers keep element ordinals equal to positions.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabaseBuffer;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class TGastroSetList extends TList<TGastroSetElement> {

	private boolean isReceptura = false;
	private boolean isStalaCena = false;

	
	public TGastroSetList(ArrayList<TGastroSetElement> a) throws UdrException  {
		for(TGastroSetElement e:a) {
			add(e);
		}
	}

	/**
	 * Reads the iterator to its end and does not close it.
	 */
	public TGastroSetList(UdrClosableIterator fs, TProductItem parentProduct) throws UdrException {
		while(fs.next()) {
			UdrStruct fst = fs.getCurrentValue();
			TGastroSetElement e = new TGastroSetElement(fst, parentProduct);
			add(e);
		}
	}

	/**
	 * Attaches missing product items by looking up each entry's stored product id in the buffer;
	 * entries that already have an item are skipped.
	 */
	public void updateProductItemInfo(IDatabaseBuffer d) throws EDatabaseException {
		for(int i=0; i<getCount(); i++) {
			TGastroSetElement tgse = get(i);
			for(int j=0; j<tgse.getGastroSetProducts().getCount(); j++) {
				TGastroSetProduct gsp = tgse.getGastroSetProducts().get(j);
				if(gsp.getProductItem()==null) {
					gsp.setProductItem(d.getProductItem(gsp.getProductId()));
				}
			}
			
		}
	}

	public boolean isReceptura() {
		return isReceptura;
	}

	public void setReceptura(boolean isReceptura) {
		this.isReceptura = isReceptura;
	}

	public boolean isStalaCena() {
		return isStalaCena;
	}

	public void setStalaCena(boolean isStalaCena) {
		this.isStalaCena = isStalaCena;
	}

	public void addElementAndRefactorOrdinals(TGastroSetElement gastroSetElement) {
		super.add(gastroSetElement);
		refactorListOrdinals();
	}

	public void removeElementAndRefactorOrdinals(TGastroSetElement gastroSetElement) {
		super.delete(gastroSetElement);
		refactorListOrdinals();
	}
	
	
	private void refactorListOrdinals() {
		for(int i=0; i<getCount(); i++) {
			get(i).setOrdinal(i);
		}
	}
	
	/**
	 * Package-private; clone uses it to start from an empty list.
	 */
	TGastroSetList() { super(); }
	
	/**
	 * Deep copy: both flags are copied and each element is cloned, which also clones its products.
	 */
	@Override
	public TGastroSetList clone() {
		TGastroSetList p = new TGastroSetList();
		p.isReceptura = isReceptura;
		p.isStalaCena = isStalaCena;
		for(TGastroSetElement e:getElements()) {
			p.add(e.clone());
		}
		return p;
	}
	
}
