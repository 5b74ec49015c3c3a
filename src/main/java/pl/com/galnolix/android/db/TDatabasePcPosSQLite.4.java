package pl.com.galnolix.android.db;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.TAdditionalBarcodeList;
import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetList;
import pl.com.galnolix.android.db.product.TGastroSetProduct;
import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * SQLite implementation of the product part of IDatabase. A product's barcodes, descriptions and
 * gastro-set rows are stored in separate tables keyed by ProductId, and saving an existing product
 * rewrites them.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

	private final SQLiteDatabase db; 
	
	/**
	 * Loads one product by id. It throws EDatabaseException when no row matches the id and the
	 * active filter, and returns the first row when several match.
	 */
	@Override
	public TProductItem getProductItem(final int productId, EItemsFields... produtcItemItemFields) throws EDatabaseException {
		
		// When no fields are requested, the product is loaded with all descriptions, barcodes and
		// gastro data.
		EItemsFields[] productFields = (produtcItemItemFields.length == 0)
			?	new EItemsFields[]
		        { EItemsFields.ifAll
                , EItemsFields.ifDescription1
                , EItemsFields.ifDescription2
                , EItemsFields.ifDescription3
                , EItemsFields.ifDescription4
                , EItemsFields.ifDescription5
                , EItemsFields.ifDefaultBarcode
                , EItemsFields.ifTangoBarcode
			    , EItemsFields.ifGastroAttribs
				, EItemsFields.ifGastroSetElements
		        }
			:	produtcItemItemFields
			;
		
		IFilter filterProduct = TProductItemFilter.createProductId(productId);
		
		// This call passes true where the barcode lookup passes orUnactive.
		final TProductItemFilter additionalFilterIsActive = TProductItemFilter.createProductIsActive( true, true ); 

		TProductItemList productList = getProductItemList( productFields, EItemsFields.ifProductId, false, filterProduct, additionalFilterIsActive );
		
		if(productList.getCount() == 0)
			throw new EDatabaseException("Brak towaru o ProductId = " + productId + ".");
		
		return productList.get(0);
		
	}

	/**
	 * Loads one product by barcode. A miss raises EDatabaseWarning rather than EDatabaseException,
	 * with a localized message.
	 */
	@Override
	public TProductItem getProductItem(String productBarcode, boolean orUnactive, EItemsFields... produtcItemItemFields) throws EDatabaseException, EDatabaseWarning {
		
		EItemsFields[] productFields = (produtcItemItemFields.length == 0)
			?	new EItemsFields[]
		        { EItemsFields.ifAll
                , EItemsFields.ifDescription1
                , EItemsFields.ifDescription2
                , EItemsFields.ifDescription3
                , EItemsFields.ifDescription4
                , EItemsFields.ifDescription5
                , EItemsFields.ifDefaultBarcode
                , EItemsFields.ifTangoBarcode
			    , EItemsFields.ifGastroAttribs
				, EItemsFields.ifGastroSetElements
		        }
			:	produtcItemItemFields
			;
		
		IFilter filterBarcode = TProductItemFilter.createProductBarcode(productBarcode);
		
		final TProductItemFilter additionalFilterIsActive = TProductItemFilter.createProductIsActive( true, orUnactive );
		
		TProductItemList productList = getProductItemList( productFields, EItemsFields.ifProductId, false, filterBarcode, additionalFilterIsActive );
		
		if(productList.getCount() == 0) {
			throw new EDatabaseWarning(
				TApp.getContext().getString(R.string.db_NoItemWithBarcode) + " " + productBarcode + ".");
		}
		
		return productList.get(0);
		
	}
	
	/**
	 * Saves all items in one transaction, so if any save throws, none of them are committed. An
	 * empty list opens no transaction.
	 */
	@Override
	public void saveProductItems(List<TProductItem> productItemList, boolean saveNew) throws EDatabaseException {
		
		if(productItemList.size() > 0) {
			
			db.beginTransaction();
			
			try {
				
				for ( TProductItem item : productItemList ) {
					
					saveProductItem( item, saveNew );
					
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				
				db.endTransaction();	
				
			}
			
		}
		
	}
	
	/**
	 * Batch variant of saveProductItems that uses precompiled statements for the product and
	 * default-barcode rows. Any exception is rethrown as EDatabaseException after the transaction
	 * is rolled back.
	 */
	@Override
	public void saveProductItemsBatch(ArrayList<TProductItem> productItemList, boolean saveNew) throws EDatabaseException {
		try {
			if(productItemList.size() > 0) {
				// All three statements are compiled from the first item's SQL and reused for every
				// item, so every item in the list must produce the same column layout and bind
				// order.
				String sInsertSql = productItemList.get(0).toSQLInsertForStatement(saveNew);
				String sUpdateSql = productItemList.get(0).toSQLUpdateForStatement();
				String sBarcodeSql = productItemList.get(0).toSQLInsertDefaultBarcodeForStatement();
				SQLiteStatement stmtInsert = db.compileStatement(sInsertSql);
				SQLiteStatement stmtUpdate = db.compileStatement(sUpdateSql);
				SQLiteStatement stmtBarcode = db.compileStatement(sBarcodeSql);
				
				db.beginTransaction();
				try {
					for (TProductItem item : productItemList) {
						// This is the inverse of the insert test in saveProductItem. An existing
						// id with saveNew false means update, and anything else means insert.
						if (!saveNew && item.getProductId() > 0) {
							item.bindValues(stmtUpdate, true, false);
							stmtUpdate.executeUpdateDelete();
							ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<>();
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							// The update path clears the item's barcode, description and
							// gastro-set rows before they are written again below. Without these
							// deletes a re-save would duplicate them rather than replace them.
							TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE ProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM GastroElement WHERE GastroSetProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM GastroElementList WHERE GastroSetProductId=:ProductId", lista, null);
						} else {
							boolean saveWithProductId = (saveNew && item.getProductId() > 0);
							item.bindValues(stmtInsert, false, saveWithProductId);
							// executeInsert returns the new rowid as a long, and it is narrowed to
							// int here. When the item brought its own id, that id is kept instead
							// of the rowid.
							int result = (int) stmtInsert.executeInsert();
							if (saveWithProductId) result = item.getProductId();
							
							item.setProductId(result);
						}

						// The default barcode is inserted only after the item's Barcode rows were
						// deleted, so it is added once per save. A null or empty barcode writes
						// nothing.
						if (item.getDefaultBarcode() != null && !item.getDefaultBarcode().isEmpty()) {
							item.bindValuesDefaultBarcode(stmtBarcode);
							stmtBarcode.executeInsert();
						}

						// Child rows are written only after setProductId, so a newly inserted item
						// already carries the id assigned by the database.
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription1, item.getDescription1());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription2, item.getDescription2());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription3, item.getDescription3());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription4, item.getDescription4());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription5, item.getDescription5());
						saveProductDescription(item.getProductId(), EItemsFields.ifZestawJakoReceptura, item.getZestawJakoRec());
						
						TGastroSetList gastroSetList = item.getGastroSetList();
						for (int i = 0; i < gastroSetList.getCount(); i++) {
							
							TGastroSetElement element = gastroSetList.get(i);
							// Element rows take GastroSetProductId from getParentProduct(), not
							// from this loop's item. The elements are written before their product
							// lists.
							saveProductGastroSetElement( element );
							TList<TGastroSetProduct> products = element.getGastroSetProducts();
							for (int j = 0; j < products.getCount(); j++) {
								saveProductGastroSetProduct( products.get(j) );
							}
							
						}
						
						String[] gastroAttribs = item.getGastroAttribs();
						if (gastroAttribs.length > 0) {
							StringBuilder sb = new StringBuilder();
							
							for (String ga : gastroAttribs) {
								sb.append(ga);
								sb.append("|");
							}
							// Attributes are joined with "|" and the trailing separator is
							// dropped. For example, {"a","b"} is built as "a|b|" and stored as
							// "a|b". An empty array stores nothing.
							if (sb.length() > 0) {
								sb.deleteCharAt(sb.length() - 1);
								saveProductDescription(item.getProductId(), EItemsFields.ifGastroAttribs, sb.toString());
							}
						}
						
						
						TAdditionalBarcodeList additionalBarcodesList = item.getAdditionalBarcodes(this);
						saveAdditionalBarcodeList(item.getProductId(), additionalBarcodesList);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}
	
	/**
	 * Inserts or updates one product together with its dependent rows. This method opens no
	 * transaction of its own.
	 */
	@Override
	public void saveProductItem( TProductItem productItem, boolean saveNew ) throws EDatabaseException {
		
		try {
			
			// A non-positive id, or saveNew, means insert. Otherwise the existing row is updated
			// and its dependent rows are rebuilt.
			if ( saveNew || productItem.getProductId() <= 0 ) {
				
				// keep the given ProductId only when saving new items that already have one
				boolean saveWithProductId = ( saveNew && productItem.getProductId() > 0 );
				int productId = TSQLiteTools.execSQL(db, productItem.toSQLInsert( saveWithProductId ), productItem.toSQLInsertParams(), "");
				// With saveWithProductId the caller's id is kept. Otherwise the value returned by
				// the insert becomes the item's id.
				productItem.setProductId( saveWithProductId ? productItem.getProductId() : productId );
				
			} else {
				
				ArrayList<ISqlDbStatementNamedParam> additionalParams = new ArrayList<ISqlDbStatementNamedParam>();
				
				TSQLiteTools.execSQL(db, productItem.toSQLUpdate(), productItem.toSQLUpdateParams(), null);
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE ProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM GastroElement WHERE GastroSetProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM GastroElementList WHERE GastroSetProductId=:ProductId", additionalParams, null );
				
			}
			
			if ( productItem.getDefaultBarcode() != null && !productItem .getDefaultBarcode().isEmpty() ) {
				
				TSQLiteTools.execSQL(db, productItem.toSQLInsertDefaultBarcode(), productItem.toSQLInsertParamsDefaultBarcode(), null );
				
			}
			
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription1, productItem.getDescription1() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription2, productItem.getDescription2() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription3, productItem.getDescription3() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription4, productItem.getDescription4() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription5, productItem.getDescription5() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifZestawJakoReceptura, productItem.getZestawJakoRec() );
			
			TGastroSetList gastroElementList = productItem.getGastroSetList();
			for ( int i = 0; i < gastroElementList.getCount(); i++ ) {
							
				TGastroSetElement element = gastroElementList.get(i);
				saveProductGastroSetElement( element );
				TList<TGastroSetProduct> products = element.getGastroSetProducts();
				for ( int j = 0 ; j < products.getCount(); j++ ) {
					saveProductGastroSetProduct( products.get(j) );
				}
				
			}
			
			String[] gastroAttribs = productItem.getGastroAttribs();
			StringBuilder sb = new StringBuilder();
			for ( String ga : gastroAttribs ) {
				sb.append(ga);
				sb.append("|");
			}
			
			// An empty array leaves the builder empty and nothing is saved. An array holding only
			// "" turns into an empty string after the trim, which saveProductDescription skips.
			if ( sb.length() > 0 ) {
				sb.deleteCharAt(sb.length() - 1);
				saveProductDescription( productItem.getProductId(), EItemsFields.ifGastroAttribs, sb.toString() );
			}
			
			TAdditionalBarcodeList additionalBarcodesList = productItem.getAdditionalBarcodes(this);
			saveAdditionalBarcodeList( productItem.getProductId(), additionalBarcodesList );
			
		} catch (Exception e) {
			
			throw new EDatabaseException(e.getMessage(), e);
			
		}
		
	}
	 
	private void saveProductDescription(int productId, EItemsFields descriptionType, String description) throws ESQLLException {
		
		// An empty text stores no rows, and a null text throws a NullPointerException here.
		if ( description.isEmpty() ) return;
				
		int type;
	    // Each supported field maps to a fixed DescType code stored in the row, and no field maps
	    // to 1. Any other field returns without writing.
	    switch (descriptionType) {
		case ifDescription1:
			type = 0;
			break;
			
		case ifDescription2:
			type = 2;
			break;
	
		case ifDescription3:
			type = 3;
			break;
	
		case ifDescription4:
			type = 4;
			break;
	
		case ifDescription5:
			type = 5;
			break;
	
		case ifZestawJakoReceptura:
		    type = 14;
	        break;
		    
		case ifGastroAttribs:
		    type = 7;
	        break;
		    
		default:
				return;
	
		}
		
		// long descriptions are stored as consecutive rows of up to 255 characters
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
		String[] descriptionSplitted = TTools.split(description, 255);
		// Ordinal numbers the pieces from 0. For example, a 600-character text gives rows 0, 1 and
		// 2 holding 255, 255 and 90 characters.
		for (int i = 0; i < descriptionSplitted.length; i++){
			
			params.clear();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("DescType", type));
			params.add(TSqlDbNamedFactory.createParam("Ordinal", i));
			params.add(TSqlDbNamedFactory.createParam("Description", descriptionSplitted[i]));
			TSQLiteTools.execSQL(db, "INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description)VALUES(:ProductId, :DescType, :Ordinal, :Description)", params, null);
		}
		
	}
	
	/**
	 * Stores one gastro-set element. Type is derived from the multi-select and obligatory flags.
	 */
	private void saveProductGastroSetElement( TGastroSetElement gastroSetElement ) throws ESQLLException {
		
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		
		params.add( TSqlDbNamedFactory.createParam( "GastroSetProductId", gastroSetElement.getParentProduct().getProductId() ) );
		params.add( TSqlDbNamedFactory.createParam( "Ordinal", gastroSetElement.getOrdinal() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Type", TGastroSetElement.EGastroSetType.createEnum( gastroSetElement.isMultiSelected(), gastroSetElement.isObligatory() ).getValue() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Price", gastroSetElement.getPrice() ) );
		params.add( TSqlDbNamedFactory.createParam( "Quantity", gastroSetElement.getQuantity() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Name", gastroSetElement.getName() ) );
		params.add( TSqlDbNamedFactory.createParam( "IsDifferentPrice", gastroSetElement.isDifferentPrice() ? 1 : 0 ) );
		
		TSQLiteTools.execSQL( db, "INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice)VALUES(:GastroSetProductId, :Ordinal, :Type, :Price, :Quantity, :Name, :IsDifferentPrice)" , params, null );	
		
	}
	
	/**
	 * The row is keyed by its element's parent product id and Ordinal, plus its own ListOrdinal.
	 */
	private void saveProductGastroSetProduct( TGastroSetProduct product ) throws ESQLLException {
		
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		
		int gastroSetProductId = product.getParentElement().getParentProduct().getProductId();
		int ordinal = product.getParentElement().getOrdinal();
		
		params.add(TSqlDbNamedFactory.createParam("GastroSetProductId", gastroSetProductId));
		params.add(TSqlDbNamedFactory.createParam("Ordinal", ordinal));
		params.add(TSqlDbNamedFactory.createParam("ListOrdinal",product.getListOrdinal()));
		
		params.add(TSqlDbNamedFactory.createParam("ElementProductId", product.getProductId()));
		
		params.add(TSqlDbNamedFactory.createParam("Price", product.getPrice()));
		params.add(TSqlDbNamedFactory.createParam("Quantity", product.getQuantity()));	
		params.add(TSqlDbNamedFactory.createParam("IsDefault", product.isDefault() ? 1 : 0 ));	
		params.add(TSqlDbNamedFactory.createParam("IsPriceFromProduct", product.isPriceFromProduct() ? 1 : 0 ));
		
		TSQLiteTools.execSQL( db, "INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault,IsPriceFromProduct)VALUES(:GastroSetProductId, :Ordinal, :ListOrdinal, :ElementProductId, :Price, :Quantity, :IsDefault, :IsPriceFromProduct)" , params, null );
		
	}
	
	/**
	 * When no product has this id, no row changes.
	 */
	@Override
	public void updateProductItemExternalId( int productId, String externalId ) throws EDatabaseException {
		
		try {
		
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			
			TSQLiteTools.execSQL(db, "UPDATE Product SET ExternalId = :ExternalId WHERE ProductId = :ProductId", params, null );
		
		} catch (Exception e) {
			
			throw new EDatabaseException( e.getMessage(), e );
			
		}
		
	}
	
	@Override
	public void updateProductItemPackageReference( int productId, int packageId ) throws EDatabaseException {
		
		try {
		
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("PackageId", packageId));
			
			TSQLiteTools.execSQL(db, "UPDATE Product SET PackageId = :PackageId WHERE ProductId = :ProductId", params, null );
		
		} catch (Exception e) {
			
			throw new EDatabaseException( e.getMessage(), e );
			
		}
		
	}
	
	@Override
	public TGastroSetList getProductItemGastroSetElementList( int productId, TProductItem parentProductItem ) throws EDatabaseException {

        UdrClosableIterator elementIterator = null;
        UdrClosableIterator elementStructIterator = null;

	    try {

	        ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<ISqlDbStatementNamedParam>();

            lista.add( TSqlDbNamedFactory.createParam( "GastroSetProductId", productId ) );

            elementIterator = TSQLiteTools.readIterator(db, "SELECT * FROM GastroElement WHERE GastroSetProductId = :GastroSetProductId ORDER BY Ordinal", lista, TGastroSetElement.getFields());

            ArrayList<UdrStruct> elementStructList = new ArrayList<>();
            while(elementIterator.next()) {
                elementStructList.add(UdrFactory.asBasicUdrStruct(elementIterator.getCurrentValue()));
            }

            ArrayList<UdrStruct> temp = new ArrayList<>();
            // Every element row is read into memory before the product query runs for each
            // element. The element list is complete before any per-element query starts.
            for (UdrStruct element : elementStructList) {
                UdrClosableIterator productIterator = null;

                try{
                    // The products of an element are matched on both the set's product id and the
                    // element's Ordinal.
                    productIterator = getProductItemGastroSetProductList(productId, element.getFieldIntegerValue("Ordinal"));

                    // temp is reused for every element and is cleared before each fill.
                    temp.clear();
                    while(productIterator.next()) {
                        temp.add(UdrFactory.asBasicUdrStruct(productIterator.getCurrentValue()));
                    }

                    ((TBasicUdrStruct)element).addTableValue("GastroSetProducts", UdrFactory.collection2UdrTable(temp));


                } finally {
                    // The per-element iterator is closed even when reading it fails.
                    if(productIterator != null)
                        productIterator.close();
                }
            }

            elementStructIterator = UdrFactory.udrStructArrayList2ClosableIterator(elementStructList);

            TGastroSetList gastroSetList = new TGastroSetList(elementStructIterator, parentProductItem);

            return gastroSetList;


        } catch (Exception e) {
			
			throw new EDatabaseException( "Błąd podczas odczytu z bazy.", e );
			
		} finally {

            // Both iterators are closed on success and on failure. Any exception is reported as a
            // single read error that wraps the cause.
            if(elementIterator != null) elementIterator.close();
            if(elementStructIterator != null) elementStructIterator.close();

		}
		
	}

	/**
	 * The caller owns the returned iterator and must close it.
	 */
	private UdrClosableIterator getProductItemGastroSetProductList(int productId, int productItemOrdinal) throws EDatabaseException {
		try {
            ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<ISqlDbStatementNamedParam>();

            lista.add(TSqlDbNamedFactory.createParam("GastroSetProductId", productId));
            lista.add(TSqlDbNamedFactory.createParam("Ordinal", productItemOrdinal));

            UdrClosableIterator iterator = TSQLiteTools.readIterator(db
                    , "SELECT GastroElementList.*, (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice " +
                            " FROM GastroElementList " +
                            " WHERE GastroElementList.GastroSetProductId = :GastroSetProductId AND GastroElementList.Ordinal = :Ordinal ORDER BY GastroElementList.ListOrdinal"
                    , lista, TGastroSetProduct.getFields()
            );

            return iterator;

        } catch (Exception e){
        	throw new EDatabaseException( "Błąd podczas odczytu z bazy.", e );
        }
    }


	
}
