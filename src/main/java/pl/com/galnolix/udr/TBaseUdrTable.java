package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Podstawowa klasa tablicy w UDR
 */
public class TBaseUdrTable implements UdrTable {

	private UdrStruct.FieldType locElementType = null;
	private ArrayList<Object> locData = null;
	
	/**
	 * Konstruktor
	 * @param _locElementType Typ elementu (FieldType)
	 */
	public TBaseUdrTable(UdrStruct.FieldType _locElementType) {
		super();
		locElementType = _locElementType;
		locData = new ArrayList<Object>();
	}
	
	/**
	 * Konstruktor
	 * @param _locElementType Typ elementu (FieldType)
	 * @param _elementTab Tablica elementów tablicy
	 */
	public TBaseUdrTable(UdrStruct.FieldType _locElementType, Object[] _elementTab) {
		// Elements given here are added without typeControl, so this constructor does not check
		// them against the declared type and may store nulls.
		super();
		locElementType = _locElementType;
		locData =  new ArrayList<Object>();
		for(int i = 0; i < _elementTab.length; i++)
			locData.add(_elementTab[i]);
	}

	/**
	 * Pobiera typ elementu
	 * @return Typ elementu
	 */
	public UdrStruct.FieldType getTableType() {
		return locElementType;
	}

	/**
	 * Pobiera element o podanym indeksie
	 * @param i Indeks elementu
	 * @return Element o podanym indeksie
	 */
	public Object getValue(int i) throws IndexOutOfBoundsException {
		// Both bounds are checked here, so any index outside 0..count-1 throws a plain
		// IndexOutOfBoundsException.
		if(i < 0 || i >= locData.size())
			throw new IndexOutOfBoundsException();
		return locData.get(i);
	}

	/**
	 * Zwraca ilość elementów w tablicy
	 * @return ilość elementów w tablicy
	 */
	public int getCount() {
		return locData.size();
	}
	
	/**
	 * Dodaje wiersz do tablicy
	 * @param _newElement Nowy wiersz do dodania
	 */
	public void addElement(Object _newElement) throws UdrException {
		typeControl(_newElement);
		locData.add(_newElement);
	}

	/**
	 * Ustawia element o danym indeksie
	 * @param i Indeks elementu
	 * @param _element Element tablicy
	 */
	public void setElement(int i, Object _element) throws UdrException {
		typeControl(_element);
		// The type is checked before the index, so a wrong type gives UdrException even for a bad
		// index. Only an existing index can be replaced.
		locData.set(i, _element);
	}
	
	/**
	 * Checks an element against the declared type. Null never passes instanceof, so a null element
	 * is always rejected with UdrException.
	 */
	private void typeControl(Object _el) throws UdrException {
		switch(locElementType) {
		case STRING:
			if(!(_el instanceof String))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: String");
			break;
		case BIGDECIMAL:
			if(!(_el instanceof BigDecimal))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: BigDecimal");
			break;
		case BOOLEAN:
			if(!(_el instanceof Boolean))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Boolean");
			break;
		case DATE:
			if(!(_el instanceof Date))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Date");
			break;
		case INTEGER:
			if(!(_el instanceof Integer))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Integer");
			break;
		case IDENTIFIER:
			if(!(_el instanceof UdrIdentifier))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrIdentifier");
			break;
		case STRUCT:
			if(!(_el instanceof UdrStruct))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrStruct");
			break;
		case TABLE:
			if(!(_el instanceof UdrTable))
				throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrTable");
			break;
		}
	}
}
