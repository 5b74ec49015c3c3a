/*
 * Converts a UdrStruct tree into Packet/Item XML and back. Export writes a Packet element carrying
 * Description and Id, then recurses through exportUdrItem, exportUdrStruct and exportUdrTable so
 * that each field becomes an Item whose Type, Name, Value and IsNull attributes hold the data.
 * Import runs as a SAX handler: startElement pushes one TParseStackItem per Item, endElement pops
 * it into the struct or table beneath, and the root struct stays at the bottom of importStack.
 * Closing Packet sets the finished flag and throws to stop parsing, and the getters may only be
 * called once isCompleted returns true. The flags and stack are never reset, so each instance
 * holds the parse state of one packet.
 */
package pl.com.galnolix.udrchannel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa implementuje serializację obiektu java typu UdrStruct do kanału xml,
 * możliwa jest także odpowiednia deserializacja
 * 
 */
class TUdrToAndFromXml extends DefaultHandler {

	/**
	 * Characters that string values may not carry into XML; filled once in the constructor and
	 * read by odfiltrujZnakiNiezgodneZXML.
	 */
	private char[] xmlInvalidTab = {};
	/**
	 * Set by startElement and endElement on Packet; isCompleted needs both flags true.
	 */
	private boolean importIsPacketStarted = false;
	private boolean importIsPacketFinished = false;
	
	/**
	 * During import each open Item has one entry, from the root struct at the bottom to the
	 * innermost item on top.
	 */
	private Stack<TParseStackItem> importStack = null;
	
	/**
	 * Taken from the Packet attributes, so they become null when an attribute is absent; the
	 * getters map null to an empty string.
	 */
	private String locPacketDesc = "";
	private String locPacketId = "";
	
    /**
     * Element and attribute names shared by export and import; element names match
     * case-insensitively on import, while attribute lookups use the exact text.
     */
    private String PACKET="Packet"; 
    private String TYPE="Type"; 
    private String TABLE_TYPE="TableType"; 
    private String NAME="Name"; 
    private String VALUE="Value"; 
    private String IS_NULL="IsNull"; 
    private String ITEM="Item"; 
    
    private String PACKET_DESC="Description";
    private String PACKET_ID="Id";
    
    /**
     * May be null, in which case IDENTIFIER fields throw in both directions.
     */
    private IUdrIdentifierConverter locConv = null;
    
    
	public TUdrToAndFromXml(IUdrIdentifierConverter locUdrIdConv){
		importStack = new Stack<TParseStackItem>();
		locConv = locUdrIdConv;
		
		// Must run before any export, because string filtering compares against this table.
		inicjujTabliceZnakowDoXML();
	}
	
    /**
     * Fills the table with every control character from 0x00 to 0x1F except tab, line feed and
     * carriage return (0x09, 0x0A, 0x0D). XML 1.0 allows those three in text and forbids the
     * others.
     */
    private void inicjujTabliceZnakowDoXML(){
    
      xmlInvalidTab = new char[29];
      xmlInvalidTab[0]=0x01;
      xmlInvalidTab[1]=0x02;
      xmlInvalidTab[2]=0x03;
      xmlInvalidTab[3]=0x04;
      xmlInvalidTab[4]=0x05;
      xmlInvalidTab[5]=0x06;
      xmlInvalidTab[6]=0x07;
      xmlInvalidTab[7]=0x08;
      xmlInvalidTab[8]=0x0B;
      xmlInvalidTab[9]=0x0C;
      xmlInvalidTab[10]=0x0E;
      xmlInvalidTab[11]=0x0F;
      xmlInvalidTab[12]=0x10;
      xmlInvalidTab[13]=0x11;
      xmlInvalidTab[14]=0x12;
      xmlInvalidTab[15]=0x13;
      xmlInvalidTab[16]=0x14;
      xmlInvalidTab[17]=0x15;
      xmlInvalidTab[18]=0x16;
      xmlInvalidTab[19]=0x17;
      xmlInvalidTab[20]=0x18;
      xmlInvalidTab[21]=0x19;
      xmlInvalidTab[22]=0x1A;
      xmlInvalidTab[23]=0x1B;
      xmlInvalidTab[24]=0x1C;
      xmlInvalidTab[25]=0x1D;
      xmlInvalidTab[26]=0x1E;
      xmlInvalidTab[27]=0x1F;
      xmlInvalidTab[28]=0x00;
    
    }

      
    
