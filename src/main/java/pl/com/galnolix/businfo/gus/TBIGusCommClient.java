package pl.com.galnolix.businfo.gus;

import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;

import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;
import pl.com.galnolix.utilities.xml.TXMLElement;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;
import pl.com.galnolix.utilities.xmlcomm.TXMLCommClient;
import pl.com.galnolix.utilities.xmlcomm.TXMLCommProperty;

// -----------------------------------------------------------------------------
/** Klient protokołu komunikacyjnego SOAP w wersji udostępnianej przez GUS.
 */
public class TBIGusCommClient
{
    private static final String HOST_BIR1 = "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc";

    /**
     * Session id. An empty string means no session is open. It is sent as the sid header on every
     * request, including Zaloguj.
     */
    private String sid = "";

    private final TXMLCommClient client;

    private final String cfgUserKey;
    private final IXMLHandlerCreator handlerCreator;
    private final IEventJournal eventLog;

    /** Konstruktor typowy.
     * 
     * @param connectTimeout Opóźnienie nawiązania połączenia z serwerem
     * @param readTimeout Opóźnienie czytania z serwera przy wiadomości typu HTTP-GET lub HTTP-POST 
     * @param login Identyfikator użytkownika dla weryfikacji dostępu
     * @param password Hasło użytkownika dla weryfikacji dostępu
     * @param appKey Klucz usługi
     * @param eventLog Dziennik zdarzeń
     * @param cfgUserKey Klucz Użytkownika
     * @param handlerCreator Katalog fabryk obiektów do translacji XML'a 
     * @throws EBIException ma miejsce w przypadku błędu aplikacyjnego
     */
    TBIGusCommClient(
            int connectTimeout,
            int readTimeout,
            String login,
            String password,
            String appKey,
            IEventJournal eventLog,
            String cfgUserKey,
            IXMLHandlerCreator handlerCreator
            )
            throws EBIException
    {
        this.cfgUserKey = cfgUserKey;
        this.handlerCreator = handlerCreator;
        this.eventLog = eventLog;

        try {
            // Login, password and app key are passed straight through. Authorisation for the
            // service itself comes from the user key sent in Zaloguj.
            this.client = new TXMLCommClient(
                    HOST_BIR1,
                    connectTimeout,
                    readTimeout,
                    login,
                    password,
                    appKey,
                    eventLog,
                    handlerCreator);

        } catch (EXMLCommException ex) {
            throw new EBIException("Serwis BI_GUS: błąd uruchomienia klienta komunikacyjnego", ex);
        }
    }

    // -------------------------------------------------------------------------
    /** Logowanie sesji GUS */
    void funZaloguj()
            throws EBIException
    {
        TXMLElement xml = new TXMLElement("ns:Zaloguj", "");
        xml.addSubElement("ns:pKluczUzytkownika", cfgUserKey);
        
        IXMLElement xmlResp = sendAndReceive("Zaloguj", xml);
        sid = xmlResp.getValue();
    }

    /** Wylogowanie z sesji GUS */
    void funWyloguj()
            throws EBIException
    {
        // Logout is sent only when a session exists. The sid is cleared only after the call
        // succeeds, so a failed logout keeps the old value.
        if (!sid.isEmpty()) {
            TXMLElement xml = new TXMLElement("ns:Wyloguj", "");
            xml.addSubElement("ns:pIdentyfikatorSesji", sid);

            sendAndReceive("Wyloguj", xml);
            sid = "";
        }
    }

