/*
 * Builds a period-report record of packet type "A" holding a task type, a record date, a 4-column
 * time field and a 3-column number, followed by blank filler. The constructor renders the
 * SERIAL_PORT form once and throws ETangoDataProcessException if its length differs from
 * packetLenght.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_OpenECopyEx00
implements ITangoResult
{
  private final String          packetMarker = "D";
  private final String			    Podtyp_zadania = "#00";
  public  final String          Typ_pakietu = "A";
  private final boolean         isLastPacket = false;
  /**
   * The fixed widths (marker, subtype, type, 6 date, 1 reserved, 4 time, 3 number, 327 filler) sum
   * to 346, the same as the type "B" record that shares this length.
   */
  private final int             packetLenght = 353;

  private final String     Typ_zadania;
  public  final String     Data_zapisu;          //RRMMDD
  public  final String     Bajt_zarezerwowany;
  /**
   * Right-aligned in 4 columns by %4s: a 3-character value gains a leading space, and a
   * 5-character one lengthens the frame.
   */
  public  final String     Czas;
  /**
   * Printed with %3d: 7 becomes "  7" and -5 becomes " -5", while 1000 takes four columns and
   * shifts the filler right.
   */
  public  final int        Numer;
  /**
   * Always empty, so %327s yields 327 spaces in the serial frame.
   */
  public  final String     Wypelnienie;

  public TDType_yz_PeriodReportV2_OpenECopyEx00(String typ_zadania, String data_zapisu, String czas, int numer )
  throws ETangoDataProcessException
  {
    Typ_zadania = typ_zadania;
    Data_zapisu = data_zapisu;
    Bajt_zarezerwowany = new String();
    Czas = czas;
    Numer = numer;
    Wypelnienie = new String();

    String packet = getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ).getPacketAsString();
    if( packet.length() != packetLenght )
        throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet );
  }

  /*
   * metoda zwraca reprezentacje pakietu
   *
   * @see pl.com.galnolix.tango.packets.ITangoResult#getPacket(pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE)
   */
  @Override
  public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type)
  {
    if( type == ITangoEngine.TANGO_TYPE.SERIAL_PORT )
    {
      //format ramki dla portu szeregowego
      String packetString = String.format( "%s%s%s%1s%6s%1s%4s%3d%327s",
              packetMarker,
              Typ_zadania,
              Podtyp_zadania,
              Typ_pakietu,
              Data_zapisu,  //date
              Bajt_zarezerwowany,   //free byte
              Czas,
              Numer,
              Wypelnienie   //padding
      );
      return new TTangoPacket( TTangoTools.createPacket( packetString , false ) );
    }
    else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
    {
      // Number printed plain with %d. With "Q", date D, time T and number 7, the line reads
      // "Q#00;A;D;;T;7;;".
      String packetString = String.format( "%s%s;%s;%s;%s;%s;%d;%s;",
              Typ_zadania,
              Podtyp_zadania,
              Typ_pakietu,
              Data_zapisu,  //date
              Bajt_zarezerwowany,   //free byte
              Czas,
              Numer,
              Wypelnienie   //padding
      );

      //format ramki dla odczytu z dysku
      return new TTangoPacket( packetString, false );
    }

    // Returned for any other channel, including a null type.
    return new TTangoPacket();
  }


  @Override
  public boolean isLastPacket()
  {
    return isLastPacket;
  }
}
