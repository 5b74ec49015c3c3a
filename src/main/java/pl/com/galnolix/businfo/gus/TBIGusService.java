package pl.com.galnolix.businfo.gus;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.businfo.IBIService;
import pl.com.galnolix.businfo.IBITransaction;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

// -----------------------------------------------------------------------------
/** Serwis dostępu do danych w serwisie GUS
 * 
 * Klucz użytkownika czytany jest z parametru GUS_Token; gdy jest pusty,
 * używany jest klucz domyślny dla wskazanego zestawu.
 */
public class TBIGusService implements IBIService
{
    final ISIngleSectionConfigParams cfgParams;
    final IEventJournal log;
    final TBIGusCommClient commClient;

    // -------------------------------------------------------------------------
    /** Konstruktor typowy.
     * @param cfgParams Zasób parametrów konfiguracyjnych serwisu GUS
     * @param eventLog Lokalny dziennik zdarzeń 
     * @param handlerCreator Parser protokołu komunikacyjnego
     * @param tokenSet Zestaw domyślnych kluczy użytkownika
     *
     * @throws EBIException W przypadku błędu w trakcie inicjalizacji
     */
    public TBIGusService(
            ISIngleSectionConfigParams cfgParams,
            IEventJournal eventLog,
            IXMLHandlerCreator handlerCreator,
            ETokenSet tokenSet
            )
            throws EBIException
    {
        this.cfgParams = cfgParams;
        this.log = EventJournalFactory.createTypeDependentEventJournal("BIG", eventLog);

        // A non-empty GUS_Token setting always takes precedence over the built-in keys.
        String cfgUserKey = this.cfgParams.readParamAsStringWithDefault("GUS_Token", "");
        if (cfgUserKey.isEmpty()) {
            switch (tokenSet) {
                case Galnolix:
                    cfgUserKey = "YOUR_GUS_USER_KEY_1";
                    break;

                case Novitus:
                    cfgUserKey = "YOUR_GUS_USER_KEY_2";
                    break;

                // Other token sets leave the key empty, and Zaloguj is then sent with an empty
                // key.
                default:
                    break;
            }
        }

        // A second journal of the same "BIG" type, used only by the communication client.
        final IEventJournal eventJournal = EventJournalFactory.createTypeDependentEventJournal("BIG", eventLog);
        
        // Timeouts are in milliseconds: 5 s to connect and 15 s to read. Login, password and app
        // key are empty because access goes through the user key.
        this.commClient = new TBIGusCommClient(
                5000,  // connectTimeout w ms
                15000, // readTimeout w ms
                "",
                "",
                "",
                eventJournal,
                cfgUserKey,
                handlerCreator);
    }

    @Override
    public IBITransaction createTransaction() {
        return new TBIGusTransaction(this);
    }

    /**
     * Nothing to release here; each readData opens and closes its own session.
     */
    @Override
    public void dispose() {
    }

    @Override
    public String getName() {
        return "TBIGusService";
    }

    @Override
    public String getDescription() {
        return "GUS";
    }
}
// -----------------------------------------------------------------------------
