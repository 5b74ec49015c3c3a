/*
 * Keeps one sales document: its item list, header totals, description records and fiscal printer
 * numbers. It converts the document to and from UDR structures, builds SQL insert and update
 * statements, and supplies print and cashier-event adapters. calculateReceipt rebuilds the
 * h-prefixed totals from the active items. itemAdd, itemRemove, cleanGastroSetItems and
 * gastroTransitionSwitchMode each end by calling it. setDescriptions and getDescriptions translate
 * the d-prefixed fields to and from description records that may be split over several ordinals.
 * toSQLInsert and toSQLUpdate stamp the times that their parameter lists then read, so each string
 * must be built before its parameters.
 */
package pl.com.galnolix.android.db.documents;

import static pl.com.galnolix.sqldb.TSqlDbNamedFactory.createNullParam;
import static pl.com.galnolix.sqldb.TSqlDbNamedFactory.createParam;
import static pl.com.galnolix.utilities.datetime.TDateTimeFactory.createDateTime;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.ONE;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.ZERO;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.createNumber;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.IDatabase.EReceiptToReceiptType;
import pl.com.galnolix.android.db.IDatabaseBuffer;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetProductEditor;
import pl.com.galnolix.android.db.product.EPriceModifyLevel;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TGastroTransition;
import pl.com.galnolix.android.db.product.TGastroTransitionList;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cashierevents.ICashierEventsReceipt;
import pl.com.galnolix.cashierevents.ICashierEventsReceiptItem;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.IInvoiceData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.retail.roundup.TDiscountRoundup.DiscountRoundupMethod;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.sqldb.ISqlDbStatementBaseParam.ParamType;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * The lint suppression covers the String.format calls in this class that pass no Locale. Equality
 * rests only on receipt id and POS id. clone copies items, dates and pass-through descriptions, so
 * edits to the copy do not reach those parts of the source receipt.
 */
@SuppressLint("DefaultLocale")
public class TBillerReceipt extends ADoc implements Cloneable
{


	/**
	 * Metoda iterująca przez listę pozycji paragonu
	 * celem wyliczenia wartości dla definiowanych w nim zmiennych
	 *
	 */
	public void calculateReceipt()
	{
		// All five accumulators start from zero on every call, so calling this repeatedly never
		// counts an item twice.
		hTotalBrutto = ZERO;
		hTotalNetto = ZERO;
		hTotalDiscount = ZERO;
		hDepositSold = ZERO;
		hDepositReturned = ZERO;

		for( final TBillerReceiptItem item : items )
		{
			// Storno items stay in the items list but add nothing to any total or deposit.
			if( item.isStorno() ) continue;

			hTotalBrutto = hTotalBrutto.add(item.getTotalBrutto());
			hTotalDiscount = hTotalDiscount.add(item.getTotalDiscount());

			// kaucje z pozycji
			if (item.getProductItem().getProductType() == EProductType.v01_PACKAGE)
			{
				if (item.isReturn())
				{
					// A returned package adds its gross negated, so a return line with gross -0.50
					// raises hDepositReturned by 0.50. Sold deposits and returned deposits are
					// kept as separate positive sums.
					hDepositReturned = hDepositReturned.add(item.getTotalBrutto().negate());
				}
				else
				{
					// Only package-type items feed the two deposit totals; every other active item
					// feeds only brutto and discount.
					hDepositSold = hDepositSold.add(item.getTotalBrutto());
				}
			}

		}

		// Całkowita netto
		List<TBillerReceiptVat> vatTab = getVatTable(false, true);
		hTotalNetto = ZERO;
		// Net is summed from the per-rate TBillerReceiptVat entries, packages included, rather
		// than from each item's own net value.
		for( final TBillerReceiptVat vat :  vatTab )
			hTotalNetto = hTotalNetto.add(vat.getvNetto());

		// The receipt-level value discount is added on top of the item discounts. Item discounts
		// of 2.00 and 1.50 with hValueDiscount 3.00 give 6.50. hTotalBrutto is not reduced by it
		// here.
		hTotalDiscount = hTotalDiscount.add(hValueDiscount);

		// Do zapłaty
		//   to jest do zapłaty z paragonu po wszystkich modyfikacjach
		//   ceny, rabaty, itp.
		hTotalToPay = hTotalBrutto;

		// Dla zwrotów i korekt wartość do zapłaty ma przeciwny znak
		if( (getDocType() == DocType.dtReturnToReceipt)
				||  (getDocType() == DocType.dtInvoiceCorrection) )
			hTotalToPay = hTotalToPay.negate();
	}

	/**
	 * 	Liczba pozycji na paragonie aktywnych i anulowanych
	 * 	@return liczba pozycji
	 */
	public int itemGetCount()
	{
	    // Counts storno items too; TReceiptMonitoring uses this count as its loop bound over
	    // itemGet.
	    return items.size();
	}

	/**
	 * Liczba aktywnych pozycji na paragonie
	 * @return liczba pozycji
	 */
	public int itemGetCountActive()
	{
		// Walks the whole list on each call; nothing is cached between calls.
		int rc = 0;
		for( final TBillerReceiptItem item : items )
		{
			if( !item.isStorno() )
				rc += 1;
		}
		return rc;
	}

	/**
	 * Liczba aktywnych pozycji z podpozycjami na paragonie
	 * @return liczba pozycji
	 */
	public int itemGetCountActiveWithSubitems()
	{
		// A gastro set counts its selected products instead of itself. A set with three selected
		// products plus two plain items gives 5. A set with nothing selected adds 0.
		int rc = 0;
		for( final TBillerReceiptItem item : items )
		{
			if( item.isStorno() )
			{
				// pozycje anulowane są pomijane
			}
			else if( item.getProductItem().getProductType() == EProductType.v06_GASTROSET )
				rc += item.getGastroSetEditor().getSelectedProducts().size();
			else
				rc += 1;
		}
		return rc;
	}

	/**
	 * Wyodrębnienie z listy pozycji dokumentu aktywnych
	 * nie anulowanych pozycji. W przypadku gdy paragon nie
	 * zawiera anulowanych pozycji zwrócona zostanie pełna lista.
	 */
	public ArrayList<TBillerReceiptItem> getActiveItems()
	{
		// Builds a new list on each call, so callers may add to or remove from it without touching
		// items. The item objects themselves are shared with the receipt.
		final ArrayList<TBillerReceiptItem> activeItems = new ArrayList<TBillerReceiptItem>(items.size());
		for( final TBillerReceiptItem item : items )
		{
			if( !item.isStorno() )
				activeItems.add(item);
		}
		return activeItems;
	}

	/**
	 * Maksymalny dostępny rabat sumaryczny to wartość paragonu pomniejszona
	 * o wartość pozycji otwartych cenowo liczonych po ich minimum cenowym
	 * oraz pozostałych pozycji liczonych po aktualnej cenie
	 */
	public INumber getMaximalPossibleDiscount()
	{
		// Reads getTotalBrt, the total from the last calculateReceipt or from the loaded struct,
		// so item changes made without a recalculation are not seen.
		INumber closedItemValue = ZERO;
		for(final TBillerReceiptItem item: getActiveItems() )
		{
			// Pozycje otwarte cenowo podliczone po cenie minimalnej
			if(     !item.isStorno()
					&&   item.getProductItem().getPriceModifyLevel().equals( EPriceModifyLevel.pml1_Open ))
				closedItemValue = closedItemValue.add(item.getMinimalPositionPrice().multiply(item.getQuantity()));

			// Pozostałe pozycje podliczone po aktualnej cenie
			else if(  !item.isStorno()
					&& !item.getProductItem().getPriceModifyLevel().equals( EPriceModifyLevel.pml1_Open ))
				closedItemValue = closedItemValue.add(item.getPrice().multiply(item.getQuantity()));
		}
		// Example: total 100.00, an open-price item with minimum 5.00 and quantity 2 (10.00), and
		// a closed item at 30.00 and quantity 1 (30.00) give 100.00 - 40.00 = 60.00.
		return getTotalBrt().subtract(closedItemValue);
	}

	/**
	 * Liczba pozycji o zamkniętej edycji ceny
	 */
	public int getClosedPriceItemsCount()
	{
		// Only items whose price modify level equals pml0_Closed are counted; open and any other
		// levels are not.
		int counter = 0;
		for( final TBillerReceiptItem item : getActiveItems() )
		{
			if( !item.isStorno() )
				if( item.getProductItem().getPriceModifyLevel().equals( EPriceModifyLevel.pml0_Closed ))
					counter += 1;
		}
		return counter;
	}

	/**
	 * Zarządzanie pozycjami paragonu
	 *
	 */

	// Pobranie pozycji paragonu z listy
	//   pierwszy element listy o indeksie 0
	public TBillerReceiptItem itemGet( int index )
	{
	    // The index runs over all items, storno ones included. An index outside
	    // 0..itemGetCount()-1 throws IndexOutOfBoundsException from ArrayList.
	    return items.get(index) ;
	}

	// Dodanie pozycji do paragonu
	public void itemAdd( TBillerReceiptItem item )
	{
	    // Dodanie pozycji do listy paragonu
		items.add( item );
	    // PrzeliczCalosc
	    calculateReceipt();
	    // Paragon zmodyfikowany
	    	modified= true;
	}

	// Usunięcie pozycji z paragonu
	public void itemRemove(int index, boolean storno )
	{
	    // Paragon zmodyfikowany
    	modified= true;

	    // Usunięcia pozycji
	    if( storno )
	    	items.get(index).setStorno( true );
	    else
	    	// Usunięcie pozycji z paragonu
	    	items.remove(index);

	    // PrzeliczCalosc
	    calculateReceipt();
	}

	// Usunięcie pozycji z paragonu po przekazaniu obiektu pozycji
	public void itemRemove(TBillerReceiptItem item, boolean storno )
	{
	    // Paragon zmodyfikowany
    	modified= true;

	    // Usunięcia pozycji
	    if( storno )
	    {
	    	// Marks only the first item for which equals returns true. Storno keeps the item in
	    	// the list, so itemGetCount is unchanged while the active totals drop.
	    	for( int i =0;i < items.size(); i++ )
			{
			    final TBillerReceiptItem pos = items.get(i);
			    if( pos.equals(item) )
			    {
			    	pos.setStorno( true );
			    	// The break keeps a second equal item unmarked.
			    	break;
			    }
			}
	    }
	    else
	    	// Usuwamy pozycję z listy
	    	items.remove(item);

	    // PrzeliczCalosc
	    calculateReceipt();
	}

	/**
	 * Przypisanie pozycjom paragonu indeksów odczytanych
	 * jako poszczególne rekordy; rekordy kolejnych części
	 * tekstu są doklejane do indeksu o zerowym numerze porządkowym
	 */
	public void setReceiptItemIndexes( UdrStruct[] structs) throws UdrException
	{
		// Index records arrive as pieces. A piece with ordinal 0 opens a new index. A later piece
		// is appended through addText to the index with the same type and receipt item id.
		final ArrayList<TBillerReceiptItemIndex> indexList = new ArrayList<TBillerReceiptItemIndex>();

		TBillerReceiptItemIndex prevIndex = null;
		TBillerReceiptItem lastItem = null;
		for( final UdrStruct struct: structs )
		{
			final int receiptItemId = struct.getFieldIntegerValue("ReceiptItemId");
			// Every record is wrapped in an index object. Its ordinal, type and text decide
			// whether it opens an entry or extends one.
			final TBillerReceiptItemIndex index = new TBillerReceiptItemIndex(0, 0, receiptItemId, struct);

			// Ordinal 0 always starts a new entry, even if an entry for the same item and type
			// already exists.
			if( index.ordinal == 0 )
			{
				indexList.add(index);
				prevIndex = index;
				continue;
			}

			// This is the fast path for a piece that directly follows its head or its previous
			// piece. For example, item 7 type A pieces "abc" (ordinal 0) and "def" (ordinal 1) end
			// as one index holding both texts.
			if( (prevIndex != null)
					&&   (prevIndex.type == index.type)
					&&   (prevIndex.getReceiptItemId() == index.getReceiptItemId()) )
			{
				prevIndex.addText(index.text);
				continue;
			}

			// Pieces that do not follow their head are matched by searching the whole list. A
			// piece with no matching head is dropped. A match becomes prevIndex, so the next piece
			// of the same index takes the fast path.
			for( final TBillerReceiptItemIndex line: indexList )
			{
				if( (line.type == index.type)
						&&  (line.getReceiptItemId() == index.getReceiptItemId()) )
				{
					line.addText(index.text);
					prevIndex = line;
					break;
				}
			}
		}


		// The second pass links each index to its receipt item. lastItem lets consecutive indexes
		// of one item skip the list search.
		for( final TBillerReceiptItemIndex index: indexList )
		{
			if(	(lastItem != null)
					&&   (lastItem.getReceiptItemId() == index.getReceiptItemId()) )
			{
				index.setReceiptInfo(lastItem.getReceipt().getPosId(),lastItem.getReceipt().getReceiptId(), lastItem.getReceiptItemId());
				lastItem.setReceiptItemIndex(index);
				continue;
			}

			for( final TBillerReceiptItem item: items )
			{
				// Only top-level items in items are searched, not sub-items. An index whose id
				// matches no item stays unlinked.
				if( item.getReceiptItemId() == index.getReceiptItemId() )
				{
					index.setReceiptInfo(item.getReceipt().getPosId(),item.getReceipt().getReceiptId(), item.getReceiptItemId());
					item.setReceiptItemIndex(index);
					lastItem = item;
					break;
				}
			}
		}
	}

	/**
	 * Wczytanie listy obiektów opisu dokumentu z serwera do struktury
	 * pamiętającej zgodnie z typem opisu (udrDescriptionType)
	 * @throws UdrException
	 */
	public void setDescriptions(UdrStruct[] descs) throws UdrException
	{
		// received records whether any application-type record arrived. When none did, the end of
		// the method sets Unknown, replacing the AndroBiller default that the field starts with.
		boolean received = false;
		for( UdrStruct struct: descs )
		{
			TBillerReceiptDescription desc = new TBillerReceiptDescription(this, struct);
			switch(desc.descType)
			{
				case DescDocumentTextComment:
					// Ordinal 0 replaces the text and later ordinals append. The pieces must
					// therefore arrive in ordinal order: an ordinal-1 piece read before its
					// ordinal-0 piece is lost. antiTrimCharRemove is the reading counterpart of
					// the antiTrimText call in getDescriptions.
					if( desc.ordinal == 0 )
						dDocumentTextComment = TTools.antiTrimCharRemove( desc.description );
					else
						dDocumentTextComment += TTools.antiTrimCharRemove( desc.description );
					break;

				case DescTextInfo:
					if( desc.ordinal == 0 )
						dGastroComment = TTools.antiTrimCharRemove( desc.description );
					else
						dGastroComment += TTools.antiTrimCharRemove( desc.description );
					break;

				case DescKitchenInfoPosNo:
					// The fallback 0 matters: getDescriptions sends the kitchen order records only
					// when the order number is non-zero.
					dGastroOrderPosNo  = TTools.parseInt(desc.description, 0);
					break;

				case DescKitchenInfoOrderNo:
					dGastroOrderNo  = TTools.parseInt(desc.description, 0);
					break;

				case DescKitchenInfoOrderTime:
					// getDescriptions writes this value as calendar milliseconds, so the same
					// number comes back here. The fallback passed to parseLong is 0.
					Long tim  = TTools.parseLong(desc.description, 0);
					dGastroOrderTime  = createDateTime(tim);
					break;

				// Unlike the other texts, the kitchen comment gets no antiTrimCharRemove here.
				// getDescriptions also writes it as a single ordinal-0 record without splitting.
				case DescKitchenComment:
					if( desc.ordinal == 0 )
						dGastroKitchenComment = desc.description ;
					else
						dGastroKitchenComment += desc.description ;
					break;

				case DescGastroTableNumber:
					dGastroTableNo = TTools.parseInt(desc.description, 0);
					break;

				// Text that matches no status value maps to ksNotSent through
				// EKosStatus.createEnum.
				case DescFrozenKOSOrderStatus:
					dGastroKosStatus = TBillerReceipt.EKosStatus.createEnum(desc.description);
					break;

				case DescFrozenKOSOperatorLogin:
					dGastroKosOperatorLogin = desc.description;
					break;

				case DescFrozenKOSDoneMessage:
					dKosDoneMessage  = desc.description;
					break;

				case DescRecEditorInfo:
					String[] strs = TTools.strSplit(desc.description, ";");
					// The fifth semicolon field is the container id, matching the format written
					// in getDescriptions. With fewer than five fields dContainerId keeps its
					// value. A -1 result leads getContainerId to generate a random id.
					if( strs.length >= 5 )
						dContainerId   = TTools.parseInt( strs[4], -1);
					break;

				case DescExtRecInfo:
					strs = TTools.strSplit(desc.description, ";");
					// Needs at least four fields. The third is the system number and the fourth
					// the document id, both with fallback 0. getDescriptions writes "null" in the
					// third field when dSystemNumber is 0.
					if( strs.length >= 4 )
					{
						dSystemNumber	= TTools.parseInt( strs[2], 0 );
						dDocId			= TTools.parseInt( strs[3], 0 );
					}
					break;

				case DescApplicationType:
					// Only the two exact, case-sensitive names are recognised. Any other value
					// sets Unknown and keeps the record for pass-through. Because getDescriptions
					// writes nothing for Unknown, the received record is echoed back unchanged.
					if( desc.description.equals("PcPos") )
						dApplicationType = EApplicationType.PcPos;
					else if( desc.description.equals("AndroBiller") )
						dApplicationType = EApplicationType.AndroBiller;
					else
					{
						dApplicationType = EApplicationType.Unknown;
						notSupportedDescriptions.add(desc);
					}
					received = true;
					break;

				// These two types are neither stored nor kept for pass-through, so they are
				// missing from the next getDescriptions output.
				case DescGastroComments:
				case DescExtRecItemsInfo:
					// Te opisy są pomijane i nie są zapamiętywane do odesłania na serwer
					break;

				case DescTransactionUUID:
					// UUID.fromString throws IllegalArgumentException on malformed text. Nothing
					// here catches it, so it leaves setDescriptions and the records after it are
					// not processed.
					dTransactionUUID = UUID.fromString(desc.description);
					break;

				case DescCashierShiftType:
					dCashierShiftType = desc.description;
					break;

					// Opcjonalnie informacja czy paragon jest zablokowany do edycji gastro
				case DescLockedForEditionGastro:
					// Boolean.valueOf gives true only for the text "true" in any letter case;
					// every other text gives false.
					dLockedForEditionGastro = Boolean.valueOf(desc.description);
					break;
					// Opis gotówki wpłaconej/wypłaconej (KP/KW)
				case DescReceipRefundCashOutDescription:
					if( desc.ordinal == 0 )
						dReceipRefundCashOutDescription = desc.description ;
					else
						dReceipRefundCashOutDescription += desc.description ;
					break;
				case DescPromotionText1:
					if( desc.ordinal == 0 )
						dPromotionText1 = TTools.antiTrimCharRemove( desc.description );
					else
						dPromotionText1 += TTools.antiTrimCharRemove( desc.description );
					break;
				// Unhandled description types are kept as they came and re-sent first by
				// getDescriptions.
				default:
					notSupportedDescriptions.add(desc);
					break;
			}
		}

		// This runs after the loop, so it only replaces the application type when no record of
		// that type appeared at all.
		if( !received )
			dApplicationType = EApplicationType.Unknown;
	}

