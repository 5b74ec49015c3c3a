/*
 * Typed, named column values for an entity, each with a flag recording whether it was modified.
 * Every subclass is filled either from an explicit value or from a UdrStruct record looked up by
 * the field's upper-cased name. If that lookup finds no field, returns null or throws
 * UdrException, the field keeps its default; the exception is printed and swallowed. setValue
 * marks the field changed, duplicate carries the flag across to the copy, and clearChange resets
 * it.
 */
package pl.com.galnolix.sqldb;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

abstract class EntityField {
	
	protected String name;
	/**
	 * Constructors leave this false, so a field freshly loaded from a record counts as unchanged
	 * until setValue or addValue runs.
	 */
	protected boolean change;
	
	EntityField(String name){
		// A null name throws NullPointerException here. Upper-casing turns "id" into "ID", and
		// that form is the key the subclass constructors pass to UdrStruct.
		this.name = new String(name.toUpperCase());
	};
	
	void clearChange() {
		change = false;
	}
	
	String getName() {
		return new String(name);
	}
	
	boolean isChange() {
		return change;
	}
	
	abstract EntityField duplicate();
	abstract Object getValue();
	abstract void setValue(Object obj);
	
	public interface IdField {
		boolean isAutoincrement();
	};
	
	/**
	 * The constructor taking a value always leaves autoincrement false; only the record
	 * constructor can set it.
	 */
	static class IdIntegerField extends IntegerField implements IdField{
		private boolean autoincrement = false;
		IdIntegerField(String name, int value) {
			super(name, value);
		}	
		@Override
		IdIntegerField duplicate() {
			IdIntegerField duplicate = new IdIntegerField(name, 0);
			duplicate.setValue(getValue());
			duplicate.autoincrement = autoincrement;
			// This must follow setValue, which marked the copy changed; it restores the original's
			// flag instead.
			duplicate.change = change;
			return duplicate;
		}
		IdIntegerField(String name, UdrStruct udrRecord, boolean autoincrement) {
			super(name, udrRecord);
			this.autoincrement = autoincrement;
		}	
		public boolean isAutoincrement() {
			return autoincrement;
		}		
	};
	
	static class IdStringField extends StringField implements IdField{
		private boolean autoincrement = false;
		IdStringField(String name, String value) {
			super(name, value);
		}	
		@Override
		IdStringField duplicate() {
			// Going through the value constructor avoids setValue, so the copy's flag comes only
			// from the next line.
			IdStringField duplicate = new IdStringField(name, getValue());
			duplicate.autoincrement = autoincrement;
			duplicate.change = change;
			return duplicate;
		}
		IdStringField(String name, UdrStruct udrRecord, boolean autoincrement) {
			super(name, udrRecord);
			this.autoincrement = autoincrement;
		}	
		public boolean isAutoincrement() {
			return autoincrement;
		}		
	};
	
	static class StringField extends EntityField {

		private String value;
		
		StringField(String name, String value) {
			super(name);
			this.value = new String("");
			// A null value throws NullPointerException from the String constructor.
			this.value = new String(value);		
		};
		
		StringField(String name, UdrStruct udrRecord){
			super(name);
			this.value = new String("");
			try {
				// getFieldStringValue is called twice: once for the null check and once to copy
				// the result.
				if(udrRecord.hasField(this.name))
					if(udrRecord.getFieldStringValue(this.name) != null)
						this.value = new String(udrRecord.getFieldStringValue(this.name));
			 } catch (UdrException  e) { 
				 e.printStackTrace();
			 };
		}

		@Override
		StringField duplicate() {
			StringField duplicate = new StringField(name, value);
			duplicate.change = change;
			return duplicate;	
		}

		@Override
		String getValue() {
			return new String(value);
		}

		@Override
		void setValue(Object value) {
			// Any object is stored as its toString, so Integer 5 becomes "5"; null throws
			// NullPointerException.
			this.value = new String(value.toString());
			change = true;
		}
	};
	
	static class DecimalField extends EntityField {

		private INumber value;
		
