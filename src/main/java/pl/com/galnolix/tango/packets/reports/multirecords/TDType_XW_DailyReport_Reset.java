/*
 * Builds a reset record of the daily report and accepts only packet types 2 or 3 with a serial
 * form of the expected length. The constructor assigns every field, builds the serial packet once,
 * and checks the type and then the length against it. Either failure throws
 * ETangoDataProcessException (EXCEPTION_0E) carrying that string. getPacket gives a fixed-width
 * framed body for the serial port, a semicolon line for the FTP manager, or an empty packet
 * otherwise.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_XW_DailyReport_Reset implements ITangoResult {

	private final String D = "D";														// Znak kontrolny
	private final int packetLenght = 147;													// Ilosc znakow w ramce

	private final String Typ_zadania;													// Typ zadania
	/**
	 * The caller supplies this, and the constructor rejects anything except 2 or 3.
	 */
	public final int Typ_pakietu;														// Typ pakietu ramki

	public final String Data_zapisu;													// Data zapisu
	public final String Bajt_zarezerwowany;
	public final String Czas;
	public final int Przyczyna_zerowania;
	public final int Numer;
	public final String Bajty_zarezerwowane;

	private final boolean isLastPacket;

	public TDType_XW_DailyReport_Reset( String Typ_zadania, int Typ_pakietu, String Data_zapisu, String Czas, int Przyczyna_zerowania, int Numer,
			boolean isLastPacket ) throws ETangoDataProcessException {

		super( );

		this.Typ_zadania = Typ_zadania;
		this.Typ_pakietu = Typ_pakietu;
		this.Data_zapisu = Data_zapisu;
		this.Bajt_zarezerwowany = new String( );
		this.Czas = Czas;
		this.Przyczyna_zerowania = Przyczyna_zerowania;
		this.Numer = Numer;
		// Always empty, so %123s fills the tail of the serial body with 123 spaces.
		this.Bajty_zarezerwowane = new String( );

		this.isLastPacket = isLastPacket;

		// sprawdzanie jezeli packet utworzony zostal poprawnie
		{
			// The packet is built before both checks so that either exception can carry it. The
			// type check comes first, so a Typ_pakietu of 5 fails even when the length is right.
			String sPac = this.getPacket( TANGO_TYPE.SERIAL_PORT ).getPacketAsString( );

			// jezeli typ pakietu nie jest rowny 2 ani 3 to wyrzuc exception
			{
				if ( this.Typ_pakietu != 2 && this.Typ_pakietu != 3 )
					throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
			}

			// jezeli dlugosc pakietu nie jest rowna packetLenght'cie to wyrzuc exception
			{
				if ( sPac.length( ) != this.packetLenght )
					throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
			}

		}

	}

	@Override
	public TTangoPacket getPacket( TANGO_TYPE type ) {

		if ( type == TANGO_TYPE.SERIAL_PORT ) {

			// @formatter:off
			String packetBody = String.format( "%s%s%1d%6s%1s%4s%1d%3d%123s",
					this.D,				
					this.Typ_zadania,
					this.Typ_pakietu,
					this.Data_zapisu,
					this.Bajt_zarezerwowany,
					this.Czas,
					this.Przyczyna_zerowania,
					this.Numer,
					this.Bajty_zarezerwowane );
			// @formatter:on

			return new TTangoPacket( TTangoTools.createPacket( packetBody, this.isLastPacket ) );

		} else if ( type == TANGO_TYPE.FTP_MANAGER ) {

			// @formatter:off
			String packetBody = String.format( "%s;%d;%s;%s;%s;%d;%d;%s;",
					this.Typ_zadania,
					this.Typ_pakietu,					
					this.Data_zapisu,
					this.Bajt_zarezerwowany,
					this.Czas,
					this.Przyczyna_zerowania,
					this.Numer,
					this.Bajty_zarezerwowane );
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
