/*
 * Holds three package-private Runnable tasks that share one flow. Each puts a parameter UdrStruct
 * under "Params" in a command UDR from TStoreChainCommWorker.createUdr, sends it through an
 * IRemoteResource, and leaves the outcome in package-visible fields: a result struct or iterator,
 * plus retErr. Nothing is thrown out of run, so the caller sets the optional listener beforehand
 * and inspects the fields after run returns. A listener sees 50 percent before sending, 100 only
 * on success, and release in every case.
 */
package pl.com.galnolix.android.retail.storechainclient;

import java.io.InvalidObjectException;
import java.util.logging.Level;

import pl.com.galnolix.android.retail.storechainworker.EStoreServerConfigException;
import pl.com.galnolix.android.retail.storechainworker.EStoreServerDsException;
import pl.com.galnolix.android.retail.storechainworker.TStoreChainCommWorker;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.remoteresources.client.EClientException;
import pl.com.galnolix.remoteresources.client.IRemoteResource;
import pl.com.galnolix.remoteresources.transmtypes.IReceiveData;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

class TStoreChainClientLib {
	
	/**
	 * A null journal skips logging, so the tasks may be built without one.
	 */
	private static void logevent(IEventJournal _locLog, Level _level, String _message, Exception _e) {
		 if( _locLog != null )
			 _locLog.logEvent(_level, _message, _e);
	}

	/**
	 * Sends a command and keeps the "Return" struct of a successful reply in the received field.
	 */
	static class RunDbxSendAndReceiveStruct implements Runnable {
	    
	    private IRemoteResource locRemRes = null; 
	    private IEventJournal locLog = null;
	    private TStoreChainCommWorker.SCSCommandType locCmdType;
	    private UdrStruct toSend = null;
	    
	    /**
	     * These are written by run and read by the caller afterwards. listener is the only one the
	     * caller sets before running.
	     */
	    UdrStruct received = null;
	    EStoreServerDsException retErr = null;
	    BlockingProgressListener listener = null;
		
		public RunDbxSendAndReceiveStruct(IRemoteResource _locRemRes, IEventJournal _locLog, TStoreChainCommWorker.SCSCommandType _locCmdType, UdrStruct _toSend) {
			super();
			locRemRes = _locRemRes;
			locLog = _locLog;
			toSend = _toSend;
			locCmdType = _locCmdType;
		}

