package pl.com.galnolix.udrchannel;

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

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Klasa realizująca kanał dwustronnego przekazywania obiektów UdrStruct.
 * Przekazywanie odbywa się za pomocą strumieni we/wy JAVY.
 * 
 * Format komunikatów w JSON.
 * Pierwszy poziom zawiera:
 * "PacketDesc" - String zawierający opis pakietu
 * "PacketId" - String zawierający identyfikator pakietu
 * "Data" - JSONObject zawierający JSONOwą postać UdrStruct
 * 
 * Każde pole UDR jest zapisywane pod nazwą w postaci:
 * [N]<kod typu>_<nazwa pola>
 * 
 * przedrostki/identyfikatory typu pola:
 * N - oznacza wartość null (zapisywana jest wtedy pusta wartość)
 * S - UdrStruct
 * I - Integer
 * B - boolean
 * D - BigDecimal
 * X - String
 * T - data (w formacie znormalizowanym)
 * E - identyfikator - 'UdrIdentifier' dowolnego typu
 * A - tablica UdrTable, po której następuje kod typu elementów tablicy,
 *     np. AI - tablica zawierająca Integer
 */
class TJsonAsynchUdrChannel implements IAsynchUdrChannel {

	/**
	 * Strumień wyjściowy kanału komunikacyjnego UdrChannel.
	 */
	private OutputStream locOutStream = null;
	/**
	 * Strumień wejściowy kanału komunikacyjnego UdrChannel.
	 */
	private InputStream locInStream = null;
	
	/**
	 * Przeksztalca obiekty UdrIdentifier na Stringi i
	 * odwrotnie.
	 * @see IUdrIdentifierConverter
	 */
	private IUdrIdentifierConverter locConv = null;
	/**
	 * Obiekt udostępniający informacje debugowe.
	 */
	private IDebugOutput locDebug = null;

	/**
	 * Tworzy obiekt JsonAsynchUdrChannel.
	 *
	 * @param locInStream
	 * Strumień wejściowy, z którego odbywa się odbiór wiadomości.
	 * @param locOutStream
	 * Strumień wyjściowy, do którego jest zapisywane wysyłane wiadomości.
	 * @param compressed
	 * Jeżeli true, to przeysłane dane są kompresowane/dekompresowane.
	 * @throws UdrChannelException jezeli przy wlaczonej kompresji strumien
	 * wyjsciowy nie jest instancja DeflaterOutputStream
	 */
	public TJsonAsynchUdrChannel(InputStream locInStream, OutputStream locOutStream, boolean compressed)
			throws UdrChannelException {
		// With compression on, only the input is wrapped here; the output must already be a
		// DeflaterOutputStream supplied by the caller, because it is used as given.
		if (compressed)
			this.locInStream = new InflaterInputStream(locInStream);
		else
			this.locInStream = locInStream;

		try {
			if (compressed) {
				if (locOutStream instanceof DeflaterOutputStream) {
					this.locOutStream = locOutStream;
				} else {
					throw new UdrChannelException("Przy włączonej kompresji, outStream musi być instancją DeflaterOutputStream");
				}
			} else {
				this.locOutStream = locOutStream;
			}
		} catch (Throwable t) {
			throw new UdrChannelException("Błąd podczas tworzenia JsonAsynchUdrChannel", t);
		}
	}

	/**
	 * Tworzy obiekt JsonAsynchUdrChannel.
	 *
	 * @param inStream
	 * Strumień wejściowy, z którego odbywa się odbiór wiadomości.
	 * @param outStream
	 * Strumień wyjściowy, do którego jest zapisywane wysyłane wiadomości.
	 * @param locDebug
	 * obiekt umożliwiający podglądanie danych przekazywanych kanałem.
	 * @throws UdrChannelException jezeli nie udalo sie utworzyc kanalu
	 */
	public TJsonAsynchUdrChannel(InputStream inStream, OutputStream outStream, IDebugOutput locDebug)
			throws UdrChannelException {
		// This constructor never compresses. Both streams are wrapped so that traffic is copied to
		// locDebug whenever locDebug is not null.
		this.locDebug = locDebug;
		this.locInStream = new TLocInputStreamAdapter(inStream);
		try {
			this.locOutStream = new TLocOutputStreamAdapter(outStream);
										
		} catch (Throwable t) {
			throw new UdrChannelException("Błąd podczas tworzenia JsonAsynchUdrChannel", t);
		}
	}

