/*
 * Parses one frame received from the eService terminal into its header direction, task type,
 * operation code, free-form data field and optional tags. The constructor checks each fixed field
 * by position and throws ECardPaymentException for an unknown value. A constructed packet
 * therefore has all three enums set, while its tags are parsed best-effort and may be empty.
 */
package pl.com.galnolix.cardpayment.eservice;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.stela.tools.TTools;

class TEservicePacket {

	final TEserviceTerminal.UPHeader _01upHeader;
	final TEserviceTerminal.TaskType _02taskType;
	final TEserviceTerminal.Operation _03operation;
	final String _04data;
	final TTag[] _05tags;

	TEservicePacket(byte[] packet) throws ECardPaymentException {

		// budowa pakietu
		// 00 <STX>
		// 01 nagłówek skierowany do terminala („UP0”)
		// lub
		// nagłówek skierowany do POS-a („UP1”)
		// 04 typ aplikacji [„01”, „02”, „03”, „04”]
		// 06 opcód: „01”
		// 08 <FS> 1C
		// 09 Typ pola danych, standardowe, znaki ASCII,
		// terminowane do znaku FS
		// FS <FS> 1C

		// Min długość pakietu to:
		// <STX>"UP0"<TaskType><Opcode><FS><FS><ETX><CHECHKSUM>
		if (packet.length < 12) {
			// Twelve bytes is the smallest frame in the layout above, with empty data.
			throw new ECardPaymentException("Nieprawidłowa długość odebranego pakietu");
		}

		// Bytes 1 to 3 hold the direction header; byte 0, the STX, is not checked.
		String s = TTools.bytes2String(TTools.subTable(packet, 1, 3));
		if (s.equals("UP0")) {
			_01upHeader = TEserviceTerminal.UPHeader.UP0_toTerminal;
		} else if (s.equals("UP1")) {
			_01upHeader = TEserviceTerminal.UPHeader.UP1_toPC;
		} else {
			throw new ECardPaymentException("Nieprawidłowy nagłówek (UP0/UP1): " + s);
		}

		s = TTools.bytes2String(TTools.subTable(packet, 4, 2));
		if (s.equals("01")) {
			_02taskType = TEserviceTerminal.TaskType.tt_01CardPayment;
		} else if (s.equals("02")) {
			_02taskType = TEserviceTerminal.TaskType.tt_02Fleet;
		} else if (s.equals("03")) {
			_02taskType = TEserviceTerminal.TaskType.tt_03TopUp;
		} else if (s.equals("04")) {
			_02taskType = TEserviceTerminal.TaskType.tt_04EVoucher;
		} else {
			throw new ECardPaymentException("Nieprawidłowy identyfikator zadania w pakiecie: " + s);
		}

		s = TTools.bytes2String(TTools.subTable(packet, 6, 2));
		if (s.equals("01")) {
			_03operation = TEserviceTerminal.Operation.op_01StartApplication;
		} else if (s.equals("51")) {
			_03operation = TEserviceTerminal.Operation.op_51EndTransaction;
		} else if (s.equals("52")) {
			_03operation = TEserviceTerminal.Operation.op_52Progress;
		} else if (s.equals("53")) {
			_03operation = TEserviceTerminal.Operation.op_53BatchInfo;
		} else if (s.equals("70")) {
			_03operation = TEserviceTerminal.Operation.op_70CashierDialog;
		} else if (s.equals("71")) {
			_03operation = TEserviceTerminal.Operation.op_71CashierDialogResult;
		} else {
			throw new ECardPaymentException("Nieprawidłowy typ operacji w pakiecie: " + s);
		}

		// Kolejne bajty <FS><FS>
		if (packet[8] != 0x1C) {
			throw new ECardPaymentException("Ósmym znakiem pakietu nie jest FS");
		}
		// Odczytaj dane pakietu
		StringBuilder sb = new StringBuilder();
		// Data runs from byte 9 up to the next FS or the end of the packet. Each byte becomes one
		// char, so sb.length() equals the byte count.
		int i = 9;
		while (i < packet.length) {
			if (packet[i] == 0x1C) {
				break;
			}
			sb.append((char) packet[i]);
			i++;
		}
		_04data = sb.toString();

		// Opcjonalnie mogą wystąpić znaczniki
		List<TTag> tagsList = new ArrayList<TTag>();

		// po danych pomijany jest jeden bajt FS
		i = 10 + sb.length();
		// Tag bytes start after the FS that ends the data and exclude the final byte; data ABC
		// puts that FS at 12 and the tags at 13. Without an ending FS, l is negative and no tags
		// are read.
		int l = packet.length - i - 1;
		if (l > 0) {
			byte[] tmp = TTools.subTable(packet, i, l);
			try {
				// Tag bytes arrive as hex text and are decoded to binary first. TTag then parses
				// them one after another, each time advancing by the tag's encoded size.
				tmp = TTools.hexString2Bytes(TTools.strLSBBytes(tmp));
				i = 0;
				while (i < tmp.length) {
					TTag tag = TTag.createReceived(tmp, i);
					tagsList.add(tag);
					i = i + tag.getBytes().length;
				}
			} catch (Exception e) {
				// W razie błędu w przetworzeniu znaczników pozostają te odczytane dotąd
			}

		}

		_05tags = tagsList.toArray(new TTag[tagsList.size()]);
	}
};
