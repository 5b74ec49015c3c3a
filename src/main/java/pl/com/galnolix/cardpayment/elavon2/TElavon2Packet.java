package pl.com.galnolix.cardpayment.elavon2;

import java.math.BigInteger;
import java.util.ArrayList;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Klasa reprezentująca pakiet w protokole Elavon2 komunikacji z terminalem płatniczym 
 *
 */
public class TElavon2Packet {
	private int header;
	private int protocolVersion; 
	private int messageType;
	private TElavon2Tag[] tlv;
	
	TElavon2Packet() {}

	/**
	 * Metoda dokonująca parsowania odebrianego wiadomości
	 * @param frame tablica bajtów odebranych od terminala
	 * @throws ECardPaymentException gdy nie można sparsować pakietu
	 */
	void parsePacket(byte[] frame) throws ECardPaymentException{
		// Eight bytes is the bare header: 4 length bytes, 2 version bytes and 2 type bytes.
		if (frame.length < 8){
			throw new ECardPaymentException("Nieprawidłowa długość odebranego pakietu");
		}
		try {
			// The length is little-endian in bytes 0..3 and is reversed here to form a big-endian
			// hex string. For example, 0A 00 00 00 gives 10, so header is 18. A value of 2^31 or
			// more does not fit in an int and ends as a parse error.
			byte[] byteStrLngth = new byte[4];
			byteStrLngth[0] = frame[3];
			byteStrLngth[1] = frame[2];
			byteStrLngth[2] = frame[1];
			byteStrLngth[3] = frame[0];
			header = Integer.parseInt(TTools.bytes2HexString(byteStrLngth), 16) + 8; //dlugosc danych powiekszona o 8 bajtow naglowka
			// Bytes 4..5 are read as a signed big-endian number, e.g. 00 02 gives 2, the same
			// version that createPacket writes.
			protocolVersion = new BigInteger(TTools.subTable(frame, 4, 2)).intValue();
			// Type is little-endian in bytes 6..7, e.g. 01 02 gives 0x0201. TElavonPacket reads
			// its type in the opposite byte order.
			messageType = (frame[6] & 0xFF) + (frame[7] & 0xFF) * 256;
			ArrayList<TElavon2Tag> list = new ArrayList<TElavon2Tag>();
			byte rawFrame[] = TTools.subTable(frame, 8, frame.length - 8);
			int nextTagOffset = 0;
			while (nextTagOffset < rawFrame.length){
				TElavon2Tag nextTag = new TElavon2Tag();
				nextTag.createTag(rawFrame, nextTagOffset);
				list.add(nextTag);
				// Advances by the whole encoded size of the tag just parsed.
				nextTagOffset = nextTagOffset + nextTag.getLenght();
			}
			tlv = list.toArray(new TElavon2Tag[list.size()]);
		}catch (Exception e){
			// Any failure, including index errors from a truncated tag, is reported as
			// ECardPaymentException.
			throw new ECardPaymentException("Błąd parsowania pakietu", e);
		}
	}
	
	/**
	 * Zwraca długość odebranego pakietu
	 * @return number length
	 */
	public int getHeader(){
		// Payload length plus the 8 header bytes, i.e. the expected total frame size.
		return header;
	}
	
	/**
	 * Zwraca wersję protokołu użytego przez terminal
	 * @return number of version
	 */
	public int getProtocolVersion(){
		return protocolVersion;
	}
	
	/**
	 * Zwraca typ komunikatu
	 * @return number of type
	 */
	public int getMessageType(){
		return messageType;
	}
	
	/**
	 * 
	 * @param tagId search id tag
	 * @return tag if exists or null
	 */
	public TElavon2Tag getTag(int tagId){
		// Requires a successful parsePacket first, because tlv is null until then. Returns the
		// first match.
		for(TElavon2Tag tag : tlv)
			if(tag.getTag() == tagId)
				return tag;
		return null;
	}
	
	public TElavon2Tag[] getTags(){
		return tlv;
	}
	
	/**
	 * Tworzy pakiet do komunikacji w protokole Elavon2
	 * @param eltIdent typ komunikatu zapisany szesnastkowo
	 * @param tags pojedyncze tagi TLV , które powinny zostać umieszczone w povstałej tablicy bajtów.
	 * @return tablica bajtów
	 */
	static byte[] createPacket(String eltIdent, TElavon2Tag ...tags){
		// Version is always written as 00 02.
		byte[] Version = new byte[]{0, 2};
		// eltIdent is hex and only its low 16 bits are written, little-endian: "0102" gives bytes
		// 02 01.
		long a1 = Long.parseLong(eltIdent, 16);
		byte[] Type1 = new byte[]{(byte)(a1&0xff), (byte)((a1>>8)&0xff)};
		
		byte[][] tag2D = new byte[tags.length][];
		for(int i=0; i<tags.length; i++){
			tag2D[i] = tags[i].getBytes();
		}
		byte[] tagTbl = TTools.joinTables(tag2D);
		// The length counts only the tag bytes, not the 8-byte header, and is written
		// little-endian, e.g. 300 gives 2C 01 00 00.
		int Length = tagTbl.length;
		byte[] len = new byte[4];
		len[0] = (byte)(0xFF & Length);
		len[1] = (byte)(0xFF & Length >> 8);
		len[2] = (byte)(0xFF & Length >> 16);
		len[3] = (byte)(0xFF & Length >> 24);
		
		byte[] ret = TTools.joinTables(len, Version, Type1, tagTbl);
		
		return ret;
	}
}
