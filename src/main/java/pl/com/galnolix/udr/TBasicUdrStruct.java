package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Podstawowa klasa struktur UDR
 */
public class TBasicUdrStruct implements UdrStruct {

	private class TLocUdrField {
		
		/**
		 * One field: its declared type, its value (which may be null) and the name as given when
		 * it was added.
		 */
		FieldType type;
		Object value;
		String name;
	};
	
	/**
	 * Keys are the upper-cased field names, so lookups ignore case. Adding a name that differs
	 * only in case replaces the earlier field, and the new spelling is kept.
	 */
	private ConcurrentHashMap<String, TLocUdrField> fldMap = new ConcurrentHashMap<String, TLocUdrField>();
	
	/**
	 * Konstruktor
	 */
	public TBasicUdrStruct() {
		super();
	}

	/**
	 * Dodaje wartość
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 * @param _type Typ pola
	 */
	public void addObjectValue(String _name, Object _value, UdrStruct.FieldType _type) {
		// The value is stored under the given type without checking that they match. A mismatch
		// shows up only when a typed getter casts it.
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = _type;
		locFld.value = _value;
		// The name is kept as given for asIterator. Only the upper-cased form is used as the map
		// key.
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}

	/**
	 * Dodanie wartości BigDecimal
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addBigDecimalValue(String _name, BigDecimal _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.BIGDECIMAL;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	
	
	/**
	 * Dispatches on the declared type. A value whose class does not fit that type fails the cast
	 * here with ClassCastException. A null value passes through.
	 */
	public void addUdrField(UdrStructField _fld) {
		switch(_fld.getType()) {
		case BIGDECIMAL:
			addBigDecimalValue(_fld.getName(), (BigDecimal)_fld.getValue());
			break;
		case BOOLEAN:
			addBooleanValue(_fld.getName(), (Boolean)_fld.getValue());
			break;
		case DATE:
			addDateValue(_fld.getName(), (Date)_fld.getValue());
			break;
		case IDENTIFIER:
			addIdentifierValue(_fld.getName(), (UdrIdentifier)_fld.getValue());
			break;
		case INTEGER:
			addIntegerValue(_fld.getName(), (Integer)_fld.getValue());
			break;
		case STRING:
			addStringValue(_fld.getName(), (String)_fld.getValue());
			break;
		case STRUCT:
			addStructValue(_fld.getName(), (UdrStruct)_fld.getValue());
			break;
		case TABLE:
			addTableValue(_fld.getName(), (UdrTable)_fld.getValue());
			break;
		}
	}

	
	/**
	 * Removing a name that is not present does nothing.
	 */
	public void removeField(String _name) {
		fldMap.remove(_name.toUpperCase());
	}

	/**
	 * Dodanie wartości boolean
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addBooleanValue(String _name, Boolean _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.BOOLEAN;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}
	
	/**
	 * Dodanie wartości int
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addIntegerValue(String _name, Integer _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.INTEGER;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}

	/**
	 * Dodanie wartości daty
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addDateValue(String _name, Date _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.DATE;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	

	/**
	 * Dodanie wartości identyfikatora
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addIdentifierValue(String _name, UdrIdentifier _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.IDENTIFIER;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	

	/**
	 * Dodanie wartości ciągu znaków
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addStringValue(String _name, String _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.STRING;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	

	/**
	 * Dodanie wartości struktura UDR
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addStructValue(String _name, UdrStruct _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.STRUCT;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	

	/**
	 * Dodanie wartości tabela UDR
	 * @param _name Nazwa pola
	 * @param _value Wartość pola
	 */
	public void addTableValue(String _name, UdrTable _value) {
		TLocUdrField locFld = new TLocUdrField();
		locFld.type = UdrStruct.FieldType.TABLE;
		locFld.value = _value;
		locFld.name = new String(_name);
		fldMap.put(_name.toUpperCase(), locFld);
	}	


