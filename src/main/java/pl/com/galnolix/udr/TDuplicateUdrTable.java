/*
 * Builds a deep copy of another UdrTable with the same element type, copying each element
 * according to that type and appending it through addElement, which checks the type again.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Klasa używana wewnętrznie do duplikowania tablic
 */ 
class TDuplicateUdrTable extends TBaseUdrTable {

	/**
	 * Konstruktor
	 * @param _table Tablica do zduplikowania
	 */
	TDuplicateUdrTable(UdrTable _table) throws UdrException {
		super(_table.getTableType());
		for(int i = 0; i < _table.getCount(); i++) {
			Object locValue = null;
			switch(_table.getTableType()) {
			case BIGDECIMAL:
				if(_table.getValue(i) != null) {
					BigDecimal locVal = (BigDecimal)_table.getValue(i);
					// Rebuilds the value from its unscaled value and scale, so 12.50 (1250, scale
					// 2) stays 12.50 instead of losing its scale.
					locValue = new BigDecimal(locVal.unscaledValue(), locVal.scale());
				}
				break;
			case STRING:
				if(_table.getValue(i) != null)
					locValue = new String((String)_table.getValue(i));
				break;
			case BOOLEAN:
				if(_table.getValue(i) != null)
					locValue = new Boolean(((Boolean)_table.getValue(i)).booleanValue());
				break;
			case DATE:
				if(_table.getValue(i) != null) {
					Date locVal = (Date)_table.getValue(i);
					locValue = new Date(locVal.getTime());
				}
				break;
			case INTEGER:
				if(_table.getValue(i) != null)
					locValue = new Integer(((Integer)_table.getValue(i)).intValue());
				break;
			case IDENTIFIER:
				locValue = ((UdrIdentifier)_table.getValue(i)).duplicateUdr();
				break;
			case STRUCT:
				locValue = UdrFactory.duplicateUdrStruct((UdrStruct)_table.getValue(i));
				break;
			case TABLE:
				// Nested tables recurse, so every level of nesting is copied in full.
				locValue = new TDuplicateUdrTable((UdrTable)_table.getValue(i));
				break;
			default:
				// Any element type not matched above ends the copy with UdrException.
				throw new UdrException("Nierozpoznany typ pola");
			}
			addElement(locValue);				
		}
	}

}
