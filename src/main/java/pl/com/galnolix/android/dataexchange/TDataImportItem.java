/*
 * Carries one import entry: a type, plus either a UdrStruct payload or another object. It also
 * holds a command kind and a flag saying whether document updates are allowed. The flag defaults
 * to true and can be changed only from inside the package.
 */
package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.udr.UdrStruct;

public class TDataImportItem implements IPosDataImportItem {

	private IPosDataImportItem.EItemType typ;
	private UdrStruct dane;
	private Object object;

	private ECommandType comTyp;
	private boolean locIsDocumentUpdateAllowed = true;

	public TDataImportItem(IPosDataImportItem.EItemType typ, UdrStruct dane) {
		this.typ = typ;
		this.dane = dane;
		// This constructor always marks the item as an UPDATE command.
		comTyp = IPosDataImportItem.ECommandType.UPDATE;
	}

	public TDataImportItem(IPosDataImportItem.EItemType typ, Object object, IPosDataImportItem.ECommandType comTyp) {
		this.typ = typ;
		// A UdrStruct argument goes to the data field and anything else to the object field, so at
		// most one of getItemData and getItemObject returns non-null. A null argument leaves both
		// null.
		if (object instanceof UdrStruct) {
			dane = (UdrStruct)object;
		} else {
			this.object = object;
		}
		this.comTyp = comTyp;
	}

	@Override
	public UdrStruct getItemData() {
		return dane;
	}

	@Override
	public Object getItemObject() {
		return object;
	}

	@Override
	public IPosDataImportItem.EItemType getItemType() {
		return typ;
	}

	@Override
	public IPosDataImportItem.ECommandType getItemCommand() {
		return comTyp;
	}

	@Override
	public void notifyItemResult(boolean sucessfull, String message) {

	}

	void setDocumentUpdateAllowed(boolean locIsDocumentUpdateAllowed) {
		this.locIsDocumentUpdateAllowed = locIsDocumentUpdateAllowed;
	}

	@Override
	public boolean isDocumentUpdateAllowed() {
		return locIsDocumentUpdateAllowed;
	}

}
