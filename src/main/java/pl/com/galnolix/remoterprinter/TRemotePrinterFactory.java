package pl.com.galnolix.remoterprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterConfigException;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.fiscalprinter.ICriticalSection;
import pl.com.galnolix.fiscalprinter.IFPRemoteConnection;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.fiscalprinter.TFiscalPrinterFactory;
import pl.com.galnolix.remoteresources.client.IRemoteResource;
import pl.com.galnolix.remoteresources.server.IResourceServerSide;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Static factory linking fiscal printers to the remote-resource layer. Every server-side resource
 * created here is tagged with FP_RESOURCE_TYPE.
 */
public class TRemotePrinterFactory {
    public static final String FP_RESOURCE_TYPE = "FiscalPrinter"; //$NON-NLS-1$
    
    /**
     * Tworzy zasób serwerowej drukarki fiskalnej.
     * @param ResourceName - nazwa zasobu serwerowej drukarki fiskalnej
     * @param FiscalPrinter - obiekt drukarki fiskalnej używany po stronie serwerowej
     * @return TFiscalPrinterResourceServerSide
     */
    public static IResourceServerSide createFiscalPrinterResourceServerSide(String ResourceName, IFiscalPrinter FiscalPrinter)
    {
        return new TFiscalPrinterResourceServerSide(ResourceName, FP_RESOURCE_TYPE, FiscalPrinter);
    }

    /**
     * Tworzy obiekt drukarki fiskalnej do pracy po stronie serwerowej.
     * @param AppName - nazwa aplikacji
     * @param FPConfig - konfiguracja
     * @param ALogicalDevice - interfejs połączenia z drukarką
     * @param AFPRemoteConnection - interfejs zdalnego połączenia
     * @param ACriticalSection - sekcja krytyczna
     * @return IFiscalPrinter lub null, gdy nie udało się utworzyć drukarki
     * @throws EFiscalPrinterConfigException
     */
    public static IFiscalPrinter createServerPrinter(String AppName, ISIngleSectionConfigParams FPConfig, ISerialPort ALogicalDevice, IFPRemoteConnection AFPRemoteConnection, ICriticalSection ACriticalSection) throws EFiscalPrinterConfigException {
		// Only EFiscalPrinterException is caught, and it becomes a null return.
		// EFiscalPrinterConfigException is not caught and reaches the caller. Callers must
		// therefore handle both a null result and the thrown config error.
		try {
			// The same FPConfig object fills both configuration parameters of createPrinter.
			return TFiscalPrinterFactory.createPrinter(AppName, FPConfig, FPConfig, null, ALogicalDevice, false, AFPRemoteConnection, false, ACriticalSection);
		} catch (EFiscalPrinterException e) {
		}
        return null;
    }

    /**
     * Tworzy obiekt połączenia: serwer <- klient.
     * @param ClientResource - zasób klienta
     * @return IFPRemoteConnection
     */
    public static IFPRemoteConnection createFPRemoteConnection(IRemoteResource ClientResource)
    {
        // Wraps the client resource as the server-to-client connection passed to
        // createServerPrinter.
        return new TFPRemoteConnection(ClientResource);
    }
}
