/*
 * Renders the longest daily period-report variant, subtype "#01". It carries every field of the
 * "#00" extended layout plus a final 40-character field taken from the
 * skrot_danych_z_kopii_elektronicznej argument. The constructor copies its 25 arguments into final
 * fields, renders the SERIAL_PORT frame, and throws ETangoDataProcessException unless that
 * string's length equals packetLenght. getPacket builds either that fixed-width frame through
 * TTangoTools.createPacket or a semicolon-separated FTP_MANAGER line from the same fields in the
 * same order. Any other channel gets an empty TTangoPacket.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_DailyEx01
implements ITangoResult
{
    /**
     * Prefixes only the serial frame; the FTP_MANAGER line starts directly with Typ_zadania.
     */
    private final String          packetMarker = "D";
    /**
     * Fixed at 1 and printed as a single digit by %1d, so it always fills exactly one column.
     */
    public  final int             Typ_pakietu = 1;
    /**
     * Constant false, so isLastPacket returns false for every instance of this class.
     */
    private final boolean         isLastPacket = false;
    /**
     * Appended directly to Typ_zadania in both forms: "Q" plus "#01" gives "Q#01". This leading
     * text is what separates these lines from the "#00" variant, which otherwise shares every
     * field but the last.
     */
    private final String          Podtyp_zadania = "#01";
    /**
     * Serial length required by the constructor. The fixed field widths plus the constant marker,
     * subtype and packet type add up to 386 characters (346 from the "#00" layout plus 40),
     * leaving the remainder to Typ_zadania and the createPacket step.
     */
    private final int             packetLenght = 393;

    private final String     Typ_zadania;
    public  final String     Data_zapisu;                    //RRMMDD
    /**
     * One-character %1s slot. An empty value becomes a single space, and a two-character value
     * pushes everything after it one column right.
     */
    public  final String     Atrybut;
    public  final double     Numer_raportu;                  //9999999999
    /**
     * Amounts are doubles printed with %10.0f, which rounds half up and never truncates. For
     * example, 99.5 becomes "       100", and an 11-digit value overruns its 10 columns and
     * lengthens the frame.
     */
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
     * The per-rate totals A to G, like the overall tax and gross totals after them, each occupy a
     * 20-character %20.0f field in the serial frame and an unpadded %.0f field in the FTP line.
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
     * Three-character %3s field: shorter names are left-padded with spaces, and longer ones are
     * kept whole, widening the frame.
     */
    public  final String     Nazwa_waluty;

    /**
     * The last field of both forms. It is right-aligned in 40 columns in the serial frame and
     * written unpadded before the final semicolon in the FTP line. A null reference is printed as
     * "null" by %s.
     */
    public  final String     Skrót_z_danych_z_kopii_elektronicznej;

    /**
     * The last parameter's name differs from the field it fills. No argument is checked on its
     * own; the only validation is the total serial length comparison at the end.
     */
    public TDType_yz_PeriodReportV2_DailyEx01( String     typ_zadania,
                                            String     data_zapisu,
                                            String     atrybut,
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
                                            String     nazwa_waluty,
                                            String     skrot_danych_z_kopii_elektronicznej )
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

        // Assigned last, so every field is set before the length check below renders the frame.
        Skrót_z_danych_z_kopii_elektronicznej = skrot_danych_z_kopii_elektronicznej;

        // Rendering here makes construction fail at once with EXCEPTION_0E and the offending
        // string, instead of returning an object whose serial frame has the wrong size.
        String packet = getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ).getPacketAsString();
        if( packet.length() != packetLenght )
          throw new ETangoDataProcessException(
                              ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E
                              , packet );
    }


    /*
     * metoda zwraca reprezentacje pakietu
     *
     * @see pl.com.galnolix.tango.packets.ITangoResult#getPacket(pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE)
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type)
    {
      // The joined pattern has 28 conversions matching the 28 arguments in order. Keeping them
      // aligned matters: a %d given a double throws IllegalFormatConversionException, and a
      // missing argument throws MissingFormatArgumentException.
      if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
      {
            //format ramki dla portu szeregowego
            String packetString = String.format( "%s%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f"
                                                    + "%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%3s%40s"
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
                              , Skrót_z_danych_z_kopii_elektronicznej
            );
        // The frame is handed to TTangoTools.createPacket before wrapping; the constructor's
        // length check measures this result's string, not the raw format output.
        return new TTangoPacket( TTangoTools.createPacket( packetString , false ) );
      }
      else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
      {
          // 27 conversions with no marker. With Typ_zadania "Q", the line starts "Q#01;1;" and
          // ends with the final field followed by ';'. Empty strings produce adjacent semicolons
          // rather than dropping a field.
          String packetString = String.format( "%s%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;"
                                + "%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;%s;"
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
                          ,Skrót_z_danych_z_kopii_elektronicznej
          );

          //format ramki dla odczytu z dysku
          return new TTangoPacket( packetString, false );
      }

      // Returned for any other channel, and for a null type, since both == tests fail.
      return new TTangoPacket();
    }


    @Override
    public boolean isLastPacket()
    {
        return isLastPacket;
    }
}
