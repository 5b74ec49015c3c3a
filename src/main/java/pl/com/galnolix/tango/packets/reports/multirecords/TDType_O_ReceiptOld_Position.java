/*
 * Builds one receipt-position record and refuses to construct it if its serial form has the wrong
 * length. The constructor stores the values, then calls getPacket for the serial port and throws
 * ETangoDataProcessException (EXCEPTION_0E) when the framed string differs from packetLenght.
 * getPacket writes either a padded fixed-width body wrapped by TTangoTools.createPacket or a
 * semicolon-separated FTP line. Any other type gets an empty TTangoPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_O_ReceiptOld_Position implements ITangoResult {

	private final String D = "D";
	private final String Typ_zadania = "O";

	private final boolean isLastPacket = false;
	/**
	 * This is compared with the framed packet, not the body. With no value wider than its field,
	 * the body is 1+1+1+18+18+1+1+10+10+10 = 71 characters.
	 */
	private final int packetLenght = 77;

	public final int Typ_pozycji;
	public final String Kod_towaru;
	public final String Nazwa;
	public final String Stawka_PTU;
	public final int Precyzja;
	public final double Ilosc;
	public final double Cena;
	public final double Wartosc_z_rabatem;

	public TDType_O_ReceiptOld_Position(
			int Typ_pozycji, String Kod_towaru, String Stawka_PTU, int Precyzja, double Ilosc, double Cena, double Wartosc_z_rabatem )
			throws ETangoDataProcessException {

		super();

		this.Typ_pozycji = Typ_pozycji;
		this.Kod_towaru = Kod_towaru;
		// Nazwa has no constructor parameter and is always empty, so it becomes 18 spaces in the
		// serial body and an empty FTP field.
		this.Nazwa = new String( );
		this.Stawka_PTU = Stawka_PTU;
		this.Precyzja = Precyzja;

		this.Ilosc = Ilosc;
		this.Cena = Cena;
		this.Wartosc_z_rabatem = Wartosc_z_rabatem;

		// sprawdzanie jezeli packet utworzony zostal poprawnie
		{
			// The check runs after every field is set because getPacket reads them. String.format
			// pads but never truncates, so a 19-character Kod_towaru lengthens the body.
			String sPac = this.getPacket( TANGO_TYPE.SERIAL_PORT ).getPacketAsString( );
			if ( sPac.length( ) != this.packetLenght )
				throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
		}

	}


	@Override
	public TTangoPacket getPacket( TANGO_TYPE type ) {

		if ( type == TANGO_TYPE.SERIAL_PORT ) {

			// @formatter:off
			String packetBody = String.format( "%s%s%1d%18s%18s%1s%1d%10.0f%10.0f%10.0f",
					this.D,
					this.Typ_zadania,
					this.Typ_pozycji,
					this.Kod_towaru,
					this.Nazwa,
					this.Stawka_PTU,
					this.Precyzja,
					this.Ilosc,
					this.Cena,
					this.Wartosc_z_rabatem 	);
			// @formatter:on

			return new TTangoPacket( TTangoTools.createPacket( packetBody, this.isLastPacket ) );

		} else if ( type == TANGO_TYPE.FTP_MANAGER ) {

			// @formatter:off
			String packetBody = String.format( "%s;%d;%s;%s;%s;%d;%.0f;%.0f;%.0f;",
					this.Typ_zadania,
					this.Typ_pozycji,
					this.Kod_towaru,
					this.Nazwa,
					this.Stawka_PTU,
					this.Precyzja,
					this.Ilosc,
					this.Cena,
					this.Wartosc_z_rabatem );
			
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