	/**
	 * The root struct is written as one Item named "" with type STRUCT inside Packet. SAX, Udr and
	 * runtime errors are all rethrown as UdrChannelException.
	 */
	public void export(UdrStruct exportedUdr, String packetDescription, 
			           String packetId, TXmlOutputStream xmlStream) 
	                    throws UdrChannelException {
		
		try { 
            
			AttributesImpl atts = new AttributesImpl();
	            atts.clear();

	        atts.addAttribute("","",PACKET_DESC ,"CDATA",packetDescription);
	        atts.addAttribute("","",PACKET_ID ,"CDATA",packetId);
	            
	        xmlStream.startElement(PACKET, atts);
	        
	        // Import relies on this first Item being a STRUCT, since it stays at the bottom of the
	        // stack and becomes the result.
	        exportUdrItem(xmlStream, "", FieldType.STRUCT, exportedUdr);
	        
	        xmlStream.endElement(PACKET);	        
	        // flush calls endDocument on the serializer, so no more content can follow the Packet.
	        xmlStream.flush();
		} 
		catch (SAXException e) {
          throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
        }
        catch (UdrException e) {
		  throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
		}
        catch (RuntimeException re){
          throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", re);
        }
	}	
	
	/**
	 * Writes each element as an Item with an empty name and the table's element type. The loop
	 * reads getCount on every pass, and an index error is wrapped like the other failures.
	 */
	private void exportUdrTable(TXmlOutputStream xmlStream, UdrTable exportTable) 
	                                             throws UdrChannelException {
		try {
    		for (int i=0; i <exportTable.getCount(); i++){
		      exportUdrItem(xmlStream, "", exportTable.getTableType(), exportTable.getValue(i));
    		}
    	}
    	catch (IndexOutOfBoundsException eI){
    		throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", eI);
    	} 
        catch (UdrException e) {
          throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
        } 
        catch (SAXException e) {
          throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
        }		
	}
	
	/**
	 * Writes fields in iterator order, one Item per field named after it; the first failing field
	 * aborts the whole export.
	 */
	private void exportUdrStruct(TXmlOutputStream xmlStream, UdrStruct exportUdr) 
	                                                throws UdrChannelException {
	  Iterator<UdrStruct.UdrStructField> it = exportUdr.asIterator();
	  UdrStruct.UdrStructField field =null;
	  while(it.hasNext()){
	     field = it.next();
	     try {
          exportUdrItem(xmlStream, field.getName(), field.getType(), field.getValue());
        } 
         catch (UdrException e) {
           throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
         }
         catch (SAXException e) {
           throw new UdrChannelException("Błąd podczas konwersji UdrStruct na XML", e);
         }	     
	  }
	}	
	
