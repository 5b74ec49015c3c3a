package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Interface odbiorcy polecen sterowników drukarek fiskalnych obs³uguj¹cy
 * zdalne po³¹czenia z drukark¹.
 */
public interface IFPRemoteConnection {

	/**
	 * lock can fail with ERemoteConnectionException, while release declares no checked exception
	 * and so fits a finally block.
	 */
	public void lock() throws ERemoteConnectionException;

	public void release();

	public UdrStruct sendAndReceive(final UdrStruct aRequestData) throws ERemoteConnectionException;

	public void setMessageListener(IFPMessageListener aMsgListener);

	/**
	 * Poinformowanie o zakoñczeniu korzystania z po³¹czenia.
	 */
	public void close();
}
