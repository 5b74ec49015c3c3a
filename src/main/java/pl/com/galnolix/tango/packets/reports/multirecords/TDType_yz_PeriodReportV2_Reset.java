/*
 * Builds one reset record of a period report and renders it either as a fixed-width serial-port
 * packet or as a semicolon-separated line for the FTP manager. The constructor stores the values
 * and renders the serial form once through getPacket. It throws EXCEPTION_0E unless the packet
 * type is 2 or 3 and the rendered packet is exactly 167 characters long, so every constructed
 * instance has passed the serial layout check. Both reserved fields are empty strings, which the
 * serial form pads to spaces and the FTP form leaves as empty fields.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_Reset implements ITangoResult {

	final private String packetPrefix = "D";
	
	final private boolean isLastPacket;	
	/**
	 * Expected length of the string taken from the packet after TTangoTools.createPacket. With a
	 * one-character Typ_zadania the formatted body alone is 161 characters (1+1+1+6+1+4+1+3+143),
	 * so whatever createPacket adds counts toward this total.
	 */
	final private int packetLenght = 167;

	private final String Typ_zadania;					// 1
	public final int Typ_pakietu;						// 1					// 2 lub 3
	public final String Data_zapisu;					// 6					// RRMMDD
	public final String Bajt_zarezerwowany;				// 1					// 0 					// ( dla od 9999-12-31 )
	public final String Czas;							// 4					// HHMM
	public final int Przyczyna_zerowania;				// 1					// 0 - Zerowanie przez raport 
																			// 1 - Zerowanie pełne RAM
																			// 2 - Zerowanie pamięci towarów 																			
																			// 3 - Zerowanie bazy kontrolnej																			
																			// 4 - 4-krotna zmiana stawki pamięci towarów;																			
																			// 9 - Błąd identyfikacji przyczyny zerowania
	public final int Numer; 							// 3
	public final String Bajty_zarezerwowane; 			// 143
																			
																			

	public TDType_yz_PeriodReportV2_Reset(
			String Typ_zadania,
			int Typ_pakietu,							// 1
			String Data_zapisu,							// 6					// RRMMDD
			String Czas,								// 4					// HHMM
			int Przyczyna_zerowania,
			int Numer 
	) throws ETangoDataProcessException {
		isLastPacket = false;
		this.Typ_zadania = Typ_zadania;
		this.Typ_pakietu = Typ_pakietu;					// 1
		this.Data_zapisu = Data_zapisu;						// 6					// RRMMDD
		Bajt_zarezerwowany = new String();				// 1						// 0
		this.Czas = Czas;							// 4					// HHMM
		this.Przyczyna_zerowania = Przyczyna_zerowania;
		this.Numer = Numer; 							// 3
		Bajty_zarezerwowane = new String();;			// 143
			

		///////////////////////////  translate  to 'packet'				
		TTangoPacket tangoPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		// getPacket reads every field, so all assignments above must come before this call; here
		// the rendered string serves only for validation and as the exception payload.
		String  packetAsString = tangoPacket.getPacketAsString();


		// Types other than 2 and 3 are rejected, and the already rendered packet is attached to
		// the exception.
		if((Typ_pakietu == 2) || (Typ_pakietu == 3)) {
		// OK
		}
		else {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		}		


		// Format widths are minimums, so an over-long value widens its field instead of being cut:
		// a Numer of 1000 renders as four digits and this check throws.
		if(packetAsString.length() != packetLenght)	throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		
		
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		String packetAsString;
		
		if(tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			packetAsString = String.format("%s%s%1d%6s%1s%4s%1d%3d%143s",
						packetPrefix,
						Typ_zadania,				// 1
						Typ_pakietu,				// 1
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Czas,					// 4					// HHMM
						Przyczyna_zerowania, // 1
						Numer, // 3
						Bajty_zarezerwowane // 143
						
						
			);
			
			return(new TTangoPacket(TTangoTools.createPacket(packetAsString, false)));
		}
		
		if(tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// No "D" prefix and no padding here: Typ_zadania "A", type 3, reason 1 and Numer 7
			// give "A;3;<date>;;<time>;1;7;;", where the empty field and the trailing empty field
			// are the reserved strings.
			packetAsString = String.format("%s;%d;%s;%s;%s;%d;%d;%s;",
						Typ_zadania,				// 1
						Typ_pakietu,				// 1
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Czas,					// 4					// HHMM
						Przyczyna_zerowania, // 1
						Numer, // 3
						Bajty_zarezerwowane // 143
			);
			
			return(new TTangoPacket(packetAsString, false));
		}

		// Any other transport type gets a default, empty packet.
		return(new TTangoPacket());
		
	}

	@Override
	public boolean isLastPacket() {
		// Returns a constant false, whatever the isLastPacket field holds.
		return(false);
	}
}
