package pl.com.galnolix.businfo;

/**
 * Wynik sprawdzenia statusu czynnego podatnika VAT (IBITransaction.isActiveVatPayer).
 */
public interface IBIIsActiveTaxPayerVATRecord {
}
