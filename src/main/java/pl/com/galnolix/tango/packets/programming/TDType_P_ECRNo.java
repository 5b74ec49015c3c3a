/*
 * Holds a register number and converts it both ways between an int and a one-character code in a
 * serial or FTP packet. Every packet is marked last. getPacket encodes the number into that
 * character and the packet constructor decodes it. The value constructor and the serial parse then
 * rebuild the serial form and check its length against packetLenght.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Deklaracja wysyłania do drukarki fiskalnej informacji o numerze kasy <br>
 * This class allows you to send information about the cash register number
 */
public class TDType_P_ECRNo implements ITangoResult {
	// Stałe
	private final String D = "D"; // Identyfikator
	private final String Typ_zadania = "P"; // Typ zadania

	private final boolean isLastPacket = true;
	// Parametry komunikacyjne
	private final int packetLenght = 9;
	// Parametry protokołu

	public final int Numer_kasy;

	public TDType_P_ECRNo(int Numer_kasy) throws ETangoDataProcessException {
		this.Numer_kasy = Numer_kasy;
		String packetString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
		if (packetString.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
	}

	public TDType_P_ECRNo(TTangoPacket tangoPacket) throws ETangoDataProcessException {
		String packetString = tangoPacket.getPacketAsString();
		try {
			if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				// Numer kasy zapisany jednym znakiem: '0'-'9' to 0-9, od 'A' w górę to 10 i dalej
				int ecrNumber = tangoPacket.getPacketAsString().charAt(3);
				// A character outside both ranges is kept as its raw character code. The upper
				// bound 154 decodes to 99.
				if (ecrNumber >= '0' && ecrNumber <= '9')
					ecrNumber -= '0';
				else if (ecrNumber >= 'A' && ecrNumber <= 154)
					ecrNumber -= 55;
				this.Numer_kasy = ecrNumber;
				if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, packetString);
			} else if (tangoPacket.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// Takes the first character of the second field. An empty or missing field throws
				// here and ends as EXCEPTION_0E.
				int ecrNumber = packetString.split(";")[1].charAt(0);
				if (ecrNumber >= '0' && ecrNumber <= '9')
					ecrNumber -= '0';
				else if (ecrNumber >= 'A' && ecrNumber <= 154)
					ecrNumber -= 55;
				this.Numer_kasy = ecrNumber;
			} else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		} catch (ETangoDataProcessException e) {
			throw e;
		} catch (Exception e) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetString);
		}
	}

	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE requestType) {
		char ecrNumberChar;
		// Values 0-9 map to '0'-'9' and anything else to Numer_kasy + 0x37, so 10 becomes 'A' and
		// 12 becomes 'C', which the parser turns back into 12 by subtracting 55.
		if (Numer_kasy >= 0 && Numer_kasy <= 9)
			ecrNumberChar = (char) (Numer_kasy + 0x30);
		else
			ecrNumberChar = (char) (Numer_kasy + 0x37);
		if (requestType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			String packetString = String.format("%s%s%s", D, Typ_zadania, ecrNumberChar);
			return new TTangoPacket(TTangoTools.createPacket(packetString, this.isLastPacket));
		} else if (requestType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			String packetString = String.format("%s;%s;", Typ_zadania, ecrNumberChar);
			return new TTangoPacket(packetString, this.isLastPacket);
		}
		return new TTangoPacket();
	}

	@Override
	public boolean isLastPacket() {
		return this.isLastPacket;
	}
}
