/*
 * Printer settings that TDocDisplayPrintData reads for wrap widths, which description to print,
 * and how formula items and changed quantities are shown.
 */
package pl.com.galnolix.android.kitchenprinter;

public interface IPrinterFacet {

	public enum KitchenDescriptionType {NONE, DESCRIPTION_1, DESCRIPTION_2, DESCRIPTION_3, DESCRIPTION_4, DESCRIPTION_5}; 

	public int getMaxLineLength();
	public int getMultiLineLength();
	public boolean isMultiLine();
	public KitchenDescriptionType getDescriptionType();
	public boolean isPrintFormulaItems();
	public boolean isPrintOnlyChanged();
}
