/*
 * Carries UdrStruct packets as JSON text over a pair of byte streams, optionally through deflate
 * compression. send turns the struct into nested JSON through structToJson, tableToJson and
 * putField, wraps it with PacketDesc and PacketId, and writes it as UTF-8. receive reads all
 * remaining input, checks the three envelope keys and rebuilds the struct through jsonToStruct,
 * jsonToTable and parseField. Each field is stored under a key made of a type letter, an
 * underscore and the field name, with an N prefix marking null. Identifier fields go through the
 * codec given to setCodec, so it has to be set before such fields are sent or received.
 */
package pl.com.galnolix.channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.com.galnolix.udr.ArrayTable;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.Field;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udr.UdrUtils;
import pl.com.galnolix.datetime.DateFactory;

/**
 * Implementacja kanału komunikacji wykorzystująca do wymiany danych standard JSON.
 */
class JsonChannel implements Channel {
	/**
	 * Written to by send; when compression is on, this is the caller's DeflaterOutputStream
	 * itself.
	 */
	private OutputStream output = null;
	/**
	 * Read to its end by each receive; wrapped in an InflaterInputStream when compression is on.
	 */
	private InputStream input = null;
	private IdentifierCodec codec = null;
	private ByteTraceListener listener = null;

	/**
	 * Konstruktor
	 * @param instream Wejściowy strumień danych
	 * @param outstream Wyjściowy strumień danych
	 * @param gzip Czy strumienie są skompresowane
	 * @throws XmlException Zgłaszany w razie niepowodzenia tworzenia obiektu.
	 */
	public JsonChannel(InputStream instream, OutputStream outstream, boolean gzip) throws XmlException {		
		// Only the input is wrapped here; for the output, the caller must supply the compressing
		// stream, which is checked below.
		if(gzip == true) {
			input = new InflaterInputStream(instream);
		}
		else {
			input = instream;
		}
		
		try {
			if(gzip == true) {
				if(outstream instanceof DeflaterOutputStream == true) {
					output = outstream;
				}
				else {
					throw new XmlException("Przy w\u0142\u0105czonej kompresji, outStream musi by\u0107 instancj\u0105 DeflaterOutputStream");
				}
			}
			else {
				output = outstream;
			}
		} catch (Throwable e) {
			// The XmlException raised for a wrong output type is caught here as well, so it
			// reaches the caller as the cause of this creation error.
			throw new XmlException("B\u0142\u0105d podczas tworzenia JsonAsynchUdrChannel", e);
		}
	}
	
