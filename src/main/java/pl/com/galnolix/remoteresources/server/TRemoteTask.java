/*
 * One request to a server resource, carrying either a UdrStruct or a UdrClosableIterator plus the
 * lock token it came with. The resource answers through notifyUdrStructTask or
 * notifyUdrClosableIteratorTask. These store the reply for another thread to poll through the
 * synchronized ready checks and getters. The resource can also post a text message through
 * notifyMessage, optionally blocking until setIsMessageAnswered(true) is called. The task's own
 * monitor guards all reply and message state.
 */
package pl.com.galnolix.remoteresources.server;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/** Opisuje zadanie do wykonania na serwerze. Implementuje przekazywanie polecenia (data) otrzymane z klienta
 *  oraz wysłanie odpowiedzi
 * 
 *
 */
class TRemoteTask implements IRemoteTask
{
	
    /**
     * Pending message text; null means there is none, and only clearMessage sets it back to null.
     */
    private  String							locMsg= null;
    private  boolean                            locNeedAnswer= false;

	private  RemoteTaskType   locTaskType= null;
    
     
	private  IResourceToken					locToken= null;
	
        private  UdrStruct						locUdrStructDataToSend= null;
	private  UdrStruct						locUdrStructResponse= null;

        private  UdrClosableIterator		locUdrIteratorDataToSend= null;
	private  UdrClosableIterator		locUdrIteratorResponse= null;
        
        /**
         * Set by another thread through setIsMessageAnswered to release a waiting notifyMessage.
         */
        private  boolean						locMsgAnswer= false;
  
	
  /**
   * Each factory fills only the payload slot of its own kind and leaves the other null, so
   * getUdrStructTask on an iterator task returns null.
   */
  public static TRemoteTask  createUdrStructRemoteTask(final UdrStruct struct,  final IResourceToken token)	 {  
   return new TRemoteTask( struct, token, RemoteTaskType.UdrStruct);
  }

  public static TRemoteTask  createUdrClosableIteratorRemoteTask(final UdrClosableIterator struct, final IResourceToken token)	 {  
   return new TRemoteTask( struct, token, RemoteTaskType.UdrClosableIterator);
  }
  
  private TRemoteTask(final UdrStruct struct, final IResourceToken token,final RemoteTaskType  type)	 {
	   this.locUdrStructDataToSend= struct;
	   this.locToken= token;
     this.locTaskType= type;
  }
  
  private TRemoteTask(final UdrClosableIterator iterator, final IResourceToken token,final RemoteTaskType  type)	 {
	   this.locUdrIteratorDataToSend= iterator;
	   this.locToken= token;
     this.locTaskType= type;
  }
  

	public UdrStruct getUdrStructTask()	{ return locUdrStructDataToSend;  }
	
	public IResourceToken 	getToken()  					{ return this.locToken; }
	

	/**
	 * Stores the reply. isUdrStructReady turns true once a non-null reply is stored, so notifying
	 * with null leaves the task not ready.
	 */
	public void notifyUdrStructTask( final UdrStruct     data) throws ERemoteTaskException	{ 	this.setUdrStructResponse( data); }
	
    /**
     * With needAnswer true, this polls every 100 ms until another thread calls
     * setIsMessageAnswered(true) or the waiting thread is interrupted. There is no timeout. Afterwards both flags are reset so a
     * further message can be sent, while the text itself stays until clearMessage.
     */
    public void notifyMessage( final String msg, final boolean needAnswer) throws ERemoteTaskException	{ 	this.setMessage( msg);
    																	  this.setNeedAswer( needAnswer);
                                                                           
  
																		  // With needAnswer false the call returns at once,
																		  // leaving the message set and the need-answer flag
																		  // false for a reader to pick up.
																		  if ( needAnswer) {
																			  while( !this.isMessegeAnswered()) { 
																				// An interrupt is printed, kept on the thread
																				// and ends the wait.
																				try { Thread.sleep( 100); }
																		  			catch( final InterruptedException e)  {e.printStackTrace(); Thread.currentThread().interrupt(); break;}
																			  }
																			// These resets also run after an interrupt, so a
																			// caller can tell an answer from an interrupt only
																			// by the thread's interrupt status.
																			this.setIsMessageAnswered( false);
                                                                                this.setNeedAswer( false);
																		  }
																		}


  /**
   * Synchronized so that a polling thread sees the reply written by the resource's thread.
   */
  private synchronized void setUdrStructResponse(final UdrStruct state)		{ this.locUdrStructResponse= state; }
  synchronized UdrStruct getUdrStructResponse()	{ return this.locUdrStructResponse; }

  synchronized boolean isUdrStructReady()  	{ return this.locUdrStructResponse != null; }
    
  synchronized boolean isMessage()				{ return this.locMsg != null; }  
    

  private synchronized void setMessage( final String msg)			{ this.locMsg= msg; }
  
  synchronized void setIsMessageAnswered(final boolean locMsgAnswer)  	{ this.locMsgAnswer= locMsgAnswer; }
  synchronized boolean isMessegeAnswered() 	{ return this.locMsgAnswer;  }
  
    
  synchronized void clearMessage()		{ this.locMsg= null; }
  
  
  synchronized String getMessage( )		{ return this.locMsg; }

  synchronized void setNeedAswer( final boolean  answer)	{ this.locNeedAnswer= answer; }
  synchronized boolean isNeedAswer( )									{ return this.locNeedAnswer; }

	public RemoteTaskType getRemoteTaskType() { return this.locTaskType; }


	public UdrClosableIterator getUdrClosableIteratorTask() { return locUdrIteratorDataToSend; }


	/**
	 * Follows the same pattern as notifyUdrStructTask: the reply shows through
	 * isUdrClosableIteratorReady once it is non-null.
	 */
	public void notifyUdrClosableIteratorTask(UdrClosableIterator data)
			throws ERemoteTaskException {
		  setUdrClosableIteratorResponse( data);		
	}

	
   private synchronized void setUdrClosableIteratorResponse(final UdrClosableIterator state)		{ this.locUdrIteratorResponse= state; }
  synchronized UdrClosableIterator getUdrClosableIteratorResponse()	{ return this.locUdrIteratorResponse; }

  synchronized boolean isUdrClosableIteratorReady()  	{ return this.locUdrIteratorResponse != null; }	
}
