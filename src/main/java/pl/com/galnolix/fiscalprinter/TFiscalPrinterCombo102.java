package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Drukarki Posnet Combo z protokołem w wersji 1.02 (podstawa sterownika Combo HD). Rozkazy,
 * pakiety i paragon są te same co w wersji 1.01; drukarki pochodne zmieniają tylko wydruki.
 */
class TFiscalPrinterCombo102 extends TFiscalPrinterCombo101 {

  protected TFiscalPrinterCombo102(ISIngleSectionConfigParams cfgAddons,
          ISIngleSectionConfigParams cfgCommon, IEventJournal eventJournal,
          ISerialPort serialPort) {
    super(cfgAddons, cfgCommon, eventJournal, serialPort);
  }
}
