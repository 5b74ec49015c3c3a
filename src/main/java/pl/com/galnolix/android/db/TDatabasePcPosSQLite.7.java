package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.android.db.documents.ADoc;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptItemIndex;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;

/**
 * SQLite implementation of the biller receipt reads. A receipt is loaded from the Receipt table
 * together with its rows in ReceiptItem, ReceiptPayment, ReceiptCurrency, PaymentPlan and
 * ReceiptItemIndex, matched by ReceiptId and PosId.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

	private final SQLiteDatabase db;

	@Override
	public UdrClosableIterator getBillerReceiptIdsIterator(IFilter... filters)
			throws EDatabaseException
	{
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ArrayList<String> fields = new ArrayList<String>(filters.length);

			// Each recognised filter adds one condition, and the conditions are joined with AND.
			// Filter types not handled here add nothing, and with no conditions every ReceiptId is
			// returned.
			for ( IFilter filter: filters )
			{
				if ( filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE ) {

					fields.add("ReceiptId>=:FromId AND ReceiptId<=:ToId");

					// The value must be a Pair of Integers, and both bounds are inclusive. For
					// example, (10, 12) selects ids 10, 11 and 12. Any other value type fails the
					// cast, and the failure is reported as EDatabaseException.
					Pair<Integer,Integer> fromToValue = (Pair<Integer,Integer>) filter.getFilterValue();
					params.add(TSqlDbNamedFactory.createParam("FromId", fromToValue.first));
					params.add(TSqlDbNamedFactory.createParam("ToId", fromToValue.second));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE ) {
					// The whole filter value is bound as a single string parameter inside IN.
					fields.add("Type IN (:typeValue)");
					params.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.DOCUMENT_EXT_TYPE ) {
					fields.add("ExtType IN (:extTypeValue)");
					params.add(TSqlDbNamedFactory.createParam("extTypeValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN ) {
					fields.add("IsActive IN (:isActiveValue)");
					params.add(TSqlDbNamedFactory.createParam("isActiveValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_LASTUPDATE_PERIOD ) {
					IDatePeriod datePeriod = (IDatePeriod) filter.getFilterValue();

					// Only START_DAY with a non-null start date adds a condition. Any other period
					// type, or a null start, leaves LastUpdate unfiltered.
					switch (datePeriod.getPeriodType())
					{
						case START_DAY: {
							if ( datePeriod.startDate() != null )
							{
								// The comparison is strict, so a row whose LastUpdate equals the
								// start date is excluded.
								fields.add("LastUpdate > :LastUpdate");
								params.add(TSqlDbNamedFactory.createParam("LastUpdate", datePeriod.startDate()));
							}

							break;
						}

					}
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTOUT_NO_RANGE ) {

					fields.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");

					Pair<Integer,Integer> fromToValue = (Pair<Integer,Integer>) filter.getFilterValue();
					params.add(TSqlDbNamedFactory.createParam("FromPrintoutNo", fromToValue.first));
					params.add(TSqlDbNamedFactory.createParam("ToPrintoutNo", fromToValue.second));

				}
				else if ( filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTERSTATUS_IN ) {
					fields.add("PrinterStatus IN (:printerStatusTypes)");

					params.add(TSqlDbNamedFactory.createParam("printerStatusTypes", (String) filter.getFilterValue()));
				}
			}

			HashMap<String, UdrStruct.FieldType> fieldsTypes = new HashMap<String, UdrStruct.FieldType>();
			fieldsTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			// Budowanie warunku zapytania
			StringBuilder queryFields = new StringBuilder("");
			for ( int index = 0; index < fields.size(); index++ )
			{
				if ( index > 0 )
					queryFields.append(" AND ");
				queryFields.append(fields.get(index));
			}

			String query = "SELECT ReceiptId FROM Receipt";
			query += !fields.isEmpty() ? (" WHERE "+queryFields.toString()) : "";

			return TSQLiteTools.readIterator(this.db, query, params, fieldsTypes);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
		}
	}

	@Override
	public ArrayList<Integer> getBillerReceiptIds( IFilter... filters)
			throws EDatabaseException
	{
		UdrClosableIterator iterator = getBillerReceiptIdsIterator(filters);

		// The iterator is closed in finally, so it is released even when reading a row fails.
		ArrayList<Integer> resultList = new ArrayList<Integer>();
		try {
			while ( iterator.next() ) {
				resultList.add(iterator.getCurrentValue().getFieldIntegerValue("ReceiptId"));
			}
		} catch ( Exception e ) {
			throw new EDatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}

		return resultList;
	}

	@Override
	public int getBillerReceiptMaxId() throws EDatabaseException {

		// Pobranie ostatniej wartości sekwencji ReceiptId tablicy Receipt (SQLITE_SEQUENCE).
		UdrClosableIterator iterator = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("seq", UdrStruct.FieldType.INTEGER);

			// SQLITE_SEQUENCE keeps the highest AUTOINCREMENT value ever issued for Receipt. The
			// result can therefore exceed the current MAX(ReceiptId) after deletions. When Receipt
			// has never received a row, no sequence row exists and 0 is returned.
			String query = String.format("SELECT * FROM SQLITE_SEQUENCE where name = 'Receipt'");
			iterator = TSQLiteTools.readIterator(db, query, params, fields);

			if (iterator.next()) {
				return iterator.getCurrentValue().getFieldIntegerValue("seq");
			} else
				return 0;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}
	}

	/**
	 * Zwraca wartość ReceiptId ostatniego wykorzystanego paragonu/dokumentu
	 *
	 * @param type		DocType		- Typ dokumentu
	 * @return			int			- Numer wykorzystanego id paragonu w bazie
	 * @throws EDatabaseException
	 */
	@Override
	public int getBillerReceiptLastId( DocType type ) throws EDatabaseException {

		// Pobranie maksymalnego numeru ID dokumentu (TBillerReceipt) dla wskazanego typu dokumentu.
		UdrClosableIterator iterator = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("maxid", UdrStruct.FieldType.INTEGER);

			// An aggregate always returns exactly one row. For a type with no documents, maxid is
			// NULL rather than the row being missing.
			String query = String.format("SELECT MAX(ReceiptId) AS maxid FROM Receipt WHERE Type = :Type");
			iterator = TSQLiteTools.readIterator(db, query, params, fields);

			if (iterator.next())
				return iterator.getCurrentValue().getFieldIntegerValue("maxid");
			else
				return 0;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}
	}

	@Override
	public TBillerReceipt getBillerReceipt( int id, int posId )
			throws EDatabaseException
	{
		UdrClosableIterator receiptIterator = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", id));

			// This is an inner join with Pos, so a receipt whose PosId has no Pos row is reported
			// as missing. The child tables below are read with the PosId taken from this row.
			String query = "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Pos.PosId = Receipt.PosId";
			receiptIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceipt.getFields());

			TBillerReceipt receipt = null;
			if( receiptIterator.next() )
			{
				UdrStruct receiptStruct = receiptIterator.getCurrentValue();

				// Items are added before payments, the payment plan, descriptions and indexes are
				// set.
				receipt = new TBillerReceipt(receiptStruct);

				// Odczytanie pozycji dokumentu
				List<TBillerReceiptItem> itemList = getReceiptItems(receipt);
				for ( TBillerReceiptItem item: itemList )
					receipt.itemAdd(item);

				// Odczytanie płatności dokumentu
				receipt.paymentSetAll( getReceiptPayments(receipt), getReceiptCurrencies(receipt) );

				// Odczytanie wybranego schematu płatności
				receipt.setPaymentPlan( getReceiptPaymentPlan(receipt) );

				// Odczytanie opisu dokumentu
				receipt.setDescriptions( getReceiptDescriptions(receipt) );

				// Odczytanie indeksów (dot. np. zestawów Gastro)
				receipt.setReceiptItemIndexes( getReceiptItemIndexes(receipt) );

				// This runs only after the item indexes are loaded.
				receipt.cleanGastroSetItems();

				// The flag is cleared last, so the setters used while loading do not leave a
				// freshly read receipt marked as modified.
				receipt.setModified(false);
			}
			else
				throw new EDatabaseException("Brak rachunku o ReceiptId = " + id);

			return receipt;
		} catch( Exception e ) {
			e.printStackTrace();
			throw new EDatabaseException("Błąd odczytu rachunku o ReceiptId=" + id, e);
		} finally {
			if ( null != receiptIterator )
				receiptIterator.close();
		}
	}

	/**
	 * Metoda zwraca listę dodatkowych rekordów z tablicy ReceiptItemIndex dla wskazanego paragonu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				UdrStruct[] z rekordami tablicy ReceiptItemIndex
	 * @throws EDatabaseException
	 */
	private UdrStruct[] getReceiptItemIndexes(TBillerReceipt doc)
			throws EDatabaseException
	{
		UdrClosableIterator indexesIterator = null;
		try {

			ArrayList<UdrStruct> receiptItemIndexes = new ArrayList<UdrStruct>();

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId, Type, Ordinal";
			indexesIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptItemIndex.getFields());

			while( indexesIterator.next() )
			{
				receiptItemIndexes.add(indexesIterator.getCurrentValue());
			}

			return receiptItemIndexes.toArray(new UdrStruct[receiptItemIndexes.size()]);
		} catch( Exception e ) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != indexesIterator )
				indexesIterator.close();
		}
	}

	/**
	 * Metoda zwraca listę walut dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptCurrency
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptCurrency> getReceiptCurrencies(TBillerReceipt doc)
			throws EDatabaseException
	{
		// The currency list is fetched once per call and used to resolve the currency of every
		// row.
		TCurrencyList currencyList = getCurrencyList(true, true, true);

		// ReceiptCurrency
		UdrClosableIterator paymentIterator = null;
		ArrayList<TBillerReceiptCurrency> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptCurrency.getFields());

			itemList = new ArrayList<TBillerReceiptCurrency>();
			while( paymentIterator.next() )
			{
				itemList.add(
						new TBillerReceiptCurrency(doc, paymentIterator.getCurrentValue(),currencyList)
				);
			}
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
		}
		finally {
			if ( null != paymentIterator )
				paymentIterator.close();
		}
		return itemList;
	}

	/**
	 * Metoda zwraca listę płatności dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptPayment
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptPayment> getReceiptPayments(TBillerReceipt doc)
			throws EDatabaseException
	{
		// The currency and payment form lists are fetched once per call and shared by all payment
		// rows.
		TCurrencyList currencyList = getCurrencyList(true, true, true);
		TPaymentFormList paymentFormList = getPaymentFormList(true, true, true);

		// ReceiptPayment
		UdrClosableIterator paymentIterator = null;
		ArrayList<TBillerReceiptPayment> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptPayment.getFields());

			itemList = new ArrayList<TBillerReceiptPayment>();
			while( paymentIterator.next() )
			{
				itemList.add(
						new TBillerReceiptPayment(doc, paymentIterator.getCurrentValue(), paymentFormList,currencyList)
				);
			}
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptPayment", e);
		}
		finally {
			if ( null != paymentIterator )
				paymentIterator.close();
		}

		return itemList;
	}

	/**
	 * Metoda zwraca schemat płatności dla wskazanego rachunku
	 * @param doc			ADoc	- Nagłówek dokumentu
	 * @return				TBillerReceiptPaymentPlan lub null, gdy rachunek nie ma schematu płatności
	 * @throws EDatabaseException
	 */
	private TBillerReceiptPaymentPlan getReceiptPaymentPlan(ADoc doc)
			throws EDatabaseException
	{
		// Pobieranie rekordu schematu płatności z tablicy PaymentPlan
		UdrClosableIterator paymentPlanIterator = null;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentPlanIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptPaymentPlan.getFields());

			// The iterator is closed in finally before the plan is handed back.
			if( paymentPlanIterator.next() )
				return new TBillerReceiptPaymentPlan(doc, paymentPlanIterator.getCurrentValue());
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy PaymentPlan", e);
		}
		finally {
			if ( null != paymentPlanIterator )
				paymentPlanIterator.close();
		}
		return null;
	}

	/**
	 * Metoda zwraca listę pozycji dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptItem (bez pozycji z nieistniejącymi towarami)
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptItem> getReceiptItems(TBillerReceipt doc)
			throws EDatabaseException
	{
		UdrClosableIterator positionIterator = null;
		ArrayList<TBillerReceiptItem> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			// Items keep the order of their ReceiptItemId.
			String query = "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId";
			positionIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptItem.getFields());

			itemList = new ArrayList<TBillerReceiptItem>();
			ArrayList<Integer> productNotExistIds = new ArrayList<Integer>(0);
			while( positionIterator.next() )
			{
				UdrStruct value = positionIterator.getCurrentValue();

				// Pobieranie informacji o towarze przypisanym do tej pozycji
				int productId = value.getFieldIntegerValue("ProductId");
				// A product lookup that throws EDatabaseException drops only this item. Its
				// ProductId is recorded, and reading continues with the next item. Any other
				// exception ends the whole read.
				try {
					TProductItem product = getProductItem(productId);
					TBillerReceiptItem item = new TBillerReceiptItem(doc, value, product);
					itemList.add(item);
				} catch( EDatabaseException e ) {
					productNotExistIds.add(productId);
				}
			}
			// The list of missing products is set on the document only when at least one product
			// was missing. Otherwise the document keeps whatever value it already had.
			if( productNotExistIds.size() > 0 )
				doc.setNotExistedProductIds(productNotExistIds);
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu pozycji rachunku", e);
		}
		finally {
			if ( null != positionIterator )
				positionIterator.close();
		}

		return itemList;
	}
}
