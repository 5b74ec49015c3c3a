/*
 * Builds one SQL condition per instance for product queries. A static factory fixes the filter
 * kind and stores its argument. getSQLAndClause then turns that kind into a fragment starting with
 * " AND ", and getSQLAndParams returns the named parameters that fragment refers to. The two
 * switches are paired by kind, so each :Name placeholder in a fragment must match a parameter name
 * returned for the same kind. The kinds that list values (product types, unit ids, active and
 * excisable flags) write those values straight into the fragment and return only a parameter with
 * an empty-string value.
 */
package pl.com.galnolix.android.db.filters;

import java.math.BigDecimal;
import java.util.EnumSet;

import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Instances never change after construction. The runtime type of value depends on filterType and
 * is cast back in both switches, so a factory must store exactly the type its matching case casts
 * to.
 */
public class TProductItemFilter implements IFilter {

	private final EFilterType filterType;
	/**
	 * Holds an Integer for id kinds, a String for text and flag-list kinds, a String[2] for the
	 * barcode range, an EnumSet for the type kinds and an int[] for unit name ids.
	 */
	private final Object value;

	private TProductItemFilter(EFilterType filterType, Object value) {
		this.filterType = filterType;
		this.value = value;
	}

	public static TProductItemFilter createProductGroupId(int productGroupId) {
		return new TProductItemFilter(EFilterType.PRODUCT_GROUP_ID, productGroupId);
	}

	public static IFilter createProductId(int productId) {
		return new TProductItemFilter(EFilterType.PRODUCT_ID, productId);
	}

	public static IFilter createProductBarcode(String barcode) {
		return new TProductItemFilter(EFilterType.PRODUCT_BARCODE, barcode);
	}

	public static IFilter createProductBarcodeBetween(String startBarcode, String endBarcode) {
		return new TProductItemFilter(EFilterType.PRODUCT_BARCODE_BETWEEN, new String[] { startBarcode, endBarcode });
	}

	public static TProductItemFilter createProductNameLike(String name) {
		return new TProductItemFilter(EFilterType.PRODUCT_NAME_LIKE, name);
	}

	public static TProductItemFilter createProductNameEquals(String name) {
		return new TProductItemFilter(EFilterType.PRODUCT_NAME_EQUALS, name);
	}

	/**
	 * This produces the PRODUCT_BARCODE_LIKE kind, which matches any of the product's barcode
	 * rows. Any wildcard characters must already be in codeFilter; none are added here.
	 */
	public static TProductItemFilter createProductCodeLike(String codeFilter) {
		return new TProductItemFilter(EFilterType.PRODUCT_BARCODE_LIKE, codeFilter);
	}

	/**
	 * The set is stored by reference, so changing it later changes the clause built from this
	 * filter.
	 */
	public static TProductItemFilter createproductTypeIn(EnumSet<EProductType> productTypes) {
		return new TProductItemFilter(EFilterType.PRODUCT_TYPE_IN, productTypes);
	}

	public static TProductItemFilter createproductTypeNotIn(EnumSet<EProductType> productTypes) {
		return new TProductItemFilter(EFilterType.PRODUCT_TYPE_NOT_IN, productTypes);
	}

	public static TProductItemFilter createProductUnitNameIdIn(int ... unitNameIds) {
		return new TProductItemFilter(EFilterType.PRODUCT_UNITNAMEID_IN, unitNameIds);
	}

	/**
	 * The empty string only fills the value field; the fragment for this kind uses no value.
	 */
	public static IFilter createProductIsFavorite() {
		return new TProductItemFilter(EFilterType.PRODUCT_IS_FAVORITE, "");
	}

	public static IFilter createProductIsHiddenOnPanels() {
		return new TProductItemFilter(EFilterType.PRODUCT_ISHIDDENONPANELS, "");
	}

	public static TProductItemFilter createProductIsHiddenOnBiller() {
		return new TProductItemFilter(EFilterType.PRODUCT_ISHIDDENONBILLER, "");
	}

	public static TProductItemFilter createProductIsHideOnPos(){
		return new TProductItemFilter(EFilterType.PRODUCT_ISHIDEONPOS, "");
	}

