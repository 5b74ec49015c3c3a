/*
 * Builds a period-report record of packet type "B" that carries only a task type and a record
 * date, with everything after the reserved byte left as blank filler. The constructor renders the
 * SERIAL_PORT form once and throws ETangoDataProcessException unless its length equals
 * packetLenght.
 */
package pl.com.galnolix.tango.packets.reports.multirecords;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_yz_PeriodReportV2_EventECopyEx00
implements ITangoResult
{
  private final String       		packetMarker = "D";
  private final String 			  Podtyp_zadania = "#00";
  /**
   * Unlike in the daily records, this packet type is a letter, formatted with %1s.
   */
  public  final String        Typ_pakietu = "B";
  private final boolean       isLastPacket = false;
  /**
   * The fixed parts total 346 characters: marker, subtype, type, the 6-character date, 1 reserved
   * byte and 334 of filler. That equals the "#00" daily layout, and both classes demand the same
   * packetLenght.
   */
  private final int           packetLenght = 353;

  private final String     Typ_zadania;
  public  final String     Data_zapisu;          //RRMMDD
  public  final String     Bajt_zarezerwowany;
  /**
   * Always empty, so %334s turns it into 334 spaces in the serial frame and an empty field in the
   * FTP line.
   */
  public  final String 		 Wypelnienie;

  public TDType_yz_PeriodReportV2_EventECopyEx00( String     typ_zadania, String     data_zapisu ) 
  throws ETangoDataProcessException
  {
    Typ_zadania = typ_zadania;
    Data_zapisu = data_zapisu;
    Bajt_zarezerwowany = new String();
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
      String packetString = String.format( "%s%s%s%1s%6s%1s%334s",
              packetMarker,  //type
              Typ_zadania,
              Podtyp_zadania,
              Typ_pakietu,
              Data_zapisu,  //date
              Bajt_zarezerwowany,   //free byte
              Wypelnienie   //padding
      );
      return new TTangoPacket( TTangoTools.createPacket( packetString , false ) );
    }
    else if( type == ITangoEngine.TANGO_TYPE.FTP_MANAGER )
    {
      // With Typ_zadania "Q" and a date field D, the line reads "Q#00;B;D;;;": the two empty
      // strings each leave an empty field before their semicolon.
      String packetString = String.format( "%s%s;%s;%s;%s;%s;",
                      Typ_zadania,
                      Podtyp_zadania,
                      Typ_pakietu,
                      Data_zapisu,  //date
                      Bajt_zarezerwowany,   //free byte
                      Wypelnienie   //padding
      );

      //format ramki dla odczytu z dysku
      return new TTangoPacket( packetString, false );
    }

    // Fallback for any other channel or a null type.
    return new TTangoPacket();
  }


  @Override
  public boolean isLastPacket()
  {
    return isLastPacket;
  }
}
