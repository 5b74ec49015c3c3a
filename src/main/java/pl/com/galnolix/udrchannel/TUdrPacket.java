package pl.com.galnolix.udrchannel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Klasa pakietu na poziomie warstwy Session.
 */
class TUdrPacket implements IUdrPacket {
	/** Obiekt UdrStruct przechowyjący dane */
	private UdrStruct locData = null;
	/** Opis przesyłanego pakietu. */
	private String locPacketDesc = "";
	/** Identyfikator przesyłanego pakietu. */
	private String locPacketId = "";
	
	public TUdrPacket(String packetDesc, UdrStruct packetData, String locPacketId) {
		// The references are stored as given. packetData is not copied, so later changes to the
		// struct are visible through getData().
		this.locPacketDesc = packetDesc;
		this.locData = packetData;		
		this.locPacketId = locPacketId;
	}
	
	@Override
	public UdrStruct getData() {
		return locData;
	}

	@Override
	public String getDesc() {
		return locPacketDesc;
	}

	@Override
	public String getId() {
		return locPacketId;
	}
}
