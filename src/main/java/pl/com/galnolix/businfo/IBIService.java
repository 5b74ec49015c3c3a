package pl.com.galnolix.businfo;

/**
 * Usługa informacji o podmiotach gospodarczych.
 */
public interface IBIService {
	/**
	 * @return nowa transakcja tej usługi
	 */
	IBITransaction createTransaction();

	/**
	 * Zwalnia zasoby usługi.
	 */
	void dispose();

	/**
	 * @return nazwa usługi
	 */
	String getName();

	/**
	 * @return opis usługi
	 */
	String getDescription();
}
