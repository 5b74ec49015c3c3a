/*
 * Exception for an empty remote task queue; getMessage picks its text from the type given to the
 * constructor.
 */
package pl.com.galnolix.remoteresources.server;

public class ERemoteTaskException extends Exception {
    
  	enum  RemoteTaskExceptionType		{ NOTHING_TO_DO }
      private  static final long         serialVersionUID = 1L;

  	RemoteTaskExceptionType           locType= RemoteTaskExceptionType.NOTHING_TO_DO;
   boolean isNothingToDo()           { return locType == RemoteTaskExceptionType.NOTHING_TO_DO; }
  	
  	ERemoteTaskException( final RemoteTaskExceptionType type) {
  		this.locType= type;
  	}
  	
  
    public String getMessage() {
  		switch(this.locType)		{
  		  case  	NOTHING_TO_DO: 	return "Nie ma zadania do wykonania.";
   		  // Unreachable while the enum has its single constant; any constant added later is
   		  // reported by name.
   		  default:				return "Nieznany typ b\u0142\u0119du [" + this.locType.toString() + "]";
  		}
  	}  	
  	
}
