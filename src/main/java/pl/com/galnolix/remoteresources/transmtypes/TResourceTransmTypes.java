package pl.com.galnolix.remoteresources.transmtypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;

/**
 * Builders and readers for the UdrStruct packets exchanged over the remote-resource connection.
 * Each reader expects exactly the field names written by its matching builder.
 */
public class TResourceTransmTypes {
	
	
/**
 * Pakietu Connection do obslugi Zasobow Zdalnych
 */
	public enum PacketType {None,RegisterResource, PingRequest,PingResponse, LockResource, ReleaseResource, UdrData,
		                    CloseConnection,Result,Response,Message,IteratorData,NextIteratorData,IteratorResponse,StopServer};
		
	
	/**
	 * Zwraca nazwe kategorii pakietu jako String
	 * @param packetType - typ pakietu
	 * @return - nazwa kategori pakietu
	 */
	public static String typeToString(PacketType packetType){
		// Types without a case, including None, fall to the default branch and use the enum
		// constant name.
		switch (packetType) {
		case RegisterResource: return "RegisterResource";
		case PingRequest: return "PingRequest";
		case PingResponse: return "PingResponse"; 
		case LockResource: return "LockResource";
		// ReleaseResource maps to a lowercase name. typeFromString still matches it because it
		// compares ignoring case.
		case ReleaseResource: return "releaseResource";
		case UdrData: return "UdrData";
		case CloseConnection: return "CloseConnection";
		case StopServer: return "StopServer";
		default: return packetType.toString();
		}
	}
	
/**
 * Przeksztalca String zawierajacy nazwe kategorii pakietu na odpowiednia wartosc PacketType 	
 * @param packetStringType
 * @return - wartosc okreslajaca kategori pakietu typu PacketType
 * @throws Exception - nierozpoznana nazwa kategorii pakietu
 */
	public static PacketType typeFromString(String packetStringType ) throws Exception{
		
		// Matching is case-insensitive against typeToString, so every name that method produces
		// round-trips. An unknown name reaches the throw below, and a null argument fails on
		// equalsIgnoreCase.
		for (int i = 0; i < PacketType.values().length; i++){
			if (packetStringType.equalsIgnoreCase(typeToString(PacketType.values()[i]))){
				return PacketType.values()[i];
			}
		}
		throw new Exception("Nierozpoznany typ danych: "+packetStringType);
	}
	
/**
 * Metoda tworzy pakiet do rejestracji klienta<br>
 * jeśli struktura zawiera pole "ResourceDescription", jego wartosc opisuje rejestrowaniego klienta na serwerze
 * @param resourceType		- Wartosc String jednoznacznie okreslajaca rodzaj zasobu, w ktorym umozliwiamy rejestrację
 * @param resourceName		- Wartosc String okreslajaca nazwe zasobu
 * @param resourceTimeout	- Wartosc int okreslajaca czas w milisekundach po ktorym nastapi Timeout w przypadku nabywania od serwera zasobu
 * @param appVersion		- Jesli rejestrowany klient posiada obiekt IAppVersion, zawiera jego UdrRepresentacje.
 * @param description		- Pozwala zdefiniowac "kim jestem"..itp..
 * @return pakiet, ktory nalezy wyslac aby zarejestrowac zasob na serwerze
 */
	public static UdrStruct createPacketRegisterResource(String resourceType, String resourceName, int resourceTimeout,IAppVersion appVersion,String description)  {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("ResourceName", resourceName);
		udr.addStringValue("ResourceType", resourceType);
		udr.addIntegerValue("ResourceTimeout", resourceTimeout);
		udr.addStringValue("ResourceDescription",description);
		// AppVersion is written only when present. The reader checks hasField and returns null
		// when it is absent.
		if(appVersion != null) udr.addStructValue("AppVersion",appVersion.asUdr());
		return udr;
	}
	
	/**
	 * Metoda pozwala wyodrebnic z pakietu RegisterResource typ rejestrowanego zasobu
	 * @param packet 	- Pakiet typu RegisterResource
	 * @return			- Typ rejestrowanego zasobu
	 * @throws UdrException
	 */
	public static String packetRegisterResourceGetType(UdrStruct packet) throws UdrException{
		return packet.getFieldStringValue("ResourceType");
	}
	
