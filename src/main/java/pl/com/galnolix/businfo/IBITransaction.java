package pl.com.galnolix.businfo;

/**
 * Transakcja usługi informacji o podmiotach gospodarczych.
 */
public interface IBITransaction {
	/**
	 * @return usługa, która utworzyła transakcję
	 */
	IBIService getService();

	/**
	 * Odczytuje dane podmiotu.
	 * @param nip numer identyfikacji podatkowej
	 * @return dane podmiotu albo null, gdy nic nie znaleziono lub usługa tego nie obsługuje
	 * @throws EBIException błąd usługi
	 */
	IBIDataRecord readData(String nip) throws EBIException;

	/**
	 * Sprawdza status czynnego podatnika VAT.
	 * @param nip numer identyfikacji podatkowej
	 * @return wynik sprawdzenia albo null, gdy usługa tego nie obsługuje
	 * @throws EBIException błąd usługi
	 */
	IBIIsActiveTaxPayerVATRecord isActiveVatPayer(String nip) throws EBIException;
}
