/*
 * Builds the extended "#01" reset record of a period report, with the packet type fixed at 2, and
 * renders it as a fixed-width serial packet or as a semicolon-separated FTP line. The constructor
 * stores the values, renders the serial form once through getPacket and throws EXCEPTION_0E unless
 * that form is exactly 169 characters long. There is no packet-type check because the type is a
 * constant. The reserved byte and the filler are empty strings, which become spaces in the serial
 * form and empty fields in the FTP form.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_ResetEx01 implements ITangoResult {

	final private String packetPrefix = "D";
	
	final private boolean isLastPacket;	
	/**
	 * Checked after TTangoTools.createPacket. The formatted body is 163 characters for a
	 * one-character Typ_zadania (1+1+3+1+6+1+4+1+3+1+4+4+133), and any characters createPacket
	 * adds count toward this total.
	 */
	final private int packetLenght = 169;

	private final String Typ_zadania;					// 1
	/**
	 * Written right after Typ_zadania in both forms. In the FTP form it is joined to Typ_zadania
	 * with no separator.
	 */
	private final String Podtyp_zadania = "#01";				// 3					// #01
	public final int Typ_pakietu = 2;					// 1					// 02 DATA SEKCJI RAPORT OKRESOWY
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
	public final int Typ_zerowania;						// 1					// 0 - Zerowanie pełne - ALL
																			// 1 - Zerowanie pamięci towarów - GDS
																			// 2 - Zerowanie bazy kontrolnej - CONTROL
	public final String Identyfikator_danych;			// 4
	public final String Flaga_sprzedazy;				// 4
	public final String Wypełnienie;					// 133
	
																			

	public TDType_yz_PeriodReportV2_ResetEx01(
			String Typ_zadania,
			String Data_zapisu,							// 6					// RRMMDD
			String Czas,								// 4					// HHMM
			int Przyczyna_zerowania,
			int Numer,
			int Typ_zerowania,
			String Identyfikator_danych,
			String Flaga_sprzedazy			
	) throws ETangoDataProcessException {
		isLastPacket = false;
		this.Typ_zadania = Typ_zadania;					// 1
		this.Data_zapisu = Data_zapisu;						// 6					// RRMMDD
		Bajt_zarezerwowany = new String();				// 1						// 0
		this.Czas = Czas;							// 4					// HHMM
		this.Przyczyna_zerowania = Przyczyna_zerowania;
		this.Numer = Numer;
		this.Typ_zerowania = Typ_zerowania;				// 1
		this.Identyfikator_danych = Identyfikator_danych;	// 4
		this.Flaga_sprzedazy = Flaga_sprzedazy;				// 4
		// Empty filler that the serial form pads to 133 spaces and the FTP form writes as an empty
		// last field.
		Wypełnienie = new String();
			

		///////////////////////////  translate  to 'packet'				
		TTangoPacket tangoPacket = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT);
		// Must follow every field assignment, because getPacket reads all of them.
		String  packetAsString = tangoPacket.getPacketAsString();


		// Widths are minimums: a five-character Identyfikator_danych or a Typ_zerowania of 10
		// widens the body and throws here. Shorter strings are left-padded with spaces and pass.
		if(packetAsString.length() != packetLenght)	throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);
		
		
	}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		String packetAsString;
		
		if(tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			packetAsString = String.format("%s%s%s%1d%6s%1s%4s%1d%3d%1d%4s%4s%133s",
						packetPrefix,
						Typ_zadania,				// 1
						Podtyp_zadania, // 3
						Typ_pakietu,				// 1
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Czas,					// 4					// HHMM
						Przyczyna_zerowania, // 1
						Numer, // 3
						Typ_zerowania, //1
						Identyfikator_danych, //4
						Flaga_sprzedazy, //4
						Wypełnienie // 133
			);
			
			return(new TTangoPacket(TTangoTools.createPacket(packetAsString, false)));
		}
		
		if(tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// With Typ_zadania "A", reason 1, Numer 7 and reset kind 0 this yields
			// "A#01;2;<date>;;<time>;1;7;0;<id>;<flag>;;".
			packetAsString = String.format("%s%s;%d;%s;%s;%s;%d;%d;%d;%s;%s;%s;",
						Typ_zadania,				// 1
						Podtyp_zadania,
						Typ_pakietu,				// 1
						Data_zapisu,					// 6					// RRMMDD
						Bajt_zarezerwowany,		// 1					// 0 					// ( dla od 9999-12-31 )  W przeplywie danych jest zdublowany i powinien zostac pominiety
						Czas,					// 4					// HHMM
						Przyczyna_zerowania, // 1
						Numer, // 3
						Typ_zerowania, //1
						Identyfikator_danych, //4
						Flaga_sprzedazy, //4
						Wypełnienie // 133
			);
			
			return(new TTangoPacket(packetAsString, false));
		}

		// Other transport types get an empty default packet.
		return(new TTangoPacket());
		
	}

	@Override
	public boolean isLastPacket() {
		// Constant false, independent of the isLastPacket field.
		return(false);
	}
}
