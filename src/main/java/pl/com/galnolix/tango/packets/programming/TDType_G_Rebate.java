/*
 * Holds one rebate record of task G, subtype #00, and converts it to and from packet text for the
 * serial port and FTP media. Both constructors fill the four public fields. The value constructor
 * and the serial branch of the parsing constructor then re-encode the object through getPacket and
 * compare the serial length with packetLenght, so getPacket's field widths and the parser's
 * offsets must change together.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_G_Rebate implements ITangoResult {

	// Data constants
	private final String D = "D";
	private final String Typ_zadania = "G";
	private final String Podtyp_zadania = "#00";
	
	private final boolean isLastPacket = true;
	
	/**
	 * Compared with the serial string after TTangoTools.createPacket; String.format alone yields
	 * 59 characters when every field fits its width (5 header plus 2, 2, 10 and 40).
	 */
	private final int packetLenght = 65;

	/// --- Attributes ---
	public final int Nr_rabatu_narzutu;
	public final int Typ_rabatu;
	public final double Wartosc_rabatu;
	public final String Nazwa_rabatu;
	
	/**
	 * Konstruktor
	 */
	public TDType_G_Rebate(
			final int nrRabatuNarzutu, 
			final int typRabatu,
			final double wartoscRabatu,
			final String nazwaRabatu
		) throws ETangoDataProcessException {
		this.Nr_rabatu_narzutu = nrRabatuNarzutu;
		this.Typ_rabatu = typRabatu;
		this.Wartosc_rabatu = wartoscRabatu; 
		this.Nazwa_rabatu = nazwaRabatu;
		
		// Check packet size
		final String packet = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();		
		// %02d and %-40s pad but never truncate, so a number above 99 or below -9, or a name over
		// 40 characters, makes the packet longer and ends construction here with EXCEPTION_0E.
		if(packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);

	}
	
	/**
	 * Konstruktor.
	 * @param packet Pakiet tekstowy 
	 */
	public TDType_G_Rebate(final TTangoPacket packet) throws ETangoDataProcessException {
		// Serial fields are cut from this string at fixed offsets 6, 8, 10 and 20. A string
		// shorter than 60 makes substring throw, and the last catch turns that into EXCEPTION_0E.
		String workingPacket = packet.getPacketAsString();
		try {
			if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
		
				//1. Nr rabatu narzutu 2 n/d -1 
				this.Nr_rabatu_narzutu = TTangoTools.parseInt(workingPacket.substring(6, 8).trim(), -1);
				//2. Typ rabatu narzutu 2 n/d -1 
				this.Typ_rabatu = TTangoTools.parseInt(workingPacket.substring(8, 10).trim(), -1);
				//3. Wartość rabatu narzutu 10/2 n/d 0.00 
				this.Wartosc_rabatu = TTangoTools.parseDouble(workingPacket.substring(10, 20).trim(), 0.0);
				//4. Nazwa rabatu narzutu 40 n/d 
				this.Nazwa_rabatu = workingPacket.substring(20, 60).trim();
				
				// Check packet size
				if(this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, workingPacket);
			}
			else if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// Element 0 holds "G#00" and the fields start at 1. An empty name is kept as "".
				// A ';' inside the name cuts it short.
				String[] packetData = workingPacket.split(";", -1);
				//1. Nr rabatu narzutu 2 n/d -1 
				this.Nr_rabatu_narzutu = TTangoTools.parseInt(packetData[1].trim(), -1);
				//2. Typ rabatu narzutu 2 n/d -1 
				this.Typ_rabatu = TTangoTools.parseInt(packetData[2].trim(), -1);
				//3. Wartość rabatu narzutu 10/2 n/d 0.00 
				this.Wartosc_rabatu = TTangoTools.parseDouble(packetData[3].trim(), 0.0);
				//4. Nazwa rabatu narzutu 40 n/d 
				this.Nazwa_rabatu = packetData[4].trim();
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException ex) {
			// Rethrown unchanged so that EXCEPTION_13 from the length check, and EXCEPTION_0E for
			// an unknown medium, are not rewrapped by the catch below.
			throw ex;
		}
		catch(Exception ex) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, workingPacket);
		}
	}
	
	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	} 
	
	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE mediumType) {
		
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %10.0f right-aligns the value in 10 characters with no decimals, rounding half up,
			// so 12.5 becomes eight spaces and "13"; a null name is printed as "null".
			String packet = String.format("%s%s%s%02d%02d%10.0f%-40s", 
			D,
			Typ_zadania,
			Podtyp_zadania, 
			this.Nr_rabatu_narzutu,
			this.Typ_rabatu,
			this.Wartosc_rabatu,
			this.Nazwa_rabatu
			);

			return new TTangoPacket(TTangoTools.createPacket(packet, true));

		}
		else if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Same field order as the serial form but unpadded, e.g. "G#00;3;1;15;Promo;". Under
			// the parser's -1 limit the closing ';' adds an empty last element, which the parser
			// ignores.
			String packet = String.format("%s%s;%d;%d;%.0f;%s;",
					Typ_zadania,
					Podtyp_zadania, 
					this.Nr_rabatu_narzutu,
					this.Typ_rabatu,
					this.Wartosc_rabatu,
					this.Nazwa_rabatu
			);
			
			return new TTangoPacket(packet, true);

		}		
		return new TTangoPacket();
	}
	
}
