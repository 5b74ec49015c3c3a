package pl.com.galnolix.remoteresources.server;

/** Pojedynczy zasób po stronie serwera. Klient może uzyskać dostęp do danego zasobu za pośrednictwem połączonego serwera<br/>
 * 
 * Obiekty mogą być blokowane – mogą być wtedy używane tylko przez jednego klienta. Blokada odbywa się za pośrednictwem <code>IResourceToken</code><br/>
 * Zasób wykonuje zdalne zadania <code>IRemoteTask</code>.
 * 
 * @see IRemoteTask
 * 
 */
public interface IResourceServerSide {

  /** @return 
   * Nazwa 
   */
  String         getResourceName( );
    
  /** @return 
   * Typ
   */  
  String         getResourceType( );


  /**
   * Czy zasób jest zablokowany.
   * @return 
   * 		True jeśli zasób jest zajęty
   */
  boolean        isResourceLocked( );

   
  /** Blokuje zasób.
   * @throws ETokenException 
   *    Gdy zasób jest zajęty (zajęty = zablokowany).
   * @return
   *   Token, który reprezentuje zajęty zasób.
   */
  IResourceToken lockResource( ) throws ETokenException;
    
  /** Zwalnia zablokowany zasób. 
   *
   * @param token 
   *   Blokada zasobu zwalniana
   * @throws ETokenException
   *   Dzieje się jesli nie jest to token tego zasobu.
   */
  void     releaseResource(IResourceToken token) throws ETokenException;
    

  /** Wykonuje zdalne zadanie 
   * @throws ETokenException 
   */
  void     executeRemoteTask( IRemoteTask remoteTask) throws ETokenException;


  
  /**
   * Rozpoczyna działanie. Zwykle tworzy wszystkie potrzebne zasoby.
   * 
   * @param clientDesc String - opis klienta
   * @throws Exception 
   */
  void initialize( String clientDesc) throws Exception;

  /**
   * Kończy działanie. Zwykle zwalnia wszystkie posiadane obiekty.
   */
  void     close();

  /**
   * Tworzy duplikat obiektu.
   * 
   * @return
   */
  IResourceServerSide duplicate();
  
  /**
   * Rutyny testowe
   * 
   * @throws Exception
   */
  void test() throws Exception;

  
  /** 
   * Inicjalizuje zasoby statyczne.
   * 
   * @throws Exception - gdy wystąpi problem podczas inicjalizacji
   */
  void initStatic() throws Exception;
  
  /**
   * Zwalnia zasoby statyczne.
   */
  void closeStatic();
  
}
