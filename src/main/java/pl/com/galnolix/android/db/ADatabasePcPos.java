/*
 * Base for a point-of-sale database that builds SQL fragments. It makes comma-separated column
 * lists for customer, product and receipt queries from field enums, in the order the fields are
 * given. It adds an is-active filter only when the caller has not supplied one, and binds an IN
 * list for payment completion states. getProductItemInternalField maps a field to a description
 * column and joins the pieces that subclasses return from getProductDescription. The list builders
 * share the same cleanup of trailing separators.
 */
package pl.com.galnolix.android.db;

import java.util.ArrayList;

import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.filters.TCommonFilter;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;

abstract public class ADatabasePcPos implements IDatabase {

	/**
	 * With firstIsFieldId, the id column is prepended unless the caller already listed it or asked
	 * for all columns. collate adds COLLATE LOCALIZED to the two name columns. For example,
	 * {cfName} with firstIsFieldId true and collate false gives
	 * "Customer.CustomerId,Customer.Name". An empty array with firstIsFieldId false gives an empty
	 * string.
	 */
	protected String prepareCustomerFieldNames(ECustomerFields[] fields, boolean firstIsFieldId, boolean collate) {

		boolean fieldIdExists = false;
		boolean allExists = false;
		for (ECustomerFields field : fields) {
			if (field == ECustomerFields.cfCustomerId) {
				fieldIdExists = true;
			}
			if(field == ECustomerFields.cfAll) {
				allExists = true;
			}
		}

		StringBuilder fieldList = new StringBuilder();

		if (firstIsFieldId && !fieldIdExists && !allExists) {
			fieldList.append("Customer.CustomerId,");
		}

		for (ECustomerFields field : fields) {
			switch (field) {
				case cfAll:
					fieldList.append("Customer.*,");
					break;
				case cfCustomerId:
					fieldList.append("Customer.CustomerId,");
					break;
				case cfName:
					if (collate) {
						fieldList.append("Customer.Name COLLATE LOCALIZED,");
					} else {
						fieldList.append("Customer.Name,");
					}
					break;
				case cfNameAbbrev:
					if (collate) {
						fieldList.append("Customer.AbbrevName COLLATE LOCALIZED,");
					} else {
						fieldList.append("Customer.AbbrevName,");
					}
					break;
				case cfNip:
					fieldList.append("Customer.Nip,");
					break;
				case cfIsActive:
					fieldList.append("Customer.IsActive,");
					break;
				default:
					break;
			}
		}

		// Entries end in "," or ", ", so this strips every trailing comma and space. For example,
		// "Customer.CustomerId,Customer.Nip," becomes "Customer.CustomerId,Customer.Nip".
		while (fieldList.toString().endsWith(",") || fieldList.toString().endsWith(" ")) {
			fieldList.deleteCharAt(fieldList.length() - 1);
		}
		return fieldList.toString();
	}

	/**
	 * Same rules as the customer builder, with the product id as the forced column. The two
	 * barcode fields are correlated subqueries on the default barcode, aliased
	 * Barcode_DefaultBarcode and Barcode_TangoBarcode.
	 */
	protected String prepareProductItemFieldNames(EItemsFields[] fields, boolean firstIsFieldId, boolean collate, boolean locIsOrderReversed) {

		boolean fieldIdExists = false;
		boolean allExists = false;

		for (EItemsFields field : fields) {
			if (field == EItemsFields.ifProductId) {
				fieldIdExists = true;
			}
			if(field == EItemsFields.ifAll) {
				allExists = true;
			}
		}

		StringBuilder fieldList = new StringBuilder();

		if (firstIsFieldId && !fieldIdExists && !allExists) {
			fieldList.append("Product.ProductId,");
		}

		for (EItemsFields field : fields) {
			switch (field) {
				case ifAll:
					fieldList.append("Product.*,");
					break;
				case ifProductId:
					fieldList.append("Product.ProductId,");
					break;
				case ifGroupId:
					fieldList.append("Product.GroupId,");
					break;
				case ifPackageId:
					fieldList.append("Product.PackageId,");
					break;
				case ifName:
					if (collate) {
						fieldList.append("Product.Name COLLATE LOCALIZED,");
					} else {
						fieldList.append("Product.Name,");
					}
					break;
				case ifAbbrevName:
					if (collate) {
						fieldList.append("Product.AbbrevName COLLATE LOCALIZED,");
					} else {
						fieldList.append("Product.AbbrevName,");
					}
					break;
				case ifPrice1:
					fieldList.append("Product.Price1,");
					break;
				case ifPrice2:
					fieldList.append("Product.Price2,");
					break;
				case ifPrice3:
					fieldList.append("Product.Price3,");
					break;
				case ifPrice4:
					fieldList.append("Product.Price4,");
					break;
				case ifProductType:
					fieldList.append("Product.ProductType, ");
					break;
				case ifKitchenPrinterNumber:
					fieldList.append("Product.KitchenPrinterNumber, ");
					break;
				case ifPriceModifyLevel:
					fieldList.append("Product.PriceModifyLevel, ");
					break;
				case ifVatRateId:
					fieldList.append("Product.VatRateId, ");
					break;
				case ifDefaultBarcode:
					fieldList.append("(SELECT Code from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_DefaultBarcode, ");
					break;
				case ifTangoBarcode:
					fieldList.append("(SELECT CodeTango from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_TangoBarcode, ");
					break;
				case ifUnitNameId:
					fieldList.append("Product.UnitNameId, ");
					break;
				case ifExternalId:
					fieldList.append("Product.ExternalId, ");
					break;
				case ifIsActive:
					fieldList.append("Product.IsActive, ");
					break;
				case ifFavorite:
					fieldList.append("Product.Favorite, ");
					break;
				case ifImageLink:
					fieldList.append("Product.ImageLink, ");
					break;
				case ifPrecission:
					fieldList.append("Product.Precission, ");
					break;
				case ifSoldAmount:
					fieldList.append("Product.SoldAmount, ");
					break;
				case ifSoldValue:
					fieldList.append("Product.SoldValue, ");
					break;
				case isStockAmount:
					fieldList.append("Product.StockAmount, ");
					break;
				case ifHideOnPos:
					fieldList.append("Product.HideOnPos, ");
					break;
				// These entries carry ASC or DESC, the form of ORDER BY terms, and refer to the
				// Barcode_DefaultBarcode alias. The integer cast sorts numeric codes by value,
				// with the raw code as tie-break. locIsOrderReversed affects only this entry; the
				// Asc and Desc variants are fixed.
				case ifOrderByDefaultBarcode:
					if(locIsOrderReversed){
						fieldList.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
					}else{
						fieldList.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
					}
					break;
				case ifOrderByDefaultBarcodeAsc:
					fieldList.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
					break;
				case ifOrderByDefaultBarcodeDesc:
					fieldList.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
					break;
				default:
					break;
			}
		}

		while (fieldList.toString().endsWith(",") || fieldList.toString().endsWith(" ")) {
			fieldList.deleteCharAt(fieldList.length() - 1);
		}

		return fieldList.toString();
	}

