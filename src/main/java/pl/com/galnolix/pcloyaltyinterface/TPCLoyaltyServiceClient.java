package pl.com.galnolix.pcloyaltyinterface;

import java.net.SocketTimeoutException;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;
import pl.com.galnolix.utilities.xml.TXMLElement;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;
import pl.com.galnolix.utilities.xmlcomm.TXMLCommClient;
import pl.com.galnolix.utilities.xmlcomm.TXMLCommProperty;

/**
 * Klasa komunikacji z serwisem TPCLoyaltyService
 */

public class TPCLoyaltyServiceClient {

    /**
     * Protocol version placed in the protocolVer attribute of every packet built by
     * createStandardRequest.
     */
    public static final String PROTOCOL_VER = "1.0.0";

    /**
     * Static, so it is shared by all instances. Only the config-based constructor sets it, and the
     * most recently built instance wins. It stays empty if only the other constructor is used.
     */
    private static String cfgHost=""; // Aktualny host


    /**
     * Appended to the service base URL. Each request then adds its lower-cased service name, e.g.
     * ".../services/onltrans/ping".
     */
    final private String SERVICE_DOMAIN = "/services/onltrans/";
    final private String SSL_KEY_STORAGE_FILE = "pclClient.jks";
    final private String SSL_KEY_STORAGE_ALIAS = "mpayclient";

    private final TXMLCommClient xmlClient;
    private String posNo;
    private String shopNumber;


    /**
     * Timeouts are passed to TXMLCommClient unchanged, with no seconds conversion. keyStoragePath
     * is joined directly to the file name, so it must already end with a separator. posNo and
     * shopNumber stay null here. Requests that read those fields send whatever they hold.
     */
    public TPCLoyaltyServiceClient(String serviceUrl, String keyStoragePath, String keyStoragePassword, int connectTimeout, int receiveTimeout,IEventJournal evlJrn, IXMLHandlerCreator xmlHandlerCreator) throws EPCLoyaltyInterfaceException, EXMLCommException {
        xmlClient = new TXMLCommClient(serviceUrl + SERVICE_DOMAIN, connectTimeout, receiveTimeout, keyStoragePath + SSL_KEY_STORAGE_FILE, keyStoragePassword, SSL_KEY_STORAGE_ALIAS, evlJrn, xmlHandlerCreator);
    }


