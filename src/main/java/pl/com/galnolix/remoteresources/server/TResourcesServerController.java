/*
 * Owns one resource server: the constructor builds a TRunServer, which opens the listening socket
 * and registers its closing callback here, then runs that server's monitoring loop on a separate
 * thread. close() runs each registered callback through serverEnds, waits for that thread to
 * finish and then empties the resource registry. The registry holds server-side resources that
 * findResource looks up by name and type, ignoring case, and that the test, init and close static
 * methods walk in insertion order.
 */
package pl.com.galnolix.remoteresources.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;

/**
 * Kontroler serwera zasobów zdalnych
 */
class TResourcesServerController implements IResourcesServerController {
	
	/**
	 * Set by serverEnds and read by isServerEnds; nothing here resets it to false.
	 */
	private boolean needClose = false;
	private Thread serverThread = null;
	/**
	 * Closing callbacks; TRunServer adds its closeServer here from its constructor, and serverEnds
	 * runs them once and then clears the list.
	 */
	ArrayList<IResourcesServerController.IActionOnClosing> actionList = new ArrayList<IResourcesServerController.IActionOnClosing>();
	private IEventJournal locEventJournal;
	private int locPort;
	private ArrayList<IResourceServerSide> zasobyList = new ArrayList<IResourceServerSide>();

	/**
	 * By the time TRunServer's constructor returns, the listening socket is bound and its accept
	 * thread is running, so a port in use throws IOException here; serverThread only runs the
	 * monitoring loop.
	 */
	TResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, IUdrIdentifierConverter locUdrIdentifierConverter, boolean locIsCompressed, int locMaxIloscPolaczen, boolean withMemoryReporter, boolean locServerRestart, int locMaxCount, boolean locIsJson) throws IOException{
		this.locEventJournal = locEventJournal;
		this.locPort = locPort;
		TRunServer imp = new TRunServer(this, this.locEventJournal, this.locPort, appversion, locUdrIdentifierConverter, locIsCompressed, locMaxIloscPolaczen, locServerRestart, locMaxCount, locIsJson);
		if (withMemoryReporter)
			imp.initializeMemoryReporter();
		serverThread = new Thread(imp, "Wątek serwera zasobów");
		serverThread.start();
	}
	
	TResourcesServerController(  IEventJournal locEventJournal
								,String locKeystorePath
								,String locKeystorePassword
								,String locTruststorePath
								,String locTruststorePassword
								,String locEndCertName
								,int locPort
								,IAppVersion appversion
								,IUdrIdentifierConverter locUdrIdentifierConverter
								,int locMaxIloscPolaczen
								,boolean locServerRestart
								,int locMaxCount
								,boolean locIsJson
							) throws Exception {
		this.locEventJournal = locEventJournal;
		this.locPort = locPort;
		TRunServer imp = new TRunServer(  locKeystorePath
										 ,locKeystorePassword
										 ,locTruststorePath
										 ,locTruststorePassword
										 ,locEndCertName
										 ,this
										 ,this.locPort
										 ,appversion
										 ,locUdrIdentifierConverter
										 ,locMaxIloscPolaczen
										 ,locServerRestart
										 ,locMaxCount
										 ,locIsJson);
		serverThread = new Thread(imp, "Wątek serwera zasobów");
		// On this path the memory reporter is always created, unlike the plain constructor where
		// it depends on withMemoryReporter.
		imp.initializeMemoryReporter();
		serverThread.start();
	}

	@Override
	public void close(){
		// serverEnds must come first: it closes the sockets and connections and marks TRunServer
		// as closing, which lets its loop exit; otherwise join would wait forever. That loop
		// checks about every 5 s, so join can take that long.
		serverEnds();
		// ubijam właściwy wątek resource'ów
		try{
			serverThread.join();
		}catch(InterruptedException ex){
			locEventJournal.logEvent(Level.SEVERE, "[TResourcesServerController:close] Błąd podczas zamykania wątku serwera",ex);
		}
		// Cleared only after the server thread has ended.
		getResourcesServerSideList().clear();
	}
	
	synchronized void serverEnds(){
		for(int x=0;x<actionList.size();x++)
			actionList.get(x).close();
		actionList.clear();
		needClose=true;
	}
	
	synchronized boolean isServerEnds(){
		return needClose;
	}
	
	public IEventJournal getLog(){
		return locEventJournal;
	}
	
	public synchronized void addActionOnClosing(IResourcesServerController.IActionOnClosing act){
		actionList.add(act);
	}
	
	@Override
	public IResourceServerSide findResource(String resourceName, String sourceType)throws EResourceServerSideException{
		for(int x=0;x<getResourcesServerSideList().size();x++){
			IResourceServerSide zas = getResourcesServerSideList().get(x);
			// Both name and type must match, ignoring case: a resource registered as "Orders" of
			// type "SQL" is found by ("orders", "sql"). The first match wins, and the caller gets
			// its duplicate, not the registered instance.
			if (zas.getResourceName().equalsIgnoreCase(resourceName) && zas.getResourceType().equalsIgnoreCase(sourceType))
				return zas.duplicate();
		}
		// Reached only when no registered resource matched both values.
		throw new EResourceServerSideException(EResourceServerSideException.ResourceServerSideExceptionType.RESOURCE_NOT_FIND,resourceName,sourceType);
	}

	private synchronized ArrayList<IResourceServerSide> getResourcesServerSideList(){
		return zasobyList;
	}
	
	@Override
	public void addResourceServerSide(IResourceServerSide res){
		getResourcesServerSideList().add(res);
	}
	
	@Override
	public void removeResourceServerSide(IResourceServerSide res) throws EResourceServerSideException{
		
		getResourcesServerSideList().remove(res);
	}
	
	@Override
	public void testResources() throws Exception{
		// The first resource that throws stops the loop and the exception reaches the caller;
		// later resources are not tested.
		for (IResourceServerSide zas : zasobyList){
			zas.test();
		}
	}
	
	@Override
	public void initStaticResources() throws Exception{
		for (IResourceServerSide zas : zasobyList){
			// As in testResources, a failure leaves the remaining resources uninitialized.
			zas.initStatic();
		}
	}
	
	@Override
	public void closeStaticResources(){
		for (IResourceServerSide zas : zasobyList){
			zas.closeStatic();
		}
	}
	
}

//koniec TResourcesServerController