		public void run() {
		    try {
		        TBasicUdrStruct udrToSend = TStoreChainCommWorker.createUdr( locCmdType);
		        // A null parameter struct becomes an empty one, so "Params" is added even when the
		        // caller passes nothing.
		        if (toSend == null) toSend = new TBasicUdrStruct();
		        
		        udrToSend.addStructValue( "Params", toSend );

		        if( listener != null )
		        	listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 50);

		        // This local shadows the received field. The field is only assigned on an OK
		        // result, so it stays null when the reply reports failure.
		        UdrStruct received = this.locRemRes.sendStructAndReceiveStruct( udrToSend );

		        if (!TStoreChainCommWorker.isResultOK( received )) {
		            // On a failed result, neither Return nor the 100 percent update is reached. If
		            // generateException throws EStoreServerDsException, the last handler stores
		            // it.
		            TStoreChainCommWorker.generateException( received );

		        } else {
		        	this.received = received.getFieldStructValue("Return");

		            if( listener != null )
		            	listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 100);
		        }
		    } catch (EStoreServerConfigException e) {
		    	// Configuration, client and UDR errors are logged and wrapped with the same
		    	// message, so callers only ever see EStoreServerDsException in retErr.
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e); 
		        retErr =  new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e );
		    } catch (EClientException e ) {
				logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e); 
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e );
		    } catch ( UdrException e ) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e); 		    
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e );
		    } catch( EStoreServerDsException e) {
		    	// This is already the result type, so it is kept as is and not logged again.
		    	retErr = e; 
		    }
		    finally
		    {
		        // Runs on success and failure alike. For example, with TUiBlockingProgressListener
		        // the dialog is dismissed either way.
		        if( listener != null )
		        	listener.release();
		    }
		}
	}
	
    /**
     * Follows the same flow as the send task but stores the reply's "Return" struct in retStruct,
     * and only reads it when the field exists.
     */
    static class RunDbxReadStruct implements Runnable {
		
    	private IRemoteResource locRemRes = null; 
	    private IEventJournal locLog = null;
	    private TStoreChainCommWorker.SCSCommandType locCmdType;
	    private UdrStruct locParams = null;
	    
	    UdrStruct retStruct = null;
	    EStoreServerDsException retErr = null;
	    BlockingProgressListener listener = null;
	    
	    public RunDbxReadStruct(IRemoteResource _locRemRes, IEventJournal _locLog, TStoreChainCommWorker.SCSCommandType _locCmdType, UdrStruct _locParams) {
			super();
			locRemRes = _locRemRes;
			locLog = _locLog;
			locCmdType = _locCmdType;
			locParams = _locParams;
		}

		@Override
		public void run() { 
		    try {
		        TBasicUdrStruct udrToSend = TStoreChainCommWorker.createUdr(locCmdType);
		        if (locParams == null) locParams = new TBasicUdrStruct();
		            
		        udrToSend.addStructValue( "Params", locParams );
		
		        if( listener != null )
		            listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 50);
		
		        UdrStruct received = this.locRemRes.sendStructAndReceiveStruct( udrToSend );
		        
		        if (!TStoreChainCommWorker.isResultOK( received )) {
		            TStoreChainCommWorker.generateException( received );

		        } else {
		        	// An OK reply without "Return" leaves both retStruct and retErr null, and
		        	// callers must tell that apart from an error.
		        	if( received.hasField("Return"))
		        		this.retStruct = received.getFieldStructValue("Return");
		            
		            if( listener != null ) {
		                listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 100);
		            }
		        }
		         
		    } catch (EStoreServerConfigException e) { 
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    } catch (EClientException e ) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    }  catch ( UdrException e ) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    } catch( EStoreServerDsException e) {
		    	retErr = e; 
		    }
		    finally
		    {
		        if( listener != null )
		        	listener.release();
		    }
		}
	}
	
    /**
     * Uses sendStructAndReceiveData, whose reply is either row data readable as an iterator or a
     * single UdrStruct.
     */
    static class RunDbxReadIterator implements Runnable {

    	private IRemoteResource locRemRes = null; 
	    private IEventJournal locLog = null;
	    private TStoreChainCommWorker.SCSCommandType locCmdType;
	    private UdrStruct locParams = null;

	    UdrClosableIterator retIter = null;
	    EStoreServerDsException retErr = null;
	    BlockingProgressListener listener = null;
	    
		public RunDbxReadIterator(IRemoteResource _locRemRes, IEventJournal _locLog, TStoreChainCommWorker.SCSCommandType _locCmdType, UdrStruct _locParams) {
			super();
			locRemRes = _locRemRes;
			locLog = _locLog;
			locCmdType = _locCmdType;
			locParams = _locParams;
		}

		public void run() {
		    try {
		        TBasicUdrStruct udrToSend = TStoreChainCommWorker.createUdr(locCmdType);
		        if (locParams == null) locParams = new TBasicUdrStruct();
		            
		        udrToSend.addStructValue( "Params", locParams );
		
		        if( listener != null ) {
		            listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 50);
		        }
		
		        IReceiveData _recievedData = this.locRemRes.sendStructAndReceiveData( udrToSend  );

		        // Any reply that is not a UdrStruct is taken as the row stream.
		        if (_recievedData.getDataType() != IReceiveData.ReceiveDataType.UdrStruct)
		        {
		            this.retIter = _recievedData.getReceiveDataAsIterator();

		            if( listener != null ) {
		                listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 100);
		            }
		        } else {
		          
		            // A struct reply never sets retIter. If its result is OK, both retIter and
		            // retErr stay null, so callers must handle a missing iterator without an
		            // error.
		            UdrStruct received = _recievedData.getReceiveDataAsStruct();
		            if (!TStoreChainCommWorker.isResultOK( received )) {
		                TStoreChainCommWorker.generateException( received );
		            } 
		        }
		    } catch (EStoreServerConfigException e) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    } catch (EClientException e ) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    } catch ( InvalidObjectException e ) {
		    	logevent(locLog, Level.SEVERE, "Błąd przy pobieraniu informacji z serwera", e);        
		    	retErr = new EStoreServerDsException( "Błąd przy pobieraniu informacji z serwera", e);
		    } catch( EStoreServerDsException e) {
		    	retErr = e; 
		    } finally {
		        if( listener != null )
		        	listener.release();
		    }
		}
		
	}
    
}
