/*
 * Reads a server-side result set on the client, one batch at a time: the held IteratorResponse
 * packet carries a table of rows, its MaxCount and its IteratorId. next walks the current table's
 * rows and, when they run out, fetches the following batch through the IGetNextPacket connection
 * only if that table was full. getCurrentValue reads the row at the shared index, so next must be
 * called before it.
 */
package pl.com.galnolix.remoteresources.transmtypes;

import pl.com.galnolix.fiscalprinter.ERemoteConnectionException;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udrchannel.UdrChannelException;

class TTransmUdrClosableIterator implements UdrClosableIterator {

	TTransmUdrClosableIterator(UdrStruct connectionStruct, String connectionPacketId, IGetNextPacket connection){
		locIteratorData = connectionStruct;
		locPacketId = connectionPacketId;
		locConn = connection;
	}
	
	/**
	 * The data structure that iterator keeps
	 */
	private UdrStruct locIteratorData = null;
	
	/**
	 * Id of the packet passed when requesting the next portion of data
	 */
	private String locPacketId = null;
	
	private IGetNextPacket locConn = null;
	
	private Long locId = null;
	
	/**
	 * Starts at -1 so the first call to next moves to row 0.
	 */
	private int index = -1;

	@Override
	public void close()  {
		// Only drops the held packet; nothing is sent over the connection.
		locIteratorData = null;
	}

	@Override
	public UdrStruct getCurrentValue() throws UdrException  {
		return (UdrStruct)TResourceTransmTypes.packetResultGetData(locIteratorData).getValue(index);
	}

	@Override
	public boolean next() throws UdrException  {
		index++;
		UdrTable table = TResourceTransmTypes.packetResultGetData(locIteratorData);
		
		if (table.getCount() > index){
			return true;
		}else{
			int maxCount = TResourceTransmTypes.packetResultMaxCount(locIteratorData);
			// A table shorter than MaxCount is the last batch: with MaxCount 100 and 37 rows, next
			// returns false at index 37, while a full table of 100 rows means more may follow.
			if(table.getCount() != maxCount){
				return false;
			}
			else{
				locId = TResourceTransmTypes.packetResultGetIteratorId(locIteratorData);
				try {
					locIteratorData = locConn.getNext(locId, locPacketId);
				} catch (ERemoteConnectionException e) {
					// Both connection failures are rewrapped so callers only deal with
					// UdrException.
					throw new  UdrException("Wystąpił błąd przy pobieraniu następnej paczki",e);
				} catch (UdrChannelException e) {
					throw new UdrException("Wystapil błąd przy pobieraniu nastepnej paczki",e);
				}
				
				locId = TResourceTransmTypes.packetResultGetIteratorId(locIteratorData);
				// jesli operacja na serwerze sie nie powiodla, generuje wyjatek udr i przekazuje go wyzej
				if(!TResourceTransmTypes.packetResultIsSuccess(locIteratorData))
				{
					TResourceTransmTypes.generateUdrExceptionFromPacket(locIteratorData);
				}
				
				// Set to 0, not -1, because the first row of the new batch becomes current in this
				// same call.
				index = 0;
				if(TResourceTransmTypes.packetResultGetData(locIteratorData).getCount() > index){
					return true;
				}else{
					return false;
				}
			}
		}
	}

	@Override
	public String getSql() {
		return "";
	}

}
