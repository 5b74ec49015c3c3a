/*
 * Implements the application's database interface over JDBC against a remote Microsoft SQL Server
 * (through the jTDS driver) or PostgreSQL database, chosen and addressed by values in
 * SharedPreferences. connect() must run before nearly every other call: it opens the connection
 * and wraps it in an ISqlDatabase, and most methods first check that handle through
 * throwIfNotConnected(). Reads build SQL text with named parameters, run it through
 * TSqlDbNamedFactory, wrap the rows in a TThreadSaveUdrClosableIterator and hand them to list or
 * document constructors. The VAT rate, currency, payment form and unit name lists are cached in
 * fields and reused when the requested active/inactive flags match. Receipts are written in one
 * transaction across header, items, indexes, descriptions, payments, currencies, VAT and payment
 * plan, and read back by matching private loaders; many other interface methods throw
 * EDatabaseException as not supported.
 */
package pl.com.galnolix.android.db;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.android.db.documents.ADoc;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptItemIndex;
import pl.com.galnolix.android.db.documents.TBillerReceiptList;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.documents.TBillerReceiptVat;
import pl.com.galnolix.android.db.documents.TDocCashInOut;
import pl.com.galnolix.android.db.documents.TDocSms;
import pl.com.galnolix.android.db.documents.TFiscalReport;
import pl.com.galnolix.android.db.documents.TFiscalReportList;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetListEditor;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetProductEditor;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.android.db.product.IDbRecord;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TAdditionalBarcodeList;
import pl.com.galnolix.android.db.product.TBarcodeFormatList;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TCustomerCardFormatList;
import pl.com.galnolix.android.db.product.TDiscountDefinedList;
import pl.com.galnolix.android.db.product.TDiscountLevelList;
import pl.com.galnolix.android.db.product.TDocumentNumberFormat;
import pl.com.galnolix.android.db.product.TDocumentNumberFormatList;
import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetList;
import pl.com.galnolix.android.db.product.TGastroTransitionList;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorList;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TOperatorProfileList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.android.db.product.TProductGroup;
import pl.com.galnolix.android.db.product.TProductGroupList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;
import pl.com.galnolix.android.db.product.TRadDiscountDefinition;
import pl.com.galnolix.android.db.product.TRadDiscountDefinitionList;
import pl.com.galnolix.android.db.product.TSaleTotalizerList;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.sqldb.ISqlDatabase;
import pl.com.galnolix.sqldb.ISqlDbResource;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbFactory;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqldb.TThreadSaveUdrClosableIterator;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TMultisetRowConverter;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Remote-database variant of ADatabasePcPos; shares filter and field-list helpers such as
 * addIsActiveFilter and prepareProductItemFieldNames with its base class, and keeps one
 * ISqlDatabase handle for all queries.
 */
public class TDatabasePcPosJdbc extends ADatabasePcPos implements IDatabase {
	/**
	 * Records which SQL dialect connectDb picked; only getLastAddedIdSql branches on it, to choose
	 * how a generated key is read back.
	 */
	private static enum SqlEngineType {
		MS_SQL_SERVER,
		POSTGRESQL
	};
	
	/**
	 * Set only inside connectDb; if the engine preference names neither supported engine it stays
	 * unset, but connectDb then fails on the empty driver class name before any query can run.
	 */
	private SqlEngineType sqlEngineType;
	/**
	 * Null before connect() and after dispose(); throwIfNotConnected tests exactly this field, so
	 * it is the single connected/disconnected state of the object.
	 */
	private ISqlDatabase db = null;

	/**
	 * Cache for getVatRateList; the list's hasActive and hasNotActive flags record which filter
	 * filled it, and a cached list is reused only when both flags equal the request.
	 */
	private TVatRateList bufVatRateList = null;
	/**
	 * Cache for getCurrencyList, reused on the same flag match; getReceiptCurrencies and
	 * getReceiptPayments ask for it with both flags true.
	 */
	private TCurrencyList bufCurrencyList = null;
	/**
	 * Cache for getPaymentFormList; convertForms2Ids and getReceiptPayments read it with both
	 * flags true, so after the first such call later lookups need no query.
	 */
	private TPaymentFormList bufPaymentFormList = null;
	/**
	 * Cache for getUnitNameList; saveUnitName sets it to null so the next read queries the
	 * database again.
	 */
	private TUnitNameList bufUnitNameList = null;
	
	/**
	 * Read only when connect() runs, so changed connection settings take effect on the next
	 * connect, not on a live connection.
	 */
	private final SharedPreferences preferences;
	/**
	 * Journal given to the SQL layer in connect(); it is the caller's journal wrapped with the
	 * type tag "SQL".
	 */
	private final IEventJournal log;
	
	/**
	 * Stores settings and journal only; no connection is opened until connect() is called.
	 */
	public TDatabasePcPosJdbc(SharedPreferences _preferences, IEventJournal _log){
		preferences = _preferences;
		log = EventJournalFactory.createTypeDependentEventJournal("SQL", _log);
	}

	/**
	 * Utwórz połączenie z bazą danych.
	 */
	@Override
	public void connect() throws Exception {
		// Opens the raw JDBC connection from the stored preferences; any driver or login error
		// propagates to the caller of connect().
		Connection cnn = connectDb(preferences);
		// Wraps the connection in the named-parameter SQL layer together with the journal; every
		// later query takes its resource from this object.
		db = TSqlDbNamedFactory.createDb(cnn, 10, "AndroGalnolix", 0, log);		
	}

	@Override
	public void dispose() {
		// Closing and clearing the handle makes later calls fail in throwIfNotConnected, and a
		// second dispose() does nothing because db is already null.
		if (db != null) {db.close(); db = null;}
	}
	
	private Connection connectDb(SharedPreferences _preferences) throws Exception {
		 String engine = _preferences.getString("pl.com.galnolix.android.db.dbase.pcposjdbc.engine", ""); 
		 String host = _preferences.getString("pl.com.galnolix.android.db.dbase.pcposjdbc.host", "");  
		 String dbName = _preferences.getString("pl.com.galnolix.android.db.dbase.pcposjdbc.dbname", "");
		 String loginName = _preferences.getString("pl.com.galnolix.android.db.dbase.pcposjdbc.login", "");  
		 String password = _preferences.getString("pl.com.galnolix.android.db.dbase.pcposjdbc.password", "");  
		
		 String driverUrl = ""; 
		 String driverClass = "";
		 
		 // Both sides are lower-cased, so "mssql", "MsSql" and "MSSQL" all select the SQL Server
		 // branch.
		 if (engine.toLowerCase().equals("MSSQL".toLowerCase())) {
			 sqlEngineType = SqlEngineType.MS_SQL_SERVER;
			 driverClass = "net.sourceforge.jtds.jdbc.Driver";
			 driverUrl = "jdbc:jtds:sqlserver://"+host+"/"+dbName;
		 } 
		 else if (engine.toLowerCase().equals("PostgreSQL".toLowerCase())) {
			 sqlEngineType = SqlEngineType.POSTGRESQL;
			 driverClass = "org.postgresql.Driver";
			 driverUrl = "jdbc:postgresql://"+host+"/"+dbName;
		 }
     
		 // Loading the class registers the driver with DriverManager; with an unrecognised engine
		 // driverClass is still "", so Class.forName throws and connect() fails here.
		 Class.forName(driverClass).newInstance();
		 return DriverManager.getConnection(driverUrl,loginName,password);
	}

	/**
	 * Guard called at the top of most public and private methods; it turns a missing connect()
	 * into an EDatabaseException instead of a NullPointerException on db.
	 */
	private void throwIfNotConnected() throws EDatabaseException {
		if( db == null ) throw new EDatabaseException("Nie zainicjowane połączenie z bazą.");
	}

    private String getLastAddedIdSql(){
    	switch( sqlEngineType ) {
    	case MS_SQL_SERVER:
    		return new String("Select @@IDENTITY as LastId");
    		
    	case POSTGRESQL:
    		return new String("Select lastval() as LastId");
    		
    	default: return new String("Select @@IDENTITY as LastId");
    	}
    }
    
    
	/**
	 * Reads the product groups and the whole ProductGroupTree table, then lets the
	 * TProductGroupList constructor combine both row sets, keeping or skipping the tree according
	 * to _withTree.
	 */
	@Override
	public TProductGroupList getProductGroupList(boolean _withDetails, boolean _withTree, boolean _hasActive, boolean _hasNotActive, boolean _detailCount) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		UdrClosableIterator itrTree = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			// addIsActiveFilter fills extraWhere and params from the two flags; the query starts
			// with WHERE 1=1 so that text can be appended directly whether it is empty or not.
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql;
			// With _detailCount each group gets a correlated count of its active products;
			// otherwise ItemCount is the constant -1, so callers can tell "not counted" from a
			// real zero.
			if ( _detailCount )
				sql = String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", extraWhere.toString());
			else
				sql = String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", extraWhere.toString());
			
