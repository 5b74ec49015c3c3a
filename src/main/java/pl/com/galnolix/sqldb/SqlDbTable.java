/*
 * Keeps one table row as a map from upper-cased column name to a typed element, and builds SQL
 * text, named parameters and a UDR structure from it. A subclass registers its columns with the
 * put methods, which read each starting value from a UdrStruct. It then reads and writes the
 * columns through the get and set methods, which look each element up by its upper-cased name.
 * Every setValue marks its element as changed, and the onlyChanged flag of toUdr, prepareParams
 * and prepareUpdateSql uses that mark to limit output to edited columns. The SQL builders write
 * ":d" plus the column name as placeholders, and prepareParams names each parameter "d" plus the
 * same name, so the two match column by column.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public abstract class SqlDbTable {
	/**
	 * Keys are the upper-cased column names, the same strings each TableElement stores as its
	 * name, so an element's getName() finds it again here. Iteration order of this map is
	 * unspecified, and that order decides the column order in generated SQL and parameter lists.
	 */
	protected HashMap<String, TableElement> elements = null;

	protected SqlDbTable(){
		elements = new HashMap<String, TableElement>();
	}//constructor

	/**
	 * Joins the values of the listed columns with ":" in the order given, e.g. {"ID","CODE"} with
	 * 5 and "x" gives "5:x". Names with no element or a null value are skipped. Lookup here is not upper-cased, so
	 * names must already be upper case to match.
	 */
	protected String getIdAsHash (String [] els){
		String ret = "";
		for(int idx=0; idx < els.length; idx++){
			if (elements.get(els[idx]) == null || elements.get(els[idx]).getValue() == null)continue;
			if (ret.length() >0)ret+=":";
			ret+=elements.get(els[idx]).getValue().toString();
			
		}
		return ret;
	}

	/**
	 * Picks the add method by the runtime type of each value. A null value fails every instanceof
	 * test, so null columns are left out of the result rather than added as nulls. With
	 * onlyChanged true, only elements whose change flag is set are copied.
	 */
	protected UdrStruct toUdr(boolean onlyChanged){
		TBasicUdrStruct ret = new TBasicUdrStruct();
		for (TableElement nextEl : elements.values()){
			if ((onlyChanged)&&(!nextEl.isChange()))continue;
			if (nextEl.getValue() instanceof String){
				ret.addStringValue(nextEl.getName(), nextEl.getValue().toString());
			}else if (nextEl.getValue() instanceof UdrIdentifier){
				ret.addIdentifierValue(nextEl.getName(), (UdrIdentifier)nextEl.getValue());
			}else if (nextEl.getValue() instanceof IDateTime){
				ret.addDateValue(nextEl.getName(), ((IDateTime)nextEl.getValue()).getTime());
			}else if (nextEl.getValue() instanceof INumber){
				ret.addBigDecimalValue(nextEl.getName(), ((INumber)nextEl.getValue()).asBigDecimal());
			}else if (nextEl.getValue() instanceof Integer){
				//-- co zrobic z nullem...? narazie tak:
				ret.addIntegerValue(nextEl.getName(), (Integer)nextEl.getValue());
			}
		}//for
		return ret;
	}//toUdr

	/**
	 * Each put method replaces any element already registered under the same upper-cased name, so
	 * registering a column twice keeps only the last one. Identifier columns have no null option
	 * and stay null when the struct lacks the field.
	 */
	protected void putIdentifier(String keyName, UdrStruct inStruct){
		elements.put(keyName.toUpperCase(), new TableIdentifier(keyName, inStruct));
	}//putIdentifier

	/**
	 * Integers allow null by default, whereas the two-argument putString does not.
	 */
	protected void putInteger(String keyName, UdrStruct inStruct){
		putInteger(keyName, inStruct, true);
	}//putInteger

	protected void putInteger(String keyName, UdrStruct inStruct, boolean aNull){
		elements.put(keyName.toUpperCase(), new TableInteger(keyName, inStruct, aNull));
	}//putInteger

	protected void putDate(String keyName, UdrStruct inStruct){
		elements.put(keyName.toUpperCase(), new TableDate(keyName, inStruct));
	}//putDate

	protected void putDate(String keyName, UdrStruct inStruct, boolean aNull){
		elements.put(keyName.toUpperCase(), new TableDate(keyName, inStruct, aNull));
	}//putDate

	protected void putString(String keyName, UdrStruct inStruct){
		elements.put(keyName.toUpperCase(), new TableString(keyName, inStruct, false));
	}//putString

	protected void putString(String keyName, UdrStruct inStruct, boolean aNull){
		elements.put(keyName.toUpperCase(), new TableString(keyName, inStruct, aNull));
	}//putString

	protected void putDecimal(String keyName, UdrStruct inStruct){
		elements.put(keyName.toUpperCase(), new TableDecimal(keyName, inStruct) );
	}//putDecimal

	protected void putDecimal(String keyName, UdrStruct inStruct, boolean aNull){
		TableDecimal td = new TableDecimal(keyName, inStruct, aNull); 
		elements.put(keyName.toUpperCase(), td);
	}//putDecimal

	/**
	 * setPrecision runs after construction, so the value just read from the struct is rounded at
	 * once; e.g. prec 2 turns 3.14159 into 3.14. A prec of zero or below leaves values unrounded.
	 */
	protected void putDecimal(String keyName, UdrStruct inStruct, boolean aNull, int prec){
		TableDecimal te = new TableDecimal(keyName, inStruct, aNull);
		te.setPrecision(prec);
		elements.put(keyName.toUpperCase(), te);
	}//putDecimal

	/**
	 * Every getter and setter needs the column registered first: for an unknown name elements.get
	 * returns null and the call throws NullPointerException. A cast to the wrong type throws
	 * ClassCastException if the column was registered with another element type.
	 */
	protected Integer getInteger(String keyName){
		Object readObject = elements.get(keyName.toUpperCase()).getValue(); 
		if (readObject == null) return null;
		else return (Integer)readObject;
	}//integer

	/**
	 * Works for every element type because it only checks the stored value.
	 */
	protected boolean isNull(String keyName){
		return elements.get(keyName.toUpperCase()).getValue() == null; 
	}//isNull

	protected UdrIdentifier getIdentifier(String keyName){
		return (UdrIdentifier)elements.get(keyName.toUpperCase()).getValue();
	}//getIdentifier

	protected IDateTime getDate(String keyName){
		return (IDateTime)elements.get(keyName.toUpperCase()).getValue();
	}//getdate

	protected INumber getDecimal(String keyName){
		return (INumber)elements.get(keyName.toUpperCase()).getValue();
	}//getDecimal

	protected void setInteger(String keyName, Integer val){
		elements.get(keyName.toUpperCase()).setValue(val);
	}//set integer

	protected void setIdentifier(String keyName, UdrIdentifier val){
		elements.get(keyName.toUpperCase()).setValue(val);
	}//set identifier

	protected void setDate(String keyName, IDateTime dt){
		elements.get(keyName.toUpperCase()).setValue(dt);
	}//setDate

	protected void setDecimal(String keyName, INumber val){
		elements.get(keyName.toUpperCase()).setValue(val);
	}//setDecimal

	/**
	 * Adds into a decimal column and creates the column on first use. A new element is built with
	 * a null value and then set, so its change flag is on. An existing one gets val added to its
	 * current value, with null counted as zero; e.g. adding 1.5 to a column holding 2.5 leaves
	 * 4.0.
	 */
	protected void addDecimal(String keyName, INumber val){
		if (elements.get(keyName.toUpperCase()) == null){
			elements.put(keyName.toUpperCase(), new TableDecimal(keyName, (INumber)null));
			setDecimal(keyName, val);
		}else{
			((TableDecimal)elements.get(keyName.toUpperCase())).addValue(val);
		}
	}//addDecimal

	protected void setString(String keyName, String val){
		elements.get(keyName.toUpperCase()).setValue(val);
	}//setstring

	/**
	 * Uses toString of whatever value is stored, so it also reads non-string columns; e.g. an
	 * Integer 5 gives "5".
	 */
	protected String getString(String keyName){
		if (elements.get(keyName.toUpperCase()).getValue() == null)
			return null;
		else
			return elements.get(keyName.toUpperCase()).getValue().toString();
	}//getstring

	/**
	 * The element type registered for the column decides whether the time of day is kept.
	 */
	protected void setDateTime(String keyName, IDateTime dt){
		elements.get(keyName.toUpperCase()).setValue(dt);
	}//setDateTime

	protected void putDateTime(String keyName, UdrStruct inStruct){
		elements.put(keyName.toUpperCase(), new TableDateTime(keyName, inStruct));
	}//putDateTime

	protected void putDateTime(String keyName, UdrStruct inStruct, boolean aNull){
		elements.put(keyName.toUpperCase(), new TableDateTime(keyName, inStruct, aNull));
	}//putDateTime

	protected IDateTime getDateTime(String keyName){
		return (IDateTime)elements.get(keyName.toUpperCase()).getValue();
	}//getDateTime

	protected void clearChangeFlag(String keyName){
		elements.get(keyName.toUpperCase()).clearChange();
	}//clear keyName change flag

	protected boolean isChangeFlag(String keyName){
		return elements.get(keyName.toUpperCase()).isChange();
	}//isChangeFlag

	/**
	 * Fills target with separate copies of every element, keyed by getName(). That name is already
	 * upper case, so the keys match the ones used here. Each copy carries the change flag of its
	 * source. Entries already in target are removed first.
	 */
	protected void copyTo(HashMap<String, TableElement>target){
		target.clear();
		for (Iterator<String> elsIter = elements.keySet().iterator(); elsIter.hasNext();){
			TableElement curEl = elements.get(elsIter.next());
			TableElement newEl = curEl.duplicate();
			target.put(newEl.getName(), newEl);
		}//for
	}//copyTo

	/**
	 * After all flags are reset, later onlyChanged calls report only edits made from this point
	 * on.
	 */
	public void clearChangeFlag(){
		for (TableElement nextEl : elements.values()){
			nextEl.clearChange();
		}//for
	}//clearChangeFlag

	/**
	 * With every column marked changed, the onlyChanged variants behave like their full versions,
	 * e.g. to write the whole row.
	 */
	public void setChangeFlag(){
		for (TableElement nextEl : elements.values()){
			nextEl.setChange();
		}//for
	}//setChangeFlag

	/**
	 * Builds one named parameter per element to bind the ":d" placeholders written by the SQL
	 * builders. A null value becomes a typed null parameter, so the column type is still given.
	 * TableIdentifier elements match none of the branches and get no parameter.
	 */
	protected ArrayList<ISqlDbStatementNamedParam> prepareParams(boolean onlyChanged){
		ArrayList<ISqlDbStatementNamedParam> ret = TSqlDbNamedFactory.createEmptyParamList();
		for (TableElement nextEl : elements.values()){
			if (onlyChanged && !nextEl.isChange())continue;
			if (nextEl instanceof TableString){
				if (nextEl.getValue() == null){
					ret.add(TSqlDbNamedFactory.createNullParam("d"+nextEl.getName(), ISqlDbStatementBaseParam.ParamType.STRING));
				}else{
					ret.add(TSqlDbNamedFactory.createParam("d"+nextEl.getName(), nextEl.getValue().toString()));
				}
			}else if ((nextEl instanceof TableDate) || (nextEl instanceof TableDateTime)){
				if (nextEl.getValue() == null){
					ret.add(TSqlDbNamedFactory.createNullParam("d"+nextEl.getName(), ISqlDbStatementBaseParam.ParamType.TIMESTAMP));
				}else{
					ret.add(TSqlDbNamedFactory.createParam("d"+nextEl.getName(), (IDateTime)nextEl.getValue()));
				}
			}else if (nextEl instanceof TableDecimal){
				if (nextEl.getValue() == null){
					ret.add(TSqlDbNamedFactory.createNullParam("d"+nextEl.getName(), ISqlDbStatementBaseParam.ParamType.NUMBER));
				}else{
					ret.add(TSqlDbNamedFactory.createParam("d"+nextEl.getName(), (INumber)nextEl.getValue()));
				}
			}else if (nextEl instanceof TableInteger){
				if (nextEl.getValue() == null){
					ret.add(TSqlDbNamedFactory.createNullParam("d"+nextEl.getName(), ISqlDbStatementBaseParam.ParamType.INTEGER));
				}else{
					ret.add(TSqlDbNamedFactory.createParam("d"+nextEl.getName(), (Integer)nextEl.getValue()));
				}
			}
		}//for
		return ret;
	}//prepareParams

	/**
	 * Key columns never appear in the set list. Date columns are set to getdate() instead of a
	 * parameter. With onlyChanged, all other unchanged columns are left out. E.g. elements ID,
	 * NAME and MODIFIED with keys {"ID"} and dates {"MODIFIED"} give "update T set
	 * NAME=:dNAME,MODIFIED=getdate() where ID = :dID".
	 */
	protected String prepareUpdateSql(boolean onlyChanged, String tableName, String[] keyNames, String [] dateNames){
		String ret = "";
		String set = "";
		String start = "update "+tableName+" set ";
		//-- set tresc 
		for (Iterator<TableElement> recIter = elements.values().iterator(); recIter.hasNext();){
			TableElement nextEl = recIter.next();
			boolean found = false;
			for (int idx=0; idx < keyNames.length; idx++){
				if (nextEl.getName().equalsIgnoreCase(keyNames[idx])){
					found = true;
					break;
				}//fi
			}//for
			if (found)continue;
			if ((onlyChanged)&&(!nextEl.isChange()))continue;
			// Reaching this loop means found is still false, so the same flag can be reused for
			// the date-name check.
			for (int idx=0; idx < dateNames.length; idx++){
				if (nextEl.getName().equalsIgnoreCase(dateNames[idx])){
					found = true;
					break;
				}//fi
			}//for
			if (found)continue;
			if (set.length()!=0)set+=",";
			set+=(nextEl.getName()+"="+":d"+nextEl.getName());
		}//for
		//-- date columns are set to the server's current date
		for (int idx=0; idx < dateNames.length; idx++){
			// Every name in dateNames is added, whether or not it is registered as an element and
			// whether or not it changed.
			if (set.length()!=0)set+=",";
			set+=(dateNames[idx]+"="+"getdate()");
		}//for
		start += set;
		String where = start+" where ";
		for (int idx=0; idx < keyNames.length; idx++){
			if (idx > 0)where+=" and ";
			where+=(keyNames[idx] + " = :d"+keyNames[idx]);
		}
		//-- generuj sql ...
		ret = where;
		// set is empty only when dateNames is empty and no column passed the filters; the empty
		// string then tells the caller there is nothing to run.
		if (set.length()==0)ret = ""; //nothing to update
		return ret;
	}//prepareUpdateSql

	/**
	 * Returns the statement that turns explicit identity inserts on or off, but only when some key
	 * column already holds a value. With every key null it returns "", so the database assigns the
	 * identity. isNull needs each key name to be registered.
	 */
	protected String prepareIdentityInsert(String tableName, String [] keyNames, boolean onOrOff){
		String ret = "";
		//-- any non-null key column is enough
		for (int idx=0; idx < keyNames.length; idx++){
			if (!isNull(keyNames[idx])){
				ret = "set identity_insert "+tableName+((onOrOff)?(" on;"):(" off;"));
				break;
			}//fi
		}//for
		return ret;
	}//prepareIdentityInsert

	/**
	 * Columns named in idNames are left out while their value is null, so the database assigns
	 * them. Columns whose names appear in keyNames get getdate() as their value, and all others
	 * get a ":d" placeholder. E.g. elements ID (null) and NAME with idNames {"ID"} and no keyNames
	 * give "insert into T ( NAME ) values ( :dNAME )".
	 */
	protected String prepareInsertSqlSkipIdentityFields(String tableName, String [] keyNames, String idNames[]){
		String ret = "";
		String insert = "";
		String values = "";
		String start = "insert into "+tableName+" ( ";
		for (Iterator<TableElement> iter=elements.values().iterator(); iter.hasNext(); ){
			TableElement nextEl = iter.next();
			//-- skip identity fields that have no value
			boolean skip = false;
			for (int ii=0; ii < idNames.length; ii++){
				if (nextEl.getName().equalsIgnoreCase(idNames[ii])){
					skip = isNull(idNames[ii]);
					break;
				}//fi
			}//for
			if (skip)continue;
			// Both lists grow together, one entry each per column, so a comma goes into each from
			// the second column on and the two stay aligned.
			if (insert.length() != 0)insert+=",";
			if (values.length() != 0)values+=",";
			insert+=nextEl.getName();
			//-- date columns get the server's current date
			boolean found = false;
			for (int idx=0; idx < keyNames.length; idx++){
				if ((nextEl.getName().equalsIgnoreCase(keyNames[idx]))){
					found = true;
					break;
				}//fi
			}//for
			if (found)values+="getdate()";
			else values+=":d"+nextEl.getName();
		}//for
		ret = start+insert+" ) values ( "+values+" )";
		// With no columns left there is no statement, so "" is returned instead of an insert with
		// empty lists.
		if (insert.length()==0)ret = "";
		return ret;
	}//prepareInsertSqlSkipIdentityFields

	/**
	 * With no identity names, every element becomes a column of the insert.
	 */
	protected String prepareInsertSql(String tableName, String [] keyNames){
		return prepareInsertSqlSkipIdentityFields(tableName, keyNames, new String []{});
	}//prepareInsertSql

	/**
	 * Selects the row whose key columns equal the ":d" parameters; the key values are bound from
	 * prepareParams.
	 */
	protected String prepareSelectSql(String tableName, String [] keyNames){
		String ret = "select * from "+tableName;
		String where = ret+" where ";
		for (int idx=0; idx < keyNames.length; idx++){
			if (idx > 0)where+=" and ";
			where+=(keyNames[idx] + " = :d"+keyNames[idx]);
		}
		ret = where;
		return ret;
	}//prepareSelectSql

	/**
	 * Equality that handles null: two nulls are equal, a single null is not, and otherwise equals
	 * decides. The three helpers below follow the same pattern with their own comparison.
	 */
	protected static boolean strEqual(String val1, String val2){
		boolean ret = false;
		if ((val1 == null) && (val2 == null))ret = true;
		else if ((val1 == null )&&(val2 != null))ret = false;
		else if ((val1 != null )&&(val2 == null))ret = false;
		else{
			if (val1.equals(val2))ret = true;
		}//else
	return ret;
	}//strEqual

	protected static boolean decimalEqual(INumber val1, INumber val2){
		boolean ret = false;
		if ((val1 == null) && (val2 == null))ret = true;
		else if ((val1 == null )&&(val2 != null))ret = false;
		else if ((val1 != null )&&(val2 == null))ret = false;
		else{
			if (0 == val1.compareTo(val2))ret = true;
		}//else
		return ret;
	}//decimalEqual .

	protected static boolean intEqual(Integer val1, Integer val2){
		boolean ret = false;
		if ((val1 == null) && (val2 == null))ret = true;
		else if ((val1 == null )&&(val2 != null))ret = false;
		else if ((val1 != null )&&(val2 == null))ret = false;
		else{
			if (val1.equals(val2))ret = true;
		}//else
		return ret;
	}//intEqual

	protected static boolean dtEqual(IDateTime val1, IDateTime val2){
		boolean ret = false;
		if ((val1 == null) && (val2 == null))ret = true;
		else if ((val1 == null )&&(val2 != null))ret = false;
		else if ((val1 != null )&&(val2 == null))ret = false;
		else{
			if (val1.compareTo(val2) == 0)ret = true;
		}//else
		return ret;
	}//dtEqual

	/**
	 * Element for a timestamp column; its getDate keeps the full millisecond value.
	 */
	protected class TableDateTime extends TableElement{
		/**
		 * Until a constructor replaces it, the value is the current moment, so a column missing
		 * from the struct starts at now.
		 */
		IDateTime value = getDate(TDateTimeFactory.createDateTime().getTime().getTime());

		TableDateTime (String keyName, UdrStruct inStruct){
			super(keyName);
			try{
				// A field that is present but null becomes null, while an absent field keeps the
				// current-time default. allowNull stays true in this constructor.
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldDateValue(this.name) != null)){
					this.value = getDate(inStruct.getFieldDateValue(this.name).getTime());
				}else if ((inStruct.hasField(this.name)) 
							&&(inStruct.getFieldDateValue(this.name) == null)){
					this.value = null;
				}//if value ...
			}catch(UdrException ex){
				// On a UdrException the stack trace is printed and the element keeps whatever
				// value it had by then.
				ex.printStackTrace();
			}//catch
		}//constructor

		TableDateTime (String keyName, UdrStruct inStruct, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			try{
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldDateValue(this.name) != null)){
					this.value = getDate(inStruct.getFieldDateValue(this.name).getTime());
				}else if (aNull){
					this.value = null;
				}else{
					// Unlike the other branches, this value is used as the factory returns it and
					// is not passed through getDate.
					this.value = TDateTimeFactory.createDateTime(); //never null here
				}//if value ...
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		/**
		 * Used by duplicate; a non-null value is rebuilt from its milliseconds through getDate.
		 */
		TableDateTime(String n, IDateTime val){
			super(n);
			if (val==null)this.value = null;
			else this.value = getDate(val.getTime().getTime());
		}//constructor

		protected IDateTime getDate(long dt){
			return TDateTimeFactory.createDateTime(dt);
		}//getDate

		public IDateTime getValue() {
			return this.value;
		}//getValue

		/**
		 * When nulls are not allowed, a null is ignored and the old value stays, but the change
		 * flag is set in every case.
		 */
		void setValue(Object val) {
			if (val == null){
				if (allowNull)this.value = null;
			}else{
				this.value = getDate(((IDateTime)val).getTime().getTime());
			}//else
			change = true;
		}//setValue

		public TableDateTime duplicate (){
			TableDateTime ret = new TableDateTime(this.name, this.value);
			ret.change = this.change;
			return ret;
		}//duplicate
	}//class

	/**
	 * Element for a date-only column; its getDate drops the time of day from every value it
	 * stores, including the default.
	 */
	protected class TableDate extends TableElement{
		IDateTime value = getDate(TDateTimeFactory.createDateTime().getTime().getTime());

		TableDate (String keyName, UdrStruct inStruct){
			super(keyName);
			try{
				// In this constructor an absent or null field keeps the default, today at
				// midnight, instead of becoming null.
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldDateValue(this.name) != null)){
					this.value = getDate(inStruct.getFieldDateValue(this.name).getTime());
				}//if value ...
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		TableDate (String keyName, UdrStruct inStruct, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			try{
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldDateValue(this.name) != null)){
					this.value = getDate(inStruct.getFieldDateValue(this.name).getTime());
				}else if (aNull){
					this.value = null;
				}else{
					this.value = getDate(TDateTimeFactory.createDateTime().getTime().getTime()); //never null here
				}//if value ...
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		TableDate(String n, IDateTime val){
			super(n);
			if (val==null)this.value = null;
			else this.value = getDate(val.getTime().getTime());
		}//constructor

		protected IDateTime getDate(long dt){
			IDateTime ret = TDateTimeFactory.createDateTime(dt);
			//line below: drops the time part, leaving 00:00:00
			try{
				ret = TDateTimeFactory.createDateTime(ret.getYear(), ret.getMonth(), ret.getDay());
			}catch(EInvalidDateTimeException ex){
				ex.printStackTrace();
			}//catch
			return ret;
		}//getDate

		public IDateTime getValue() {
			return this.value;
		}//getValue

		/**
		 * Handles null the same way as TableDateTime.setValue. A non-null value is cut to
		 * midnight, e.g. 14:35 on some day becomes 00:00:00 of that day.
		 */
		void setValue(Object val) {
			if (val == null){
				if (allowNull)this.value = null;
			}else{ 
				this.value = getDate(((IDateTime)val).getTime().getTime());
			}//else
			change = true;
		}//setValue

		public TableDate duplicate(){
			TableDate ret = new TableDate(this.name, this.value);
			ret.change = this.change;
			return ret;
		}//duplicate
	}//class

	/**
	 * Element for a text column; the value is stored and returned as new String objects.
	 */
	protected class TableString extends TableElement{
		protected String value = new String("");

		TableString (String keyName, String inVal, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			// A null input stays null only when nulls are allowed; otherwise it becomes the empty
			// string.
			if (inVal == null){
				if (aNull)this.value = null;
				else this.value = "";  
			}else
				this.value = new String(inVal);
		}//constructor

		TableString (String keyName, UdrStruct inStruct, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			try{
				// An absent field is treated like a null one.
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldStringValue(this.name) != null)){
					this.value = new String(inStruct.getFieldStringValue(this.name));
				}else if (this.allowNull){
					this.value = null;
				}else{
					this.value = "";
				}//if value ...
					
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		public String getValue() {
			if (this.value == null)return null;
			else
				return new String(this.value);
		}//getValue

		/**
		 * A null here is never ignored: it becomes null or "" depending on allowNull. Any other
		 * object is stored through toString, e.g. Integer 7 becomes "7".
		 */
		void setValue(Object val) {
			if (val == null){
				if (allowNull)this.value = null;
				else
					this.value="";
			}else
				this.value = new String(val.toString());
			change = true;
		}//setValue	

		public TableString duplicate(){
			// Passes allowNull on, so the copy treats nulls the same way.
			TableString ret = new TableString(this.name, this.value, this.allowNull);
			ret.change = this.change; 
			return ret;
		}//duplicate
	}//class

	/**
	 * Element for a decimal column, with optional rounding to a number of places.
	 */
	protected class TableDecimal extends TableElement{
		protected INumber value = TNumbersFactory.createNumber(0);
		/**
		 * -1 means no rounding; setValue and setPrecision round only when this is above zero.
		 */
		protected int locPrec = -1;

		TableDecimal (String keyName, UdrStruct inStruct){
			super(keyName);
			try{
				// An absent or null field yields null in this constructor.
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldBigDecimalValue(this.name) != null)){
					this.value = TNumbersFactory.createNumber(inStruct.getFieldBigDecimalValue(this.name));
				}else
					this.value = null;
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		TableDecimal (String keyName, UdrStruct inStruct, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			try{
				if ((inStruct.hasField(this.name)) 
					&&(inStruct.getFieldBigDecimalValue(this.name) != null)){
					this.value = TNumbersFactory.createNumber(inStruct.getFieldBigDecimalValue(this.name));
				}else if (aNull){
					this.value = null;
				}else{
					// Columns that do not allow null start at zero.
					this.value = TNumbersFactory.ZERO;
				}//else
					
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		TableDecimal(String keyName, INumber val){
			super(keyName);
			if (val==null)this.value = null;
			else {
				this.value = TNumbersFactory.createNumber(val);
			}//else
		}//constructor

		public INumber getValue() {
			return this.value;
		}//getValue

		public void setPrecision(int prec){
			this.locPrec = prec;
			if (this.locPrec > 0 && this.value != null) this.value = this.value.round(this.locPrec);
		}//setPrecision

		void setValue(Object val) {
			if (val == null){
				if (allowNull)this.value = null;
			}else{
				// The incoming number is rebuilt through the factory and then rounded; e.g. with
				// locPrec 2, setting 3.14159 stores 3.14.
				this.value = TNumbersFactory.createNumber((INumber)val);
				if (this.locPrec > 0)
					this.value = this.value.round(this.locPrec);
					
			}
			change = true;
		}//setValue	

		/**
		 * A null current value counts as zero; the sum is stored and the change flag is set.
		 */
		void addValue(INumber val) {
			if (this.value== null) this.value = TNumbersFactory.ZERO;
			this.value = this.value.add(val);
			change = true;
		}//addValue

		public TableDecimal duplicate(){
			TableDecimal ret = new TableDecimal(this.name, this.value);
			ret.change = this.change;
			// locPrec is copied separately because the constructor used here does not take it.
			ret.locPrec = this.locPrec;
			return ret;
		}//duplicate
	}//class

	/**
	 * Element for an integer column.
	 */
	protected class TableInteger extends TableElement{
		protected Integer value = 0;

		TableInteger (String keyName, Integer val){
			super(keyName);
			this.value = val;
		}//constructor

		TableInteger (String keyName, UdrStruct inStruct, boolean aNull){
			super(keyName);
			this.allowNull = aNull;
			try{
				// Integer, BigDecimal and Long field values are converted through
				// UdrFactory.getKeyIdAsInt. Any other type, or an absent field, is treated like
				// null and becomes null or 0 depending on aNull.
				if ((inStruct.hasField(this.name)) &&(inStruct.getFieldObjectValue(this.name) != null)&&
					((inStruct.getFieldObjectValue(this.name) instanceof Integer)||
					 (inStruct.getFieldObjectValue(this.name) instanceof BigDecimal)||	
					 (inStruct.getFieldObjectValue(this.name) instanceof Long))){
					this.value = new Integer(UdrFactory.getKeyIdAsInt(inStruct.getFieldObjectValue(this.name)));
				}else if (aNull){
					this.value = null;
				}else{
					this.value = 0;
				}//if value ...
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		public Integer getValue() {
			return this.value;
		}//getValue

		void setValue(Object val) {
			if (val == null){ 
				if (allowNull)this.value = null;
			}else{
				// A non-Integer argument throws ClassCastException.
				this.value = (Integer)val;
			}//else
			change = true;
		}//setValue	

		public TableInteger duplicate(){
			TableInteger ret = new TableInteger(this.name, this.value);
			ret.change = this.change;
			return ret;
		}//duplicate
	}///class

	/**
	 * Element for an identifier column; it has no null option of its own.
	 */
	protected class TableIdentifier extends TableElement{
		protected UdrIdentifier value = null;

		TableIdentifier (String keyName, UdrIdentifier val){
			super(keyName);
			this.value = val;
		}//constructor

		TableIdentifier (String keyName, UdrStruct inStruct){
			super(keyName);
			try{
				// An absent or null field leaves the value null.
				if ((inStruct.hasField(this.name)) &&(inStruct.getFieldIdentifierValue(this.name) != null)&&
					(inStruct.getFieldIdentifierValue(this.name) instanceof UdrIdentifier)){
					this.value = 
						inStruct.getFieldIdentifierValue(this.name);
				}//fi
			}catch(UdrException ex){
				ex.printStackTrace();
			}//catch
		}//constructor

		public UdrIdentifier getValue() {
			return this.value;
		}//getValue

		/**
		 * Null is always stored, whatever allowNull says.
		 */
		void setValue(Object val) {
			this.value = (UdrIdentifier)val;
			change = true;
		}//setValue	

		public TableIdentifier duplicate(){
			TableIdentifier ret = new TableIdentifier(this.name, this.value);
			ret.change = this.change;
			return ret;
		}//duplicate
	}///class

	/**
	 * Base of all column elements: it holds a fixed upper-case name, a change flag and the
	 * allowNull rule that each subclass applies in its setValue.
	 */
	protected abstract class TableElement{
		/**
		 * False on creation, so values loaded by a constructor count as unchanged until setValue,
		 * setChange or addValue runs.
		 */
		protected boolean change;
		protected boolean allowNull = true;
		protected String name;
		TableElement(String keyName){
			// Upper-casing here makes getName() equal to the map key used by the put methods.
			this.name = new String(keyName.toUpperCase());
		}//constructor

		public boolean isChange(){
			return change;
		}//isChange

		void clearChange(){
			change = false;
		}//clearChange

		void setChange(){
			change = true;
		}//setChange

		public String getName(){
			return new String(this.name);
		}//getName()

		/**
		 * Implementations copy at least the name, the value and the change flag.
		 */
		public abstract TableElement duplicate(); 
		public abstract Object getValue();
		abstract void setValue(Object val);

	}///class TableElement

}///class
