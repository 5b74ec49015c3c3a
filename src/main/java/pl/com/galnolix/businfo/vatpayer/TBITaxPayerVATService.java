/*
 * Business-info service for VAT payer checks: each createTransaction call returns a new
 * transaction bound to this service, which identifies itself by a fixed name and description.
 */
package pl.com.galnolix.businfo.vatpayer;

import pl.com.galnolix.businfo.IBIService;
import pl.com.galnolix.businfo.IBITransaction;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;

public class TBITaxPayerVATService implements IBIService {
		
	final IEventJournal log;

	public TBITaxPayerVATService(IEventJournal eventJournal) {
		// Built by the factory from the given journal and the "BIV" type.
		log = EventJournalFactory.createTypeDependentEventJournal("BIV", eventJournal);
	}

	@Override
	public IBITransaction createTransaction() {
		return new TBITaxPayerVAT(this);
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public String getDescription() {
		return "VAT";
	}

	@Override
	public String getName() {
		return "BiVatPayerService";
	}
}
