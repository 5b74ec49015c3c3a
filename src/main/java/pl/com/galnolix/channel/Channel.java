package pl.com.galnolix.channel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs kanału komunikacji generycznej.
 */
public interface Channel {
	/**
	 * Wysyła strukturę i opis logiczny pakietu.
	 * @param data Struktura
	 * @param desc Logiczny opis pakietu
	 * @param id Identyfikator nazwy pakietu
	 * @param clientId Identyfikator klienta
	 * @throws XmlException Zgłaszany jest, gdy wystąpi problem z wysyłaniem danych
	 */
	void send(UdrStruct data, String desc, String id, long clientId) throws XmlException;
	/**
	 * Odbiera pakiet.
	 * @return Struktura odebranego pakietu z logicznym opisem
	 * @throws XmlException Zgłaszany jest, gdy wystąpi problem z otrzymaniem i/lub parsowaniem pakietu
	 */
	Packet receive() throws XmlException;
	/**
	 * Ustawia codec obsługujący identyfikatory.
	 * @param newCodec Codec obsługujący konwersję identyfikatorów
	 */
	void setCodec(IdentifierCodec newCodec);
}
