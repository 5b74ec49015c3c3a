/*
 * Turns a receipt into one kitchen document per target printer and prints those documents on a
 * background thread. sendToKitchen hands the receipt to the worker's pushDoc on a fresh thread,
 * and pushDoc groups the items by printer number, builds a display document for each group and
 * appends it to a shared queue. The worker thread polls that queue every 100 ms and routes each
 * document to the fiscal printer, a text printer or both, according to the configured device type.
 * setStop ends the polling loop.
 */
package pl.com.galnolix.android.kitchenprinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.documentprinting.textprinter.ITextPrinter;
import pl.com.galnolix.android.documentprinting.textprinter.ITextPrinterContainer;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.kitchenserverdisplay.TDocDisplayFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TKitchenPrinterManager implements IKitchenPrinterManager {

	private final IDatabase db;
	
	private TKitchenPrinterConfig config;
	
	private final IEventJournal log;
	private final ITextPrinterContainer textPrinterCont;
	private final IFiscalPrinter fiscalPrinter;
	private final TKitchenPrinterWorker worker;
	/**
	 * Fixed options for text-printer output: single-line items, at most 50 characters a line,
	 * formula items printed and no product descriptions.
	 */
	private final IPrinterFacet printFacet;	
	private volatile boolean isStopped = false;
		
	TKitchenPrinterManager(final IDatabase _db, final TKitchenPrinterConfig _config, final IFiscalPrinter _fiscalPrinter, final ITextPrinterContainer _textPrinterCont, final IEventJournal _log) {
		
		this.db = _db;
		this.config = _config;
		this.log = _log;
		this.fiscalPrinter = _fiscalPrinter;
		this.textPrinterCont = _textPrinterCont;
		this.worker = new TKitchenPrinterWorker();
		this.printFacet = new IPrinterFacet() {		
			@Override public boolean isMultiLine() {
				return false;
			}		
			@Override public boolean isPrintOnlyChanged() {
				return false;
			}		
			@Override public boolean isPrintFormulaItems() {
				return true;
			}	
			@Override public int getMultiLineLength() {
				return 0;
			}
			@Override public KitchenDescriptionType getDescriptionType() {
				return KitchenDescriptionType.NONE;
			}	
			@Override
			public int getMaxLineLength() {
				return 50;
			}
		};
		
	}
	
	@Override
	public void sendToKitchen(final TBillerReceipt _rcpt) {
		
		// With printing disabled the receipt is dropped before any thread or document is created.
		if (config.getPrintMethod() == EPrintMethod.disabled) {
			return;
		}
		
		// pushDoc is synchronized on the worker, so receipts sent in quick succession are grouped
		// one at a time, not in parallel.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				worker.pushDoc(_rcpt);
			}
		}).start();
		
	}

	@Override
	public EPrintMethod getPrintMethod() {
		return config.getPrintMethod();
	}

	@Override
	public void setStop(final boolean _set) {
		// Once the worker loop sees true it exits and its thread ends; nothing here starts it
		// again if the flag is later cleared.
		this.isStopped = _set;	
	}

	private class TKitchenPrinterWorker implements Runnable {

		/**
		 * FIFO queue shared between pushDoc callers and the worker thread; adds and removes lock
		 * the list itself.
		 */
		private final ArrayList<IDocDisplay> docsToSend = new ArrayList<IDocDisplay>();


		TKitchenPrinterWorker() {
			// The polling thread starts while the manager's constructor is still running, as soon
			// as the worker is built.
			new Thread(this).start();
		}

		synchronized void pushDoc(final TBillerReceipt _rcpt) {
			HashMap<Integer, ArrayList<TBillerReceiptItem>> map = new HashMap<Integer, ArrayList<TBillerReceiptItem>>();
			// In PrintAll mode every text printer and the fiscal printer number get a list up
			// front, so each receives a document even when the receipt has no items; a number
			// shared by both keeps a single list.
			if (config.getPrintProducts() == EPrintProducts.PrintAll) {
				for(final ITextPrinter txtPrinter : textPrinterCont.getPrinterList()) {
					map.put(txtPrinter.getPrinterID(), new ArrayList<TBillerReceiptItem>());
				}
				map.put(config.getFiscalPrinterNo(), new ArrayList<TBillerReceiptItem>());
			}
			for(final TBillerReceiptItem item : _rcpt.getAllItemsInOrder()) {				
				if (config.getPrintProducts() == EPrintProducts.PrintConfigured) {
					// PrintConfigured sends an item to each printer number listed on its product,
					// so an item listed for printers 1 and 3 lands in both groups, and printers
					// with no items get no document.
					for(final Integer printerNo : item.getProductItem().getKitchenPrinterNo()) {
						ArrayList<TBillerReceiptItem> list = map.get(printerNo);
						if (list == null){
							list = new ArrayList<TBillerReceiptItem>();
							map.put(printerNo, list);
						}
						list.add(item);
					}
				} else if (config.getPrintProducts() == EPrintProducts.PrintAll) {
					for (ArrayList<TBillerReceiptItem> list : map.values()) {
						list.add(item);
					}
				}
			}
			// Any other product mode leaves the map empty and queues nothing.
			for (Integer printNo : map.keySet()) {
				IDocDisplay copy = createKitchenDoc(printNo, _rcpt, map.get(printNo));
				synchronized (docsToSend) {
					docsToSend.add(copy);
				}	
			}
		}

		private IDocDisplay createKitchenDoc(int _printerNo, final TBillerReceipt _rcpt, final ArrayList<TBillerReceiptItem> _itemsfor) {

			ArrayList<IDocDisplay.IDocDisplayItem> ddsi = new ArrayList<IDocDisplay.IDocDisplayItem>(_itemsfor.size());

			for(final TBillerReceiptItem i : _itemsfor) {
				ddsi.add(createKitchenItem(i));
			}

			TOperator opr = null;
			try {
				// A failed operator lookup only prints the stack trace; the document then carries
				// an empty operator name.
				opr = db.getOperator(_rcpt.getOperatorId());
			} catch (EDatabaseException e) {
				e.printStackTrace();
			}

			IDocDisplay.DokumentDisplayType type = null;
			switch(_rcpt.getDocType()) {
			case dtFrozenReceipt:
				type = IDocDisplay.DokumentDisplayType.DOC_OPEN;
				break;
			default:
				break;
			}
			// every document is sent as a normal write
			type = IDocDisplay.DokumentDisplayType.DOC_WRITE_NORMAL;

			// One timestamp serves both the document id and its date, e.g. POS 3 at millis 123456
			// gives the id 3;00;123456.
			final long millis = System.currentTimeMillis();

			return TDocDisplayFactory.createDocDisplay(
					ddsi, 
					_printerNo, 
					String.format("%d;%02d;%d", config.getPosNo(), 0, millis), 
					"",
					opr != null ? opr.getName() : "", 
					"", 
					type, 
					TDateTimeFactory.createDateTime(millis), 
					"",
					_rcpt.getPosId(), 
					TUdrIdFactory.createIdFactory().createFromIntTab(new int[] {_rcpt.getReceiptId(), 0}), 
					_rcpt.getDocumentTextComment(), 
					_rcpt.getContainerId(), 
					true);
		}

		private IDocDisplay.IDocDisplayItem createKitchenItem(final TBillerReceiptItem _item) {

			TProductItem product = _item.getProductItem();
			INumber qty;
			String parentName = "";
			boolean isASetItem = false;

			// A set component's quantity is per set, so it is multiplied by the parent's quantity:
			// 2 per set times 3 sets gives 6. The parent's name is passed along for display.
			if (_item.getParentItem() != null) {
				isASetItem = true;
				qty = _item.getQuantity().multiply(_item.getParentItem().getQuantity());
				parentName = _item.getParentItem().getProductItem().getName();
			} else {
				qty = _item.getQuantity();
			}

			// Cancelled (storno) items are sent with zero quantity and the storno flag set.
			return TDocDisplayFactory.createDocDisplayItem(
					_item.getReceiptItemId(), 
					false, 
					isASetItem,
					false,
					_item.isStorno() ?  TNumbersFactory.ZERO : qty,    
					product.getName(),    
					_item.gastroAttribGetAll(), 
					_item.isStorno(),    
					"", 
					_item.getPrice(), 
					product.getDescription1(), 
					product.getDescription2(), 
					product.getDescription3(), 
					product.getDescription4(), 
					product.getDescription5(), 
					parentName,         
					_item.getUUID(),
					"",
					_item.getItemOrderForKitchen(), 
					"",
					IDocDisplay.IDocDisplayItem.DocDisplayItemState.NONE,    
					false,    
					"",    
					IDocDisplay.IDocDisplayItem.DocDisplayItemType.None
					);
		}
		
		@Override
		public void run() {

			while (!TKitchenPrinterManager.this.isStopped) {	

				if (!docsToSend.isEmpty()) {	
					IDocDisplay doc = null;
					synchronized (docsToSend) {
						doc = docsToSend.remove(0);
					}
					if (doc != null) {
						final int printerNo = doc.getPrinterNumber();
						final TDocDisplayPrintData data = new TDocDisplayPrintData(doc, printFacet);
						try {
							// In Internal mode, a document for any printer other than the fiscal
							// printer number is taken off the queue without printing. TextPrinter
							// mode looks up a text printer even for the fiscal printer number, and
							// InternalAndText does both.
							switch (config.getPrintMode()) {
							case Internal:
								if (printerNo == config.getFiscalPrinterNo()) {								
									fiscalPrinter.printKitchenDoc(doc);
								}							
								break;
							case TextPrinter:
								textPrinterCont.getPrinter(printerNo).printKitchenDoc(data);
								break;
							case InternalAndText:							
								if (printerNo == config.getFiscalPrinterNo()) {								
									fiscalPrinter.printKitchenDoc(doc);
								}
								textPrinterCont.getPrinter(printerNo).printKitchenDoc(data);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							// A print failure is logged and the document is not requeued, so that
							// printer misses it.
							log.logEvent(Level.SEVERE, e.getMessage(), e);
						}
					}

				}	
				TTools.sleep(100);
			}
		}
	}
}
