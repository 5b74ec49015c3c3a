/*
 * Turns a DanePobierzPelnyRaport answer into an IBIDataRecord. The base class parses the XML, and
 * the inner TBIDataRecord then copies report-specific elements into the common record fields. The
 * report type selects the XML prefix: fiz_ for natural persons, praw_ for legal persons. Activity
 * reports for natural persons carry no personal name or NIP, so those values come from a
 * separately fetched person record. A report type with no mapping here raises
 * NoSuchElementException, and the comm client turns that into a null result.
 */
package pl.com.galnolix.businfo.gus;

import java.util.NoSuchElementException;

import pl.com.galnolix.businfo.ABIDataRecord;
import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

// -----------------------------------------------------------------------------
/** Rezultat zapytania GUS DanePobierzPelnyRaport
 */
class TBIGusResultDanePobierzPelnyRaport extends ABIGusResult
{
    /**
     * Person record fetched earlier, or null. It is read only by the four natural-person activity
     * report cases.
     */
    private final IBIDataRecord appendedDataRecord;
    /**
     * Built once in the constructor. It holds the values extracted from the shared XML tree.
     */
    private final TBIDataRecord dataRecord;

    // -------------------------------------------------------------------------
    /**
     * @param response Tekstowa odpowiedź z serwera
     * @param report Nazwa raportu
     * @param appendedDataRecord Wskaznik do rekordu z dodatkowymi danymi. Potrzebne
     * w przypadku raportu o działalności osoby fizycznej.
     * @param handlerCreator Parser odpowiedzi
     * @param eventLog Dziennik zdarzeń
     */
    TBIGusResultDanePobierzPelnyRaport(
            String response,
            TBIGusCommClient.EGusReport report,
            IBIDataRecord appendedDataRecord,
            IXMLHandlerCreator handlerCreator,
            IEventJournal eventLog)
            throws EBIException, NoSuchElementException
    {
        super(response, handlerCreator, eventLog);
        // This must be assigned before the record is built, because the TBIDataRecord constructor
        // reads appendedDataRecord through the outer instance.
        this.appendedDataRecord = appendedDataRecord;
        this.dataRecord = new TBIDataRecord(report);
    }

    /**
     * Returns the single record built in the constructor, so repeated calls return the same
     * object.
     */
    IBIDataRecord getDataRecord() {
        return dataRecord;
    }

