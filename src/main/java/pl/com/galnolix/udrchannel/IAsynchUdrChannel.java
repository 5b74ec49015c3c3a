package pl.com.galnolix.udrchannel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Kanał dwustronnego przekazywania obiektów UdrStruct przez strumienie we/wy.
 * Tworzony przez UdrChannelFactory.
 */
public interface IAsynchUdrChannel {
	/**
	 * Odbiera pakiet.
	 * @return odebrany pakiet
	 * @throws UdrChannelException gdy nie udało się odebrać pakietu; tag 1 - nie odebrano danych
	 */
	IUdrPacket receive() throws UdrChannelException;

	/**
	 * Wysyła pakiet.
	 * @param locPack dane pakietu
	 * @param packetDesc opis pakietu
	 * @param packetId identyfikator pakietu
	 * @param receiveTimeOut czas oczekiwania
	 * @throws UdrChannelException gdy nie udało się wysłać pakietu
	 */
	void send(UdrStruct locPack, String packetDesc, String packetId, long receiveTimeOut) throws UdrChannelException;

	/**
	 * Ustawia obiekt przekształcający identyfikatory.
	 * @param locConv konwerter identyfikatorów
	 */
	void setUdrIdentifierConverter(IUdrIdentifierConverter locConv);
}
