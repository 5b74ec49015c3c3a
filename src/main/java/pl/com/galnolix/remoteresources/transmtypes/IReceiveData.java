package pl.com.galnolix.remoteresources.transmtypes;

import java.io.InvalidObjectException;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Implementations report through getDataType which of the two getters holds the received data, and
 * callers check it first. Both getters declare InvalidObjectException.
 */
public interface IReceiveData {
/**
 * Typ wyliczeniowy rodzaju danych otrzymanych z polecenia w postaci pakietu<br>
 * <b>UdrStruct</b> 	- na podstawie polecania uzyskamu obiekt UdrStruct<br>
 * <b>UdrIterator</b>	- na postawie poleca uzyskujemy obiekt UdrClosableIterator
 */
	public enum ReceiveDataType{UdrStruct,UdrIterator};
	
/**
 * Metoda sluzy do pobrania rodzaju danych<br>
 * <b>UdrStruct</b>     - na podstawie polecania uzyskamu obiekt UdrStruct<br>
 * <b>UdrIterator</b>	- na postawie poleca uzyskujemy obiekt UdrClosableIterator
 * @return 	- rodzaj otrzymanych danych
 */
	public ReceiveDataType getDataType();
	
/**
 * Metoda sluzaca do pobrania danych z Connection w postaci UdrStruct
 * @return - obiekt UdrStruct
 */
	public UdrStruct getReceiveDataAsStruct() throws InvalidObjectException;
	
/**
 * Metoda sluzaca do pobrania danych z Connection w postaci UdrClosableIterator
 * @return - obiekt UdrClosableIterator
 */
	public UdrClosableIterator getReceiveDataAsIterator() throws InvalidObjectException;
}
