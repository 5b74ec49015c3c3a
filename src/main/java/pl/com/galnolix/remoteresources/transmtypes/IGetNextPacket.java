package pl.com.galnolix.remoteresources.transmtypes;

import pl.com.galnolix.fiscalprinter.ERemoteConnectionException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.UdrChannelException;

/**
 * Pobiera od drugiej strony połączenia kolejną porcję danych iteratora.
 */
public interface IGetNextPacket {
	/**
	 * @param iteratorId identyfikator iteratora po drugiej stronie
	 * @param packetId identyfikator pakietu, którym przesyłany jest iterator
	 * @return pakiet z kolejną porcją danych (IteratorResponse)
	 * @throws ERemoteConnectionException gdy odpowiedź nie nadeszła
	 * @throws UdrChannelException błąd kanału komunikacji
	 */
	UdrStruct getNext(Long iteratorId, String packetId) throws ERemoteConnectionException, UdrChannelException;
}
