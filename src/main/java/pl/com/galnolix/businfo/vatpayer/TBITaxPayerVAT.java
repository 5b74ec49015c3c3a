/*
 * Transaction created by the VAT payer service on each createTransaction call; it holds the
 * creating service, which getService returns, and declares record lookups by country code and by
 * country tax identifier.
 */
package pl.com.galnolix.businfo.vatpayer;

import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.businfo.IBIIsActiveTaxPayerVATRecord;
import pl.com.galnolix.businfo.IBIService;
import pl.com.galnolix.businfo.IBITransaction;

class TBITaxPayerVAT implements IBITransaction {
	/**
	 * Set once at construction by the owning service.
	 */
	private final TBITaxPayerVATService service;
	
	TBITaxPayerVAT(TBITaxPayerVATService service) {
		this.service = service;
	}
	
	@Override
	public IBIService getService() {
		return service;
	}

	@Override
	public IBIDataRecord readData(String countryCode) throws EBIException {
		return null;
	}

	@Override
	public IBIIsActiveTaxPayerVATRecord isActiveVatPayer(String countryTaxId) throws EBIException {
		return null;
	}
}
