package pl.com.galnolix.cardpayment.firstdata;

import pl.com.galnolix.stela.tools.TTools;

/**
 * One element of a terminal message: tag number, length bytes and data, in that order in getBytes.
 */
public class TFirstDataTag {
	private byte byteData[];
	private byte byteLenght[];
	private byte byteTag[];
	
	public byte[] getData() { return byteData; }
	
	/**
	 * Metoda zwraca numer tagu.
	 * <br>Dla tagu dwubajtowego pierwszy bajt jest starszym bajtem numeru.
	 * @return int numer tagu.
	 */
	public int getTag() { return byteTag.length == 1 ? byteTag[0] & 0xff : (byteTag[1] & 0xff) + (byteTag[0] & 0xff ) * 256; } 
	
	/**
	 * Metoda zwraca rozmiar tagu. 
	 * <br>Suma bajtów numeru tagu, długości i danych.
	 * @return int Ilość bajtów przypadających na Tag.
	 */
	public int getLenght() { return byteTag.length + byteLenght.length + byteData.length; }
	
	/**
	 * Uses the same conversion as getValueAsString.
	 */
	public String getValue() { return TTools.convertPl(TTools.strLSBBytes(byteData), TTools.PlCharSet.WINDOWS, TTools.PlCharSet.UTF8); }
	
	/**
	 * Tworzy obiekt tag'a
	 */
	public void createTag(String tagHex, String value) { 
		byteTag = TTools.hexString2Bytes( tagHex );
		byteLenght = new byte[2];
		// The length is written as two bytes, high byte first: 300 gives 0x01 0x2C.
		byteLenght[0] = (byte) (value.length() >> 8 & 0xff);
		byteLenght[1] = (byte) (value.length() >> 0 & 0xff);
		byteData =  TTools.strLSBBytes(value);
	}
	
	/**
	 * Metoda odczytuje z tablicy numer tagu, długość oraz dane tagu.
	 * @param myarray tablica bajtów do wydobycia wartości
	 * @param offset pozycja w tablicy, od której zaczyna się tag
	 */
	public void createTag( byte[] myarray, int offset ) {
		int o = offset;
		int size;
		
		// The tag is two bytes when its low five bits are all set, or when it starts with 0x1A,
		// 0x1B or 0x1C. For example, 0x9F 0x02 reads as 0x9F02.
		if((myarray[o] & (byte)0x1f) == 0x1f || myarray[o] == 0x1a || myarray[o] == 0x1b || myarray[o] == 0x1c) {
			byteTag = new byte[2]; // tag dwubajtowy
			byteTag[0] = myarray[o++];
			byteTag[1] = myarray[o++];
		} else {
			byteTag = new byte[1]; // tag jednobajtowy
			byteTag[0] = myarray[o++];
			
		}
		
		// The length takes two bytes when the high bit is set or the byte is zero. Tags 1A15 and
		// 1A16 always use two bytes. For example, 0x01 0x2C gives 300.
		if( ((myarray[o] & (byte)0x80) != 0) || (myarray[o] == (byte)0x00) || TTools.bytes2HexString(byteTag).equals("1A15") || TTools.bytes2HexString(byteTag).equals("1A16") ) { // długość kodowana jest na dwóch bajtach
			byteLenght = new byte[2];
			byteLenght[0] = myarray[o++];
			byteLenght[1] = myarray[o++];
			size = ((byteLenght[0] & 0xff) << 8) | (byteLenght[1] & 0xff);
		} else {
			byteLenght = new byte[1];
			byteLenght[0] = myarray[o++];
			size = (byteLenght[0] & 0xff);
		}
		
		// Clamps the declared length to the bytes remaining, so truncated input gives shorter
		// data. Tag or length bytes past the array end still throw ArrayIndexOutOfBoundsException.
		size = Math.max(0, Math.min(size, myarray.length - o));
		byteData = TTools.subTable(myarray, o, size );		
	}
	
	/**
	 * Metoda zwraca dane tagu jako tekst.
	 * @return string zbudowany z danych tagu
	 */
	public String getValueAsString() {
		return TTools.convertPl(TTools.strLSBBytes(byteData), TTools.PlCharSet.WINDOWS, TTools.PlCharSet.UTF8);	
	}
	
	/**
	 * Metoda zwraca dane tagu jako tekst heksadecymalny.
	 * @return string zbudowany z danych tagu, jako heksadecymalna reprezentacja bajtów.
	 */
	public String getValuesAsHexString() { return TTools.bytes2HexString( byteData ); }
	
	/**
	 * Metoda zwraca dane tagu jako liczbę zapisaną w BCD.
	 * @return int Wynik konwersji bajtów BCD na int.
	 */
	public int getValueAsNumber() { return  TTools.bcdBytes2Int( byteData ); };

	/**
	 * Metoda łączy tablice w tagu, tworząc zestaw elementów wchodzących w skład tagu.
	 * <br>
	 */
	public byte[] getBytes() { return TTools.joinTables( byteTag, byteLenght, byteData ); }

	
	/**
	 * Prints the whole encoded element, for example " 0x9F 0x02 0x01 0x05".
	 */
	public String toString() { 
		StringBuilder b = new StringBuilder();
		
		byte[] t = this.getBytes();
		for( int i = 0, l = t.length; i < l; i++ ) {
			b.append(String.format(" 0x%02X",t[i]));
		}
		return b.toString();
	}
}
