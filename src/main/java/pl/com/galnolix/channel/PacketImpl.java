package pl.com.galnolix.channel;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Implementacja interfejsu <code>Packet</code> dla obsługi wysyłanych i odebranych pakietów.
 */
class PacketImpl implements Packet {
	
	private String desc = "";
	private UdrStruct data = null;
	private String id = "";

	
	/**
	 * Tworzy wypełniony pakiet.
	 * @param desc Logiczny opis pakietu
	 * @param data Struktura zawierająca dane
	 * @param id Identyfikator nazwy pakietu
	 */
	public PacketImpl(String desc, UdrStruct data, String id) {
		// Values are stored as given. A null does not fall back to the empty defaults, and the
		// struct is shared, not copied.
		this.desc = desc;
		this.data = data;
		this.id = id;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public UdrStruct getData() {
		return data;
	}

	@Override
	public String getId() {
		return id;
	}
}
