/*
 * Builds the summary record of a period report with packet type 6, holding the per-rate sales and
 * tax strings, totals and counters. It renders the record as a fixed-width serial packet or as a
 * semicolon-separated FTP line. The constructor stores the values, renders the serial form once
 * and throws EXCEPTION_0E unless that form is exactly 381 characters long. Unlike the reset and
 * tax-change records, it reports itself as the last packet, and both of its packet forms are built
 * with the true flag.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_Subtotal implements ITangoResult {

	final private String packetPrefix = "D";
	
	final private boolean isLastPacket;	
	/**
	 * The formatted body is 375 characters for a one-character Typ_zadania (3 +
	 * 140+140+20+20+5+5+5+5+1+1+10+20), and createPacket's additions count toward this total.
	 */
	final private int packetLenght = 381;

	private final String Typ_zadania;					// 1
	public final int Typ_pakietu;						// 1					// 06 DATA SEKCJI ZERO
	/**
	 * Passed through as a preformatted string. Shorter values are left-padded with spaces to 140
	 * characters, and longer ones make the length check throw.
	 */
	public final String Sprzedaz_w_stawkach;			// 140
	public final String Podatek_w_stawkach;				// 140
	/**
	 * Doubles are written with no decimals and rounded half up, so 1234.5 becomes "1235",
	 * right-aligned in 20 characters.
	 */
	public final double Sumaryczny_podatek;				// 20
	public final double Sumaryczna_sprzedaz;			// 20 
	public final int Paragony_fiskalne;					// 5
	public final int Wydruki;							// 5
	public final int Zerowania_RAM;						// 5
	public final int Zerowania_bazy_kontrolnej;			// 5
	/**
	 * Written with %1d, so only 0 to 9 keep the layout. A value of 10 adds a character and the
	 * constructor throws.
	 */
	public final int Zerowania_pamieci_tow;				// 1
	public final int Zmiany_w_pamieci_tow;				// 1
	/**
	 * Held as a double but written as a whole number in 10 characters, so any fraction is rounded
	 * away.
	 */
	public final double Ilosc_paragonow_anulowanych;	// 10
	public final double Wartosc_paragonow_anulowanych;	// 20
	
																			

	public TDType_yz_PeriodReportV2_Subtotal(
			String Typ_zadania,
			String Sprzedaz_w_stawkach,
			String Podatek_w_stawkach,
			double Sumaryczny_podatek,
			double Sumaryczna_sprzedaz,
			int Paragony_fiskalne,
			int Wydruki,
			int Zerowania_RAM,
			int Zerowania_bazy_kontrolnej,
			int Zerowania_pamieci_tow,
			int Zmiany_w_pamieci_tow,
			double Ilosc_paragonow_anulowanych,
			double Wartosc_paragonow_anulowanych		
	) throws ETangoDataProcessException {
		// Set to true, and isLastPacket below also returns true.
		isLastPacket = true;
		this.Typ_zadania = Typ_zadania;					// 1
		this.Typ_pakietu = 6;									// 1					// 06 DATA SEKCJI ZERO
		this.Sprzedaz_w_stawkach = Sprzedaz_w_stawkach;	// 140
		this.Podatek_w_stawkach = Podatek_w_stawkach;				// 140
		this.Sumaryczny_podatek = Sumaryczny_podatek;				// 20
		this.Sumaryczna_sprzedaz = Sumaryczna_sprzedaz;			// 20 
		this.Paragony_fiskalne = Paragony_fiskalne;					// 5
		this.Wydruki = Wydruki;							// 5
		this.Zerowania_RAM = Zerowania_RAM;						// 5
		this.Zerowania_bazy_kontrolnej = Zerowania_bazy_kontrolnej;			// 5
		this.Zerowania_pamieci_tow = Zerowania_pamieci_tow;				// 1
		this.Zmiany_w_pamieci_tow = Zmiany_w_pamieci_tow;				// 1
		this.Ilosc_paragonow_anulowanych = Ilosc_paragonow_anulowanych;	// 10
		this.Wartosc_paragonow_anulowanych = Wartosc_paragonow_anulowanych;	// 20
			
		

		///////////////////////////  translate  to 'packet'				
		TTangoPacket tangoPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		// Comes after every assignment, because getPacket formats all of the fields.
		String  packetAsString = tangoPacket.getPacketAsString();


		if(packetAsString.length() != packetLenght)	throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		
		
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		String packetAsString;
		
		if(tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			packetAsString = String.format("%s%s%1d%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d%10.0f%20.0f",
						packetPrefix,
						Typ_zadania,				// 1
						Typ_pakietu,				// 1				// 06 DATA SEKCJI ZERO
						Sprzedaz_w_stawkach,			// 140
						Podatek_w_stawkach,				// 140
						Sumaryczny_podatek,				// 20
						Sumaryczna_sprzedaz,			// 20 
						Paragony_fiskalne,					// 5
						Wydruki,							// 5
						Zerowania_RAM,						// 5
						Zerowania_bazy_kontrolnej,			// 5
						Zerowania_pamieci_tow,				// 1
						Zmiany_w_pamieci_tow,				// 1
						Ilosc_paragonow_anulowanych,	// 10
						Wartosc_paragonow_anulowanych	// 20
			);
			
			// Unlike the other records, this passes true to createPacket, just as the FTP branch
			// passes true to TTangoPacket.
			return(new TTangoPacket(TTangoTools.createPacket(packetAsString, true)));
		}
		
		if(tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Rounds the same way but with no widths: a sales total of 1234.5 is written as
			// "1235;".
			packetAsString = String.format("%s;%d;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;%.0f;%.0f;",
						Typ_zadania,				// 1
						Typ_pakietu,				// 1				// 06 DATA SEKCJI ZERO
						Sprzedaz_w_stawkach,			// 140
						Podatek_w_stawkach,				// 140
						Sumaryczny_podatek,				// 20
						Sumaryczna_sprzedaz,			// 20 
						Paragony_fiskalne,					// 5
						Wydruki,							// 5
						Zerowania_RAM,						// 5
						Zerowania_bazy_kontrolnej,			// 5
						Zerowania_pamieci_tow,				// 1
						Zmiany_w_pamieci_tow,				// 1
						Ilosc_paragonow_anulowanych,	// 10
						Wartosc_paragonow_anulowanych	// 20
			);
			
			return(new TTangoPacket(packetAsString, true));
		}

		// Unknown transport types get an empty default packet.
		return(new TTangoPacket());
		
	}

	@Override
	public boolean isLastPacket() {
		return(true);
	}
}
