/*
 * Loyalty account view for the default loyalty service, built from a customer card, a name, an
 * optional photo base URL, a data provider, optional sale-limit info and an event journal. Points
 * and transaction history are read from the data provider by customer code, and getters return
 * empty values when there is no card. A customer photo is found by scanning the base URL's path as
 * a local directory for a file whose name carries the customer code. That file is loaded by
 * RunReadImage, either on a daemon thread while the caller blocks on a progress listener or inline
 * when there is no listener. When nothing loads, a bundled placeholder image is returned.
 */
package pl.com.galnolix.retail.loyalty.def;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.androshared.TAndroSharedTools;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.EBlockingOperationAborted;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.loyalty.ALoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * A null card is allowed: the card-code, points and history getters return empty values instead of
 * failing.
 */
class TDefaultLoyaltyAccountInfo extends ALoyaltyAccountInfo implements ILoyaltyAccountInfo {
    
    private ICustomerCard locCard;
    private String locName;
    private String locImgBaseUrl;
    private IDefaultLoyaltyServiceDataProvider locDataProv;
    private IStoreChainSaleLimitInfo locLimitInfo;
    private IEventJournal locLog;

    public TDefaultLoyaltyAccountInfo( ICustomerCard locCard, String locName, String locImgBaseUrl, IDefaultLoyaltyServiceDataProvider locDataProv, IStoreChainSaleLimitInfo locLimitInfo, IEventJournal locLog ) {
        this.locCard = locCard;
        this.locName = locName;
        this.locImgBaseUrl = locImgBaseUrl;
        this.locDataProv = locDataProv;
        this.locLimitInfo = locLimitInfo;
        this.locLog = locLog;
    }

    @Override
    public String getCustomerCardCode( ) {
        if ( locCard == null )
            return "";
        return locCard.getCardCode( );
    }

    @Override
    public String getCustomerName( ) {
        return locName;
    }

    @Override
    public INumber getPoints( ) {
        if ( locCard == null )
            return TNumbersFactory.ZERO;
        // Points are looked up by the customer code, not by the card code returned from
        // getCustomerCardCode.
        return locDataProv.readPointsByCard( locCard.getCustomerCode( ) );
    }

    @Override
    public UdrClosableIterator readLoyaltyHistory( ) throws ELoyaltyException {
        // An empty iterator lets callers iterate and close the result the same way whether or not
        // a card exists.
        if ( locCard == null )
            return UdrFactory.udrStructTab2ClosableIterator( new UdrStruct[ 0 ] );
        try {
            return locDataProv.readLoyaltyTransactionsHistory( locCard.getCustomerCode( ) );
        }
        catch ( Exception e ) {
            // Any provider failure, including runtime exceptions, is rethrown as ELoyaltyException
            // with the original cause kept.
            throw new ELoyaltyException( e.getMessage( ), e );
        }
    }

    @Override
    public JavaAwt_Image getCustomerPhoto( BlockingProgressListener listener ) throws ELoyaltyException {
        // isCustomerPhoto checks only the base URL, so it can report true while this still throws
        // because the card is null.
        if ( locImgBaseUrl == null || locCard == null )
            throw new ELoyaltyException( );
        return readImage( locCard.getCustomerCode( ), listener );
    }

    @Override
    public boolean isCustomerPhoto( ) {
        return locImgBaseUrl != null;
    }

    @Override
    public IStoreChainSaleLimitInfo getSaleLimitInfo( ) {
        return locLimitInfo;
    }

    @Override
    public boolean isSaleLimitInfo( ) {
        return locLimitInfo != null;
    }
    
