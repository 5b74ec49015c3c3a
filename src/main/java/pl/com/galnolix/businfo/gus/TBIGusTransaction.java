/*
 * Performs lookups through the service's shared comm client. That client holds the session id, so
 * transactions from one service share its login state. readData logs in, strips the NIP down to
 * digits, searches for it, and picks a full report from the returned type and silo. It then
 * fetches that report and always logs out in the finally block. VAT payer status is not supported
 * and returns null.
 */
package pl.com.galnolix.businfo.gus;

import java.util.logging.Level;

import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.businfo.IBIIsActiveTaxPayerVATRecord;
import pl.com.galnolix.businfo.IBIService;
import pl.com.galnolix.businfo.IBITransaction;
import pl.com.galnolix.stela.tools.TTools;

// -----------------------------------------------------------------------------
/** Transakcja komunikacji z systemem GUS
 */
class TBIGusTransaction implements IBITransaction
{
    private final TBIGusService service;

    // -------------------------------------------------------------------------
    TBIGusTransaction(TBIGusService service) {
        this.service = service;
    }

    @Override
    public IBIService getService() {
        // Returns the service this transaction was created with.
        return this.service;
    }

    @Override
    public IBIIsActiveTaxPayerVATRecord isActiveVatPayer(String nip)
    {
        // Nieobsługiwane przez serwis GUS
        return null;
    }

    /**
     * Returns null when the NIP is not found, when the entity type or silo has no matching report,
     * or when the report answer is empty.
     */
    @Override
    public IBIDataRecord readData(String nip)
            throws EBIException
    {
        // Login happens before the try, so if login fails, no logout is attempted.
        service.commClient.funZaloguj();
        IBIDataRecord result = null;
        try {

        // Keeps only digits, so "123-456-32-18" becomes "1234563218".
        String nipDigits = TTools.strDelAnyOtherChar(nip, TTools.DIGITS);
        
        TBIGusResultDaneSzukaj resDaneSzukaj = service.commClient.funDaneSzukajPoNip(nipDigits);

        if (resDaneSzukaj != null) {
            IBIDataRecord nameRecord;
            TBIGusCommClient.EGusReport report;

            // Natural persons need two fetches. The person report provides the NIP and names, and
            // its record is passed into the activity report fetch below.
            if (resDaneSzukaj.resTyp.equals("F")) {
                nameRecord = service.commClient.funDanePobierzPelnyRaport(resDaneSzukaj.resRegon,
                        TBIGusCommClient.EGusReport.PublDaneRaportFizycznaOsoba, null);

                // Silo numbers 1 to 4 map to the four activity reports. Any other value leaves
                // report null, and the result stays null.
                switch (resDaneSzukaj.resSilosId) {
                    case 1:
                        report = TBIGusCommClient.EGusReport.PublDaneRaportDzialalnoscFizycznejCeidg;
                        break;

                    case 2:
                        report = TBIGusCommClient.EGusReport.PublDaneRaportDzialalnoscFizycznejRolnicza;
                        break;

                    case 3:
                        report = TBIGusCommClient.EGusReport.PublDaneRaportDzialalnoscFizycznejPozostala;
                        break;

                    case 4:
                        report = TBIGusCommClient.EGusReport.PublDaneRaportDzialalnoscFizycznejWKrupgn;
                        break;

                    default:
                        report = null;
                }

            } else if (resDaneSzukaj.resTyp.equals("P")) {
                // Legal persons need only one report, and that report carries the names itself.
                nameRecord = null;
                report = TBIGusCommClient.EGusReport.PublDaneRaportPrawna;

            } else {
                // Any type other than "F" or "P" yields no report and a null result.
                nameRecord = null;
                report = null;
            }

            if (report != null) {
                result = service.commClient.funDanePobierzPelnyRaport(resDaneSzukaj.resRegon, report, nameRecord);
            }
        }

        } finally {
            // Runs even if any call above throws, so the session is always closed.
            service.commClient.funWyloguj();
        }

        // Only a found record is logged. Logging happens after logout.
        if (result != null) {
            service.log.logEvent(Level.FINEST, result.toString());
        }

        return result;
    }
}
// -----------------------------------------------------------------------------
