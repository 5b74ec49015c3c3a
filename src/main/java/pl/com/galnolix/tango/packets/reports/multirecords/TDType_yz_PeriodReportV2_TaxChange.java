/*
 * Builds the tax-rate-change record of a period report, with the packet type fixed at 4, carrying
 * the programmed-rates string. It renders the record as a fixed-width serial packet or as a
 * semicolon-separated FTP line. The constructor renders the serial form once through getPacket and
 * throws EXCEPTION_0E unless it is exactly 147 characters long, so a constructed instance always
 * fits the serial layout.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_TaxChange  implements ITangoResult {

	final private String packetPrefix = "D";
	
	final private boolean isLastPacket;	
	/**
	 * Checked after TTangoTools.createPacket. The formatted body is 141 characters for a
	 * one-character Typ_zadania (1+1+1+6+1+28+103).
	 */
	final private int packetLenght = 147;

	private final String Typ_zadania;					// 1
	public final int Typ_pakietu;						// 1					// 04 DATA SEKCJI ZMIANA STAWEK
	public final String Data_zapisu;					// 6					// RRMMDD
	public final String Bajt_zarezerwowany;				// 1					// 0 					// ( dla od 9999-12-31 )
	/**
	 * Shorter values are left-padded with spaces to 28 characters. Longer ones widen the packet
	 * and make the constructor throw.
	 */
	public final String Zaprogramowane_stawki;			// 28
	public final String Bajty_zarezerwowane; 			// 103
																			
																			

	public TDType_yz_PeriodReportV2_TaxChange(
			String Typ_zadania,
			String Data_zapisu,							// 6					// RRMMDD
			String Zaprogramowane_stawki
	) throws ETangoDataProcessException {
		isLastPacket = false;
		this.Typ_zadania = Typ_zadania;					// 1
		this.Typ_pakietu = 4;						// 1					// 04 DATA SEKCJI ZMIANA STAWEK
		this.Data_zapisu = Data_zapisu;						// 6					// RRMMDD
		Bajt_zarezerwowany = new String(); 					// 1					// 0 					// ( dla od 9999-12-31 )
		this.Zaprogramowane_stawki = Zaprogramowane_stawki;	// 28
		// Empty, so it becomes 103 spaces in the serial form and an empty last field in the FTP
		// form.
		Bajty_zarezerwowane = new String();; 				// 103
			

		///////////////////////////  translate  to 'packet'				
		TTangoPacket tangoPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		// Comes after every assignment, because getPacket reads all of the fields.
		String  packetAsString = tangoPacket.getPacketAsString();

		
		if(packetAsString.length() != packetLenght)	throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		
		
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		String packetAsString;
		
		if(tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			packetAsString = String.format("%s%s%1d%6s%1s%28s%103s",
						packetPrefix,
						Typ_zadania,				// 1
						Typ_pakietu,				// 1				// 04 DATA SEKCJI ZMIENA STAWEK PĘLEN
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Zaprogramowane_stawki,			// 28
						Bajty_zarezerwowane 	// 103
			);
			
			return(new TTangoPacket(TTangoTools.createPacket(packetAsString, false)));
		}
		
		if(tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// With Typ_zadania "A" this gives "A;4;<date>;;<rates>;;", where both reserved fields
			// are empty.
			packetAsString = String.format("%s;%d;%s;%s;%s;%s;",
						Typ_zadania,				// 1
						Typ_pakietu,				// 1				// 04 DATA SEKCJI ZMIENA STAWEK PĘLEN
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Zaprogramowane_stawki,			// 28
						Bajty_zarezerwowane 	// 103
			);
			
			return(new TTangoPacket(packetAsString, false));
		}

		// Any other transport type gets an empty default packet.
		return(new TTangoPacket());
		
	}

	@Override
	public boolean isLastPacket() {
		// Constant false, whatever the isLastPacket field holds.
		return(false);
	}
}