	/**
	 * Metoda pozwala wyodrebnic z pakietu RegisterResource nazwe rejestrowanego zasobu
	 * @param packet 	- Pakiet typu RegisterResource
	 * @return			- Nazwa rejestrowanego zasobu
	 * @throws UdrException
	 */
	public static String packetRegisterResourceGetName(UdrStruct packet) throws UdrException{
		return packet.getFieldStringValue("ResourceName");
	}
	
	/**
	 * Umozliwia wyodrebnienie z pakietu RegisterResource opisu rejestrowanego klienta
	 * @param packet 	- Pakiet typu RegisterResource
	 * @return			- Opis rejestrowanego klienta lub pusty napis, gdy pakiet go nie zawiera
	 * @throws UdrException
	 */
	public static String packetRegisterResourceGetDescription(UdrStruct packet) throws UdrException{
		// Packets without ResourceDescription still read as registered, with an empty description.
		if(packet.hasField("ResourceDescription")){
			return packet.getFieldStringValue("ResourceDescription");
		}else{
			return "";
		}
	}
	
	/**
	 * Metoda wyodrebnia  z pakietu rejestrujacego klienta IAppVersion
	 * @param packet	- Stuktora UdrStruct reprezentujaca pakiet
	 * @return			- IAppVersion rejestrowanego zasobu
	 */
	public static IAppVersion packetRegisterResourceGetAppVersion(UdrStruct packet){
		if(packet.hasField("AppVersion")){
			try {
				UdrStruct version = packet.getFieldStructValue("AppVersion");
				return TAppVersionFactory.createAppVersion(version);
			} catch (Throwable e) {
				// Any failure while reading or building the version gives the same null as a
				// missing field. Callers cannot tell the two cases apart.
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Metoda slueacy do wyodrebnienia z pakietu RegisterResource, czas po którym nastapi Timeout w przypadku nabywania na serwerze przez dany zasol
	 * @param packet - Pakiet typu RegisterResource
	 * @return 		- Czas nabywania zasobu w milisekundach
	 * @throws UdrException
	 */
	public static int packetRegisterResourceGetTimeout(UdrStruct packet) throws UdrException{
		// The timeout falls back to 60000 ms when the field is absent or null. 60000 is also
		// passed to TTools.parseInt along with the text.
		if(packet.hasField("ResourceTimeout")){
			Object timeout = packet.getFieldObjectValue("ResourceTimeout");
			if (timeout != null){
				return TTools.parseInt(timeout.toString(),60000);
			}else{
				return 60000;
			}
		}
		else 
			{return 60000;}
	}
	
/**
 * Metoda tworzy pakiet, ktorym serwer zdalny zwraca wynik operacji<br>
 * pole pakietu "IsSuccess" informuje o tym, czy operacja sie powiodla, w przypadku niepowodzenia pole "Message"<br>
 * informuje o przyczynie niepowodzenia
 * @param isSuccess	- Pole informujace  o wyniku operacji
 * @param message	- W przypadku niepowodzenia przyczyna niepowodzenia
 * @return Zwraca pakiet typu Result
 */
	public static UdrStruct createPacketResult(boolean isSuccess, String message)  {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addBooleanValue("IsSuccess", new Boolean(isSuccess));
		udr.addStringValue("Message", message);
		return udr;
	}
	
	/**
	 * Metoda slueza do wygenerowania przez klienta zapytania "Ping"
	 * @return pakiet typu "PingRequest" (id pakietu to biezacy czas w milisekundach)
	 */
	public static UdrStruct createPacketPingRequest()  {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		// The Id is the send time in milliseconds as decimal text, for example 1234567890123
		// becomes "1234567890123". The response echoes it back as OrgId.
		udr.addStringValue("Id", Long.toString(System.currentTimeMillis()));
		return udr;
	}
	
	/**
	 * Metoda sluzy wyslaniu przez serwer odpowiedzi do klienta wysylajacego żądanie "Ping"
	 * @param orgId - id pakietu zapytania
	 * @return pakiet typu PingResponse
	 */
	public static UdrStruct createPacketPingResponse(String orgId)  {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("OrgId", new String(orgId));
		return udr;
	}
	
	
	/**
	 * Metoda przygotowuje pakiet typu Message przesylanego pomiedzy klientem serwerem
	 * @param message		- Zawartość wiadomości
	 * @param needAnswer	- Czy wiadomosc wymaga odpowiedzi
	 * @return UdrStruct - Pakiet typu Message
	 */
	public static UdrStruct createPacketMessage(String message, boolean needAnswer){
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("Message", new String(message));
		udr.addBooleanValue("NeedAnswer", new Boolean(needAnswer));
		return udr;
	}
	
	/**
	 * Metoda wyodrebnia z pakietu typu "Message" wiadomosc
	 * @param packet 	- Pakiet typu Message
	 * @return 			- Wiadomosc
	 * @throws UdrException
	 */
	public static String packetMessageGetMessage(UdrStruct packet) throws UdrException{
		return packet.getFieldStringValue("Message");
	}
	
	/**
	 * Metoda sluzy do wyodrebnienia z pakietu, czy wiadomosc oczekuje odpowiedzi
	 * @param packet - Pakiet typu Message
	 * @return		 - Czy wymaga odpowiedzi
	 * @throws UdrException
	 */
	public static Boolean packetMessageIsAswerNeeded(UdrStruct packet) throws UdrException{
		return packet.getFieldBooleanValue("NeedAnswer");
	}
	
	/**
	 * Metoda sluzy do wyodrebnienia z pakietu, sprawdza ona czy operacja zawarta w pakiecie zostala wykonana poprawnie
	 * @param packet - Pakiet z wynikiem operacji
	 * @return		 - Czy operacja zawarta w pakiecie zostala wykonana poprawnie
	 * @throws UdrException
	 */
	public static Boolean packetResultIsSuccess(UdrStruct packet) throws UdrException{
		return packet.getFieldBooleanValue("IsSuccess");
	}
	
	/**
	 * Jesli operacja prezentowana przez pakiet nie sie powiodla, metoda zwraca przyczyne niepowodzenia
	 * @param packet - Pakiet z wynikiem operacji
	 * @return		 - Przyczyna niepowodzenia operacji
	 * @throws UdrException
	 */
	public static String packetResultGetMessage(UdrStruct packet) throws UdrException{
		return packet.getFieldStringValue("Message");
	}
	
	/**
	 * Metoda tworzy pakiet reprezentujacy zamkniecie polaczenia
	 * @return pakiet typu CloseConnection
	 */
	public static UdrStruct createPacketCloseConnection()  {
		return new TBasicUdrStruct();
	}
	
	/**
	 * This packet reuses the ResourceName and ResourceType fields of RegisterResource.
	 * packetRegisterResourceGetType and packetRegisterResourceGetName therefore return
	 * "StopServer" for it.
	 */
	public static UdrStruct createPacketStopServer() {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addStringValue("ResourceName", "StopServer");
		udr.addStringValue("ResourceType", "StopServer");
		
		return udr;
	}
	

	public static UdrStruct createPacketLockResource()  {
		return new TBasicUdrStruct();
	}
	
	/**
	 * Metoda przygotowuje pakiet reprezentujacy porcje danych przesylana z serwera do klienta
	 * @param iteratorId	- Identyfikator pozwalajacy okreslic element listy pakietow oraz ich prawidlowa kolejnosc
	 * @param maxCount		- Maksymalna ilosc rekordów w tabeli dodawanej do pakietu
	 * @param appTables		- Tabela rekordow, ktora dalsza czesc kolejki iteratorow w przypadku jej zawierania max<br>rekordow
	 * @return pakiet typu IteratorResponse
	 */
	public static UdrStruct createPacketForIterator(Long iteratorId, Integer maxCount, UdrTable appTables) 
			 {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addBigDecimalValue("IteratorId", new BigDecimal(iteratorId.longValue()));
		// MaxCount travels with the data because the client iterator asks for another portion only
		// when the table holds exactly MaxCount records. With MaxCount 100 and 250 records, the
		// tables hold 100, 100 and 50, and the 50 ends iteration.
		udr.addIntegerValue("MaxCount", new Integer(maxCount.intValue()));
		udr.addTableValue("Data", appTables);
		udr.addBooleanValue("IsSuccess", new Boolean(true));
		return udr;
	}
	
	/**
	 * Metoda tworzy pakiet typu <b>NextIteratorData</b>, który wysylany jest<br>
	 * w celu pobrania kolejnej części danych tabeli <br>
	 * @param iteratorId - identyfikator przechowujacy informacje o tym za jakie dane odbiera element listy
	 * @return pakiet typu NextIteratorData
	 */
	public static UdrStruct createPacketForNextIterator(Long iteratorId) {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		udr.addBigDecimalValue("IteratorId", new BigDecimal(iteratorId.longValue()));
		
		return udr;
	}
	
	/**
	 * Metoda umozliwia wyrodzebnienie  z pakietu IteratorResponse maksymalnej ilosci rekordów w tabelach udrowych tego pakietu
	 * @param packet		- pakiet typu IteratorResponse
	 * @return 				- ilosc rekordow w tabeli udr
	 * @throws UdrException
	 */
	public static Integer packetResultMaxCount(UdrStruct packet) throws UdrException{
		return packet.getFieldIntegerValue("MaxCount");
	}
	
	/**
	 * Metoda umozliwia wyodrebnienie z pakietu IteratorResponse identyfikator okrelajacy ktore dane i w jakiej kolejnosci ma odebrac 
	 * @param packet 		- Pakiet typu IteratorResponse
	 * @return				- Identuikator pakietu
	 * @throws UdrException
	 */
	public static Long packetResultGetIteratorId(UdrStruct packet) throws UdrException{
		// IteratorId is written as a BigDecimal built from a long, so longValue restores it
		// exactly.
		return packet.getFieldBigDecimalValue("IteratorId").longValue();
	}
	
	/**
	 * Metoda umozliwia wyodrebnienie z pakietu IteratorResponse danych
	 * @param packet 		- Pakiet typu IteratorResponse
	 * @return 				- Tabela uddr, z wyselekcjonowanymi wczesniej na serwerze danymi
	 * @throws UdrException
	 */
	public static UdrTable packetResultGetData(UdrStruct packet) throws UdrException{
		return packet.getFieldTableValue("Data");
	}
	
	/**
	 * Metoda tworzy pakiet reprezentujacy wyjatek UdrException, sluzy on przekazaniu komunikatu o wyjatku z serwera do klienta 
	 * @param iteratorId	- lokalny identyfikator pakietu
	 * @param udrException	- W przypadku kiedy wykonanie operacji sie nie powiodlo, przekazuje pakiet udr, ktory skonstruoway jest z wczesniej wygenerowanego wyjatku<br>
	 * 							  umozliwia to kontynuowanie dzialania miedzy kilentem a serwere
	 * @return pakiet typu IteratorResponse, z zawartoscia w postaci wyjatku UdrException
	 */
	public static UdrStruct createPacketUdrException(Long iteratorId, UdrException udrException) {
		TBasicUdrStruct udr = new TBasicUdrStruct();
		// Every cause appends at least a line separator, so CauseMessage is added whenever a cause
		// exists. Only the direct cause's message is stored; the joined text decides only whether
		// to add it.
		String message = "";
		udr.addStringValue("Message", udrException.getMessage());
		Throwable cause = udrException.getCause();
		while ( cause != null ) {
			message += cause.getMessage();
			message += System.getProperty("line.separator");
			cause = cause.getCause();
		}
		if ( message.length() > 0 ) {
			udr.addStringValue("CauseMessage", udrException.getCause().getMessage());
		}
			
		TBasicUdrStruct udrPacket = new TBasicUdrStruct();
		udrPacket.addBigDecimalValue("IteratorId", new BigDecimal(iteratorId.longValue()));
		// The error packet has no Data field, so readers must check IsSuccess before asking for
		// the data.
		udrPacket.addIntegerValue("MaxCount", new Integer(0));
		udrPacket.addStructValue("Exception", udr);
		udrPacket.addBooleanValue("IsSuccess", new Boolean(false));
		return udrPacket;
	}
	
	/**
	 * Metoda sluzy do wygenerowania wyjatku UdrException oraz wywołuje go, jest to metoda <br>
	 * przeciwna to metody createPacketUdrException
	 * @param packet 		- Pakiet typu IteratorResponse
	 * @throws UdrException
	 */
	public static void generateUdrExceptionFromPacket(UdrStruct packet) throws UdrException 
	{
		// A packet without an Exception struct is left to getFieldStructValue to reject.
		UdrStruct exception = packet.getFieldStructValue("Exception");
		String causeMessage = null,
		exceptionMessage = null;
		
		if ( exception.hasField("Message") )
			exceptionMessage = exception.getFieldStringValue("Message");
		
		if ( exception.hasField("CauseMessage") )
			causeMessage = exception.getFieldStringValue("CauseMessage");
		
		// Without a Message field the method returns normally, and the caller carries on as if
		// nothing was thrown.
		if ( exceptionMessage != null ) {
			if ( causeMessage != null )
				throw new UdrException(exceptionMessage, new Throwable(causeMessage));
			else
				throw new UdrException(exceptionMessage);
		}
	}

	/**
	 * Metoda tworzy pakiet typu ReleaseResource
	 * @return pakiet typu ReleaseResource
	 */
	public static UdrStruct createPacketReleaseResource()  {
		return new TBasicUdrStruct();
	}


/**
 * Metoda tworzy iterator po stronie klienta<br>
 * dane pobierane sukcesywnie z serwera pakietami
 * @param connectionStruct		- Struktura UdrStruct przechowywane pakiety pobrane z serwera istotne do dzialania iteratora
 * @param connectionPacketId	- Identyfikator pakietu
 * @param connection			- Connection iteratora po stronie klienta
 * @return iterator pobierajacy kolejne paczki danych z serwera
 */
	public static UdrClosableIterator createTransmUdrClosableIterator(UdrStruct connectionStruct, String connectionPacketId , IGetNextPacket connection){
		return new TTransmUdrClosableIterator(connectionStruct, connectionPacketId, connection);
	}
	
	/**
	 * Identyfikator
	 */
	private static Long locIteratorId = new Long(0);
	
	/**
	 * Konstruktor
	 */
	public TResourceTransmTypes(){	}
	
	/**
	 * Emulacja funkcji lokalnej
	 */
	private static class TLocStructIterator implements  IStructIterator{
		/**
		 * Iterator 
		 */
		private UdrClosableIterator locIterator;
		
		/**
		 * identyfikator
		 */
		private Long locId;

		/**
		 * konstruktor
		 * @param locIterator
		 * @param locId
		 */
		TLocStructIterator(UdrClosableIterator locIterator, Long locId){
			// Pairs a server-side iterator with the id handed to the client.
			this.locIterator = locIterator;
			this.locId = locId;
		}

		@Override
		public UdrClosableIterator getIterator() {
			return locIterator;
		}

		@Override
		public Long getIteratorId() {
			return locId;
		}
	}

	
	/**
	 * Dodanie do listy naobywanych udrowych dancyh przez iterator
	 * @param iterators	-	iteratory
	 * @param iterator 	-	iterator uprzednio pobrany
	 * @return	Id iteratora
	 */
	public static Long addUdrIteratorToList(ArrayList<IStructIterator> iterators, UdrClosableIterator iterator)  {
		// The returned id is what the client sends back in NextIteratorData to reach this
		// iterator.
		long id = generateIteratorId();
		iterators.add(new TLocStructIterator(iterator, id));
		return id;
	}
	
	/**
	 * Metoda pozwalajaca otrzymac porcje wyselekcjonowanych udrowych danych<br>
	 * Jesli iterator zostal wyczerpany lub wystapil blad, iterator jest zamykany i usuwany z listy
	 * @param iterators - lista iteratora
	 * @param iteratorId	- Identyfikator Iteratora, z ktorego nastepuje pobranie struktury UdrStruct
	 * @param maxCount		- Maksymalna ilosc rekordow w tabeli
	 * @param journal	- Raportowanie błedów z Iteratora
	 * @return				- tabele uddr zawierajaca dane z pobranego iteratora
	 * @throws UdrException
	 */
	public static UdrTable getUdrTableFormStructIteratorListById(ArrayList<IStructIterator> iterators, Long iteratorId, int maxCount, IEventJournal journal) throws UdrException{
		// Serves one portion from the stored iterator. A portion shorter than maxCount means the
		// source is exhausted, so the iterator is then closed and dropped from the list.
		TBaseUdrTable dataForIterator = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		int i = 0;
		UdrClosableIterator iterator = null;
		int j = 0;
        //wyszukanie wzgledem Id odpowiedniego iteratora w liscie przechowywanych struktur
		for(int k=0;k<iterators.size();k++){
			// If an id occurs twice, the last match wins and its position is the one removed
			// later.
			if( iterators.get(k).getIteratorId().compareTo(iteratorId)==0){
				iterator = iterators.get(k).getIterator();
				j=k;
			}
		}
		// A missing id throws before the try block, so the list is left unchanged.
		if(iterator ==  null){
			throw new UdrException("Nie można przygotować tablicy structur - brak iteratora w liście.");
		}
		try {
			//pobranie danych 
			while( iterator.next()){
				UdrStruct dataForPacket = iterator.getCurrentValue();
				dataForIterator.addElement(dataForPacket);
				i++;
				// The check comes after adding, so no row is consumed without being sent. With
				// maxCount 0 or below, one row is still returned on each call.
				if(i >= maxCount){break;}
			}
			// When the source holds an exact multiple of maxCount, the last full portion keeps the
			// iterator. The next request then returns an empty table, and only that request closes
			// the iterator.
			if(i < maxCount){
				iterator.close();
				iterators.remove(j);
			}
			
			} catch (Throwable e) {
				journal.logEvent(Level.SEVERE, "Wystąpił błąd przy pobieraniu danych z  iteratora [Id = "+iteratorId.toString()+"], Błędny iterator został usunięty z listy");
				journal.logEvent(Level.SEVERE, "sql=" + iterator.getSql());
				journal.logEvent(Level.SEVERE, e.getMessage(),e);
			// On any failure the iterator is closed and removed before rethrowing, so the id
			// cannot be used again.
			iterator.close();
			iterators.remove(j);
			throw new UdrException(e.getMessage(),e);
			}
		
		return dataForIterator;
	}
	
	/**
	 * Ids start at 1 and rise by one for each registration. The counter is shared by all lists in
	 * the process, and 0 means none has been issued yet.
	 */
	private static Long generateIteratorId() {
		locIteratorId = new Long(locIteratorId.longValue()+1);
		return locIteratorId;
	}
	
	public interface IStructIterator{
		public UdrClosableIterator getIterator();
		public Long getIteratorId();
		
	}
	
	/**
	 * Turns an ASCII hex digit into its value 0–15, for example 'b' or 'B' into 11. Any other byte
	 * is returned unchanged.
	 */
	public static byte fromHex(byte c) {
		int b = (int)c;
		if (b >= '0' && b <= '9') {
			return (byte) (b - '0');
		} else if (b >= 'A' && b <= 'F') {
			return (byte) (b - 'A' + 10);
		} else if (b >= 'a' && b <= 'f') {
			return (byte) (b - 'a' + 10);
		}
		return (byte) b;
	}

	/**
	 * Turns a value 0–15 into an uppercase ASCII hex digit, for example 11 into 'B'. Values
	 * outside that range, including negatives, are returned unchanged.
	 */
	public static byte toHex(byte nybble) {
		int b = (int) nybble;
		if (b >= 0 && b <= 9) {
			return (byte) (b + '0');
		} else if (b >= 10 && b <= 15) {
			return (byte) (b - 10 + 'A');
		}
		return (byte) b;
	}


}
