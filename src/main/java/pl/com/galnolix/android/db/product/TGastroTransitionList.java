/*
 * Loads stored transitions and completes them so that every VAT rate in the rate list has at least
 * one gtGastro and one gtCathering transition, adding placeholders with product id 0 where none is
 * stored. Lookups filter by type, rate or product id. The two active sublists keep only
 * transitions with a product, highest VAT rate first; each is built on its first call and not
 * rebuilt if the list changes later.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.product.TGastroTransition.EGastroTransType;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TGastroTransitionList extends TList<TGastroTransition>{

	private List<TGastroTransition> gastroSubList = null;	
	private List<TGastroTransition> catherSubList  = null;
	
	public TGastroTransitionList(UdrClosableIterator fs, TVatRateList vatRateList) throws UdrException {
		// VAT rates without a stored transition get an empty one of each type
		ArrayList<TVatRate> gastroRestRate = new ArrayList<TVatRate>();
		ArrayList<TVatRate> catherRestRate = new ArrayList<TVatRate>();
		for(TVatRate vr:vatRateList.getElements()) {
			gastroRestRate.add(vr);
			catherRestRate.add(vr);
		}
		// A record with an unknown rate is logged and skipped; any other is kept and its rate
		// removed from the pending list of its type.
		while(fs.next()) {
			TGastroTransition gt = null;
			try {
				gt = new TGastroTransition(fs.getCurrentValue(), vatRateList);
				add(gt);
				switch(gt.getType()) {
				case gtGastro:
					gastroRestRate.remove(gt.getVatRate());
					break;
				case gtCathering:
					catherRestRate.remove(gt.getVatRate());
					break;
				}
			} catch (NoSuchElementException e) {
				TApp.getEventJournal().logEvent(Level.WARNING, "Nie ma stawki VAT zdefiniowanej w tablicy GastroTransition");
			}
		}
		// Whatever rates remain had no stored transition of that type and get a placeholder.
		for(TVatRate gr:gastroRestRate) {
			add(new TGastroTransition(EGastroTransType.gtGastro, gr, 0, ""));
		}
		for(TVatRate gr:catherRestRate) {
			add(new TGastroTransition(EGastroTransType.gtCathering, gr, 0, ""));
		}
	}

	
	/**
	 * Collects transitions of the given type and sorts them in reverse natural order, so the
	 * highest VAT rate comes first, for example 23, 8, 5.
	 */
	public List<TGastroTransition> getTransitionsSorted(EGastroTransType type) {
		ArrayList<TGastroTransition> list =new ArrayList<TGastroTransition>();
		for(TGastroTransition gt:getElements()) {
			if(gt.getType()==type)
				list.add(gt);
		}
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}

	/**
	 * Matches the rate through TVatRate.compareTo, so a different rate instance that compares
	 * equal also matches; returns null if none does.
	 */
	public TGastroTransition getTransitionByVatRate(EGastroTransType eGastroTransType, TVatRate vatRate) {
		for(TGastroTransition gt:getElements()) {
			if(gt.getType()==eGastroTransType && gt.getVatRate().compareTo(vatRate)==0)
				return gt;
		}
		return null;
	}


	public List<TGastroTransition> getSubListActiveGastro() {
		if(gastroSubList == null) {
			gastroSubList = new ArrayList<TGastroTransition>();
			for(TGastroTransition gt:getTransitionsSorted(EGastroTransType.gtGastro)) {
				if(gt.getProductId()!=0)
					gastroSubList.add(gt);
			}
		}
		return gastroSubList;
	}


	public List<TGastroTransition> getSubListActiveCather() {
		if(catherSubList == null) {
			catherSubList = new ArrayList<TGastroTransition>();
			for(TGastroTransition gt:getTransitionsSorted(EGastroTransType.gtCathering)) {
				if(gt.getProductId()!=0)
					catherSubList.add(gt);
			}
		}
		return catherSubList;
	}
	
	
	/**
	 * Returns matches of both types; passing 0 returns every placeholder.
	 */
	public List<TGastroTransition> getTransitionsByProdId(int productId) {
		ArrayList<TGastroTransition> ret = new ArrayList<TGastroTransition>();
		for(int i=0; i<getCount(); i++) {
			TGastroTransition gt = get(i);
			if(gt.getProductId()==productId)
				ret.add(gt);
		}
		return ret;
	}
}
