package pl.com.galnolix.posdisplay;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * fabryka do tworzenia wyświetlaczy klienta
 */
public class TFactoryPosDisplay {

    /**
     * @param interfaceType "Novitus" lub inny, dla "Novitus" - wywołanie może rzucić wyjątkiem ECustomerDisplayException
     * @param log dziennik zdarzeń
     * @param spPort port do wyswietlacza
     * @param wyswietlaczPL jednosekcyjna konfiguracja
     */
    public static IPosDisplay createPosDisplay(
            final String interfaceType,
            final IEventJournal log,
            final ISerialPort spPort,
            final ISIngleSectionConfigParams wyswietlaczPL
    ) throws ECustomerDisplayException {

        // All display logging goes to a journal tagged "DSP".
        IEventJournal displayJounal = EventJournalFactory.createTypeDependentEventJournal("DSP", log);

        // Only the exact, case-sensitive "Novitus" selects real hardware. Any other value gives a
        // no-op display. A null interfaceType throws NullPointerException.
        if (interfaceType.equals("Novitus")) {
            IPosDisplay result = new TPosDisplayNovitusWWPS(displayJounal, spPort, wyswietlaczPL);
            // The device is wrapped so calls run on a background Looper thread. Calls made before
            // that thread creates its handler are dropped.
            TPosDisplayThreadWrapper wrapper = new TPosDisplayThreadWrapper(result, displayJounal);
            wrapper.start();
            return wrapper;
        } else {
            return new TPosDisplaySpoof();
        }
    }
}
