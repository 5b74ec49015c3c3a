/*
 * Static entry points that build a TResourcesServerController, which at once binds the port and
 * starts the server threads. The overloads differ only in defaults: those without a converter pass
 * null and disable the memory reporter, those with a converter but no explicit flag enable it, and
 * those without locMaxCount pass 0. The SSL variant takes keystore and truststore settings, always
 * enables the reporter and never compresses.
 */
package pl.com.galnolix.remoteresources.server;

import java.io.IOException;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;

public class TResourcesServerFactory {
	
	
	/**
	 * Plain TCP server with no identifier converter and no memory reporter; a port already in use
	 * surfaces as IOException.
	 */
	public static IResourcesServerController createResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, boolean locIsCompressed, int locMaxIloscPolaczen, boolean locServerRestart, int locMaxCount, boolean locIsJson)
		throws IOException{
			return new TResourcesServerController(locEventJournal,locPort,appversion,null,locIsCompressed,locMaxIloscPolaczen,false,locServerRestart,locMaxCount,locIsJson);
	}

	public static IResourcesServerController createResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, boolean locIsCompressed, int locMaxIloscPolaczen, boolean locServerRestart, boolean locIsJson)
		throws IOException{
			// Delegates with locMaxCount set to 0.
			return createResourcesServerController(locEventJournal, locPort, appversion,  locIsCompressed, locMaxIloscPolaczen,locServerRestart, 0,  locIsJson);
	}
	
	public static IResourcesServerController createResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, IUdrIdentifierConverter locUdrIdentifierConverter, boolean locIsCompressed, int locMaxIloscPolaczen, boolean locServerRestart, int locMaxCount, boolean locIsJson)
		throws IOException{
			// Unlike the converter-less variant, this turns the memory reporter on.
			return new TResourcesServerController(locEventJournal,locPort,appversion,locUdrIdentifierConverter,locIsCompressed,locMaxIloscPolaczen,true,locServerRestart,locMaxCount,locIsJson);
	}
	
	public static IResourcesServerController createResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, IUdrIdentifierConverter locUdrIdentifierConverter, boolean locIsCompressed, int locMaxIloscPolaczen, boolean locServerRestart, boolean locIsJson)
		throws IOException{
			// Same as the overload above with locMaxCount 0, so the reporter is also on.
			return createResourcesServerController(locEventJournal, locPort, appversion,  locUdrIdentifierConverter, locIsCompressed, locMaxIloscPolaczen, locServerRestart, 0,locIsJson);
	}
	
	/**
	 * The only overload where the caller chooses whether the memory reporter runs.
	 */
	public static IResourcesServerController createResourcesServerController(IEventJournal locEventJournal, int locPort, IAppVersion appversion, IUdrIdentifierConverter locUdrIdentifierConverter, boolean locIsCompressed, int locMaxIloscPolaczen, boolean withMemoryReporter, boolean locServerRestart, int locMaxCount, boolean locIsJson)
			throws IOException{
				return new TResourcesServerController(locEventJournal,locPort,appversion,locUdrIdentifierConverter,locIsCompressed,locMaxIloscPolaczen,withMemoryReporter,locServerRestart,locMaxCount,locIsJson);
		}
	
	/**
	 * Certificate stores are read and the TLS port is opened during this call, so a wrong path or
	 * password throws here; clients must present a certificate accepted by the truststore.
	 */
	public static IResourcesServerController createResourcesSSLServerController(  IEventJournal locEventJournal
																				 ,int locPort
																				 ,IAppVersion appversion
																				 ,String locKeystorePath
																				 ,String locKeystorePassword
																				 ,String locTruststorePath
																				 ,String locTruststorePassword
																				 ,String locEndCertName
																				 ,IUdrIdentifierConverter locUdrIdentifierConverter
																				 ,int locMaxIloscPolaczen
																				 ,boolean locServerRestart
																				 ,int locMaxCount
																				 ,boolean locIsJson
																			 ) throws Exception {
		return new TResourcesServerController(  locEventJournal
											  ,locKeystorePath
											  ,locKeystorePassword
											  ,locTruststorePath
											  ,locTruststorePassword
											  ,locEndCertName
											  ,locPort
										  	  ,appversion
											  ,locUdrIdentifierConverter
											  ,locMaxIloscPolaczen
											  ,locServerRestart
											  ,locMaxCount
										  	  ,locIsJson
											  );
	}

}

//koniec TResourcesServerFactory