	/**
	 * Picks columns by the enum's ordinal position rather than by constant, so inserting or
	 * reordering EItemsFields constants changes which columns come out. Unmatched fields are
	 * skipped. The text assumes a query that aliases the product table as p and supplies
	 * Barcode_DefaultBarcode, Quantity and TotalBrutto.
	 */
	protected String prepareReceiptProductItemFieldNames(EItemsFields[] fields) {

		StringBuilder fieldList = new StringBuilder();

		for (EItemsFields field : fields) {
			// selected by field ordinal
			switch (field.ordinal()) {
				case 2:
					fieldList.append("p.Name COLLATE LOCALIZED,");
					break;
				case 18:
					fieldList.append("Barcode_DefaultBarcode, ");
					break;
				case 30:
					fieldList.append("p.StockAmount, ");
					break;
				case 37:
					fieldList.append("Quantity, ");
					break;
				case 38:
					fieldList.append("TotalBrutto, ");
					break;
				default:
					break;
			}
		}

		while (fieldList.toString().endsWith(",") || fieldList.toString().endsWith(" ")) {
			fieldList.deleteCharAt(fieldList.length() - 1);
		}

		return fieldList.toString();
	}

	abstract protected String getProductDescription(int locProductId, int locColumnId, int locBarcodeId) throws EDatabaseException;

	@Override
	public String getProductItemInternalField(EItemsFields fieldId, int locProductId) throws EDatabaseException {
		StringBuilder sb = new StringBuilder();
		int locColId = -1;
		// description column index by field ordinal
		switch (fieldId.ordinal()) {
			case 7:
				locColId = 0;
				break;
			case 8:
				locColId = 2;
				break;
			case 9:
				locColId = 3;
				break;
			case 10:
				locColId = 4;
				break;
			case 11:
				locColId = 5;
				break;
			case 19:
				locColId = 7;
				break;
			case 32:
				locColId = 14;
				break;
		}

		String recVal;
		int i = 0;
		// Asks the subclass for pieces 0, 1, 2 and so on of the chosen column and joins them with
		// no separator until it returns null. If the first call returns null, the result is an
		// empty string.
		while ((recVal = getProductDescription(locProductId, locColId, i++)) != null) {
			sb.append(recVal);
		}

		return sb.toString();
	}

	/**
	 * Does nothing when any filter in the list already has type COMMON_ISACTIVE_IN, so repeated
	 * calls add no second condition. Otherwise it adds the new filter to the list, its AND clause
	 * to the builder, and only its first parameter to sqlParams.
	 */
	protected void addIsActiveFilter(ArrayList<IFilter> filtersList, StringBuilder fb, ArrayList<ISqlDbStatementNamedParam> sqlParams, boolean showActive, boolean showNotActive) {

		boolean isActiveExists = false;
		for (IFilter locFilter : filtersList) {
			if (locFilter.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN) {
				isActiveExists = true;
				break;
			}
		}

		if (!isActiveExists) {
			IFilter locFilterIsActive = TCommonFilter.createIsActive(showActive, showNotActive);
			filtersList.add(locFilterIsActive);
			fb.append(locFilterIsActive.getSQLAndClause());
			sqlParams.add(locFilterIsActive.getSQLAndParams()[0]);
		}

	}

	/**
	 * Appends " AND PaymentPlan.Completed IN(...)" for a comma-separated list such as "0,1",
	 * binding each value as its own parameter CompletedIn0, CompletedIn1, ...
	 */
	protected void appendPaymentCompletedIn(StringBuilder where, ArrayList<ISqlDbStatementNamedParam> sqlParams, String completedInList) {
		where.append(" AND PaymentPlan.Completed IN(");
		// String.split on an empty string yields one empty element, so an empty list still emits
		// IN(:CompletedIn0). Each piece is passed to TTools.parseInt with -1 as the second
		// argument.
		String[] completedIn = completedInList.split(",");
		for (int i = 0; i < completedIn.length; i++) {
			where.append((i > 0 ? "," : "") + ":CompletedIn" + i);
			sqlParams.add(TSqlDbNamedFactory.createParam("CompletedIn" + i, TTools.parseInt(completedIn[i], -1)));
		}
		where.append(")");
	}

}