	/**
	 * Scalar types become empty Item elements with Value and IsNull; a null scalar gives Value ""
	 * and IsNull "true". TABLE and STRUCT open an Item, recurse and close it. A runtime failure,
	 * such as a value whose class does not match its declared type, is rethrown as UdrException
	 * with the name and value in the message, and an unmatched type writes nothing.
	 */
	private void exportUdrItem(TXmlOutputStream xmlStream, String nazwa, 
	                    FieldType udrFieldType, Object wartosc) 
	                     throws UdrException, SAXException, UdrChannelException{
	  String param_wartosc="";
	  String param_null = "false";  
	  /**
       * Przygotowanie atrybutów pola
       */
      AttributesImpl atts = new AttributesImpl();
      atts.clear();
      atts.addAttribute("","",TYPE ,"CDATA",udrFieldType.toString());
      atts.addAttribute("","",NAME ,"CDATA",nazwa);
      
      try {
        switch(udrFieldType){
            case BIGDECIMAL:
             if (wartosc==null)
              param_null = "true";
             else
             {
               // The text form comes from TNumbersFactory using the pattern given here.
               param_wartosc=TNumbersFactory.createNumber((BigDecimal)wartosc).toStringFormatted("0.0000");
             }  
             atts.addAttribute("","",VALUE ,"CDATA",param_wartosc);
             atts.addAttribute("","",IS_NULL ,"CDATA",param_null);
             xmlStream.startElement(ITEM, atts);
             xmlStream.endElement(ITEM);
             break;
            case BOOLEAN:
             if (wartosc==null)
              param_null = "true";
             else
              param_wartosc = ((Boolean)wartosc).booleanValue()?"true":"false";
             atts.addAttribute("","",VALUE ,"CDATA",param_wartosc);
             atts.addAttribute("","",IS_NULL ,"CDATA",param_null);
             xmlStream.startElement(ITEM, atts);
             xmlStream.endElement(ITEM);
             break;
            case DATE:
             if (wartosc==null)
              param_null = "true";
             else
             {
             Date data = (Date)wartosc;
             // Stored as milliseconds since the epoch, so a Date 1000 ms after the epoch is
             // written as "1000".
             param_wartosc=(new BigDecimal(data.getTime())).toString();
             }   
             atts.addAttribute("","",VALUE ,"CDATA",param_wartosc);
             atts.addAttribute("","",IS_NULL ,"CDATA",param_null);
             xmlStream.startElement(ITEM, atts);
             xmlStream.endElement(ITEM);
             break;
            case INTEGER:
             if (wartosc==null)
              param_null = "true";
             else
              param_wartosc=((Integer)wartosc).toString();
             atts.addAttribute("","",VALUE ,"CDATA",param_wartosc);
             atts.addAttribute("","",IS_NULL ,"CDATA",param_null);
             xmlStream.startElement(ITEM, atts);
             xmlStream.endElement(ITEM);
             break;
            case STRING:
             if (wartosc==null)
              param_null = "true";
             else
              param_wartosc = odfiltrujZnakiNiezgodneZXML(((String)wartosc));
             atts.addAttribute("","",VALUE ,"CDATA",param_wartosc);
             atts.addAttribute("","",IS_NULL ,"CDATA",param_null);
             xmlStream.startElement(ITEM, atts);
             xmlStream.endElement(ITEM);
             break;
            case TABLE:
             // TableType records the element type, which import reads to build the table item.
             atts.addAttribute("","",TABLE_TYPE,"CDATA", ((UdrTable)wartosc).getTableType().toString());
  	         xmlStream.startElement(ITEM, atts);
	         exportUdrTable(xmlStream, (UdrTable)wartosc);
             xmlStream.endElement(ITEM);
             break;
            case STRUCT:
              xmlStream.startElement(ITEM, atts);
              exportUdrStruct(xmlStream, (UdrStruct)wartosc);
              xmlStream.endElement(ITEM);
              break; 
            case IDENTIFIER:	
			  // Identifiers get no IsNull attribute; their Value is whatever the converter's
			  // serialize returns.
			  if (locConv == null) {
				  throw new UdrException("Obsługa Identyfikatorów wymaga dokończenia");
			  }
			  String estring = locConv.serialize((UdrIdentifier)wartosc);
			  atts.addAttribute("","",VALUE ,"CDATA",estring);
              xmlStream.startElement(ITEM, atts);
              xmlStream.endElement(ITEM);
              break;
            default:
               break;
            }
      } catch(RuntimeException e){
    	  String mess = "Błąd podczas przetwarzania na XML, nazwa: "+nazwa+", wartość: "+wartosc;
          throw new UdrException(mess,e);
      }
	}

	/**
	 * The first pass marks which forbidden characters occur and raises a flag; the second pass
	 * replaces each marked character with a space. For example, "a" + 0x01 + "b" becomes "a b",
	 * while tab, line feed and carriage return are kept. If nothing is marked, the copy is
	 * returned unchanged.
	 */
	private String odfiltrujZnakiNiezgodneZXML(String wartosc){
		int wystapienieZnakuSpozaDozwolonych = 0;
		int i,j;
		
		String wartTmp = new String(wartosc);
		int[] znakDozwolony = new int[xmlInvalidTab.length];
	
	    Arrays.fill(znakDozwolony, wystapienieZnakuSpozaDozwolonych);

		for (i=0; i<wartosc.length(); i++) 
		{
		  for (j=0; j<xmlInvalidTab.length; j++) {
	          if (wartosc.charAt(i) == xmlInvalidTab[j]){
	        	  znakDozwolony[j]=wystapienieZnakuSpozaDozwolonych=1;
	          }
		  }
		}
		
		if (wystapienieZnakuSpozaDozwolonych!=0)
		{
		  for (i=0; i< znakDozwolony.length; i++){
		    if (znakDozwolony[i]==1){
		      wartTmp = wartTmp.replace(xmlInvalidTab[i], ' ');
		    }
		  }
		}

		return wartTmp;
	}
	
	/**
	 * Matches the text case-insensitively against each constant's toString, the same text export
	 * writes. An unrecognised name throws a SAXException, which stops the parse.
	 */
	private FieldType importFieldTypeFromString(String fieldType) throws SAXException {
    String info="";
    for (int i=0; i<FieldType.values().length; i++){
       if (0 == FieldType.values()[i].toString().compareToIgnoreCase(fieldType)) {
    	  return FieldType.values()[i];
       }
       else {
    	  info=info+FieldType.values()[i].toString()+"|";
       }
    }
	throw new SAXException("Nierozpoznany typ danych: "+fieldType);
  }
  
