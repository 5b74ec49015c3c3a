/*
 * Builds the period-report totals record, the only period record in these files that is framed as
 * the last packet. The constructor stores the per-rate strings, sums and counters. It then renders
 * getPacket(SERIAL_PORT) through TTangoTools.createPacket and throws ETangoDataProcessException
 * (EXCEPTION_0E) when the result is not packetLenght characters. getPacket also offers a
 * semicolon-separated FTP form and returns an empty packet for other types.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_YZ_PeriodReport_Subtotal implements ITangoResult {

	private final String D = "D";														// Znak kontrolny
	/**
	 * This is fixed at 6 and written as one digit.
	 */
	public final int Typ_pakietu = 6;
	/**
	 * True here, while the daily, reset and tax-change period records fix it at false.
	 */
	private final boolean isLastPacket = true;
	/**
	 * This is compared with the framed packet. The unframed body is 1+1+140+140+20+20+5+5+5+5+1+1
	 * = 344 characters plus Typ_zadania when nothing overflows.
	 */
	private final int packetLenght = 351;													// Ilosc znakow w ramce

	private final String Typ_zadania;													// Typ zadania
	public final String Sprzedaz_w_stawkach;
	public final String Podatek_w_stawkach;
	public final double Sumaryczny_podatek;
	public final double Sumaryczna_sprzedaz;
	public final int Paragony_fiskalne;
	public final int Wydruki;
	public final int Zerowania_RAM;
	public final int Zerowania_bazy_kontrolnej;
	public final int Zerowania_pamieci_tow;
	public final int Zmiany_w_pamieci_tow;

	public TDType_YZ_PeriodReport_Subtotal( 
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
			int Zmiany_w_pamieci_tow ) throws ETangoDataProcessException {

		super( );

		this.Typ_zadania = Typ_zadania;
		this.Sprzedaz_w_stawkach = Sprzedaz_w_stawkach;
		this.Podatek_w_stawkach = Podatek_w_stawkach;
		this.Sumaryczny_podatek = Sumaryczny_podatek;
		this.Sumaryczna_sprzedaz = Sumaryczna_sprzedaz;
		this.Paragony_fiskalne = Paragony_fiskalne;
		this.Wydruki = Wydruki;
		this.Zerowania_RAM = Zerowania_RAM;
		this.Zerowania_bazy_kontrolnej = Zerowania_bazy_kontrolnej;
		this.Zerowania_pamieci_tow = Zerowania_pamieci_tow;
		this.Zmiany_w_pamieci_tow = Zmiany_w_pamieci_tow;

		// sprawdzanie jezeli packet utworzony zostal poprawnie
		{
			// The check runs once every field is set, because getPacket reads all of them to build
			// the measured string.
			String sPac = this.getPacket( TANGO_TYPE.SERIAL_PORT ).getPacketAsString( );
			if ( sPac.length( ) != this.packetLenght )
				throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
		}

	}

	@Override
	public TTangoPacket getPacket( TANGO_TYPE type ) {

		if ( type == TANGO_TYPE.SERIAL_PORT ) {

			// @formatter:off
			String packetBody = String.format( "%s%s%1d%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d",
					this.D,				
					this.Typ_zadania,
					this.Typ_pakietu,
					this.Sprzedaz_w_stawkach,
					this.Podatek_w_stawkach,
					this.Sumaryczny_podatek,
					this.Sumaryczna_sprzedaz,
					this.Paragony_fiskalne,
					this.Wydruki,
					this.Zerowania_RAM,
					this.Zerowania_bazy_kontrolnej,
					this.Zerowania_pamieci_tow,
					this.Zmiany_w_pamieci_tow );
			// @formatter:on

			return new TTangoPacket( TTangoTools.createPacket( packetBody, this.isLastPacket ) );

		} else if ( type == TANGO_TYPE.FTP_MANAGER ) {

			// @formatter:off
			String packetBody = String.format( "%s;%d;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;",
					this.Typ_zadania,
					this.Typ_pakietu,	
					this.Sprzedaz_w_stawkach,
					this.Podatek_w_stawkach,
					this.Sumaryczny_podatek,
					this.Sumaryczna_sprzedaz,
					this.Paragony_fiskalne,
					this.Wydruki,
					this.Zerowania_RAM,
					this.Zerowania_bazy_kontrolnej,
					this.Zerowania_pamieci_tow,
					this.Zmiany_w_pamieci_tow );
			// @formatter:on

			return new TTangoPacket( packetBody, this.isLastPacket );

		} else {
			return new TTangoPacket( );
		}

	}

	@Override
	public boolean isLastPacket( ) {
		return this.isLastPacket;
	}

}
