/*
 * Rebuilds a UdrStruct from a Packet XML document as a SAX handler, and writes a UdrStruct back
 * out in the same Packet/Item layout through XmlWriter. On import, startElement stores the
 * Packet's Description and Id attributes and pushes one UdrField per Item. endElement pops each
 * finished field and attaches it to the struct or table beneath it, so the stack always mirrors
 * the current nesting. The outermost Item is never popped, and getStruct, getDescription and getId
 * refuse to answer until isComplete sees both the opening and the closing Packet tag. Export
 * recurses through writeValue, writeStruct and writeTable, and IDENTIFIER values on either path
 * need the IdentifierCodec.
 */
package pl.com.galnolix.channel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.galnolix.decimal.DecimalFactory;
import pl.com.galnolix.udr.ArrayTable;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;

class PacketImportHandler extends DefaultHandler {

	/**
	 * Stays empty until the constructor calls initInvalidChars; stripInvalidChars scans against
	 * it.
	 */
	private char[] invalidChars = new char[0];
	/**
	 * Set when the Packet start tag is seen; isComplete also needs finished.
	 */
	private boolean started = false;
	private boolean finished = false;
	/**
	 * Open Items, innermost on top; the bottom entry holds the imported root once parsing ends.
	 */
	private Stack<UdrField> stack;
	
	
	private String description = "";
	private String id = "";
    private String tagPacket = "Packet", tagType = "Type", tagTableType = "TableType", tagName = "Name", tagValue = "Value", tagIsNull = "IsNull", tagItem = "Item",
 			tagDescription = "Description", tagId = "Id";

	/**
	 * May be null; IDENTIFIER items then fail in both directions.
	 */
	private IdentifierCodec converter = null;

	public PacketImportHandler(IdentifierCodec converter) {
		stack = new Stack<>();
		this.converter = converter;
		initInvalidChars();
	}

	// Replaces control characters that are not allowed in XML with spaces.
	private String stripInvalidChars(String value) {
		String result = new String(value);

		// Holds one flag per table entry, so the second pass calls replace once per distinct
		// listed character however often it occurs. For example, a value with three copies of one
		// listed character gets a single replace covering all three.
		int[] hasInvalidChars = new int[invalidChars.length];
		Arrays.fill(hasInvalidChars, 0);
		boolean substitution = false;
		for (int i = 0; i < value.length(); i++) {
			char s = value.charAt(i);
			for (int k = 0; k < invalidChars.length; k++) {
				if (s == invalidChars[k]) {
					hasInvalidChars[k] = 1;
					substitution = true;
				}
			}
		}

		// With no listed character found, the untouched copy is returned.
		if (substitution) {
			for (int m = 0; m < hasInvalidChars.length; m++) {
				if (hasInvalidChars[m] == 1) {
					result = result.replace(invalidChars[m], (char) 32);
				}
			}
		}
		return result;
	}

	/**
	 * Routes the value to the setter matching the declared type; a value whose class does not
	 * match throws ClassCastException. A type not listed in the switch sets nothing, and the same
	 * struct is returned for chaining.
	 */
	private MapStruct setTypedValue(MapStruct struct, String fieldName, Object fieldValue, FieldType type) {

		switch (type) {
		case BIGDECIMAL:
			struct.setBigDecimal(fieldName, (BigDecimal) fieldValue);
			break;

		case BOOLEAN:
			struct.setBoolean(fieldName, (Boolean) fieldValue);
			break;

		case DATE:
			struct.setDate(fieldName, (Date) fieldValue);
			break;

		case INTEGER:
			struct.setInteger(fieldName, (Integer) fieldValue);
			break;

		case STRING:
			struct.setString(fieldName, (String) fieldValue);
			break;

		case TABLE:
			struct.setTable(fieldName, (UdrTable) fieldValue);
			break;

		case STRUCT:
			struct.setStruct(fieldName, (UdrStruct) fieldValue);
			break;
		case IDENTIFIER:
			struct.setIdentifier(fieldName, (UdrIdentifier) fieldValue);
			break;
		}
		return struct;
	}

