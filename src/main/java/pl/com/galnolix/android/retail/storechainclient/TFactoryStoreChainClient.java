/*
 * Builds TStoreChainClientService instances. The full overload can open two asset streams from the
 * application's AssetManager and hand them to the service constructor. If opening the second asset
 * or building the service fails with IOException, it closes whatever is open. The short overload
 * passes null streams and empty strings, and turns an IOException into a null return.
 */
package pl.com.galnolix.android.retail.storechainclient;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.client.TBaseClientService;

public class TFactoryStoreChainClient {

	/**
	 * Both factory methods are static, so the constructor does nothing beyond Object's.
	 */
	public TFactoryStoreChainClient()  {
		super();
	}

	/**
	 * Both asset names must be non-null. The assets are opened only when both names are non-empty;
	 * otherwise both streams are passed as null. On success this method does not close the
	 * streams; they go to the service.
	 */
	public static IStoreChainClientService createStoreChainClientService( TBaseClientService.ISrvAdress [] _serverAdresses, 
			IEventJournal _eventJournal, String _makeCallAsClientAppCode, int _maxWaitSec, boolean _trimStringFields, 
			IAppVersion _appVersion, String _currClientMachineUUID, boolean _enableBinaryDaraTransferWithServer, String _gastroSetMenuImageName,
			String _clientSchemaFileName, String _gastroSetMenuIconName, String _clientSchemaFileNameSha1 ) throws IOException {

	         InputStream gastroSetMenuImageIs = null;
	         InputStream gastroSetMenuIconIs = null;
				
	         if( !_gastroSetMenuImageName.isEmpty() && !_gastroSetMenuIconName.isEmpty()) {
				 Context context = TApp.getContext();
				 AssetManager mgr = context.getResources().getAssets();

	             gastroSetMenuImageIs = mgr.open(_gastroSetMenuImageName);
	             // The image stream is already open at this point. A failure opening the icon must
	             // close it before rethrowing, or it would leak.
	             try {
	                 gastroSetMenuIconIs = mgr.open(_gastroSetMenuIconName);
	             } catch( IOException ex ) {
	                 closeQuietly( gastroSetMenuImageIs );
	                 throw ex;
	             }
	         }
         
		// If the constructor throws IOException, both streams are closed and the exception is
		// rethrown. closeQuietly skips any stream that is null.
		try {
		return new TStoreChainClientService( _serverAdresses, 
				_eventJournal, 
				_makeCallAsClientAppCode, 
				_maxWaitSec, 
				_trimStringFields, 
				_appVersion, 
				_currClientMachineUUID, 
				_enableBinaryDaraTransferWithServer, 
				 gastroSetMenuImageIs, 
				_clientSchemaFileName, 
				 gastroSetMenuIconIs, 
				 _clientSchemaFileNameSha1 );
		} catch( IOException ex ) {
			closeQuietly( gastroSetMenuImageIs );
			closeQuietly( gastroSetMenuIconIs );
			throw ex;
		}
	}

	/**
	 * Passes null for both streams and "" for both schema strings. Any IOException from the
	 * constructor yields null, so callers must check the result.
	 */
	public static IStoreChainClientService createStoreChainClientService( TBaseClientService.ISrvAdress [] _serverAdresses, 
																			IEventJournal _eventJournal,
																			String _makeCallAsClientAppCode,
																			int _maxWaitSec, boolean _trimStringFields, IAppVersion _appVersion, String _currClientMachineUUID, boolean _enableBinaryDaraTransferWithServer ) {
		
		try {
			return new TStoreChainClientService( _serverAdresses, 
														_eventJournal,
														_makeCallAsClientAppCode,
														_maxWaitSec, _trimStringFields, _appVersion, _currClientMachineUUID, _enableBinaryDaraTransferWithServer,
														null, "", null, "" );
		} catch( IOException ex ) {
			return null;
		}
	}

	/**
	 * Swallows a close failure, so cleanup on an error path never replaces the exception being
	 * rethrown.
	 */
	private static void closeQuietly( InputStream _is ) {
		if( _is != null ) {
			try {
				_is.close();
			} catch( IOException ignored ) {
			}
		}
	}
}
