/*
 * Encodes and decodes the "A #06" command, whose fields are six BitSets written as 8-character
 * hex, two 4-character strings, three numbers (Lacz_co, Ilosc_prob_wykonania,
 * Odstep_pomiedzy_probami) and a reserved field. The first constructor takes the values, and the
 * second parses a received TTangoPacket, using fixed offsets for a serial packet or ';'-separated
 * elements for an FTP line. getPacket turns the current fields back into either form. Both
 * constructors call it for the serial form and compare the framed length with 153, so a value
 * wider than its field, which lengthens the payload past 147 characters, is caught there. The
 * reserved field is always left empty.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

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
 * 05: Opcje polaczenia - hex (size: 8)<br/>
 * 13: Start o godzinie - (size: 4)<br/>
 * 17: Stop o godzinie - (size: 4)<br/>
 * 21: Lacz co - Parametr numeryczny (size: 4)<br/>
 * 25: Ilosc prob wykonania - Parametr numeryczny (size: 2)<br/>
 * 27: Odstep pomiedzy probami - Parametr numeryczny (size: 4)<br/>
 * 31: Polecenie wykonania raportow - hex (size: 8)<br/>
 * 39: Eksport bazy danych - hex (size: 8)<br/>
 * 47: Ustawienia eksportu - hex (size: 8)<br/>
 * 55: Dodatkowe polecenie - hex (size: 8)<br/>
 * 63: Opcje raportow - hex (size: 8)<br/>
 * 71: Lista raportow do drukowania - hex (size: 8)<br/>
 * 79: Pole zarezerwowane - (size: 68)<br/>
 * <br/>Parametry skryptu PROGRAMMING<br/>
 * A #06;<Opcje polaczenia>;<Start o godzinie>;<Stop o godzinie>;<Lacz co>;<Ilosc prob wykonania>;
 * <Odstep pomiedzy probami>;<Polecenie wykonania raportow>;<Eksport bazy danych>;<Ustawienia eksportu>;
 * <Dodatkowe polecenie>;<Opcje raportow>;<Lista raportow do drukowania>;<Pole zarezerwowane>;
 * <br/>
 *
 * @see pl.com.galnolix.tango.packets.ITangoResult
 * @see ITangoEngine.TANGO_TYPE
 * @see ETangoDataProcessException
 *
 */
public class TDType_A_FTPManagerScheduleSettings implements ITangoResult {

  private final String D = "D";
  private final String Typ_zadania = "A";
  private final String Podtyp_zadania = "#06";
  private final boolean isLastPacket = true;
  /**
   * The payload sums to 147 characters (5 header, 8+4+4+4+2+4, six 8-character masks and 68
   * reserved), so the check holds only when createPacket adds six.
   */
  private final int packetLenght = 153;

