/*
 * Exception for resource lock failures; it carries one of three types, and getMessage picks a
 * matching Polish message for each.
 */
package pl.com.galnolix.remoteresources.server;

public class ETokenException extends Exception {
    private  static final long         serialVersionUID = 1L;

  	static enum  ETokenExceptionType 	{	WRONG_TOKEN, RESOURCE_LOCKED, NONE_TOKEN	}
  	
  	ETokenExceptionType			locType= ETokenExceptionType.WRONG_TOKEN;
   /**
    * Lets callers tell an unlocked resource apart from a wrong or already held token.
    */
   public boolean isNoneToken()       { return locType == ETokenExceptionType.NONE_TOKEN; }
  	
  	public ETokenException( ETokenExceptionType type) {
  		this.locType= type;
  	}
  	
   public  String getMessage() {
  		switch(this.locType)		{
  		  case  	WRONG_TOKEN: 	return "Błędny token. Zasób jest zajęty przez innego klienta.";
   		  case   	NONE_TOKEN: 	return "Zasób nie jest zablokowany. Nie można wykonać zadania";
  		  case  	RESOURCE_LOCKED:  	return "Zasób jest już zajęty przez innego klienta. Nie można go przydzielić dla bieżącego.";
  		  // Reached only by a constant added to the enum later, which is then reported by name.
  		  default:										return "Nieznany typ błędu [" + this.locType.toString() + "]";
  		}
  	}  	
  	
}