		DecimalField(String name, UdrStruct udrRecord){
			super(name);
			// Zero stays when the record lacks the field, holds null, or throws.
			value = TNumbersFactory.createNumber(0);
			try {
				if(udrRecord.hasField(this.name))
					if(udrRecord.getFieldBigDecimalValue(this.name) != null)
						this.value =  TNumbersFactory.createNumber(udrRecord.getFieldBigDecimalValue(this.name));
			 } catch (UdrException  e) { 
				 e.printStackTrace();
			 };
		}
		
		DecimalField(String name, INumber value){
			super(name);
			this.value = TNumbersFactory.createNumber(value);
		}
		
		/**
		 * Replaces the stored number with the result of INumber.add and marks the field changed.
		 */
		void addValue(INumber valueToAdd) {
			value = value.add(valueToAdd);
			change = true;
		}

		@Override
		DecimalField duplicate() {
			DecimalField duplicate = new DecimalField(name, value);
			duplicate.change = change;
			return duplicate;	
		}

		@Override
		INumber getValue() {
			// Returns the stored INumber itself, unlike StringField, which hands back a new
			// String.
			return value;
		}

		@Override
		void setValue(Object value) {
			// Anything other than an INumber throws ClassCastException.
			this.value =  TNumbersFactory.createNumber((INumber)value);
			change = true;
		}
	
	};
	
	static class IntegerField extends EntityField {
		
		private Integer value;
		
		IntegerField(String name,  int initValue) {
			super(name);
			value = 0;
			value = initValue;
		}

		IntegerField(String name, UdrStruct udrRecord){
			super(name);
			value = 0;
			try {
				if(udrRecord.hasField(this.name))
					if(udrRecord.getFieldObjectValue(this.name) != null)
						this.value = UdrFactory.getKeyIdAsInt(udrRecord.getFieldObjectValue(this.name));
			 } catch (UdrException  e) { 
				 e.printStackTrace();
			 };
		 }

		@Override
		IntegerField duplicate() {
			  IntegerField duplicate = new  IntegerField(name, 0);
			  // Assigning directly instead of calling setValue keeps the copy's flag equal to the
			  // original's.
			  duplicate.value = value;
			  duplicate.change = change;
			  return duplicate;
		}

		@Override
		Integer getValue() {
			return value;
		}

		@Override
		void setValue(Object value) {
			// Non-Integer input throws ClassCastException; null is accepted, and getValue then
			// returns null.
			this.value = (Integer)value;
			change = true;
		}
	};
	
	static class DateField extends EntityField {

		/**
		 * 1 enables autocompletion on both insert and update, 2 only on update, and any other
		 * value on neither.
		 */
		protected int autocomplete;
		protected IDateTime value;
		
		DateField(String name, IDateTime value, int autocomplete) {
			super(name);
			this.value = TDateTimeFactory.createDateTime();
			// The given date is rebuilt from its millisecond count through getDate.
			this.value = getDate(value.getTime().getTime());
			this.autocomplete = autocomplete;
		}

		DateField(String name, UdrStruct udrRecord, int autocomplete){
			super(name);
			// If the record yields no date, the value produced by the factory's no-argument call
			// stays.
			value = TDateTimeFactory.createDateTime();
			this.autocomplete = autocomplete;
			try {
				if(udrRecord.hasField(this.name))
					if(udrRecord.getFieldDateValue(this.name) != null)
						this.value = getDate((udrRecord.getFieldDateValue(this.name).getTime()));
			 } catch (UdrException  e) { 
				 e.printStackTrace();
			 };
		 }

		@Override
		DateField duplicate() {
			  DateField duplicate = new  DateField(name, value, autocomplete);
			  duplicate.change = change;
			  return duplicate;
		}

		@Override
		IDateTime getValue() {
			return value;
		}
		
		boolean isInsertAutocomplete() {
			return this.autocomplete == 1;
		}
		
		boolean isUpdateAutocomplete() {
			// For example, autocomplete 2 gives true here but false in isInsertAutocomplete.
			return this.autocomplete == 1 || this.autocomplete == 2; 
		}
		
		@Override
		void setValue(Object value) {
			// Non-IDateTime input throws ClassCastException; the date is again rebuilt from its
			// milliseconds.
			this.value = getDate(((IDateTime)value).getTime().getTime());
			change = true;
		}
		
		private IDateTime getDate(long miliseconds) {
			return TDateTimeFactory.createDateTime(miliseconds);
		}
	};

}
