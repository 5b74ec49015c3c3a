package pl.com.galnolix.udrchannel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Pakiet przesyłany kanałem IAsynchUdrChannel: dane, opis i identyfikator pakietu.
 */
public interface IUdrPacket {
	/**
	 * @return dane pakietu
	 */
	UdrStruct getData();

	/**
	 * @return opis pakietu
	 */
	String getDesc();

	/**
	 * @return identyfikator pakietu
	 */
	String getId();
}
