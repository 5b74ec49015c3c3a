/*
 * Plain header data for an order, with creation and realization date-times made at construction,
 * shop number 1 and empty text elsewhere.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TDocHeaderOrder {
	
	public String docNo = "";
	public IDateTime dateCreation = TDateTimeFactory.createDateTime(); 
	public IDateTime dateRealization = TDateTimeFactory.createDateTime();
	public int shopNo = 1;
	public String description = "";
}
