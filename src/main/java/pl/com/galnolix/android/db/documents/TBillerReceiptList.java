/*
 * A list of receipts with lookups that scan from index 0 and return the first receipt whose
 * receipt id or external id matches, or null when none does.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.android.db.product.TList;

/**
 * Lista paragonów z wyszukiwaniem po identyfikatorze
 */
public class TBillerReceiptList extends TList<TBillerReceipt> {
	public TBillerReceipt findByReceiptId(int receiptId) {
		for(int i = 0; i < this.getCount(); i++) {
			TBillerReceipt receipt = this.get(i);
			if(receipt.getReceiptId() == receiptId)
				return receipt;
		}
		return null;
	}

	public TBillerReceipt findByExternalId(int externalId) {
		for(int i = 0; i < this.getCount(); i++) {
			TBillerReceipt receipt = this.get(i);
			if(receipt.getExternalId() == externalId)
				return receipt;
		}
		return null;
	}

}
