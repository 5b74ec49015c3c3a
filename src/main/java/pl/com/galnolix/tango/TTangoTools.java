package pl.com.galnolix.tango;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class TTangoTools {

	public static byte[] subTable(byte[] table, int begin, int length) {
		if (begin < 0 || begin >= table.length) {
			return new byte[0];
		}
		if (length <= 0) {
			return new byte[0];
		}
		if (begin + length > table.length) {
			length = table.length - begin;
		}
		byte tmp[] = new byte[length];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = table[begin];
			begin++;
		}
		return tmp;
	}

	public static byte[] stringToByteArray(String string) {
		byte tmp[] = new byte[string.length()];
		char[] c = string.toCharArray();
		for (int i = 0; i < string.length(); i++) {
			tmp[i] = (byte) (c[i] & 0xFF);
		}
		return tmp;
	}

	public static String byteArrayToString(byte[] tab) {
		return new String(tab, 0);
	}

	public static byte[] createPacket(String packet, boolean sendSTX) {

		String msg;

		// ETX ends the last packet, ETB an intermediate one
		if (sendSTX) {
			msg = packet + "\u0003";
		} else {
			msg = packet + "\u0017";
		}

		String crc = String.format("%04X", calculateCRC(stringToByteArray(msg)));
		crc = crc.substring(crc.length() - 4, crc.length());

		msg = "\u0002" + msg + crc;

		return stringToByteArray(msg);
	}

	public static int calculateCRC(byte[] data) {
		short crc = 0;
		for (int i = 0; i < data.length; i++) {
			crc = (short) (crc ^ ((data[i] & 0xFF) << (i % 9)));
		}
		return crc;
	}

	public static String parsePacket(byte[] packet, boolean In) {
		String s = new String(packet)
				.replaceAll("\u0002", "[STX]")
				.replaceAll("\u0003", "[ETX]")
				.replaceAll("\u0004", "[EOT]")
				.replaceAll("\u0005", "[ENQ]")
				.replaceAll("\u0006", "[ACK]")
				.replaceAll("\t", "[WACK]")
				.replaceAll("\u0015", "[NAK]")
				.replaceAll("\u0017", "[ETB]")
				.replaceAll("@", "[RVI]")
				.replaceAll("\u001b", "[ESC]");

		return new String((In ? " -> " : " <- ") + s);

	}

	public static BitSet hexToBitSet(String hex) {
		long val = Long.valueOf(hex, 16);
		BitSet result = new BitSet();
		for (int i = 0; val != 0; i++, val >>>= 1) {
			if (val % 2 != 0) {
				result.set(i);
			}
		}
		return result;
	}

	public static String bitSetToHex(BitSet bits) {
		long val = 0;
		for (int i = 0; i < bits.length(); ++i) {
			val += bits.get(i) ? (1L << i) : 0L;
		}
		return Long.toHexString(val).toUpperCase();
	}

	public static String strMax(String s, int l) {
		String tmp = new String();
		if (s.length() > l) {
			tmp = s.substring(0, l);
		} else {
			tmp = s;
		}
		return tmp;
	}

	public static int parseInt(String s, int def) {
		int tmp = def;
		try {
			tmp = Integer.parseInt(s);
		} catch (Exception ex) {
		}
		return tmp;
	}

	public static double parseDouble(String s, double def) {
		double tmp = def;
		try {
			tmp = Double.parseDouble(s);
		} catch (Exception ex) {
		}
		return tmp;
	}

	public static boolean timeInRange(String from, String to) {
		boolean result = false;
		try {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			Date now = timeFormat.parse(timeFormat.format(Calendar.getInstance().getTime()));
			Date start = timeFormat.parse(from);
			Date end = timeFormat.parse(to);

			if (start.before(now) && end.after(now)) {
				result = true;
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public static void sleep(int val) {
		try {
			Thread.sleep(val);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static LinkedList<String> addStringToList(LinkedList<String> table, String val) {
		boolean foundVal = false;
		for (String s : table) {
			if (s.equals(val)) {
				foundVal = true;
			}
		}
		if (foundVal == false) {
			table.add(val);
		}
		return table;
	}

	public static int getLinesNumber(String fileName) {

		int result = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line = null;

			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0) {
					result++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String leadingZeros(String s, int length) {
		if (s.length() >= length) {
			return s;
		} else {
			return String.format("%0" + (length - s.length()) + "d%s", 0, s);
		}
	}

}