	/**
	 * Emits one Item element carrying Type and Name. Scalars add Value and IsNull, where null
	 * gives an empty Value and IsNull "true". TABLE and STRUCT instead nest their children before
	 * the Item is closed.
	 */
	private void writeValue(XmlWriter writer, String name, FieldType type,
			Object value) throws SAXException, UdrException, XmlException {
		final String oneCData = "CDATA";
		AttributesImpl attributes = new AttributesImpl();
		attributes.clear();
		attributes.addAttribute("", "", tagType, oneCData, type.toString());
		attributes.addAttribute("", "", tagName, oneCData, name);
		String tag_value, tag_isnull;
		String tag_true = "true", tag_false = "false";
		try {
			switch (type) {
			case BIGDECIMAL:
				if (value == null) {
					tag_value = "";
					tag_isnull = tag_true;
				} else {
					// Formatted with the four-decimal pattern so import reads a fixed layout.
					tag_value = DecimalFactory.fromBigDecimal((BigDecimal) value).format("0.0000");
					tag_isnull = tag_false;
				}
				attributes.addAttribute("", "", tagValue, oneCData, tag_value);
				attributes.addAttribute("", "", tagIsNull, oneCData, tag_isnull);
				writer.startElement(tagItem, attributes);
				break;
			case BOOLEAN:
				if (value == null) {
					tag_value = "";
					tag_isnull = tag_true;
				} else {
					tag_value = (boolean) (Boolean) value ? tag_true : tag_false;
					tag_isnull = tag_false;
				}
				attributes.addAttribute("", "", tagValue, oneCData, tag_value);
				attributes.addAttribute("", "", tagIsNull, oneCData, tag_isnull);
				writer.startElement(tagItem, attributes);
				break;
			case DATE:
				if (value == null) {
					tag_value = "";
					tag_isnull = tag_true;
				} else {
					Date date = (Date) value;
					// Stored as epoch milliseconds from Date.getTime, so a date 1000 ms after the
					// epoch is written as "1000".
					BigDecimal v = new BigDecimal(date.getTime()); 
					tag_value = v.toString();
					tag_isnull = tag_false;
				}
				attributes.addAttribute("", "", tagValue, oneCData, tag_value);
				attributes.addAttribute("", "", tagIsNull, oneCData, tag_isnull);
				writer.startElement(tagItem, attributes);
				break;
			case INTEGER:
				if (value == null) {
					tag_value = "";
					tag_isnull = tag_true;
				} else {
					tag_value = ((Integer) value).toString();
					tag_isnull = tag_false;
				}
				attributes.addAttribute("", "", tagValue, oneCData, tag_value);
				attributes.addAttribute("", "", tagIsNull, oneCData, tag_isnull);
				writer.startElement(tagItem, attributes);
				break;
			case STRING:
				if (value == null) {
					tag_value = "";
					tag_isnull = tag_true;
				} else {
					tag_value = stripInvalidChars((String) value);
					tag_isnull = tag_false;
				}
				attributes.addAttribute("", "", tagValue, oneCData, tag_value);
				attributes.addAttribute("", "", tagIsNull, oneCData, tag_isnull);
				writer.startElement(tagItem, attributes);
				break;
			case TABLE:
				UdrTable t = (UdrTable) value;
				// TableType records the element type that import needs in order to build the table
				// before any child arrives.
				attributes.addAttribute("", "", tagTableType, oneCData, t.getElementType().toString());
				writer.startElement(tagItem, attributes);
				// Children are written before the endElement below, so they nest inside this Item.
				writeTable(writer, t);
				break;
			case STRUCT:
				writer.startElement(tagItem, attributes);
				writeStruct(writer, (UdrStruct) value);
				break;
			case IDENTIFIER:
				// IDENTIFIER writes only Value and no IsNull, so nullness is left to the codec's
				// text form.
				if (converter == null) throw new UdrException("Obsługa Identyfikatorów wymaga dokończenia");
				UdrIdentifier ident = (UdrIdentifier) value;
				String text = converter.toText(ident);
				attributes.addAttribute("", "", tagValue, oneCData, text);
				writer.startElement(tagItem, attributes);
				break;
			default:
				// Returns before any start tag is written, which keeps tags balanced by skipping
				// the endElement.
				return;
			}
			writer.endElement(tagItem);
		} catch (RuntimeException e) {
			String s = "Błąd podczas przetwarzania na XML, nazwa: " + name + ", wartość: " + value;
			throw new UdrException(s, e);
		}

	}

