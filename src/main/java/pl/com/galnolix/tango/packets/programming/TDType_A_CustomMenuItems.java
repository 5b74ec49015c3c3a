package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Package structure: <br/>
 * <br/>
 * 00: D - Signature (size: 1)<br/>
 * 01: Typ zadania - (size: 1)<br/>
 * 02: Podtyp zadania - (size: 3)<br/>
 * 05: Id menu - Parametr numeryczny (size: 2)<br/>
 * 07: Ilosc pozycji - Parametr numeryczny (size: 2)<br/>
 * 09: Pozycja - Tekst pozycji menu (size: 3) <strong>jako tablica o dlugosci Ilosc pozycji</strong>.<br/>
 * <br/>Parametry skryptu PROGRAMMING<br/>
 * A #02;<Id menu>;<Ilosc pozycji>;<pozycja 1>...<pozycja x>;<br/>
 * <br/>where: <br/>
 * <b>Pozycja</b> dlugosc dokladnie 3 bajty, pozycje zapisane jedna za druga<br/>
 * <br/>
 *
 * @see pl.com.galnolix.tango.packets.ITangoResult
 * @see ITangoEngine.TANGO_TYPE
 * @see ETangoDataProcessException
 *
 */
public class TDType_A_CustomMenuItems implements ITangoResult {

  private final String D = "D";
  private final String Typ_zadania = "A";
  private final String Podtyp_zadania = "#02";
  private final boolean isLastPacket = true;
  /**
   * -1 turns off both fixed-length checks, because the length grows with the number of items.
   */
  private final int packetLenght = -1;

  public final int Id_menu;
  public final String Pozycja[];
  public final int Ilosc_pozycji;

  public TDType_A_CustomMenuItems(
      int Id_menu,
      String Pozycja[]
  ) throws ETangoDataProcessException {
    this.Id_menu = Id_menu;
    this.Pozycja = Pozycja;
    // The count always comes from the array. A null array fails here, and more than 99 items widen
    // the %2d field by one character.
    this.Ilosc_pozycji = this.Pozycja.length;
    // sprawdz czy wyjsciowa wartosc spelnia warunki (packetLenght -1 oznacza zmienna dlugosc)
    String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (packetLenght >= 0 && result.length() != packetLenght) {
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  public TDType_A_CustomMenuItems(TTangoPacket packet) throws ETangoDataProcessException {
    String result = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
        this.Id_menu = TTangoTools.parseInt(result.substring(6, 8).trim(), -1);
        this.Ilosc_pozycji = TTangoTools.parseInt(result.substring(8, 10).trim(), -1);
        this.Pozycja = new String[this.Ilosc_pozycji];
        for (int i = 0; i < this.Ilosc_pozycji; i++) {
          // Each item is a fixed 3-character slice after the 10-character head, so item i spans
          // 10+3i to 13+3i. A count larger than the data raises an index error, and a negative
          // count fails at the array allocation; both end as EXCEPTION_0E. Trim drops padding, so
          // "A  " reads back as "A".
          this.Pozycja[i] = result.substring(10 + i * 3, 13 + i * 3).trim();
        }
        // sprawdz czy wyjsciowa wartosc spelnia warunki (packetLenght -1 oznacza zmienna dlugosc)
        if (packetLenght >= 0
            && getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, result);
        }
      } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        String[] strArr = result.split(";");
        this.Id_menu = TTangoTools.parseInt(strArr[1].trim(), -1);
        this.Ilosc_pozycji = TTangoTools.parseInt(strArr[2].trim(), -1);
        this.Pozycja = new String[this.Ilosc_pozycji];
        for (int i = 0; i < this.Ilosc_pozycji; i++) {
          // In the FTP text the items are one run of 3-character slices inside token 3, not
          // separate tokens.
          this.Pozycja[i] = strArr[3].substring(0 + i * 3, 3 + i * 3).trim();
        }
      } else {
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
      }
    } catch (Exception xe) {
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  @Override
  public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
    // Items are joined with no separator, each padded with trailing spaces to 3 characters so the
    // parsers can slice them back. Id 1 with {"AB1","CD2"} gives "DA#02 1 2AB1CD2" for serial and
    // "A#02;1;2;AB1CD2;" for FTP.
    String str = new String();
    for (String tmp : Pozycja) {
      str += String.format("%-3s", tmp);
    }
    if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
      String result = String.format(
          "%s%s%s%2d%2d%s",
          D,
          Typ_zadania,
          Podtyp_zadania,
          Id_menu,
          Ilosc_pozycji,
          str
      );
      return new TTangoPacket(TTangoTools.createPacket(result, true));
    } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
      String result = String.format(
          "%s%s;%d;%d;%s;",
          Typ_zadania,
          Podtyp_zadania,
          Id_menu,
          Ilosc_pozycji,
          str
      );
      return new TTangoPacket(result, true);
    } else {
      return new TTangoPacket();
    }
  }

  @Override
  public boolean isLastPacket() {
    return isLastPacket;
  }

}
