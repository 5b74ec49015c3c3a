/*
 * Holds a name, a type and a value, built in one of three ways: from an identifier, as a default
 * value for a type, or by parsing text with a null flag. The two later constructors throw
 * UnsupportedTypeException for types their switch does not cover, and the getters only return what
 * a constructor set.
 */
package pl.com.galnolix.channel;

import java.math.BigDecimal;
import java.util.Date;

import pl.com.galnolix.udr.ArrayTable;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrUtils;

/**
 * Pole: nazwa, typ i wartość.
 */
class UdrField {	
    private String                 name;
    private FieldType              type;
    private Object                 value;
    
    UdrField(String fieldName, UdrIdentifier identifier) {
    	this.name = fieldName;
    	type = FieldType.IDENTIFIER;
    	value = identifier;
    }
    
    /**
     * Gives each type a non-null starting value: zero, false, the current time, a null identifier
     * from UdrUtils, an empty string, an empty MapStruct, or an empty ArrayTable with the given
     * element type. elementType is read only for TABLE.
     */
    UdrField(String fieldName, FieldType fieldType, FieldType elementType) throws UnsupportedTypeException {
    	this.name = fieldName;
    	type = fieldType;
    	switch(type) {
    	case BIGDECIMAL: 
    		value = BigDecimal.ZERO;
    		break;
    	case BOOLEAN:
    		value = new Boolean(false);
    		break;                                                     
    	case DATE:
    		value = new Date();
    		break;        
    	case IDENTIFIER:
    		value = UdrUtils.newNullIdentifier();
    		break;
    	case INTEGER:
    		value = new Integer(0);
    		break;              
    	case STRING:  
    		value = new String("");
    		break;   
    	case STRUCT:
    		value = new MapStruct();
    		break;                                                     
    	case TABLE:                                             
    		value = new ArrayTable(elementType);
    		break;
    	default:
    			throw new UnsupportedTypeException("Typ danych: " + type.toString() + " nie jest obs\u0142ugiwany przez ten konstruktor");     
    	}       
    }
    
    /**
     * A null isnull counts as "false", and "true" in any case makes the value null, except for
     * IDENTIFIER, which always keeps data as a String. BOOLEAN is true only for "true" in any
     * case. DATE reads data as milliseconds, so "1000" gives one second after the epoch. STRUCT
     * and TABLE throw.
     */
    UdrField(FieldType fieldType, String data, String fieldName, String isnull) throws UnsupportedTypeException {
    	this.name = fieldName;
    	this.type = fieldType;
    	
    	boolean datanull = false;
    	
    	if(isnull == null) {
    		isnull = "false";
    	}
    	
    	if(isnull.compareToIgnoreCase("true") == 0) {
    		datanull = true;
    	}        	
    	
    	switch(type) {
    	case BIGDECIMAL: 
    		if(datanull == true) {
    			value = null;
    			break;
    		}
    		else {
        		value = new BigDecimal(data);
        		break;
    		}
    		
    	case BOOLEAN:
    		if(datanull == true) {
    			value = null;
    			break;
    		}
    		else {
    			value = data.equalsIgnoreCase("true") ? new Boolean(true) : new Boolean(false);
    			break;
    		}
    		                                                
    	case DATE:
    		if(datanull == true) {
    			value = null;
    			break;
    		}
    		else {
    			value = new Date(new BigDecimal(data).longValue());
    			break;
    		}
    		
    	case IDENTIFIER: 
    		value = new String(data);
    		break;
    	case INTEGER:
    		if(datanull == true) {
    			value = null;
    			break;
    		}
    		else {
    			value = new Integer(data);
    			break;
    		}
    		              
    	case STRING:  
    		if(datanull == true) {
    			value = null;
    			break;
    		}
    		else {
    			value = new String(data);
    			break;
    		}
    	default:
    			throw new UnsupportedTypeException("Typ danych: " + type.toString() + " nie jest obs\u0142ugiwany przez ten konstruktor");     
    	}       
    		    	
    }    
        
    FieldType getType() {
    	return(type);
    }
    
    Object getValue() {
    	return(value);
    }
    
    String getName() {
    	return(name);
    }    
}