	/** Odbiera pakiet.
	 * @return odebrany pakiet
	 * @throws UdrChannelException jezeli nie udalo sie odebrac pakietu
	 */
	@Override
	public IUdrPacket receive() throws UdrChannelException {
		return doReceive();
	}
	
	/** Wysyla pakiet.
	 * @param locPack obiekt UdrStruct zawierajacy dane do wyslania
	 * @param packetDesc opis wysylanego pakietu
	 * @param packetId identyfikator wysylanego pakietu
	 * @param receiveTimeOut nieuzywany przez ten kanal
	 * @throws UdrChannelException jezeli nie udalo sie wyslac pakietu
	 */
	@Override
	public void send(UdrStruct locPack, String packetDesc, String packetId, long receiveTimeOut) throws UdrChannelException {
		// receiveTimeOut is not used. The packet is written as one UTF-8 JSON text with no
		// separator after it.
		try {
			JSONObject data = encodeUdrStructToJSON(locPack);
			JSONObject object = new JSONObject();			
			object.put("PacketDesc", packetDesc);
			object.put("PacketId", packetId);
			object.put("Data", data);
			String text = object.toString();
			
			locOutStream.write(text.getBytes("UTF-8"));
			locOutStream.flush();
		} catch (Throwable t) {
			throw new UdrChannelException(t.getMessage(), t);
		}
	}

	/**
	 * Odbiera i dekoduje pakiet.
	 *
	 * @return odebrany pakiet
	 * @throws UdrChannelException
	 * jezeli nie udalo sie odebrac pakietu
	 */
	private IUdrPacket doReceive() throws UdrChannelException {
		try {
			// The whole stream is read up to its end, so one stream carries one packet. If the
			// sender only flushes, this call waits until the stream ends.
			JSONTokener tokener = new JSONTokener(streamToString(locInStream));
			JSONObject jsonObject = new JSONObject(tokener);
			
			// All three keys are required. A missing key raises an exception without code 1.
			if (!(jsonObject.has("PacketDesc") && jsonObject.has("PacketId") && jsonObject.has("Data"))) {
				throw new UdrChannelException("Odebrany pakiet nie jest kompletny");
			}
			String packetDesc = jsonObject.getString("PacketDesc");
			String packetId = jsonObject.getString("PacketId");			
			UdrStruct locUdrStruct = decodeUdrStructFromJSON(jsonObject.getJSONObject("Data"));
			return new TUdrPacket(packetDesc, locUdrStruct, packetId);
			
		} catch (Throwable t) {
			// Jeżeli odebrany tekst nie jest obiektem JSON, konstruktor JSONObject
			// rzuca JSONException z komunikatem zawierającym "must begin".
			// Taki błąd jest zgłaszany z kodem 1.
			if (t instanceof JSONException && t.getMessage().toLowerCase().contains("must begin")) {
				throw new UdrChannelException(
						"Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON",
						t, 1);
			} else {
				throw new UdrChannelException(
						"Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON",
						t);
			}
		}
	}
	
