/*
 * Base for server-side resources that keeps a name and type, a single lock token and a
 * first-in-first-out queue of remote tasks. lockResource hands out the only token and
 * compareResourceToken checks a task's token against it. releaseResource frees the token and then
 * calls the subclass hook onReleaseResource.
 */
package pl.com.galnolix.remoteresources.server;

import java.util.ArrayList;

/** Udostępnia realizację metody do zarządzania blokadą zasobu
 * 
 * @see IResourceServerSide
 */
public abstract class AResourceServerSide implements IResourceServerSide {

    /**
     * Tasks are appended, and getRemoteTask removes and returns the first one.
     */
    private  ArrayList< IRemoteTask>    	lista= new ArrayList< IRemoteTask>();
	  private  String                        locName= "", locType= "";
	  private  IResourceToken			locTocken= null;
	  private  String  						locClientDesc= "";

	  protected String getClientDesc()		{ return this.locClientDesc; }
	  
    protected void init( final String name, final String type) {
      this.locName= name;
      this.locType= type;
    }

    public String getResourceName()   { return new String(this.locName); }
    public String getResourceType()   { return new String( this.locType); }	  

    public boolean isResourceLocked()	{ return this.locTocken != null; }
    
    /**
     * Only one token exists at a time, so a second lock before a release fails with
     * RESOURCE_LOCKED.
     */
    public IResourceToken lockResource() throws ETokenException {
  	    if( this.locTocken != null)  throw new ETokenException( ETokenException.ETokenExceptionType.RESOURCE_LOCKED);
  	    this.locTocken= new IResourceToken() {
   		public void releaseToken()   throws ETokenException {
  			// Compares by identity. Releasing the same token a second time fails with WRONG_TOKEN,
  			// because the field is then null.
  			if( AResourceServerSide.this.locTocken != this)    { throw new ETokenException( ETokenException.ETokenExceptionType.WRONG_TOKEN); }
  			AResourceServerSide.this.locTocken= null;
  		}  		  
  	    };
  	    return locTocken;
    }
    

    protected void addRemoteTask( final IRemoteTask  remoteTask)       {  this.lista.add( remoteTask); }    
  

    /**
     * Throws NOTHING_TO_DO on an empty queue instead of returning null. Tasks leave in the order
     * in which addRemoteTask added them.
     */
    protected IRemoteTask getRemoteTask() throws ERemoteTaskException       {  if( this.lista.size() == 0) throw new ERemoteTaskException( ERemoteTaskException.RemoteTaskExceptionType.NOTHING_TO_DO);
    																		   return this.lista.remove( 0);
     }
  

    /**
     * If releaseToken throws, onReleaseResource is not called and the lock stays as it was.
     */
    public void releaseResource(final IResourceToken token) throws ETokenException {
  	    token.releaseToken();
  	    this.onReleaseResource();  		
    }
     
  
    /**
     * Tokens are compared by identity. An unlocked resource gives NONE_TOKEN, and a task holding
     * any other token gives WRONG_TOKEN.
     */
    protected void compareResourceToken( final IRemoteTask task) throws ETokenException {
	    if( this.locTocken == null)  throw new ETokenException( ETokenException.ETokenExceptionType.NONE_TOKEN);
	    if( this.locTocken != task.getToken())		  { throw new ETokenException( ETokenException.ETokenExceptionType.WRONG_TOKEN); }
    }     
    
    public void initialize( final String clientDesc) throws Exception { this.locClientDesc= clientDesc; }

    public void close()                 {}

    public void closeStatic()           {}

    /** Domyślnie zwraca ten sam obiekt */
    public IResourceServerSide duplicate()  { return this; }

    public void initStatic() throws Exception {}

    protected abstract void onReleaseResource();
    
    public void test() throws Exception {}
}