	/**
	 * Pobranie obiektów opisu dokumentu do udr struktury
	 */
	public UdrStruct[] getDescriptions()
	{
		// Pass-through records go first, then the records built from the fields, in a fixed order.
		final ArrayList<UdrStruct> structs = new ArrayList<UdrStruct>();

		// Opisy nieobsługiwane odsyłane bez zmian
		for( final TBillerReceiptDescription desc: notSupportedDescriptions )
			structs.add( desc.toUdr() );

		// Informacje o dokumencie
		if(!dDocumentTextComment.isEmpty())
		{
			// Long text is cut by TTools.split at width 255 into pieces numbered 0, 1, and so on.
			// setDescriptions joins them back by appending the pieces in order.
			final String docCmmt = TTools.antiTrimText(dDocumentTextComment, 255);
			final String[] commentLines = TTools.split(docCmmt, 255);
			for( int i = 0; i < commentLines.length; i++ )
			{
				final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescDocumentTextComment, i, commentLines[i]);
				structs.add(desc.toUdr());
			}
		}

		// Informacja gastro dla wszystkich
		if( !dGastroComment.isEmpty() )
		{
		    final String grmt = TTools.antiTrimText(dGastroComment, 255);
		    final String[] commentLines = TTools.split(grmt, 255);
			for( int i = 0; i < commentLines.length; i++ )
			{
			    final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescTextInfo, i, commentLines[i]);
				structs.add(desc.toUdr());
			}
		}


		// Numery paragonów potwierdzające wydanie na kuchnie
		//   wysyłamy tylko jeżeli ma sens
		if( ( ( dGastroKosStatus == EKosStatus.ksDone )
				|| ( dGastroKosStatus == EKosStatus.ksWaiting )
				|| ( dGastroKosStatus == EKosStatus.ksRequested )
				|| ( dGastroKosStatus == EKosStatus.ksPartialDone ) )
				&& ( dGastroOrderNo != 0 ) )
		{

			{
				// The kitchen POS number, order number and order time are sent together only for
				// the four listed statuses and a non-zero order number. ksNotSent and ksNull send
				// none of the three.
				final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescKitchenInfoPosNo, 0, String.valueOf(dGastroOrderPosNo));
				structs.add(desc.toUdr());
			}

			{
				// %02d pads single digits, so order 7 is sent as "07"; setDescriptions parses it
				// back to 7.
				final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescKitchenInfoOrderNo, 0, String.format("%02d", dGastroOrderNo));
				structs.add(desc.toUdr());
			}

			{
				// The time is sent as epoch milliseconds in decimal, the form setDescriptions
				// reads back with parseLong.
				final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescKitchenInfoOrderTime, 0, String.format("%d", dGastroOrderTime.getCalendar().getTimeInMillis()));
				structs.add(desc.toUdr());
			}
		}

		// Komentarz kuchenny
		if( dGastroKitchenComment.length() != 0)
		{
			// Sent as one record with ordinal 0 whatever its length.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescKitchenComment, 0, dGastroKitchenComment);
			structs.add(desc.toUdr());
		}

		// Numer stolika gastro
		{
			// The table number is written even when it is 0.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescGastroTableNumber, 0, String.valueOf(dGastroTableNo));
			structs.add(desc.toUdr());
		}

		// KOS Status zamówienia
		{
			// The status is always sent as its text value, which EKosStatus.createEnum maps back
			// on reading.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescFrozenKOSOrderStatus, 0, dGastroKosStatus.getValue());
			structs.add(desc.toUdr());
		}

		// KOS Login operatora
		{
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescFrozenKOSOperatorLogin, 0, dGastroKosOperatorLogin);
			structs.add(desc.toUdr());
		}

		// KOS komunikat DONE
		if( dKosDoneMessage.length() == 0)
			dKosDoneMessage = "NULL";
		{
			// The check just above writes "NULL" into the field itself. After getDescriptions
			// runs, getKosDoneMessage returns "NULL" for a receipt that had no message.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescFrozenKOSDoneMessage, 0, dKosDoneMessage);
			structs.add(desc.toUdr());
		}


		// Typ aplikacji z jakiej pochodzi paragon
		switch( dApplicationType )
		{
			case PcPos:
				{
					final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescApplicationType, 0, "PcPos");
					structs.add(desc.toUdr());
					break;
				}
			case AndroBiller:
				{
					final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescApplicationType, 0, "AndroBiller");
					structs.add(desc.toUdr());
					break;
				}
			// Unknown writes no record. Any received application-type record is already in the
			// pass-through list.
			case Unknown:
				break;
		}

		// informacja RecEditor
		{
			// ostatnie pole to identyfikator kontenera
			final String strArray = String.format("NONE;0;1;false;%d", getContainerId());
			// getContainerId may generate and store a random id on the first export, so this
			// method can change the receipt's state.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescRecEditorInfo, 0, strArray);
			structs.add(desc.toUdr());
		}

		// Informacja o: numerze systemowym, Id dokumentu
		//   i bieżącym znaczniku czasu
		{
			// Example: system number 0, document id 15 and the current time t give
			// "null;null;null;15;t". On reading, setDescriptions takes only the third and fourth
			// fields.
			final String strArray = String.format(	"null;null;%s;%d;%d",
					(dSystemNumber == 0)?"null":String.valueOf(dSystemNumber),
							dDocId,
							TDateTimeFactory.createDateTime().getCalendar().getTimeInMillis());
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescExtRecInfo, 0, strArray);
			structs.add(desc.toUdr());
		}


		// Unikalny identyfikator transakcji
		if( dTransactionUUID != null )
		{
			// A UUID read from a record, or created by the seven-argument constructor, is sent
			// back here.
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescTransactionUUID, 0, dTransactionUUID.toString());
			structs.add(desc.toUdr());
		}

		// Typ zmiany
		if( dCashierShiftType.length() != 0)
		{
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescCashierShiftType, 0, dCashierShiftType);
			structs.add(desc.toUdr());
		}


		// Tekst promocyjny
		if( dPromotionText1.length() != 0)
		{
			// Promotion text is split and numbered the same way as the document comment.
			final String mt = TTools.antiTrimText(dPromotionText1, 255);
			final String[] marketingLines = TTools.split(mt, 255);
			for( int i = 0; i < marketingLines.length; i++ )
			{
				final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, EReceiptDescriptionType.DescPromotionText1, i, marketingLines[i]);
				structs.add(desc.toUdr());
			}
		}

		// Passing a zero-length array lets toArray allocate one of the exact size.
		return structs.toArray(new UdrStruct[0]);
	}

	public int getExternalId()
	{
		return hExternalId;
	}

	public void setExternalId(int externalId)
	{
		hExternalId = externalId;
	}

	public int getExtType()
	{
		return hExtType;
	}

	public void setExtType(int extType)
	{
		hExtType = extType;
	}

	private int createContainerId()
	{
		// The bound passed to TTools.getRandomInt is 1000000000.
		return TTools.getRandomInt(1000000000);
	}

	// Identyfikator kontenera tworzony przy pierwszym odczycie
	public int getContainerId()
	{
		// -1 marks an id not yet assigned. The first read stores a generated id, so later reads
		// and the RecEditor record return the same value.
		if( dContainerId == -1 )
			dContainerId = createContainerId();
		return dContainerId;
	}

	public int getGastroOrderPosNo()
	{
		return dGastroOrderPosNo;
	}

	public int getGastroOrderNo()
	{
		return dGastroOrderNo;
	}

	public IDateTime getGastroOrderTime()
	{
		return dGastroOrderTime;
	}

	public int getGastroTableNo()
	{
		return dGastroTableNo;
	}

	public void setGastroTableNo(int tableNo)
	{
		// The gastro and comment setters mark the receipt modified. setPromotionText and the
		// printer-number setters do not.
		modified = true;
		dGastroTableNo = tableNo;
	}

	public String getGastroComment()
	{
		return dGastroComment;
	}

	public void setGastroComment(String comment)
	{
		modified = true;
		dGastroComment = comment;
	}

	public String getDocumentTextComment()
	{
		return dDocumentTextComment;
	}

	public void setDocumentTextComment(String comment)
	{
		modified = true;
		dDocumentTextComment = comment;
	}

	public String getGastroKitchenComment()
	{
		return dGastroKitchenComment;
	}

	public void setGastroKitchenComment(String comment)
	{
		modified = true;
		dGastroKitchenComment = comment;
	}

	public void setGastroOrderPosNo(int orderPosNo)
	{
		modified = true;
		dGastroOrderPosNo = orderPosNo;
	}

	public void setGastroOrderNo(int orderNo)
	{
		modified = true;
		dGastroOrderNo = orderNo;
	}

	public void setGastroOrderTime(IDateTime orderTime)
	{
		modified = true;
		dGastroOrderTime = orderTime;
	}

	/**
	 * Ustawienie statusu KOS; dla statusu oczekiwania pozycje
	 * z przypisanymi drukarkami kuchennymi są oznaczane jako wysłane na kuchnię
	 */
	public void setGastroKosOrderStatus(EKosStatus status)
	{
		// The status is stored first. Only ksWaiting also marks items; no other status clears the
		// sent-to-kitchen flag.
		modified = true;
		dGastroKosStatus = status;
		if( status == EKosStatus.ksWaiting )
		{
			for( final TBillerReceiptItem item : getAllItemsInOrder() )
			{
				// getAllItemsInOrder includes sub-items and storno items. An item whose product
				// has no kitchen printer numbers is left unmarked.
				if( item.getProductItem().getKitchenPrinterNo().size() != 0 )
					item.setSentToKitchen(true);
			}
		}
	}

	public EKosStatus getGastroKosStatus()
	{
		return dGastroKosStatus;
	}

	public String getGastroKosOperatorLogin()
	{
		return dGastroKosOperatorLogin;
	}

	public String getKosDoneMessage()
	{
		return dKosDoneMessage;
	}

	public INumber getTotalBrt()
	{
		// This is the value from the last calculateReceipt, or from the UDR constructor when no
		// recalculation has run yet.
		return hTotalBrutto;
	}

	public EApplicationType getApplicationType()
	{
		return dApplicationType;
	}

	public String getCashierShiftType()
	{
		return dCashierShiftType;
	}

	public void setCashierShiftType(String shiftType)
	{
		modified = true;
		dCashierShiftType = shiftType;
	}

	/**
	 * Tabela stawek VAT pozycji anulowanych lub aktywnych,
	 * z opakowaniami zwrotnymi lub bez nich
	 */
	@SuppressLint("UseSparseArrays")
	public List<TBillerReceiptVat> getVatTable(boolean storno, boolean withPackages)
	{
		// Items are grouped by the integer value of their VAT rate, and each group sums the items'
		// gross. Example: active 10.00 and 5.00 at one rate and 3.00 at another give two entries,
		// 15.00 and 3.00.
		final HashMap<Integer, TBillerReceiptVat> vats = new HashMap<Integer, TBillerReceiptVat>();
		for( final TBillerReceiptItem item : items )
		{
			// storno selects exactly one kind: true gives only storno items, false only active
			// ones. withPackages false drops package-type items.
			if( (item.isStorno() == storno)
					&& ( withPackages || item.getProductItem().getProductType() != EProductType.v01_PACKAGE ) )
			{
				// Each call builds fresh TBillerReceiptVat objects, so callers never share entries
				// between calls.
				TBillerReceiptVat vat = vats.get(item.getVatRate().asIntValue());
				if( vat == null )
				{
					vat = new TBillerReceiptVat(this, item.getVatRate());
					vats.put(item.getVatRate().asIntValue(), vat);
				}
				vat.addValues(item.getTotalBrutto());
			}
		}
		final ArrayList<TBillerReceiptVat> vatList = new ArrayList<TBillerReceiptVat>(vats.values());
		Collections.sort(vatList);
		// The returned list is in descending order of TBillerReceiptVat's natural ordering.
		Collections.sort(vatList, Collections.reverseOrder());
		return vatList;
	}

	public boolean isModified()
	{
		return modified;
	}

	/**
	 * Posortowane numery drukarek kuchennych wszystkich pozycji
	 */
	public Integer[] getAllKitchenNumbers()
	{
		// Collects the kitchen printer numbers of every item and sub-item, storno ones included.
		final ArrayList<Integer> numbers = new ArrayList<Integer>();
		for( final TBillerReceiptItem item : getAllItemsInOrder() )
		{
			for( final Integer no : item.getProductItem().getKitchenPrinterNo() )
			{
				// contains keeps each printer number once even when many items use it.
				if( !numbers.contains(no) )
					numbers.add(no);
			}
		}
		// The numbers come out in ascending order.
		Collections.sort(numbers);
		return numbers.toArray(new Integer[0]);
	}

	public IDateTime getLastUpdateTime()
	{
		return hLastUpdate;
	}

	public IDateTime getOperationDate()
	{
		return hOperationDate;
	}

	public TDiscountRoundup.DiscountRoundupMethod getDiscountRoundupMethod()
	{
		return hDiscountRoundupMethod;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public void setPrinterStatus(EPrinterStatus status)
	{
		hPrinterStatus = status;
	}

	public EPrinterStatus getPrinterStatus()
	{
		return hPrinterStatus;
	}

	public void setPrinterReceiptNo(int receiptNo)
	{
		hPrinterReceiptNumber = receiptNo;
	}

	public int getPrinterReceiptNo()
	{
		return hPrinterReceiptNumber;
	}

	public void setPrinterPrintoutNo(int printoutNo)
	{
		hPrinterPrintoutNumber = printoutNo;
	}

	public int getPrinterPrintoutNo()
	{
		return hPrinterPrintoutNumber;
	}

	public String getPromotionText()
	{
		return dPromotionText1;
	}

	public void setPromotionText(String promotionText)
	{
		dPromotionText1 = promotionText;
	}

	/**
	 * Suma reszty z płatności; paragon zamrożony nie ma reszty
	 */
	public INumber getChange()
	{
		// A frozen receipt always reports zero change. Other types sum the change stored on each
		// payment.
		if( getDocType() == DocType.dtFrozenReceipt )
			return ZERO;

		INumber change = ZERO;
		for( final TBillerReceiptPayment p : paymentGetAll() )
			change = change.add(p.getChange());
		return change;
	}

	/**
	 * Wartość w walucie pierwszej płatności danego typu
	 */
	public INumber getPmtVal(IDatabase.EPaymentType type)
	{
		// When no payment has the type, a new zero number is returned.
		INumber value = TNumbersFactory.createNumber(ZERO);
		for( final TBillerReceiptPayment p : paymentGetAll() )
		{
			if( p.getPaymentForm().getType().equals(type) )
			{
				// Only the first payment of the type counts; a second cash payment, for example,
				// is ignored.
				value = p.getValueInCurrency();
				break;
			}
		}
		return value;
	}

	public void setPaymentPlan(TBillerReceiptPaymentPlan plan)
	{
		paymentPlan = plan;
	}

	public TBillerReceiptPaymentPlan getPaymentPlan()
	{
		return paymentPlan;
	}

	public void setCreationTime(IDateTime creation)
	{
		hCreation = creation;
	}

	public void setLastUpdateTime(IDateTime lastUpdate)
	{
		hLastUpdate = lastUpdate;
	}

	public void setNotExistedProductIds(List<Integer> ids)
	{
		// The ids are appended, not replaced, so repeated calls accumulate them and keep
		// duplicates.
		notExistedProductIds.addAll(ids);
	}

	public List<Integer> getNotExistedProductIds()
	{
		return notExistedProductIds;
	}

	public boolean isLockedForEditionGastro()
	{
		return dLockedForEditionGastro;
	}

	public int getPrinterReportNumber()
	{
		return hPrinterReportNumber;
	}

	/*
	 * ============================================= Statyczne ===============================================
	 */


	/** Typ aplikacji Biller która wygenerowała paragon */
	public enum EApplicationType
	{
		/**
		 * Enum constants named after the application that wrote the receipt; Unknown covers any
		 * other name and a missing record.
		 */
		PcPos, AndroBiller, Unknown
	}

	/**
	 * Status fiskalizacji dokumentu
	 */
	public enum EPrinterStatus
	{
		ps0_NotFiscalized(0), ps1_Fiscalized(1);

		private final int value;

		EPrinterStatus(int v)
		{
			value = v;
		}

		/**
		 * Only 1 maps to fiscalized; 0 and every other value give ps0_NotFiscalized.
		 */
		static EPrinterStatus creatEnum(int v)
		{
			if( v == 1 )
				return ps1_Fiscalized;
			return ps0_NotFiscalized;

		}

		public int getValue()
		{
			return value;
		}
	}

	/** Status zamówienia KOS */
	public enum EKosStatus
	{
		ksNotSent("NOTSENT"), ksRequested("REQUESTED"), ksWaiting("WAITING"), ksDone("DONE"), ksPartialDone("PARTIALDONE"),ksNull("NULL");

		private final String value;

		EKosStatus(String s)
		{
			value = s;
		}

		/**
		 * The comparison is exact and case-sensitive. Null matches no constant because
		 * equals(null) is false.
		 */
		static EKosStatus createEnum(String v)
		{
			for( final EKosStatus i : EKosStatus.values() )
			{
				if( i.value.equals(v) )
					return i;
			}
			// Unmatched text such as "done" or "" falls back to ksNotSent.
			return ksNotSent;
		}

		String getValue()
		{
			return value;
		}
	}

	/** Typy Dokumentów do trybu Gastro */
	public enum EGastroTransDocMode
	{
		gt_Normal, gt_Gastro, gt_Cather
	}

	/**
	 * Typ zewnętrzny dokumentu
	 */
	public enum EExtType1
	{
		et0_Open(0), et1_Closed(1), et2_Sent(2);

		private final int value;

		EExtType1(int v)
		{
			value = v;
		}

		/**
		 * Values without a constant, for example 5, fall back to et2_Sent.
		 */
		public EExtType1 createEnum(int v)
		{
			for( EExtType1 i: EExtType1.values() )
				if(i.value == v)
					return i;
			return et2_Sent;
		}

		public int getValue()
		{
			return value;
		}
	}



	/*
	 * ======================================= Obsługa info o pozycjach ===========================================
	 */
	public class TReceiptMonitoring implements ICashierEventsReceipt
	{
		/**
		 * This list shadows the receipt's item list. getItems clears and refills it on every call.
		 */
		private ArrayList<TBillerReceiptItem.TCashierEventsReceiptItem> items = new ArrayList<TBillerReceiptItem.TCashierEventsReceiptItem>();
		private int posId;
		private IDatabase db;
		public TReceiptMonitoring(
				int posId,
				IDatabase db)
		{
			this.posId=posId;
			this.db=db;
		}
		@Override
		public ICashierEventsReceiptItem[] getItems(boolean uwzglednijStorno )
				{
			// Walks every receipt item by index. When storno items are not wanted, they are
			// skipped.
			int i;
			TBillerReceiptItem item = null;
			items.clear();

			for(i = 0; i <= itemGetCount() - 1; i++ )
			{
				item = itemGet(i);
				if( uwzglednijStorno )
				{
					// The cast assumes getMonitorableReceiptItem returns a
					// TCashierEventsReceiptItem; any other type would throw ClassCastException
					// here.
					items.add((TBillerReceiptItem.TCashierEventsReceiptItem) itemGet(i).getMonitorableReceiptItem(posId, db));
				}
				else if( !item.isStorno() )
				{
					items.add((TBillerReceiptItem.TCashierEventsReceiptItem) itemGet(i).getMonitorableReceiptItem(posId, db));
				}
			}
			return(ICashierEventsReceiptItem[]) items.toArray(new TBillerReceiptItem.TCashierEventsReceiptItem[0]);
				}
		@Override
		public INumber getTotalBrutto()
		{
			return getTotalBrt();
		}
		@Override
		public String getReceiptId()
		{
			// The receipt id is given as a decimal string.
			return String.valueOf(hReceiptId);
		}
		@Override
		public INumber getTotalValueDiscounted()
		{
			// This is hTotalDiscount, so it includes the receipt-level value discount added by
			// calculateReceipt.
			return hTotalDiscount;
		}
		@Override
		public ICustomer getCustomer()
		{
			// This adapter supplies no customer, no customer card and no per-receipt discount, and
			// reports loyalty mode as off.
			return null;
		}
		@Override
		public TCashierEventsReceiptPayment[] getPaymentForms()
		{
			final ArrayList<TCashierEventsReceiptPayment> forms = new ArrayList<TCashierEventsReceiptPayment>();
			TCashierEventsReceiptPayment payment = null;
			TCurrency defCurr = null;
			try
			{
				// A failed currency lookup is ignored. The default code is then sent as an empty
				// string.
				defCurr = db.getCurrencyList(true,true, false).getDefault();
			}
			catch( EDatabaseException e){}

			for(final TBillerReceiptPayment p: paymentGetAll())
			{
				// Zero-value payments are left out of the event data.
				if( p.getValue().isZero() ) continue;
				payment = new TCashierEventsReceiptPayment(p.getPaymentForm().getName(),p.getValue(), p.getValueInCurrency(),
						(defCurr == null)?"":defCurr.getCode(), p.getCurrency().getCode() );
				forms.add( payment );
			}
			return forms.toArray(new TCashierEventsReceiptPayment[0]);
		}
		@Override
		public String getCustomerCard()
		{
			return null;
		}
		@Override
		public INumber getDiscountValuePerReceipt()
		{
			return null;
		}
		@Override
		public String getUUID()
		{
			final UUID uuid = getTransactionUUID();
			// With no transaction UUID the event gets an empty string, not null.
			return  (uuid == null)?"" : uuid.toString();
		}
		@Override
		public boolean isInLoyaltyMode()
		{
			return false;
		}
	}

	/*
	 * ======================================= Obsługa drukowania paragonu z interface IDocumentPrintData ===========================================
	 */
	/**
	 * Wsadowy obiekt danych dla wydruku paragonu za pomocą biblioteki TPrint
	 */
	private class TPrintDataForPDF implements IDocumentPrintData
	{
		//Obiekt bazy danych
		private IDatabase db;
		//Stopka paragonu
		private String[] footer = new String[3];
		//Komunikat marketingowy
		private String[] marketingText = new String[0];
		//Tabela aktywnych pozycji dokumentu
		private ArrayList<TBillerReceiptItem> activeItems = new ArrayList<TBillerReceiptItem>();
		//Lista opakowań
		private ArrayList<TPackage> packages = new ArrayList<TPackage>();
		//Definicja nagłówka klienta
		private ArrayList<String> customerText;
		//Definicja nagłówka płatnika
		private ArrayList<String> taxPayerText;
		//Dane firmy
		private IShopInfo shopInfo;
		//Dane sprzedawcy
		private TOperator operator;
		//Dane klienta
		private TCustomer customer;
		//Dane płatnika
		private TCustomer taxPayer;
		//Konfiguracja linii stopki (AddLine1..AddLine3)
		private ISIngleSectionConfigParams cfgAddLines;
		//Ustawienia aplikacji
		private SharedPreferences prefs;

		/**
		 * Loads shop, operator, customer and tax payer in that order. If the database throws, the
		 * lookups after the failing one are skipped and their fields stay null. footer keeps three
		 * null entries and marketingText stays empty on this path.
		 */
		private TPrintDataForPDF(
				TBillerReceipt r,
				SharedPreferences prefs,
				IDatabase db)
		{
			this.prefs = prefs;
			this.db = db;

			customerText = new ArrayList<String>();
			taxPayerText = new ArrayList<String>();
			// Errors are logged to the event journal, and building the print data continues.
			try
			{
				this.shopInfo = this.db.getShopInfo();
				this.operator = this.db.getOperator(r.getOperatorId());
				this.customer = this.db.getCustomer(TBillerReceipt.this.getCustomerId());
				this.taxPayer = this.db.getCustomer(TBillerReceipt.this.getTaxPayerId());
			} catch(EDatabaseException e){
				TApp.getEventJournal().logEvent(Level.SEVERE, e.toString());}

			// prepareCustomerText reads the customer field, which is the same object passed here.
			// sortActiveItemsPackages must run last because it fills the item and package lists.
			prepareCustomerText(customer);
			prepareTaxPayerText();
			sortActiveItemsPackages();
		}

		private void prepareCustomerText(TCustomer customer)
		{
			// Nothing is added without a customer, and the ds_AdditionalTab section then repeats
			// zero times.
			if( this.customer != null)
			{
				// The address line is added only when street, postal code and town are all
				// non-empty. It is joined as "street, code town".
				if( !this.customer.getStreetBuildingApartment().equals("")
						&&   !this.customer.getPostalCode().equals("")
						&&   !this.customer.getTown().equals("") )
				{
					customerText.add(
							this.customer.getStreetBuildingApartment() +
							", " +
							this.customer.getPostalCode() +
							" " +
							this.customer.getTown());
				}
				// The tax id line uses the localised label from resources followed by the NIP.
				if( !this.customer.getNip().equals("") )
					customerText.add(
							TApp.getInstance().getString( R.string.tprintData_taxId) +
							" " +
							this.customer.getNip());
			}
		}

		private void prepareTaxPayerText()
		{
			if( taxPayer != null)
			{

				if( !taxPayer.getStreetBuildingApartment().equals("")
						&&   !taxPayer.getPostalCode().equals("")
						&&   !taxPayer.getTown().equals("") )
				{
					taxPayerText.add(
							taxPayer.getStreetBuildingApartment() +
							", " +
							taxPayer.getPostalCode() +
							" " +
							taxPayer.getTown());
				}
				if( !taxPayer.getNip().equals("") )
					taxPayerText.add(
							TApp.getInstance().getString( R.string.tprintData_taxId) +
							" " +
							taxPayer.getNip());
			}
		}

		/**
		 * Splits active top-level items into product lines and package totals. Sub-items from
		 * getSubItems are not included on this path.
		 */
		private void sortActiveItemsPackages()
		{
			// Storno items are skipped here, before any package merging.
			for( TBillerReceiptItem item: TBillerReceipt.this.items )
			{
				if( item.isStorno() ) continue;

				if( item.getProductItem().getProductType() == EProductType.v01_PACKAGE )
					addPackage(item);
				else
					activeItems.add(item);
			}
		}

		/**
		 * Metoda dodaje opakowanie do listy opakowań, sumując pozycje tego samego produktu
		 */
		private void addPackage(TBillerReceiptItem item)
		{
			// Package lines of the same product id are merged, and their quantity and gross go to
			// either the sold or the returned side by isReturn. Two sold lines of one bottle with
			// quantities 2 and 3 become one package with quantity 5.
			if( packages.isEmpty() )
				packages.add(new TPackage(item));
			else
			{
				for( int i = 0; i< packages.size(); i++)
				{
					// The first item of a product stays the representative whose name and price
					// are printed.
					if( item.getProductItem().getProductId() ==  packages.get(i).getPackage().getProductItem().getProductId() )
					{
						if( item.isReturn() )
						{
							packages.get(i).addQuantityReturned(
									item.getQuantity());

							packages.get(i).addValueReturned(
									item.getTotalBrutto());
						}
						else
						{
							packages.get(i).addQuantitySold(
									item.getQuantity());

							packages.get(i).addValueSold(
									item.getTotalBrutto());
						}
						// Returning here stops a merged item from also being added as a new
						// package.
						return;
					}
				}
				packages.add(new TPackage(item));
			}
		}

		/**
		 * Used by the configuration-based constructor. Package items are not separated out, so
		 * they appear among the product lines and packages stays empty.
		 */
		private void sortActiveItems()
		{
			for( TBillerReceiptItem item: TBillerReceipt.this.items )
			{
				if( !item.isStorno() )
					activeItems.add( item );
			}
		}

		private TBillerReceiptItem getActiveItem( int index )
		{
			return activeItems.get(index);
		}


		//Powtórzenia sekcji dla każdego parametru
		@Override
		public int getSectionRepetitionY(
				String sectionName)
		{
			// Returns how many times the named template section repeats. Sections not named here
			// repeat once.
			if( sectionName.equals("ds_ShopName") )
				return 1;
			// Exactly one of the two item-line sections repeats per item: the one without discount
			// when the total discount is zero, otherwise the one with discount.
			if( sectionName.equals("ds_LineWithoutDiscount") )
				return TBillerReceipt.this.hTotalDiscount.isZero()? activeItems.size() : 0;
			if( sectionName.equals("ds_LineWithDiscount") )
				return TBillerReceipt.this.hTotalDiscount.isZero()? 0 : activeItems.size();
			if( sectionName.equals("ds_VatLine") )
				return TBillerReceipt.this.getVatTable(false, false).size();
			if( sectionName.equals("ds_Summa") )
				return 0;
			if( sectionName.equals("ds_PackageLineSold") )
				return 0;
			if( sectionName.equals("ds_PackageLineReturned") )
				return 0;
			// Payment sections appear at most once, when a payment of that type exists.
			// getFieldRepeatable then asks for index 0 of that type.
			if( sectionName.equals("ds_PmtCash") )
				return    getPmtForm(IDatabase.EPaymentType.pt00_Cash);
			if( sectionName.equals("ds_PmtCard") )
				return    getPmtForm(IDatabase.EPaymentType.pt02_Card);
			if( sectionName.equals("ds_PmtCredit") )
				return    getPmtForm(IDatabase.EPaymentType.pt01_Credit);
			if( sectionName.equals("ds_PmtCheck") )
				return    getPmtForm(IDatabase.EPaymentType.pt03_Check);
			if( sectionName.equals("ds_PmtMoneyTransfer") )
				return    getPmtForm(IDatabase.EPaymentType.pt05_Moneytransfer);
			if( sectionName.equals("ds_PmtResidual") )
				return    getPmtForm(IDatabase.EPaymentType.pt06_Other);
			if( sectionName.equals("ds_PmtCoupon") )
				return    getPmtForm(IDatabase.EPaymentType.pt04_Coupon);
			if( sectionName.equals("ds_Currency") )
				return getPaymentInForeignCurrency().size();
			if( sectionName.equals("ds_TotalDiscount") )
				return TBillerReceipt.this.hTotalDiscount.isZero()?0:1;
			if( sectionName.equals("ds_AddTransactionNo") )
				return 0;
			if( sectionName.equals("ds_AddPoints") )
				return 0;
			if( sectionName.equals("ds_AddPointsTotal") )
				return 0;
			if( sectionName.equals("ds_AddCustomerCard") )
				return 0;
			if( sectionName.equals("ds_AddCarLicensePlate") )
				return 0;
			if( sectionName.equals("ds_AddCarDriverName") )
				return 0;
			if( sectionName.equals("ds_AddCarMileage") )
				return 0;
			if( sectionName.equals("ds_AddNip") )
				return 0;
			// footer always has three entries. They are empty strings or config values on the
			// configuration path and nulls on the database path.
			if( sectionName.equals("ds_Footer") )
				return footer.length;
			if( sectionName.equals("ds_MarketingText") )
				return marketingText.length;
			if( sectionName.equals("ds_ProductTable") )
				return activeItems.size();
			if( sectionName.equals("ds_VatTable") )
				return TBillerReceipt.this.getVatTable(false, false).size();
			if( sectionName.equals("ds_PackageTable") )
				return packages.size();
			if( sectionName.equals("ds_Comment") )
				return TNumbersFactory.createNumber(TBillerReceipt.this.getDocumentTextComment().length()).divide(TNumbersFactory.createNumber(90), 2, INumber.ROUNDING_MODE.CEILING).asInt()+1;
			if( sectionName.equals("ds_AdditionalTab") )
				return customerText.size();
			if( sectionName.equals("ds_TaxPayerTab") )
				return taxPayerText.size();
			if( sectionName.equals("ds_TaxPayerName") )
				return taxPayer == null?0:1;

			// Pozostałe sekcje wyświetlają się jeden raz
			return 1;
		}

		//Pobranie zawartości wstawionego pola
		@Override
		public String getFieldRepeatable(
				String sectionName,
				int idxSection,
				int idxSubsection,
				String fieldName )
		{
			// Field lookup for repeated sections. idxSection is the repetition index within the
			// counts returned by getSectionRepetitionY; idxSubsection is not read.
			if( fieldName.equals("uf_ShopName") )
				return shopInfo.getName();

			if( fieldName.equals("uf_ProdName") )
				return getActiveItem(idxSection).getProductItem().getName();

			if( fieldName.equals("uf_ProdQuantity") )
				return getActiveItem(idxSection).getQuantity().toStringFormatted("0.00");

			// Prints the unit name id as a number; the if_LineUnitName field looks up the unit's
			// text instead.
			if( fieldName.equals("uf_ProdUnitName") )
				return Integer.toString(getActiveItem(idxSection).getProductItem().getUnitNameId());

			if( fieldName.equals("uf_ProdPrice") )
				return getActiveItem(idxSection).getPrice().toStringFormatted("0.00");

			if( fieldName.equals("uf_ProdValue") )
				return getActiveItem(idxSection).getPrice().multiply(getActiveItem(idxSection).getQuantity()).toStringFormatted("0.00");

			// A percent sign is added unless the rate is tax-free.
			if( fieldName.equals("uf_ProdVatRate") )
				if( getActiveItem(idxSection).getVatRate().isTaxFree() )
					return getActiveItem(idxSection).getVatRate().toString();
				else
					return getActiveItem(idxSection).getVatRate().toString()+"%";

			// Rate and value discounts print the item's total discount negated; an item without a
			// discount prints an empty string.
			if( fieldName.equals("uf_ProdDiscountValue") )
				switch( getActiveItem(idxSection).getDiscountType() )
				{
				case dt1_Rate		:
				case dt2_Value	:
					return getActiveItem(idxSection).getTotalDiscount().negate().toStringFormatted("0.00");

				case dt0_None	:
				default				:
					return "";
				}

			if( fieldName.equals("uf_ProdDiscountDescription") )
			{
				// The discount name is used unless this is a rate discount with an empty name. In
				// that case the rate itself is shown, so a nameless 10 percent rate discount gives
				// " 10%".
				final String discDescr = ( !getActiveItem(idxSection).getDiscountType().equals( TBillerReceiptItem.EDiscountType.dt1_Rate )
						||      getActiveItem(idxSection).getDiscountName().length() != 0)
						? " " + getActiveItem(idxSection).getDiscountName()
								: " " + getActiveItem(idxSection).getDiscountValue().toStringFormatted("0") + "%";

				// A positive discount value selects the discount label. Zero or negative selects
				// the surcharge label, followed by the description built above.
				switch( getActiveItem(idxSection).getDiscountType() )
				{
				case dt1_Rate		:
					if(getActiveItem(idxSection).getDiscountValue().signum() > 0)
						return TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_discount) + discDescr;
					else
						return TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_surcharge) + discDescr;

				case dt2_Value	:
					if(getActiveItem(idxSection).getDiscountValue().signum() > 0)
						return TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_discount) + discDescr;
					else
						return TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_surcharge) + discDescr;

				case dt0_None	:
					return "";

				default				:
					// Discount types other than the three handled ones print "---".
					return "---";
				}
			}

			// These package fields always print "0".
			if( fieldName.equals("uf_PackQuantity") )
				return "0";

			if( fieldName.equals("uf_PackPrice") )
				return "0";

			if( fieldName.equals("uf_PackValue") )
				return "0";

			// Each payment field returns the value in currency of the idxSection-th payment of its
			// type.
			if( fieldName.equals("uf_PmtCash") )
				return getPaymentLine(IDatabase.EPaymentType.pt00_Cash, idxSection);

			if( fieldName.equals("uf_PmtCard") )
				return getPaymentLine(IDatabase.EPaymentType.pt02_Card, idxSection);

			if( fieldName.equals("uf_PmtCredit") )
				return getPaymentLine(IDatabase.EPaymentType.pt01_Credit, idxSection);

			if( fieldName.equals("uf_PmtCheck") )
				return getPaymentLine(IDatabase.EPaymentType.pt03_Check, idxSection);

			if( fieldName.equals("uf_PmtCoupon") )
				return getPaymentLine(IDatabase.EPaymentType.pt04_Coupon, idxSection);

			if( fieldName.equals("uf_PmtMoneyTransfer") )
				return getPaymentLine(IDatabase.EPaymentType.pt05_Moneytransfer, idxSection);

			if( fieldName.equals("uf_PmtResidual") )
				return getPaymentLine(IDatabase.EPaymentType.pt06_Other, idxSection);

			// The VAT table is rebuilt for each field. It uses the same arguments as the
			// ds_VatLine and ds_VatTable counts, so indexes stay in range.
			if( fieldName.equals("uf_VatRate") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getVatRate().toString();

			if( fieldName.equals("uf_VatBrt") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvBrutto().toStringFormatted("0.00");

			if( fieldName.equals("uf_VatNet") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvNetto().toStringFormatted("0.00");

			if( fieldName.equals("uf_VatVat") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvVat().toStringFormatted("0.00");

			// Currency fields index the list of payments in a non-default currency, the same list
			// that sizes ds_Currency.
			if( fieldName.equals("uf_CurrAmount") )
				return getPaymentInForeignCurrency().get(idxSection).getValueInCurrency().toStringFormatted("0.00");

			if( fieldName.equals("uf_CurrRate") )
				return getPaymentInForeignCurrency().get(idxSection).getCurrency().getRate().toStringFormatted("0.00");

			if( fieldName.equals("uf_CurrValue") )
				return getPaymentInForeignCurrency().get(idxSection).getValue().toStringFormatted("0.00");

			if( fieldName.equals("uf_CurrName") )
				return getPaymentInForeignCurrency().get(idxSection).getCurrency().getCode();

			if( fieldName.equals("uf_Footer") )
				return footer[idxSection];

			if( fieldName.equals("uf_MarketingText") )
				return marketingText[idxSection];

			if( fieldName.equals("uf_DocNumber") )
				return TBillerReceipt.this.getDocNr();

			if( fieldName.equals("uf_CustomerName") )
				return customer.getName();

			if( fieldName.equals("if_CustomerText") )
				return customerText.get(idxSection);

			if( fieldName.equals("uf_TaxPayerName") )
				return taxPayer != null ? taxPayer.getName() : "";

			if( fieldName.equals("if_TaxPayerText") )
				return taxPayerText.get(idxSection);

			// Line numbers are one-based, so the first line prints "1".
			if( fieldName.equals("if_LineLp") )
				return String.valueOf(idxSection + 1);

			if( fieldName.equals("if_LinePkwiu") )
				return "";

			if( fieldName.equals("if_LineProductName") )
				return getActiveItem(idxSection).getProductItem().getName();

			// The unit list is read from the database for each call. A lookup failure is logged
			// and prints an empty string.
			if( fieldName.equals("if_LineUnitName") )
			{
				TUnitName unitName = null;
				try{
					unitName = db.getUnitNameList(false,true,false).getById(getActiveItem(idxSection).getProductItem().getUnitNameId());
				}catch( EDatabaseException e )
				{
					TApp.getEventJournal().logEvent(Level.SEVERE, e.toString());
				}
				return (unitName != null)? unitName.getUnitName() : "";
			}

			if( fieldName.equals("if_LineQuantity") )
				return getActiveItem(idxSection).getQuantity().toStringFormatted("0.00");

			if( fieldName.equals("if_LineDiscount") )
				return getActiveItem(idxSection).getTotalDiscount().toStringFormatted("0.00");

			if( fieldName.equals("if_LinePriceBrt") )
				return getActiveItem(idxSection).getPrice().toStringFormatted("0.00");

			if( fieldName.equals("if_LineAmountNet") )
				return getActiveItem(idxSection).getTotalNetto().toStringFormatted("0.00");

			if( fieldName.equals("if_LineVatRate") )
				return getActiveItem(idxSection).getVatRate().getValue().toStringFormatted("0.00");

			// Line VAT is gross minus net, for example 12.30 - 10.00 = 2.30.
			if( fieldName.equals("if_LineAmountVat") )
				return getActiveItem(idxSection).getTotalBrutto().subtract(getActiveItem(idxSection).getTotalNetto()).toStringFormatted("0.00");

			if( fieldName.equals("if_LineAmountBrt") )
				return getActiveItem(idxSection).getTotalBrutto().toStringFormatted("0.00");

			// The line sums leave out the package balance, so the printed product lines add up
			// without deposits.
			if( fieldName.equals("uf_SumLinesNet") )
				return  getLinesNetSum();

			if( fieldName.equals("uf_SumLinesVat") )
				return  getLinesTaxSum();

			if( fieldName.equals("uf_SumLinesBrt") )
				return getLinesBrtSum();

			if( fieldName.equals("if_VatRate") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getVatRate().toString();

			if( fieldName.equals("if_VatNet") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvNetto().toStringFormatted("0.00");

			if( fieldName.equals("if_VatVat") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvVat().toStringFormatted("0.00");

			if( fieldName.equals("if_VatBrt") )
				return TBillerReceipt.this.getVatTable(false, false).get(idxSection).getvBrutto().toStringFormatted("0.00");

			if( fieldName.equals("uf_SumVatNet") )
				return  getLinesNetSum();

			if( fieldName.equals("uf_SumVatVat") )
				return  getLinesTaxSum();

			if( fieldName.equals("uf_SumVatBrt") )
				return getLinesBrtSum();

			if( fieldName.equals("uf_Comment") )
			{
				// Komentarz dzielony na linie po 90 znaków
				final String comment = TBillerReceipt.this.getDocumentTextComment();
				// Each repetition prints the next 90 characters. For a 100-character comment,
				// index 0 prints characters 0–89 and index 1 prints 90–99, cut at the end of the
				// text.
				int l = (idxSection+1)*90;
				if( l > comment.length())
					return comment.substring(idxSection*90,comment.length());
				else
					return comment.substring(idxSection*90,l);
			}

			if( fieldName.equals("if_PackageLp") )
				return String.valueOf(idxSection + 1);

			if( fieldName.equals("if_PackageName") )
				return packages.get(idxSection).getPackage().getProductItem().getName();

			if( fieldName.equals("if_PackagePrice") )
				return packages.get(idxSection).getPackage().getPrice().toStringFormatted("0.00");

			if( fieldName.equals("if_PackageOutQuantity") )
				return packages.get(idxSection).getTotalQuantitySold().toStringFormatted("0");

			if( fieldName.equals("if_PackageOutAmount") )
				return packages.get(idxSection).getTotalValueSold().toStringFormatted("0.00");

			if( fieldName.equals("if_PackageInQuantity") )
				return packages.get(idxSection).getTotalQuantityReturned().toStringFormatted("0");

			if( fieldName.equals("if_PackageInAmount") )
				return packages.get(idxSection).getTotalValueReturned().toStringFormatted("0.00");

			if( fieldName.equals("uf_PackageAmountInSum") )
				return getTotalPackagesAmountReturned().toStringFormatted("0.00");

			if( fieldName.equals("uf_PackageAmountOutSum") )
				return getTotalPackagesAmountSold().toStringFormatted("0.00");

			if( fieldName.equals("uf_PackageAmountBalance") )
				return getTotalPackagesAmountSold().add(getTotalPackagesAmountReturned()).toStringFormatted("0.00");

			// Unhandled field names come back as "%" plus the name, so they appear literally in
			// the printout.
			return "%" +fieldName;

		}

		/**
		 * Sums the gross of sold packages collected by addPackage.
		 */
		private INumber getTotalPackagesAmountSold()
		{
			INumber amount = ZERO;
			for( TPackage p: packages )
				amount = amount.add(p.getTotalValueSold());
			return amount;
		}

		private INumber getTotalPackagesAmountReturned()
		{
			INumber amount = ZERO;
			for( TPackage p: packages )
				amount = amount.add(p.getTotalValueReturned());
			return amount;
		}

		private INumber getTotalPackagesAmountBalance()
		{
			// Here the balance is sold plus returned, where returned values are negative. For
			// example, gross 50.00, packages sold 2.00 and returned -0.50 give line gross 48.50.
			return getTotalPackagesAmountSold().add(getTotalPackagesAmountReturned());
		}

		/**
		 * hTotalNetto includes packages because calculateReceipt builds it from the VAT table with
		 * packages. Net 40.65 with packages sold 2.00 and returned -0.50 prints 40.65 - 1.50 =
		 * 39.15.
		 */
		private String getLinesNetSum()
		{
			return TBillerReceipt.this.hTotalNetto.subtract(getTotalPackagesAmountBalance()).toStringFormatted("0.00");
		}

		/**
		 * The tax sum is the difference of the receipt totals, with no package adjustment.
		 */
		private String getLinesTaxSum()
		{
			return TBillerReceipt.this.hTotalBrutto.subtract(TBillerReceipt.this.hTotalNetto).toStringFormatted("0.00");
		}

		private String getLinesBrtSum()
		{
			return TBillerReceipt.this.hTotalBrutto.subtract(getTotalPackagesAmountBalance()).toStringFormatted("0.00");
		}

		/**
		 * Builds a new list on each call; the payments in it are shared with the receipt.
		 */
		public ArrayList<TBillerReceiptPayment> getPaymentInForeignCurrency()
		{
			final ArrayList<TBillerReceiptPayment> lp = new ArrayList<TBillerReceiptPayment>();

			for(final TBillerReceiptPayment p: TBillerReceipt.this.paymentGetAll())
				if( !p.getCurrency().isDefault() )
					lp.add(p);
			return lp;
		}

		//Pobranie zawartości pola
		@Override
		public String getField(
				String sectionName,
				String fieldName)
		{
			// Lookup for fields that appear once. The shop address joins street, postal code and
			// city as "street, code city".
			if( fieldName.equals("uf_ShopAddress") )
				return shopInfo.getUlicaDomLokal() + ", " + shopInfo.getZIPCode() + " " + shopInfo.getCity();

			if( fieldName.equals("uf_ShopPostalCode") )
				return shopInfo.getZIPCode();

			if( fieldName.equals("uf_ShopCity") )
				return shopInfo.getCity();

			if( fieldName.equals("uf_ShopPostalCodeCity") )
				return shopInfo.getZIPCode() + " " + shopInfo.getCity();

			if( fieldName.equals("uf_ShopNip") )
				return shopInfo.getNip();

			if( fieldName.equals("uf_ShopBankAccount") )
				return shopInfo.getBankAccount();

			if( fieldName.equals("uf_ShopPhone") )
				return shopInfo.getPhoneNumber();

			// The document date and time come from the operation date, in yyyy-MM-dd and HH:mm:ss
			// formats.
			if( fieldName.equals("uf_DocDate") )
				return TBillerReceipt.this.getOperationDate().toStringFormatted("yyyy-MM-dd");

			if( fieldName.equals("uf_DocTime") )
				return TBillerReceipt.this.getOperationDate().toStringFormatted("HH:mm:ss");

			if( fieldName.equals("uf_DocNumber") )
				return TBillerReceipt.this.getDocNr();

			if( fieldName.equals("uf_DocPosName") )
				return Integer.toString(TBillerReceipt.this.getPosId());

			if( fieldName.equals("uf_DocCashierName") )
				return operator.getName().toString();

			if( fieldName.equals("uf_Barcode") )
				return "";

			// The VAT total sums the per-rate VAT of active non-package items.
			if( fieldName.equals("uf_VatTotal") )
				return calculateVatTotal().toStringFormatted("0.00");

			if( fieldName.equals("uf_Total") )
				return "0";

			// The total with packages is hTotalBrutto, which includes every active package line.
			if( fieldName.equals("uf_TotalWithPackages") )
				return TBillerReceipt.this.hTotalBrutto.toStringFormatted("0.00");

			if( fieldName.equals("uf_PmtChange") )
				return calculateChange();

			if( fieldName.equals("uf_TotalDiscount") )
				return TBillerReceipt.this.hTotalDiscount.toStringFormatted("0.00");

			if( fieldName.equals("uf_AddTransactionNo") )
				return "";

			if( fieldName.equals("uf_AddPoints") )
				return "";

			if( fieldName.equals("uf_AddPointsTotal") )
				return "";

			if( fieldName.equals("uf_AddCustomerCard") )
				return "";

			if( fieldName.equals("uf_AddCarLicensePlate") )
				return "";

			if( fieldName.equals("uf_AddCarDriverName") )
				return "";

			if( fieldName.equals("uf_AddCarMileage") )
				return "";

			if( fieldName.equals("uf_AddNip") )
				return "";

			if( fieldName.equals("uf_DocDateOfSale") )
				return TBillerReceipt.this.getOperationDate().toStringFormatted("yyyy-MM-dd");

			// The document's primary relation type decides which related receipt to read, and the
			// first one's id is printed. Any exception, including an empty list, gives an empty
			// string.
			if( fieldName.equals("uf_BaseReceiptDocNumber") )
			{
				String s = "";
				try
				{
					EReceiptToReceiptType rtrType = TBillerReceipt.this.getDocType().getPrimaryRelationType();
					if(rtrType != null)
					{
						TBillerReceiptList brl = db.getRelatedReceiptsTo(TBillerReceipt.this.getReceiptId(), TBillerReceipt.this.getPosId(), rtrType);
						// Only the first related receipt is used even when there are several.
						s = String.valueOf(brl.get(0).getReceiptId());
					}
				}catch(Exception e){};
				return s;
			}

			// Fiscal numbers of related receipts are joined with commas, for example "12,15". A
			// failure gives an empty string.
			if( fieldName.equals("uf_BaseReceiptFiscalNumber") )
			{
				String s;
				try
				{
					TBillerReceiptList brl = db.getRelatedReceiptsTo(TBillerReceipt.this.getReceiptId(), TBillerReceipt.this.getPosId(), EReceiptToReceiptType.rtr01_invoiceToReceipt);
					s = new String();
					for( int i=0; i <(brl.getCount()); i++)
					{
						s += brl.get(i).getPrinterReceiptNo()+",";
					}
					if( s.length() >0)
					{
						// Drops the trailing comma that the loop leaves.
						s = s.substring(0, s.length()-1);
					}
				}catch( Exception e ){s="";}
				return s;
			}

			if( fieldName.equals("uf_DocValueTotal") )
				return TBillerReceipt.this.getTotalBrt().toStringFormatted("0.00");

			if( fieldName.equals("uf_DocValueTotalVerbal") )
			{
				// The language preference defaults to "pl". Any other value selects the English
				// wording of the total.
				if( prefs.getString("Basic/Language", "pl").equals("pl") )
					return TNumbersFactory.numberToText(getTotalBrt());
				else
					return TNumbersFactory.numberToTextEng(getTotalBrt());
			}

			if( fieldName.equals("uf_DocValueTotalVerbal") )
				return TBillerReceipt.this.getTotalBrt().toStringFormatted("0.00");

			if( fieldName.equals("uf_DocPaymentName") )
				return TBillerReceipt.this.getPaymentPlan() != null
				? TBillerReceipt.this.getPaymentPlan().getPaymentType().name()
						: "";

			if( fieldName.equals("uf_DocPaymentDate") )
				return TBillerReceipt.this.getPaymentPlan() != null
				? TBillerReceipt.this.getPaymentPlan().getDate().toStringFormatted("yyyy-MM-dd")
						: "";

			if( fieldName.equals("uf_DocPaymentForm") )
			{
				if( !TBillerReceipt.this.paymentGetAll().isEmpty() )
				{
					StringBuilder sb = new StringBuilder();
					// Payment form names are joined with ", " and no trailing separator.
					for( int i = 0; i < TBillerReceipt.this.paymentGetAll().size(); i++ )
					{
						sb.append(TBillerReceipt.this.paymentGetAll().get(i).getPaymentForm().getName());
						if( i != TBillerReceipt.this.paymentGetAll().size() - 1 )
							sb.append(", ");
					}
					return sb.toString();
				}
				else return "";
			}

			if( fieldName.equals("uf_DocValuePaid") )
			{
				// Adds each payment's value in its own currency.
				INumber valuePaid = ZERO;
				for( int i = 0; i < TBillerReceipt.this.paymentGetAll().size(); i++ )
				{
					valuePaid = valuePaid.add(TBillerReceipt.this.paymentGetAll().get(i).getValueInCurrency());
				}
				return valuePaid.toStringFormatted("0.00");
			}


			// Names of 40 characters or more are cut to their first 40 characters.
			if( fieldName.equals("uf_DocRightCashierName") )
				return operator.getName().length() < 40? operator.getName() : operator.getName().substring(0,40);

			if( fieldName.equals("uf_DocRightPersonName") )
				return "";

			if( fieldName.equals("uf_DiscountTitle") )
				return "";

			if( fieldName.equals("uf_DiscountValue") )
				return "";

			if( fieldName.equals("uf_DiscountCurrenct") )
				return "";

			// Unhandled single fields come back as "@name?", a marker different from the
			// repeated-field one.
			return "@"+fieldName+"?";
		}



		/**
		 * Change is the sum of payment values minus hTotalToPay. Payments of 50.00 and 20.00
		 * against 65.40 give "4.60".
		 */
		public String calculateChange()
		{
			INumber val = TNumbersFactory.createNumber(0);
			for( TBillerReceiptPayment p: TBillerReceipt.this.paymentGetAll() )
				val = val.add(p.getValue());
			// hTotalToPay is already negated for returns and corrections, so for those the result
			// is the payments plus the absolute amount.
			return val.subtract(TBillerReceipt.this.hTotalToPay).toStringFormatted("0.00");
		}

		private INumber calculateVatTotal()
		{
			INumber vat = ZERO;
			for( TBillerReceiptVat v: TBillerReceipt.this.getVatTable(false, false) )
				vat = vat.add(v.getvVat());
			return vat;
		}

		/**
		 * Every section is laid out as a single column.
		 */
		@Override
		public int getSectionRepetitionX(
				String sectionName)
		{
			// Każda sekcja wyświetla się raz w poziomie
			return 1;
		}

		/**
		 * All subsections are shown and no images are supplied.
		 */
		@Override
		public boolean isSubsectionVisible(
				String subsectionName)
		{
			return true;
		}

		@Override
		public Object getImage(
				String sectionName,
				String objectName)
		{
			return null;
		}

		/**
		 * The index must be below the number of payments of that type, otherwise ArrayList throws.
		 * getPmtForm limits each payment section to one repetition, so index 0 is what arrives.
		 */
		public String getPaymentLine(IDatabase.EPaymentType pt, int index)
		{
			ArrayList<TBillerReceiptPayment> lineList = new ArrayList<TBillerReceiptPayment>();
			for(TBillerReceiptPayment p: TBillerReceipt.this.paymentGetAll())
				if(p.getPaymentForm().getType().equals(pt))
					lineList.add(p);
			return lineList.get(index).getValueInCurrency().toStringFormatted("0.00");
		}

		/**
		 * Returns 1 as soon as any payment has the type, otherwise 0; used as the repetition count
		 * of a payment section.
		 */
		public int getPmtForm(IDatabase.EPaymentType pt)
		{
			for(TBillerReceiptPayment p: TBillerReceipt.this.paymentGetAll())
				if( p.getPaymentForm().getType() == pt )
					return 1;
			return 0;
		}


		/**
		 * This path has no database. db, prefs, customer and tax payer stay null, and packages are
		 * not separated from product lines.
		 */
		private TPrintDataForPDF(TBillerReceipt r, IShopInfo sh, ISIngleSectionConfigParams cf, TOperator o )
		{
			this.shopInfo = sh;
			this.cfgAddLines = cf;
			// The three footer lines come from AddLine1..AddLine3 with "" as default.
			this.footer[0] = this.cfgAddLines.readParamAsStringWithDefault("AddLine1", "");
			this.footer[1] = this.cfgAddLines.readParamAsStringWithDefault("AddLine2", "");
			this.footer[2] = this.cfgAddLines.readParamAsStringWithDefault("AddLine3", "");
			// The promotion text is split into one marketing line per newline.
			if( TBillerReceipt.this.dPromotionText1 != null)
				marketingText = TTools.strSplit(TBillerReceipt.this.dPromotionText1, "\n");
			this.operator = o;
			// Fills activeItems with every active top-level item, packages included.
			sortActiveItems();
		}

		/**
		 * Per-product package totals with separate sold and returned quantities and gross values,
		 * all starting at zero.
		 */
		private class TPackage
		{
			private INumber soldValue = ZERO;
			private INumber soldQuantity = ZERO;
			private INumber returnedValue = ZERO;
			private INumber returnedQuantity = ZERO;

			private TBillerReceiptItem receiptItem;

			/**
			 * The first item seeds either the returned or the sold side according to isReturn.
			 */
			public TPackage(TBillerReceiptItem item)
			{
				this.receiptItem = item;
				if( receiptItem.isReturn() )
				{
					this.addQuantityReturned(receiptItem.getQuantity());
					this.addValueReturned(receiptItem.getTotalBrutto());
				}
				else
				{
					this.addQuantitySold(receiptItem.getQuantity());
					this.addValueSold(receiptItem.getTotalBrutto());
				}
			}


			public void addQuantityReturned(INumber quantity)
			{
				this.returnedQuantity= this.returnedQuantity.add(quantity);
			}

			public void addQuantitySold(INumber quantity)
			{
				this.soldQuantity = this.soldQuantity.add(quantity);
			}

			public void addValueReturned(INumber value)
			{
				this.returnedValue = this.returnedValue.add(value);
			}

			public void addValueSold(INumber value)
			{
				this.soldValue = this.soldValue.add(value);
			}


			public TBillerReceiptItem getPackage()
			{
				return this.receiptItem;
			}

			public INumber getTotalQuantitySold()
			{
				return this.soldQuantity;
			}

			public INumber getTotalValueSold()
			{
				return this.soldValue;
			}

			public INumber getTotalQuantityReturned()
			{
				return this.returnedQuantity;
			}

			public INumber getTotalValueReturned()
			{
				return this.returnedValue;
			}
		}
	}

	/*
	 * ======================================= Obsługa drukowania paragonu do drukarki ===========================================
	 */
	private class TPrintDataForPrinter implements IInvoiceData 
	{

		/**
		 * Invoice data for the fiscal printer, filled once in the constructor. It reads totals and
		 * items from the enclosing receipt.
		 */
		private IDatabase db = null;
		//Paragon prowadzący do wydruku
		private TBillerReceipt invoice = null;
		//Dane o obsługującym kasjerze
		private TOperator operator = null;
		//Dane o sklepie
		private IVatInvoiceShopInfo shopInfo = null;
		//Dane o kliencie
		private IVatInvoiceCustomer customer = null;
		//Dane o płatniku
		private IVatInvoiceTaxPayer taxPayer = null;
		//Lista aktywnych opakowań sprzedanych
		private ArrayList<IVatInvoicePackageItem> vatInvPackagesSold = 
				new ArrayList<IVatInvoicePackageItem>();
		//Lista aktywnych opakowań zwróconych
		private ArrayList<IVatInvoicePackageItem> vatInvPackagesReturned = 
				new ArrayList<IVatInvoicePackageItem>();
		//Lista podstawowych pozycji paragonu aktywnych
		private ArrayList<IInvoiceVATItem> vatInvItems =
				new ArrayList<IInvoiceVATItem>();


		/**
		 * Loads operator, shop info, customer and tax payer. A database error is logged, and the
		 * remaining fields stay null.
		 */
		private TPrintDataForPrinter( 
				TBillerReceipt inv, 
				IDatabase db )
		{
			this.invoice = inv;
			this.db = db;

			try
			{
				this.operator = this.db.getOperator( this.invoice.getOperatorId() );
				this.shopInfo = (IVatInvoiceShopInfo) this.db.getShopInfo();
				this.customer = this.db.getCustomer( this.invoice.getCustomerId() );
				// The tax payer is looked up only for a non-zero id; otherwise getTaxPayerInfo
				// returns null.
				if( invoice.getTaxPayerId() != 0 )
					this.taxPayer = this.db.getCustomer( this.invoice.getTaxPayerId() );
			}catch( EDatabaseException e )
			{
				TApp.getEventJournal().logEvent(Level.SEVERE, e.toString());
			}
			// Runs after the lookups, even when they failed, so the item and package lists are
			// always filled.
			sortItems();


		}


		@Override
		public String getDocumentNumber()
		{
			return invoice.getDocNr();
		}


		@Override
		public IDateTime getDocumentDate()
		{
			return invoice.getOperationDate();
		}

		/**
		 * Data sprzedaży
		 */
		@Override
		public IDateTime getDocumentDateOfSale()
		{
			// The sale date is the operation date of the first receipt linked by the primary
			// relation type. Without a relation, a linked receipt or a working database, it is the
			// document's own operation date.
			IDateTime date = null;
			try
			{
				EReceiptToReceiptType rtrType = invoice.getDocType().getPrimaryRelationType();
				if(rtrType != null)
				{
					final TBillerReceiptList brl = db.getRelatedReceiptsTo(invoice.getReceiptId(), invoice.getPosId(), rtrType);
					if( brl.getCount() > 0 )
					{
						date = brl.get(0).getOperationDate();
					}
				}
			}catch(EDatabaseException e){}
			// The fallback keeps the sale date non-null whenever the operation date is set.
			return date == null? invoice.getOperationDate():date;
		}

		@Override
		public String getBaseReceiptDocumentNumber()
		{
			try
			{
				// Related receipt ids are joined with commas, for example "3,8".
				List<String> brl = db.getRelatedReceiptsID(
						invoice.getReceiptId(),
						invoice.getPosId());
				String s = new String();
				for(String d: brl)
					s+= d +",";
				if( s.length()>0)
					s=s.substring(0, (s.length()-1));
				return s;
			}
			catch(Exception e)
			{
				// Any failure returns null here, while the PDF adapter returns an empty string in
				// the same case.
				return null;
			}
		}

		@Override
		public String getBaseReceiptFiscalNumber()
		{
			try
			{
				TBillerReceiptList brl = db.getRelatedReceiptsTo(
						invoice.getReceiptId(),
						invoice.getPosId(),
						EReceiptToReceiptType.rtr01_invoiceToReceipt );
				String s = new String();
				for( int i = 0; i <(brl.getCount()); i++)
				{
					// Each related receipt's printer number becomes "F" plus the number padded by
					// TTools.strPadRight to width 6 with '0'. The numbers are joined with commas.
					s+=("F"+TTools.strPadRight(String.valueOf(brl.get(i).getPrinterReceiptNo()), 6, '0' ))+",";
				}
				if( s.length()>0)
					s= s.substring(0, s.length()-1);
				return s;
			}
			catch(Exception e)
			{
				return null;
			}
		}

		/**
		 * Nazwa Kasy
		 */
		@Override
		public String getPosName()
		{
			return String.valueOf(invoice.getPosId());
		}

		/**
		 * Imię i nazwisko sprzedawcy
		 */
		@Override
		public String getCashierName()
		{
			return operator.getName();
		}

		/**
		 * Dane sklepu
		 */
		@Override
		public IVatInvoiceShopInfo getShopInfo()
		{
			return shopInfo;
		}

		@Override
		public IVatInvoiceCustomer getCustomerInfo()
		{
			return customer;
		}

		@Override
		public IVatInvoiceTaxPayer getTaxPayerInfo()
		{
			return taxPayer;
		}

		@Override
		public List<IInvoiceVATItem> getItems()
		{
			return vatInvItems;
		}

		@Override
		public List<IVatInvoicePackageItem> getPackagesSold()
		{
			return vatInvPackagesSold;
		}

		@Override
		public INumber getPackagesSoldAmount()
		{
			// Adds getAmount of every sold package item collected by sortItems.
			INumber count = ZERO;
			for( IVatInvoicePackageItem p: vatInvPackagesSold )
			{
				count = count.add(p.getAmount());

			}
			return count;
		}

		@Override
		public List<IVatInvoicePackageItem> getPackagesReturned()
		{
			return vatInvPackagesReturned;
		}

		@Override
		public INumber getPackagesReturnedAmount()
		{
			INumber count = ZERO;
			for( IVatInvoicePackageItem p: vatInvPackagesReturned )
			{
				count = count.add(p.getAmount());
			}
			return count;
		}

		@Override
		public ISingleVatRateInfo[] getVatInfo()
		{
			List<TBillerReceiptVat> lv = invoice.getVatTable(false, false);
			ISingleVatRateInfo[] vatRates = new ISingleVatRateInfo[lv.size()];
			for(int i = 0; i< lv.size(); i++)
			{
				vatRates[i]= lv.get(i).getSingleVatRateInfo();
			}
			return vatRates;
		}

		@Override
		public String getComment()
		{
			return invoice.getDocumentTextComment();
		}


		@Override
		public INumber getTotal()
		{
			// The total covers only non-package items, so it differs from hTotalBrutto by the
			// package balance.
			INumber total = ZERO;
			for( IInvoiceVATItem v: vatInvItems)
			{
				total = total.add(v.getAmountBrutto());
			}
			return total;
		}

		@Override
		public INumber getTotalDiscount()
		{
			return TBillerReceipt.this.hTotalDiscount;
		}

		@Override
		public INumber getTotalPackages()
		{
			// The package total is sold plus returned amounts.
			return TPrintDataForPrinter.this.getPackagesSoldAmount().add(getPackagesReturnedAmount());
		}

		/**
		 * Suma z uwzględnieniem total i totalPackages
		 */
		@Override
		public INumber getTotalWithPackages()
		{
			return getTotal().add(getPackagesSoldAmount()).add(getPackagesReturnedAmount());
		}


		@Override
		public PAYMENT_DATE_TYPE getPaymentType()
		{
			// Payment dates are always reported in days.
			return PAYMENT_DATE_TYPE.DAY;
		}

		/**
		 * Sposób zapłaty
		 */
		@Override
		public String getPaymentMethod()
		{
			// Takes the first payment's form name; a receipt without payments makes get(0) throw
			// IndexOutOfBoundsException.
			return invoice.paymentGetAll().get(0).getPaymentForm().getName();
		}

		/**
		 * Uwagi do faktury
		 */
		@Override
		public String getDocumentComment()
		{
			return invoice.getDocumentTextComment();
		}

		/**
		 * Suma vatów netto
		 */
		@Override
		public INumber getVatTotalNetto()
		{
			// Net and gross VAT totals leave out the package balance, matching the line sums of
			// the PDF adapter.
			return TBillerReceipt.this.hTotalNetto.subtract(getPackagesBalanceAmount());
		}

		/**
		 * Suma vatów vat
		 */
		@Override
		public INumber getVatTotalVat()
		{
			// The VAT total is the plain difference of receipt gross and net.
			return TBillerReceipt.this.hTotalBrutto.subtract(TBillerReceipt.this.hTotalNetto);
		}

		/**
		 * Suma vatów brutto
		 */
		@Override
		public INumber getVatTotalBrutto()
		{
			return TBillerReceipt.this.hTotalBrutto.subtract(getPackagesBalanceAmount());
		}

		private INumber getPackagesBalanceAmount()
		{
			return getPackagesSoldAmount().add(getPackagesReturnedAmount());
		}

		@Override
		public boolean isDuplicate()
		{
			// This adapter always reports an original printout, never a duplicate.
			return false;
		}

		/**
		 * Data zapłaty z planu płatności, o ile plan istnieje
		 */
		@Override
		public IDateTime getPaymentDate() 
		{
			// Without a payment plan there is no payment date and null is returned.
			if( invoice.getPaymentPlan() != null )
			{
				return invoice.getPaymentPlan().getDate();
			}
			return null;
		}

		@Override
		public INumber getValuePaid()
		{
			// Value paid is always reported as zero, and value to pay equals getTotal, which
			// excludes packages.
			return ZERO;
		}

		@Override
		public INumber getValueToPay()
		{
			return getTotal();
		}


		/**
		 * Uses getAllItemsInOrder, so sub-items are included here, unlike the PDF adapter. Storno
		 * items are skipped.
		 */
		private void sortItems()
		{
			for( TBillerReceiptItem item: invoice.getAllItemsInOrder() )
			{
				if(item.isStorno() ) continue;

				// Each active item goes to exactly one of the three lists: products, packages sold
				// or packages returned.
				if( item.getProductItem().getProductType() != EProductType.v01_PACKAGE )
					vatInvItems.add(item.getVatInvoiceItem());

				if( (item.getProductItem().getProductType() == EProductType.v01_PACKAGE )
						&&   !item.isReturn())
					vatInvPackagesSold.add(item.getVatInvoicePackageItem());

				if( (item.getProductItem().getProductType() == EProductType.v01_PACKAGE )
						&&    (item.isReturn())	)
					vatInvPackagesReturned.add(item.getVatInvoicePackageItem());
			}
		}
	}

	/**
	 * Odtwarza nagłówek paragonu na podstawie struktury UDR
	 * @param struct
	 * @throws UdrException 
	 */
	public TBillerReceipt(
			UdrStruct struct ) throws UdrException
	{
		// Field initializers have already run before this body, so description fields keep their
		// declared defaults until setDescriptions runs. Totals come from the struct, not from
		// items; no calculateReceipt runs here.
		hPosId	= struct.getFieldIntegerValue("PosId");
		hPosNo	= struct.getFieldIntegerValue("PosNo");
		hReceiptId	= struct.getFieldIntegerValue("ReceiptId");
		hOperatorId	= struct.getFieldIntegerValue("OperatorId");
		{
			// Nullable ids get fallbacks: ShiftId -1, CustomerId and TaxPayerId 0.
			final Integer v	= struct.getFieldIntegerValue("ShiftId");
			hShiftId	= (v != null)?v:-1;
		}
		{
			final Integer v	= struct.getFieldIntegerValue("CustomerId");
			hCustomerId	= (v == null)?0:v;
		}
		{
			final Integer v	= struct.getFieldIntegerValue("TaxPayerId");
			hTaxPayerId	=  (v == null)?0:v;
		}

		// Only 1 means active. IsActive and PrinterStatus are unboxed with no null fallback, so
		// the struct must carry both.
		hIsActive	= struct.getFieldIntegerValue("IsActive") == 1;
 		hType	= IDatabase.DocType.createEnum(struct.getFieldIntegerValue("Type"));
		// VatMarkup is optional; when absent the field keeps its false default.
		if (struct.hasField("VatMarkup"))
		{
			hVatMarza = struct.getFieldIntegerValue("VatMarkup") == 1;
		}
		hDocCounter	= struct.getFieldIntegerValue("DocCounter");
		hDocNr	= struct.getFieldStringValue("DocNr");
		hOperationDate	= createDateTime(struct.getFieldDateValue("OperationDate"));


		hCustomerCard	= struct.getFieldStringValue("CustomerCard");
		hPostalCode	= struct.getFieldStringValue("PostalCode");

		// Totals are wrapped as read. Among them only TotalDiscount has an explicit null check,
		// falling back to zero.
		hTotalBrutto = createNumber(struct.getFieldBigDecimalValue("TotalBrutto"));
		hTotalNetto  = createNumber(struct.getFieldBigDecimalValue("TotalNetto"));
		
		final BigDecimal valueDiscount = struct.getFieldBigDecimalValue("TotalDiscount");
		if( valueDiscount != null )
			hTotalDiscount = createNumber(valueDiscount); 
		else
			hTotalDiscount = ZERO;
		hDepositSold = createNumber(struct.getFieldBigDecimalValue("DepositSold"));
		hDepositReturned = createNumber(struct.getFieldBigDecimalValue("DepositReturned"));
		hTotalPrepaid = createNumber(struct.getFieldBigDecimalValue("TotalPrepaid"));
		hTotalBill = createNumber(struct.getFieldBigDecimalValue("TotalBill"));

		hTotalToPay  = createNumber(struct.getFieldBigDecimalValue("TotalToPay"));
		// Any printer status other than 1 loads as not fiscalized.
		hPrinterStatus	= EPrinterStatus.creatEnum(struct.getFieldIntegerValue("PrinterStatus"));
		hValueDiscount = createNumber(struct.getFieldBigDecimalValue("ValueDiscount"));

		// The rounding method is taken from its integer code through
		// DiscountRoundupMethod.createEnum.
		hDiscountRoundupMethod = DiscountRoundupMethod.createEnum(struct.getFieldIntegerValue("DiscountRoundupMethod"));

		hCreation = createDateTime(struct.getFieldDateValue("Creation"));
		hLastUpdate = createDateTime(struct.getFieldDateValue("LastUpdate"));

		{
			// ExtType, PrinterNumber and PrinterReportNumber fall back to 0 when null.
			final Integer v = struct.getFieldIntegerValue("ExtType");
			hExtType = ( v != null )?
					v: 0;
		}
		{
			final Integer v = struct.getFieldIntegerValue("PrinterNumber");
			hPrinterReceiptNumber = ( v != null )?
					v:0;
		}
		{
			// PrintoutNumber may be absent or null; both cases give 0.
			if (struct.hasField("PrintoutNumber"))
			{
				final Integer v = struct.getFieldIntegerValue("PrintoutNumber");
				hPrinterPrintoutNumber = ( v != null )?
						v: 0;
			}
			else
			{
				hPrinterPrintoutNumber = 0;
			}
		}
		{
			final Integer v = struct.getFieldIntegerValue("PrinterReportNumber");
			hPrinterReportNumber = ( v != null )?
					v: 0;
		}
		{
			// ExternalId travels as a string, matching getFields, and is parsed with 0 as
			// fallback.
			final String v = struct.getFieldStringValue("ExternalId");
			hExternalId = ( v != null )?
					TTools.parseInt(v, 0): 0;
		}
		// CustomerId2Type defaults to id00_None when absent or null.
		if (struct.hasField("CustomerId2Type"))
		{
			final Integer v = struct.getFieldIntegerValue("CustomerId2Type");
			hCustomerId2Type = ( v == null )? IDatabase.ECustomerID2Type.id00_None :IDatabase.ECustomerID2Type.createEnum(v);
		}
		else
		{
			hCustomerId2Type = IDatabase.ECustomerID2Type.id00_None;
		}
		// When CustomerId2 is absent, hCustomerId2 is left as it was; a null value becomes "".
		if (struct.hasField("CustomerId2"))
		{
			final String v = struct.getFieldStringValue("CustomerId2");
			hCustomerId2 = (v != null)?v: "";
		}
	}

	//================================ Obsługa kolekcji danych paragonu
	// LISTA POZYCJI
	private ArrayList	<TBillerReceiptItem> items = new ArrayList<TBillerReceiptItem>();

	/**
	 * Holds the normal-mode items while the receipt is in gastro or catering transition mode.
	 * gastroTransitionSwitchMode restores them when switching back.
	 */
	private ArrayList<TBillerReceiptItem> itemsOrgInGastroTransition = new ArrayList<TBillerReceiptItem>();

	//Lista identyfikatorów produktów nieistniejących w bazie
	private ArrayList<Integer> notExistedProductIds = new ArrayList<Integer>();

	//====================================== Dane do tworzonej płatności
	//Plan płatności
	private TBillerReceiptPaymentPlan paymentPlan;
	//===================================== Definiowane cechy dokumentu
	//Opisy nieobsługiwane, odsyłane bez zmian
	private ArrayList<TBillerReceiptDescription>	notSupportedDescriptions = new ArrayList<TBillerReceiptDescription>();
	//Informacja o wystąpieniu zmian w dokumencie
	private boolean modified = false;

	//====================================================      atrybuty dokumentu        ==============================================================
	private String  hPostalCode		=	"";
	/**
	 * The totals below are rebuilt by calculateReceipt, or loaded as they are by the UDR
	 * constructor.
	 */
	private INumber hTotalBrutto	=	ZERO;
	private INumber hTotalNetto		=	ZERO;
	private INumber hTotalDiscount =	ZERO;
	private INumber hDepositSold 	=	ZERO;
	private INumber hDepositReturned = ZERO;
	private INumber hTotalPrepaid	=	ZERO;
	private INumber hTotalBill		=	ZERO;
	/**
	 * Negated by calculateReceipt for returns and corrections, so it is already signed when
	 * exported.
	 */
	private INumber hTotalToPay		=	ZERO;



	//Status drukarki fiskalnej
	private EPrinterStatus	 hPrinterStatus = EPrinterStatus.ps0_NotFiscalized;
	//Rabat wartościowy na paragon
	private INumber			hValueDiscount = ZERO;
	//Sposób zaokrąglenia rabatów
	private DiscountRoundupMethod hDiscountRoundupMethod = DiscountRoundupMethod.DISCOUNT_IN_VALUE_1;
	/**
	 * The dates default to the time the object is created. toSQLInsert and toSQLUpdate overwrite
	 * them with database time.
	 */
	private IDateTime		hOperationDate = createDateTime();
	private IDateTime		hCreation = createDateTime();
	private IDateTime		hLastUpdate = createDateTime();
	//Typ zewnętrzny dokumentu
	private int				hExtType = 0;
	//Zewnętrzny identyfikator dokumentu
	private int				hExternalId = 0;
	//Numer raportu fiskalnego
	private int				hPrinterReportNumber = 0;
	//Numer paragonu fiskalnego
	private int				hPrinterReceiptNumber = 0;
	//Numer wydruku
	private int				hPrinterPrintoutNumber = 0;


	//======================= OPISY DOKUMENTU W POSTACI STRUKTUR
	private int				dGastroOrderPosNo = 0;
	/**
	 * 0 means no kitchen order; getDescriptions then skips the kitchen order records.
	 */
	private int				dGastroOrderNo = 0;
	private IDateTime		dGastroOrderTime = TDateTimeFactory.createDateTime();
	//Numer stolika gastro do którego przypisany paragon
	private int				dGastroTableNo = 0;
	//Komentarz do stolika gastro
	private String			dGastroComment = "";
	//Komentarz do drukarki kuchennej
	private String			dGastroKitchenComment = "";
	//KOS Status zamówienia
	private EKosStatus		dGastroKosStatus = EKosStatus.ksNotSent;
	//KOS login operatora
	private String			dGastroKosOperatorLogin	= "";
	//KOS komunikat DONE
	private String			dKosDoneMessage = "";

	//Identyfikator kontenera dokumentu
	private int				dContainerId	= -1;


	//Numer systemowy paragonu serwera zdalnego
	private int				dSystemNumber	= 0;
	//Id dokumentu
	private int				dDocId	= 0;
	//Typ aplikacji, z której pochodzi paragon
	private EApplicationType dApplicationType = EApplicationType.AndroBiller;

	//Komentarz do dokumentu dla standardowego wydruku
	private String              dDocumentTextComment = "";
	//Nazwa typu zmiany
	private String              dCashierShiftType	= "";

	//Tekst promocyjny
	private String				dPromotionText1 = "";

	//Tryb przejścia gastro dokumentu
	private EGastroTransDocMode   gTransMode = EGastroTransDocMode.gt_Normal;

	// Opcjonalnie: informacja czy paragon jest zablokowany do edycji gastro
	private boolean    dLockedForEditionGastro = false;
	//Opcjonalnie: komentarz do wypłaty/wplaty gotówkowej (KP/KW)
	private String		dReceipRefundCashOutDescription = "";
	//Paragon dla sprzedaży w VAT marży
	private boolean   hVatMarza = false;

	//========================================================     KONSTRUKTORY I FUNKCJE DOSTĘPOWE

	public TBillerReceipt(
			int tableNo,
			int posId,
			int posNo,
			int operatorId,
			int shiftId,
			TDiscountRoundup.DiscountRoundupMethod discountRoundupMethod,
			DocType type )
	{
		// Creates a new, unsaved receipt. Every field is reset to its default, then the arguments
		// are applied and a random transaction UUID is assigned.
		super();

		//Inicjalizacja
    	hTotalBrutto	=	ZERO;
    	hTotalNetto		=	ZERO;
    	hTotalDiscount =	ZERO;
    	hDepositSold 	=	ZERO;
    	hDepositReturned = ZERO;
    	hTotalPrepaid	=	ZERO;
    	hTotalBill		=	ZERO;
    	hTotalToPay		=	ZERO;
    	hPrinterStatus = EPrinterStatus.ps0_NotFiscalized;
    	hValueDiscount = ZERO;
    	hDiscountRoundupMethod = DiscountRoundupMethod.DISCOUNT_IN_VALUE_1;
    	hOperationDate = createDateTime();
    	hCreation = createDateTime();
    	hLastUpdate = createDateTime();
    	hExtType = 0;
    	hExternalId = 0;
    	hPrinterReportNumber = 0;
    	hPrinterReceiptNumber = 0;
    	hPrinterPrintoutNumber = 0;

    	dGastroOrderPosNo = 0;
    	dGastroOrderNo = 0;
    	dGastroOrderTime = TDateTimeFactory.createDateTime();
    	dGastroTableNo = 0;
    	dGastroComment = "";
    	dGastroKitchenComment = "";
    	dGastroKosStatus = EKosStatus.ksNotSent;
    	dGastroKosOperatorLogin	= "";
    	dKosDoneMessage  = "";

    	dContainerId	= -1;

    	dSystemNumber	= 0;
    	dDocId	= 0;

    	dApplicationType = EApplicationType.AndroBiller;

    	dDocumentTextComment = "";
		dCashierShiftType	= "";

	    paymentPlan = null;

    	notSupportedDescriptions = new ArrayList<TBillerReceiptDescription>();
    	modified = false;

    	dLockedForEditionGastro = false;
		dReceipRefundCashOutDescription = "";

		gTransMode =  EGastroTransDocMode.gt_Normal;

		dPromotionText1 = "";

		hVatMarza = false;


	    // Przypisujemy wartości
	    dGastroTableNo = tableNo;
	    hPosId = posId;
	    hPosNo = posNo;
	    hType = type;
	    hOperatorId = operatorId;
	    hShiftId = shiftId;
	    // The table number, POS, document type, operator, shift and rounding method come from the
	    // caller; everything else starts empty or zero.
	    hDiscountRoundupMethod = discountRoundupMethod;

		// Unikalny identyfikator transakcji
		dTransactionUUID = UUID.randomUUID();
	}

	/**
	 * Zapytanie UPDATE dla tabeli Receipt; czas operacji i aktualizacji
	 * jest pobierany z bazy danych
	 * @param trans czy dołączyć kolumny CustomerId2Type i CustomerId2
	 * @return zwraca zapytanie update dla tabeli
	 */
	public String toSQLUpdate( boolean trans )
	{
		//Wczytujemy czas dla dokumentu
		try
		{
			// Database time is preferred. If it cannot be read, the device time is used.
			hLastUpdate = TApp.getInstance().getDb().getDbTime();
		}catch( EDatabaseException e )
		{
			hLastUpdate = TDateTimeFactory.createDateTime();
		}
		// Operation date and last update get the same instant, which toSQLUpdateParams then binds.
		// Calling the params method first would bind the older times.
		hOperationDate = hLastUpdate;

		// The two CustomerId2 columns are updated only when trans is true.
		return "UPDATE Receipt SET "
		+ "OperatorId = :OperatorId, "
		+ "Type = :Type, "
		+ "ShiftId = :ShiftId, "
		+ "CustomerId = :CustomerId, "
		+ "TaxPayerId = :TaxPayerId, "
		+ "IsActive = :IsActive, "
		+ "DocCounter = :DocCounter, "
		+ "DocNr = :DocNr, "
		+ "OperationDate = :OperationDate, "
		+ "TotalBrutto = :TotalBrutto, "
		+ "TotalNetto = :TotalNetto, "
		+ "TotalDiscount = :TotalDiscount, "
		+ "TotalToPay = :TotalToPay, "
		+((trans)?"CustomerId2Type = :CustomerId2Type, ":"")
		+((trans)?"CustomerId2 = :CustomerId2, ":"")
		+ "ExtType = :ExtType, "
		+ "LastUpdate = :LastUpdate "
		+ "WHERE ReceiptId = :ReceiptId "
		+ "AND PosId = :PosId";
	}

	/**
	 * Update identyczny jak poprzedni z tą różnicą że data operacji
	 * i aktualizacji ustawiana jest przez GETDATE()
	 * @param trans czy dołączyć kolumny CustomerId2Type i CustomerId2
	 * @return zapytanie update
	 */
	public String toSQLUpdatePrem( boolean trans )
	{
		// The database sets both times itself through GETDATE(). The receipt's date fields are not
		// changed, and the date parameters in the list are not used by this text.
		return "UPDATE Receipt SET "
		+ "OperatorId = :OperatorId, "
		+ "Type = :Type, "
		+ "ShiftId = :ShiftId, "
		+ "CustomerId = :CustomerId, "
		+ "TaxPayerId = :TaxPayerId, "
		+ "IsActive = :IsActive, "
		+ "DocCounter = :DocCounter, "
		+ "DocNr = :DocNr, "
		+ "OperationDate = GETDATE(), "
		+ "TotalBrutto = :TotalBrutto, "
		+ "TotalNetto = :TotalNetto, "
		+ "TotalDiscount = :TotalDiscount, "
		+ "TotalToPay = :TotalToPay, "
		+((trans)?"CustomerId2Type = :CustomerId2Type, ":"")
		+((trans)?"CustomerId2 = :CustomerId2, ":"")
		+ "ExtType = :ExtType, "
		+ "LastUpdate = GETDATE() "
		+ "WHERE ReceiptId = :ReceiptId "
		+ "AND PosId = :PosId";
	}

	/**
	 * Builds the named parameters for both update statements. Ids of 0 become SQL NULL.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLUpdateParams()
	{
		final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

		params.add(createParam("OperatorId",hOperatorId));
		// Frozen and unknown documents are saved with a NULL shift.
		if( (hType == DocType.dtFrozenReceipt)
				|| 	(hType == DocType.dtUnknown) )
			params.add(createNullParam("ShiftId", ParamType.INTEGER));
		else
			params.add(createParam("ShiftId", hShiftId ));

		// CustomerId and TaxPayerId equal to 0 mean none and are written as NULL.
		if( hCustomerId == 0)
			params.add(createNullParam("CustomerId", ParamType.INTEGER));
		else
			params.add(createParam("CustomerId",hCustomerId));

		if( hTaxPayerId == 0)
			params.add(createNullParam("TaxPayerId", ParamType.INTEGER));
		else
			params.add(createParam("TaxPayerId",hTaxPayerId));

		params.add(createParam("IsActive",( hIsActive )? 1 : 0));
		params.add(createParam("Type",hType.getValue()));

		params.add(createParam("DocCounter",hDocCounter));
		params.add(createParam("DocNr",hDocNr));
		params.add(createParam("TotalToPay",hTotalToPay));
		params.add(createParam("ExtType",hExtType));
		params.add(createParam("CustomerId2Type",hCustomerId2Type.getValue()));
		params.add(createParam("CustomerId2",hCustomerId2));
		params.add(createParam("ReceiptId",hReceiptId));
		params.add(createParam("PosId",hPosId));

		// Paragony zwrotne mają zamieniony znak
		boolean cond = ((getDocType() == DocType.dtReturnToReceipt)
				||  (getDocType() == DocType.dtInvoiceCorrection));
		// Returns and corrections store brutto, netto and discount negated, so 25.00 gross is
		// written as -25.00. TotalToPay is not negated here because calculateReceipt already did
		// it.
		params.add(createParam("TotalBrutto",(cond)? hTotalBrutto.negate() : hTotalBrutto));
		params.add(createParam("TotalNetto",(cond)? hTotalNetto.negate() : hTotalNetto));
		params.add(createParam("TotalDiscount",(cond)? hTotalDiscount.negate() : hTotalDiscount));

		params.add(createParam("OperationDate",hOperationDate ));
		params.add(createParam("LastUpdate",hLastUpdate ));

		return params;
	}

	/**
	 * Zapytanie INSERT dla tabeli Receipt; czas operacji, utworzenia
	 * i aktualizacji jest pobierany z bazy danych
	 * @param trans czy dołączyć kolumny VatMarkup, PrinterReportNumber, CustomerId2Type i CustomerId2
	 * @return zwraca zapytanie insert dla tabeli
	 */
	public String toSQLInsert( boolean trans )
	{
		//Wczytujemy czas dla dokumentu
		try
		{
			// Reads the time the same way as toSQLUpdate and also sets the creation time, so all
			// three dates are equal on a new row.
			hLastUpdate = TApp.getInstance().getDb().getDbTime();
		}catch( EDatabaseException e )
		{
			hLastUpdate = TDateTimeFactory.createDateTime();
		}
		hOperationDate = hLastUpdate;
		hCreation = hOperationDate;

		// With trans, PrinterReportNumber is computed by the database as the largest
		// FiscalReportLastNum value plus 1. A maximum of 41 gives 42, and no row gives 0 + 1 = 1.
		return "INSERT INTO Receipt (PosId, OperatorId, ShiftId, CustomerId, TaxPayerId, IsActive, Type, "
		+((trans)?"VatMarkup, ":"")
			+ "DocCounter, DocNr, OperationDate, "
			+ "CustomerCard, PostalCode, TotalBrutto, TotalNetto, TotalDiscount, DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay, PrinterStatus, PrinterNumber, "
			+((trans)?"PrinterReportNumber, ":"")
			+ "ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, "
			+((trans)?"CustomerId2Type, ":"")
			+((trans)?"CustomerId2, ":"")
			+ "ExtType"
			+ ")"
		+ "VALUES (:PosId, :OperatorId, :ShiftId, :CustomerId, :TaxPayerId, :IsActive, :Type, "
		+((trans)?":VatMarkup, ":"")
			+ ":DocCounter, :DocNr, :OperationDate, "
			+ ":CustomerCard, :PostalCode, :TotalBrutto, :TotalNetto, :TotalDiscount, :DepositSold, :DepositReturned, :TotalPrepaid, :TotalBill, :TotalToPay, :PrinterStatus, :PrinterNumber, "
			// Numer raportu fiskalnego wyliczany z tabeli Config
			+((trans)?"(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum'), ":"")
			+ ":ValueDiscount, :DiscountRoundupMethod, :Creation, :LastUpdate, "
			+((trans)?":CustomerId2Type, ":"")
			+((trans)?":CustomerId2, ":"")
			+ ":ExtType)";
	}

	/**
	 * Metoda prawie identyczna z poprzednią, z jawnym ReceiptId i datami ustawianymi przez GETDATE()
	 * @param trans czy dołączyć kolumny VatMarkup, PrinterReportNumber, CustomerId2Type i CustomerId2
	 * @return zapytanie insert
	 */
	public String toSQLInsertPrem( boolean trans )
	{
		// Unlike toSQLInsert, it lists ReceiptId among the columns. Operation, creation and update
		// times come from GETDATE().
		return "INSERT INTO Receipt (PosId, ReceiptId, OperatorId, ShiftId, CustomerId, TaxPayerId, IsActive, Type, "
		+((trans)?"VatMarkup, ":"")
			+ "DocCounter, DocNr, OperationDate, "
			+ "CustomerCard, PostalCode, TotalBrutto, TotalNetto, TotalDiscount, DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay, PrinterStatus, PrinterNumber, "
			+((trans)?"PrinterReportNumber, ":"")
			+ "ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, "
			+((trans)?"CustomerId2Type, ":"")
			+((trans)?"CustomerId2, ":"")
			+ "ExtType"
			+ ")"
			+ "VALUES (:PosId, :ReceiptId, :OperatorId, :ShiftId, :CustomerId, :TaxPayerId, :IsActive, :Type, "
			+((trans)?":VatMarkup, ":"")
			+ ":DocCounter, :DocNr, GETDATE(), "
			+ ":CustomerCard, :PostalCode, :TotalBrutto, :TotalNetto, :TotalDiscount, :DepositSold, :DepositReturned, :TotalPrepaid, :TotalBill, :TotalToPay, :PrinterStatus, :PrinterNumber, "
			+((trans)?"(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum'), ":"")
			+ ":ValueDiscount, :DiscountRoundupMethod, GETDATE(), GETDATE(), "
			+((trans)?":CustomerId2Type, ":"")
			+((trans)?":CustomerId2, ":"")
			+ ":ExtType)";
	}

	/**
	 * Deposits are stored as positive sums even for returns. Only brutto, netto and discount are
	 * negated.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams()
	{
		final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

		params.add(createParam("PosId",hPosId));

		params.add(createParam("OperatorId",hOperatorId));
		if( (hType == DocType.dtFrozenReceipt)
				|| 	(hType == DocType.dtUnknown) )
			params.add(createNullParam("ShiftId", ParamType.INTEGER));
		else
			params.add(createParam("ShiftId", hShiftId ));

		if( hCustomerId == 0)
			params.add(createNullParam("CustomerId", ParamType.INTEGER));
		else
			params.add(createParam("CustomerId",hCustomerId));

		if( hTaxPayerId == 0)
			params.add(createNullParam("TaxPayerId", ParamType.INTEGER));
		else
			params.add(createParam("TaxPayerId",hTaxPayerId));

		params.add(createParam("IsActive", (hIsActive)? 1 : 0));
		params.add(createParam("Type",hType.getValue()));
		params.add(createParam("VatMarkup", (hVatMarza) ? 1 : 0));
		
		params.add(createParam("DocCounter",hDocCounter));
		params.add(createParam("DocNr",hDocNr));

		params.add(createParam("CustomerCard",hCustomerCard));
		params.add(createParam("PostalCode",hPostalCode));
		// Paragony zwrotne mają zamieniony znak
		boolean cond = ((getDocType() == DocType.dtReturnToReceipt)
				||  (getDocType() == DocType.dtInvoiceCorrection));
		// calculateReceipt keeps both deposit sums positive.
		params.add(createParam("DepositSold",hDepositSold));
		params.add(createParam("DepositReturned",hDepositReturned));

		params.add(createParam("TotalPrepaid",hTotalPrepaid));
		params.add(createParam("TotalBill",hTotalBill));
		params.add(createParam("TotalToPay",hTotalToPay));
		params.add(createParam("PrinterStatus",hPrinterStatus.getValue()));
		params.add(createParam("PrinterNumber",hPrinterReceiptNumber));

		params.add(createParam("ValueDiscount",hValueDiscount));
		params.add(createParam("DiscountRoundupMethod",hDiscountRoundupMethod.getValue()));

		params.add(createParam("ExternalId",hExternalId));
		params.add(createParam("ExtType",hExtType));
		params.add(createParam("CustomerId2Type", hCustomerId2Type.getValue()));
		params.add(createParam("CustomerId2", hCustomerId2));

		params.add(createParam("TotalBrutto",(cond)? hTotalBrutto.negate() : hTotalBrutto));
		params.add(createParam("TotalNetto",(cond)? hTotalNetto.negate() : hTotalNetto));
		params.add(createParam("TotalDiscount",(cond)? hTotalDiscount.negate() : hTotalDiscount));

		params.add(createParam("OperationDate",hOperationDate ));
		params.add(createParam("LastUpdate",hLastUpdate ));

		params.add(createParam("Creation",hCreation ));

		return params;
	}

	/**
	 * Pobranie typów pól rekordu zgodnie z UDR
	 * @return mapa nazw pól i ich typów
	 */
	public static HashMap<String, UdrStruct.FieldType> getFields()
	{
		// The field names and UDR types of a receipt header, matching the reads in the UDR
		// constructor.
		final HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
		fields.put("PosId", UdrStruct.FieldType.INTEGER);
		fields.put("PosNo", UdrStruct.FieldType.INTEGER);
		fields.put("ReceiptId", UdrStruct.FieldType.INTEGER);
		fields.put("OperatorId", UdrStruct.FieldType.INTEGER);
		fields.put("ShiftId", UdrStruct.FieldType.INTEGER);
		fields.put("CustomerId", UdrStruct.FieldType.INTEGER);
		fields.put("TaxPayerId", UdrStruct.FieldType.INTEGER);
		fields.put("IsActive", UdrStruct.FieldType.INTEGER);
		fields.put("Type", UdrStruct.FieldType.INTEGER);
		fields.put("ExtType", UdrStruct.FieldType.INTEGER);
		fields.put("VatMarkup", UdrStruct.FieldType.INTEGER);
		fields.put("DocCounter", UdrStruct.FieldType.INTEGER);
		fields.put("DocNr", UdrStruct.FieldType.STRING);
		fields.put("OperationDate", UdrStruct.FieldType.DATE);
		fields.put("CustomerCard", UdrStruct.FieldType.STRING);
		fields.put("PostalCode", UdrStruct.FieldType.STRING);
		fields.put("TotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalNetto", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalDiscount", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("DepositSold", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("DepositReturned", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalPrepaid", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalBill", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("TotalToPay", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("PrinterStatus", UdrStruct.FieldType.INTEGER);
		fields.put("PrinterNumber", UdrStruct.FieldType.INTEGER);
		fields.put("PrinterReportNumber", UdrStruct.FieldType.INTEGER);
		fields.put("PrintoutNumber", UdrStruct.FieldType.INTEGER);
		fields.put("ValueDiscount", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("DiscountRoundupMethod", UdrStruct.FieldType.INTEGER);
		fields.put("Creation", UdrStruct.FieldType.DATE);
		fields.put("LastUpdate", UdrStruct.FieldType.DATE);
		fields.put("ExternalId", UdrStruct.FieldType.STRING);
		fields.put("CustomerId2Type", UdrStruct.FieldType.INTEGER);
		fields.put("CustomerId2", UdrStruct.FieldType.STRING);
		return fields;
	}

	/**
	 * Pobranie typów pól opisów dokumentu
	 * @return mapa nazw pól i ich typów
	  */
	public static HashMap<String, UdrStruct.FieldType> getFieldsDescription()
	{
		// Description records have three fields: type, ordinal and text.
		final HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
		fields.put("DescType", UdrStruct.FieldType.INTEGER);
		fields.put("Ordinal", UdrStruct.FieldType.INTEGER);
		fields.put("Description", UdrStruct.FieldType.STRING);
		return fields;
	}

	/**
	 * Metoda zwraca TRUE jeżeli dwa obiekty
	 * mają identyczne identyfikatory paragonu i kasy
	 *
	 */
	@Override
	public boolean equals( Object o )
	{
		// Porównujemy obiekty tego samego typu
		if( !( o instanceof TBillerReceipt ) ) return false;

		// Only receipt id and POS id are compared, so two unsaved receipts with equal ids are
		// equal whatever their items.
		final TBillerReceipt p = (TBillerReceipt) o;
		return (hReceiptId == p.hReceiptId) &&  (hPosId == p.hPosId );
	}


	@Override
	public TBillerReceipt clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly; the steps below replace the mutable parts the clone
		// must own.
		final TBillerReceipt instance = (TBillerReceipt) super.clone();

		// Pozycje
		instance.items = new ArrayList<TBillerReceiptItem>();
		// Each item is cloned and pointed at the new receipt. Without setReceipt the cloned items
		// would still refer to the source receipt.
		for( TBillerReceiptItem item: this.items )
		{
			final TBillerReceiptItem itemClone = item.clone();
			itemClone.setReceipt(instance);
			instance.items.add( itemClone );
		}

		// Kopie dat
		instance.hOperationDate = hOperationDate.duplicate();
		instance.hCreation = hCreation.duplicate();
		instance.hLastUpdate = hLastUpdate.duplicate();

		instance.dGastroOrderTime = dGastroOrderTime.duplicate();

		// Pass-through descriptions are cloned and re-parented the same way as items.
		instance.notSupportedDescriptions = new ArrayList<TBillerReceiptDescription>();
		for(final TBillerReceiptDescription desc: notSupportedDescriptions )
		{
			final TBillerReceiptDescription clone = desc.clone();
			clone.setReceipt(instance);
			instance.notSupportedDescriptions.add( clone );
		}

		// Lista identyfikatorów nieistniejących produktów
		instance.notExistedProductIds = new ArrayList<Integer>();
		instance.notExistedProductIds.addAll(notExistedProductIds);

		return instance;
	}

	/**
	 * Mutator kasuje identyfikatory z dokumentu i wszystkich pozycji
	 */
	public void clearIds()
	{
		// Resets the receipt id, external id, each top-level item id and the ids of gastro set
		// products to 0. Sub-items outside gastro sets keep their ids.
		setReceiptId(0);
		setExternalId(0);
		for( TBillerReceiptItem item: items )
		{
			item.setReceiptItemId(0);
			// Gastro set products carry their own receipt item ids, which are reset as well.
			if( item.getProductItem().getProductType() == EProductType.v06_GASTROSET )
			{
				for( TGastroSetProductEditor p: item.getGastroSetEditor().getAllProducts() )
					p.setReceiptItemId( 0 );
			}
		}
	}

	/**
	 * Each item is followed directly by its sub-items, one level deep. Storno items are included.
	 */
	public ArrayList<TBillerReceiptItem> getAllItemsInOrder()
	{
		final ArrayList<TBillerReceiptItem> allItems = new ArrayList<TBillerReceiptItem>();
		for( TBillerReceiptItem item: items )
		{
			allItems.add( item );
			allItems.addAll(item.getSubItems());
		}
		return allItems;
	}

	/*
	 * ======================================= Obsługa dokumentu ===========================================
	 */

	/**
	 * Metoda przenosi pozycje należące do zestawów gastro z listy pozycji
	 * paragonu do edytorów tych zestawów
	 *
	 */
	public void cleanGastroSetItems()
	{
		// Works on a copy of the list, so removing from items in the second loop does not disturb
		// iteration. Every gastro set's editor is reset before selection starts.
		final ArrayList<TBillerReceiptItem> otherItems = new ArrayList<TBillerReceiptItem>();
		for( TBillerReceiptItem item: items )
		{
			// The copy is made before any removal, so every item is checked.
			otherItems.add(item);

			if( item.getProductItem().getProductType() == EProductType.v06_GASTROSET )
				item.getGastroSetEditor().reset(false);
		}

		// An item whose parent is a gastro set, and which that set's editor selects, leaves items.
		// A set S with children A and B in the list ends as just [S] when both are selected.
		for( TBillerReceiptItem item: otherItems )
		{
			//Jeżeli pozycja należy do jakiegoś gastro setu
			if(  item.getParentItem() != null
					&&  item.getParentItem().getProductItem().getProductType() == EProductType.v06_GASTROSET )
			{
				//Jeżeli pozycja została wybrana w secie
				if( item.getParentItem().getGastroSetEditor().selectByReceiptItem(item) )
					//Usuwamy pozycje z listy paragonu
					items.remove( item );
			}
		}

		//Po usunięciu pozycji należy przeliczyć paragon
		calculateReceipt();
	}

	/**
	 * Metoda uzupełnia informacje o produktach zestawów gastro
	 * @param db
	 * @throws EDatabaseException
	 */
	public void updateProductItemInfo( IDatabaseBuffer db ) throws EDatabaseException
	{
		// Only gastro-set items are refreshed; other items are not touched.
		for( TBillerReceiptItem item: items )
		{
			if( item.getProductItem().getProductType() == EProductType.v06_GASTROSET )
				item.getGastroSetEditor().updateProductItemInfo(db);

		}
	}

	@Override
	public String toString()
	{
		return String.format("ReceiptId: %d, ExternalId: %d", hReceiptId, hExternalId);
	}

	/*
	 * =======================================        Driver        ===========================================
	*/

	/**
	 * Metoda eksportuje paragon do struktury UdrStruct
	 * @param db baza danych
	 * @return struktura paragonu
	 * @throws UdrException 
	 * @throws EDatabaseException 
	 */
	public UdrStruct toUdr(IDatabase db ) throws UdrException, EDatabaseException
	{
		// Exports the header, item tables, VAT tables, currency table and description struct in
		// one UdrStruct. The database is used for operator, shift and customer lookups.
		final TBasicUdrStruct struct = new TBasicUdrStruct();
		UdrStruct uItem;
		UdrTable tab;

		// The operator is read without a null check, so the operator id must exist.
		final TOperator o = db.getOperator(hOperatorId);
		TOperatorShiftStatus s = null;

		//Jeżeli to nie paragon zamrożony
		if( hType != DocType.dtFrozenReceipt )
			try
			{
				// A shift that cannot be read is logged and replaced by an open cashier shift with
				// the current time, so the export continues. For frozen receipts s stays null and
				// is never read, because that branch writes null shift fields.
				s = db.getShiftStatusSid(hShiftId);
			}catch( EDatabaseException e )
			{
				String desc = String.format("Błąd odczytu informacji o otwartej zmianie kasjera (ReceiptId=%d, ShiftId=%d)",hReceiptId,hShiftId);
				TApp.getEventJournal().logEvent(Level.SEVERE, desc,e);
				IDateTime dt = TDateTimeFactory.createDateTime();
				// The substitute shift uses the receipt's own operator and shift ids.
				s = new TOperatorShiftStatus(
						hOperatorId, hShiftId, dt, dt, TOperatorShiftStatus.EShiftStatus.st00_Open, TOperatorShiftStatus.EShiftType.tp00_Cashier );
			}

		//Wczytanie danych klienta
		TCustomer cust;
		String customerExternalId;
		String customerNip;
		// Customer external id and NIP are null when the id is 0 or the customer is not found.
		if( hCustomerId > 0 )
		{
			cust = db.getCustomer(hCustomerId);
			//Jeżeli odnaleziono wskazanego klienta
			if( cust != null )
			{
				customerExternalId = cust.getExternalId();
				customerNip = cust.getNip();
			}
			else
			{
				customerExternalId = null;
				customerNip = null;
			}
		}
		else
		{
			customerExternalId = null;
			customerNip = null;
		}

		//Wczytanie danych płatnika
		TCustomer customer;
		String taxPayerExternalId;
		if( hTaxPayerId > 0)
		{
			customer = db.getCustomer(hTaxPayerId);
			if( customer != null )
			{
				taxPayerExternalId = customer.getExternalId();
			}
			else
			{
				taxPayerExternalId = null;
			}
		}
		else
		{
			taxPayerExternalId	= null;
		}

		//Czy dokument ma identyfikator zewnętrzny
		struct.addIntegerValue("IsDocUpdated", (hExternalId == 0)? 0 : 1);

		//Dane numeru dokumentu i jego typu
		struct.addIntegerValue("SystemNumber",hReceiptId);
		struct.addStringValue("DocNumber",hDocNr);

		// Only an inactive dtReceipt is changed to type 2 and sent as active. Inactive documents
		// of any other type keep their type and flag.
		int type  = hType.getValue();
		boolean isActive	= hIsActive;

		//Nieaktywny paragon wysyłany jest jako aktywny dokument typu 2
		if( hType == DocType.dtReceipt && hIsActive == false)
		{
			type = 2;
			isActive = true;
		}
		struct.addIntegerValue("Type",(type));
		struct.addIntegerValue("VatMarkup",(hVatMarza)? 1 : 0);
		//Czy dokument aktywny
		struct.addIntegerValue("IsActive",(isActive)? 1 : 0);

		//Informacje o kasie
		struct.addIntegerValue("PosId",hPosNo);
		struct.addIntegerValue("LocalPosId",hPosId);
		struct.addDateValue("LastUpdate",hLastUpdate.getTime());
		// DateTime is the creation time, not the operation time.
		struct.addDateValue("DateTime",hCreation.getTime());

		//Informacja o sprzedawcy
		struct.addIntegerValue("OperatorId",hOperatorId);
		struct.addIntegerValue("ShiftId",hShiftId);

		struct.addStringValue("OperatorExtId",o.getExternalId());
		struct.addStringValue("OperatorName",o.getName());
		// Frozen receipts send null shift type and shift external id.
		if ( hType == IDatabase.DocType.dtFrozenReceipt )
		{
			struct.addIntegerValue("OperatorShiftType",null);
			struct.addIntegerValue("ShiftExtId",null);
		}
		else
		{
			struct.addIntegerValue("OperatorShiftType",s.shiftType.getValue());
			// An empty shift external id is sent as null. Otherwise it is parsed with -1 as
			// fallback.
			struct.addIntegerValue("ShiftExtId",( s.externalId.isEmpty() )? null : TTools.parseInt(s.externalId, -1));
		}

		struct.addStringValue("PostalCode",hPostalCode);

		//Opis dokumentu
		String description = "";
		// Frozen receipts send the gastro comment. Cash-in and cash-out send their refund
		// description. All other types send an empty string.
		switch(hType)
		{
		//paragon zamrożony
		case dtFrozenReceipt:
			description = dGastroComment;
			break;
		case dtCashIn:
		case dtCashOut:
			description = dReceipRefundCashOutDescription;
			break;
		default:
			break;
		}
		// Fixed values follow; the shown code never sets them from the receipt.
		struct.addStringValue("Description",description);

		struct.addBooleanValue("NotChangeStockOnPcmSynchronization", false);
		struct.addIntegerValue("LinkToAnotherDoc",0);
		struct.addBooleanValue("IsIncludeReturnProductVatInVatRateInfo",false);


		//Wartości klienta
		struct.addIntegerValue("CustomerId",	(hCustomerId == 0)?null:hCustomerId);
		struct.addIntegerValue("TaxPayerId",	(hTaxPayerId == 0)?null:hTaxPayerId);
		struct.addStringValue("CustomerExtId",	customerExternalId);
		struct.addStringValue("TaxPayerExtId",	taxPayerExternalId);

		//Informacje o drukarce fiskalnej
		struct.addIntegerValue("PrinterStatus",hPrinterStatus.getValue());
		struct.addIntegerValue("PrinterReportNumber",hPrinterReportNumber);

		struct.addIntegerValue("FiscalNumber",hPrinterReceiptNumber);

		struct.addStringValue("CustomerCardCode",hCustomerCard);

		//Opcjonalne pole opisu dla dokumentów KP/KW
		String reasonDescription = "";
		// Only cash-in and cash-out documents get a reason text; every other type sends "".
		switch( hType )
		{
		case dtCashIn:
		case dtCashOut:
			reasonDescription = dReceipRefundCashOutDescription;
		default:
			break;
		}
		struct.addStringValue("ReasonDescription", reasonDescription);
		struct.addStringValue("AddOperatorExtId","");

		struct.addIntegerValue("LinkType",0);
		struct.addBigDecimalValue("CCRate",new BigDecimal(0));
		struct.addIntegerValue("ExtType", hExtType);
		struct.addStringValue("CCCustomerNumber",null);
		struct.addBigDecimalValue("TotalPrepaid",new BigDecimal(0));
		struct.addDateValue("AnotherDocOperationDate",null);
		struct.addIntegerValue("DiscountRoundupMethod",hDiscountRoundupMethod.getValue());
		struct.addDateValue("issuedate", getOperationDate().getTime());
		struct.addDateValue("PaymentToDate", null);
		struct.addStructValue("CustomerInfo", new TBasicUdrStruct());

		// Invoices always report PaidInPos as hTotalToPay and the first payment's form type, so
		// they need at least one payment.
		if( (getDocType()==DocType.dtInvoiceFromReceipt) || (getDocType()==DocType.dtInvoice) )
		{
			struct.addBigDecimalValue("PaidInPos",hTotalToPay.asBigDecimal());
			struct.addIntegerValue("PaymentFormType",payments.get(0).getPaymentForm().getType().getValue());

			TBillerReceiptPaymentPlan pmtPlan = getPaymentPlan();
			if( pmtPlan != null )
			{
				// A payment plan adds its due date, replacing the null PaymentToDate added
				// earlier.
				struct.addDateValue("PaymentToDate", pmtPlan.getDate().getTime());

				if( !pmtPlan.isCompleted() )
				{
					// An uncompleted payment plan writes PaidInPos again as zero.
					struct.addBigDecimalValue("PaidInPos", ZERO.asBigDecimal());
				}
			}
		}
		else if( payments.size()  > 0)
		{
			// Other documents report the first payment's value, and only when at least one payment
			// exists.
			struct.addBigDecimalValue("PaidInPos",payments.get(0).getValue().asBigDecimal());
			struct.addIntegerValue("PaymentFormType",payments.get(0).getPaymentForm().getType().getValue());
		}

		// Net and gross leave out the deposit balance; VAT comes from the full totals. Brutto
		// 52.00, netto 42.28, sold 2.00 and returned 0.50 give deposit 1.50, net 40.78, gross
		// 50.50 and VAT 9.72.
		INumber deposit = hDepositSold.subtract(hDepositReturned);
		INumber net	= hTotalNetto.subtract(deposit);
		INumber gross = hTotalBrutto.subtract(deposit);
		INumber vat = hTotalBrutto.subtract(hTotalNetto);

		// Dokument zwrotny musi mieć kwoty ujemne
		if( (getDocType() == DocType.dtReturnToReceipt)
				|| (getDocType() == DocType.dtInvoiceCorrection) )
		{
			// Returns and corrections send VAT, gross and net negated. Discount and value discount
			// are sent unsigned, and TotalToPay is already negative.
			vat = vat.negate();
			gross = gross.negate();
			net = net.negate();
		}

		// The deposit sums go out as the positive values kept by calculateReceipt.
		struct.addBigDecimalValue("DepositSold",hDepositSold.asBigDecimal());
		struct.addBigDecimalValue("DepositReturned",hDepositReturned.asBigDecimal());
		struct.addBigDecimalValue("TotalNetto",net.asBigDecimal());
		struct.addBigDecimalValue("TotalVat",vat.asBigDecimal());
		struct.addBigDecimalValue("TotalBrutto", gross.asBigDecimal());
		struct.addBigDecimalValue("TotalDiscount",hTotalDiscount.asBigDecimal());
		struct.addBigDecimalValue("TotalToPay",hTotalToPay.asBigDecimal());
		struct.addBigDecimalValue("ValueDiscount",hValueDiscount.asBigDecimal());

		struct.addIntegerValue("TotalBillCount",0);
		struct.addBigDecimalValue("TotalBill",hTotalBill.asBigDecimal());


		// POZYCJE DOKUMENTU
		ArrayList<TBillerReceiptItem> items = getAllItemsInOrder();
		ArrayList<UdrStruct> itemsList = new ArrayList<UdrStruct>();
		for( TBillerReceiptItem item : items )
		{
			// Active items go to DocItems and storno items to DeletedDocItems.
			if( !item.isStorno() )
			{
				final TBasicUdrStruct basicItem = UdrFactory.asBasicUdrStruct(item.toUdr(db));
				// Sub-items carry their parent's receipt item id; top-level items get no such
				// field.
				if(item.getParentItem() != null)
					basicItem.addIntegerValue("ParentReceiptItemId", item.getParentItem().getReceiptItemId());
				itemsList.add(basicItem);
			}
		}

		tab = UdrFactory.collection2UdrTable(itemsList);
		struct.addTableValue("DocItems",tab);

		// ANULOWANE POZYCJE DOKUMENTU

		items = getAllItemsInOrder();
		itemsList = new ArrayList<UdrStruct>();
		for( TBillerReceiptItem item : items )
		{
			// Storno items are exported as their own UDR, without a parent id.
			if( item.isStorno() )
			{
				uItem = item.toUdr(db);
				itemsList.add(uItem);
			}
		}
		tab = UdrFactory.collection2UdrTable(itemsList);
		struct.addTableValue("DeletedDocItems",tab);


		// DANE PODATKÓW DOKUMENTU
		List<TBillerReceiptVat> vats = getVatTable(false, false);
		itemsList = new ArrayList<UdrStruct>();
		for( TBillerReceiptVat vat2 : vats )
		{
			uItem = vat2.toUdr();
			itemsList.add(uItem);
		}
		tab = UdrFactory.collection2UdrTable(itemsList);
		struct.addTableValue("VatRateInfo",tab);

		// DANE PODATKÓW ANULOWANYCH POZYCJI
		vats = getVatTable(true, false);
		// This second table is built from getVatTable(true, false), covering storno items only.
		itemsList = new ArrayList<UdrStruct>();
		for( TBillerReceiptVat vat2 : vats )
		{
			uItem = vat2.toUdr();
			itemsList.add(uItem);
		}
		tab = UdrFactory.collection2UdrTable(itemsList);
		struct.addTableValue("DeletedVatRateInfo",tab);

		// Tabela walut dokumentu

		tab = toUdrCurrencies();

		//Dla zwrotów, korekt i faktur kwoty walut są zaokrąglane,
		//   a dla zwrotów i korekt dodatkowo zmieniany jest znak
		if( (getDocType() == DocType.dtReturnToReceipt)
				|| (getDocType() == DocType.dtInvoiceCorrection)
				|| (getDocType() == DocType.dtInvoice)  )
		{
			// For returns, corrections and invoices, currency totals and payment values are
			// rounded to two places. Returns and corrections are also negated, so 20.00 is sent as
			// -20.00.
			ArrayList<UdrStruct> correctedCurrencies = new ArrayList<UdrStruct>(tab.getCount());
			UdrStruct do_copy;
			int i;
			TBasicUdrStruct currency;
			for( i=0;i<tab.getCount() ; i++)
			{
				do_copy = (UdrStruct) tab.getValue(i);

				currency = UdrFactory.asBasicUdrStruct(do_copy);
				// Both the default-currency total and the amount in the payment's currency are
				// rounded.
				INumber total = TNumbersFactory.createNumber(currency.getFieldBigDecimalValue("Total")).round(2);
				INumber totalInCurrency = TNumbersFactory.createNumber(currency.getFieldBigDecimalValue("TotalInCurrency")).round(2);

				//Wartość ma zmienić znak gdy to paragon zwrotny
				if( (getDocType() == DocType.dtReturnToReceipt)
						|| (getDocType() == DocType.dtInvoiceCorrection) )
				{
					// Invoices are rounded but keep their sign.
					total = total.negate();
					totalInCurrency = totalInCurrency.negate();
				}

				currency.addBigDecimalValue("Total",total.asBigDecimal());
				currency.addBigDecimalValue("TotalInCurrency",totalInCurrency.asBigDecimal());

				UdrTable formsOfPaymentTable = currency.getFieldTableValue("PaymentForms");
				ArrayList<UdrStruct> correctedCurrencyFormsOfPayment = new ArrayList<UdrStruct>(formsOfPaymentTable.getCount());
				for( int y=0;y<formsOfPaymentTable.getCount() ; y++)
				{
					do_copy = (UdrStruct) formsOfPaymentTable.getValue(y);
					final TBasicUdrStruct form = UdrFactory.asBasicUdrStruct(do_copy);
					INumber value = TNumbersFactory.createNumber(form.getFieldBigDecimalValue("Value")).round(2);
					INumber valueInCurrency = TNumbersFactory.createNumber(form.getFieldBigDecimalValue("ValueInCurrency")).round(2);
					if( (getDocType() == DocType.dtReturnToReceipt)
							||(  (getDocType() == DocType.dtInvoiceCorrection))
							)
					{
						value = value.negate();
						valueInCurrency = valueInCurrency.negate();
					}
					form.addBigDecimalValue("Value",value.asBigDecimal());
					form.addBigDecimalValue("ValueInCurrency",valueInCurrency.asBigDecimal());
					correctedCurrencyFormsOfPayment.add(form);
				}
				// The corrected payment-form table replaces the one inside each currency struct.
				currency.addTableValue("PaymentForms", UdrFactory.collection2UdrTable(correctedCurrencyFormsOfPayment));
				correctedCurrencies.add(currency);
			}
			tab = UdrFactory.collection2UdrTable(correctedCurrencies);
		}
		struct.addTableValue("CurrencyInfo", tab);


		// Tablica dodatkowych ramek skonstruowana jako dodatkowy struct

		final TBasicUdrStruct DocumentDecsription = new TBasicUdrStruct();

		// The transaction UUID is sent only when set.
		if( dTransactionUUID != null )
			DocumentDecsription.addStringValue("TransactionUUID", dTransactionUUID.toString());

		// A stored hCustomerId2 takes precedence; otherwise the looked-up customer NIP is used.
		// With neither, no CustomerNip field is sent.
		if((hCustomerId2 != null) && !hCustomerId2.isEmpty())
			DocumentDecsription.addStringValue("CustomerNip", hCustomerId2);
		else if((customerNip != null) && !customerNip.isEmpty())
			DocumentDecsription.addStringValue("CustomerNip", customerNip);

		struct.addStructValue("DocumentDescription", DocumentDecsription);

		// TextComment is sent whole here, without the 255-character splitting used for description
		// records.
		if( !dDocumentTextComment.isEmpty() )
			struct.addStringValue("TextComment", dDocumentTextComment);

		// The six remaining tables are always attached empty, so each table name is present in
		// every export.
		UdrTable UDRauto = UdrFactory.array2UdrTable();
		UdrTable UDRconnection = UdrFactory.array2UdrTable();
		UdrTable UDRloyalty = UdrFactory.array2UdrTable();
		UdrTable payments = UdrFactory.array2UdrTable();
		UdrTable allLoyalty = UdrFactory.array2UdrTable();
		UdrTable forLoyalty = UdrFactory.array2UdrTable();

		struct.addTableValue("AutomatyczneRecepturyDoParagonu", UDRauto);
		struct.addTableValue("ConnectedDocument", UDRconnection);
		struct.addTableValue("AdditionalLoyaltyCoupon", UDRloyalty);
		struct.addTableValue("BillInfo", payments);
		struct.addTableValue("LoyaltyPointsTable", allLoyalty);
		struct.addTableValue("ReceiptRateLogEntries", forLoyalty);

		return struct;

	}

	/**
	 * Builds print data from the given shop info, configuration and operator, without a database.
	 */
	public IDocumentPrintData getPrintableData(IShopInfo sh, ISIngleSectionConfigParams conf, TOperator o)
	{
		return new TPrintDataForPDF( this, sh, conf, o );
	}

	/**
	 * Builds print data that loads shop, operator and customers from the database and splits
	 * packages from product lines.
	 */
	public IDocumentPrintData getInvoicePrintableData(SharedPreferences prefs, IDatabase db)
	{
		return new TPrintDataForPDF(this, prefs, db );
	}

	public EGastroTransDocMode gastroTransitionGetMode()
	{
		// Starts as gt_Normal and changes only through gastroTransitionSwitchMode.
		return gTransMode;
	}

	/**
	 * Switching to the current mode does nothing. Normal to gastro or catering saves the items and
	 * builds transition items. The reverse restores them. Gastro to catering goes through normal
	 * mode by two recursive calls. The mode is stored last in every case.
	 */
	public void gastroTransitionSwitchMode(
			EGastroTransDocMode mode,
			TGastroTransitionList trans,
			IDatabase db) throws EDatabaseException
	{
		//Jeżeli żądany tryb nie różni się od obecnego
		if( gTransMode == mode )
			return;


		// itemsOrgInGastroTransition is cleared first, so only the current items are saved for
		// restoring.
		if( ((mode == EGastroTransDocMode.gt_Gastro) || (mode == EGastroTransDocMode.gt_Cather))
				&&    (gTransMode == EGastroTransDocMode.gt_Normal) )
		{
			itemsOrgInGastroTransition.clear();
			//Bieżącą listę pozycji przenosimy do listy
			//   oryginalnych pozycji
			itemsOrgInGastroTransition.addAll(items);
			//Bieżącą listę pozycji usuwamy
			items.clear();
			//I następnie wypełniamy listę pozycji pozycjami przejścia
			gastroTransitionCreateItems(mode, trans, db);
			//Podliczamy całość
			calculateReceipt();
		}
		else if( (mode == EGastroTransDocMode.gt_Normal)
				&&     ((gTransMode == EGastroTransDocMode.gt_Gastro) || (gTransMode == EGastroTransDocMode.gt_Cather)) )
		{
			//Bieżącą listę pozycji usuwamy
			items.clear();
			//Przeciwnie: listę oryginalnych pozycji przeniesiemy do
			//   listy pozycji
			items.addAll(itemsOrgInGastroTransition);
			//I wyczyścimy listę oryginalnych pozycji
			itemsOrgInGastroTransition.clear();
			//Podliczamy całość
			calculateReceipt();
		}
		else if( ((mode == EGastroTransDocMode.gt_Gastro) || (mode == EGastroTransDocMode.gt_Cather))
				&&     ((gTransMode == EGastroTransDocMode.gt_Gastro) || (gTransMode == EGastroTransDocMode.gt_Cather)))
		{
			//Wracamy do trybu normalnego
			gastroTransitionSwitchMode( EGastroTransDocMode.gt_Normal, trans, db);
			//I stamtąd przechodzimy do żądanego trybu
			gastroTransitionSwitchMode(mode,trans, db);
		}
		//Zapisujemy obecny tryb
		gTransMode = mode;
	}

	/**
	 * Metoda tworzy pozycje przejścia gastro lub catering z zaznaczonych oryginalnych pozycji
	 */
	private void gastroTransitionCreateItems(
			EGastroTransDocMode mode,
			TGastroTransitionList trans,
			IDatabase db) throws EDatabaseException
	{
		//Lista aktywnych przejść: catering lub gastro
		List<TGastroTransition> transList;
		// Catering mode uses the active catering transitions, and every other mode uses the active
		// gastro transitions.
		if( mode == EGastroTransDocMode.gt_Cather  )
			transList = trans.getSubListActiveCather();
		else
			transList = trans.getSubListActiveGastro();

		TBillerReceiptItem item;
		TBillerReceiptItem[] transItems = new TBillerReceiptItem[transList.size()];
		TProductItem productItem;
		// One item per transition product, with quantity 1 and price 0, built from the product's
		// default barcode.
		for( int i =0;i<transItems.length; i++ )
		{
			// A product id not found makes the database call throw, and the switch stops with
			// items already cleared.
			productItem = db.getProductItem(transList.get(i).getProductId());
			item = new TBillerReceiptItem(this, productItem, productItem.getDefaultBarcode() );

			item.setQuantity( ONE );

			// The price starts at zero so that the selected items' gross values can be added to
			// it.
			item.setPrice(ZERO,true);

			transItems[i] = item;
		}

		//Iterujemy pozycje trybu oryginalnego, pamiętając
		//   że tylko zaznaczone pozycje będą uwzględnione
		for( TBillerReceiptItem rItem: itemsOrgInGastroTransition )
		{
			// Each saved item's tag must be a TInvoiceItemEditor. Unselected items are left out of
			// items for this mode but stay saved for the switch back.
			if( ((TInvoiceItemEditor) rItem.getTag()).isSelected() )
			{
				boolean posFound = false;
				for( int j=0;j<transList.size();j++)
				{
					final TGastroTransition pos = transList.get(j);
					//Jeżeli odnaleziono przejście o tej samej stawce VAT
					if( rItem.getVatRate().getId() == pos.getVatRate().getId() )
					{
						// The loop stops at the first match. An item's gross is added to the
						// first transition with the same VAT rate id. For example, selected items
						// of 12.30 and 7.70 at one rate with one matching transition give that
						// transition a price of 20.00.
						final INumber ival = transItems[j].getPrice().add(rItem.getTotalBrutto());
						transItems[j].setPrice(ival, true) ;
						transItems[j].addItemRelatedInfo(rItem.getItemRelatedInfo());
						posFound = true;
						break;
					}
				}
				//Jeżeli nie odnaleziono odpowiedniego przejścia
				//   to pozycja trafia bez zmian do listy pozycji
				if( !posFound )
					items.add(rItem);
			}
		}
		//Do listy pozycji dodajemy tylko te pozycje przejścia,
		//   które mają dodatnią wartość brutto
		for( TBillerReceiptItem it: transItems )
		{
			// Only transitions that collected a positive gross are added. Unused ones keep price 0
			// and are dropped.
			if( it.getTotalBrutto().isPositive() )
				items.add( it );
		}
	}

	/**
	 * Each call returns a new view bound to the given POS id and database.
	 */
	public ICashierEventsReceipt getMonitorableReceipt(int posId, IDatabase db)
	{
		return new TReceiptMonitoring(posId, db);
	}

	/**
	 * True only when at least one active package exists and no other active item does. An empty
	 * receipt, or one with only storno items, gives false.
	 */
	public boolean isPackageMode()
	{
		boolean isPackage = false;
		boolean isOtherItem = false;
		for( TBillerReceiptItem item : getAllItemsInOrder() )
		{
			if( item.isStorno() ) continue;
			if( item.getProductItem().getProductType() == EProductType.v01_PACKAGE )
				isPackage = true;
			else
				isOtherItem = true;

			// Once both kinds have been seen the answer is false, so the loop stops early.
			if( isPackage && isOtherItem )
				break;
		}
		return isPackage && !isOtherItem;
	}
	public boolean isVatMarza()
	{
		return hVatMarza;
	}
	public void setVatMarza(boolean vatmarza)
	{
		this.hVatMarza=vatmarza;
	}

	/**
	 * Always false for this document type.
	 */
	public boolean getIsDelivery()
	{
		return false;
	}

	/** 
	 * Dane faktury do wydruku na drukarce
	 */
	public IInvoiceData getPrintDataForPrinter(IDatabase db)
	{
		// Each call loads operator, shop and customers again through the adapter constructor.
		return new TPrintDataForPrinter(this,db);
	}
	/**
	 * Updates the sale totalizers for every active item and sub-item except gastro sets
	 * themselves. A database error is logged per item, and the loop goes on to the next item.
	 */
	public void updateSaleTotalizers(boolean removeItems,
			IDatabase db,
			IEventJournal journal)
	{
		for( final TBillerReceiptItem item : getAllItemsInOrder()  )
		{
			//pomijamy zestawy gastro
			if( item.getProductItem().getProductType() == EProductType.v06_GASTROSET )
				continue;

			//anulowane pozycje
			if( item.isStorno() )
				continue;

			//Pobranie id towaru, ilości i wartości
			final int productId = item.getProductItem().getProductId();
			// removeItems negates quantity and gross. Quantity is then rounded to 3 places and
			// gross to 2.
			INumber amount = removeItems? item.getQuantity().negate(): item.getQuantity();
			amount = amount.round(3);// wartość zaokrąglona do trzech miejsc po przecinku
			INumber value = removeItems? item.getTotalBrutto().negate(): item.getTotalBrutto();
			value = value.round(2); // wartość zaokrąglona do dwóch miejsc po przecinku


			// Returns and corrections flip the sign again. A return line of 2 units and 9.98 gross
			// updates by -2 and -9.98, and by 2 and 9.98 when removeItems is true.
			if((getDocType() == DocType.dtReturnToReceipt)
					||  (getDocType() == DocType.dtInvoiceCorrection))
			{
				amount = amount.negate();
				value = value.negate();
			}

			try
			{
				// The rounded quantity is passed in two positions, and zero in the last one.
				db.saleTotalizerUpdate( productId, amount, value, amount, TNumbersFactory.ZERO );
			}
			catch( EDatabaseException e )
			{
				// Without a journal, the failure goes unrecorded.
				if( journal != null )
				{
					String desc = String.format("Błąd modyfikacji totalizerów: ProductId=%d, SoldAmount=%s, SoldValue=%s",
							productId,
							amount.toString(),
							value.toString());
					journal.logEvent(Level.SEVERE, desc,e);
				}
			}
		}
	}
}
