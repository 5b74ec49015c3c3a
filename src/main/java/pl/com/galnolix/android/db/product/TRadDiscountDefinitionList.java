package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Lista definicji rabatów.
 */
public class TRadDiscountDefinitionList extends TList<TRadDiscountDefinition>{
	
	/**
	 * Budowanie listy na podstawie UDR.
	 * @param aIter Iterator z listą.
	 * @throws UdrException
	 * @throws Exception
	 */
	public TRadDiscountDefinitionList(UdrClosableIterator aIter) throws UdrException, Exception{
		// Reads until the iterator is exhausted. A row that fails conversion throws and stops the
		// loop, and rows added before it stay in the list. The iterator is not closed here.
		while(aIter.next()){
			UdrStruct value = aIter.getCurrentValue();
			add(new TRadDiscountDefinition(value));
		}
	}
	
	

}