	/**
	 * Pobiera wartość pola
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public Object getFieldObjectValue(String _fieldName) throws UdrException {
		// Only a missing name throws. A field stored with a null value returns null.
		TLocUdrField locFld = fldMap.get(_fieldName.toUpperCase());
		if(locFld == null)
			throw new UdrException("Brak pola: " + _fieldName);
		return locFld.value;
	}

	/**
	 * Pobiera wartość pola typu BigDecimal
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public BigDecimal getFieldBigDecimalValue(String _fieldName) throws UdrException {
		try {
			// The ClassCastException from a wrong stored type is rethrown as UdrException. A null
			// name also fails inside the try and is reported the same way.
			return (BigDecimal)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu boolean
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public Boolean getFieldBooleanValue(String _fieldName) throws UdrException {
		try {
			return (Boolean)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu data
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public Date getFieldDateValue(String _fieldName) throws UdrException {
		try {
			return (Date)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu identyfikator
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */	
	public UdrIdentifier getFieldIdentifierValue(String _fieldName) throws UdrException {
		try {
			return (UdrIdentifier)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu int
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public Integer getFieldIntegerValue(String _fieldName) throws UdrException {
		try {
			Object locObj = getFieldObjectValue(_fieldName);
			if(locObj == null)
				return null;
			// A BigDecimal is accepted too and narrowed with intValue(). This drops the fraction
			// and keeps only the low 32 bits, so 12.7 gives 12.
			if(locObj instanceof BigDecimal)
				return ((BigDecimal)locObj).intValue();
			return (Integer)locObj;
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu ciąg znakowy
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public String getFieldStringValue(String _fieldName) throws UdrException {
		try {
			return (String)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu UdrStruct
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public UdrStruct getFieldStructValue(String _fieldName) throws UdrException {
		try {
			return (UdrStruct)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera wartość pola typu UdrTable
	 * @param _fieldName nazwa pola
	 * @return Wartość pola
	 */
	public UdrTable getFieldTableValue(String _fieldName) throws UdrException {
		try {
			return (UdrTable)getFieldObjectValue(_fieldName);
		} catch(RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + _fieldName + ", nieprawidłowy typ", e);
		}
	}

	/**
	 * Pobiera typ pola
	 * @param _fieldName Nazwa pola
	 * @return Typ pola
	 */
	public FieldType getFieldType(String _fieldName) throws UdrException {
		TLocUdrField locFld = fldMap.get(_fieldName.toUpperCase());
		if(locFld == null)
			throw new UdrException("Brak pola: " + _fieldName);
		return locFld.type;
	}

	@Override
	public boolean hasField(String _name) {
		return fldMap.containsKey(_name.toUpperCase());
	}	
	
	@Override
	public Iterator<UdrStructField> asIterator() {
		// The map's values iterator is weakly consistent. It never throws
		// ConcurrentModificationException, and fields added or removed during iteration may or may
		// not appear.
		Iterator<UdrStructField> locRes = new Iterator<UdrStruct.UdrStructField>() {
			
			Iterator<TLocUdrField> locIter = fldMap.values().iterator();

			@Override
			public boolean hasNext() {
				return locIter.hasNext();
			}

			@Override
			public UdrStructField next() {
				final TLocUdrField item = locIter.next(); 
				return new UdrStructField() {
					
					// The value, type and name are captured when next() runs, so replacing the
					// field afterwards does not change the returned object.
					Object val = item.value;
					FieldType type = item.type;
					String name = item.name;

					@Override
					public Object getValue() {
						return val;
					}

					@Override
					public FieldType getType() {
						return type;
					}

					@Override
					public String getName() {
						return name;
					}
				};
			}

			@Override
			public void remove() {
				// Fields cannot be removed through the iterator; use removeField instead.
				throw new UnsupportedOperationException("Operacja usuwania nie jest obsługiwana");									
			}
		};
		return locRes;
	}

}
