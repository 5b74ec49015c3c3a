/*
 * Links a VAT rate to a product id for one of two transition types, gtGastro or gtCathering, and
 * can be read from a UDR record or written with a named-parameter SQL insert. A record whose
 * VatRateId is not in the given rate list is rejected with NoSuchElementException, which
 * TGastroTransitionList catches and logs. Instances order by the numeric value of their VAT rate,
 * and product id 0 means no product is assigned.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilitiesandroid.R;

public class TGastroTransition implements Comparable<TGastroTransition>{
	
	public enum EGastroTransType {
		gtGastro(0),
		gtCathering(1);

		private final int value;

		EGastroTransType(int value) {
			this.value = value;
		}

		/**
		 * An unknown stored value maps to gtCathering, for example 5 gives gtCathering.
		 */
		public static EGastroTransType createEnum(int i) {
			for (EGastroTransType e : values())
				if (i == e.value)
					return (e);
			return (gtCathering);
		}
		public int getValue() {
			return value;
		}
	};
	
	private EGastroTransType type;
	private TVatRate vatRate;
	private int productId;
	private String productName;
	
	public TGastroTransition(UdrStruct fs, TVatRateList vatRateList) throws UdrException, NoSuchElementException {
		vatRate = vatRateList.getById(fs.getFieldIntegerValue("VatRateId"));
		if(vatRate==null) throw new NoSuchElementException();
		productId = fs.getFieldIntegerValue("ProductId");
		type = EGastroTransType.createEnum(fs.getFieldIntegerValue("Type"));
		productName = fs.getFieldStringValue("Name");
	}
	
	
	public TGastroTransition(EGastroTransType type, TVatRate vatRate, int productId, String productName) {
		this.type = type;
		this.vatRate = vatRate;
		this.productId = productId;
		this.productName = productName;
	}


	public TVatRate getVatRate() {
		return vatRate;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId, String productName) {
		this.productId = productId;
		this.productName = productName;
	}


	/**
	 * An id of 0 marks an unassigned transition, shown with a localized placeholder text instead
	 * of the stored name.
	 */
	public String getProductName() {
		if(productId==0)
			return TApp.getContext().getString(R.string.gastrotr_notset);
		return productName;
	}


	public EGastroTransType getType() {
		return type;
	}
	
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> fs = new HashMap<String, UdrStruct.FieldType>();
		fs.put("VatRateId", FieldType.INTEGER);
		fs.put("ProductId", FieldType.INTEGER);
		fs.put("Type", FieldType.INTEGER);
		fs.put("Name", FieldType.STRING);
		return fs;
	}
	/**
	 * Parameters match the placeholders of toSQLInsert; the product name is not written.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLParams() {
		ArrayList<ISqlDbStatementNamedParam> ret = new ArrayList<ISqlDbStatementNamedParam>();
		ret.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
		ret.add(TSqlDbNamedFactory.createParam("VatRateId", vatRate.getId()));
		ret.add(TSqlDbNamedFactory.createParam("ProductId", productId));
		return ret;
	}


	/**
	 * Compares only rate values, so two transitions of different types with the same rate compare
	 * as equal.
	 */
	@Override
	public int compareTo(TGastroTransition another) {
		return   vatRate.asNumValue().compareTo(another.vatRate.asNumValue());
	}


	public String toSQLInsert() {
		return "INSERT INTO GastroTransition (Type, VatRateId, ProductId) VALUES (:Type, :VatRateId, :ProductId)";
	}
	
}
