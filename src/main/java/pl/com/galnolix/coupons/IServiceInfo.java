package pl.com.galnolix.coupons;

/**
 * Zawiera podstawowe informacje o konkretnym serwisie.
 */    
public interface IServiceInfo {

  /**
   * Pobiera identyfikator serwisu.
   * 
   * @return identyfikator, czyli nazwa maszynowa serwisu
   */
  String getName();

  /**
   * Pobiera opis serwisu.
   * 
   * @return opis serwisu
   */
  String getDescription();
  
  /**
   * Interface methods are public whether or not the modifier is written.
   */
  public void dispose();
}
