package pl.com.galnolix.remoteresources.server;

import pl.com.galnolix.eventlog.IEventJournal;

/** Posrednik między połączeniami klientów, a zasobami po stronie serwera. Interfejs wykorzystywany
 *  przez połączenia z klientami.
 * 
 *
 */
public interface IResourcesServerController {

	/** Zamyka wszystkie zasoby.
	 */
	void close();
	
	/** Zwraca log aplikacji.
	 */
	IEventJournal getLog();
  

	 /** Rejestruje akcję wykonywaną w momencie zamykania resource servera
	   * @param    action
	   */
	void addActionOnClosing( IActionOnClosing action);
  
	
	  /** Rejestruje zasób po stronie serwera.
	   * 
	   * @param   resServerSide
	   *    Obiekt zasobu po stronie serwera
	   */
	  void addResourceServerSide(IResourceServerSide resServerSide);

	  /** Usuwa z rejestru zasób.
	   * 
	   * @param  resource
	   * 	Obiekt zasobu
	   * @throws EResourceServerSideException 
	   *    Błąd usuwania zasobu
	   */
	  void removeResourceServerSide(IResourceServerSide resource) throws EResourceServerSideException;


	  /** Zwraca obiekt zasobu po stronie serwera.
	   * 
	   * @param   name
	   *   Nazwa zasobu
	   * @param   type
	   *   Typ zasobu
	   * @throws EResourceServerSideException 
	   *    Błąd wyszukiwania zasobu
	   */
	  IResourceServerSide findResource(final String name, final String type) throws EResourceServerSideException;


	  /**
	   * Rutyny testowe.
	   * 
	   * @throws Exception
	   */
	  void testResources() throws Exception;

	  /** Inicjalizuje zasoby statyczne.
	   * 
	   * @throws Exception
	   */
	  void initStaticResources() throws Exception;

	  /** Zwalnia zasoby statyczne.
	   */
	  void closeStaticResources();
  
  /**
   * Registered through addActionOnClosing. close() is called when the resources server stops for
   * any reason.
   */
  interface IActionOnClosing {
    	/**
    	 * Metoda wywoływana gdy będzie przerywane działanie resources servera z jakiegoś tytułu
    	 */
    	void  close();
  }
}
