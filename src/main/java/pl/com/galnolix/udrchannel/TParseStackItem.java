package pl.com.galnolix.udrchannel;

import java.math.BigDecimal;
import java.util.Date;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Obiekty tego typu przechowuja informacje o nazwie, typie oraz wartosci
 * elementow stosu parsowania.
 */
class TParseStackItem {
	/**
	 * Nazwa do przechowywanego w UdrStruct obiektu
	 */
	private String locName;
	/**
	 *  Typ przechowywanego obiektu dla UdrStruct
	 */
	private UdrStruct.FieldType locType;
	/**
	 *   Przechowywana wartosc zalezna od typu fieldType
	 */
	private Object locValue;
	
	/**
	 * Tworzenie obiektu dla typow prostych.
	 *
	 * @param fieldType       rodzaj danej
	 * @param value        wartosc danej
	 * @param fieldName    nazwa pola danej
	 * @param nullAttribute wartosc atrybutu sygnalizujacego wartosc null
	 * @throws EXmlConversionException
	 *             jezeli typ danej nie jest obslugiwany
	 */
	TParseStackItem(UdrStruct.FieldType fieldType, String value,
			String fieldName, String nullAttribute) throws EXmlConversionException {
		// Builds simple values from their text form. STRUCT and TABLE are rejected here.
		locName = fieldName;
		locType = fieldType;
		
		// A missing null attribute counts as "false". Only "true", in any letter case, marks the
		// value as null.
		if (nullAttribute == null) {
			nullAttribute = "false";
		}
		boolean isNull = (nullAttribute.compareToIgnoreCase("true") == 0);
		
		switch (locType) {
		case BIGDECIMAL:
			if (isNull) {
				locValue = null;
			} else {
				locValue = new BigDecimal(value);
			}
			break;
		case BOOLEAN:
			if (isNull) {
				locValue = null;
			} else {
				locValue = ((value.equalsIgnoreCase("true")) ? new Boolean(
						true) : new Boolean(false));
			}
			break;
		case DATE:
			if (isNull) {
				locValue = null;
			} else {
				// The text is a millisecond count and any fraction is dropped. For example,
				// "1500.7" gives the time 1500 ms after the epoch.
				locValue = new Date((new BigDecimal(value)).longValue());
			}
			break;
		case INTEGER:
			if (isNull) {
				locValue = null;
			} else {
				locValue = new Integer(value);
			}
			break;
		case STRING:
			if (isNull) {
				locValue = null;
			} else {
				locValue = new String(value);
			}
			break;
		case IDENTIFIER:
			// The identifier is kept as its raw text, and the null attribute is not applied to it.
			locValue = new String(value);
			break;
		default:
			throw new EXmlConversionException("Typ danych: "
					+ locType.toString()
					+ " nie jest obsługiwany przez ten konstruktor");
		}
	}

	/**
	 * Tworzenie obiektu stosu dla UDR Identifier.
	 * nie sluzy do tworzenia obiektow w postaci String
	 * @param fieldName    nazwa pola danej
	 * @param value        wartosc danej ktora utworzono
	 * @throws EXmlConversionException jezeli wystapil blad
	 */
	TParseStackItem(String fieldName, UdrIdentifier value) throws EXmlConversionException {
		locName = fieldName;
		locType = UdrStruct.FieldType.IDENTIFIER;	
		locValue = value;
	}
	

	/**
	 * Tworzenie obiektu stosu z wartoscia domyslna dla danego typu,
	 * w tym dla UdrStruct i UdrTable.
	 *
	 * @param fieldName    nazwa pola danej
	 * @param fieldType    rodzaj danej do przechowania
	 * @param tableType    rodzaj danej ktorej dotyczy tablica
	 * @throws EXmlConversionException jezeli typ danej nie jest obslugiwany
	 */
	TParseStackItem(String fieldName, UdrStruct.FieldType fieldType, UdrStruct.FieldType tableType) throws EXmlConversionException {
		locName = fieldName;
		locType = fieldType;

		// tableType is used only for TABLE. For DATE the default is the time at which this object
		// is created.
		switch (locType) {
		case BIGDECIMAL:
			locValue = BigDecimal.ZERO;
			break;
		case BOOLEAN:
			locValue = new Boolean(false);
			break;
		case DATE:
			locValue = new Date();
			break;
		case INTEGER:
			locValue = new Integer(0);
			break;
		case STRING:
			locValue = new String("");
			break;
		case STRUCT:
			locValue = new TBasicUdrStruct();
			break;
		case TABLE:
			locValue = new TBaseUdrTable(tableType);
			break;
		case IDENTIFIER:
			locValue = UdrFactory.createNullIdentifier();
			break;
		default:
			throw new EXmlConversionException("Typ danych: "
					+ locType.toString()
					+ " nie jest obsługiwany przez ten konstruktor");
		}
	}

	/**
	 * zwraca typ przechowywanego obiektu w UdrStruct
	 *
	 * @return the fieldType
	 */
	UdrStruct.FieldType getType() {
		return locType;
	}

	/**
	 *  zwraca obiekt przechowywany przez stos
	 *
	 * @return stored object
	 */
	Object getValue() {
		return locValue;
	}

	/**
	 * ustawia obiekt przechowywany przez stos
	 * @param object nowa przechowywana wartosc
	 */
	void setValue(Object object) {
		locValue = object;
	}

	/**
	 * zwraca nazwe pola przechowywanego w UdrStruct
	 *
	 * @return the element Name
	 */
	String getName() {
		return locName;
	}
}