    // -------------------------------------------------------------------------
    private class TBIDataRecord extends ABIDataRecord
    {
        private TBIDataRecord(TBIGusCommClient.EGusReport report)
                throws EBIException
        {
            // These assignments must come before the switch. Inside the inner class, xmlRoot and
            // handler resolve to the fields inherited from ABIDataRecord, not to the outer ones,
            // and they would be unset otherwise.
            this.xmlRoot = TBIGusResultDanePobierzPelnyRaport.this.xmlRoot;
            this.handler = TBIGusResultDanePobierzPelnyRaport.this.handler;
            
            try {
                switch(report) {
                    case PublDaneRaportFizycznaOsoba:
                    {
                        // getSubelement throws when "dane" is missing. The generic catch below
                        // turns that into EBIException. The NoThrow getters, by contrast, are used
                        // for optional fields.
                        IXMLElement xmlDane = xmlRoot.getSubelement("dane");
                        nip = xmlDane.getSubelementValueNoThrow("fiz_nip");
                        nameLast = xmlDane.getSubelementValueNoThrow("fiz_nazwisko");
                        // The first and second given names are combined into a single nameFirst
                        // with TTools.strJoinWords. Only NIP and names are set in this case. This
                        // record is used as the name source for an activity report.
                        nameFirst = TTools.strJoinWords(
                                xmlDane.getSubelementValueNoThrow("fiz_imie1"),
                                xmlDane.getSubelementValueNoThrow("fiz_imie2"));
                        break;
                    }

                    // The four activity reports use the same fiz_ element names, so a single
                    // branch reads them all. For example, silo 2 in the transaction selects
                    // Rolnicza and lands here.
                    case PublDaneRaportDzialalnoscFizycznejCeidg:
                    case PublDaneRaportDzialalnoscFizycznejRolnicza:
                    case PublDaneRaportDzialalnoscFizycznejPozostala:
                    case PublDaneRaportDzialalnoscFizycznejWKrupgn:
                    {
                        IXMLElement xmlDane = xmlRoot.getSubelement("dane");
                        // The nine-digit REGON element is read here, while the legal-person branch
                        // reads praw_regon14.
                        regon = xmlDane.getSubelementValueNoThrow("fiz_regon9");

                        // The activity report supplies no NIP or personal names, so they are
                        // copied from the person record. When that record is null, these fields
                        // are left unset by this branch.
                        if (appendedDataRecord != null) {
                            nip = appendedDataRecord.getNip();

                            nameFirst = appendedDataRecord.getNameFirst();
                            nameLast = appendedDataRecord.getNameLast();
                        }

                        nameFirm = xmlDane.getSubelementValueNoThrow("fiz_nazwa");
                        email = xmlDane.getSubelementValueNoThrow("fiz_adresEmail");
                        www = xmlDane.getSubelementValueNoThrow("fiz_adresStronyinternetowej");
                        phoneNo = xmlDane.getSubelementValueNoThrow("fiz_numerTelefonu");
                        faxNo = xmlDane.getSubelementValueNoThrow("fiz_numerFaksu");

                        // Adres siedziby
                        addrWojewodztwo = xmlDane.getSubelementValueNoThrow("fiz_adSiedzWojewodztwo_Nazwa"); // wojewodztwo
                        // Each seat address field (Siedz) is paired with its correspondence
                        // address field (Kor), which is filled into the addrCorr fields.
                        addrCorrWojewodztwo = xmlDane.getSubelementValueNoThrow("fiz_adKorWojewodztwo_Nazwa");
                        addrPowiat = xmlDane.getSubelementValueNoThrow("fiz_adSiedzPowiat_Nazwa"); // powiat
                        addrCorrPowiat = xmlDane.getSubelementValueNoThrow("fiz_adKorPowiat_Nazwa");
                        addrGmina = xmlDane.getSubelementValueNoThrow("fiz_adSiedzGmina_Nazwa"); // gmina
                        addrCorrGmina = xmlDane.getSubelementValueNoThrow("fiz_adKorGmina_Nazwa");
                        addrCity = xmlDane.getSubelementValueNoThrow("fiz_adSiedzMiejscowosc_Nazwa"); // miejscowosc
                        addrCorrCity = xmlDane.getSubelementValueNoThrow("fiz_adKorMiejscowosc_Nazwa");
                        addrPostal = xmlDane.getSubelementValueNoThrow("fiz_adSiedzMiejscowoscPoczty_Nazwa"); // miejscowosc_PNA
                        addrCorrPostal = xmlDane.getSubelementValueNoThrow("fiz_adKorMiejscowoscPoczty_Nazwa");
                        addrPostalCode = xmlDane.getSubelementValueNoThrow("fiz_adSiedzKodPocztowy"); // kod_pocztowy
                        addrCorrPostalCode = xmlDane.getSubelementValueNoThrow("fiz_adKorKodPocztowy");
                        addrStreet = xmlDane.getSubelementValueNoThrow("fiz_adSiedzUlica_Nazwa"); // ulica
                        addrCorrStreet = xmlDane.getSubelementValueNoThrow("fiz_adKorUlica_Nazwa");
                        addrBuildingNo = xmlDane.getSubelementValueNoThrow("fiz_adSiedzNumerNieruchomosci"); // nr_posesji
                        addrCorrBuildingNo = xmlDane.getSubelementValueNoThrow("fiz_adKorNumerNieruchomosci");
                        addrApartmentNo = xmlDane.getSubelementValueNoThrow("fiz_adSiedzNumerLokalu"); // nr_lokalu
                        addrCorrApartmentNo = xmlDane.getSubelementValueNoThrow("fiz_adKorNumerLokalu");

                        // Set to true whenever the report is parsed. No activity or deregistration
                        // element is consulted.
                        isActive = true;
                        break;
                    }

                    // Legal persons read the 14-digit REGON and the praw_ elements.
                    case PublDaneRaportPrawna:
                    {
                        IXMLElement xmlDane = xmlRoot.getSubelement("dane");
                        nip = xmlDane.getSubelementValueNoThrow("praw_nip");
                        regon = xmlDane.getSubelementValueNoThrow("praw_regon14");

                        // Nazwy osobowe zawsze puste
                        nameFirst = "";
                        nameLast = "";
                        
                        nameFirm = xmlDane.getSubelementValueNoThrow("praw_nazwa");
                        email = xmlDane.getSubelementValueNoThrow("praw_adresEmail");
                        www = xmlDane.getSubelementValueNoThrow("praw_adresStronyinternetowej");
                        phoneNo = xmlDane.getSubelementValueNoThrow("praw_numerTelefonu");
                        faxNo = xmlDane.getSubelementValueNoThrow("praw_numerFaksu");

                        // Adres siedziby
                        addrWojewodztwo = xmlDane.getSubelementValueNoThrow("praw_adSiedzWojewodztwo_Nazwa");
                        addrCorrWojewodztwo = xmlDane.getSubelementValueNoThrow("praw_adKorWojewodztwo_Nazwa");
                        addrPowiat = xmlDane.getSubelementValueNoThrow("praw_adSiedzPowiat_Nazwa");
                        addrCorrPowiat = xmlDane.getSubelementValueNoThrow("praw_adKorPowiat_Nazwa");
                        addrGmina = xmlDane.getSubelementValueNoThrow("praw_adSiedzGmina_Nazwa");
                        addrCorrGmina = xmlDane.getSubelementValueNoThrow("praw_adKorGmina_Nazwa");
                        addrCity = xmlDane.getSubelementValueNoThrow("praw_adSiedzMiejscowosc_Nazwa");
                        addrCorrCity = xmlDane.getSubelementValueNoThrow("praw_adKorMiejscowosc_Nazwa");
                        addrPostal = xmlDane.getSubelementValueNoThrow("praw_adSiedzMiejscowoscPoczty_Nazwa");
                        addrCorrPostal = xmlDane.getSubelementValueNoThrow("praw_adKorMiejscowoscPoczty_Nazwa");
                        addrPostalCode = xmlDane.getSubelementValueNoThrow("praw_adSiedzKodPocztowy");
                        addrCorrPostalCode = xmlDane.getSubelementValueNoThrow("praw_adKorKodPocztowy");
                        addrStreet = xmlDane.getSubelementValueNoThrow("praw_adSiedzUlica_Nazwa");
                        addrCorrStreet = xmlDane.getSubelementValueNoThrow("praw_adKorUlica_Nazwa");
                        addrBuildingNo = xmlDane.getSubelementValueNoThrow("praw_adSiedzNumerNieruchomosci");
                        addrCorrBuildingNo = xmlDane.getSubelementValueNoThrow("praw_adKorNumerNieruchomosci");
                        addrApartmentNo = xmlDane.getSubelementValueNoThrow("praw_adSiedzNumerLokalu");
                        addrCorrApartmentNo = xmlDane.getSubelementValueNoThrow("praw_adKorNumerLokalu");

                        isActive = true;
                        break;
                    }

                    // Report names with no mapping here, for example PublDaneRaportLokalnePrawnej,
                    // are treated as "not found".
                    default:
                        throw new NoSuchElementException();
                }
                
                // Postal codes are normalized after the switch, once for each handled report. This
                // covers both the seat and the correspondence code.
                this.addrPostalCode = formatPostalCode(addrPostalCode);
                this.addrCorrPostalCode = formatPostalCode(addrCorrPostalCode);

            } catch (NoSuchElementException ex) {
                // Rethrown unchanged so the generic catch does not turn "not found" into
                // EBIException.
                throw ex;
            
            } catch (Exception ex) {
                // Any other failure here, such as a missing "dane" element, is wrapped with its
                // original message.
                String errorMessage = ex.getMessage();
                throw new EBIException(errorMessage, ex);
            }
        }

        // ---------------------------------------------------------------------
        private String formatPostalCode(String postalCode)
        {
            // Inserts a dash after the first two digits when it is missing. For example, "00950"
            // has length 5 and no dash, so it becomes "00"+"-"+"950" = "00-950". Both "00-950" and
            // a four-character value are returned unchanged.
            if ((postalCode.length() == 5) && !postalCode.contains("-")) {
                return postalCode.substring(0, 2) + "-" + postalCode.substring(2, 5);
            } else {
                return postalCode;
            }
        }
    }
}
// -----------------------------------------------------------------------------
