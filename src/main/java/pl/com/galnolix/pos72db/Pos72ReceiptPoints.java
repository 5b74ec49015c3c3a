/*
 * Maps one row of the ReceiptPoints table onto the SqlDbTable field map and adds static helpers
 * that write, delete and read such rows for one POS and receipt. In
 * writeReceiptPointsWithReceiptItemRule, each rule struct becomes one ReceiptPoints row with a
 * per-rule Ordinal. Each of that rule's items then becomes a Pos72ReceiptItemRule row that carries
 * the Ordinal as ReceiptPointsOrdinal. store updates or inserts by the four key columns in idFlds,
 * so writing the same input twice updates the rows it found instead of adding new ones. The read
 * methods return either a raw UdrTable joined with PointsRule or a list of row objects.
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
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class Pos72ReceiptPoints extends SqlDbTable implements Cloneable {

	
	/**
	 * Values kept in the Type column; the writer falls back to TYPE_REGULA_WEB when a rule has no
	 * ReceiptPointsType field, and delete filters on this column.
	 */
	public static final int TYPE_PUNKTY = 0;
	public static final int TYPE_REGULA_WEB = 1;
	public static final int TYPE_KUPON_EMISJA = 2;
	public static final int TYPE_KUPON_KONSUMPCJA = 3;
	public static final int TYPE_POWIADOMIENIE = 4;
	
	private String tableName = "ReceiptPoints";
	
	private String[] tsFlds = new String[] {};
	/**
	 * Key columns for prepareUpdateSql; Ordinal is what lets one receipt hold several rows for the
	 * same rule.
	 */
	private String[] idFlds = new String[] {"RuleId", "PosId", "ReceiptId", "Ordinal"};
	
	
	
	public Pos72ReceiptPoints () {
		super();
		this.updateStructure(new TBasicUdrStruct());
	}
	
	public Pos72ReceiptPoints(UdrStruct struct)
	{
		super();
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
		return this.getInteger("PosId");
	}

	public void setReceiptId(int receiptId) {
		this.setInteger("ReceiptId", receiptId);
	}

	public int getReceiptId() {
		return getInteger("ReceiptId");
	}
	
	
	public void setStr1(String str1) {
		this.setString("Str1", str1);
	}

	public String getStr1() {
		return getString("Str1");
	}
	
	public void setPoints(INumber points) {
		this.setDecimal("Points", points);
	}
	
	public INumber getPoints() {
		return this.getDecimal("Points");
	}	
	
	public int getType() {
		return this.getInteger("Type");
	}
	
	public void setType(int type) {
		this.setInteger("Type", type);
	}
	
	public int getOrdinal() {
		return this.getInteger("Ordinal");
	}
	
	public void setOrdinal(int value) {
		this.setInteger("Ordinal", value);
	}
	
	
	
	
	public void setNumber_1(INumber value) {
		this.setDecimal("Number_1", value);
	}
	
	public INumber getNumber_1() {
		return this.getDecimal("Number_1");
	}
	
	
	public void setNumber_2(INumber value) {
		this.setDecimal("Number_2", value);
	}
	
	public INumber getNumber_2() {
		return this.getDecimal("Number_2");
	}
	
	
	public void setNumber_3(INumber value) {
		this.setDecimal("Number_3", value);
	}
	
	public INumber getNumber_3() {
		return this.getDecimal("Number_3");
	}
	
	
	public int getInt_1() {
		return this.getInteger("Int_1");
	}
	
	public void setInt_1(int value) {
		this.setInteger("Int_1", value);
	}
	
	public int getInt_2() {
		return this.getInteger("Int_2");
	}
	
	public void setInt_2(int value) {
		this.setInteger("Int_2", value);
	}
	
	
	@Override
	public Object clone() {
		// copyTo fills the fresh instance's field map from this object's elements.
		Pos72ReceiptPoints clone = new Pos72ReceiptPoints();
		super.copyTo(clone.elements);
		return clone;
	}


	private void updateStructure(UdrStruct struct) {
		// Wyczyszczenie elementów tablicy.
		elements = new HashMap<>();

		// Dodanie elementów.
		this.putInteger("RuleId", struct);
		this.putInteger("PosId", struct);
		this.putInteger("ReceiptId", struct);
	
		this.putInteger("Type", struct);
		this.putInteger("Ordinal", struct);	
		
		this.putDecimal("Points", struct);
		// Str1 is added with an extra true argument, unlike the other puts here.
		this.putString("Str1", struct, true);

		this.putDecimal("Number_1", struct);
		this.putDecimal("Number_2", struct);
		this.putDecimal("Number_3", struct);
		
		this.putInteger("Int_1", struct);
		this.putInteger("Int_2", struct);	
		

		// Flaga zmiany zostanie ustawiona na true, poniewaz zmianie ulegly wszystkie elementy.
		super.setChangeFlag();

	}
	
	
	
	/**
	 * Writes one ReceiptPoints row per entry of rulesTable and, beneath each, one ReceiptItemRule
	 * row per entry of that rule's ReceiptItemRuleTbl, turning item UUIDs into receipt item ids
	 * through itemMap. Every store call passes releaseConnection false, so the connection stays
	 * with the caller. Rows stored before a failure are not removed by this method.
	 */
	public static void writeReceiptPointsWithReceiptItemRule(ISqlDbResource sql, int posId, int receiptId, UdrTable rulesTable, IUdrIdFactory udrIdFactory, HashMap<String, Integer> itemMap) throws ESqlDbException{
		try{
			
			// Counts how many times each rule has appeared in this call; it lives for the whole
			// loop, so repeated rules get rising ordinals.
			HashMap<String, Integer> receiptPointsOrdinalMap = new HashMap<String, Integer>();
			
			
			for (int ruleInd = 0; ruleInd < rulesTable.getCount(); ruleInd++){
				UdrStruct rule = (UdrStruct) rulesTable.getValue(ruleInd);
				
				UdrIdentifier ruleId = rule.getFieldIdentifierValue("RuleId");				
					
								
				
				// posId and receiptId stay the same for the whole call, so in effect the key
				// varies only with the rule identifier's hash code.
				String key = Integer.toString(posId) + ";" + Integer.toString(receiptId) + ";" + ruleId.getHashCode();
				Integer receiptPointsOrdinal = receiptPointsOrdinalMap.get(key);
				
				// The first time a key is seen it gets 0 and each later time adds 1, so three
				// rules with the same RuleId get Ordinals 0, 1 and 2 and their ReceiptPoints keys
				// stay distinct.
				if(receiptPointsOrdinal == null){
					receiptPointsOrdinal = 0;
				} else {
					receiptPointsOrdinal = receiptPointsOrdinal + 1;
				}
				
				receiptPointsOrdinalMap.put(key, receiptPointsOrdinal);
			
								
				// Str1 stays empty unless the rule has one of these fields; when both are present
				// ReceiptPointsAccountId wins because it is read last.
				String str1 = "";
				
				if(rule.hasField("CouponCode")){
					str1 = rule.getFieldStringValue("CouponCode");					
				}
				
				if(rule.hasField("ReceiptPointsAccountId")){
					str1 = rule.getFieldStringValue("ReceiptPointsAccountId");	
				}				
				
				INumber discount = TNumbersFactory.ZERO;
				
				// DiscountedValue takes precedence over Discount; with neither, Number_1 is
				// written as zero.
				if(rule.hasField("DiscountedValue")){
					discount = TNumbersFactory.createNumber(rule.getFieldBigDecimalValue("DiscountedValue"));
				} else if(rule.hasField("Discount")){
					discount = TNumbersFactory.createNumber(rule.getFieldBigDecimalValue("Discount"));
				}
				
				// A missing Number_2 or Number_3 becomes null, and a missing Int_1 or Int_2
				// becomes 0.
				INumber number2 = rule.hasField("Number_2") ? TNumbersFactory.createNumber(rule.getFieldBigDecimalValue("Number_2")) : null;
				INumber number3 = rule.hasField("Number_3") ? TNumbersFactory.createNumber(rule.getFieldBigDecimalValue("Number_3")) : null;
				
				int int1 = rule.hasField("Int_1") ? rule.getFieldIntegerValue("Int_1") : 0;
				int int2 = rule.hasField("Int_2") ? rule.getFieldIntegerValue("Int_2") : 0;
				int type = rule.hasField("ReceiptPointsType") ? rule.getFieldIntegerValue("ReceiptPointsType") : Pos72ReceiptPoints.TYPE_REGULA_WEB;
				
				
				Pos72ReceiptPoints receiptPoints = new Pos72ReceiptPoints(); 
				
				receiptPoints.setPosId(posId);
				receiptPoints.setReceiptId(receiptId);
				// getIntFromId turns the rule's identifier into the integer stored in the RuleId
				// column.
				receiptPoints.setRuleId(udrIdFactory.getIntFromId(ruleId));
				receiptPoints.setOrdinal(receiptPointsOrdinal);
				// This path always writes Points as zero.
				receiptPoints.setPoints(TNumbersFactory.ZERO);
				receiptPoints.setStr1(str1);
				receiptPoints.setNumber_1(discount);
				receiptPoints.setNumber_2(number2);
				receiptPoints.setNumber_3(number3);
				receiptPoints.setInt_1(int1);
				receiptPoints.setInt_2(int2);
				receiptPoints.setType(type);
				// With updateIfExists true, a row with the same RuleId, PosId, ReceiptId and
				// Ordinal is updated instead of inserted again.
				receiptPoints.store(true, sql, false);
				
	
				//wpisujemy dane do ReceiptItemRule
				HashMap<String, Integer> receiptItemRuleOrdinalMap = new HashMap<String, Integer>();
				
				
				// Read without a hasField check, unlike the optional fields above.
				UdrTable rulesItemTable = rule.getFieldTableValue("ReceiptItemRuleTbl");

				
				for(int i = 0; i < rulesItemTable.getCount(); i++){
					
					UdrStruct ruleItem = (UdrStruct) rulesItemTable.getValue(i);
				
					String rulesItemUUID = ruleItem.getFieldStringValue("UUIDReceiptItem");
				
					// A UUID absent from itemMap yields null, and passing that null to
					// setReceiptItemId(int) throws on unboxing, which ends the whole call as
					// ESqlDbException.
					Integer receiptItemId = itemMap.get(rulesItemUUID);			
					
					
					String itemRuleKey = Integer.toString(posId) + ";" + Integer.toString(receiptId) + ";" + ruleId.getHashCode() + ";" + receiptItemId;
					Integer receiptItemRuleOrdinal = receiptItemRuleOrdinalMap.get(itemRuleKey);
					
					// The item counter map is new for each rule, so counts restart per rule; an
					// item listed twice under one rule gets 0 and then 1, and these go into Type,
					// a key column of ReceiptItemRule.
					if(receiptItemRuleOrdinal == null){
						receiptItemRuleOrdinal = 0;
					} else {
						receiptItemRuleOrdinal = receiptItemRuleOrdinal + 1;
					}
					
					receiptItemRuleOrdinalMap.put(itemRuleKey, receiptItemRuleOrdinal);
					
					
					Pos72ReceiptItemRule receiptItemRule = new Pos72ReceiptItemRule();
					
					receiptItemRule.setPosId(posId);
					receiptItemRule.setReceiptId(receiptId);
					receiptItemRule.setRuleId(udrIdFactory.getIntFromId(ruleId));
					receiptItemRule.setReceiptItemId(receiptItemId);
					receiptItemRule.setType(receiptItemRuleOrdinal);
					// Links the item row to the ReceiptPoints row just stored, through that row's
					// Ordinal.
					receiptItemRule.setReceiptPointsOrdinal(receiptPointsOrdinal);
					
					
					
					// Number1 is read unconditionally; the other numbers and ints are copied only
					// when the item has them.
					receiptItemRule.setNumber1(TNumbersFactory.createNumber(ruleItem.getFieldBigDecimalValue("Number1")));
					
					if(ruleItem.hasField("Number2")){
						receiptItemRule.setNumber2(TNumbersFactory.createNumber(ruleItem.getFieldBigDecimalValue("Number2")));
					}
					
					if(ruleItem.hasField("Number3")){
						receiptItemRule.setNumber3(TNumbersFactory.createNumber(ruleItem.getFieldBigDecimalValue("Number3")));
					}
					
					if(ruleItem.hasField("Number4")){
						receiptItemRule.setNumber4(TNumbersFactory.createNumber(ruleItem.getFieldBigDecimalValue("Number4")));
					}
					
					if(ruleItem.hasField("Int1")){
						receiptItemRule.setInt1(ruleItem.getFieldIntegerValue("Int1"));
					}
					
					if(ruleItem.hasField("Int2")){
						receiptItemRule.setInt2(ruleItem.getFieldIntegerValue("Int2"));
					}
					
					receiptItemRule.setStr1("");
					
					// Like the parent row, this is updated rather than duplicated when a row with
					// the same RuleId, PosId, ReceiptItemId, ReceiptId and Type already exists.
					receiptItemRule.store(true, sql, false);
					
				}
			}
		} catch (Throwable e) {
			// Any Throwable, runtime errors included, is rethrown as ESqlDbException with the
			// original message and cause.
			throw new ESqlDbException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Metoda usuwa wszystkie regulu punktowe dla podanych parametrów
	 * @param sql
	 * @param posId
	 * @param receiptId
	 * @param type
	 * @param releaseConnection
	 * @throws Exception 
	 */
	public static void delete(ISqlDbResource sql, int posId, int receiptId, int type, boolean releaseConnection) throws Exception {
		// Deletes the receipt's ReceiptPoints rows of the given type; the connection is released in
		// finally only when asked.
		try {
			 ArrayList<ISqlDbStatementNamedParam> sqlParams = TSqlDbNamedFactory.createEmptyParamList();
	         sqlParams.add(TSqlDbNamedFactory.createParam("dPosId", posId));
	         sqlParams.add(TSqlDbNamedFactory.createParam("dReceiptId", receiptId));
	         sqlParams.add(TSqlDbNamedFactory.createParam("dType", type));
	         
	         StringBuffer query = new StringBuffer("")
				.append("delete from ReceiptPoints ")
				.append("where PosId = :dPosId and ReceiptId = :dReceiptId and Type = :dType");
				
	         // The number of deleted rows is not checked here.
	         TSqlDbNamedFactory.write(sql, query.toString(), sqlParams, "", false);   
		} catch (ESqlDbException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (releaseConnection) {
                sql.release();
            }
        }
	}
	
	/**
	 * metoda wczytuje wszystkie regulu punktowe dla podanych parametrow
	 * @param sql
	 * @param posId
	 * @param receiptId
	 * @param branch
	 * @param releaseConnection
	 * @return
	 * @throws Exception
	 */
	public static UdrTable wczytajListe(ISqlDbResource sql, int posId, int receiptId, int branch, boolean releaseConnection) throws Exception 
	{
		TBaseUdrTable regulyTabelaUDR;
		
        UdrClosableIterator it = null;
        
        try {
            // Przygotowanie iteratora.
        	 ArrayList<ISqlDbStatementNamedParam> sqlParams = TSqlDbNamedFactory.createEmptyParamList();
        	 sqlParams.add(TSqlDbNamedFactory.createParam("dPosId", posId));
        	 sqlParams.add(TSqlDbNamedFactory.createParam("dReceiptId", receiptId));
        	 sqlParams.add(TSqlDbNamedFactory.createParam("dBranch", branch));
        	 
        	 // The left join adds ExternalRuleId and Branch from PointsRule, but the branch test
        	 // in WHERE drops rows whose RuleId has no PointsRule match, because their Branch is
        	 // null.
        	 StringBuffer query = new StringBuffer("")
 				.append("select ReceiptPoints.*, PointsRule.ExternalId as ExternalRuleId, PointsRule.Branch  ")
 				.append("from ReceiptPoints ")
 				.append("left join PointsRule on (ReceiptPoints.RuleId = PointsRule.RuleId) ")
 				.append("where PosId = :dPosId and ReceiptId = :dReceiptId and PointsRule.branch = :dBranch");
        	 

            it = TSqlDbNamedFactory.readIteratorWithRowConv(sql, query.toString(), sqlParams, null, false);
            
            // A query with no matching rows leaves this table empty rather than null.
            regulyTabelaUDR = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);

            while (it.next()) {
            	regulyTabelaUDR.addElement(it.getCurrentValue());
            }
            
        } catch (ESqlDbException ex) {
            // Only ESqlDbException is rewrapped; other failures pass through unchanged.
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
	 * Reads every ReceiptPoints row of one receipt, whatever its Type, and wraps each one as a
	 * Pos72ReceiptPoints built from the row struct.
	 */
	public static ArrayList<Pos72ReceiptPoints> wczytaj(ISqlDbResource sql, int posId, int receiptId, boolean releaseConnection) throws Exception {
		
		ArrayList<Pos72ReceiptPoints> result = new ArrayList<>();
		
		UdrClosableIterator it = null;
		 
		 
        try 
        {
            
           ArrayList<ISqlDbStatementNamedParam> sqlParams = TSqlDbNamedFactory.createEmptyParamList();
	       sqlParams.add(TSqlDbNamedFactory.createParam("dPosId", posId));
	       sqlParams.add(TSqlDbNamedFactory.createParam("dReceiptId", receiptId));		         
           
           String query = "select * from ReceiptPoints where PosId = :dPosId and ReceiptId = :dReceiptId";
			    		 
	       it = TSqlDbNamedFactory.readIteratorWithRowConv(sql, query, sqlParams, null, false);
            
           while (it.next()) {
        	   UdrStruct receiptPoints = it.getCurrentValue();
        	   // Objects built this way carry the change flag set by updateStructure.
        	   Pos72ReceiptPoints pts = new Pos72ReceiptPoints(receiptPoints);
        	   result.add(pts);
            }
            
        } catch (ESqlDbException ex) {
            // Only ESqlDbException is rewrapped as a plain Exception; other failures pass through
            // unchanged.
            throw new Exception(ex.getMessage(), ex);
        } finally {
            
            if (releaseConnection) {
                sql.release();
            }
            
            if (it != null) {
                it.close();
            }
        }

		return result;		
	}

	
	public void store(boolean updateIfExists, ISqlDbResource sql, boolean releaseConnection) throws ESqlDbException {
		
		try {
			if (updateIfExists) {
				ArrayList<ISqlDbStatementNamedParam> sqlParams = this.prepareParams(true);

				// Existence is checked on the four idFlds columns; a null struct means there is no
				// such row.
				UdrStruct regulyStruct = TSqlDbNamedFactory.readStructOrNullWithRowConv(sql, "select RuleId from " + tableName + " where RuleId = :dRuleId and PosId = :dPosId " + 
																					" and ReceiptId = :dReceiptId and Ordinal = :dOrdinal", sqlParams, null, false);
				
				boolean configExists = regulyStruct != null;

				if (configExists) {
					TSqlDbNamedFactory.write(sql, this.prepareUpdateSql(true, tableName, idFlds, tsFlds), sqlParams, "", false);
				} else {
					TSqlDbNamedFactory.write(sql, this.prepareInsertSql(tableName, tsFlds), this.prepareParams(false), "", false);
				}
			} else {
				// Without updateIfExists an insert is attempted with no existence check.
				TSqlDbNamedFactory.write(sql, this.prepareInsertSql(tableName, tsFlds), this.prepareParams(false), "", false);
			}

			// Skipped when a write throws, which leaves the change flag set.
			this.clearChangeFlag();
		} finally {
			if (releaseConnection) {
				sql.release();
			}
		}
		
	}
	
	

}