	/**
	 * Reads until end of stream, so one receive consumes everything left in the input. Lines are
	 * joined without their breaks; JSON escapes line breaks inside strings, so the parsed content
	 * is unchanged.
	 */
	private String readAll(InputStream input) throws IOException {
	    StringBuilder builder = new StringBuilder("");
	    BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));  
	    String line = null;  
	    while((line = in.readLine()) != null) {  
	        builder.append(line);  
	    }  
	    return builder.toString();  
	} 
	
	private String typeCode(UdrStruct.FieldType type) {
		String result= "";
		switch(type) {
			case BIGDECIMAL: result = "D"; break;
			case BOOLEAN   : result = "B"; break;
			case DATE      : result = "T"; break;
			case INTEGER   : result = "I"; break;
			case STRING    : result = "X"; break;
			case TABLE     : result = "A"; break;
			case STRUCT    : result = "S"; break;	
			case IDENTIFIER: result = "E"; break;	
		} 
		
		return result;		
	}
	
	/**
	 * Each element becomes its own one-key object whose key has an empty name. For example, an
	 * INTEGER table holding 1 and 2 gives [{"I_":"1"},{"I_":"2"}], which jsonToTable reads back.
	 */
	private JSONArray tableToJson(UdrTable table) throws JSONException, UdrException {
		JSONArray result = new JSONArray();
		for(int i = 0; i < table.size(); i++) {
			JSONObject o = new JSONObject();
			try {
				putField(o, "", table.getElementType(), table.get(i));
			}
			catch(UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", e);
			}
			result.put(i, o);
		}
		
		return result;
	}
	
	/**
	 * Writes each field returned by the struct's iterator into one JSON object through putField.
	 * Nested structs and tables recurse through this method and tableToJson.
	 */
	private JSONObject structToJson(UdrStruct struct) throws UdrException {
		JSONObject result = new JSONObject();
		
		Iterator<UdrStruct.Field> iterator = struct.fieldIterator();
		UdrStruct.Field field = null;
		
		while(iterator.hasNext()) {
			field = iterator.next();
			try {
				putField(result, field.getName(), field.getType(), field.getValue());
			}
			catch(UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrStruct na JSONObject", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Matches a single letter without regard to case; any other string, including a longer one,
	 * throws.
	 */
	private FieldType parseTypeCode(String code) throws UdrException {
		FieldType result = FieldType.BIGDECIMAL;
		
		if(code.equalsIgnoreCase("D") == true) {
			result = FieldType.BIGDECIMAL;
		}
		else if(code.equalsIgnoreCase("B") == true) {
			result = FieldType.BOOLEAN;
		}
		else if(code.equalsIgnoreCase("T") == true) {
			result = FieldType.DATE;
		}
		else if(code.equalsIgnoreCase("I") == true) {
			result = FieldType.INTEGER;
		}
		else if(code.equalsIgnoreCase("X") == true) {
			result = FieldType.STRING;
		}
		else if(code.equalsIgnoreCase("A") == true) {
			result = FieldType.TABLE;
		}
		else if(code.equalsIgnoreCase("S") == true) {
			result = FieldType.STRUCT;
		}
		else if(code.equalsIgnoreCase("E") == true) {
			result = FieldType.IDENTIFIER;
		}
		else {
			throw new UdrException("Nieprawidlowy kod typu pola: " + code);
		}
		
		return result;
	}	
	
	/**
	 * Splits a key at its first underscore, so names that contain underscores keep them: for
	 * "AI_ids", pos is 2, the name is "ids", and the code "AI" gives TABLE with INTEGER elements.
	 * A leading N marks null and is stripped before the type letter is read. A value already of
	 * the target type is kept; otherwise it is parsed from the text that putField wrote. Any
	 * failure is rethrown as UdrException.
	 */
	private Field parseField(String name, Object value) throws UdrException {
		try {		
						
			Field result = null;			
			FieldType type = null;
			FieldType elementType = null;			
			boolean isNull = false;
			String tc;
			String fieldName;
			
			int pos = name.indexOf("_");			
			
			fieldName = name.substring(pos + 1);
			tc = name.substring(0,pos);
			
			if(name.startsWith("N") == true) {
				isNull = true;
				tc = tc.substring(1);
			}			
			
			type = parseTypeCode(tc.substring(0,1));
			
			switch(type) {
				case BIGDECIMAL:				
					value = isNull == false ? value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal((String)value) : null;
					break;
				case BOOLEAN   :
					value = isNull == false ? value instanceof Boolean ? (Boolean)value : ( ((String)value).equalsIgnoreCase("true") == true ? Boolean.TRUE : Boolean.FALSE) : null;
					break;
				case DATE      :
					// Dates travel in the compact text form that DateFactory produces in putField.
					value = isNull == false ? value instanceof Date ? (Date)value : DateFactory.fromCompact((String)value).toDate() : null;
					break;				
				case INTEGER   : 
					value = isNull == false ? value instanceof Integer ? (Integer)value : Integer.parseInt((String)value) : null;
					break;
				case STRING    : 
					value = isNull == false ? (String)value : null;
					break;
					
				case TABLE:
					// Pusta tablica zapisywana jest bez kodu typu elementów
					elementType = isNull == false ? parseTypeCode(tc.substring(1)) : null;
					value = isNull == false ? value instanceof UdrTable ? (UdrTable)value : jsonToTable((JSONArray)value, elementType) : null;
					break;
					
				case STRUCT:
					value = isNull == false ? value instanceof UdrStruct ? (UdrStruct)value : jsonToStruct((JSONObject)value) : null;
					break;
					
				case IDENTIFIER:	
					// Needs the codec given to setCodec.
					value = isNull == false ? value instanceof UdrIdentifier ? (UdrIdentifier)value : codec.fromText((String)value) : null;
					break;
			}
			
			result = UdrUtils.newField(fieldName, type, value);
			
			return result;
		} catch (Throwable e) {			
			throw new UdrException(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a MapStruct with one field per key of the object, each decoded by parseField.
	 */
	private UdrStruct jsonToStruct(JSONObject table) throws JSONException, UdrException {
		MapStruct result = new MapStruct();		
		
		Iterator<String> iterator = table.keys();
		
		String name = null;		
		
		Object key = null;
		while(iterator.hasNext()) {
			key = iterator.next();
			if(key instanceof String == true) {
				name = (String)key;
				result.setField(parseField(name, table.get(name)));
			}			
		}
		
		return result;
	}
	
	/**
	 * Reads the element objects written by tableToJson. An element object with other than exactly
	 * one key is skipped, and only the decoded value, not its name, is added.
	 */
	private UdrTable jsonToTable(JSONArray array, FieldType elementType) throws JSONException, UdrException {
		ArrayTable result = new ArrayTable(elementType);
		
		Field field = null;
		
		for(int i = 0; i < array.length(); i++) {
			try {
				JSONObject o = (JSONObject)array.get(i);
				JSONArray names = o.names();
				
				if(names.length() == 1) {
					field = parseField(names.getString(0), o.get(names.getString(0)));
					
					result.add(field.getValue());
				}
				
				
			}
			catch(UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", e);
			}

		}
		
		return result;
	}
	
	/**
	 * Converts the value to its stored form and writes it under the key code_name. Scalars become
	 * strings, tables and structs become nested JSON, and identifiers become codec text. A null
	 * value keeps its type letter but gets an N prefix and an empty string, for example a null
	 * STRING named note gives "NX_note":"". Non-null tables also append their element type letter,
	 * as in "AI_ids".
	 */
	private void putField(JSONObject json, String name, FieldType type, Object value) throws UdrException {
		String tc = typeCode(type);
		boolean isNull = value == null;
		Object nodevalue;
		
		try {			
			switch(type) {
				case BIGDECIMAL: 
					nodevalue = value != null ? value.toString() : value;
					break;
					
				case BOOLEAN:
					nodevalue = value != null ? ((Boolean)value).booleanValue() == true ? "true" : "false" : value;
					break;				
					
				case DATE:
					nodevalue = value != null ? DateFactory.fromMillis(((Date)value).getTime()).formatCompact() : value;
					break;
					
				case INTEGER:
					nodevalue = value != null ? value.toString() : value;
					break;
					
				case STRING:
					nodevalue = value != null ? value.toString() : value;
					break;	
					
				case TABLE:
					nodevalue = value != null ? tableToJson((UdrTable)value) : value;
					if(value != null) {
						tc += typeCode(((UdrTable)value).getElementType());
					}
					break;	
					
				case STRUCT:
					nodevalue = value != null ? structToJson((UdrStruct)value) : value;
					break;
					
				case IDENTIFIER:
					nodevalue = value != null ? codec.toText((UdrIdentifier)value) : value;
					break;
					
				default: nodevalue = value != null ? value.toString() : value; break;
			}		
			
			if(isNull == true) {
				tc = "N" + tc;
				nodevalue = "";
			}

			json.put(tc + "_" + name, nodevalue);
		}
		catch(Throwable t) {
			// Any failure, such as a value of the wrong class or a missing codec, is reported with
			// the field name and value.
			throw new UdrException("Blad podczas przetwarzania na JSON, nazwa: " + name + ", wartosc: " + value, t);
		}  
	    
	}
	
	/**
	 * A packet is accepted only when it has PacketDesc, PacketId and Data; the struct under Data
	 * is decoded with jsonToStruct.
	 */
	private Packet readPacket() throws XmlException {		
		try {			
			JSONTokener tokener = new JSONTokener(readAll(input));
			JSONObject json = new JSONObject(tokener);
			
			if(json.has("PacketDesc") == false || json.has("PacketId") == false || json.has("Data") == false) {
				throw new XmlException("Odebrany pakiet nie jest kompletny");
			}
			else {
				String desc = json.getString("PacketDesc");
				String id = json.getString("PacketId");
				UdrStruct struct = jsonToStruct(json.getJSONObject("Data"));
				return new PacketImpl(desc, struct, id);
			}
		} catch (Throwable e) {			
			// A parse error whose message contains "must begin", as for input that does not start
			// a JSON object, is reported with the extra code 1. The XML channel uses the same code
			// when no data arrived. Other failures carry no code.
			if(e instanceof JSONException) {
				if(e.getMessage().toLowerCase().contains("must begin") == true) {
					throw new XmlException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", e, 1);
				}
			}
			throw new XmlException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", e);
		}
	}
	
	@Override
	public Packet receive() throws XmlException {
		return readPacket();
	}	

	@Override
	public void send(UdrStruct data, String desc, String id, long clientId) throws XmlException {
		JSONObject pack = null;
		try {
			pack = structToJson(data);
			JSONObject result = new JSONObject();				
			
			result.put("PacketDesc", desc);
			result.put("PacketId", id);
			result.put("Data", pack);
			
			
			// The whole packet is written in one call and then flushed so the peer can read it;
			// with compression, the bytes pass through the caller's deflater.
			output.write(result.toString().getBytes("UTF-8"));
			output.flush();
			
		} catch (Throwable e) {
			throw new XmlException(e.getMessage(), e);
		}										
	}
	

	@Override
	public void setCodec(IdentifierCodec newCodec) {
		this.codec = newCodec;
	}
}
