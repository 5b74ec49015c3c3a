/*
 * Builds and reads the "A #10" programming command, which carries two numbers, Tryb_wydruku and
 * Indeks, in two encodings: a fixed-width serial string framed by TTangoTools.createPacket, and a
 * ';'-separated FTP script line. The first constructor takes the values and the second parses a
 * received TTangoPacket by its medium type. Both rely on getPacket, which re-encodes the current
 * fields, and for the serial form they compare the framed length with a fixed 15.
 */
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
 * 05: Tryb wydruku - Parametr numeryczny (size: 2)<br/>
 * 07: Indeks - Parametr numeryczny (size: 2)<br/>
 * <br/>Parametry skryptu PROGRAMMING<br/>
 * A #10;<Tryb wydruku>;<Indeks>;
 * <br/>
 *
 * @see pl.com.galnolix.tango.packets.ITangoResult
 * @see ITangoEngine.TANGO_TYPE
 * @see ETangoDataProcessException
 *
 */
public class TDType_A_CurrencyInfoPrintMode implements ITangoResult {

  private final String D = "D";
  private final String Typ_zadania = "A";
  private final String Podtyp_zadania = "#10";
  private final boolean isLastPacket = true;
  /**
   * Framed serial length; the formatted payload is 9 characters (1+1+3+2+2), so the check holds
   * only when createPacket adds six.
   */
  private final int packetLenght = 15;

  public final int Tryb_wydruku;
  public final int Indeks;

  public TDType_A_CurrencyInfoPrintMode(
      int Tryb_wydruku,
      int Indeks
  ) throws ETangoDataProcessException {
    this.Tryb_wydruku = Tryb_wydruku;
    this.Indeks = Indeks;
    // sprawdz czy wyjsciowa wartosc spelnia warunki
    String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    // Encoding here is the only check on the values: mode 100 prints as "100", one wider than its
    // %2d field, which makes the payload 10 characters instead of 9.
    if (result.length() != packetLenght) {
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  public TDType_A_CurrencyInfoPrintMode(TTangoPacket packet) throws ETangoDataProcessException {
    String result = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
        // Serial offsets run one above the layout table, so mode is at 6–7 and index at 8–9 of the
        // received string.
        this.Tryb_wydruku = TTangoTools.parseInt(result.substring(6, 8).trim(), -1);
        this.Indeks = TTangoTools.parseInt(result.substring(8, 10).trim(), -1);
        // sprawdz czy wyjsciowa wartosc spelnia warunki
        if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          // A length mismatch after re-encoding raises EXCEPTION_13, which the first catch
          // rethrows unchanged.
          throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, result);
        }
      } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        // For "A#10;3;1;" split gives ["A#10","3","1"], so element 0 is the command and the values
        // start at 1; this path makes no length check.
        String[] strArr = result.split(";");
        this.Tryb_wydruku = TTangoTools.parseInt(strArr[1].trim(), -1);
        this.Indeks = TTangoTools.parseInt(strArr[2].trim(), -1);
      } else {
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
      }
    } catch (ETangoDataProcessException xe) {
      throw xe;
    } catch (Exception xe) {
      // Any other failure, such as a substring or array index error on a short input, becomes
      // EXCEPTION_0E carrying the raw text.
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  @Override
  public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
    // Mode 3 and index 1 give "DA#10 3 1" before framing, because each %2d pads with a leading
    // space.
    if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
      String result = String.format(
          "%s%s%s%2d%2d",
          D,
          Typ_zadania,
          Podtyp_zadania,
          Tryb_wydruku,
          Indeks
      );
      return new TTangoPacket(TTangoTools.createPacket(result, true));
    } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
      // The FTP line has no signature and no padding, so the same values give "A#10;3;1;".
      String result = String.format(
          "%s%s;%d;%d;",
          Typ_zadania,
          Podtyp_zadania,
          Tryb_wydruku,
          Indeks
      );
      return new TTangoPacket(result, true);
    } else {
      // Any other medium gets an empty TTangoPacket.
      return new TTangoPacket();
    }
  }

  @Override
  public boolean isLastPacket() {
    return isLastPacket;
  }

}
