/*
 * Converts a task "h" record of two codes, Kod_podstawowy and Kod_dowiazany, to and from two
 * 18-character serial fields or a semicolon-separated FTP line. Both constructors go through
 * getPacket. The value constructor encodes its own fields and throws EXCEPTION_0E unless the
 * serial form is 44 characters. The packet constructor parses either medium and re-encodes serial
 * input to check its length.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_h_LinkedPLUCode implements ITangoResult {

  // dane protokołu
  private final String D = "D";
  private final String Typ_zadania = "h";
  /**
   * The body "Dh" plus 18 + 18 is 38 characters, and the framed serial packet is expected to be 6
   * longer. A code over 18 characters widens its field, and the length check then throws.
   */
  private final int packetLenght = 44;
  // -- dane protokołu

  //opis protokołu
  public final String Kod_podstawowy;
  public final String Kod_dowiazany;

  private final boolean isLastPacket;

  public TDType_h_LinkedPLUCode(String Kod_podstawowy, String Kod_dowiazany, boolean isLastPacket) throws ETangoDataProcessException {
    this.Kod_podstawowy = Kod_podstawowy;
    this.Kod_dowiazany = Kod_dowiazany;

    this.isLastPacket = isLastPacket;

    String sPacket = this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (sPacket.length() != packetLenght) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  public TDType_h_LinkedPLUCode(TTangoPacket packet) throws ETangoDataProcessException {
    String sPacket = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
        // The body positions in getPacket are 2 and 20, so reading from 3 and 21 expects one
        // character before "D". Trimming removes the left padding that %18s adds: "123" is encoded
        // as 15 spaces plus "123" and reads back as "123".
        this.Kod_podstawowy = sPacket.substring(3, 21).trim();
        this.Kod_dowiazany = sPacket.substring(21, 39).trim();

        // Assigned before the check because getPacket passes it to createPacket when rebuilding
        // the frame.
        this.isLastPacket = packet.isLastPacket();
        if (this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, sPacket);
        }
      } else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
        // Codes must not contain ";", or the following fields shift. An empty trailing code is
        // kept as "".
        String[] data = sPacket.split(";", -1);

        this.Kod_podstawowy = data[1].trim();
        this.Kod_dowiazany = data[2].trim();

        this.isLastPacket = packet.isLastPacket();
      } else {
        throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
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
      sPacket = String.format("%s%s%18s%18s",
              D, Typ_zadania,
              Kod_podstawowy,
              Kod_dowiazany);
      return new TTangoPacket(TTangoTools.createPacket(sPacket, isLastPacket));
    } else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
      // Codes "A" and "B" give "h;A;B;", whose split yields data[1] "A" and data[2] "B".
      sPacket = String.format("%s;%s;%s;",
              Typ_zadania,
              Kod_podstawowy,
              Kod_dowiazany);
      return new TTangoPacket(sPacket, isLastPacket);
    } else {
      return new TTangoPacket(); // pusty pakiet
    }
  }

  @Override
  public boolean isLastPacket() {
    return isLastPacket;
  }
}
