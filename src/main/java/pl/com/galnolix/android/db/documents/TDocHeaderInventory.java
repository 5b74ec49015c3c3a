/*
 * Plain header data for an inventory document, defaulting to empty text and a date-time created
 * when the object is built.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TDocHeaderInventory {

	public String docNo = "";
	public IDateTime dateCreation = TDateTimeFactory.createDateTime(); 
	public String description = "";
	public String responsiblePerson = "";
}
