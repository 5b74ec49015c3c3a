/*
 * Renders one daily period-report record in an extended layout. It adds a "#00" subtype, an
 * attribute character, per-rate tax totals A to G, an overall tax total, a gross sales total and a
 * currency name to the base daily fields. The constructor copies its arguments into final fields,
 * renders the SERIAL_PORT form once, and throws ETangoDataProcessException when that string's
 * length differs from packetLenght. getPacket switches on the requested channel: SERIAL_PORT
 * yields a fixed-width frame run through TTangoTools.createPacket, FTP_MANAGER a
 * semicolon-separated line, and anything else an empty TTangoPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_DailyEx00
implements ITangoResult
{
  /**
   * Written only at the front of the serial frame; the FTP_MANAGER line has no marker.
   */
  private final String          packetMarker = "D";
  /**
   * Written right after Typ_zadania with no separator in both output forms, so a Typ_zadania of
   * "Q" becomes "Q#00".
   */
  private final String          Podtyp_zadania = "#00";
  public  final int             Typ_pakietu = 1;
  /**
   * A final constant, so isLastPacket returns false whatever data the record holds.
   */
  private final boolean         isLastPacket = false;
  /**
   * Serial length the constructor requires. The fixed widths plus the constant marker, subtype and
   * packet type take 346 characters, so Typ_zadania and the createPacket step must supply the
   * rest.
   */
  private final int             packetLenght = 353;

  private final String     Typ_zadania;
  public  final String     Data_zapisu;                    //RRMMDD
  /**
   * Fills the one-character %1s slot that the base daily layout uses for an empty reserved byte.
   * An empty value still becomes a single space, while two characters widen the frame by one.
   */
  public  final String     Atrybut;
  /**
   * Printed with %10.0f, which rounds half up and never truncates. For example, 99.5 becomes "
   * 100", and an 11-digit number overruns its 10 columns.
   */
  public  final double     Numer_raportu;                  //9999999999
  public  final double     Suma_sprzedazy;                 //9999999999
  public  final String     Sumy_sprzedazy_w_stawkach;      //7xStawka(1-7), 7 x Kwota(9999999999)
  public  final double     Suma_podatku;                   //9999999999
  public  final int        Liczba_paragonow;               //99999
  public  final int        Liczba_wydrukow;                //99999
  public  final int        Zerowanie_RAM;                  //wartości od 0 do 1
  public  final double     Numer_paragonu;                 //9999999999
  public  final double     Numer_wydruku;                  //9999999999
  public  final double     Ilosc_paragonow_anulowanych;    //9999999999
  public  final double     Wartosc_paragonow_anulowanych;  //9999999999
  /**
   * Each of the seven per-rate totals, like the two totals after them, gets a 20-character %20.0f
   * field. They can therefore hold much larger values than the 10-character amounts above before
   * the frame grows.
   */
  public  final double     Calkowita_suma_PTU_A;
  public  final double     Calkowita_suma_PTU_B;
  public  final double     Calkowita_suma_PTU_C;
  public  final double     Calkowita_suma_PTU_D;
  public  final double     Calkowita_suma_PTU_E;
  public  final double     Calkowita_suma_PTU_F;
  public  final double     Calkowita_suma_PTU_G;

  public  final double     Calkowita_suma_PTU;
  public  final double     Calkowita_suma_sprzedazy_BRUTTO;
  /**
   * Printed with %3s: a two-letter name becomes a space plus the letters, while a four-letter name
   * is kept whole and lengthens the frame by one.
   */
  public  final String     Nazwa_waluty;

  /**
   * The 24 parameters are stored without checks, in the same order in which both getPacket formats
   * emit them. Adding a field therefore means editing the constructor, both format strings and
   * both argument lists together.
   */
  public TDType_yz_PeriodReportV2_DailyEx00( String     typ_zadania,
                                          String     data_zapisu,
                                          String 		 atrybut,
                                          double     numer_raportu,                  //9999999999
                                          double     suma_sprzedazy,                 //9999999999
                                          String     sumy_sprzedazy_w_stawkach,      //7xStawka(1-7), 7 x Kwota(9999999999)
                                          double     suma_podatku,                   //9999999999
                                          int        liczba_paragonow,               //99999
                                          int        liczba_wydrukow,                //99999
                                          int        zerowanie_RAM,                  //wartości od 0 do 1
                                          double     numer_paragonu,                 //9999999999
                                          double     numer_wydruku,                  //9999999999
                                          double     ilosc_paragonow_anulowanych,    //9999999999
                                          double     wartosc_paragonow_anulowanych,  //9999999999
                                          double     calkowita_suma_PTU_A,
                                          double     calkowita_suma_PTU_B,
                                          double     calkowita_suma_PTU_C,
                                          double     calkowita_suma_PTU_D,
                                          double     calkowita_suma_PTU_E,
                                          double     calkowita_suma_PTU_F,
                                          double     calkowita_suma_PTU_G,
                                          double     calkowita_suma_PTU,
                                          double     calkowita_suma_sprzedazy_BRUTTO,
                                          String     nazwa_waluty )
  throws ETangoDataProcessException
  {
    Typ_zadania = typ_zadania;
    Data_zapisu = data_zapisu;
    Atrybut = atrybut;

    Numer_raportu = numer_raportu;
    Suma_sprzedazy = suma_sprzedazy;
    Sumy_sprzedazy_w_stawkach = sumy_sprzedazy_w_stawkach;
    Suma_podatku = suma_podatku;
    Liczba_paragonow = liczba_paragonow;
    Liczba_wydrukow = liczba_wydrukow;
    Zerowanie_RAM = zerowanie_RAM;
    Numer_paragonu = numer_paragonu;
    Numer_wydruku = numer_wydruku;
    Ilosc_paragonow_anulowanych = ilosc_paragonow_anulowanych;
    Wartosc_paragonow_anulowanych = wartosc_paragonow_anulowanych;

    Calkowita_suma_PTU_A = calkowita_suma_PTU_A;
    Calkowita_suma_PTU_B = calkowita_suma_PTU_B;
    Calkowita_suma_PTU_C = calkowita_suma_PTU_C;
    Calkowita_suma_PTU_D = calkowita_suma_PTU_D;
    Calkowita_suma_PTU_E = calkowita_suma_PTU_E;
    Calkowita_suma_PTU_F = calkowita_suma_PTU_F;
    Calkowita_suma_PTU_G = calkowita_suma_PTU_G;
    Calkowita_suma_PTU = calkowita_suma_PTU;
    Calkowita_suma_sprzedazy_BRUTTO = calkowita_suma_sprzedazy_BRUTTO;
    Nazwa_waluty = nazwa_waluty;

    // Runs only after every field is assigned, because getPacket reads them all. The rejected
    // string is passed into the exception.
    String packet = getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ).getPacketAsString();
    if( packet.length() != packetLenght )
      throw new ETangoDataProcessException(
          ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E
          , packet );
  }

  @Override
  public TTangoPacket getPacket( ITangoEngine.TANGO_TYPE type )
  {
    // The two concatenated pieces form one pattern whose 27 conversions consume the 27 arguments
    // in order. Reordering them misplaces values; a type clash such as %d given a double throws
    // IllegalFormatConversionException, and a missing argument throws
    // MissingFormatArgumentException.
    if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
    {
          //format ramki dla portu szeregowego
          String packetString = String.format( "%s%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f"
              						+ "%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%3s"
              						,packetMarker
                          ,Typ_zadania
                          ,Podtyp_zadania
                          ,Typ_pakietu
                          ,Data_zapisu
                          ,Atrybut
                          ,Numer_raportu
                          ,Suma_sprzedazy
                          ,Sumy_sprzedazy_w_stawkach
                          ,Suma_podatku
                          ,Liczba_paragonow
                          ,Liczba_wydrukow
                          ,Zerowanie_RAM
                          ,Numer_paragonu
                          ,Numer_wydruku
                          ,Ilosc_paragonow_anulowanych
                          ,Wartosc_paragonow_anulowanych
                          ,Calkowita_suma_PTU_A 
                          ,Calkowita_suma_PTU_B 
                          ,Calkowita_suma_PTU_C
                          ,Calkowita_suma_PTU_D
                          ,Calkowita_suma_PTU_E
                          ,Calkowita_suma_PTU_F
                          ,Calkowita_suma_PTU_G
                          ,Calkowita_suma_PTU
                          ,Calkowita_suma_sprzedazy_BRUTTO
                          ,Nazwa_waluty
          );

        // Only this form is run through TTangoTools.createPacket, and its string is what the
        // constructor measures against packetLenght.
        return new TTangoPacket( TTangoTools.createPacket( packetString , false ) );
    }
    else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
    {

      // Has 26 conversions, one fewer than the serial pattern because packetMarker is left out.
      // Typ_zadania and "#00" are fused into the first field, and every later value is unpadded
      // and followed by ';', including the currency name at the end. An empty Atrybut yields ";;".
      String packetString = String.format( "%s%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;"
      										+ "%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;"
                      ,Typ_zadania
                      ,Podtyp_zadania
                      ,Typ_pakietu
                      ,Data_zapisu
                      ,Atrybut
                      ,Numer_raportu
                      ,Suma_sprzedazy
                      ,Sumy_sprzedazy_w_stawkach
                      ,Suma_podatku
                      ,Liczba_paragonow
                      ,Liczba_wydrukow
                      ,Zerowanie_RAM
                      ,Numer_paragonu
                      ,Numer_wydruku
                      ,Ilosc_paragonow_anulowanych
                      ,Wartosc_paragonow_anulowanych
                      ,Calkowita_suma_PTU_A 
                      ,Calkowita_suma_PTU_B 
                      ,Calkowita_suma_PTU_C
                      ,Calkowita_suma_PTU_D
                      ,Calkowita_suma_PTU_E
                      ,Calkowita_suma_PTU_F
                      ,Calkowita_suma_PTU_G
                      ,Calkowita_suma_PTU
                      ,Calkowita_suma_sprzedazy_BRUTTO
                      ,Nazwa_waluty
      );

      //format ramki dla odczytu z dysku
      return new TTangoPacket( packetString, false );
    }

    // Fallback for any other channel, and for a null type, since neither equality test matches.
    return new TTangoPacket();
  }


  @Override
  public boolean isLastPacket()
  {
    return isLastPacket;
  }

}
