/*
 * Builds one daily-sales record of a report sequence and validates its serial length in the
 * constructor. All values are stored first, then getPacket(SERIAL_PORT) is framed through
 * TTangoTools.createPacket and compared with packetLenght, throwing ETangoDataProcessException
 * (EXCEPTION_0E) with the packet string on a mismatch. The same fields can also be rendered as an
 * unpadded, semicolon-terminated FTP line. Whether the record closes the sequence is set by the
 * caller, and any other TANGO_TYPE yields an empty TTangoPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_XW_DailyReport_Daily implements ITangoResult  {

		private final String D = "D";															// Znak kontrolny
		private final String Typ_zadania;														// Typ zadania
		/**
		 * This is fixed at 1, so every record of this class carries 1 in its one-digit packet-type
		 * position.
		 */
		public final int Typ_pakietu = 1;														// Typ pakietu ramki

		/**
		 * This is compared with the framed packet. The unframed body is 140 characters plus the
		 * length of Typ_zadania, as long as no value exceeds its width.
		 */
		private final int packetLenght = 147;													// Ilosc znakow w ramce

		public final String Data_zapisu;														// Data zapisu
		public final String Bajt_zarezerwowany;													// bajt zarezerwowany
		public final double Numer_raportu;														// numer raportu
		public final double Suma_sprzedazy;														// suma sprzedazy
		public final String Sumy_sprzedazy_w_stawkach;
		public final double Suma_podatku; 														// Podatek
		public final int Liczba_paragonow; 														// Liczba paragonow
		public final int Liczba_wydrukow;
		public final int Zerowanie_RAM;
		public final double Numer_paragonu;
		public final double Numer_wydruku;														// Numer wydruku

		private final boolean isLastPacket;

		public TDType_XW_DailyReport_Daily(
			String Typ_zadania,  
			String Data_zapisu, 
			double Numer_raportu, 
			double Suma_sprzedazy, 
			String Sumy_sprzedazy_w_stawkach, 
			double Suma_podatku, 
			int Liczba_paragonow, 
			int Liczba_wydrukow,
			int Zerowanie_RAM, 
			double Numer_paragonu, 
			double Numer_wydruku,
			boolean isLastPacket ) throws ETangoDataProcessException {

			super( );

			this.Typ_zadania = Typ_zadania;
			this.Data_zapisu = Data_zapisu;
			// Always empty, so the serial body gets a single space here and the FTP line an empty
			// field.
			this.Bajt_zarezerwowany = new String( );
			this.Numer_raportu = Numer_raportu;
			this.Suma_sprzedazy = Suma_sprzedazy;
			this.Sumy_sprzedazy_w_stawkach = Sumy_sprzedazy_w_stawkach;
			this.Suma_podatku = Suma_podatku;
			this.Liczba_paragonow = Liczba_paragonow;
			this.Liczba_wydrukow = Liczba_wydrukow;
			this.Zerowanie_RAM = Zerowanie_RAM;
			this.Numer_paragonu = Numer_paragonu;
			this.Numer_wydruku = Numer_wydruku;

			// This must be assigned before the length check, because getPacket passes this flag to
			// TTangoTools.createPacket while building the packet that gets measured.
			this.isLastPacket = isLastPacket;			

			// sprawdzanie jezeli packet utworzony zostal poprawnie
			{
				// Wider values are not truncated. For example, a 71-character
				// Sumy_sprzedazy_w_stawkach makes the body 141 characters plus Typ_zadania. The
				// exception carries the serial string built here.
				String sPac = this.getPacket( TANGO_TYPE.SERIAL_PORT ).getPacketAsString( );
				if ( sPac.length( ) != this.packetLenght )
					throw new ETangoDataProcessException( EXCEPTION_TYPE.EXCEPTION_0E, sPac );
			}

		}

		@Override
		public TTangoPacket getPacket( TANGO_TYPE type ) {

			if ( type == TANGO_TYPE.SERIAL_PORT ) {

				// @formatter:off
				String packetBody = String.format( "%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f",
						this.D,				
						this.Typ_zadania,
						this.Typ_pakietu,
						this.Data_zapisu,
						this.Bajt_zarezerwowany,
						this.Numer_raportu,
						this.Suma_sprzedazy,
						this.Sumy_sprzedazy_w_stawkach,
						this.Suma_podatku,
						this.Liczba_paragonow,
						this.Liczba_wydrukow,
						this.Zerowanie_RAM,
						this.Numer_paragonu,
						this.Numer_wydruku 							);
				// @formatter:on

				return new TTangoPacket( TTangoTools.createPacket( packetBody, this.isLastPacket ) );

			} else if ( type == TANGO_TYPE.FTP_MANAGER ) {

				// @formatter:off
				String packetBody = String.format( "%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;",
						this.Typ_zadania,
						this.Typ_pakietu,
						this.Data_zapisu,
						this.Bajt_zarezerwowany,
						this.Numer_raportu,
						this.Suma_sprzedazy,
						this.Sumy_sprzedazy_w_stawkach,
						this.Suma_podatku,
						this.Liczba_paragonow,
						this.Liczba_wydrukow,
						this.Zerowanie_RAM,
						this.Numer_paragonu,
						this.Numer_wydruku 							);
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