    /**
     * Builds the photo URL from the base URL plus a matching file name, loads it, and returns the
     * placeholder image when no image results.
     */
    private JavaAwt_Image readImage( final String code, BlockingProgressListener listener ) throws ELoyaltyException {
        RunReadImage run = null;
        if ( locImgBaseUrl != null ) {
            String locUrl = "";
            try {
                URL url = new URL( locImgBaseUrl );
                // The URL's path is used as a local directory; if it is not a listable directory,
                // dir.list returns null and locUrl stays empty, so the base URL itself is
                // requested.
                String path = url.getPath( );
                File dir = new File( path );
                // Photo files are named <prefix>_<customerCode>.<ext>
                FilenameFilter files = new FilenameFilter( ) {
                    @Override
                    public boolean accept( File dir, String name ) {
                        // Example: "photo_123.jpg" gives "photo_123", then ["photo", "123"], which
                        // matches code "123" ignoring case; "a_b_123.jpg" splits into three parts
                        // and is rejected.
                        String[] strings = name.split( "[.]" );
                        if ( strings.length > 0 ) {
                            strings = strings[ 0 ].split( "[_]" );
                            if ( strings.length == 2 && strings[ 1 ].equalsIgnoreCase( code ) )
                                return true;
                        }
                        return false;
                    }
                };
                String[] list = dir.list( files );
                if ( list != null && list.length > 0 )
                    locUrl = list[ 0 ];
            }
            catch ( MalformedURLException e ) {
                e.printStackTrace( );
                throw new ELoyaltyException( e.getMessage( ), e );
            }
            // The file name is appended directly to the base URL; no separator is inserted between
            // them.
            run = new RunReadImage( locImgBaseUrl + locUrl, listener );
            if ( listener != null ) {
                Thread thread = new Thread( run );
                // A daemon thread does not keep the JVM running if the load hangs.
                thread.setDaemon( true );
                thread.start( );
                // block() waits until RunReadImage.run calls release() in its finally clause.
                listener.setOperationProgress( ProgressListener.ProgressValueType.PERCENT, 50 );
                try {
                    listener.block( );
                }
                catch ( EBlockingOperationAborted ex ) {
                    // An aborted wait is only logged; execution continues, and if retImg is still
                    // null the placeholder is returned.
                    locLog.logEvent( Level.SEVERE, ex.getMessage( ), ex );
                }
            }
            else
                run.run( );
        }
        // Any outcome that leaves retImg null, whether a load error, an abort or an empty match,
        // falls back to the placeholder.
        if ( run != null && run.retImg != null )
            return run.retImg;
        else {
            try {
                // The resource path is resolved against TDefaultLoyaltyCustomerSession's class,
                // not this class.
                return TAndroSharedTools.readImage( TDefaultLoyaltyCustomerSession.class, "/pl/com/galnolix/resources/pytajnik.png" );
            }
            catch ( IOException e ) {
                e.printStackTrace( );
                throw new ELoyaltyException( e.getMessage( ), e );
            }
        }
    }
    
    /**
     * Result holder for a single image load; the caller reads retImg after run() returns or after
     * the listener is released.
     */
    class RunReadImage implements Runnable {
        
        ELoyaltyException retErr = null;
        String locUrl = "";
        JavaAwt_Image retImg = null;
        ProgressListener listener = null;
        
        public RunReadImage( String locUrl, ProgressListener listener ) {
            this.locUrl = locUrl;
            this.listener = listener;
        }
        
        @Override
        public void run( ) {
            try {
                retImg = TAndroSharedTools.readImage1( new URL( locUrl ) );
            }
            catch ( final MalformedURLException e ) {
                retErr = new ELoyaltyException( Messages.getInstance( ).getString( "TDefaultLoyaltyCustomerSession.Blad_odczytu_zdjecia_klienta" ), e );
                e.printStackTrace( );
            }
            catch ( IOException e ) {
                retErr = new ELoyaltyException( Messages.getInstance( ).getString( "TDefaultLoyaltyCustomerSession.Blad_odczytu_zdjecia_klienta" ), e );
                e.printStackTrace( );
            }
            finally {
                // Releasing in finally wakes the blocked caller even when the load throws.
                if ( listener != null )
                    listener.release( );
            }
        }
    }

    @Override
    public ILoyaltyServiceType getServiceType( ) {
        return ILoyaltyServiceType.Default;
    }

    @Override
    public String getServiceName( ) {
        return "Domyślny syst. lojaln.";
    }

    @Override
    public boolean isPoints( ) {
        // The default service always reports point support.
        return true;
    }
    
}
