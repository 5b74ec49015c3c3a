package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Lista podsumowań sprzedaży.
 */
public class TSaleTotalizerList extends TList<TSaleTotalizer>{
	
	/**
	 * Tworzenie listy z iteratora UDR.
	 * @param aIter Iterator UDR.
	 * @throws UdrException
	 */
	public TSaleTotalizerList(UdrClosableIterator aIter) throws UdrException{
		// Adds one totalizer per row. A row without a required field ends construction with
		// UdrException.
		while(aIter.next()){
			UdrStruct value = aIter.getCurrentValue();
			add(new TSaleTotalizer(value));
		}
	}

}