  /**
   * Deserializuje odebrany strumień do obiektu Udr, może być zwrócony po
   * odebraniu pełnego Pakietu XML (metoda isCompleted zwraca true)
   * @return gotowy do użycia obiekt Udr
   * @throws EXmlConversionException
   */
  public UdrStruct getImportedUdr() throws EXmlConversionException {
    
	  // The result is the item left on top of the stack, which is the root, because endElement
	  // never pops the last remaining item.
	  if (!this.isCompleted()) {
	     throw new EXmlConversionException("Import nie został jeszcze zakończony");
	  }
	  
	  try {
		  // If the stack is empty, peek throws a runtime exception, which the outer catch reports
		  // as a missing element.
		  TParseStackItem si = importStack.peek(); 
		  if (si.getType() != UdrStruct.FieldType.STRUCT) {
	          throw new EXmlConversionException("Błędny typ obiektu na szczycie stosu: "+
	        		                            si.getType().toString()+", typ oczekiwany STRUCT");
	      }
		  try {
	          // A value that is not a TBasicUdrStruct fails the cast and is reported by the inner
	          // catch.
	          return (TBasicUdrStruct)si.getValue();
		  } catch (RuntimeException ei){
			  throw new EXmlConversionException("Typ obiektu na szczycie stosu niezgodny z zadeklarowanym",ei);
		  }
	  }
	  catch (RuntimeException e){
		  throw new EXmlConversionException("Nieoczekiwany brak elementu na stosie",e);
	  }
	  
  }
  
  /**
   * Metoda zwraca komentarz pakietu
   * Wywołanie tej metody nie powoduje usunięcia danych z bufera wewnętrznego.
   * @return String komentarz pakietu, pusty String jeśli nie podano komentarza
   * @throws EXmlConversionException
   */
  public String getPacketDesc() throws EXmlConversionException {
	  
	  if (!this.isCompleted()) {
		     throw new EXmlConversionException("Import nie został jeszcze zakończony");
	  }	

	  // SAX getValue returns null for an attribute missing from Packet.
	  if (locPacketDesc == null) {
		  return "";
	  }
	  
	  return new String(locPacketDesc);
  }
  
  /**
   * Metoda zwraca identyfikator pakietu
   * Wywołanie tej metody nie powoduje usunięcia danych z bufera wewnętrznego.
   * @return String identyfikator pakietu, pusty String jeśli nie podano identyfikatora
   * @throws EXmlConversionException
   */
  public String getPacketId() throws EXmlConversionException {
	  
	  if (!this.isCompleted()) {
		     throw new EXmlConversionException("Import nie został jeszcze zakończony");
	  }	

	  if (locPacketId == null) {
		  return "";
	  }
	  
	  return new String(locPacketId);
  }
  
  /**
   * Packet stores its attributes and marks the start. Each Item pushes an entry built according to
   * its Type, and any other element name is ignored. Conversion errors are rethrown as
   * SAXException, which ends the parse, and the import then sees an incomplete packet.
   */
  @Override
  public void startElement(String uri, String localName,
                    String qName, 
                    Attributes attributes)
      throws SAXException {
	  
    try { 
    	
    if (qName.equalsIgnoreCase(PACKET)){

      locPacketDesc = attributes.getValue(PACKET_DESC);
      locPacketId = attributes.getValue(PACKET_ID);
      
	  importIsPacketStarted=true;
    }
    else if (qName.equalsIgnoreCase(ITEM)){
    	
      FieldType ft = importFieldTypeFromString(attributes.getValue(TYPE));
      String nama = attributes.getValue(NAME);
  
      // A table entry needs its element type as well, read from TableType.
      if (ft == UdrStruct.FieldType.TABLE) {
      	FieldType tt = importFieldTypeFromString(attributes.getValue(TABLE_TYPE));
        importStack.push(new TParseStackItem(nama, UdrStruct.FieldType.TABLE, tt));
      }  
      else if (ft == UdrStruct.FieldType.STRUCT) {
        importStack.push(new TParseStackItem(nama, UdrStruct.FieldType.STRUCT, null));
      }
      else if (ft == UdrStruct.FieldType.IDENTIFIER){           
    	  
    	  if (locConv == null){
    		  throw new UdrException("Typ UdrIdentifier nie jest obsługiwany, brak obiektu konwertera");
    	  }
    	  
          String  estring = attributes.getValue(VALUE);           
          UdrIdentifier id = locConv.deSerialize(estring);
          importStack.push(new TParseStackItem(nama, id));
      }
      else {        
       // Scalar entries get the raw Value and IsNull strings, which TParseStackItem receives as
       // they are.
       String value = attributes.getValue(VALUE);
       String null_val = attributes.getValue(IS_NULL);
       importStack.push(new TParseStackItem(ft, value, nama, null_val));
      }
    }
   }
   catch (EXmlConversionException eI){
	   throw new SAXException(eI.getMessage(),eI);
   }
   catch (UdrException eU){
	   throw new SAXException(eU.getMessage(),eU);
   }
  }

