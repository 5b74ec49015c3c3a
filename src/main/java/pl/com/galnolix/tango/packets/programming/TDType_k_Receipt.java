/*
 * Converts a task "k" record holding the single double Nr_wydruku to and from a fixed-width serial
 * field or a semicolon-separated FTP line, always marked as the last packet. Both constructors go
 * through getPacket, and serial forms that are not 18 characters long are rejected.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_k_Receipt implements ITangoResult {

  // dane protokołu
  private final String D = "D";
  private final String Typ_zadania = "k";
  private final boolean isLastPacket = true;
  /**
   * The body "Dk" plus a 10-wide number is 12 characters, framed to 18. %10.0f writes 42.0 as "
   * 42" and drops any fraction, and a value of 10^10 or more overflows the width.
   */
  private final int packetLenght = 18;
  // -- dane protokołu

  //opis protokołu
  public final double Nr_wydruku;

  public TDType_k_Receipt(double Nr_wydruku) throws ETangoDataProcessException {
    this.Nr_wydruku = Nr_wydruku;

    String sPacket = this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (sPacket.length() != packetLenght) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  public TDType_k_Receipt(TTangoPacket packet) throws ETangoDataProcessException {
    String sPacket = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
        // Read from 3, one past its body position of 2 in getPacket, so one character is expected
        // before "D".
        this.Nr_wydruku = TTangoTools.parseDouble(sPacket.substring(3, 13).trim(), 0);

        if (this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, sPacket);
        }
      } else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
        // An FTP line "k;;" splits to just "k" because trailing empties are dropped. data[1] then
        // throws, and the catch reports EXCEPTION_0E.
        String[] data = sPacket.split(";");
        this.Nr_wydruku = TTangoTools.parseDouble(data[1].trim(), 0);
      } else {
        // Unlike the other parsers in this package, this one passes the raw text along when the
        // medium is unsupported.
        throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
      }
    } catch (ETangoDataProcessException ex) {
      throw ex;
    } catch (Exception ex) {

      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  @Override
  public TTangoPacket getPacket(TANGO_TYPE mediumType) {
    String sPacket;
    if (mediumType == TANGO_TYPE.SERIAL_PORT) {
      sPacket = String.format("%s%s%10.0f",
              D, Typ_zadania,
              Nr_wydruku);
      return new TTangoPacket(TTangoTools.createPacket(sPacket, true));

    } else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
      sPacket = String.format("%s;%.0f;",
              Typ_zadania,
              Nr_wydruku);
      return new TTangoPacket(sPacket, true);
    } else {
      return new TTangoPacket(); // pusty pakiet
    }
  }

  @Override
  public boolean isLastPacket() {
    return true;
  }

}