	/**
	 * Writes the fields in iterator order; the first failure stops the walk and is rethrown as
	 * XmlException.
	 */
	private void writeStruct(XmlWriter writer, UdrStruct s) throws XmlException {
		Iterator<UdrStruct.Field> iter = s.fieldIterator();
		while (iter.hasNext()) {
			UdrStruct.Field f = iter.next();
			try {
				writeValue(writer, f.getName(), f.getType(), f.getValue());
			} catch (UdrException e) {
				throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (SAXException e) {
				throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
			}
		}

	}

	/**
	 * Table elements are written with an empty Name and share the table's element type; on import
	 * they are appended by position.
	 */
	private void writeTable(XmlWriter writer, UdrTable t) throws XmlException {
		for (int i = 0; i < t.size(); i++) {
			try {
				writeValue(writer, "", t.getElementType(), t.get(i));
			} catch (IndexOutOfBoundsException e) {
				throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (UdrException e) {
				throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (SAXException e) {
				throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
			}
		}
	}

	/**
	 * Matches case-insensitively against each constant's toString, so "integer" and "INTEGER" both
	 * resolve to the constant printing as INTEGER.
	 */
	private FieldType parseType(String t) throws SAXException {
		String list = "";
		for (int i = 0; i < FieldType.values().length; i++) {
			if (FieldType.values()[i].toString().compareToIgnoreCase(t) == 0) {
				return FieldType.values()[i];
			} else list += FieldType.values()[i].toString() + "|";
		}
		throw new SAXException("Nierozpoznany typ danych: " + t);
	}

	/**
	 * Holds 29 entries; their order does not matter, since stripInvalidChars tests every entry.
	 */
	private void initInvalidChars() {
		invalidChars = new char[29];
		invalidChars[0] = (char) 0x01;
		invalidChars[1] = (char) 0x02;
		invalidChars[2] = (char) 0x03;
		invalidChars[3] = (char) 0x04;
		invalidChars[4] = (char) 0x05;
		invalidChars[5] = (char) 0x06;
		invalidChars[6] = (char) 0x07;
		invalidChars[7] = (char) 0x08;
		invalidChars[8] = (char) 0x0B;
		invalidChars[9] = (char) 0x0C;
		invalidChars[10] = (char) 0x0E;
		invalidChars[11] = (char) 0x0F;
		invalidChars[12] = (char) 0x10;
		invalidChars[13] = (char) 0x11;
		invalidChars[14] = (char) 0x12;
		invalidChars[15] = (char) 0x13;
		invalidChars[16] = (char) 0x14;
		invalidChars[17] = (char) 0x15;
		invalidChars[18] = (char) 0x16;
		invalidChars[19] = (char) 0x17;
		invalidChars[20] = (char) 0x18;
		invalidChars[21] = (char) 0x19;
		invalidChars[22] = (char) 0x1A;
		invalidChars[23] = (char) 0x1B;
		invalidChars[24] = (char) 0x1C;
		invalidChars[25] = (char) 0x1D;
		invalidChars[26] = (char) 0x1E;
		invalidChars[27] = (char) 0x1F;
		invalidChars[28] = (char) 0x00;
	}



	/**
	 * The result is the value of the field left at the bottom of the stack, which must be a
	 * STRUCT. An empty stack makes peek throw, and that is reported as a missing element.
	 */
	public UdrStruct getStruct() throws UnsupportedTypeException {
		UdrStruct mstruct;
		if (isComplete() == false) {
			throw new UnsupportedTypeException("Import nie został jeszcze zakończony");
		}
		try {
			UdrField f = stack.peek();
			if (f.getType() == FieldType.STRUCT) {
				try {
					mstruct = (MapStruct) f.getValue();

				} catch (RuntimeException e) {
					throw new UnsupportedTypeException("Typ obiektu na szczycie stosu niezgodny z zadeklarowanym", e);
				}
			} else
				throw new UnsupportedTypeException("Błędny typ obiektu na szczycie stosu: " + f.getType().toString() + ", typ oczekiwany STRUCT");
		} catch (RuntimeException e) {
			throw new UnsupportedTypeException("Nieoczekiwany brak elementu na stosie", e);
		}

		return mstruct;
	}

	
	/**
	 * The parameters shadow the fields, so the written Description and Id come from the caller.
	 * The root struct becomes a single unnamed STRUCT Item, and finish ends the document, so a
	 * writer serves one export only.
	 */
	public void exportStruct(UdrStruct struct, String description, String id, XmlWriter writer) throws XmlException {

		try {
			AttributesImpl attributes = new AttributesImpl();
			attributes.clear();
			attributes.addAttribute("", "", tagDescription, "CDATA", description);
			attributes.addAttribute("", "", tagId, "CDATA", id);

			writer.startElement(tagPacket, attributes);

			writeValue(writer, "", FieldType.STRUCT, struct);

			writer.endElement(tagPacket);
			writer.finish();
		} catch (SAXException e) {
			throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
		} catch (UdrException e) {
			throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
		} catch (RuntimeException e) {
			throw new XmlException("Błąd podczas konwersji UdrStruct na XML", e);
		}

	}

	/**
	 * SAX getValue gives null when the Packet had no Description attribute, and that case is
	 * returned as "".
	 */
	public String getDescription() throws UnsupportedTypeException {
		if (isComplete() == false)
			throw new UnsupportedTypeException("Import nie został jeszcze zakończony");

		if (description == null)
			return "";
		else
			return new String(description);
	}

	public String getId() throws UnsupportedTypeException {
		if (isComplete() == false)
			throw new UnsupportedTypeException("Import nie został jeszcze zakończony");

		if (id == null)
			return "";
		else
			return new String(id);
	}

	/**
	 * Text content is ignored; every value travels in attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

	}


	public boolean isComplete() {
		return finished && started;

	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Closing an Item pops it and stores it in its parent: a STRUCT parent sets it by name, a
	 * TABLE parent appends it. For Packet > Item STRUCT > Item INTEGER "x", closing the INTEGER
	 * sets x on the struct. Closing the STRUCT then finds a stack of size 1 and leaves it as the
	 * result.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (qName.equalsIgnoreCase(tagPacket)) {
			finished = true;
			// Aborts parsing once the packet element is closed.
			throw new SAXException("Packet finished");
		} else if (qName.equalsIgnoreCase(tagItem)) {
			UdrField field1, field2;
			if (stack.size() == 1) return;
			else field1 = stack.pop();

			field2 = stack.peek();

			if (field2.getType() == FieldType.STRUCT) {
				// These casts require that a STRUCT field hold a MapStruct and a TABLE field hold
				// an ArrayTable.
				setTypedValue((MapStruct) field2.getValue(), field1.getName(), field1.getValue(), field1.getType());
			} else if (field2.getType() == FieldType.TABLE) {
				ArrayTable table = (ArrayTable) field2.getValue();
				try {
					table.add(field1.getValue());
				} catch (UdrException e) {
					throw new SAXException("Błąd podczas dodawania elementu do tablicy", e);
				}
			} else
				throw new SAXException("Nieprawidłowy typ przedostatniego elementu na stosie wywołań: " + field2.getType().toString());
		}
	}

	/**
	 * Packet records its attributes; each Item pushes a new field; other elements are ignored.
	 * Checked errors become SAXException with the same message, which stops the parse.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (qName.equalsIgnoreCase(tagPacket)) {
				description = attributes.getValue(tagDescription);
				id = attributes.getValue(tagId);
				started = true;
			} else if (qName.equalsIgnoreCase(tagItem)) {
				FieldType type = parseType(attributes.getValue(tagType));
				String name = attributes.getValue(tagName);
				if (type == FieldType.TABLE) {
					FieldType item_type = parseType(attributes.getValue(tagTableType));
					// The table's element type comes from TableType, so children can be typed
					// before they arrive.
					stack.push(new UdrField(name, FieldType.TABLE, item_type));
				} else if (type == FieldType.STRUCT) {
					stack.push(new UdrField(name, FieldType.STRUCT, null));
				} else if (type == FieldType.IDENTIFIER) {
					if (converter == null) throw new UdrException("Typ UdrIdentifier nie jest obsługiwany, brak obiektu konwertera");
					String text = attributes.getValue(tagValue);
					// This local id shadows the field, so the packet Id stored above is not
					// overwritten.
					UdrIdentifier id = converter.fromText(text);
					stack.push(new UdrField(name, id));
				} else {
					String value = attributes.getValue(tagValue);
					String isnull = attributes.getValue(tagIsNull);
					// Raw Value and IsNull strings are passed to UdrField unconverted.
					stack.push(new UdrField(type, value, name, isnull));
				}
			}
		}catch (UnsupportedTypeException e) {
			throw new SAXException(e.getMessage(), e);
		}catch(UdrException e) {
			throw new SAXException(e.getMessage(), e);
		}
		

	}
}
