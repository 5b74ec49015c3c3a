package pl.com.galnolix.fiscalprinter;

/**
 * Interfejs obs³uguj¹cy sekcje krytyczne wykorzystywane do kontroli wspó³bie¿nego
 * dostêpu do wspólnych zasobów.
 */
public interface ICriticalSection {

	/**
	 * Metoda zajmuj¹ca sekcjê krytyczn¹. W przypadku, gdy sekcja jest
	 * ju¿ zajêta przez inny w¹tek, metoda powinna zaczekaæ na zwolnienie
	 * sekcji przed jej zajêciem.
	 * @return W przypadku, gdy metoda zdo³a³a zaj¹æ sekcjê krytyczn¹ zwraca
	 *         true, w przeciwnym przypadku false.
	 */
	public boolean takeoverCriticalSection();

	/**
	 * Metoda zwalniaj¹ca sekcjê krytyczn¹.
	 */
	public void leaveCriticalSection();

}
