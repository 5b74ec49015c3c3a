/*
 * Converts a task "%" subtype "#00" record to and from a fixed-width serial string or a
 * semicolon-separated FTP line; the record holds a one-digit Akcja, a two-digit Numer_sprzedawcy
 * and a 20-character Nazwa_sprzedawcy. The value constructor stores the fields and then encodes
 * them, throwing unless the serial form is packetLenght long. The packet constructor reads the
 * fields back for either medium. getPacket is the one encoder both constructors use, so a width
 * change there must be matched in packetLenght and in the parser offsets.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType__SellerEx00 implements ITangoResult {
  private final String D = "D";
  private final String Typ_zadania = "%";
  private final String Podtyp_zadania = "#00";
  /**
   * The serial body "D%#00" plus widths 1, 2 and 20 is 28 characters, so the framed packet is
   * expected to be 6 longer. Widths are minimums, so Akcja 10 or a 21-character name lengthens the
   * body and fails the check.
   */
  private final int packetLenght = 34;

  public final int Akcja;
  public final int Numer_sprzedawcy;
  public final String Nazwa_sprzedawcy;

  private final boolean isLastPacket;

  public TDType__SellerEx00(int Akcja, int Numer_sprzedawcy, String Nazwa_sprzedawcy, boolean isLastPacket) throws ETangoDataProcessException {

    this.Akcja = Akcja;
    this.Numer_sprzedawcy = Numer_sprzedawcy;
    this.Nazwa_sprzedawcy = Nazwa_sprzedawcy;

    this.isLastPacket = isLastPacket;

    String sPacket = this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (sPacket.length() != packetLenght) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  public TDType__SellerEx00(TTangoPacket packet) throws ETangoDataProcessException {
    String sPacket = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
        // Offsets run one past the body positions in getPacket: Akcja sits at 5 there and is read
        // at 6 here, so one character is expected before "D". A string that is too short makes
        // substring throw, which the generic catch turns into EXCEPTION_0E.
        this.Akcja = TTangoTools.parseInt(sPacket.substring(6, 7).trim(), -1);
        this.Numer_sprzedawcy = TTangoTools.parseInt(sPacket.substring(7, 9).trim(), -1);
        this.Nazwa_sprzedawcy = sPacket.substring(9, 29).trim();

        this.isLastPacket = packet.isLastPacket();
        // Re-encoding is the only serial validation. A value too wide for its field raises
        // EXCEPTION_13; for example, Akcja at the -1 default passed to parseInt prints as two
        // characters.
        if (this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, sPacket);
        }
      } else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
        // data[0] holds "%#00", so the fields start at index 1. An empty trailing name is kept
        // as "".
        String[] data = sPacket.split(";", -1);

        this.Akcja = TTangoTools.parseInt(data[1].trim(), -1);
        this.Numer_sprzedawcy = TTangoTools.parseInt(data[2].trim(), -1);
        this.Nazwa_sprzedawcy = data[3].trim();
        this.isLastPacket = packet.isLastPacket();

      } else {
        throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
      }
    } catch (ETangoDataProcessException ex) {
      // Rethrown as is, so EXCEPTION_13 and the unsupported-medium error keep their type. The next
      // catch maps any other failure, such as a bad index or a null, to EXCEPTION_0E with the raw
      // text.
      throw ex;
    } catch (Exception ex) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  @Override
  public TTangoPacket getPacket(TANGO_TYPE mediumType) {
    String sPacket;

    if (mediumType == TANGO_TYPE.SERIAL_PORT) {
      sPacket = String.format("%s%s%s%1d%2d%20s",
              D, Typ_zadania, Podtyp_zadania,
              Akcja,
              Numer_sprzedawcy,
              Nazwa_sprzedawcy);

      return new TTangoPacket(TTangoTools.createPacket(sPacket, isLastPacket));
    } else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
      // Akcja 1, seller 5 and name "Ala" give "%#00;1;5;Ala;", with no padding and no length
      // check.
      sPacket = String.format("%s%s;%d;%d;%s;",
              Typ_zadania, Podtyp_zadania,
              Akcja,
              Numer_sprzedawcy,
              Nazwa_sprzedawcy);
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