	/**
	 * Builds the list of allowed IsActive values. For example, (true, true) gives "0,1", (true,
	 * false) gives "1", and (false, false) gives an empty string, which yields "Product.IsActive
	 * IN()".
	 */
	public static TProductItemFilter createProductIsActive(boolean isActive, boolean isNotActive){
		StringBuilder statusInStr = new StringBuilder();
		if (isNotActive) { //notActiveStatus 0
			statusInStr.append("0,");
		}
		if (isActive) { //activeStatus : 1
			statusInStr.append("1,");
		}
		if (statusInStr.toString().endsWith(",")) {
			statusInStr.deleteCharAt(statusInStr.length() - 1);
		}
		return new TProductItemFilter(EFilterType.PRODUCT_ISACTIVE_IN, statusInStr.toString());
	}

	public static IFilter createProductExternalId(String value) {
		return new TProductItemFilter(EFilterType.PRODUCT_EXTERNAL_ID, value);
	}

	/**
	 * Same scheme as createProductIsActive, applied to the IsExisable column: (false, true) gives
	 * "0".
	 */
	public static TProductItemFilter createProductIsExisable(boolean isExisable, boolean isNotExisable){
		StringBuilder statusInStr = new StringBuilder();
		if (isNotExisable) { //notExisable : 0
			statusInStr.append("0,");
		}
		if (isExisable) { //exisable : 1
			statusInStr.append("1,");
		}
		if (statusInStr.toString().endsWith(",")) {
			statusInStr.deleteCharAt(statusInStr.length() - 1);
		}
		return new TProductItemFilter(EFilterType.PRODUCT_IS_EXISABLE, statusInStr.toString());
	}

	@Override
	public EFilterType getFilterType() {
		return filterType;
	}

	@Override
	public Object getFilterValue() {
		return value;
	}