			// Both queries use the same resource from db; the group query is opened first and both
			// iterators must stay open until the list constructor has read them.
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
	    	itr = new TThreadSaveUdrClosableIterator(itrTmp);
			itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
					"SELECT * FROM ProductGroupTree", new ArrayList<ISqlDbStatementNamedParam>(), null, true);
			itrTree = new TThreadSaveUdrClosableIterator(itrTmp);
			TProductGroupList pgl =  new TProductGroupList(itr, itrTree, _withTree, _hasActive, _hasNotActive); 
			// Closing and nulling here keeps the finally block from closing the same iterator
			// twice; the finally block still closes whichever iterator is open when an exception
			// is thrown.
			itr.close(); itr = null;
			itrTree.close(); itrTree = null;
			return pgl;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu grup towarowych z bazy.", e);
		} 
		finally {
			if( itr != null ) itr.close();
			if( itrTree != null ) itrTree.close();
		}
	}

	/**
	 * Returns the buffered list without touching the database when the caller allows it and the
	 * buffer was built with the same two flags; otherwise it reloads and replaces the buffer, also
	 * when _loadFromBuf is false.
	 */
	@Override
	public TVatRateList getVatRateList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {
		if( _loadFromBuf && bufVatRateList != null && bufVatRateList.hasActive == _hasActive && bufVatRateList.hasNotActive == _hasNotActive  ) return bufVatRateList;
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			// Active/inactive conditions are appended after WHERE 1=1, and rows come back ordered
			// by rate value.
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql = String.format("SELECT * FROM VatRate WHERE 1=1%s ORDER BY Value", extraWhere.toString());
			
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					sql, params, null, true);
	    	tsItr = new TThreadSaveUdrClosableIterator(itr);
	    	// Unlike the other list readers, the rows are first copied into memory and turned into
	    	// a UdrTable, so the list is built from a table rather than a live iterator.
	    	ArrayList<UdrStruct> list = new ArrayList<UdrStruct>();
	    	while( tsItr.next() ) list.add(tsItr.getCurrentValue());
			UdrTable udrTab = UdrFactory.collection2UdrTable(list);
			bufVatRateList = new TVatRateList(udrTab, null, _hasActive, _hasNotActive);
			return bufVatRateList;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu stawek VAT z bazy.", e);
		} 
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}

	@Override
	public TUnitNameList getUnitNameList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {
		// Same buffer test as the VAT list: a hit needs _loadFromBuf and both flags equal to those
		// stored in the cached list.
		if( _loadFromBuf && bufUnitNameList != null && bufUnitNameList.hasActive == _hasActive && bufUnitNameList.hasNotActive == _hasNotActive  ) return bufUnitNameList;
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql = String.format("SELECT * FROM UnitName WHERE 1=1%s", extraWhere.toString());
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
	    	itr = new TThreadSaveUdrClosableIterator(itrTmp);
			// The new list replaces the buffer before being returned, so the next buffered request
			// with the same flags reuses it.
			bufUnitNameList = new TUnitNameList(itr, _hasActive, _hasNotActive); 
			itr.close(); itr = null;
			return bufUnitNameList;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu jednostek miary z bazy.", e);
		} 
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Reads only three columns of every operator profile, with no active filter and no ordering;
	 * the iterator is closed in finally after the list constructor has consumed it.
	 */
	@Override
	public TOperatorProfileList getOperatorProfileList() throws EDatabaseException {
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					db.getSingleResource(), "SELECT ProfileId, Type, Name FROM OperatorProfile", 
					new ArrayList<ISqlDbStatementNamedParam>(), null, true);
			
	    	tsItr = new TThreadSaveUdrClosableIterator(itr);
			return new TOperatorProfileList(tsItr);
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu profili operatorów z bazy.", e);
		} 
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}

	@Override
	public void saveProductGroup(TProductGroup _productGroup, boolean _isOverwrite) throws EDatabaseException {
		// Writes of groups, VAT rates, unit names, operators and profiles are refused for this
		// remote database; each method throws without writing anything.
		throw new EDatabaseException("Zapis grup towarowych do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveProductGroupTree(SparseIntArray _tree) throws EDatabaseException {
		throw new EDatabaseException("Zapis grup towarowych do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveVatRate(TVatRate _vatRate, boolean _isOverwrite) throws EDatabaseException {
		// Before refusing, the VAT buffer is reloaded with active-only rates, so afterwards it
		// carries hasActive true and hasNotActive false.
		bufVatRateList = getVatRateList(false, true, false);
		throw new EDatabaseException("Zapis stawki VAT do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveVatRateLettersTab(UdrTable _letters) throws EDatabaseException {
		bufVatRateList = getVatRateList(false, true, false);
		throw new EDatabaseException("Zapis stawki VAT do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveUnitName(TUnitName _unitName, boolean _isOverwrite) throws EDatabaseException {
		// Clearing the buffer forces the next getUnitNameList to query the database, even though
		// nothing was written.
		bufUnitNameList = null;
		throw new EDatabaseException("Zapis jednostki miary do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveOperator(TOperator _operator, boolean _isOverwrite) throws EDatabaseException {
		throw new EDatabaseException("Zapis operatora do bazy zdalnej nie jest obsługiwany.");
	}

	@Override
	public void saveOperatorProfile(TOperatorProfile _profile, boolean _isOverwrite) throws EDatabaseException {
		throw new EDatabaseException("Zapis profilu operatora do bazy zdalnej nie jest obsługiwany.");
	}

	/**
	 * Turns each filter into an SQL fragment plus named parameters, then selects receipt headers
	 * with the operator's name and several subquery columns, ordered by creation time. Optional
	 * parts of the select and FROM lists depend on which filters were given, and any failure is
	 * logged and rethrown with the original message.
	 */
	@Override
	public TBillerReceiptHeaderList getBillerReceiptHeaders(TBillerReceiptFilter... _filters) throws EDatabaseException {
		throwIfNotConnected();
		// Stays dtUnknown unless a DOC_TYPE or DOC_TYPES filter sets it; it only decides below
		// whether the CustomerName column is selected.
		DocType docType = DocType.dtUnknown;
		UdrClosableIterator itr = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			String paymentCompletedField = "1 AS PaymentCompleted, ";
			String paymentPlanTable = "";
			boolean withInvoiceId = false;
			
			for( TBillerReceiptFilter filtr : _filters ) {
				switch( filtr.getFilterType() ) {
				case OPERATOR_ID:
					extraWhere.append(" AND Receipt.OperatorId=:OperatorId");
					params.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer)filtr.getFilterValue()));
					break;
				// A single type filter binds :Type and also sets docType from the same integer.
				case DOC_TYPE: {
					extraWhere.append(" AND Receipt.Type=:Type");
					int type = (Integer)filtr.getFilterValue();
					params.add(TSqlDbNamedFactory.createParam("Type", type));
					docType = DocType.createEnum(type);
					break;
				}
				// Builds one OR group with a distinct parameter name per element: types {a, b, c}
				// give " AND (Receipt.Type=:Type OR Receipt.Type=:Type1 OR Receipt.Type=:Type2)".
				// The first element fixes docType, and an empty array fails on types[0], which the
				// catch turns into EDatabaseException.
				case DOC_TYPES: {
					int[] types = (int[])filtr.getFilterValue();
					extraWhere.append(" AND (Receipt.Type=:Type");
					params.add(TSqlDbNamedFactory.createParam("Type", types[0]));
					for( int i=1;i<types.length;i++ ) {
						extraWhere.append(" OR Receipt.Type=:Type" + i);
						params.add(TSqlDbNamedFactory.createParam("Type" + i, types[i]));
					}
					extraWhere.append(")");
					docType = DocType.createEnum(types[0]);
					break;
				}
				case IS_ACTIVE:
					extraWhere.append(" AND Receipt.IsActive=:IsActive");
					params.add(TSqlDbNamedFactory.createParam("IsActive", (Integer)filtr.getFilterValue()));
					break;
				// The filter value is copied as text into the IN list, so a value of "0,1" gives "
				// AND Receipt.IsActive IN(0,1)"; no parameter is bound.
				case IS_ACTIVE_IN:
					extraWhere.append(" AND Receipt.IsActive IN(" + (String)filtr.getFilterValue() + ")");
					break;
				case PRINTER_STATUS:
					extraWhere.append(" AND Receipt.PrinterStatus=:PrinterStatus");
					params.add(TSqlDbNamedFactory.createParam("PrinterStatus", ((TBillerReceipt.EPrinterStatus)filtr.getFilterValue()).getValue()));
					break;
				case CUSTOMER_ID:
					extraWhere.append(" AND Receipt.CustomerId=:CustomerId");
					params.add(TSqlDbNamedFactory.createParam("CustomerId", (Integer)filtr.getFilterValue()));
					break;
				// START_DAY, TODAY and DAYS_BACK set only a lower bound at the start of the
				// period's start day; BEGIN_AND_END bounds the range from the start of the first
				// day to the end of the last day, so both whole days are included; any other
				// period type adds no condition.
				case DATE_PERIOD: {
					IDatePeriod period = (IDatePeriod)filtr.getFilterValue();
					switch( period.getPeriodType() ) {
					case START_DAY:
					case TODAY:
					case DAYS_BACK:
						extraWhere.append(" AND Receipt.OperationDate>=:FromDate");
						params.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(period.startDate())));
						break;
					case BEGIN_AND_END: {
						extraWhere.append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
						IDateTime fromDate = TDateTimeFactory.createBeginOfDay(period.startValue());
						IDateTime toDate = TDateTimeFactory.createEndOfDay(period.stopValue());
						params.add(TSqlDbNamedFactory.createParam("FromDate", fromDate));
						params.add(TSqlDbNamedFactory.createParam("ToDate", toDate));
						break;
					}
					default:
						break;
					}
					break;
				}
				// Payment types become PaymentForm ids through convertForms2Ids; a receipt is kept
				// only when the sum of its payments in those forms is non-zero.
				case PAYMENT_FORMS_ARRAY: {
					@SuppressWarnings("unchecked") ArrayList<EPaymentType> forms = (ArrayList<EPaymentType>)filtr.getFilterValue();
					ArrayList<String> formIds = convertForms2Ids(forms);
					// Every space in the joined id text becomes a comma, producing the list placed
					// inside IN(...).
					extraWhere.append(String.format(" AND (SELECT SUM(ReceiptPayment.Value) FROM ReceiptPayment WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId AND Receipt.PosId=ReceiptPayment.PosId AND PaymentFormId IN(%s)) <> 0",
							TTools.strJoinWords(formIds.toArray(new String[formIds.size()])).replace(' ', ',')));
					break;
				}
				// Replaces the constant PaymentCompleted column with PaymentPlan.Completed, adds
				// PaymentPlan to the FROM list and joins it on ReceiptId, so receipts without a
				// payment plan row drop out; appendPaymentCompletedIn adds the condition on the
				// filter's value.
				case PAYMENT_COMPLETED_IN:
					paymentCompletedField = "PaymentPlan.Completed AS PaymentCompleted, ";
					paymentPlanTable = ", PaymentPlan";
					extraWhere.append(" AND Receipt.ReceiptId = PaymentPlan.ReceiptId");
					appendPaymentCompletedIn(extraWhere, params, (String)filtr.getFilterValue());
					break;
				// A value of 1 keeps receipts that have an invoice link of type
				// rtr01_invoiceToReceipt; any other value keeps those that have none.
				case HAS_INVOICE: {
					String invoiceSubquery = "(SELECT ReceiptToReceipt.ReceiptId FROM ReceiptToReceipt WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId And ReceiptToReceipt.Type="
							+ EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue() + ")";
					if( ((Integer)filtr.getFilterValue()).intValue() == 1 )
						extraWhere.append(" AND " + invoiceSubquery + " is not null");
					else
						extraWhere.append(" AND " + invoiceSubquery + " is null");
					// The flag makes the select list include the same subquery as the InvoiceId
					// column.
					withInvoiceId = true;
					break;
				}
				// Strictly later than the given time, so a receipt updated exactly at that moment
				// is excluded.
				case LASTUPDATE_AFTER:
					extraWhere.append(" AND Receipt.LastUpdate>:LastUpdate");
					params.add(TSqlDbNamedFactory.createParam("LastUpdate", (IDateTime)filtr.getFilterValue()));
					break;
				// Keeps receipts with at least one item marked IsStorno = 1.
				case ONLY_STORNO:
					extraWhere.append(" AND (SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 1) <> 0");
					break;
				default:
					break;
				}
			}
			
			// The customer name subquery is added only for the five listed document types; with no
			// type filter docType stays dtUnknown and the column is left out.
			String customerNameField;
			switch( docType ) {
			case dtReceipt:
			case dtFrozenReceipt:
			case dtInvoice:
			case dtInvoiceCorrection:
			case dtInvoiceFromReceipt:
				customerNameField = "(SELECT Customer.Name FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
				break;
			default:
				customerNameField = "";
				break;
			}
			
			// Selected only when a HAS_INVOICE filter was given, reusing the same subquery so
			// InvoiceId holds the linked receipt's id, or null when there is none.
			String invoiceIdField = withInvoiceId
					? "(SELECT ReceiptToReceipt.ReceiptId FROM ReceiptToReceipt WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId And ReceiptToReceipt.Type="
						+ EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue() + ") AS InvoiceId, "
					: "";
			
			// The three optional select fragments fill the first three %s in order, then
			// paymentPlanTable extends the FROM list and extraWhere follows the operator join.
			// Each ReceiptDescription subquery reads the description row with one fixed DescType
			// into its alias, and PosCount counts only items that are not storno.
			String sql = String.format(
					"SELECT Receipt.PosId, Receipt.ReceiptId, Receipt.OperatorId, Receipt.IsActive, Receipt.PrinterNumber, DocNr, OperationDate, TotalBrutto, PrinterStatus, Receipt.ExternalId, Operator.FirstName, Operator.FamilyName, %s%s%s"+
					"(SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 0) AS PosCount, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 19) AS GastroTableNo, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 39) AS GastroOrderPosNo, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 40) AS GastroOrderNo, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 42) AS GastroKosStatus, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 35) AS ApplicationType, "+
					"(SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 46) AS TransactionUUID "+
					"FROM Receipt, Operator %s WHERE Operator.OperatorId=Receipt.OperatorId %s ORDER BY Receipt.Creation",
					customerNameField, paymentCompletedField, invoiceIdField, paymentPlanTable, extraWhere.toString());
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(db.getSingleResource(), 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			// The header list is built straight from the open iterator, which is then closed
			// explicitly and nulled so the finally block does not close it a second time.
			TBillerReceiptHeaderList headers = new TBillerReceiptHeaderList(itr);
			itr.close(); itr = null;
			return headers;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Maps payment types to PaymentForm ids using the buffered list with both active and inactive
	 * forms. Output follows the order of _forms, every form of a matching type adds its id, and a
	 * type with no form adds nothing; for example one type matched by forms 2 and 7 gives
	 * ["2","7"].
	 */
	private ArrayList<String> convertForms2Ids(ArrayList<EPaymentType> _forms) throws EDatabaseException {
		TPaymentFormList pfList = getPaymentFormList(true, true, true);
		ArrayList<String> ids = new ArrayList<String>();
		for( EPaymentType type : _forms ) {
			for( TPaymentForm form : pfList.getElements() ) {
				if( form.getType() == type )
					ids.add(String.valueOf(form.getPaymentFormId()));
			}
		}
		return ids;
	}

	/**
	 * Reads operators ordered by Number, optionally with a per-operator count of active receipts
	 * whose Type is 20; without the count the column is the constant 0, so the list constructor
	 * always finds BillerReceiptCount.
	 */
	@Override
	public TOperatorList getOperatorList(boolean _withBillerReceiptCount, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql;
			if( _withBillerReceiptCount )
				sql = String.format("SELECT *, (SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount FROM Operator WHERE 1=1%s ORDER BY Number", extraWhere.toString());
			else
				sql = String.format("SELECT *, 0 AS BillerReceiptCount FROM Operator WHERE 1=1%s ORDER BY Number", extraWhere.toString());
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			TOperatorList ol = new TOperatorList(itr);
			itr.close(); itr = null;
			return ol;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy operatorów z bazy.", e);
		} 
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Reads the elements of one gastro set and, for each element, its list of choosable products
	 * with the product's price1. This is the one reader here that releases its resource in
	 * finally.
	 */
	@Override
	public TGastroSetList getProductItemGastroSetElementList(int _gastroSetProductId, TProductItem _productItem) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		ISqlDbResource resource = null;
		try {
			resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createEmptyParamList();
			params.add(TSqlDbNamedFactory.createParam("GastroSetProductId", _gastroSetProductId));
			// The converter attaches the GastroElementList rows to each GastroElement row under
			// the field GastroSetProducts, matching them on the ordinal key; both queries are
			// sorted by ordinal and share the same parameter list.
			TMultisetRowConverter converter = new TMultisetRowConverter();
			converter.setKeyFields(new String[] {"ordinal"});
			converter.addExtIterator("GastroSetProducts", TSqlDbNamedFactory.readIteratorWithRowConv(resource,
					"SELECT GastroElementList.*,  (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice  FROM GastroElementList WHERE GastroElementList.GastroSetProductId=:GastroSetProductId ORDER BY GastroElementList.ordinal",
					params, null, false));
			itr = new TThreadSaveUdrClosableIterator(TSqlDbNamedFactory.readIteratorWithRowConv(resource,
					"SELECT * FROM GastroElement  WHERE GastroSetProductId=:GastroSetProductId ORDER BY ordinal",
					params, converter, false));
			ArrayList<TGastroSetElement> elements = new ArrayList<TGastroSetElement>();
			// Each merged record becomes a TGastroSetElement tied to the given product item, kept
			// in the query's ordinal order.
			while( itr.next() ) {
				UdrStruct record = itr.getCurrentValue();
				elements.add(new TGastroSetElement(record, _productItem));
			}
			return new TGastroSetList(elements);
		}
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu z bazy.", e);
		}
		finally {
			if( itr != null ) itr.close();
			if( resource != null ) resource.release();
		}
	}

	/**
	 * Returns the Description of the single row matching product, description type and ordinal, or
	 * null when there is none.
	 */
	@Override
	protected String getProductDescription(int productId, int descType, int ordinal) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId",   		 productId));
			params.add(TSqlDbNamedFactory.createParam("DescType",   		 descType));
			params.add(TSqlDbNamedFactory.createParam("Ordinal",    	 	 ordinal));
			String sql = "SELECT Description FROM ProductDescription WHERE ProductId = :ProductId AND DescType = :DescType AND Ordinal = :Ordinal";

			UdrClosableIterator _itr = TSqlDbNamedFactory.readIteratorWithRowConv(
				resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(_itr);
			if( itr.next() )
				return itr.getCurrentValue().getFieldStringValue("Description");
			else
				return null;
		} 
		catch (Exception e) {
			// Errors are printed and reported as null, so callers cannot tell a failed read from a
			// missing description.
			e.printStackTrace();
			return null;
		}
		finally {
			if( itr != null ) itr.close();
		}
	}
	/**
	 * Reads descriptions 0, 2, 3, 4, 5, 7 and 14 of one product and returns them keyed by
	 * EItemsFields, joining the text of a description that is stored over several rows.
	 */
	@Override
	public HashMap<EItemsFields, String> getProductItemInternalFields(int productId) throws EDatabaseException {

		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			// The loop writes "0,2,3,4,5,7,14," and the delete removes the trailing comma before
			// the list goes into IN (%s).
			int[] descArray = {0, 2, 3, 4, 5, 7, 14};
			StringBuilder descriptions = new StringBuilder("");
			for(int i : descArray) {
				descriptions.append(i).append(",");
			}
			descriptions.delete(descriptions.length()-1, descriptions.length());
			
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId",   		 productId));
			String sql = String.format("SELECT DescType, Description, Ordinal FROM ProductDescription WHERE ProductId = :ProductId AND DescType IN (%s) ORDER BY DescType, Ordinal",
					descriptions.toString());

			UdrClosableIterator _itr = TSqlDbNamedFactory.readIteratorWithRowConv(
				resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(_itr);
			HashMap<EItemsFields, String> result = new HashMap<EItemsFields, String>();
			StringBuilder descr = new StringBuilder();
			int prevType = -1;
			int prevOrdinal = -1;
			// kolejne wiersze tego samego opisu mają rosnący Ordinal; jego spadek oznacza nowy opis
			while( itr.next() ) {
				// Worked example: rows (DescType 0, Ordinal 0, "ab"), (0, 1, "cd"), (2, 0, "x").
				// The third row's ordinal 0 is not above 1, so "abcd" is stored under
				// ifDescription1 and a new buffer starts; after the loop "x" is stored under
				// ifDescription2.
				UdrStruct record = itr.getCurrentValue();
				int ordinal = record.getFieldIntegerValue("Ordinal");
				if(ordinal <= prevOrdinal) {
					result.put(getDescType(prevType), descr.toString());
					descr = new StringBuilder();
				}
				descr.append(record.getFieldStringValue("Description"));
				prevType = record.getFieldIntegerValue("DescType");
				prevOrdinal = ordinal;

			}
			// prevType stays -1 only when no rows came back, so a product without descriptions
			// gets an empty map.
			if(prevType!=-1) {
				result.put(getDescType(prevType),  descr.toString());
			}
			return result;
		} 
		catch (Exception e) {
			// On error the stack trace is printed and the method falls through to return null
			// after the finally block has closed the iterator.
			e.printStackTrace();
			}
		finally {
			if( itr != null ) itr.close();
		}
		
		return null;
	}
	/**
	 * Converts a DescType code to its EItemsFields key; codes outside the seven listed ones return
	 * null, and the query above only requests those seven.
	 */
	private EItemsFields getDescType(int _type) {
		EItemsFields type = null; 
		switch (_type){
		case 0:
			type = EItemsFields.ifDescription1; break;
		case 2:
			type = EItemsFields.ifDescription2; break;
		case 3:
			type = EItemsFields.ifDescription3; break;
		case 4:
			type = EItemsFields.ifDescription4; break;
		case 5:
			type = EItemsFields.ifDescription5; break;
		case 7:
			type = EItemsFields.ifGastroAttribs; break;
		case 14:
			type = EItemsFields.ifZestawJakoReceptura; break;
			
		}
		return type;
	}

	@Override
	public TProductItem getProductItem(int _productId, EItemsFields... _loadFields) throws EDatabaseException {
		// An empty field list means "load everything": all columns plus the five descriptions,
		// default barcode, gastro attributes and gastro set elements.
		EItemsFields[] loadFields = _loadFields.length == 0 ? 
				new EItemsFields[] {
				EItemsFields.ifAll,
				EItemsFields.ifDescription1,
				EItemsFields.ifDescription2,				
				EItemsFields.ifDescription3,				
				EItemsFields.ifDescription4,				
				EItemsFields.ifDescription5,
				EItemsFields.ifDefaultBarcode,
				EItemsFields.ifGastroAttribs,
				EItemsFields.ifGastroSetElements } : _loadFields;
		IFilter filtProductId = TProductItemFilter.createProductId(_productId);
		// Passed explicitly with both flags true so the lookup by id accepts the product whether
		// it is active or not.
		IFilter filtProductIsActive = TProductItemFilter.createProductIsActive(true, true);
		TProductItemList pil = getProductItemList(loadFields, EItemsFields.ifProductId, false, filtProductId, filtProductIsActive);
		// No match is an error rather than null; with more than one match the first row in
		// ProductId order wins.
		if( pil.getCount() == 0 ) throw new EDatabaseException("Brak towaru o ProductId = "+_productId+".");
		return pil.get(0);
	}

	/**
	 * Looks a product up by barcode with the same default field list, failing when nothing matches
	 * and returning the first match in ProductId order.
	 */
	@Override
	public TProductItem getProductItem(String _barcode, boolean _isChangeCodeToDefault, EItemsFields... _loadFields) throws EDatabaseException {
		EItemsFields[] loadFields = _loadFields.length == 0 ? 
				new EItemsFields[] {
				EItemsFields.ifAll,
				EItemsFields.ifDescription1,
				EItemsFields.ifDescription2,				
				EItemsFields.ifDescription3,				
				EItemsFields.ifDescription4,				
				EItemsFields.ifDescription5,
				EItemsFields.ifDefaultBarcode,
				EItemsFields.ifGastroAttribs,
				EItemsFields.ifGastroSetElements } : _loadFields;
		IFilter filtProductBarcode = TProductItemFilter.createProductBarcode(_barcode);				
		TProductItemList pil = getProductItemList(loadFields, EItemsFields.ifProductId, false, filtProductBarcode );
		if( pil.getCount() == 0 ) throw new EDatabaseException("Brak towaru o kodzie "+_barcode+".");
		return pil.get(0);
	}

	@Override
	public void saveProductItem(TProductItem _productItem, boolean _isOverwrite) throws EDatabaseException {
		throw new EDatabaseException("Zapis towarów do bazy zdalnej nie jest obsługiwany.");
	}
	
	/**
	 * Joins each filter's SQL fragment and parameters into one WHERE clause over Product joined to
	 * VatRate and returns the rows as a TProductItemList. Unless a PRODUCT_ISACTIVE_IN filter is
	 * present, only active products are returned.
	 */
	@Override
	public TProductItemList getProductItemList(EItemsFields[] _loadFields, EItemsFields _orderField, boolean _descending, IFilter... _filters) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ISqlDbResource resource = db.getSingleResource();
			StringBuilder extraWhere = new StringBuilder();
			
			for( IFilter filtr : _filters ) {
				if ( filtr.getFilterType() == IFilter.EFilterType.PRODUCT_ISHIDDENONBILLER ) {
					// jeśli brak kolumny HiddenOnBiller, użyj HiddenOnPanels; gdy i jej brak, pomiń filtr
					if( !existsFieldHiddenOn("HiddenOnBiller", "ProductGroup", "GroupId") )
						if ( existsFieldHiddenOn("HiddenOnPanels", "ProductGroup", "GroupId") )
							filtr = TProductItemFilter.createProductIsHiddenOnPanels();
						else
							continue;
				}
				// Each filter supplies a fragment that starts with " AND " plus its own named
				// parameters; they are appended in the order the filters were passed.
				extraWhere.append(filtr.getSQLAndClause());
				ISqlDbStatementNamedParam[] ps = filtr.getSQLAndParams();
				for(ISqlDbStatementNamedParam p : ps ) 
		    		params.add(p);
			}

			boolean isActiveIn = false;

			// A PRODUCT_ISACTIVE_IN filter means the caller chose the activity set itself;
			// otherwise the default active-only filter is appended below.
			for( IFilter filtr : _filters ) 
				if ( filtr.getFilterType() == IFilter.EFilterType.PRODUCT_ISACTIVE_IN ) 
					{ isActiveIn = true; break; }
			
			if( isActiveIn == false ) {

				IFilter filtr = TProductItemFilter.createProductIsActive(true, false);
				extraWhere.append(filtr.getSQLAndClause());
				// Only the first parameter of the default filter is bound, so the code relies on
				// that filter producing exactly one parameter.
				params.add(filtr.getSQLAndParams()[0]);
			}
			
			// The base-class helper turns the EItemsFields into column lists, one for SELECT and
			// one for ORDER BY, and also receives the sort direction.
			String selectFields = prepareProductItemFieldNames(_loadFields,true,false,false);
			String orderFields = prepareProductItemFieldNames(new EItemsFields[] {_orderField},false,false,_descending);
			String where = extraWhere.toString();
			
			// This query has no WHERE 1=1, so the leading " AND " of the first fragment is cut
			// off: " AND a=:x AND b=:y" becomes "a=:x AND b=:y".
			if( where.startsWith(" AND ")){
				where = where.substring(5, where.length()); 
			}
			
			// GastroSetCount and DescCount are 0/1 flags computed with EXISTS, telling each item
			// whether gastro set elements or extra descriptions exist without loading them.
			String sql = String.format(
					"SELECT %s, "+
		            "  (CASE WHEN EXISTS (SELECT 1 FROM GastroElement WHERE "+
		            " GastroElement.GastroSetProductId = Product.ProductId) THEN 1 "+
		            " ELSE 0 "+
		            " END) AS GastroSetCount, "+
		            "  (CASE WHEN EXISTS (SELECT 1 FROM ProductDescription WHERE "+
		            " ProductDescription.ProductId = Product.ProductId) THEN 1 "+
		            " ELSE 0 END ) AS DescCount"+
		            " FROM Product JOIN VatRate ON Product.VatRateId = VatRate.VatRateId WHERE %s ORDER BY %s %s", selectFields, where, orderFields, _descending?"DESC":"ASC");

			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			
			// The list receives this database object as well as the rows.
			TProductItemList pil = new TProductItemList(itr,this); 
			itr.close(); itr = null;
			
			return pil;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
		} 
		finally {
			if( itr != null ) itr.close();
		}
	}
	
	// sprawdza, czy kolumna istnieje (zapytanie wykonuje się bez błędu)
	private boolean existsFieldHiddenOn(String _fieldName, String _tableName, String _keyField) throws EDatabaseException {
		// Tests that a column exists by running a one-row query on it; any failure, including a
		// missing column, makes the result false.
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		boolean result = true;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			// With HiddenOnBiller, ProductGroup and GroupId this gives "SELECT HiddenOnBiller FROM
			// ProductGroup WHERE GroupId = (SELECT MIN(GroupId) FROM ProductGroup)"; the names are
			// placed into the SQL text, not bound as parameters.
			String sql = String.format(
					"SELECT %s FROM %s WHERE %s = (SELECT MIN(%s) FROM %s)", 
					_fieldName, 
					_tableName, 
					_keyField,
					_keyField,
					_tableName);
			ISqlDbResource resource = db.getSingleResource();
			// Opening the iterator is enough to run the query; no row is read, and the iterator is
			// closed in finally.
			itr = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
		} 
		catch (Exception e) {
			result = false;
		} 
		finally {
			if( itr != null ) itr.close();
		}
		return result;
	}

	/**
	 * Uses the same filter handling as getProductItemList, including the hidden-column fallback
	 * and the default active-only filter, but selects only ProductId, sorted by the field given in
	 * _fieldIds.
	 */
	@Override
	public int[] getProductItemIds(EItemsFields _fieldIds,  IFilter... _filters) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ISqlDbResource resource = db.getSingleResource();
			StringBuilder extraWhere = new StringBuilder();
			
			for( IFilter filtr : _filters ) {
				if ( filtr.getFilterType() == IFilter.EFilterType.PRODUCT_ISHIDDENONBILLER  ) {
					// jeśli brak kolumny HiddenOnBiller, użyj HiddenOnPanels; gdy i jej brak, pomiń filtr
					if( !existsFieldHiddenOn("HiddenOnBiller", "ProductGroup", "GroupId") )
						if ( existsFieldHiddenOn("HiddenOnPanels", "ProductGroup", "GroupId") )
							filtr = TProductItemFilter.createProductIsHiddenOnPanels();
						else
							continue;
				}
				extraWhere.append(filtr.getSQLAndClause());
				ISqlDbStatementNamedParam[] ps = filtr.getSQLAndParams();
				for(ISqlDbStatementNamedParam p : ps ) 
		    		params.add(p);
			}

			boolean isActiveIn = false;

			for( IFilter filtr : _filters ) 
				if ( filtr.getFilterType() == IFilter.EFilterType.PRODUCT_ISACTIVE_IN ) 
					{ isActiveIn = true; break; }
			
			if( isActiveIn == false ) {

				IFilter filtr = TProductItemFilter.createProductIsActive(true, false);
				extraWhere.append(filtr.getSQLAndClause());
				params.add(filtr.getSQLAndParams()[0]);
			}
			
			String orderFields = prepareProductItemFieldNames(new EItemsFields[] {_fieldIds},false,false,false);
			String where = extraWhere.toString();

			// This query keeps WHERE 1=1, so the fragments can be appended with their leading "
			// AND " left in place.
			String sql = String.format("SELECT ProductId FROM Product WHERE 1=1%s ORDER BY %s", where, orderFields);

			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			
			ArrayList<Integer> ia = new ArrayList<Integer>();
			
			while( itr.next() ) {
				UdrStruct s = itr.getCurrentValue();
				Integer i = s.getFieldIntegerValue("ProductId");
				ia.add(i);
			}
			
			// Copies the boxed ids into a primitive array in query order; no rows give an empty
			// array.
			int[] pa = new int[ia.size()];
			for(int a=0;a<pa.length;a++)
				pa[a] = ia.get(a);
			
			return pa;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy id towarów z bazy.", e);
		} 
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Works in two passes: first collects ReceiptId/PosId pairs of Type 20 receipts ordered by
	 * creation, then, after that iterator is closed in finally, loads each full receipt with
	 * getBillerReceipt, one query set per receipt.
	 */
	@Override
	public TBillerReceiptList getBillerReceipts(TBillerReceiptFilter... _filters) throws EDatabaseException {
		throwIfNotConnected();
		ArrayList<Integer> receiptIds = new ArrayList<Integer>();
		ArrayList<Integer> posIds = new ArrayList<Integer>();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			// Stays true unless an IS_ACTIVE filter with value 0 or an IS_ACTIVE_IN filter is
			// given; then " AND IsActive=1" is appended after the loop.
			boolean onlyActive = true;
			
			for( TBillerReceiptFilter filtr : _filters ) {
				// Null entries in the filter array are skipped instead of failing.
				if( filtr == null ) continue;
				// Each filter type is tested with its own if, so one filter matches at most one
				// branch and types not listed here add nothing.
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.OPERATOR_ID ) {
					extraWhere.append(" AND OperatorId=:OperatorId");
					params.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer)filtr.getFilterValue()));
				}
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.LASTUPDATE_AFTER ) {
					extraWhere.append(" AND LastUpdate>:LastSync");
					params.add(TSqlDbNamedFactory.createParam("LastSync", (IDateTime)filtr.getFilterValue()));
				}
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_AFTER ) {
					extraWhere.append(" AND Creation>:LastSync2");
					params.add(TSqlDbNamedFactory.createParam("LastSync2", (IDateTime)filtr.getFilterValue()));
				}
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_BEFORE ) {
					extraWhere.append(" AND Creation<:LastSync3");
					params.add(TSqlDbNamedFactory.createParam("LastSync3", (IDateTime)filtr.getFilterValue()));
				}
				// Mode 0 keeps receipts without an ExternalId, mode 1 those with one, and any
				// other value adds no condition.
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.EXTERNAL_ID ) {
					int extIdMode = (Integer)filtr.getFilterValue();
					if( extIdMode == 0 )
						extraWhere.append(" AND ExternalId IS NULL");
					else if( extIdMode == 1 )
						extraWhere.append(" AND ExternalId IS NOT NULL");
				}
				// An IS_ACTIVE filter with value 1 adds nothing, since the default active-only
				// condition already covers it.
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE
						&& ((Integer)filtr.getFilterValue()).intValue() == 0 ) {
					extraWhere.append("  AND IsActive=0");
					onlyActive = false;
				}
				if( filtr.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE_IN ) {
					extraWhere.append(" AND IsActive IN(" + (String)filtr.getFilterValue() + ")");
					onlyActive = false;
				}
			}
			if( onlyActive )
				extraWhere.append(" AND IsActive=1");
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				String.format("select ReceiptId, PosId from Receipt WHERE Type=20%s ORDER BY Creation", extraWhere.toString()),
				params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			while( itr.next() ) {
				receiptIds.add(itr.getCurrentValue().getFieldIntegerValue("ReceiptId"));
				posIds.add(itr.getCurrentValue().getFieldIntegerValue("PosId"));
			}
		}
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy rachunków.", e);
		}
		finally {
			if( itr != null ) itr.close();
		}
		
		// A receipt that fails to load aborts the whole call with its EDatabaseException; the list
		// holds receipts in the order collected above.
		TBillerReceiptList receipts = new TBillerReceiptList();
		for( int i=0;i<receiptIds.size();i++ )
			receipts.add(getBillerReceipt(receiptIds.get(i), posIds.get(i)));
		return receipts;
	}

	/**
	 * Counts receipts of one document type, optionally only active ones and only those updated
	 * after _lastUpdate.
	 */
	@Override
	public int getBillerReceiptsCount(IDateTime _lastUpdate, boolean _onlyActive, DocType _docType) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ArrayList<String> conditions = new ArrayList<String>();
			if( _lastUpdate != null ) {
				params.add(TSqlDbNamedFactory.createParam("LastUpdate", _lastUpdate));
				conditions.add("LastUpdate>:LastUpdate");
			}
			if( _onlyActive )
				conditions.add("IsActive=1");
			// The type condition is always added, so the list is never empty and a WHERE clause is
			// always produced. Example: null _lastUpdate, _onlyActive true and a type value of 5
			// give " WHERE IsActive=1 AND Type=5".
			conditions.add("Type=" + String.valueOf(_docType.getValue()));
			
			StringBuilder extraWhere = new StringBuilder();
			if( conditions.size() > 0 ) {
				extraWhere.append(" WHERE ");
				for(int i=0;i<conditions.size();i++) {
					extraWhere.append(conditions.get(i));
					if( i < conditions.size()-1 )
						extraWhere.append(" AND ");
				}
			}
			
			HashMap<String, UdrStruct.FieldType> retTypes = new HashMap<String, UdrStruct.FieldType>();
			retTypes.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, 
				String.format("SELECT COUNT(*) AS ReceiptCount FROM Receipt" + extraWhere.toString()), params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			// COUNT(*) returns one row; if none came back the count defaults to 0.
			int count = itr.next() ? itr.getCurrentValue().getFieldIntegerValue("ReceiptCount").intValue() : 0;
			itr.close(); itr = null;
			return count;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Stores a description row with DescType 94, Ordinal 0 and text 1 for one receipt, deleting
	 * any existing DescType 94 rows of that receipt first so only one remains.
	 */
	@Override
	public void setAndroBillerFlag(int _receiptId, int _posId) throws EDatabaseException {
		ISqlDbResource resource;
		try {
			resource = db.getSingleResource();
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receiptId));
		params.add(TSqlDbNamedFactory.createParam("PosId", _posId));
		params.add(TSqlDbNamedFactory.createParam("DescType", 94));
		params.add(TSqlDbNamedFactory.createParam("Ordinal", 0));
		params.add(TSqlDbNamedFactory.createParam("Description", 1));
		try {
			// The delete and the insert share one parameter list; the delete text uses only
			// ReceiptId, PosId and DescType from it.
			TSqlDbNamedFactory.delete(resource, 
					new String[] {"DELETE FROM ReceiptDescription WHERE ReceiptId = :ReceiptId AND PosId = :PosId AND DescType = :DescType"}, params);
			TSqlDbNamedFactory.write(resource, 
					"INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
					params, "", true);
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Returns active rows of the Pos table whose Type is 0; the 0 is formatted into the SQL text.
	 */
	@Override
	public TPosList getPosList() throws EDatabaseException {
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					db.getSingleResource(), 
					String.format("SELECT * FROM Pos WHERE IsActive=1 AND Type = %d", 0),
					new ArrayList<ISqlDbStatementNamedParam>(), null, true);
			
	    	tsItr = new TThreadSaveUdrClosableIterator(itr);
			return new TPosList(tsItr);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}

	/**
	 * Returns ParamValue of the first row matching group and name, or null when there is none;
	 * saveCfgValue relies on that null to choose between insert and update.
	 */
	@Override
	public String readCfgValue(String _paramGroup, String _paramName)	throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ParGroup", _paramGroup));
			params.add(TSqlDbNamedFactory.createParam("ParName", _paramName));
			String sql = "SELECT * FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName";

			UdrClosableIterator _itr = TSqlDbNamedFactory.readIteratorWithRowConv(
				resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(_itr);
			if( itr.next() )
				return itr.getCurrentValue().getFieldStringValue("ParamValue");
			else
				return null;
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Upsert in two steps: reads the value, inserts a row with Ordinal 0 when none exists,
	 * otherwise updates the value; both paths stamp LastUpdate with the server's
	 * CURRENT_TIMESTAMP.
	 */
	@Override
	public void saveCfgValue(String _paramGroup, String _paramName,	String _paramValue) throws EDatabaseException {
		throwIfNotConnected();
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ParGroup", _paramGroup));
			params.add(TSqlDbNamedFactory.createParam("ParName", _paramName));
			params.add(TSqlDbNamedFactory.createParam("ParValue", _paramValue));
			String sql;
			if( readCfgValue(_paramGroup, _paramName) == null ) {
				sql = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES (:ParGroup, :ParName, 0, :ParValue, CURRENT_TIMESTAMP)";
				TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);
			} else {
				sql = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=CURRENT_TIMESTAMP WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
				TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);				
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Deletes one parameter of a group; a missing row is not an error. Neither delete method
	 * checks the connection first.
	 */
	@Override
	public void deleteCfgValue(String _paramGroup, String _paramName)	throws EDatabaseException {
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ParGroup", _paramGroup));
			params.add(TSqlDbNamedFactory.createParam("ParName", _paramName));
			String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
			TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);
		} 
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Deletes every parameter of the group in one statement.
	 */
	@Override
	public void deleteCfgGroup(String _paramGroup) throws EDatabaseException {
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ParGroup", _paramGroup));
			String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup";
			TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);
		} 
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	@Override
	public int readDocCounter(DocType _docType) throws EDatabaseException {
		
		// A month with no counter row reads as 0.
		Integer ctr = locReadDocCounter(_docType);
		return ctr!=null?ctr:0;
	}

	
	/**
	 * Counters are kept per year, month and document type, using the current date from
	 * TDateTimeFactory; for a call in March the row keyed by that year, month 3 and the type is
	 * read, and null means no row exists yet.
	 */
	private Integer locReadDocCounter(DocType _docType) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			IDateTime curDateTime = TDateTimeFactory.createDateTime();
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("Year", curDateTime.getYear()));
			params.add(TSqlDbNamedFactory.createParam("Month", curDateTime.getMonth()));
			params.add(TSqlDbNamedFactory.createParam("DocType", _docType.getValue()));
			
			String sql = "SELECT Counter FROM PosDocCounter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";

			UdrClosableIterator _itr = TSqlDbNamedFactory.readIteratorWithRowConv(
				resource, 
				sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(_itr);
			if( itr.next() )
				return itr.getCurrentValue().getFieldIntegerValue("Counter");
			else
				return null;
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Upsert of the current month's counter: inserts a row when locReadDocCounter finds none,
	 * otherwise updates it, so each new month starts with a fresh row.
	 */
	@Override
	public void saveDocCounter(DocType _docType, int _counter) throws EDatabaseException {
		throwIfNotConnected();
		try {
			IDateTime curDateTime = TDateTimeFactory.createDateTime();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("Year", curDateTime.getYear()));
			params.add(TSqlDbNamedFactory.createParam("Month", curDateTime.getMonth()));
			params.add(TSqlDbNamedFactory.createParam("DocType", _docType.getValue()));
			params.add(TSqlDbNamedFactory.createParam("Counter", _counter));
			String sql;
			if( locReadDocCounter(_docType) == null ) {
				sql = "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)";
				TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);
			} else {
				sql = "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";
				TSqlDbNamedFactory.write(db.getSingleResource(), sql, params, "", true);				
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}	
	}
	
	/**
	 * Returns the database server's CURRENT_TIMESTAMP, so callers get server time rather than
	 * device time.
	 */
	@Override
	public IDateTime getDbTime() throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			String sql = String.format("SELECT CURRENT_TIMESTAMP AS DbTime");

			UdrClosableIterator _itr = TSqlDbNamedFactory.readIteratorWithRowConv(
				resource, 
				sql, new ArrayList<ISqlDbStatementNamedParam>(), null, true);
			itr = new TThreadSaveUdrClosableIterator(_itr);
			// An empty result throws inside the try; that exception passes through the catch below
			// and is wrapped once more.
			if( itr.next() )
				return TDateTimeFactory.createDateTime(_itr.getCurrentValue().getFieldDateValue("DbTime"));
			else
				throw new EDatabaseException("Baza nie zwraca daty!");
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * These lookups by external id are not supported here and always throw.
	 */
	@Override
	public void updateBillerReceiptExternalId(TBillerReceipt _receipt) throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateBillerReceiptExternalId() nie jest oprogramowana.");
		
	}

	@Override
	public int findDocByExternalId(int _externalDocId, DocType _docType, boolean _isActive, boolean _idOnlyActive) throws EDatabaseException {
		throw new EDatabaseException("Funkcja findDocByExternalId() nie jest oprogramowana.");
		
	}

	@Override
	public int findCustomerByExternalId(int _externalId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja findCustomerByExternalId() nie jest oprogramowana.");
		
	}
	/**
	 * Same buffering rule as the other lookup lists; rows come back with the default currency
	 * first, then by code.
	 */
	@Override
	public TCurrencyList getCurrencyList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {
		if( _loadFromBuf && bufCurrencyList != null && bufCurrencyList.hasActive == _hasActive && bufCurrencyList.hasNotActive == _hasNotActive  ) return bufCurrencyList;
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql = String.format("SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code ASC", extraWhere.toString());
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(
							db.getSingleResource(), 
							sql, params, null, true);
	    	itr = new TThreadSaveUdrClosableIterator(itrTmp);
			bufCurrencyList = new TCurrencyList(itr, _hasActive, _hasNotActive); 
			itr.close(); itr = null;
			return bufCurrencyList;
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Payment forms are read ordered by id and buffered; convertForms2Ids and getReceiptPayments
	 * read this buffer with both flags true.
	 */
	@Override
	public TPaymentFormList getPaymentFormList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {
		if( _loadFromBuf && bufPaymentFormList != null && bufPaymentFormList.hasActive == _hasActive && bufPaymentFormList.hasNotActive == _hasNotActive  ) return bufPaymentFormList;
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<IFilter> filters = new ArrayList<IFilter>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder extraWhere = new StringBuilder();
			addIsActiveFilter(filters, extraWhere, params, _hasActive, _hasNotActive);
			String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", extraWhere.toString());
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(
							db.getSingleResource(), 
							sql, params, null, true);
	    	itr = new TThreadSaveUdrClosableIterator(itrTmp);
			bufPaymentFormList = new TPaymentFormList(itr, _hasActive, _hasNotActive); 
			itr.close(); itr = null;
			return bufPaymentFormList;
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}
	
	/**
	 * Inserts the report header, takes its generated id, stores it on the report, then inserts the
	 * rows of getItems() and then those of getItemsFV(); each statement is a separate write.
	 */
	@Override
	public int saveFiscalReport(TFiscalReport _fiscalReport) throws EDatabaseException {
		throwIfNotConnected();
		try {
			String sql = _fiscalReport.toSQLInsert();
			int id = TSqlDbNamedFactory.write(
					db.getSingleResource(), 
					sql, _fiscalReport.toSQLInsertParams(), getLastAddedIdSql(), true);
			// The id is set on the report before its VAT rows are turned into SQL, and it is also
			// the return value.
			_fiscalReport.setFiscalReportId(id);
			for(TFiscalReport.TFiscalReportVat fiscalReportVat : _fiscalReport.getItems() ) {
				TSqlDbNamedFactory.write(
						db.getSingleResource(), 
						fiscalReportVat.toSQLInsert(), fiscalReportVat.toSQLInsertParams(), "", true);
			}
			for(TFiscalReport.TFiscalReportVat fiscalReportVat : _fiscalReport.getItemsFV() ){
				TSqlDbNamedFactory.write(
						db.getSingleResource(), 
						fiscalReportVat.toSQLInsert(), fiscalReportVat.toSQLInsertParams(), "", true);
			}
			
			return id;
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Shift status, cash in/out, SMS, cursors, barcodes and currency or payment form writes are
	 * not supported by this class; each such method throws EDatabaseException without touching the
	 * database.
	 */
	@Override
	public TOperatorShiftStatus getShiftStatusSid(int shiftId)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getShiftStatusSid() nie jest oprogramowana.");
		
	}

	@Override
	public List<TOperatorShiftStatus> getOpenShifts()
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getOpenShifts() nie jest oprogramowana.");
		
	}

	@Override
	public TOperatorShiftStatus getShiftStatusOid(int operatorId)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getShiftStatusOid() nie jest oprogramowana.");
		
	}

	@Override
	public int saveShiftStatus(TOperatorShiftStatus shift)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveShiftStatus() nie jest oprogramowana.");
		
	}

	@Override
	public UdrStruct getShiftValues(int... ids) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getShiftValues() nie jest oprogramowana.");
		
	}

	@Override
	public int saveCashInOut(TDocCashInOut _cashInOut)	throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveCashInOut() nie jest oprogramowana.");
		
	}

	@Override
	public int saveDocSms(TDocSms _docSms) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveDocSms() nie jest oprogramowana.");
		
	}

	@Override
	public Cursor getProductItemListAsCursor(EItemsFields[] _loadFields,
			EItemsFields _orderField, boolean _descending,
			boolean _isGroupChecked, IFilter... _filters)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getProductItemListAsCursor() nie jest oprogramowana.");

	}

	@Override
	public String getFirstFreeBarcode(int _buildBarcodeMode_B_arg)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getFirstFreeBarcode() nie jest oprogramowana.");

	}

	@Override
	public void savePaymentForm(TPaymentForm _paymentForm, boolean _isOverwrite)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja savePaymentForm() nie jest oprogramowana.");

	}

	@Override
	public void saveCurrency(TCurrency _currency, boolean _isOverwrite)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja saveCurrency() nie jest oprogramowana.");

	}

	@Override
	public void removeProductGroupTree(int _parent, int _dominant)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja removeProductGroupTree() nie jest oprogramowana.");

	}

	@Override
	public TOperator getOperator(int _operatorId) throws EDatabaseException {

		throw new EDatabaseException("Funkcja getOperator() nie jest oprogramowana.");

	}

	@Override
	public void saveBillerReceiptExternalIds(int _posId,
			int _billerNumber, String _nameOfExternalIdField, SparseArray<String> extIds) throws EDatabaseException {

		throw new EDatabaseException("Funkcja saveBillerReceiptExternalIds() nie jest oprogramowana.");

	}

	/**
	 * _billerNo is bound as ReceiptId, so the update sets LastUpdate on the receipt matched by
	 * ReceiptId and PosId.
	 */
	@Override
	public void saveBillerReceiptLastUpdate(int _posId, int _billerNo,
			IDateTime _lastUpdate) throws EDatabaseException {

		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _billerNo));
			params.add(TSqlDbNamedFactory.createParam("PosId", _posId));
			params.add(TSqlDbNamedFactory.createParam("LastUpdate", _lastUpdate));

			String sql = "UPDATE Receipt SET LastUpdate=:LastUpdate WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			
			TSqlDbNamedFactory.write(
					db.getSingleResource(), 
					sql, params, "", true);
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Returns ReceiptIds ordered by LastUpdate for the given document types, optionally limited to
	 * active receipts, later updates and external types.
	 */
	@Override
	public ArrayList<Integer> getBillerReceiptsIds(IDateTime _lastUpdate_arg,
			boolean _onlyActive, DocType[] _docType, int ...extType) throws EDatabaseException {

		UdrClosableIterator itr = null;
		try {
			ArrayList<Integer> list = new ArrayList<Integer>();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<String> conditions = new ArrayList<String>(); 
			if( _lastUpdate_arg != null ) {
				params.add(TSqlDbNamedFactory.createParam("LastUpdate", _lastUpdate_arg));
				conditions.add("LastUpdate>:LastUpdate");
			}
			
			if( _onlyActive ) 
				conditions.add("IsActive=1");
			
			// Document type values are joined with commas: two types with values 20 and 21 give
			// "Type IN (20,21)".
			String[] types = new String[_docType.length];
			for(int i=0;i<types.length;i++) 
				types[i] = String.valueOf(_docType[i].getValue());
			conditions.add("Type IN (" + TTools.strJoinSeparated(",", types) + ")");
			
			// Without extType arguments no ExtType condition is added; extType {1, 3} builds
			// "1,3," and the trailing comma is removed, giving "ExtType IN(1,3)".
			if( extType.length != 0 ) {
				StringBuilder strExternalType = new StringBuilder();
				for( int a : extType ) 
					strExternalType.append(a).append(",");
				if( strExternalType.toString().endsWith(",") )
					strExternalType.deleteCharAt(strExternalType.length()-1);
				
				conditions.add(String.format("ExtType IN(%s)", strExternalType.toString()));
			}
			
			// The type condition is always present, so the WHERE clause is always produced.
			StringBuilder extraWhere = new StringBuilder();
			if( conditions.size() > 0 ) {
				extraWhere.append(" WHERE ");
				for(int i=0;i<conditions.size();i++) {
					extraWhere.append(conditions.get(i));
					if( i < conditions.size()-1 )
						extraWhere.append(" AND ");
				}
			}
			
			HashMap<String, UdrStruct.FieldType> retTypes = new HashMap<String, UdrStruct.FieldType>();
			retTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
			String sql = String.format(
					"SELECT ReceiptId FROM Receipt"+extraWhere.toString()+" ORDER BY LastUpdate");
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			while( itr.next() ) 
				list.add(itr.getCurrentValue().getFieldIntegerValue("ReceiptId").intValue());
			itr.close(); itr = null;
	        return list;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}

	/**
	 * Combines optional filters into one query on Receipt (alias r) and returns matching
	 * ReceiptIds in whatever order the database delivers; filter types not handled here are
	 * ignored.
	 */
	@Override
	public ArrayList<Integer> getBillerReceiptIds(IFilter... _filters)			throws EDatabaseException {
		UdrClosableIterator itr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ArrayList<String> conditions = new ArrayList<String>(_filters.length);
			// Empty unless the locked-gastro filter adds a join to ReceiptDescription.
			String joining = "";
			
			for(int i=0, len = _filters.length; i < len; i++) {
				IFilter flt = _filters[i];
				// The Pair gives an inclusive id range: (100, 200) keeps ReceiptIds 100 through
				// 200.
				if ( flt.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE ) {
					conditions.add("r.ReceiptId>=:FromId AND r.ReceiptId<=:ToId");
					@SuppressWarnings("unchecked") Pair<Integer, Integer> range = (Pair<Integer, Integer>)flt.getFilterValue(); 
					params.add(TSqlDbNamedFactory.createParam("FromId", range.first));
					params.add(TSqlDbNamedFactory.createParam("ToId", range.second));
				} else
				if ( flt.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE  ) {
					// The type, external type and active filters carry ready comma-separated lists
					// that are placed into IN (...) as text.
					conditions.add(String.format("Type IN (%s)", (String)flt.getFilterValue()));
				} else
				if ( flt.getFilterType() == IFilter.EFilterType.DOCUMENT_EXT_TYPE  ) {
						conditions.add(String.format("ExtType IN (%s)", (String)flt.getFilterValue()));
				} else
				if ( flt.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN  ) {
						conditions.add(String.format("IsActive IN (%s)", (String)flt.getFilterValue()));
				} else
				if ( flt.getFilterType() == IFilter.EFilterType.COMMON_DATE_LASTUPDATE_PERIOD) {
					// Only a START_DAY period with a start date adds a condition, and it is
					// strictly after that date; other period types add nothing.
					IDatePeriod period = (IDatePeriod) flt.getFilterValue();
					switch (period.getPeriodType()) {
					case START_DAY: {
						if (period.startDate() != null) {
							conditions.add("LastUpdate > :LastUpdate");
							params.add(TSqlDbNamedFactory.createParam("LastUpdate", period.startDate()));
						}
						break;
					}
					default:
						break;
					}					
				} else 
				if ( flt.getFilterType() == IFilter.EFilterType.COMMON_ISLOCKEDGASTRO ) {
					// The join keeps only receipts with a DescType 57 description, and the added
					// condition requires its text to be 'true'.
					joining = " JOIN ReceiptDescription rd ON rd.ReceiptId = r.ReceiptId and DescType = 57";
					conditions.add("rd.Description = 'true'");
				}
			}
			
			HashMap<String, UdrStruct.FieldType> retTypes = new HashMap<String, UdrStruct.FieldType>();
			retTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
			StringBuilder whereClause = new StringBuilder("");
			for( int i=0, len = conditions.size(); i<len; i++ ) {
				if( i > 0 ) whereClause.append(" AND "); 
				whereClause.append(conditions.get(i));
			}
			// With no conditions the WHERE keyword is omitted and every receipt id is returned.
			String sql = "SELECT r.ReceiptId FROM Receipt r" + joining + (conditions.isEmpty() ? "" : " WHERE " + whereClause.toString());
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(resource, sql, params, null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			ArrayList<Integer> result = new ArrayList<Integer>();
			while( itr.next() ) {
				result.add(itr.getCurrentValue().getFieldIntegerValue("ReceiptId"));
			}
			itr.close(); itr = null;
			return result;
		} 
		catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
		}
		finally {
			if( itr != null ) itr.close();
		}
		
	}

	/**
	 * Transaction control is not offered through these methods; saveBillerReceipt manages its own
	 * transaction on its resource.
	 */
	@Override
	public void transactionBegin() throws EDatabaseException {

		throw new EDatabaseException("Funkcja transactionBegin() nie jest oprogramowana.");
		
	}

	@Override
	public void transactionSuccessful() throws EDatabaseException {

		throw new EDatabaseException("Funkcja transactionSuccessful() nie jest oprogramowana.");
		
	}

	@Override
	public void transactionEnd() throws EDatabaseException {

		throw new EDatabaseException("Funkcja transactionEnd() nie jest oprogramowana.");
		
	}

	@Override
	public Cursor getShiftListAsCursor(IFilter... _filters)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getShiftListAsCursor() nie jest oprogramowana.");
		
	}

	@Override
	public Cursor getSmsListAsCursor(IFilter... _filters)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getSmsListAsCursor() nie jest oprogramowana.");
		
	}

	@Override
	public TDocSms getDocSms(int _docSmsId) throws EDatabaseException {

		throw new EDatabaseException("Funkcja getDocSms() nie jest oprogramowana.");
		
	}

	@Override
	public TBarcodeFormatList getBarcodeFormatList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNotActive) throws EDatabaseException {

		throw new EDatabaseException("Funkcja getBarcodeFormatList() nie jest oprogramowana.");
		
	}

	/**
	 * Writes a whole receipt in one transaction on one resource: header, items with their gastro
	 * set elements, item indexes, descriptions, payments, currencies, VAT rows and payment plan.
	 * On success the receipt is marked unmodified and its id returned; any failure rolls back and
	 * is rethrown.
	 */
	@Override
	public int saveBillerReceipt(TBillerReceipt _receipt)
			throws EDatabaseException {

		throwIfNotConnected();
		TDateTimeFactory.createTimeMeasure().start();
		
		ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>(); 
		ISqlDbResource resource = null;

		try {
			TDateTimeFactory.createTimeMeasure().start();
			resource = db.getSingleResource();
			// Every write below passes false as its last argument and runs on this same resource,
			// so all of them are committed or rolled back together.
			resource.startTransactionLower();
			// ReceiptId 0 marks a new receipt: it is inserted and the generated key becomes its id
			// before any child row is built.
			if( _receipt.getReceiptId() == 0 ) {
				TDateTimeFactory.createTimeMeasure().start();
				String sql = _receipt.toSQLInsert(false);
				sqlParams = _receipt.toSQLInsertParams();
				int billerReceiptId = TSqlDbNamedFactory.write(
						resource, sql, sqlParams, getLastAddedIdSql(), false);
				_receipt.setReceiptId(billerReceiptId);
			}
			else {
				// An existing receipt gets its header updated, and all child rows in the seven
				// tables are deleted so they can be rewritten from the in-memory receipt; there is
				// no row-by-row merge.
				String sql = _receipt.toSQLUpdate(false);
				TSqlDbNamedFactory.write(
						resource, sql, _receipt.toSQLUpdateParams(), "", false);
				
				// sqlParams is empty on this branch, so it now holds only the ReceiptId and PosId
				// that the delete statements need.
				sqlParams.add( TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()) );
				sqlParams.add( TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()) );
				ArrayList<String> sqlClean = new ArrayList<String>();
				sqlClean.add("DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM ReceiptVat WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				sqlClean.add("DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
				TSqlDbNamedFactory.delete( resource, sqlClean.toArray(new String[sqlClean.size()]), sqlParams);
			}
			
			ArrayList<TBillerReceiptItemIndex> batchIndexes = new ArrayList<TBillerReceiptItemIndex>();
			
			for( int i=0;i<_receipt.itemGetCount();i++ ) {
				TBillerReceiptItem receiptItem = _receipt.itemGet(i);
				// A returned item of a package product is marked as returned before its insert SQL
				// is built.
				if( receiptItem.getProductItem().getProductType() == EProductType.v01_PACKAGE && receiptItem.isReturn() )
					receiptItem.setItemReturned();
				String sql = receiptItem.toSQLInsert();
				ArrayList<ISqlDbStatementNamedParam> dbParams = receiptItem.toSQLInsertParams(); 
				// Items are inserted one at a time because each needs its generated ReceiptItemId,
				// which is set on the item before its indexes are collected.
				int receiptItemId = TSqlDbNamedFactory.write(
						resource, sql, dbParams, getLastAddedIdSql(), false);
				receiptItem.setReceiptItemId(receiptItemId);
				batchIndexes.addAll(receiptItem.getReceiptItemIndexes());
				// Each product selected in a gastro set is written as a separate item derived from
				// the parent item and the chosen element.
				if( receiptItem.getProductItem().getProductType() == EProductType.v06_GASTROSET ) {
					// Zapisz wybrane składniki zestawu gastronomicznego jako osobne pozycje
					TGastroSetListEditor gastroSetEditor = receiptItem.getGastroSetEditor();
					for( TGastroSetProductEditor prodElem : gastroSetEditor.getSelectedProducts() ) {
						TBillerReceiptItem gastroItem = 
								new TBillerReceiptItem(_receipt,receiptItem, prodElem);
						// The component copies the parent's sent-to-kitchen state and is made
						// storno when the parent is storno.
						gastroItem.setSentToKitchen(receiptItem.isSentToKitchen());
						if( receiptItem.isStorno() ) 
							gastroItem.setStorno(true);
						// Jeśli jest to receptura, to wpisz do składnika dowiązanie do recepturowej pozycji zbiorczej
						if( gastroSetEditor.getGastroSetList().isReceptura() ) {
							gastroItem.setSkladnikZestawuProduktUUID(receiptItem.getUUID());
						}

						String gastroSql = gastroItem.toSQLInsert();
						ArrayList<ISqlDbStatementNamedParam> gastroDbParams = gastroItem.toSQLInsertParams(); 
						int gastroReceiptItemId = TSqlDbNamedFactory.write(
								resource, gastroSql, gastroDbParams, getLastAddedIdSql(), false);
						// The generated id is stored on both the editor element and the new item,
						// and the item's indexes are added to the same batch as the other items'.
						prodElem.setReceiptItemId(gastroReceiptItemId);
						gastroItem.setReceiptItemId(gastroReceiptItemId);

						batchIndexes.addAll(gastroItem.getReceiptItemIndexes());
					}
				}
			}

			// Index rows are written in one batch with positional parameters 1 to 6 in the same
			// order as the columns of insertIndexSql; each index may expand to several rows
			// through toUdr().
			ArrayList<ArrayList<Object>> boxedBatchIndexes = new ArrayList<ArrayList<Object>>();
            for( TBillerReceiptItemIndex itemIndex : batchIndexes ) {
                    for(UdrStruct udr : itemIndex.toUdr() ) {
                            ArrayList<Object> boxedBatchParams = new ArrayList<Object>(4);
                            boxedBatchParams.add(TSqlDbFactory.createParam(1, udr.getFieldIntegerValue("PosId")));
                            boxedBatchParams.add(TSqlDbFactory.createParam(2, udr.getFieldIntegerValue("ReceiptId")));
                            boxedBatchParams.add(TSqlDbFactory.createParam(3, udr.getFieldIntegerValue("ReceiptItemId")));
                            boxedBatchParams.add(TSqlDbFactory.createParam(4, udr.getFieldIntegerValue("Type")));
                            boxedBatchParams.add(TSqlDbFactory.createParam(5, udr.getFieldIntegerValue("Ordinal")));
                            boxedBatchParams.add(TSqlDbFactory.createParam(6, udr.getFieldStringValue("ItemIndex")));
                            boxedBatchIndexes.add(boxedBatchParams);
                    }
            }
            

            String insertIndexSql = "INSERT INTO ReceiptItemIndex " +
                            "(PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex)" +
                            " VALUES " +
                            "(?, ?, ?, ?, ?, ?)";
            TSqlDbFactory.writeBatch( resource, insertIndexSql,
                            boxedBatchIndexes.toArray(new ArrayList[boxedBatchIndexes.size()]), false);			
			
			// Descriptions are also batched; positions 1 to 5 follow the column order ReceiptId,
			// PosId, DescType, Ordinal, Description of writeParamsSql.
			ArrayList<ArrayList<Object>> docDesctBatchParams = new ArrayList<ArrayList<Object>>();
			ArrayList<Object> paramList = null;
			for(UdrStruct desc : _receipt.getDescriptions()) {
				paramList = new ArrayList<Object>(5);
				paramList.add(TSqlDbFactory.createParam(1, desc.getFieldIntegerValue("ReceiptId")));
				paramList.add(TSqlDbFactory.createParam(2, desc.getFieldIntegerValue("PosId")));
				paramList.add(TSqlDbFactory.createParam(3, desc.getFieldIntegerValue("DescType")));
				paramList.add(TSqlDbFactory.createParam(4, desc.getFieldIntegerValue("Ordinal")));
				paramList.add(TSqlDbFactory.createParam(5, desc.getFieldStringValue("Description")));
				docDesctBatchParams.add(paramList);
			}

			
			String writeParamsSql = "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (?,?,?,?,?) ";
			TSqlDbFactory.writeBatch( resource, writeParamsSql, 
					docDesctBatchParams.toArray(new ArrayList[docDesctBatchParams.size()]), false);
			
			// Payments, currencies and VAT rows are inserted one statement per entry, each with
			// parameters built by the entry itself.
			for(TBillerReceiptPayment payment : _receipt.paymentGetAll()) {
				String sql = payment.toSQLInsert();
				sqlParams = payment.toSQLInsertParams();
				TSqlDbNamedFactory.write(
						resource, sql, sqlParams, "", false);
			}

			for(TBillerReceiptCurrency curr : _receipt.currencyGetAll()) {
				String sql = curr.toSQLInsert();
				sqlParams = curr.toSQLInsertParams();
				TSqlDbNamedFactory.write(
						resource, sql, sqlParams, "", false);
			}
			
			for( TBillerReceiptVat vat : _receipt.getVatTable(false, false)) {
				String sql = vat.toSQLInsert();
				sqlParams = vat.toSQLInsertParams();
				TSqlDbNamedFactory.write(
						resource, sql, sqlParams, "", false);
			} 
			
			TBillerReceiptPaymentPlan paymentPlan = _receipt.getPaymentPlan();
			// The payment plan row is optional; a receipt without one writes nothing to
			// PaymentPlan.
			if (paymentPlan != null) {
				String sql = paymentPlan.toSQLInsert();
				TSqlDbNamedFactory.write(resource, sql, paymentPlan.toSQLInsertParams(), "", false);

			}
			
			resource.commitTransaction();
		}
		catch (Exception e) {
			// If getSingleResource failed, resource is null and the rollback call itself throws;
			// the inner catch then reports the original exception e, not the rollback error.
			try {
				resource.rollbackTransaction();
		}
			catch (Exception e1) {
				throw new EDatabaseException(e.getMessage(), e);
			}
			throw new EDatabaseException(e.getMessage(), e);
		}
			finally {
				// The resource is released on both success and failure.
				if( resource != null ) resource.release();
			}
		// Reached only after a successful commit, so a failed save leaves the receipt marked as
		// modified.
		_receipt.setModified(false);
		return _receipt.getReceiptId();	
	}


	/**
	 * Cancels by setting IsActive to 0 and refreshing LastUpdate; the row is kept.
	 */
	@Override
	public void cancelBillerReceipt(int billOperatorId, int posId) throws EDatabaseException {
		throwIfNotConnected();
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
				params.add(TSqlDbNamedFactory.createParam("ReceiptId", billOperatorId));	
				params.add(TSqlDbNamedFactory.createParam("PosId", posId));
				String sql = "UPDATE Receipt SET IsActive=0, LastUpdate=CURRENT_TIMESTAMP WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			// A negative posId drops the PosId condition, so every receipt with that ReceiptId is
			// cancelled, whatever POS it belongs to.
			if( posId < 0 ) {
				sql = "UPDATE Receipt SET IsActive=0, LastUpdate=CURRENT_TIMESTAMP WHERE ReceiptId=:ReceiptId";
			}
			
			TSqlDbNamedFactory.write( db.getSingleResource(), 
					sql, 
					params, "", true);
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}
	

	/**
	 * Sets the printer status value and printer number of one receipt and refreshes LastUpdate;
	 * the operator and null-printer arguments do not affect the statement.
	 */
	@Override
	public void updateBillerReceiptPrinterStatus(int billOperatorId, int posId, 
			TBillerReceipt.EPrinterStatus afterAction, int printerNumber, int nullOperatorId, boolean nullPrinterNumber) throws EDatabaseException {
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", billOperatorId));
			params.add(TSqlDbNamedFactory.createParam("PosId", posId));
			params.add(TSqlDbNamedFactory.createParam("PrinterStatus", afterAction.getValue()));
			params.add(TSqlDbNamedFactory.createParam("PrinterNumber", printerNumber));
			TSqlDbNamedFactory.write( db.getSingleResource(), 
				"UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber, LastUpdate=CURRENT_TIMESTAMP WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
				params, "", true);
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
			}
	
	/**
	 * Sets IsActive to 1 or 0 and refreshes LastUpdate for one receipt identified by ReceiptId and
	 * PosId.
	 */
	@Override
	public void updateBillerReceiptIsActive(int billOperatorId, int posId, boolean _isActive)
			throws EDatabaseException {

		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", billOperatorId));
			params.add(TSqlDbNamedFactory.createParam("PosId", posId));
			params.add(TSqlDbNamedFactory.createParam("IsActive", _isActive?1:0));
			TSqlDbNamedFactory.write( db.getSingleResource(), 
					"UPDATE Receipt SET IsActive=:IsActive, LastUpdate=CURRENT_TIMESTAMP WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
					params, "", true);
		}
		catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		
	}

	/**
	 * Loads one receipt header joined with its Pos row, which adds the POS number as PosNo, then
	 * fills items, payments with currencies, payment plan, descriptions and item indexes through
	 * the private loaders below.
	 */
	@Override
	public TBillerReceipt getBillerReceipt(int _billerReceiptId, int _posId)
			throws EDatabaseException {
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _billerReceiptId));
			params.add(TSqlDbNamedFactory.createParam("PosId", _posId));
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource,
					"SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt JOIN Pos"+
					" ON Pos.PosId=Receipt.PosId"+
					" WHERE ReceiptId=:ReceiptId"+
					" AND Receipt.PosId=:PosId", 
					params,
					null,
					true);
			tsItr = new TThreadSaveUdrClosableIterator(itr);
			if( tsItr.next() ) {
					UdrStruct udrReceipt = tsItr.getCurrentValue();
					TBillerReceipt receipt = new TBillerReceipt(udrReceipt);
					// Items are added before payments, plan, descriptions and indexes are
					// attached, and cleanGastroSetItems runs only after all of them are in place.
					for(TBillerReceiptItem receiptItem : getReceiptItems(receipt))
						receipt.itemAdd(receiptItem);
					// Przypisz do rachunku również informację o płatnościach
					receipt.paymentSetAll(getReceiptPayments(receipt), getReceiptCurrencies(receipt));
					receipt.setPaymentPlan(getReceiptPaymentPlan(receipt));
					receipt.setDescriptions(getReceiptDescriptions(receipt));
					receipt.setReceiptItemIndexes(getReceiptItemIndexes(receipt));
					receipt.cleanGastroSetItems();
					
					// Cleared last, so the changes made while assembling the receipt do not leave
					// it marked as modified.
					receipt.setModified(false);
					return receipt;
			}
			else
				throw new EDatabaseException("Brak rachunku o ReceiptId = "+_billerReceiptId);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException("Błąd odczytu rachunku o ReceiptId="+_billerReceiptId, e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}
	
	
	/**
	 * Reads the receipt's currency rows; each row is resolved against the buffered currency list
	 * that holds both active and inactive currencies.
	 */
	private List<TBillerReceiptCurrency> getReceiptCurrencies(TBillerReceipt _receipt) throws EDatabaseException {
		throwIfNotConnected();
		TCurrencyList currList = getCurrencyList(true, true, true);
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					"SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", 
					params,
					null,
					true);
			tsItr = new TThreadSaveUdrClosableIterator(itr);
			ArrayList<TBillerReceiptCurrency> arrBrc = new ArrayList<TBillerReceiptCurrency>();
			while( tsItr.next() ) {
				TBillerReceiptCurrency brc = new TBillerReceiptCurrency(_receipt, tsItr.getCurrentValue(), currList);
				arrBrc.add(brc);
			}
			return arrBrc;
		}
		catch(Exception e) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}


	/**
	 * Reads the receipt's payment rows and resolves each against the buffered payment forms and
	 * currencies, both lists including inactive entries.
	 */
	private List<TBillerReceiptPayment> getReceiptPayments(TBillerReceipt _receipt) throws EDatabaseException {
		throwIfNotConnected();
		TCurrencyList currList = getCurrencyList(true, true, true);
		TPaymentFormList pfList = getPaymentFormList(true, true, true);
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					"SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", 
					params,
					null,
					true);
			tsItr = new TThreadSaveUdrClosableIterator(itr);
			ArrayList<TBillerReceiptPayment> arrBrp = new ArrayList<TBillerReceiptPayment>();
			while( tsItr.next() ) {
				TBillerReceiptPayment brp = new TBillerReceiptPayment(_receipt, tsItr.getCurrentValue(), pfList, currList);
				arrBrp.add(brp);
			}
			return arrBrp;
		}
		catch(Exception e) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptPayment", e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}


	/**
	 * Returns the receipt's payment plan built from the first matching row, or null when it has
	 * none.
	 */
	private TBillerReceiptPaymentPlan getReceiptPaymentPlan(ADoc _receipt) throws EDatabaseException {
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					"SELECT * FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", 
					params,
					null,
					true);
			tsItr = new TThreadSaveUdrClosableIterator(itr);
			if (tsItr.next() )
				return new TBillerReceiptPaymentPlan(_receipt, tsItr.getCurrentValue());
			else
				return null;
		}
		catch(Exception e) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy PaymentPlan", e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}



	/**
	 * Returns the receipt's description rows unconverted, ordered by DescType and then Ordinal.
	 */
	private UdrStruct[] getReceiptDescriptions(TBillerReceipt _receipt) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<UdrStruct> udrStructs = new ArrayList<UdrStruct>();
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					"SELECT * FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId" +
					" ORDER BY Desctype, Ordinal", 
					params,	null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			
			while (itr.next()){
				udrStructs.add(itr.getCurrentValue());
			}   
			return udrStructs.toArray(new UdrStruct[udrStructs.size()]);
		}
		catch(Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}
	
	
	/**
	 * Returns the receipt's item index rows unconverted, ordered by item, index type and ordinal.
	 */
	private UdrStruct[] getReceiptItemIndexes(TBillerReceipt _receipt) throws EDatabaseException {
		throwIfNotConnected();
		UdrClosableIterator itr = null;
		try {
			ArrayList<UdrStruct> udrStructs = new ArrayList<UdrStruct>();
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			
			UdrClosableIterator itrTmp = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource, 
					"SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId" +
					" ORDER BY ReceiptItemId, Type, Ordinal", 
					params,	null, true);
			itr = new TThreadSaveUdrClosableIterator(itrTmp);
			
			while (itr.next()){
				udrStructs.add(itr.getCurrentValue());
			}   
			return udrStructs.toArray(new UdrStruct[udrStructs.size()]);
		}
		catch(Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
		finally {
			if( itr != null ) itr.close();
		}
	}
	
	/**
	 * Reads the receipt's items joined with their products, ordered by ReceiptItemId; the inner
	 * join drops items whose product row no longer exists.
	 */
	private List<TBillerReceiptItem> getReceiptItems(TBillerReceipt _receipt) throws EDatabaseException {
		throwIfNotConnected();
		TThreadSaveUdrClosableIterator tsItr = null;
		try {
			ISqlDbResource resource = db.getSingleResource();
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ReceiptId", _receipt.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", _receipt.getPosId()));
			// For rows with IsReturn = 1, Quantity, TotalBrutto and TotalNetto are negated, so a
			// return of 2 pieces worth 10.00 reads as -2 and -10.00; TotalDiscount keeps its
			// stored sign.
			UdrClosableIterator itr = TSqlDbNamedFactory.readIteratorWithRowConv(
					resource,
					"SELECT ReceiptItem.PosId,ReceiptItem.ReceiptItemId,ReceiptItem.ProductId,ReceiptItem.ProductType,"+
					"ReceiptItem.BasePrice,ReceiptItem.Price,ReceiptItem.DiscountType,ReceiptItem.DiscountValue,"+
					"  ReceiptItem.VatRate,"+
					"  (CASE WHEN ReceiptItem.IsReturn = 1 THEN ReceiptItem.Quantity * -1 ELSE ReceiptItem.Quantity END) AS Quantity,"+
					"  (CASE WHEN ReceiptItem.IsReturn = 1 THEN ReceiptItem.TotalBrutto * -1 ELSE ReceiptItem.TotalBrutto END) AS TotalBrutto,"+
					"  (CASE WHEN ReceiptItem.IsReturn = 1 THEN ReceiptItem.TotalNetto * -1 ELSE ReceiptItem.TotalNetto END) AS TotalNetto,"+
					"  ReceiptItem.TotalDiscount,ReceiptItem.IsStorno, ReceiptItem.IsReturn,"+
					"  ReceiptItem.Barcode,ReceiptItem.PriceMin,"+
					"  ReceiptItem.ExtReceiptItemId,ReceiptItem.ExternalId,"+
					"  Product.ProductId,Product.IsActive,Product.Name,Product.AbbrevName,"+
					"  Product.GroupId,Product.PackageId,Product.UnitNameId,Product.ProductType,"+
					" Product.VatRateId,Product.Price1,Product.Price2,Product.Price3,"+
					" Product.Price4,Product.KitchenPrinterNumber,Product.PriceModifyLevel,"+
					" Product.ExternalId, Product.Pkwiu,Product.IsExisable,Product.hideonpos,"+
					"  (SELECT Code from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_DefaultBarcode,"+
					"  (CASE WHEN EXISTS (SELECT 1 FROM GastroElement WHERE  GastroElement.GastroSetProductId = Product.ProductId) THEN 1  ELSE 0  END) AS GastroSetCount,"+
					"  (CASE WHEN EXISTS (SELECT 1 FROM ProductDescription WHERE  ProductDescription.ProductId = Product.ProductId) THEN 1  ELSE 0 END ) AS DescCount"+
					"  FROM ReceiptItem"+
					"  JOIN Product ON ReceiptItem.ProductId = Product.ProductId"+
					" WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId", 
					params,
					null,
					true);
			tsItr = new TThreadSaveUdrClosableIterator(itr);
			ArrayList<TBillerReceiptItem> items = new ArrayList<TBillerReceiptItem>();
			while (tsItr.next()) {
				UdrStruct udreceiptItem = tsItr.getCurrentValue();
				// The same row feeds both the product and the receipt item, which is why the query
				// selects both ReceiptItem and Product columns.
				TProductItem product = new TProductItem(udreceiptItem,this);
				TBillerReceiptItem receiptItem = new TBillerReceiptItem(_receipt, udreceiptItem, product);
				items.add(receiptItem);
			}
			return items;
		}
		catch(Exception e) {
			throw new EDatabaseException("Błąd odczytu pozycji rachunku", e);
		}
		finally {
			if( tsItr != null ) tsItr.close();
		}
	}

	/**
	 * Shop info and customer methods, saveRecord and the receipt product cursors are not supported
	 * here and throw.
	 */
	@Override
	public void saveShopInfo(IShopInfo _shopInfo) throws EDatabaseException {

		throw new EDatabaseException("Zapis danych sklepu do bazy zdalnej nie jest obsługiwany.");
		
	}

	@Override
	public IShopInfo getShopInfo() throws EDatabaseException {

		throw new EDatabaseException("Funkcja getShopInfo() nie jest oprogramowana.");
		
	}

	@Override
	public Cursor getCustomerListAsCursor(ECustomerFields[] loadDocsFields,
			ECustomerFields orderField, boolean descending, IFilter... _filter)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getCustomerListAsCursor() nie jest oprogramowana.");
		
	}

	@Override
	public TCustomer getCustomer(int customerId) throws EDatabaseException {

		throw new EDatabaseException("Funkcja getCustomer() nie jest oprogramowana.");
		
	}

	@Override
	public int saveRecord(IDbRecord _dbRecord, boolean isStartTransaction)
			throws EDatabaseException {
		
		throw new EDatabaseException("Funkcja saveRecord() nie jest oprogramowana.");
	}

	@Override
	public Cursor getReceiptProductItemListAsCursor(IFilter... _filters)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja getReceiptProductItemListAsCursor() nie jest oprogramowana.");
		
	}

	@Override
	public Cursor getReceiptProductItemListAsCursor(EItemsFields _field,
			boolean _dir, IFilter... _filters) throws EDatabaseException {

		throw new EDatabaseException("Funkcja getReceiptProductItemListAsCursor() nie jest oprogramowana.");
		
	}

	@Override
	public void cancelBillerReceiptByExternalId(int billOperatorId, int posId)
			throws EDatabaseException {

		throw new EDatabaseException("Funkcja cancelBillerReceiptByExternalId() nie jest oprogramowana.");
		
	}

	/**
	 * Sale totalizers are not kept by this remote database; all three totalizer methods throw.
	 */
	@Override
	public void saleTotalizerUpdate(int productId, INumber quantity, INumber netValue, INumber grossValue, INumber vatValue) throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateSaleTotalizers() nie jest oprogramowana.");
	}
	
    @Override
    public TSaleTotalizerList saleTotalizerGetList() throws EDatabaseException {
		throw new EDatabaseException("Funkcja getSaleTotalizerList() nie jest oprogramowana.");
    }
    
    @Override
    public void saleTotalizerClearAll() throws EDatabaseException {
		throw new EDatabaseException("Funkcja clearSaleTotalizers() nie jest oprogramowana.");
    }

	/**
	 * Unlike the unsupported methods, clearing a table returns without error and changes nothing.
	 */
	@Override
	public void clearTable(ETable table) throws EDatabaseException {
		// nic nie rób
	}

	/**
	 * Also returns without error, leaving external ids unchanged.
	 */
	@Override
	public void clearExternalIds(ETable table) throws EDatabaseException {
		// nic nie rób
	}

	/**
	 * Stock amounts, fiscal report lists, additional barcodes and receipt-to-receipt links are not
	 * supported; each method throws.
	 */
	@Override
	public void stockAmountUpdate(int _productId, INumber _resources, INumber _reserved)	throws EDatabaseException {
		throw new EDatabaseException("Funkcja stockAmountUpdate() nie jest oprogramowana.");
	}
	
	@Override
	public void stockAmountClearAll() throws EDatabaseException {
		throw new EDatabaseException("Funkcja stockAmountClearAll() nie jest oprogramowana.");
	}

	@Override
	public TFiscalReportList getFiscalReportList(IFilter... _filters) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getFiscalReportList() nie jest oprogramowana.");
	}

	@Override
	public TFiscalReport getFiscalReportCalculated(int _firstNo, int _lastNo) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getFiscalReportCalculated() nie jest oprogramowana.");
	}
	
	@Override 
	public TAdditionalBarcodeList getAdditionalBarcodeList(int productId, boolean doAfterLoadAbr) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getAdditionalBarcodeList() nie jest oprogramowana.");
	}

	@Override 
	public void saveAdditionalBarcodeList(int productId, TAdditionalBarcodeList abrList) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveAdditionalBarcodeList() nie jest oprogramowana.");
	}

	@Override 
	public void saveAdditionalBarcode(TAdditionalBarcode _abr) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveAdditionalBarcode() nie jest oprogramowana.");
	}

	@Override 
	public TAdditionalBarcode getAdditionalBarcode(int productId, String _strBarcode) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getAdditionalBarcode() nie jest oprogramowana.");
	}
	
	@Override
	public void saveReceiptToReceipt(int _receiptId, int _posId,
			int _refReceiptId, int _refPosId, EReceiptToReceiptType _type)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveReceiptToReceipt() nie jest oprogramowana.");
	}

	@Override
	public String getProductItemNameByBarcode(String _barcode, int _buildBarcodeMode_B_arg)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getProductItemNameByBarcode() nie jest oprogramowana.");
	}

	@Override
	public List<TBillerReceipt> getRelatedToReceipts(int _receiptId, int _posId,
			EReceiptToReceiptType _type) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getRelatedInvoices() nie jest oprogramowana.");
	}

	@Override
	public TBillerReceiptList getRelatedReceiptsTo(int _invoiceReceiptId,
			int _invoicePosId, EReceiptToReceiptType _type)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getRelatedReceipts() nie jest oprogramowana.");
	}

	@Override
	public List<String> getRelatedReceiptsID(int _invoiceReceiptId,
			int _invoicePosId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getRelatedReceiptsID() nie jest oprogramowana.");
	}
	
	@Override
	public void saveProductItems(List<TProductItem> _productItems, boolean isOverwrite) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveProductItems() nie jest oprogramowana.");
	}

	@Override
	public ArrayList<Integer> getCustomerIds(IDateTime _lastUpdate_arg) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getCustomerIds() nie jest oprogramowana.");

	}
	
	@Override
	public void updateCustomerExternalId(int _id, String _extId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateCustomerExternalId() nie jest oprogramowana.");

	}
	
	@Override
	public String getCustomerExternalId(int _id) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getCustomerExternalId() nie jest oprogramowana.");
	}
	
	@Override
	public void updateProductItemExternalId(int _id,  String _extId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateProductItemExternalId() nie jest oprogramowana.");
	}
	
	@Override
	public int getBillerReceiptMaxId() throws EDatabaseException {
		throw new EDatabaseException("Funkcja getBillerReceiptMaxId() nie jest oprogramowana.");
	}
	
	@Override
	public boolean existsById(ETable _table, int id) throws EDatabaseException {
		throw new EDatabaseException("Funkcja existsById() nie jest oprogramowana.");
	}

	@Override
	public int updateProductsActivityOnGroupActivity() throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateProductsActivityOnGroupActivity() nie jest oprogramowana.");
	}

	@Override
	public Cursor getProductCombinedListAsCursor(int productGroup, EItemsFields orderField, boolean descending)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getProductCombinedListAsCursor() nie jest oprogramowana.");
	}
	
    @Override
    public int getProductItemCount(IFilter... _filters) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getProductItemCount() nie jest oprogramowana.");
    }

	@Override
    public void updateProductItemPackageReference(int _productId, int _packageId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja updateProductItemPackageReference() nie jest oprogramowana.");
    }

	@Override
	public void clearAdditionalBarcodes() throws EDatabaseException {
		throw new EDatabaseException("Funkcja clearAdditionalBarcodes() nie jest oprogramowana.");
	}

	@Override
	public int findDocByTransactionUUID(UUID transactionUUID, DocType docType) throws EDatabaseException {
		throw new EDatabaseException("Funkcja findDocByTransactionUUID() nie jest oprogramowana.");
	}

	@Override
	public Cursor getAdditionalBarcodeListAsCursor() throws EDatabaseException {
		throw new EDatabaseException("Funkcja getAdditionalBarcodeListAsCursor() nie jest oprogramowana.");
	}

	@Override
	public Cursor getReceiptPackageItemListAsCursor(IFilter... _filters)
			throws EDatabaseException {
		throw new EDatabaseException("Funkcja getReceiptPackageItemListAsCursor() nie jest oprogramowana.");
	}

	@Override
	public void saveProductItemsBatch(ArrayList<TProductItem> _productItems, boolean isOverwrite) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveProductItemsBatch() nie jest oprogramowana.");
	}

	@Override
	public Pair<Integer, Integer> getReceiptPrinterPrintoutRange(IFilter... _filters) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getReceiptPrinterPrintoutRange() nie jest oprogramowana.");
	}

	@Override
	public boolean isEmpty(ETable... _table) throws EDatabaseException {
		throw new EDatabaseException("Funkcja isEmpty() nie jest oprogramowana.");
	}

	@Override
	public ArrayList<Integer> getFiscalReportIds(IFilter... _filters) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getFiscalReportIds() nie jest oprogramowana.");
	}

	@Override
	public TFiscalReport getFiscalReport(int _firstNo, int _lastNo) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getFiscalReport() nie jest oprogramowana.");
	}

	@Override
	public TBillerReceipt getCashierShiftClose(int fiscalReportId, int fiscalReportPosId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja getCashierShiftClose() nie jest oprogramowana.");
	}

	@Override
	public int saveFiscalReportECopy(UdrStruct _udrSaveReportEcopy, int _reportId) throws EDatabaseException {
		throw new EDatabaseException("Funkcja saveFiscalReportECopy() nie jest oprogramowana.");
	}

	@Override
	public Cursor getOpeningBalance() throws EDatabaseException {
		throw new EDatabaseException("Funkcja getOpeningBalance() nie jest oprogramowana.");
	}

	/**
	 * Only the one-argument saveBillerReceipt is implemented; this overload with its transaction
	 * flag always throws.
	 */
	@Override
	public int saveBillerReceipt(TBillerReceipt _receipt,
			boolean inNewTransaction) throws EDatabaseException {
		throw new EDatabaseException("saveBillerReceipt(TBillerReceipt _receipt, boolean inNewTransaction) nie jest oprogramowana.");
	}

	@Override
	public String getProductItemNameByBarcodeFast(String _barcode, boolean _useMatchClause) throws EDatabaseException {
		throw new EDatabaseException("getProductItemNameByBarcodeFast(...) nie jest oprogramowana.");
	}

	@Override
	public int getProductItemCountByBarcodeFast(String barcode) throws EDatabaseException {
		throw new EDatabaseException("getProductItemCountByBarcodeFast(...) nie jest oprogramowana.");
	}

	@Override
	public TGastroTransitionList getGastroTransitions() throws EDatabaseException {
		throw new EDatabaseException("getGastroTransitions() nie jest oprogramowana.");
	}

	@Override
	public void saveGastroTransitions(TGastroTransitionList _transitionList) throws EDatabaseException {
		throw new EDatabaseException("saveGastroTransitions() nie jest oprogramowana.");
	}

	@Override
	public TCustomerCardFormatList getCustomerCardFormatList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNoActive) throws EDatabaseException {
		throw new EDatabaseException("getCustomerCardFormatList() nie jest oprogramowana.");
	}

	@Override
	public TDiscountLevelList getDiscountLevelList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNoActive) throws EDatabaseException {
		throw new EDatabaseException("getDiscountLevelList() nie jest oprogramowana.");
	}

	@Override
	public TDiscountDefinedList getDiscountDefinedList(boolean _loadFromBuf, boolean _hasActive, boolean _hasNoActive)	throws EDatabaseException {
		throw new EDatabaseException("getDiscountDefinedList() nie jest oprogramowana.");
	}

	@Override
	public UdrStruct getRelatedItemInfo(int goodId) throws EDatabaseException {
		throw new EDatabaseException("getRelatedItemInfo() nie jest oprogramowana.");
	}

	@Override
	public TRadDiscountDefinition getRadDiscountActive(String _strDiscountNumber) throws EDatabaseException {
		throw new EDatabaseException("getRadActiveDiscount() nie jest oprogramowana.");
	}

	@Override
	public TRadDiscountDefinitionList getRadDiscountDefinitionList() throws EDatabaseException {
		throw new EDatabaseException("getRadDiscountDefinitionList() nie jest oprogramowana.");
	}

	@Override
	public void saveRadDiscountDefinition(TRadDiscountDefinition _radDiscountDef) throws EDatabaseException {
		throw new EDatabaseException("saveRadDiscountDefinition() nie jest oprogramowana.");
	}

	@Override
	public void deleteRadDiscountDefinition(String _strCardNr) throws EDatabaseException {
		throw new EDatabaseException("deleteRadDiscountDefinition() nie jest oprogramowana.");
	}

	@Override
	public void resetFields(ETable _table, String _fieldName, String _value) throws EDatabaseException {
		throw new EDatabaseException("resetFields() nie jest oprogramowana.");
	}

	/**
	 * Running free SQL text is not offered by this class.
	 */
	@Override
	public int execSQL(String _sql) throws EDatabaseException {
		throw new EDatabaseException("execSQL() nie jest oprogramowana.");
	}


	@Override
	public IDateTime getFirstDocumentTime() throws EDatabaseException {
		throw new EDatabaseException("getFirstDocumentTime() nie jest oprogramowana.");
	}

	/**
	 * The remaining iterator, range and document number format methods are not supported and throw
	 * EDatabaseException.
	 */
	@Override
	public UdrClosableIterator getBillerReceiptIdsIterator(IFilter... _filters)	throws EDatabaseException {
		throw new EDatabaseException("getBillerReceiptIdsIterator() nie jest oprogramowana.");
	}

	@Override
	public int getBillerReceiptLastId(DocType _docType) throws EDatabaseException {
		throw new EDatabaseException("getBillerReceiptLastId(DocType _docType) nie jest oprogramowana.");
	}

	@Override
	public Pair<Integer, Integer> getReceiptPrintoutBounds(IFilter... _filters) throws EDatabaseException {
		throw new EDatabaseException("getReceiptPrintoutBounds() nie jest oprogramowana.");
	}

	@Override
	public void deletePackageReferences(int packageId) throws EDatabaseException {
		throw new EDatabaseException("deletePackageReferences() nie jest oprogramowana.");
	}

	@Override
	public TDocumentNumberFormatList getDocumentNumberFormats()	throws EDatabaseException {
		throw new EDatabaseException("getDocumentNumberFormats() nie jest oprogramowana.");
	}

	@Override
	public TDocumentNumberFormat getDocumentNumberFormat(DocType _docType) throws EDatabaseException {
		throw new EDatabaseException("getDocumentNumberFormat() nie jest oprogramowana.");
	}

	@Override
	public void saveDocumentNumberFormat(TDocumentNumberFormat documentNumberFormat) throws EDatabaseException {
		throw new EDatabaseException("saveDocumentNumberFormat() nie jest oprogramowana.");
	}
}
