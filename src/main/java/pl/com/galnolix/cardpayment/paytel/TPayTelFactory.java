package pl.com.galnolix.cardpayment.paytel;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Fabryka obiektów w pakiecie "pl.com.galnolix.cardpayment.paytel". Wszystkie klasy w
 * pakiecie, poza klasą wystawianą jako publiczna i klasami wyjątków jako
 * pakietowe.
 * 
 */
public class TPayTelFactory {
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // C A R D   P A Y M E N T   S E R V I C E
    //
    ////////////////////////////////////////////////////////////////////////////
    
    public static ICardPaymentService createServicePayTel(
              ISerialPort serialPort
            , ISIngleSectionConfigParams configParams
            , IEventJournal eventJournal
    ){
        // TPayTelService is package-private, so this is how code outside the package obtains it;
        // each call reads the configuration once, in the constructor.
        return new TPayTelService(
                serialPort
              , configParams
              , eventJournal
        );
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // C O N F I G U R A T I O N
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    public static IConfigurableDevice createConfigurable(IConfigParamController configParamController){
        // The configurable device class is package-private too, so its parameter definitions are
        // reachable only through this method.
        return new TPayTelConfigurableDevice(configParamController);
    }
}