	@Override
	public ISqlDbStatementNamedParam[] getSQLAndParams() {
		// Returns null for kinds not listed here, whereas getSQLAndClause returns an empty string
		// for them.
		switch (filterType) {
			case PRODUCT_ID:
				// The cast works because createProductId boxed its int into an Integer.
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("ProductId", (Integer) value) };
			case PRODUCT_GROUP_ID:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("GroupId", (Integer) value) };
			case PRODUCT_BARCODE:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("Barcode", (String) value) };
			case PRODUCT_BARCODE_LIKE:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("BarcodeLike", (String) value) };
			case PRODUCT_BARCODE_BETWEEN:
			    // Both bounds become numbers through TTools.parseLong with default 0, so 13-digit codes
			    // keep their full value against the integer cast of the default barcode.
			    return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("StartBarcode", BigDecimal.valueOf(TTools.parseLong(((String[]) value)[0], 0))), TSqlDbNamedFactory.createParam("EndBarcode", BigDecimal.valueOf(TTools.parseLong(((String[]) value)[1], 0))) };
			case PRODUCT_NAME_LIKE:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("Name", (String) value) };
			case PRODUCT_NAME_EQUALS:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("NameEquals", (String) value) };
			case PRODUCT_TYPE_IN:
				// The type list is written into the fragment, so this parameter only carries an
				// empty string and :ProductTypeIn does not appear in the clause.
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("ProductTypeIn", "") };
			case PRODUCT_TYPE_NOT_IN:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("ProductTypeNotIn", "") };
			case PRODUCT_UNITNAMEID_IN:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("ProductUnitNameIdIn", "") };
			case PRODUCT_ISACTIVE_IN:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("IsActiveIn", "") };
			case PRODUCT_IS_FAVORITE:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("Favorite", "") };
			case PRODUCT_ISHIDDENONPANELS:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("HiddenOnPanels", "") };
			case PRODUCT_ISHIDDENONBILLER:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("HiddenOnBiller", "") };
			case PRODUCT_ISHIDEONPOS:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("HideOnPos", "") };
			case PRODUCT_EXTERNAL_ID:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("ExternalId", (String) value) };
			case PRODUCT_IS_EXISABLE:
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("IsExisableIn", "") };
			default:
				return null;
		}
	}

	@Override
	public String getSQLAndClause() {
		// Every non-empty fragment begins with " AND ", so it can only follow an existing
		// condition. Unqualified columns such as Name and GroupId rely on the outer query's
		// tables, while others are qualified with "Product.".
		switch (filterType) {
			case PRODUCT_ID:
				return " AND " + "ProductId=:ProductId";
			case PRODUCT_GROUP_ID:
				return " AND " + "GroupId=:GroupId";
			case PRODUCT_BARCODE:
				// Matches if any barcode row of the product equals the value, not only its default
				// barcode.
				return " AND " + "ProductId IN" + "(SELECT ProductId FROM Barcode WHERE Code = :Barcode)";
			case PRODUCT_BARCODE_LIKE:
				return " AND " + "ProductId IN" + "(SELECT ProductId FROM Barcode WHERE Code LIKE :BarcodeLike)";
			// Unlike the other barcode kinds, this compares only the product's default barcode
			// column, cast to bigint, rather than rows of the Barcode table.
			case PRODUCT_BARCODE_BETWEEN:
				return " AND " +  "CAST(Barcode_DefaultBarcode AS bigint) BETWEEN :StartBarcode AND :EndBarcode";
			case PRODUCT_NAME_LIKE:
				return " AND " + "Name LIKE :Name";
			case PRODUCT_NAME_EQUALS:
				return " AND " + "Name = :NameEquals";
			case PRODUCT_TYPE_IN:
				StringBuilder typeInStr = new StringBuilder();
				// Iterates in the EnumSet's enum order. For example, types whose getValue()
				// returns 1 and 3 give "ProductType IN(1,3)"; an empty set leaves "ProductType
				// IN()".
				for (EProductType type : (EnumSet<EProductType>) value) {
					typeInStr.append(type.getValue());
					typeInStr.append(',');
				}
				if (typeInStr.toString().endsWith(",")){
					typeInStr.deleteCharAt(typeInStr.length()-1);
				}
				return " AND " + "ProductType IN(" + typeInStr.toString() + ")";
			case PRODUCT_TYPE_NOT_IN:
				StringBuilder typeNotInStr = new StringBuilder();
				// Same list building as PRODUCT_TYPE_IN, but negated with NOT IN.
				for (EProductType type : (EnumSet<EProductType>) value) {
					typeNotInStr.append(type.getValue());
					typeNotInStr.append(',');
				}
				if (typeNotInStr.toString().endsWith(",")){
					typeNotInStr.deleteCharAt(typeNotInStr.length()-1);
				}
				return " AND " + "ProductType NOT IN(" + typeNotInStr.toString() + ")";
			case PRODUCT_UNITNAMEID_IN:
				// The int[] stored by createProductUnitNameIdIn is joined with commas by
				// TTools.strJoinSeparated.
				return " AND " + "UnitNameId IN(" + TTools.strJoinSeparated(",", (int[]) value) + ")";
			case PRODUCT_ISACTIVE_IN:
			 	// The prebuilt string from createProductIsActive is inserted as is, for example
			 	// "Product.IsActive IN(0,1)".
			 	return " AND " + "Product." + "IsActive IN(" + (String) value + ")";
			case PRODUCT_IS_FAVORITE:
				// Any non-zero Favorite value passes.
				return " AND " + "Product." + "Favorite <> 0";
			case PRODUCT_ISHIDDENONPANELS:
				// Excludes products whose group has HiddenOnPanels = 1. A product whose GroupId
				// matches no ProductGroup row still passes.
				return " AND NOT EXISTS(SELECT * " + "FROM ProductGroup WHERE HiddenOnPanels = 1 " + "AND GroupId = Product.GroupId)";
			case PRODUCT_ISHIDDENONBILLER:
				return " AND NOT EXISTS(SELECT * " + "FROM ProductGroup WHERE HiddenOnBiller = 1 " + "AND GroupId = Product.GroupId)";
			case PRODUCT_ISHIDEONPOS:
				// Only products with HideOnPos exactly 0 pass.
				return " AND " + "Product." + "HideOnPos = 0";
			case PRODUCT_EXTERNAL_ID:
				return " AND " + "Product." + "ExternalId=:ExternalId";
			case PRODUCT_IS_EXISABLE:
				return " AND " + "Product." + "IsExisable IN(" + (String) value + ")";
			default:
				return "";
		}
	}
}