  /**
   * All data travels in attributes, so text content is ignored.
   */
  @Override
  public void characters(char[] ch, int start, int length)
    throws SAXException {
	  
  }

  @Override
  public void endElement(String uri, String
			    localName, String qName)
     throws SAXException  {
	  
    // A SAX parse cannot be stopped early any other way; the import methods swallow this exception
    // and check isCompleted instead.
    if (qName.equalsIgnoreCase(PACKET))
    { 
      importIsPacketFinished=true;
      // parsowanie SAX po zakończeniu pakietu można przerwać tylko wyjątkiem
      throw new SAXException("Packet finished");
    }
    else if (qName.equalsIgnoreCase(ITEM))
    {
    	// Closing the root Item leaves it on the stack for getImportedUdr.
    	if (importStack.size() == 1){
    	  return;	
    	}
    	
    	// Pops the finished child and attaches it to its parent. For example, with Packet > root
    	// STRUCT > STRING "a", both starts bring the stack to size 2; closing "a" pops it into
    	// root, and closing root finds size 1 and returns.
    	TParseStackItem itemDepth_zero = importStack.pop();
      TParseStackItem itemDepth_one = importStack.peek();
      
      if (itemDepth_one.getType() == UdrStruct.FieldType.STRUCT) {
    	  TBasicUdrStruct udr = (TBasicUdrStruct)itemDepth_one.getValue();
    	      addValue(udr, itemDepth_zero.getName(), itemDepth_zero.getValue(), itemDepth_zero.getType());
      }
      else if (itemDepth_one.getType() == UdrStruct.FieldType.TABLE) {
       TBaseUdrTable table = (TBaseUdrTable)itemDepth_one.getValue();
       try {
          // Table elements are appended in arrival order, and the child's name is not used.
          table.addElement(itemDepth_zero.getValue());
       }
        catch (UdrException e) {
          throw new SAXException("Błąd podczas dodawania elementu do tablicy", e);
        }
      }
      else {
          // Only containers can be parents, so a scalar found below the child is an error.
          throw new SAXException("Nieprawidłowy typ przedostatniego elementu na stosie wywołań: "+itemDepth_one.getType().toString());
      }
    }
  }
	
  /**
   * Sprawdza czy zakonczono analizowanie pakietu i czy istnieje gotowy 
   * do zaladowania obiekt UDR
   * @return informacja o tym czy typ UDR gotowy do odebrania
   */
  public boolean isCompleted(){
	  // Both flags are needed, so a closing Packet without its opening tag does not count as
	  // complete.
	  if ((importIsPacketFinished == true) && (importIsPacketStarted == true)){
	    return true;
	  }
	  return false;  
  }
   
  /**
   * Metoda sprawdza czy zostal rozpoczety pakiet
   * @return boolean true jeżeli został wykryty nagłówek, false jeśli nie
   */
  public boolean isPacketStarted(){
	  return importIsPacketStarted;  
  }
  
    
  /**
   * Calls the typed add method chosen by type. An unmatched type adds nothing, and the same struct
   * is returned.
   */
  private TBasicUdrStruct addValue(TBasicUdrStruct udr, String key,  Object value, FieldType type) {
	  switch (type) {
	  	case BIGDECIMAL:
	  		udr.addBigDecimalValue(key,  (BigDecimal)value);
	  		break;
	  	case BOOLEAN:
	  		udr.addBooleanValue(key,  (Boolean)value);
	  		break;
	  	case DATE:
	  		udr.addDateValue(key, (Date)value);
	  		break;
	  	case INTEGER:
	  		udr.addIntegerValue(key, (Integer)value);
	  		break;
	  	case STRING:
	  		udr.addStringValue(key,  (String)value);
	  		break;
	  	case TABLE:
	  		udr.addTableValue(key, (UdrTable)value);
	  		break;
	  	case STRUCT:
	  		udr.addStructValue(key, (UdrStruct)value);
	  		break;
	  	case IDENTIFIER:
	  		udr.addIdentifierValue(key, (UdrIdentifier)value);
	  		break;
	  }
	  
	  return udr;
  }
	 
}
