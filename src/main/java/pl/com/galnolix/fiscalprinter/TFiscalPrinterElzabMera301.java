package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Drukarki Elzab Mera (podstawa sterowników Mera 302 i Mera EFV 2.01). Mówią protokołem Elzab
 * jak Omega: rozkazy ESC, statusy, stawki VAT, transakcja paragonu (TTransaction) i jej operacje
 * są wspólne; drukarki pochodne zmieniają pozycje paragonu i wydruki.
 */
class TFiscalPrinterElzabMera301 extends TFiscalPrinterOmega14 {

  protected TFiscalPrinterElzabMera301(ISIngleSectionConfigParams cfgAddons,
          ISIngleSectionConfigParams cfgCommon, IEventJournal eventJournal,
          ISerialPort serialPort) {
    super(cfgAddons, cfgCommon, eventJournal, serialPort);
  }
}
