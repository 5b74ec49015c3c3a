/*
 * Builds the extended "#00" tax-rate-change record of a period report, with packet type 4,
 * carrying the programmed-rates string and 123 reserved characters. It renders the record as a
 * fixed-width serial packet or as a semicolon-separated FTP line. The constructor renders the
 * serial form once and throws EXCEPTION_0E unless it is exactly 170 characters long, so a
 * constructed object always fits the serial layout.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_TaxChangeEx00  implements ITangoResult {

	final private String packetPrefix = "D";
	
	final private boolean isLastPacket;	
	/**
	 * The formatted body is 164 characters for a one-character Typ_zadania (1+1+3+1+6+1+28+123),
	 * and createPacket's additions count toward this total.
	 */
	final private int packetLenght = 170;

	private final String Typ_zadania;					// 1
	/**
	 * Follows Typ_zadania in both forms. In the FTP form it is joined to Typ_zadania with no
	 * separator.
	 */
	private final String Podtyp_zadania = "#00";			// 3
	public final int Typ_pakietu;						// 1					// 04 DATA SEKCJI ZMIANA STAWEK PĘLEN
	public final String Data_zapisu;					// 6					// RRMMDD
	public final String Bajt_zarezerwowany;				// 1					// 0 					// ( dla od 9999-12-31 )
	public final String Zaprogramowane_stawki;			// 28
	public final String Bajty_zarezerwowane; 			// 123
																			
																			

	public TDType_yz_PeriodReportV2_TaxChangeEx00(
			String Typ_zadania,
			String Data_zapisu,							// 6					// RRMMDD
			String Zaprogramowane_stawki
	) throws ETangoDataProcessException {
		isLastPacket = false;
		this.Typ_zadania = Typ_zadania;					// 1
		this.Typ_pakietu = 4;						// 1					// 04 DATA SEKCJI ZMIANA STAWEK PĘLEN
		this.Data_zapisu = Data_zapisu;						// 6					// RRMMDD
		Bajt_zarezerwowany = new String(); 					// 1					// 0 					// ( dla od 9999-12-31 )
		this.Zaprogramowane_stawki = Zaprogramowane_stawki;	// 28
		// Empty, so it becomes 123 spaces in the serial form and an empty final field in the FTP
		// form.
		Bajty_zarezerwowane = new String(); 				// 123
			

		///////////////////////////  translate  to 'packet'				
		TTangoPacket tangoPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		// Must run after every field assignment, because getPacket reads them all.
		String  packetAsString = tangoPacket.getPacketAsString();

		// Widths are minimums, so a 29-character rates string widens the body and fails here.
		if(packetAsString.length() != packetLenght)	throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		
		
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		String packetAsString;
		
		if(tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			packetAsString = String.format("%s%s%s%1d%6s%1s%28s%123s",
						packetPrefix,
						Typ_zadania,				// 1
						Podtyp_zadania, // 3
						Typ_pakietu,				// 1				// 04 DATA SEKCJI ZMIENA STAWEK PĘLEN
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Zaprogramowane_stawki,			// 28
						Bajty_zarezerwowane 	// 123
			);
			
			return(new TTangoPacket(TTangoTools.createPacket(packetAsString, false)));
		}
		
		if(tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// With Typ_zadania "A" this yields "A#00;4;<date>;;<rates>;;".
			packetAsString = String.format("%s%s;%d;%s;%s;%s;%s;",
						Typ_zadania,				// 1
						Podtyp_zadania, // 3
						Typ_pakietu,				// 1				// 04 DATA SEKCJI ZMIENA STAWEK PĘLEN
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Zaprogramowane_stawki,			// 28
						Bajty_zarezerwowane 	// 123
			);
			
			return(new TTangoPacket(packetAsString, false));
		}

		// Unknown transport types get an empty default packet.
		return(new TTangoPacket());
		
	}

	@Override
	public boolean isLastPacket() {
		// Constant false, independent of the isLastPacket field.
		return(false);
	}
}
