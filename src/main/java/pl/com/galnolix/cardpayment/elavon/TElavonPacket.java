/*
 * Parses a received terminal frame into a message type and a sequence of TTag fields, then lets
 * callers look a field up by number. Parsing happens once in the constructor and the result is
 * kept in final fields.
 */
package pl.com.galnolix.cardpayment.elavon;

import java.util.ArrayList;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.stela.tools.TTools;

class TElavonPacket {
	final int messageType;
	final TTag[] tTags;
	
	TElavonPacket(byte[] frame) throws ECardPaymentException{
		ArrayList<TTag> list = new ArrayList<TTag>();
		// Big-endian 16-bit type from bytes 4 and 5: frame[4]=0x01, frame[5]=0x02 gives 1*256+2 =
		// 258.
		messageType = (frame[5] & 0xFF) + (frame[4] & 0xFF) * 256;
		
		// Tags start at offset 6. The length argument of frame.length - 8 keeps the last two bytes
		// out of the tag area.
		byte rawFrame[] = TTools.subTable(frame, 6, frame.length - 8);
		int nextTagOffset = 0;
		while (nextTagOffset < rawFrame.length){
			TTag nextTag = TTag.createReceived(rawFrame, nextTagOffset);
			list.add(nextTag);
			// Each tag's own encoded length moves the offset to the next tag.
			nextTagOffset = nextTagOffset + nextTag.getBytes().length;
		}
		tTags = list.toArray(new TTag[list.size()]);
	}
	
	/**
	 * Linear search that returns the first tag with the field number. When none matches it throws,
	 * never returns null.
	 */
	TTag findTag(int field) throws ECardPaymentException{
		for (TTag tag : tTags){
			if (tag.getField() == field){
				return tag;
			}
		}
		throw new ECardPaymentException("Nie znaleziono pola (TAG-u) w otrzymanej odpowiedzi terminala.");
	}
}
