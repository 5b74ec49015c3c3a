package pl.com.galnolix.remoteresources.server;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/** Opisuje zadanie do wykonania na serwerze. Implementuje przekazywanie polecenia (data) otrzymane z klienta
 *  oraz wysyłanie odpowiedzi.
 * @see TRemoteTask
 */
public interface IRemoteTask {
    
    /**
     * The type tells which getter and notify pair applies. In TRemoteTask the getter of the other
     * pair returns null.
     */
    enum RemoteTaskType { UdrStruct, UdrClosableIterator };
  
  	IResourceToken  	    	     getToken();
  	RemoteTaskType                   getRemoteTaskType();
  	UdrStruct                        getUdrStructTask();
  	void 			    	     notifyUdrStructTask( UdrStruct struct) throws ERemoteTaskException;
  	UdrClosableIterator              getUdrClosableIteratorTask();
  	void 			    	     notifyUdrClosableIteratorTask( UdrClosableIterator icit) throws ERemoteTaskException;
  	

  	/**
  	 * In TRemoteTask, passing needAnswer as true blocks the caller until the message is marked
  	 * answered.
  	 */
  	void 			    	     notifyMessage( final String msg, boolean needAnswer) throws ERemoteTaskException;  	
}