    /**
     * Builds the client from configuration; posNo and shopNumber are kept for every request except
     * the parameterised ping. Communication errors during setup are rethrown as
     * EPCLoyaltyInterfaceException.
     */
    public TPCLoyaltyServiceClient(ISIngleSectionConfigParams pclCfg, String keyStoragePath, String posNo, String shopNumber, IEventJournal evlJrn, IXMLHandlerCreator xmlHandlerCreator) throws EPCLoyaltyInterfaceException {
        try {
            // Odczyt parametrow konfiguracyjnych komunikacji.
            String host = pclCfg.readParamAsStringWithDefault("COM_Host", "http://127.0.0.1:8080/pcloyalty");
            // Configured in seconds and converted to milliseconds below, e.g. 10 becomes 10000.
            int connectionTimeoutSec = pclCfg.readParamAsIntWithDefault("COM_ConnectTimeoutSec", 10);
            int receiveTimeoutSec = pclCfg.readParamAsIntWithDefault("COM_ReadTimeoutSec", 30);
            // Stored statically so getCfgHost can report it without an instance.
            cfgHost = host + SERVICE_DOMAIN;
            final String keyStorePath = TTools.prepareDir(keyStoragePath) + SSL_KEY_STORAGE_FILE;
            final String keyStorePassword = pclCfg.readParamAsStringWithDefault("COM_SSLKeyStoragePassword", "");

            this.posNo = posNo;
            this.shopNumber = shopNumber;

            // The same host string as cfgHost, so both always point to the same endpoint.
            xmlClient = new TXMLCommClient(cfgHost, connectionTimeoutSec * 1000, receiveTimeoutSec * 1000, keyStorePath, keyStorePassword, SSL_KEY_STORAGE_ALIAS, evlJrn, xmlHandlerCreator);
        } catch (EXMLCommException ex) {
            throw new EPCLoyaltyInterfaceException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobranie standardowej struktury pakietu administracyjnego
     *
     * @param posNo      identyfikator kasy
     * @param shopNumber numer sklepu
     * @param packetType typ pakietu
     * @param requestId  id pakietu
     * @param online     czy przes?ac online
     * @return ?cie?ka pakietu w postaci XML
     */
    private TXMLElement createStandardRequest(final String posNo,
                                              final String shopNumber,
                                              final PCL_PACKET packetType,
                                              final INumber requestId,
                                              final boolean online) {
        // Every request shares this header. The server echoes requestId, and checkRequestId
        // matches it.
        TXMLElement pcbPacket = new TXMLElement("pcbPacket", "");
        pcbPacket.addAttribute("protocolVer", PROTOCOL_VER);
        pcbPacket.addAttribute("packetType", packetType.getPacketType().toString());
        pcbPacket.addAttribute("direction", "REQUEST");
        pcbPacket.addAttribute("shopNo", shopNumber);
        pcbPacket.addAttribute("posNo", posNo);
        // Only the integer value of requestId is sent, and the reply is compared against this
        // exact string.
        pcbPacket.addAttribute("requestId", String.valueOf(requestId.asInt()));
        // The offline flag is present only for offline requests, so online packets carry no
        // offline attribute.
        if (!online) {
            pcbPacket.addAttribute("offline", "1");
        }

        return pcbPacket;
    }

    /**
     * Wysylamy 1 pakiet XML Pobierajacy Karte
     *
     * @param cardInfo   identyfikator karty
     * @param requestId id pakietu
     * @return zauwa?ona b?adna karta
     * @throws EPCLoyaltyInterfaceException b?edy protoko?u komunikacji.
     */
    public synchronized TRPCLCardAnswer cardInfoRequest(final String cardInfo,
                                                        final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.CARDINFO, requestId, true);
        TXMLElement bodyCardInfo = new TXMLElement("body", "");
        bodyCardInfo.addSubElement("cardCode", cardInfo);
        packet.addSubElement(bodyCardInfo);
        return TRPCLCardAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.CARDINFO));
    }

    /**
     * Wysylamy 1 pakiet XML Pobierajacy Karte po numerze telefonu
     *
     * @param phoneNumber   identyfikator numeru telefonu
     * @param requestId id pakietu
     * @return zauwa?ona b?adna karta
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLCardAnswer phoneNumberRequest(final String phoneNumber,
                                                        final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.CARDINFO, requestId, true);
        TXMLElement bodyCardInfo = new TXMLElement("body", "");
        bodyCardInfo.addSubElement("cardCode", phoneNumber);
        packet.addSubElement(bodyCardInfo);
        return TRPCLCardAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.CARDINFO));
    }

    /**
     * Wysylamy 1 pakiet XML Pobierajacy Ping
     *
     * @param posNo identyfikator klienta
     * @param shopNumber numer sklepu
     * @param requestId id pakietu
     * @return informacja czy serwer dziala
     * @throws EPCLoyaltyInterfaceException b?edy protoko?u komunikacji.
     */
    public synchronized TRPCLPingAnswer pingRequest(final String posNo,
                                                    final String shopNumber,
                                                    final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.PING, requestId, true);
        
        return TRPCLPingAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.PING));
    }

    /**
     * Wysylamy 1 pakiet Pobierajacy Regu?y z serwera. Parametr okresla czas po
     * kt?rym reguly przegladamy. Je?eli podama data pusta zostaja zwrocone WSZYSTKIE reguly.
     *
     * @param after                   data
     * @param inclDiscountOffline     czy z regulami rabatow kasowych
     * @param inclSemiOnline          czy z regulami rabatowymi dla ponizszego poziomu
     * @param requestId               id pakietu
     * @return zwraca czy b?ad przetwarzania lub reguly
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLRegulaAnswer downlRabRequest(final IDateTime after,
                                                          final boolean inclDiscountOffline,
                                                          final boolean inclSemiOnline,
                                                          final INumber requestId)
            throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        // after must not be null, because it is formatted unconditionally below.
        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.DOWNLRULE, requestId, true);

        TXMLElement body = new TXMLElement("body", "");
        // Millisecond precision, e.g. "2020-01-31 23:59:05.123".
        final String sfTime = after.toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS");
        body.addSubElement("after", sfTime);
        // Booleans are encoded as "1" or "0".
        body.addSubElement("inclDiscountOffline", inclDiscountOffline ? "1" : "0");
        body.addSubElement("inclSemiOnline", inclSemiOnline ? "1" : "0");
        packet.addSubElement(body);

        return TRPCLRegulaAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.DOWNLRULE));
    }

    /**
     * Barierowa metoda pobierajaca konkretna regule z serwera.
     *
     * @param id                      indeks reguly
     * @param requestId               id pakietu
     * @return zwraca czy b?ad przetwarzania lub reguly
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLRegulaAnswer downlRabRequestById(final Integer id,
                                                          final INumber requestId)
            throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        // Same DOWNLRULE packet and service as downlRabRequest, but the body holds only an id. A
        // null id is sent as the text "null".
        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.DOWNLRULE, requestId, true);

        TXMLElement body = new TXMLElement("body", "");
        body.addSubElement("id", String.valueOf(id));
        packet.addSubElement(body);

        return TRPCLRegulaAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.DOWNLRULE));
    }


    /**
     * Plain GET on the "ping" service with no packet body. The result code and requestId are not
     * checked here.
     */
    public synchronized TRPCLPingAnswer pingRequest() throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {
        return TRPCLPingAnswer.createFromXML(sendReceiveAndCheck(PCL_PACKET.PING.getServiceName().toLowerCase()));
    }


    /**
     * Wysylamy 1 pakiet XML Pobierajacy INFORMACJE O TRANSAKCJACH
     *
     * @param trans      czesciowy zapis transakcji
     * @param requestId  id pakietu
     * @return zwraca czy b?ad przetwarzania lub modyfikacje transakcji
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLFiscalPresentAnswer fwpInfoRequest(final TRPCLTransaction trans,
                                                                final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.FWPINFO, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        // Copies the transaction's child elements under a fresh body element. Each child must be a
        // TXMLElement, or the cast throws ClassCastException.
        for (IXMLElement element : trans.toXML().getSubelements()) {
            bodyTrans.addSubElement((TXMLElement) element);
        }
        packet.addSubElement(bodyTrans);
        return TRPCLFiscalPresentAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.FWPINFO));
    }

    /**
     * Wysylamy 1 pakiet XML w celu sprawdzenia transakcji
     *
     * @param trans      sprzedaz do sprawdzenia
     * @param requestId  id pakietu
     * @return zwraca czy b?ad przetwarzania lub modyfikacje transakcji
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLFiscalPresentAnswer fwpInfoCheckRequest(final TRPCLTransaction trans,
                                                               final INumber requestId)
            throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.FWPINFO, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        for (IXMLElement element : trans.toXML().getSubelements()) {
            bodyTrans.addSubElement((TXMLElement) element);
        }
        packet.addSubElement(bodyTrans);
        return TRPCLFiscalPresentAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.FWPPRECHECK));
    }

    /**
     * Wysylamy 1 pakiet XML Przekazujacy informacje o TRANSAKCJACH
     *
     * @param trans            sprzedaz
     * @param requestId        id pakietu
     * @param online           stan przekazania transakcji
     * @return zwraca czy b?ad przetwarzania lub modyfikacje transakcji
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLTransInfoAnswer transInfoRequest(final TRPCLTransaction trans,
                                                              final INumber requestId,
                                                              final boolean online)
            throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        // Unlike other requests, the online flag is passed through here, so a transaction can be
        // reported as offline.
        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.TRANSINFO, requestId, online);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        // Uses toXMLtransInfo, not toXML as the FWPINFO requests do.
        for (IXMLElement element : trans.toXMLtransInfo().getSubelements()) {
            bodyTrans.addSubElement((TXMLElement) element);
        }
        packet.addSubElement(bodyTrans);
        return TRPCLTransInfoAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.TRANSINFO));
    }

    /**
     * Wysylamy 1 pakiet XML Emisyjny dla kuponow
     *
     * @param coupon     kupon do emisji
     * @param requestId  id pakietu
     * @return zwraca potwierdzenie jesli nie b?edy protoko?u
     * @throws EPCLoyaltyInterfaceException b?edy protoko?u komunikacji.
     */
    public synchronized TRPCLCouponAnswer couponEmissionRequest(final TRPCLCoupon coupon,
                                                                final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.COUPONEM, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        for (IXMLElement element : coupon.toXml().getSubelements()) {
            bodyTrans.addSubElement((TXMLElement) element);
        }
        packet.addSubElement(bodyTrans);
        return TRPCLCouponAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.COUPONEM));
    }

    /**
     * Wysylamy 1 pakiet XML sprawdzajacy wykorzystanie punktow w kuponie
     *
     * @param couponCode kupon do sprawdzenia
     * @param cardCode id karty dla ktorej sprawdzany jest kupon
     * @param requestId id pakietu
     * @return zwraca potwierdzenie jesli nie b?edy
     * @throws EPCLoyaltyInterfaceException jesli bad protocolu komunikacji.
     */
    public synchronized TRPCLCouponAnswer checkCouponPointsRequest(final String couponCode,
                                                                   final String cardCode,
                                                                   final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.COUPONCHECK, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        bodyTrans.addSubElement("code", couponCode);
        bodyTrans.addSubElement("cardCode", cardCode);
        packet.addSubElement(bodyTrans);
        return TRPCLCouponAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.COUPONCHECK));
    }

    /**
     * Wysylamy 1 pakiet XML online sprawdzajacy wykorzystanie punktow w kuponie
     * Na podstawie kodu kuponu sprawdzamy czy kupon byl juz w systemie
     * i czy byl uzyty i zwracamy wskazana informacje.
     *
     * @param couponCode kupon do sprawdzenia
     * @param requestId id pakietu
     * @return zwraca potwierdzenie jesli nie b?edy
     * @throws EPCLoyaltyInterfaceException jesli bad protocolu komunikacji.
     */
    public synchronized TRPCLCouponAnswer checkCouponOnlineRequest(final String couponCode,
                                                                   final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        // Same COUPONCHECK service as checkCouponPointsRequest, but the code is nested in a coupon
        // element and no card code is sent.
        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.COUPONCHECK, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        TXMLElement coup = new TXMLElement("coupon", "");
        coup.addSubElement("code", couponCode);
        bodyTrans.addSubElement(coup);
        packet.addSubElement(bodyTrans);
        return TRPCLCouponAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.COUPONCHECK));
    }

    /**
     * Wysylamy 1 pakiet XML sprawdzajacy wykorzystanie punktow w voucherze
     *
     * @param requestId id pakietu
     * @param voucherCode numer vouchera do sprawdzenia
     * @return zwraca potwierdzenie jesli nie b?edy protoko?u
     * @throws EPCLoyaltyInterfaceException kiedy blad protocolu komunikacji ze swoim bledem.
     */
    public synchronized TRPCLVoucherCheckAnswer voucherCheck(final INumber requestId,
                                                             final String voucherCode) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.VOUCHERCHECK, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        TXMLElement posVoucherCode = new TXMLElement("voucher", "");
        posVoucherCode.addSubElement("code", voucherCode);
        bodyTrans.addSubElement(posVoucherCode);
        packet.addSubElement(bodyTrans);
        return TRPCLVoucherCheckAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.VOUCHERCHECK));    }

    /**
     * Wysylamy 1 pakiet XML Rejestrujacy Karte
     *
     * @param card      karta do rejestracji
     * @param requestId id pakietu
     * @return zwraca potwierdzenie jesli nie b?edy protoko?u lub reguly
     * @throws EPCLoyaltyInterfaceException b?edy protoko?u komunikacji.
     */
    public synchronized TRPCLCardRegAnswer cardRegRequest(final TRPCLCardReg card,
                                                          final INumber requestId) throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.CARDREG, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        for (IXMLElement element : card.toXML().getSubelements()) {
            bodyTrans.addSubElement((TXMLElement) element);
        }
        packet.addSubElement(bodyTrans);
        return TRPCLCardRegAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.CARDREG));
    }

    /**
     * Wysylamy 1 pakiet XML Pobierajacy info o customerze
     *
     * @param customerKey    klucz po ktorych sprawdzamy customera
     * @param customerValue    wartosc dla wskazanego klucza do przeszukania
     * @param requestId  id pakietu
     * @return zwraca czy b?ad przetwarzania lub reguly
     * @throws EPCLoyaltyInterfaceException b????dy protoko?u komunikacji.
     */
    public synchronized TRPCLCustInfoAnswer custInfoRequest(final String customerKey, final String customerValue, final INumber requestId)
            throws EPCLoyaltyInterfaceException, NoSuchFieldException, SocketTimeoutException, EXMLCommException {

        TXMLElement packet = createStandardRequest(posNo, shopNumber, PCL_PACKET.CUSTINFO, requestId, true);
        TXMLElement bodyTrans = new TXMLElement("body", "");
        // Customer lookup is by key and value, wrapped by TRPCLCustomer.
        bodyTrans.addSubElement(new TRPCLCustomer(customerKey, customerValue).toXml());
        packet.addSubElement(bodyTrans);
        return TRPCLCustInfoAnswer.createFromXML(sendReceiveAndCheck(packet, PCL_PACKET.CUSTINFO));
    }

    /**
     * Wysylamy pakiet XML i sprawdzamy nowo reciwowany
     *
     * @param request pakiet
     * @param packetType typ pakietu w celu okreslenia parametrow url
     */
    private IXMLElement sendReceiveAndCheck(final TXMLElement request, final PCL_PACKET packetType)
            throws EPCLoyaltyInterfaceException, SocketTimeoutException, EXMLCommException, NoSuchFieldException {

        // The service name is lower-cased for the URL, e.g. FWPPRECHECK becomes "fwpprecheck". The
        // packetType attribute keeps its original case.
        final IXMLElement response = xmlClient.sendAndReceive(request, packetType.getServiceName().toLowerCase(), new TXMLCommProperty("Content-Type", "application/xml"));

        // Sprawdzenie czy w komunikacie nie wystapil blad z poza listy
        checkException(response);
        // Sprawdzenie czy w komunikacie z serwera zgadza sie requestId
        checkRequestId(response, request);

        return response;
    }

    /**
     * GET variant used only by the parameterless ping. The response is returned without any error
     * or requestId checks.
     */
    private IXMLElement sendReceiveAndCheck(final String request)
            throws EPCLoyaltyInterfaceException, SocketTimeoutException, EXMLCommException, NoSuchFieldException {

        return xmlClient.receiveGet(request);
    }


    /**
     * Sprawdzamy czy zwrocony requestId jest zgodny z wyslanym
     *
     * @param response pakiet
     */
    private void checkRequestId(final IXMLElement response, final TXMLElement request) throws EPCLoyaltyInterfaceException {

        // Case-insensitive comparison of the echoed requestId. A mismatch means the reply belongs
        // to another request.
        if (!response.getAttributes().getValue("requestId").equalsIgnoreCase(request.getAttributes().getValue("requestId"))) {
            throw new EPCLoyaltyInterfaceException(new EPCLoyaltyWSError(EPCLoyaltyWSError.EWSError.BLADPAKIETU_NUMER), "Nieprawid\u0142owy numer pakietu");
        }
    }

    /**
     * Sprawdzenie czy dla tego kodu bledu istnieje klasa obslugi
     *
     * @param response zwrocony pakiet
     */
    private void checkException(final IXMLElement response) throws EPCLoyaltyInterfaceException, NoSuchFieldException {

        // Runs before the requestId check, so a listed protocol error is reported even when
        // requestId also differs. The response must contain result/code.
        String code = response.getSubelement("result").getSubelement("code").getValue();
        EPCLoyaltyWSError mappedClass = new EPCLoyaltyWSError(code);

        // A code that does not map to a known EWSError is reported as BLADPAKIETU_KODBLEDU.
        if (mappedClass.getError() == null) {
            throw new EPCLoyaltyInterfaceException(new EPCLoyaltyWSError(EPCLoyaltyWSError.EWSError.BLADPAKIETU_KODBLEDU),
                    EPCLoyaltyWSError.EWSError.BLADPAKIETU_KODBLEDU.toString());
        }

        // Only the errors listed in isMainErrorRequest throw. All other codes, including business
        // errors, reach the answer classes through their result.
        if (isMainErrorRequest(mappedClass.getError())) {
            throw new EPCLoyaltyInterfaceException(mappedClass, response.getSubelement("result").getSubelement("message").getValue());
        }
    }

    /**
     * Sprawdzamy czy jest to blad protocolu komunikacji ktory zostalby wykryty
     * na innym poziomie. Jesli tak zwracamy od razu ustawiajac odpowiednia flage.
     *
     * @param error sprawdzany blad.
     */
    private boolean isMainErrorRequest(final EPCLoyaltyWSError.EWSError error){
        // Packet-header and unknown-shop or unknown-POS errors. Any other code returns false and
        // is left to the caller.
        switch(error) {
            case BLADPAKIETU_TYP:
            case BLADPAKIETU_KIERUNEK:
            case BLADPAKIETU_LICZNIK:
            case BLADPAKIETU_IDSKLEPU:
            case BLADPAKIETU_IDKASY:
            case BLADDANYCH_KASANIEZNANA:
            case BLADDANYCH_SKLEPNIEZNANY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Enumeracja Providera ustalajaca typy pakietu i jako tekst jego URL
     */
    private enum PCL_PACKET {
        PING("PING", "PING"),
        TRANSINFO("TRANSINFO","TRANSINFO"),
        FWPINFO("FWPINFO","FWPINFO"),
        /**
         * Shares the FWPINFO packet type but has its own service name, so only the URL differs.
         */
        FWPPRECHECK("FWPINFO","FWPPRECHECK"),
        CARDINFO("CARDINFO","CARDINFO"),
        DOWNLRULE("DOWNLRULE","DOWNLRULE"),
        COUPONEM("COUPONEM","COUPONEM"),
        COUPONCHECK("COUPONCHECK","COUPONCHECK"),
        VOUCHERCHECK("VOUCHERCHECK","VOUCHERCHECK"),
        CARDREG("CARDREG","CARDREG"),
        CUSTINFO("CUSTINFO","CUSTINFO"),;

        private String packetType;
        private String serviceName;

        PCL_PACKET(String packetType, String serviceName) {
            this.packetType = packetType;
            this.serviceName = serviceName;
        }

        public String getPacketType() {
            return packetType;
        }

        public String getServiceName() {
            return serviceName;
        }
    }

    /**
     * Returns the host plus service path from the last config-based construction, or an empty
     * string if there was none.
     */
    public static String getCfgHost() {
        return cfgHost;
    }
}
