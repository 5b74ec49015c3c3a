package pl.com.galnolix.remoteresources.client;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/** Przechowuje komendy klienta oraz tworzy pakiety udr do komunikacji z serwerem
 * 
 */
class TRemoteClientCommWorker {

  enum CommandType{ 
    echo
  };

  /**
   * Throws only when the reply has an "Exception" struct with a "Message" field. A "CauseMessage"
   * alone throws nothing, and any UdrException while reading makes the method return normally, so
   * callers still need isResultOK.
   */
  static void generateException(UdrStruct dada) throws EClientException {
    try	{
      UdrStruct ex = dada.getFieldStructValue( "Exception");
      String clientMessage= null, causeMessage= null;

      if( ex.hasField( "Message"))  clientMessage= ex.getFieldStringValue( "Message");
      if( ex.hasField( "CauseMessage"))  causeMessage= ex.getFieldStringValue( "CauseMessage");
      if( clientMessage != null)  	 {
        // The cause text is wrapped in a plain Exception only when it is present.
        if( causeMessage != null)  	 throw new EClientException( clientMessage, new Exception(causeMessage)); 
        else						 throw new EClientException( clientMessage );  		
      }
    } 
    catch( UdrException  e)		{ return; }
  }
  
  /**
   *	Zwraca informację o tym czy implementowanie połączenie wykonało się poprawnie.
   *@param dada
   *	Dane otrzymane z serwera, które są analizowane
   */
  static boolean isResultOK( UdrStruct dada)		{
		// A reply whose "Result" cannot be read counts as a failed call, not an error.
		try		 {
			return dada.getFieldBooleanValue( "Result"); 
			}
		catch( UdrException  e)		{ 
			return false;
		}
	}
 
  
  /**
   * Fabryka pakietów UDR do dalszej wysyłki. Tworzy pakiet i nadaje mu nazwę funkcji
   * @param commandType
   *    typ komendy
   * @throws EClientException 
   *    błąd tworzenia pakietu
 */
static TBasicUdrStruct createUdr( TRemoteClientCommWorker.CommandType  commandType) throws EClientException {
    TBasicUdrStruct      u= new TBasicUdrStruct();
    u.addStringValue("Function", getCommandName( commandType));
    return u;
  }
  
  
  /**
   * Unknown command types map to "???" instead of throwing.
   */
  static String getCommandName(final  CommandType commandType) throws EClientException {
    switch( commandType){ 
      case echo:  			return new String("Echo");
      default:				return "???"; 
    }
  }
  
  static String				getStoreChainServerType()		{ return "RemoteDataSource"; }

}
