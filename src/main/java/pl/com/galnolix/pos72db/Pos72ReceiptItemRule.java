/*
 * Maps one row of the ReceiptItemRule table onto the field map inherited from SqlDbTable, with
 * typed getters and setters that read and write named entries which updateStructure builds from a
 * UdrStruct. A row is created either empty or from a fetched struct and filled through the
 * setters. It is then written with store, which updates or inserts by the five key columns listed
 * in idFlds. wczytajListe reads back the rows of one rule and one receipt-points entry as a
 * UdrTable. The connection passed in is released only when the caller asks for it.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.sqldb.ESqlDbException;
import pl.com.galnolix.sqldb.ISqlDbResource;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.SqlDbTable;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;

public class Pos72ReceiptItemRule extends SqlDbTable implements Cloneable{

	private String tableName  =  "ReceiptItemRule";
	/**
	 * Empty list handed to both prepareUpdateSql and prepareInsertSql in store.
	 */
	private String[] tsFlds = new String[] {};
	/**
	 * Key columns for prepareUpdateSql; they are the same five columns that store uses to check
	 * whether a row already exists.
	 */
	private String[] idFlds = new String[] {"RuleId", "PosId", "ReceiptItemId", "ReceiptId", "Type"};
	public Pos72ReceiptItemRule() {
		super();
		// The empty TBasicUdrStruct still goes through updateStructure, so the field map is
		// rebuilt and the change flag set, just as for a fetched row.
		this.updateStructure(new TBasicUdrStruct());
	}

	public Pos72ReceiptItemRule(UdrStruct struct) {
		super();
		// Builds the field map from the given struct, for example a row element returned by
		// wczytajListe.
		this.updateStructure(struct);
	}
	
	
	public void setRuleId(int ruleId) {
		this.setInteger("RuleId", ruleId);
	}

	public int getRuleId() {
		return getInteger("RuleId");
	}
	
	
	public void setPosId(int posId) {
		this.setInteger("PosId", posId);
	}

	public int getPosId() {
		return getInteger("PosId");
	}


	public void setReceiptItemId(int receiptItemId) {
		this.setInteger("ReceiptItemId", receiptItemId);
	}

	public int getReceiptItemId() {
		return getInteger("ReceiptItemId");
	}


	public void setReceiptId(int receiptId) {
		this.setInteger("ReceiptId", receiptId);
	}

	public int getReceiptId() {
		return getInteger("ReceiptId");
	}
	
	/**
	 * Type is a key column in store; the writer in Pos72ReceiptPoints fills it with a counter, 0
	 * for an item's first entry under a rule and 1 for the next.
	 */
	public void setType(int type) {
		this.setInteger("Type", type);
	}

	public int getType() {
		return getInteger("Type");
	}
	
	
	public void setNumber1(INumber number) {
		this.setDecimal("Number1", number);
	}

	public INumber getNumber1() {
		return getDecimal("Number1");
	}
	
	public void setNumber2(INumber number) {
		this.setDecimal("Number2", number);
	}

	public INumber getNumber2() {
		return getDecimal("Number2");
	}
	
	public void setNumber3(INumber number) {
		this.setDecimal("Number3", number);
	}

	public INumber getNumber3() {
		return getDecimal("Number3");
	}
	
	public void setNumber4(INumber number) {
		this.setDecimal("Number4", number);
	}

	public INumber getNumber4() {
		return getDecimal("Number4");
	}
	
	
	/**
	 * Metoda ustawia parametr Int1.
	 * @param value
	 */
	public void setInt1(Integer value) {
		this.setInteger("Int1", value);
	}

	/**
	 * Metoda zwraca parametr Int1.
	 * @return
	 */	
	public Integer getInt1() {
		return getInteger("Int1");
	}
	
	/**
	 * Metoda ustawia drugi parametr Int2.
	 * @param value
	 */
	public void setInt2(Integer value) {
		this.setInteger("Int2", value);
	}
	
	public Integer getInt2() {
		return this.getInteger("Int2");
	}
	/**
	 * Ustawia pole Str1.
	 * @param str1
	 */
	public void setStr1(String str1){
		this.setString("Str1", str1);
	}
	
	/**
	 * Zwraca pole Str1.
	 * @return
	 */
	public String getStr1() {
		return this.getString("Str1");
	}
	

	
	/**
	 * Ustawia pole ReceiptPointsOrdinal.
	 * @param receiptPointsOrdinal
	 */
	public void setReceiptPointsOrdinal(int receiptPointsOrdinal) {
		// Holds the Ordinal of the parent ReceiptPoints row, which ties this item rule to that row
		// and is one of the filters in wczytajListe.
		this.setInteger("ReceiptPointsOrdinal", receiptPointsOrdinal);
	}
	
	/**
	 * Zwraca pole ReceiptPointsOrdinal.
	 * @return
	 */
	public Integer getReceiptPointsOrdinal() {
		return this.getInteger("ReceiptPointsOrdinal");
	}


	/**
	 * Metoda aktualizuje strukturkę dla przekazanej struktury UdrStruct
	 * @param struct
	 */
	private void updateStructure(UdrStruct struct) {
		// Wyczyszczenie elementów tablicy.
		elements = new HashMap<>();

		// Dodanie elementów.
		this.putInteger("RuleId", struct);
		// Each put reads the named field from struct into the freshly created map, so a field not
		// listed here is absent from this object.
		this.putInteger("PosId", struct);
		this.putInteger("ReceiptItemId", struct);
		this.putInteger("ReceiptId", struct);
	
		this.putInteger("Type", struct);
		this.putInteger("ReceiptPointsOrdinal", struct);
		
		this.putDecimal("Number1", struct);
		this.putDecimal("Number2", struct);
		this.putDecimal("Number3", struct);
		this.putDecimal("Number4", struct);
		
		this.putInteger("Int1", struct);
		this.putInteger("Int2", struct);
		
		this.putString("Str1", struct);

		// Flaga zmiany zostanie ustawiona na true, poniewaz zmianie uleglo wiele elementow.
		super.setChangeFlag();

	}
	
	
	/**
	 * metoda wczytuje wszystkie reguly pozycji paragonu dla podanych parametrow
	 * @param sql
	 * @param posId
	 * @param receiptId
	 * @param ruleId
	 * @param receiptPointsOrdinal
	 * @param releaseConnection
	 * @return
	 * @throws Exception
	 */
	public static UdrTable wczytajListe(ISqlDbResource sql, int posId, int receiptId, int ruleId, int receiptPointsOrdinal, boolean releaseConnection) throws Exception 
	{
		TBaseUdrTable regulyTabelaUDR;
		
        UdrClosableIterator it = null;
        
        try {
            // Przygotowanie iteratora.
        	ArrayList<ISqlDbStatementNamedParam> sqlParams = TSqlDbNamedFactory.createEmptyParamList();
    		// All four filters are equality tests, so a row is returned only when it matches every
    		// argument.
    		sqlParams.add(TSqlDbNamedFactory.createParam("dPosId", posId));
    		sqlParams.add(TSqlDbNamedFactory.createParam("dReceiptId", receiptId));
    		sqlParams.add(TSqlDbNamedFactory.createParam("dRuleId", ruleId));
    		sqlParams.add(TSqlDbNamedFactory.createParam("dReceiptPointsOrdinal", receiptPointsOrdinal));
  
    		
    		// Sorting by ReceiptItemId hands the caller the items in id order.
    		String query = "SELECT ReceiptItemRule.* "
			+ " FROM ReceiptItemRule "
        	+ " WHERE PosId = :dPosId AND ReceiptId = :dReceiptId AND "
        	+ " RuleId =:dRuleId AND"
        	+ " ReceiptPointsOrdinal=:dReceiptPointsOrdinal "
        	+ " ORDER BY ReceiptItemId";
    		
    		
            it = TSqlDbNamedFactory.readIteratorWithRowConv(sql, query, sqlParams, null, false);
            
            // A query with no matching rows leaves this table empty rather than null.
            regulyTabelaUDR = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);

            while (it.next()) {
            	regulyTabelaUDR.addElement(it.getCurrentValue());
            }
            
        } catch (ESqlDbException ex) {
            // Only ESqlDbException is rewrapped as a plain Exception, keeping its message and
            // cause; other failures pass through unchanged.
            throw new Exception(ex.getMessage(), ex);
        } finally {
            
            // Runs on success and failure alike; the connection is released before the iterator is
            // closed.
            if (releaseConnection) {
                sql.release();
            }
            if (it != null) {
                it.close();
            }

        }
		
		return regulyTabelaUDR;

	}
	

	/**
	 * Returns the fixed value in parentheses padded with spaces, " (2065) ".
	 */
	private static String skipRuleType() {
		StringBuffer code = new StringBuffer();
		code.append(" (");
		code.append(2065);
		code.append(") ");
		return code.toString();
	}
	
	public void store(boolean updateIfExists, ISqlDbResource sql, boolean releaseConnection) throws ESqlDbException {
		
		try {
			if (updateIfExists) {
				// prepareParams(true) supplies the parameters for both the existence check and the
				// update; the insert branch asks for prepareParams(false) instead.
				ArrayList<ISqlDbStatementNamedParam> sqlParams = this.prepareParams(true);

				// Looks for an existing row by all five key columns, Type included; a null struct
				// means there is none.
				UdrStruct regulyStruct = TSqlDbNamedFactory.readStructOrNullWithRowConv(sql, "select RuleId from " + tableName + " where RuleId = :dRuleId and PosId = :dPosId"
						+ " and ReceiptItemId = :dReceiptItemId and ReceiptId = :dReceiptId and Type = :dType", sqlParams, null, false);
				
				boolean configExists = regulyStruct != null;

				if (configExists) {
					TSqlDbNamedFactory.write(sql, this.prepareUpdateSql(true, tableName, idFlds, tsFlds), sqlParams, "", false);
				} else {
					TSqlDbNamedFactory.write(sql, this.prepareInsertSql(tableName, tsFlds), this.prepareParams(false), "", false);
				}
			} else {
				// Without updateIfExists the row is always inserted, with no existence check.
				TSqlDbNamedFactory.write(sql, this.prepareInsertSql(tableName, tsFlds), this.prepareParams(false), "", false);
			}

			// Reached only if no write threw, so a failed store leaves the change flag set.
			this.clearChangeFlag();
		} finally {
			if (releaseConnection) {
				sql.release();
			}
		}
	}

	
	@Override
	public Object clone() {
		Pos72ReceiptItemRule clone = new Pos72ReceiptItemRule();
		// copyTo fills the fresh instance's field map from this object's elements.
		super.copyTo(clone.elements);
		return clone;
	}

}
