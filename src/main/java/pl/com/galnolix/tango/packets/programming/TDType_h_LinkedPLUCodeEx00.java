/*
 * Converts a task "h" subtype "#00" record to and from a fixed-width serial string or a
 * semicolon-separated FTP line. It adds two doubles, Cena_domyslna and Krotnosc_ilosci, to the two
 * codes. Both constructors rely on getPacket. Serial forms that are not 67 characters are
 * rejected: with EXCEPTION_0E when built from values and with EXCEPTION_13 when parsed. Both
 * numbers lose any fraction on encoding, so a value does not always survive a round trip
 * unchanged.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_h_LinkedPLUCodeEx00 implements ITangoResult {

  // dane protokołu
  private final String D = "D";
  private final String Typ_zadania = "h";
  private final String Podtyp_zadania = "#00";
  /**
   * The body "Dh#00" (5 characters) plus 18, 18, 10 and 10 is 61 characters, so the framed packet
   * is expected to be 6 longer.
   */
  private final int packetLenght = 67;
  // -- dane protokołu

  //opis protokołu
  public final String Kod_podstawowy;
  public final String Kod_dowiazany;
  public final double Cena_domyslna;
  public final double Krotnosc_ilosci;

  private final boolean isLastPacket;

  public TDType_h_LinkedPLUCodeEx00(String Kod_podstawowy, String Kod_dowiazany, double Cena_domyslna, double Krotnosc_ilosci, boolean isLastPacket) throws ETangoDataProcessException {
    this.Kod_podstawowy = Kod_podstawowy;
    this.Kod_dowiazany = Kod_dowiazany;
    this.Cena_domyslna = Cena_domyslna;
    this.Krotnosc_ilosci = Krotnosc_ilosci;

    this.isLastPacket = isLastPacket;

    String sPacket = this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (sPacket.length() != packetLenght) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  public TDType_h_LinkedPLUCodeEx00(TTangoPacket packet) throws ETangoDataProcessException {
    String sPacket = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
        this.Kod_podstawowy = sPacket.substring(6, 24).trim();
        this.Kod_dowiazany = sPacket.substring(24, 42).trim();

        // Each number is read one past its body position; the price sits at 41 in getPacket and is
        // read from 42. parseDouble is given 0 as its fallback argument for a field it cannot
        // read.
        this.Cena_domyslna = TTangoTools.parseDouble(sPacket.substring(42, 52).trim(), 0);
        this.Krotnosc_ilosci = TTangoTools.parseDouble(sPacket.substring(52, 62).trim(), 0);

        this.isLastPacket = packet.isLastPacket();
        if (this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, sPacket);
        }
      } else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
        // Without the -1 limit, split drops trailing empty strings. A line like "h#00;A;B;;;"
        // therefore yields only three items, data[3] throws, and the error ends as EXCEPTION_0E.
        String[] data = sPacket.split(";");

        this.Kod_podstawowy = data[1].trim();
        this.Kod_dowiazany = data[2].trim();
        this.Cena_domyslna = TTangoTools.parseDouble(data[3].trim(), 0);
        this.Krotnosc_ilosci = TTangoTools.parseDouble(data[4].trim(), 0);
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
      // %10.0f rounds half up to a whole number with no decimals: a price of 12.5 is written as "
      // 13" and reads back as 13. Values of 10^10 or more exceed the width and fail the length
      // check.
      sPacket = String.format("%s%s%s%18s%18s%10.0f%10.0f",
              D, Typ_zadania, Podtyp_zadania,
              Kod_podstawowy, Kod_dowiazany,
              Cena_domyslna,
              Krotnosc_ilosci);

      return new TTangoPacket(TTangoTools.createPacket(sPacket, isLastPacket));
    } else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
      // Decimals are also dropped here, e.g. "h#00;A;B;13;1;".
      sPacket = String.format("%s%s;%s;%s;%.0f;%.0f;",
              Typ_zadania, Podtyp_zadania,
              Kod_podstawowy, Kod_dowiazany,
              Cena_domyslna,
              Krotnosc_ilosci);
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
