/*
 * Converts a task "j" record to and from a fixed-width serial string or a semicolon-separated FTP
 * line. The record holds a one-digit Akcja, a 30-character Tablica_rabatow, a 6-character
 * Wzorzec_identyfikatora_karty and five integers of one or two digits. The value constructor
 * encodes itself through getPacket and throws EXCEPTION_0E unless the serial form is 53
 * characters; the packet constructor reads either medium. Every packet this class builds is marked
 * last, and isLastPacket reports true whatever flag the incoming packet carried.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_j_DiscountCardDef implements ITangoResult {

  // dane protokołu
  private final String D = "D";
  private final String Typ_zadania = "j";
  private final boolean isLastPacket = true;
  /**
   * The body widths 2 + 1 + 30 + 2 + 1 + 6 + 2 + 1 + 2 sum to 47, so the framed packet is expected
   * to be 6 longer. A table string of 31 characters or a position of 100 pushes the packet past
   * 53.
   */
  private final int packetLenght = 53;
  // -- dane protokołu

  //opis protokołu
  public final int Akcja;
  public final String Tablica_rabatow;
  public final int Pozycja_identyfikatora_karty_rabatowej;
  public final int Dlugosc_identyfikatora_karty_rabatowej;
  public final String Wzorzec_identyfikatora_karty;
  public final int Pozycja_daty_na_karcie;
  public final int Dlugosc_daty;
  public final int Pozycja_identyfikatora_rabatu_na_karcie;

  public TDType_j_DiscountCardDef(
          int Akcja,
          String Tablica_rabatow,
          int Pozycja_identyfikatora_karty_rabatowej,
          int Dlugosc_identyfikatora_karty_rabatowej,
          String Wzorzec_identyfikatora_karty,
          int Pozycja_daty_na_karcie,
          int Dlugosc_daty,
          int Pozycja_identyfikatora_rabatu_na_karcie)
          throws ETangoDataProcessException {

    this.Akcja = Akcja;
    this.Tablica_rabatow = Tablica_rabatow;
    this.Pozycja_identyfikatora_karty_rabatowej = Pozycja_identyfikatora_karty_rabatowej;
    this.Dlugosc_identyfikatora_karty_rabatowej = Dlugosc_identyfikatora_karty_rabatowej;
    this.Wzorzec_identyfikatora_karty = Wzorzec_identyfikatora_karty;
    this.Pozycja_daty_na_karcie = Pozycja_daty_na_karcie;
    this.Dlugosc_daty = Dlugosc_daty;
    this.Pozycja_identyfikatora_rabatu_na_karcie = Pozycja_identyfikatora_rabatu_na_karcie;

    String sPacket = this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    if (sPacket.length() != packetLenght) {
      throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E, sPacket);
    }
  }

  public TDType_j_DiscountCardDef(TTangoPacket packet) throws ETangoDataProcessException {
    String sPacket = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
        // Each slice starts one past its body position in getPacket (Akcja is at 2 there and read
        // at 3 here), which expects one character before "D". The slices tile 3 to 48 without
        // gaps, so every width here must match the format string field for field.
        this.Akcja = TTangoTools.parseInt(sPacket.substring(3, 4).trim(), -1);
        this.Tablica_rabatow = sPacket.substring(4, 34).trim();
        this.Pozycja_identyfikatora_karty_rabatowej = TTangoTools.parseInt(sPacket.substring(34, 36).trim(), -1);
        this.Dlugosc_identyfikatora_karty_rabatowej = TTangoTools.parseInt(sPacket.substring(36, 37).trim(), -1);
        this.Wzorzec_identyfikatora_karty = sPacket.substring(37, 43).trim();
        this.Pozycja_daty_na_karcie = TTangoTools.parseInt(sPacket.substring(43, 45).trim(), -1);
        this.Dlugosc_daty = TTangoTools.parseInt(sPacket.substring(45, 46).trim(), -1);
        this.Pozycja_identyfikatora_rabatu_na_karcie = TTangoTools.parseInt(sPacket.substring(46, 48).trim(), -1);

        // No isLastPacket needs assigning first, because getPacket frames with true. A one-digit
        // field left at -1, namely Akcja or either length, prints as two characters and trips this
        // EXCEPTION_13 check.
        if (this.getPacket(TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13, sPacket);
        }
      } else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {

        // Trailing empty strings are dropped, so "j;1;T;3;4;ABC;;;;" splits into six items and
        // data[6] throws. A ";" inside the table string or the pattern shifts every later field.
        String[] data = sPacket.split(";");

        this.Akcja = TTangoTools.parseInt(data[1].trim(), -1);
        this.Tablica_rabatow = data[2].trim();
        this.Pozycja_identyfikatora_karty_rabatowej = TTangoTools.parseInt(data[3].trim(), -1);
        this.Dlugosc_identyfikatora_karty_rabatowej = TTangoTools.parseInt(data[4].trim(), -1);
        this.Wzorzec_identyfikatora_karty = data[5].trim();
        this.Pozycja_daty_na_karcie = TTangoTools.parseInt(data[6].trim(), -1);
        this.Dlugosc_daty = TTangoTools.parseInt(data[7].trim(), -1);
        this.Pozycja_identyfikatora_rabatu_na_karcie = TTangoTools.parseInt(data[8].trim(), -1);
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
      sPacket = String.format("%s%s%1d%30s%2d%1d%6s%2d%1d%2d",
              D, Typ_zadania,
              Akcja,
              Tablica_rabatow,
              Pozycja_identyfikatora_karty_rabatowej,
              Dlugosc_identyfikatora_karty_rabatowej,
              Wzorzec_identyfikatora_karty,
              Pozycja_daty_na_karcie,
              Dlugosc_daty,
              Pozycja_identyfikatora_rabatu_na_karcie);
      return new TTangoPacket(TTangoTools.createPacket(sPacket, true));
    } else if (mediumType == TANGO_TYPE.FTP_MANAGER) {
      // Values appear unpadded in field order, e.g. "j;1;T;3;4;ABC;8;6;14;".
      sPacket = String.format("%s;%d;%s;%d;%d;%s;%d;%d;%d;",
              Typ_zadania,
              Akcja,
              Tablica_rabatow,
              Pozycja_identyfikatora_karty_rabatowej,
              Dlugosc_identyfikatora_karty_rabatowej,
              Wzorzec_identyfikatora_karty,
              Pozycja_daty_na_karcie,
              Dlugosc_daty,
              Pozycja_identyfikatora_rabatu_na_karcie);
      return new TTangoPacket(sPacket, true);
    } else {
      return new TTangoPacket(); // pusty pakiet
    }
  }

  @Override
  public boolean isLastPacket() {
    // Fixed to true, matching the flag getPacket passes for both media.
    return true;
  }
}
