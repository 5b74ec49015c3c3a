/*
 * Builds the tax-rate change record of a period report and validates its serial length on
 * construction. Only the task type, date and programmed rates come from the caller. Typ_pakietu is
 * fixed at 4, both reserved fields are empty, and isLastPacket is false. getPacket builds the
 * padded framed body or the FTP semicolon line, and an empty packet for other types.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_YZ_PeriodReport_TaxChange implements ITangoResult {

	private final String D = "D";				

	public final int Typ_pakietu = 4;
	private final boolean isLastPacket = false;
	private final int packetLenght = 147;													// Ilosc znakow w ramce

	private final String Typ_zadania;
	public final String Data_zapisu;
	public final String Bajt_zarezerwowany;				
	/**
	 * This is right-aligned in 24 characters in the serial body. A longer value is not cut and
	 * lengthens the body.
	 */
	public final String Zaprogramowane_stawki;		
	public final String Bajty_zarezerwowane;		

	public TDType_YZ_PeriodReport_TaxChange( String Typ_zadania, String Data_zapisu, String Zaprogramowane_stawki )
			throws ETangoDataProcessException {

		super( );

		this.Typ_zadania = Typ_zadania;	
		this.Data_zapisu = Data_zapisu;
		this.Bajt_zarezerwowany = new String( ) ;			
		this.Zaprogramowane_stawki = Zaprogramowane_stawki;
		// Always empty, so %107s pads the serial body with 107 spaces after the rates.
		this.Bajty_zarezerwowane = new String( );

		// sprawdzanie jezeli packet utworzony zostal poprawnie
		{
			// The body is 1+1+6+1+24+107 = 140 characters plus Typ_zadania, and the framed string,
			// not the body, is compared with 147.
			String sPac = this.getPacket( TANGO_TYPE.SERIAL_PORT ).getPacketAsString( );
			if ( sPac.length( ) != this.packetLenght )
				throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
		}

	}

	@Override
	public TTangoPacket getPacket( TANGO_TYPE type ) {
		
		if ( type == TANGO_TYPE.SERIAL_PORT ) {

			// @formatter:off
			String packetBody = String.format( "%s%s%1d%6s%1s%24s%107s",
					this.D,				
					this.Typ_zadania,
					this.Typ_pakietu,
					this.Data_zapisu,
					this.Bajt_zarezerwowany,
					this.Zaprogramowane_stawki,
					this.Bajty_zarezerwowane );
		    // @formatter:on

			return new TTangoPacket( TTangoTools.createPacket( packetBody, this.isLastPacket ) );

		} else if ( type == TANGO_TYPE.FTP_MANAGER ) {

			// @formatter:off
			String packetBody = String.format( "%s;%d;%s;%s;%s;%s;",
					this.Typ_zadania,
					this.Typ_pakietu,					
					this.Data_zapisu,
					this.Bajt_zarezerwowany,			
					this.Zaprogramowane_stawki,		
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
