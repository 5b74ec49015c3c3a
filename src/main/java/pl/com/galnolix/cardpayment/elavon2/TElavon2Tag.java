/*
 * Holds one tag-length-value record in a little-endian binary format: a 4-byte tag, a 4-byte
 * length and the data bytes. createTag parses a record from a received buffer. For tag 0x20050 it
 * also splits the data, recursively, into counted records of nested tags. The createTagN,
 * createTagNC and createTagS methods build outgoing records from a number or a string, and
 * getBytes joins tag, length and data back into bytes. getLenght is the total encoded size, which
 * callers add to an offset to step to the next record in a buffer.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.stela.tools.TTools;

public class TElavon2Tag {

	private boolean isMultiRecord = false;
	/**
	 * Tag bytes with the most significant byte first, as getTag reads them.
	 */
	private byte[] byteTag;
	/**
	 * Length field in output order: createTag copies it reversed from the buffer, and the create
	 * methods fill it least significant byte first.
	 */
	private byte[] byteLenght;
	private byte[] byteData;
	private int multiRecordNumber;
	private List<List<TElavon2Tag>> multiRecordData;

	public byte[] getData() {
		return byteData;
	}

	public int getLenght() {
		// Encoded size is the 8 header bytes plus the data, so 5 data bytes give 13; the parsing
		// loops advance by this.
		return byteData.length + 8;
	}

	public int getTag() {
		// Example: byteTag 00 02 00 50 gives 0x20050, the multi-record tag. A top byte of 0x80 or
		// more overflows to a negative int.
		return (byteTag[3] & 255) + ((byteTag[2] & 255) * 256) + ((byteTag[1] & 255) * 256 * 256) + ((byteTag[0] & 255) * 256 * 256 * 256);
	}

	public void createTag(byte[] buffer, int offset) {

		this.byteTag = new byte[4];
		// The buffer holds the tag least significant byte first at offset to offset+3, so it is
		// reversed here.
		this.byteTag[0] = buffer[offset + 3];
		this.byteTag[1] = buffer[offset + 2];
		this.byteTag[2] = buffer[offset + 1];
		this.byteTag[3] = buffer[offset + 0];
		this.byteLenght = new byte[4];
		this.byteLenght[0] = buffer[offset + 7];
		this.byteLenght[1] = buffer[offset + 6];
		this.byteLenght[2] = buffer[offset + 5];
		this.byteLenght[3] = buffer[offset + 4];
		int dataLength = 0;
		for (int i = 0; i < 4; i++) {
			// Little-endian length: bytes 0A 00 00 00 give 10. A top byte of 0x80 or more shifts
			// into the sign bit and gives a negative value, which the check below rejects.
			dataLength = dataLength + ((buffer[offset + 4 + i] & 255) << (8 * i));
		}
		// Rejects a length that would run past the end of buffer, counting the 8 header bytes.
		if (dataLength < 0 || dataLength > buffer.length - offset - 8) {
			throw new IllegalArgumentException("Nieprawidłowa długość danych znacznika: " + dataLength);
		}

		this.byteData = TTools.subTable(buffer, offset + 8, dataLength);

		if (getTag() == 0x20050) {
			isMultiRecord = true;
			if (this.byteData.length < 2) {
				throw new IllegalArgumentException("Nieprawidłowa długość danych znacznika wielorekordowego");
			}
			// The record count is the first two data bytes read little-endian, so 03 00 gives 3.
			multiRecordNumber = Integer.parseInt(TTools.bytes2HexString(new byte[] { this.byteData[1], this.byteData[0] }), 16);
			multiRecordData = new ArrayList<List<TElavon2Tag>>(multiRecordNumber);
			int p = 2;
			for (int n = 0; n < multiRecordNumber; n++) {
				// Each record has a 9-byte header whose bytes 4 to 7 hold a little-endian length.
				// The nested tags take that length minus one bytes after the header, so a length
				// of 13 means 12 bytes of tags.
				if (p + 9 > this.byteData.length) {
					throw new IllegalArgumentException("Nieprawidłowa długość rekordu znacznika wielorekordowego");
				}
				int len = 0;
				for (int i = 0; i < 4; i++) {
					len = len + ((this.byteData[p + 4 + i] & 255) << (8 * i));
				}
				len--;
				p = p + 9;
				if (len < 0 || len > this.byteData.length - p) {
					throw new IllegalArgumentException("Nieprawidłowa długość rekordu znacznika wielorekordowego: " + len);
				}
				List<TElavon2Tag> tags = new ArrayList<TElavon2Tag>();
				byte[] tagsData = TTools.subTable(this.byteData, p, len);
				for (int t = 0; t < tagsData.length;) {
					TElavon2Tag tag = new TElavon2Tag();
					// Nested tags are parsed recursively from the record slice; a bad nested
					// length throws out of the whole parse.
					tag.createTag(tagsData, t);
					tags.add(tag);
					t = t + tag.getLenght();
				}
				p = p + len;
				multiRecordData.add(tags);
			}
		}
	}

	public boolean isMultiRecordTag() {
		return isMultiRecord;
	}

	public int getMultiRecordNumber() {
		return multiRecordNumber;
	}

	public List<TElavon2Tag> getRecordTags(int recordNumber) {
		// The index is zero-based and must be below getMultiRecordNumber. multiRecordData is null
		// for a tag not parsed as multi-record.
		return multiRecordData.get(recordNumber);
	}

	public void createTagN(byte[] tag, int maxLength, int data) {
		// The input tag bytes are stored reversed, so getBytes emits them in the opposite order to
		// the array passed in.
		this.byteTag = new byte[4];
		this.byteTag[0] = tag[3];
		this.byteTag[1] = tag[2];
		this.byteTag[2] = tag[1];
		this.byteTag[3] = tag[0];
		this.byteLenght = new byte[4];
		// The length field carries maxLength, not the size of the encoded data.
		this.byteLenght[0] = (byte) maxLength;
		this.byteLenght[1] = (byte) (maxLength >> 8);
		this.byteLenght[2] = (byte) (maxLength >> 16);
		this.byteLenght[3] = (byte) (maxLength >> 24);
		String s = TTools.strMax(Integer.toHexString(data), maxLength);
		// Pads to an even digit count so hex decoding yields whole bytes: the hex 12c becomes 012c
		// and then the bytes 01 2C.
		if ((s.length() % 2) != 0) {
			s = "0" + s;
		}
		this.byteData = TTools.hexString2Bytes(s);

	}

	public void createTagNC(byte[] tag, int maxLength, int data) {
		this.byteTag = new byte[4];
		this.byteTag[0] = tag[3];
		this.byteTag[1] = tag[2];
		this.byteTag[2] = tag[1];
		this.byteTag[3] = tag[0];
		this.byteLenght = new byte[4];
		this.byteLenght[0] = (byte) maxLength;
		this.byteLenght[1] = (byte) (maxLength >> 8);
		this.byteLenght[2] = (byte) (maxLength >> 16);
		this.byteLenght[3] = (byte) (maxLength >> 24);
		// Digits are ASCII, right-aligned and zero-padded to maxLength. byteData is null when the
		// number has more digits than that.
		this.byteData = int2NCBytes(data, maxLength);
	}

	public void createTagS(byte[] tag, int maxLength, String data) {
		this.byteTag = new byte[4];
		this.byteTag[0] = tag[3];
		this.byteTag[1] = tag[2];
		this.byteTag[2] = tag[1];
		this.byteTag[3] = tag[0];

		// The length field is the string length capped at maxLength.
		if (data.length() <= maxLength) {
			maxLength = data.length();
		}
		this.byteLenght = new byte[4];
		this.byteLenght[0] = (byte) maxLength;
		this.byteLenght[1] = (byte) (maxLength >> 8);
		this.byteLenght[2] = (byte) (maxLength >> 16);
		this.byteLenght[3] = (byte) (maxLength >> 24);
		this.byteData = TTools.string2Bytes(data, maxLength);
	}

	public String getDataC() {
		return TTools.convertPl(TTools.strLSBBytes(byteData), TTools.PlCharSet.LATINII, TTools.PlCharSet.UTF8);
	}

	public int getDataN() {
		// Reads the data as a big-endian two's-complement number, so a leading byte of 0x80 or
		// more gives a negative value. Only the low 32 bits are kept, and empty data makes
		// BigInteger throw NumberFormatException.
		BigInteger bi = new BigInteger(byteData);
		return bi.intValue();
	}

	public int getDataNC() {
		// Decodes with the platform default charset; any non-digit byte makes parseInt throw
		// NumberFormatException.
		String s = new String(this.byteData);
		return Integer.parseInt(s);
	}

	public String getDataS() {
		return TTools.convertPl(TTools.strLSBBytes(byteData), TTools.PlCharSet.WINDOWS, TTools.PlCharSet.UTF8);
	}

	public String getDataH() {
		return new String(byteData).trim();
	}

	public String getDataHC() {
		return new String(byteData);
	}

	public byte[] getBytes() {
		return TTools.joinTables(byteTag, byteLenght, byteData);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : getBytes()) {
			sb.append(String.format(" 0x%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Example: n 42 with length 5 gives the bytes of 00042, since 48 is the ASCII code of 0.
	 */
	private static byte[] int2NCBytes(int n, int length) {

		String result = Integer.valueOf(n).toString();
		if (result.length() > length) {
			return null;
		}

		byte[] outData = new byte[length];
		for (int i = 0; i < length; i++) {
			outData[i] = 48;
		}
		// cyfry wyrównane do prawej, uzupełnione zerami z lewej
		int k = length - result.length();

		for (int i = 0; i < result.length(); i++) {
			outData[k + i] = (byte) result.charAt(i);
		}
		return outData;
	}

}