  public final BitSet Opcje_polaczenia;
  public final String Start_o_godzinie;
  public final String Stop_o_godzinie;
  public final int Lacz_co;
  public final int Ilosc_prob_wykonania;
  public final int Odstep_pomiedzy_probami;
  public final BitSet Polecenie_wykonania_raportow;
  public final BitSet Eksport_bazy_danych;
  public final BitSet Ustawienia_eksportu;
  public final BitSet Dodatkowe_polecenie;
  public final BitSet Opcje_raportow;
  public final BitSet Lista_raportow_do_drukowania;
  /**
   * Both constructors set this to an empty string, so the serial form always carries 68 spaces
   * here and the FTP form an empty element; reserved content in a received packet is never read.
   */
  public final String Pole_zarezerwowane;
	public TDType_A_FTPManagerScheduleSettings(
      BitSet Opcje_polaczenia,
      String Start_o_godzinie,
      String Stop_o_godzinie,
      int Lacz_co,
      int Ilosc_prob_wykonania,
      int Odstep_pomiedzy_probami,
      BitSet Polecenie_wykonania_raportow,
      BitSet Eksport_bazy_danych,
      BitSet Ustawienia_eksportu,
      BitSet Dodatkowe_polecenie,
      BitSet Opcje_raportow,
      BitSet Lista_raportow_do_drukowania
  ) throws ETangoDataProcessException {
    // The BitSets are kept by reference, so a caller who later changes one also changes what every
    // later getPacket call encodes.
    this.Opcje_polaczenia = Opcje_polaczenia;
    this.Start_o_godzinie = Start_o_godzinie;
    this.Stop_o_godzinie = Stop_o_godzinie;
    this.Lacz_co = Lacz_co;
    this.Ilosc_prob_wykonania = Ilosc_prob_wykonania;
    this.Odstep_pomiedzy_probami = Odstep_pomiedzy_probami;
    this.Polecenie_wykonania_raportow = Polecenie_wykonania_raportow;
    this.Eksport_bazy_danych = Eksport_bazy_danych;
    this.Ustawienia_eksportu = Ustawienia_eksportu;
    this.Dodatkowe_polecenie = Dodatkowe_polecenie;
    this.Opcje_raportow = Opcje_raportow;
    this.Lista_raportow_do_drukowania = Lista_raportow_do_drukowania;
    this.Pole_zarezerwowane = new String();
    // sprawdz czy wyjsciowa wartosc spelnia warunki
    String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    // Ilosc_prob_wykonania 120 prints as "120" in its %2d field and Lacz_co 10000 as "10000" in
    // its %4d field; either lengthens the payload by one, and a mismatch throws EXCEPTION_0E.
    if (result.length() != packetLenght) {
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  public TDType_A_FTPManagerScheduleSettings(TTangoPacket packet) throws ETangoDataProcessException {
    String result = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
        // Serial offsets run one above the layout table. Each hex slice is trimmed because %8s
        // left-pads a hex string shorter than 8 with spaces, e.g. "FF" becomes six spaces then
        // "FF".
        this.Opcje_polaczenia = TTangoTools.hexToBitSet(result.substring(6, 14).trim());
        // The trim also drops the left padding that %4s adds, so "930" is written as " 930" and
        // read back as "930".
        this.Start_o_godzinie = result.substring(14, 18).trim();
        this.Stop_o_godzinie = result.substring(18, 22).trim();
        // Reads characters 22–25 as Lacz_co; the reserved characters 80–147 after the last mask
        // are not read at all.
        this.Lacz_co = TTangoTools.parseInt(result.substring(22, 26).trim(), -1);
        this.Ilosc_prob_wykonania = TTangoTools.parseInt(result.substring(26, 28).trim(), -1);
        this.Odstep_pomiedzy_probami = TTangoTools.parseInt(result.substring(28, 32).trim(), -1);
        this.Polecenie_wykonania_raportow = TTangoTools.hexToBitSet(result.substring(32, 40).trim());
        this.Eksport_bazy_danych = TTangoTools.hexToBitSet(result.substring(40, 48).trim());
        this.Ustawienia_eksportu = TTangoTools.hexToBitSet(result.substring(48, 56).trim());
        this.Dodatkowe_polecenie = TTangoTools.hexToBitSet(result.substring(56, 64).trim());
        this.Opcje_raportow = TTangoTools.hexToBitSet(result.substring(64, 72).trim());
        this.Lista_raportow_do_drukowania = TTangoTools.hexToBitSet(result.substring(72, 80).trim());
        this.Pole_zarezerwowane = new String();
        // sprawdz czy wyjsciowa wartosc spelnia warunki
        if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          // A length mismatch after re-encoding raises EXCEPTION_13, which the first catch
          // rethrows unchanged.
          throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, result);
        }
      } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        // Element 0 is "A#06" and elements 1–12 hold the values in layout order. The encoder's
        // trailing ";;" leaves an empty last element that split drops, and this path makes no
        // length check.
        String[] strArr = result.split(";");
        this.Opcje_polaczenia = TTangoTools.hexToBitSet(strArr[1].trim());
        this.Start_o_godzinie = strArr[2].trim();
        this.Stop_o_godzinie = strArr[3].trim();
        this.Lacz_co = TTangoTools.parseInt(strArr[4].trim(), -1);
        this.Ilosc_prob_wykonania = TTangoTools.parseInt(strArr[5].trim(), -1);
        this.Odstep_pomiedzy_probami = TTangoTools.parseInt(strArr[6].trim(), -1);
        this.Polecenie_wykonania_raportow = TTangoTools.hexToBitSet(strArr[7].trim());
        this.Eksport_bazy_danych = TTangoTools.hexToBitSet(strArr[8].trim());
        this.Ustawienia_eksportu = TTangoTools.hexToBitSet(strArr[9].trim());
        this.Dodatkowe_polecenie = TTangoTools.hexToBitSet(strArr[10].trim());
        this.Opcje_raportow = TTangoTools.hexToBitSet(strArr[11].trim());
        this.Lista_raportow_do_drukowania = TTangoTools.hexToBitSet(strArr[12].trim());
        this.Pole_zarezerwowane = new String();
      } else {
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
      }
    } catch (ETangoDataProcessException xe) {
      throw xe;
    } catch (Exception xe) {
      // Any other failure, such as a short serial string or fewer than 13 split elements, becomes
      // EXCEPTION_0E with the raw text.
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  @Override
  public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
    if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
      // The widths right-align each value and pad with spaces, e.g. Lacz_co 60 becomes "  60". A
      // wider value is written in full, never cut, so it shifts every later field.
      String result = String.format(
          "%s%s%s%8s%4s%4s%4d%2d%4d%8s%8s%8s%8s%8s%8s%68s",
          D,
          Typ_zadania,
          Podtyp_zadania,
          TTangoTools.bitSetToHex(Opcje_polaczenia),
          Start_o_godzinie,
          Stop_o_godzinie,
          Lacz_co,
          Ilosc_prob_wykonania,
          Odstep_pomiedzy_probami,
          TTangoTools.bitSetToHex(Polecenie_wykonania_raportow),
          TTangoTools.bitSetToHex(Eksport_bazy_danych),
          TTangoTools.bitSetToHex(Ustawienia_eksportu),
          TTangoTools.bitSetToHex(Dodatkowe_polecenie),
          TTangoTools.bitSetToHex(Opcje_raportow),
          TTangoTools.bitSetToHex(Lista_raportow_do_drukowania),
          Pole_zarezerwowane
      );
      return new TTangoPacket(TTangoTools.createPacket(result, true));
    } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
      // The hex masks keep their %8s padding, but the strings and numbers are written unpadded,
      // e.g. Lacz_co 60 and Ilosc_prob_wykonania 3 give ";60;3;". The empty reserved field ends
      // the line in ";;".
      String result = String.format(
          "%s%s;%8s;%s;%s;%d;%d;%d;%8s;%8s;%8s;%8s;%8s;%8s;%s;",
          Typ_zadania,
          Podtyp_zadania,
          TTangoTools.bitSetToHex(Opcje_polaczenia),
          Start_o_godzinie,
          Stop_o_godzinie,
          Lacz_co,
          Ilosc_prob_wykonania,
          Odstep_pomiedzy_probami,
          TTangoTools.bitSetToHex(Polecenie_wykonania_raportow),
          TTangoTools.bitSetToHex(Eksport_bazy_danych),
          TTangoTools.bitSetToHex(Ustawienia_eksportu),
          TTangoTools.bitSetToHex(Dodatkowe_polecenie),
          TTangoTools.bitSetToHex(Opcje_raportow),
          TTangoTools.bitSetToHex(Lista_raportow_do_drukowania),
          Pole_zarezerwowane
      );
      return new TTangoPacket(result, true);
    } else {
      // Any other medium gets an empty TTangoPacket.
      return new TTangoPacket();
    }
  }

  @Override
  public boolean isLastPacket() {
    // Every instance reports itself as the last packet, since the constant is always true.
    return isLastPacket;
  }

}
