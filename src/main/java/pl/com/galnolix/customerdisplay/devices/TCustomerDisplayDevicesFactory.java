/*
 * Chooses a display driver from a configured device name and builds it with the given
 * configuration section and serial port. Callers get an ICustomerDisplay, while the concrete
 * driver classes shown are package-private. createSpoof builds the replacement display directly,
 * without matching a name.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

public class TCustomerDisplayDevicesFactory {

    /**
     * **************************************************************************
     *
     * Metoda inicjalizująca obszar kontekstu urządzenia
     *
     * W zależności od rodzaju urządzenia wybierana jest i tworzona obsługa
     * klienta urządzenia
     *
     * @param configDeviceName
     * @param configParams
     * @param cashDrawerConfigParams
     * @param eventJournal
     * @param serialPort
     * @return z danymi wyjściowymi zwraca utworzonego klienta urządzenia
     *
     * @throws ECustomerDisplayException
     *************************************************************************
     */
    static public ICustomerDisplay createCustomerDisplay(String configDeviceName, ISIngleSectionConfigParams configParams, ISIngleSectionConfigParams cashDrawerConfigParams, IEventJournal eventJournal, ISerialPort serialPort)
            throws ECustomerDisplayException {
        // Only this first name is matched ignoring case; every later branch uses equals and must
        // match exactly. A null name throws NullPointerException here before any branch is tried.
        if (configDeviceName.compareToIgnoreCase("IBMSurePOS500") == 0) {
            return new TCustomerDisplayIBMSurePOS500(configParams, serialPort);
        } else if (configDeviceName.equals("IBMSurePOSAPA")) {
            return new TCustomerDisplayIBMSurePOSAPA(configParams, serialPort);
        } else if (configDeviceName.equals("")) {
            return new TCustomerDisplayED2500(configParams, serialPort);
        } else if (configDeviceName.equals("")) {
            return new TCustomerDisplayPosnetELO(configParams, serialPort);
        } else if (configDeviceName.equals("TECLiust51")) {
            return new TCustomerDisplayTECLiust51(configParams, serialPort);
        } else if (configDeviceName.equals("")) {
            return new TCustomerDisplayE2002VPD(configParams, serialPort);
        } else if (configDeviceName.equals("Beetle4x20")) {
            return new TCustomerDisplayBeetle4x20(configParams, serialPort);
        } else if (configDeviceName.equals("Xelis7303")) {
            return new TCustomerDisplayXelisP07303(configParams, serialPort);
        } else if (configDeviceName.equals("Spoof")) {
            // The replacement display is built from the configuration alone and receives no serial
            // port.
            return new TCustomerDisplaySpoof(configParams);
        }
        // Any name that matches no branch ends in ECustomerDisplayException, whose message
        // includes the name, so an unrecognized device fails at creation rather than at first use.
        throw new ECustomerDisplayException("" + configDeviceName);
    }

    /**
     * **************************************************************************
     * Metoda tworząca wyświetlacz zastępczy (Spoof)
     *
     * @param configParams
     * @return
     *************************************************************************
     */
    public static ICustomerDisplay createSpoof(ISIngleSectionConfigParams configParams) {
        // Gives the same kind of object as the Spoof branch of createCustomerDisplay, without
        // needing a device name.
        return new TCustomerDisplaySpoof(configParams);
    }

}