    // -------------------------------------------------------------------------
    /** Wyszukuje identyfikator REGON dla firmy z podanym numerem NIP.
     * @return rezultat wyszukiwania albo null, gdy nic nie znaleziono
     */
    TBIGusResultDaneSzukaj funDaneSzukajPoNip(String nip)
            throws EBIException
    {
        TXMLElement xmlReq = new TXMLElement("ns:DaneSzukaj", "");
        // Nip is nested inside pParametryWyszukiwania. It uses the dat prefix, which createDoc
        // declares on the envelope.
        xmlReq.addSubElement("ns:pParametryWyszukiwania", "")
                .addSubElement("dat:Nip", nip);

        IXMLElement xmlResp = sendAndReceive("DaneSzukaj", xmlReq);
 
        try {
            // The result value is itself an XML document held as text, so it is parsed a second
            // time. An empty or childless value becomes null.
            return new TBIGusResultDaneSzukaj(
                    xmlResp.getValue(),
                    handlerCreator,
                    eventLog);
            
       } catch (NoSuchElementException ex) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    /** Pobiera kompletny rekord danych.
     * @param report Nazwa raportu
     * @param dataRecord Wskaznik do dodatkowych danych, albo null
     * @return obiekt spełniający interfejs DataRecord albo null
     */
    IBIDataRecord funDanePobierzPelnyRaport(String regon, EGusReport report, IBIDataRecord dataRecord)
            throws EBIException
    {
        TXMLElement xmlReq = new TXMLElement("ns:DanePobierzPelnyRaport", "");
        xmlReq.addSubElement("ns:pRegon", regon);
        xmlReq.addSubElement("ns:pNazwaRaportu", report.toString());

        IXMLElement xmlResp = sendAndReceive("DanePobierzPelnyRaport", xmlReq);

        try {
            // An empty response, or a report the record parser does not handle, yields null rather
            // than an exception.
            return new TBIGusResultDanePobierzPelnyRaport(
                    xmlResp.getValue(),
                    report,
                    dataRecord,
                    handlerCreator,
                    eventLog)
                    .getDataRecord();
            
        } catch(NoSuchElementException ex) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    /** Wysyła do serwera kopertę SOAP z podaną operacją oraz nagłówki HTTP:
     * - Content-Type = application/soap+xml;charset=UTF-8;action="http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/<operacja>"
     * - sid = <sid>
     * @param operation Nazwa operacji
     * @param contentXml Treść operacji
     */
    private IXMLElement sendAndReceive(String operation, TXMLElement contentXml)
            throws EBIException
    {
        try {
            TXMLElement xml = createDoc(operation, contentXml);
            TXMLCommProperty soapAction = createSoapProperty(operation);
            // Before Zaloguj the sid is still empty, so this header is sent with an empty value.
            TXMLCommProperty sidProperty = new TXMLCommProperty("sid", sid);

            // Timeouts and transport errors both come out as EBIException.
            IXMLElement xmlResp = client.sendAndReceive(xml, soapAction, sidProperty);
            return getBodyIn(operation, xmlResp);

        } catch (SocketTimeoutException ex1) {
            throw new EBIException(ex1.getMessage(), ex1);

        } catch (EXMLCommException ex) {
            throw new EBIException(ex.getMessage(), ex);
        }
    }

    // -------------------------------------------------------------------------
    private TXMLElement createDoc(String operation, TXMLElement contentXml)
    {
        TXMLElement xml = new TXMLElement("soap:Envelope", "");
        xml.addAttribute("xmlns:soap", "http://www.w3.org/2003/05/soap-envelope");
        xml.addAttribute("xmlns:ns", "http://CIS/BIR/PUBL/2014/07");
        xml.addAttribute("xmlns:dat", "http://CIS/BIR/PUBL/2014/07/DataContract");

        TXMLElement xmlHeader = xml.addSubElement("soap:Header", "");
        xmlHeader.addAttribute("xmlns:wsa", "http://www.w3.org/2005/08/addressing");
        // This action must match the one in the Content-Type header from createSoapProperty. Both
        // are built from the same operation name, e.g. "Zaloguj" ends the action with "/Zaloguj".
        xmlHeader.addSubElement("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/" + operation);
        xmlHeader.addSubElement("wsa:To", HOST_BIR1);

        TXMLElement xmlBody = xml.addSubElement("soap:Body", "");
        xmlBody.addSubElement(contentXml);

        return xml;
    }

    // -------------------------------------------------------------------------
    private TXMLCommProperty createSoapProperty(String operation)
    {
        String value = String.format("application/soap+xml;charset=UTF-8;action=\"http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/%s\"", operation);
        return new TXMLCommProperty("Content-Type", value);
    }

    // -------------------------------------------------------------------------
    private IXMLElement getBodyIn(String operation, IXMLElement xmlResp)
            throws EBIException
    {
        try {
            // xmlResp is the Envelope itself; the path below it is Body, <operation>Response,
            // <operation>Result. For "DaneSzukaj" that is DaneSzukajResponse/DaneSzukajResult. A
            // missing level is reported as a bad server response.
            return xmlResp.getSubelement("Body", operation + "Response", operation + "Result");

        } catch (NoSuchFieldException ex) {
            throw new EBIException("Nieprawidłowa struktura odpowiedzi serwera", ex);
        }
    }

    // -------------------------------------------------------------------------
    /** Nazwy raportów GUS
     */
    enum EGusReport
    {
        PublDaneRaportFizycznaOsoba,
        PublDaneRaportDzialalnoscFizycznejCeidg,
        PublDaneRaportDzialalnoscFizycznejRolnicza,
        PublDaneRaportDzialalnoscFizycznejPozostala,
        PublDaneRaportDzialalnoscFizycznejWKrupgn,
        PublDaneRaportLokalneFizycznej,
        PublDaneRaportLokalnaFizycznej,
        PublDaneRaportDzialalnosciFizycznej,
        PublDaneRaportDzialalnosciLokalnejFizycznej,
        PublDaneRaportPrawna,
        PublDaneRaportDzialalnosciPrawnej,
        PublDaneRaportLokalnePrawnej,
        PublDaneRaportLokalnaPrawnej,
        PublDaneRaportDzialalnosciLokalnejPrawnej,
        PublDaneRaportWspolnicyPrawnej,
        PublDaneRaportTypJednostki
    }
}
// -----------------------------------------------------------------------------