	/**
	 * Zarzadza procesem pozyskiwania Stringa ze strumienia we.
	 * @param locInputStream strumien wejsciowy
	 * @return odczytany obiekt String
	 * @throws IOException jezeli nastapil blad
	 */
	private String streamToString(InputStream locInputStream) throws IOException {	
		// Lines are joined without their line breaks. JSON whitespace between tokens does not
		// matter, so the text still parses.
		StringBuilder sb = new StringBuilder("");
		BufferedReader in = new BufferedReader(new InputStreamReader(locInputStream, "UTF-8"));
		String line;
		while((line = in.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * This must be set before any IDENTIFIER field is sent or received, because no constructor
	 * sets it.
	 */
	@Override
	public void setUdrIdentifierConverter(IUdrIdentifierConverter locConv) {
		this.locConv = locConv;
	}

	/**
	 * Przeksztalca typ obiektu UdrStruct.FieldType na jednoliterowy kod typu.
	 * @param t typ obiektu
	 * @return String z kodem typu
	 */
	private String type2Str(UdrStruct.FieldType t) {
		// A type with no case below gives an empty code.
		String pref = "";
		switch (t) {
		case BIGDECIMAL:
			pref = "D";
			break;
		case BOOLEAN:
			pref = "B";
			break;
		case DATE:
			pref = "T";
			break;
		case INTEGER:
			pref = "I";
			break;
		case STRING:
			pref = "X";
			break;
		case TABLE:
			pref = "A";
			break;
		case STRUCT:
			pref = "S";
			break;
		case IDENTIFIER:
			pref = "E";
			break;
		default:
			break;
		}
		return pref;
	}

	/**
	 * Przeksztalca kod typu, zwracany przez type2Str(), na typ obiektu.
	 * @param pref String z kodem rodzaju typu
	 * @return typ obiektu
	 * @throws UdrException jezeli podano nieprawidlowy kod typu.
	 */
	private UdrStruct.FieldType str2Type(String pref)
			throws UdrException {
		UdrStruct.FieldType ret = UdrStruct.FieldType.BIGDECIMAL;
		String s = pref;
		// Codes are matched ignoring case, so "d" and "D" both give BIGDECIMAL.
		if (s.equalsIgnoreCase("D")) {
			return UdrStruct.FieldType.BIGDECIMAL;
		} else if (s.equalsIgnoreCase("B")) {
			return UdrStruct.FieldType.BOOLEAN;
		} else if (s.equalsIgnoreCase("T")) {
			return UdrStruct.FieldType.DATE;
		} else if (s.equalsIgnoreCase("I")) {
			return UdrStruct.FieldType.INTEGER;
		} else if (s.equalsIgnoreCase("X")) {
			return UdrStruct.FieldType.STRING;
		} else if (s.equalsIgnoreCase("A")) {
			return UdrStruct.FieldType.TABLE;
		} else if (s.equalsIgnoreCase("S")) {
			return UdrStruct.FieldType.STRUCT;
		} else if (s.equalsIgnoreCase("E")) {
			return UdrStruct.FieldType.IDENTIFIER;
		}
		throw new UdrException("Nieprawidlowy kod typu pola: " + pref);
	}

	/**
	 * Writes one field as "<code>_<name>": value. Simple values become strings. For example,
	 * INTEGER 5 named Qty gives "I_Qty":"5", and a null STRING named Name gives "NX_Name":"".
	 */
	private void encodeUdrFieldToJSON(JSONObject pWhere, String pFieldName,
			UdrStruct.FieldType pValType, Object pValue)
			throws UdrException {
		
		String pref = type2Str(pValType);
		boolean isNull = (pValue == null);
		
		try {
			Object object;
			
			switch (pValType) {
			case BOOLEAN:
				if (pValue != null) {
					object = (((Boolean) pValue).booleanValue()) ? "true" : "false";
				} else {
					object = pValue;
				}
				break;
			case DATE:
				if (pValue != null) {
					object = TDateTimeFactory.createDateTime(((Date) pValue).getTime()).toStringUnified();
				} else {
					object = pValue;
				}
				break;
			case TABLE: 
				if (pValue != null) {
					object = encodeUdrTabToJSON((UdrTable) pValue);
					// For tables the element type code is appended, so a table of integers named
					// Items gives "AI_Items":[...].
					pref += type2Str(((UdrTable)pValue).getTableType());
				} else {					
					object = pValue;
				}
				break;
			case STRUCT:
				if (pValue != null) {
					object = encodeUdrStructToJSON((UdrStruct) pValue);
				} else {
					object = pValue;
				}
				break;
			case IDENTIFIER:
				if (pValue != null) {
					// locConv must already be set. Null identifiers never reach it because of the
					// check above.
					object = locConv.serialize((UdrIdentifier)pValue);
				} else {
					object = pValue;
				}
				break;
			default:
				if (pValue != null) {
					object = pValue.toString();
				} else {
					object = pValue;
				}
				break;
			}
			
			// The null marker replaces whatever was computed above. The value is written as an
			// empty string and the name is prefixed with "N".
			if (isNull) {
				pref = "N" + pref;
				object = "";
			}
			
			String fieldNameToWrite = pref + "_" + pFieldName;
			pWhere.put(fieldNameToWrite, object);
		} catch (Throwable e) {
			String t = "Blad podczas przetwarzania na JSON, nazwa: " + pFieldName
					+ ", wartosc: " + pValue;
			throw new UdrException(t, e);
		}
	}
	

	/**
	 * Each element becomes its own one-key object with an empty field name. The element type comes
	 * from the table, not from the element. For example, [7, 8] of INTEGER gives
	 * [{"I_":"7"},{"I_":"8"}].
	 */
	private JSONArray encodeUdrTabToJSON(UdrTable pLocTab) throws UdrException, JSONException {
		JSONArray object = new JSONArray();

		int count = pLocTab.getCount();

		for (int i = 0; i < count; i++) {
			JSONObject jsonElement = new JSONObject();
			try {
				encodeUdrFieldToJSON(jsonElement, "", pLocTab.getTableType(), pLocTab.getValue(i));
			} catch (UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", e);
			}
			object.put(i, jsonElement);
		}

		return object;
	}
	
	private UdrTable decodeUdrTabFromJSONArray(JSONArray array, UdrStruct.FieldType type) throws UdrException, JSONException {
		TBaseUdrTable table = new TBaseUdrTable(type);
		// Elements are added in array order.
		for (int i = 0; i < array.length(); i++) {
			try {			
				JSONObject jsonElement = (JSONObject)array.get(i);	
				JSONArray names = jsonElement.names();
				// An element object that does not have exactly one key is skipped without an
				// error.
				if (names.length() == 1) {
					Object value = jsonElement.get(names.getString(0));
					UdrStruct.UdrStructField f = decodeUdrFieldFromJSON(names.getString(0), value);
					
					table.addElement(f.getValue());
				}
			} catch (UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", e);
			}
		}
		return table;
	}
	
	@SuppressWarnings("rawtypes")
	private UdrStruct decodeUdrStructFromJSON(JSONObject jsonObject) throws UdrException, JSONException {
		TBasicUdrStruct ret = new TBasicUdrStruct();
		UdrStruct.UdrStructField f;
		// Fields are added in the order the JSONObject iterates its keys. This is not necessarily
		// the order in which they were written.
		for (Iterator i = jsonObject.keys(); i.hasNext(); ) {
			Object obj = i.next();
			if (obj instanceof String) {
				String key = (String)obj;
				f = decodeUdrFieldFromJSON(key, jsonObject.get(key));
				ret.addUdrField(f);
			}
		}
		return ret;
	}

	private JSONObject encodeUdrStructToJSON(UdrStruct locStruct)
			throws UdrException {
		JSONObject object = new JSONObject();
		Iterator<UdrStruct.UdrStructField> vals = locStruct.asIterator();
		while (vals.hasNext()) {
			UdrStruct.UdrStructField val = vals.next();
			try {
				encodeUdrFieldToJSON(object, val.getName(), val.getType(),
						val.getValue());
			} catch (UdrException e) {
				throw new UdrException("Blad podczas konwersji UdrStruct na JSONObject", e);
			}
		}
		return object;
	}
	
	private UdrStruct.UdrStructField decodeUdrFieldFromJSON(String pJsonFieldName, Object pJsonFieldValue) throws UdrException {
		try {
		
			boolean isNull = false;
			// The name is split at the first "_", so field names may themselves contain "_". For
			// example, "NX_my_name" gives the code "NX" and the field name "my_name".
			int underlinePosition = pJsonFieldName.indexOf("_");
			String fieldName = pJsonFieldName.substring(underlinePosition+1);
			String ind = pJsonFieldName.substring(0, underlinePosition);
			
			// No type code is "N", so a leading "N" always means null.
			if (pJsonFieldName.startsWith("N")) {
				isNull = true;
				ind = ind.substring(1);
			}
			
			// Only the first letter selects the field type. For a table, the letters after it give
			// the element type, as in "AI"; a null table, "NA", has none.
			UdrStruct.FieldType type = str2Type(ind.substring(0,1));
			UdrStruct.UdrStructField ret;
			
			Object value = null;
			switch (type) {
			case BIGDECIMAL:				
				if (isNull == false) {
					// Each case accepts a value that is already of the right type, as well as the
					// string form written by encodeUdrFieldToJSON.
					if (pJsonFieldValue instanceof BigDecimal) {
						value = (BigDecimal)pJsonFieldValue;
					} else {
						value = new BigDecimal((String)pJsonFieldValue);
					}
				}
				break;
			case BOOLEAN:
				if (isNull == false) {
					if (pJsonFieldValue instanceof Boolean) {
						value = (Boolean)pJsonFieldValue;
					} else {
						value = ((String)pJsonFieldValue).equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE;					
					}
				}
				break;
			case DATE:
				if (isNull == false) {
					if (pJsonFieldValue instanceof Date) {
						value = (Date)pJsonFieldValue;
					} else {
						value = TDateTimeFactory.createDateTimeUnified((String)pJsonFieldValue).getTime();
					}
				}
			    break;
			case INTEGER:
				if (isNull == false) {
					if (pJsonFieldValue instanceof Integer) {
						value = (Integer)pJsonFieldValue;
					} else {
						value = Integer.parseInt((String)pJsonFieldValue);
					}
				}
				break;
			case STRING:
				if (isNull == false) {
					value = (String)pJsonFieldValue;
				}
				break;
			case TABLE:
				if (isNull == false) {
					UdrStruct.FieldType tableType = str2Type(ind.substring(1));
					if (pJsonFieldValue instanceof UdrTable) {
						value = (UdrTable)pJsonFieldValue;
					} else {
						value = decodeUdrTabFromJSONArray((JSONArray)pJsonFieldValue, tableType);
					}
				}
				break;
			case STRUCT:
				if (isNull == false) {
					if (pJsonFieldValue instanceof UdrStruct) {
						value = (UdrStruct)pJsonFieldValue;
					} else {
						value = decodeUdrStructFromJSON((JSONObject)pJsonFieldValue);
					}
				}
				break;
			case IDENTIFIER:
				if (isNull == false) {
					if (pJsonFieldValue instanceof UdrIdentifier) {
						value = (UdrIdentifier)pJsonFieldValue;
					} else {
						value = locConv.deSerialize((String)pJsonFieldValue);
					}
				}
				break;
			default:
				break;
		
			}
			// For N-prefixed names, value stays null, so the field is created with a null value of
			// the decoded type.
			ret = UdrFactory.createField(fieldName, type, value);
			return ret;
		} catch (Throwable t) {
			// Any failure is rethrown as UdrException, including a cast error when the JSON value
			// has an unexpected type.
			throw new UdrException(t.getMessage(), t);
		}
	}
	
	/**
	 * Strumien wejsciowy przekazujacy odczytywane dane do obiektu
	 * debugowego kanalu komunikacyjnego UdrChannel.
	 */
	private class TLocInputStreamAdapter extends InputStream {
		/**
		 * Strumien wejściowy.
		 */
		private InputStream locInputStream = null;

		@Override
		public int read() throws IOException {
			int c;
			// The value read, including -1 at end of stream, is copied to the debug output before
			// it is returned.
			c = locInputStream.read();
			if (locDebug != null) {
				// The direction is set on every read because the same debug object also receives
				// output traffic.
				locDebug.setAsInput();
				locDebug.write(c);
			}
			return c;
		}

		@Override
		public int available() throws IOException {
			return locInputStream.available();
		}

		@Override
		public void close() throws IOException {
			// Closing either adapter also closes the shared debug object.
			locInputStream.close();
			if (locDebug != null) {
				locDebug.close();
			}
		}

		@Override
		public void mark(int readlimit) {
			locInputStream.mark(readlimit);
		}

		@Override
		public void reset() throws IOException {
			locInputStream.reset();
		}

		@Override
		public boolean markSupported() {
			return locInputStream.markSupported();
		}

		@Override
		public int read(byte[] b) throws IOException {
			int c;
			int i;
			c = locInputStream.read(b);
			if (locDebug != null) {
				locDebug.setAsInput();
				// When c is -1 this loop does not run, so nothing is copied at end of stream.
				for (i = 0; i < c; i++)
					locDebug.write(b[i]);
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int i, c;
			c = locInputStream.read(b, off, len);
			if (locDebug != null) {
				locDebug.setAsInput();
				for (i = 0; i < c; i++)
					locDebug.write(b[off + i]);
			}
			return c;
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes are not copied to the debug output.
			return locInputStream.skip(n);
		}
		
		/**
		 * Tworzenie obiektu TLocInputStreamAdapter.
		 * @param locInputStream obslugiwany strumien wejsciowy
		 */
		TLocInputStreamAdapter(InputStream locInputStream) {
			super();
			this.locInputStream = locInputStream;
		}
	}

	/**
	 * Strumien wyjsciowy przekazujacy zapisywane dane do obiektu
	 * debugowego kanalu komunikacyjnego UdrChannel.
	 */
	private class TLocOutputStreamAdapter extends OutputStream {
		/**
		 * Strumien wyjściowy.
		 */
		private OutputStream locOutputStream = null;

		@Override
		public void write(int b) throws IOException {
			// Only this method is overridden. The OutputStream bulk write methods call it byte by
			// byte, so every written byte is also copied to the debug output.
			locOutputStream.write(b);
			if (locDebug != null) {
				locDebug.setAsOutput();
				locDebug.write(b);
			}
		}

		@Override
		public void flush() throws IOException {
			locOutputStream.flush();
		}
		
		@Override
		public void close() throws IOException {
			locOutputStream.close();
			if (locDebug != null) {
				locDebug.close();
			}
		}

		/**
		 * Tworzenie obiektu TLocOutputStreamAdapter.
		 * @param locOutputStream obslugiwany strumien wyjsciowy
		 */
		TLocOutputStreamAdapter(OutputStream locOutputStream) {
			super();
			this.locOutputStream = locOutputStream;
		}
	}
}
