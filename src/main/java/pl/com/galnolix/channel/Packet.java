package pl.com.galnolix.channel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Kontener wysyłanych i odbieranych pakietów.
 */
public interface Packet {
	/**
	 * @return Logiczny opis pakietu
	 */
	String getDesc();
	/**
	 * @return Wysyłane bądź odbierane dane w postaci obiektu <code>UdrStruct</code>
	 */
	UdrStruct getData();
	/**
	 * @return Identyfikator nazwy pakietu
	 */
	String getId();
}
