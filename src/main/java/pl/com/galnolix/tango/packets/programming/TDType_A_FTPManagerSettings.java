/*
 * Encodes and decodes the "A #05" command, whose fields are six strings (Nazwa_lub_adres_IP,
 * Port_serwera_FTP, Usluga_aktywna, Login, Haslo, Sciezka_na_serwerze), two BitSets written as
 * 2-character hex and a reserved field that is always left empty. The first constructor takes the
 * values, and the second parses a received TTangoPacket by its medium type, using fixed offsets
 * for serial or ';'-separated elements for FTP. getPacket re-encodes the current fields in either
 * form. Both constructors check the framed serial length against 282.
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
 * 05: Nazwa lub adres IP - (size: 60)<br/>
 * 65: Port serwera FTP - (size: 6)<br/>
 * 71: Usluga aktywna - (size: 1)<br/>
 * 72: Login - (size: 20)<br/>
 * 92: Haslo - (size: 20)<br/>
 * 112: Sciezka na serwerze - (size: 60)<br/>
 * 172: Opcje polaczenia - hex (size: 2)<br/>
 * 174: Opcje - hex (size: 2)<br/>
 * 176: Pole zarezerwowane - (size: 100)<br/>
 * <br/>Zaprogramowanie ustawien polaczenia z serwerem FTP<br/>
 * <br/>Parametry skryptu PROGRAMMING<br/>
 * A #05;<Nazwa lub adres IP>;<Port serwera FTP>;<Usluga aktywna>;<Login>;<Haslo>;
 * <Sciezka na serwerze>;<Opcje polaczenia>;<Opcje>;<Pole zarezerwowane>;
 * <br/>
 *
 * @see pl.com.galnolix.tango.packets.ITangoResult
 * @see ITangoEngine.TANGO_TYPE
 * @see ETangoDataProcessException
 *
 */
public class TDType_A_FTPManagerSettings implements ITangoResult {

  private final String D = "D";
  private final String Typ_zadania = "A";
  private final String Podtyp_zadania = "#05";
  private final boolean isLastPacket = true;
  /**
   * The payload sums to 276 characters (5 header, 60+6+1+20+20+60, two 2-character masks and 100
   * reserved), so the check holds only when createPacket adds six.
   */
  private final int packetLenght = 282;

  public final String Nazwa_lub_adres_IP;
  public final String Port_serwera_FTP;
  public final String Usluga_aktywna;
  public final String Login;
  public final String Haslo;
  public final String Sciezka_na_serwerze;
  public final BitSet Opcje_polaczenia;
  public final BitSet Opcje;
  public final String Pole_zarezerwowane;
	public TDType_A_FTPManagerSettings(
      String Nazwa_lub_adres_IP,
      String Port_serwera_FTP,
      String Usluga_aktywna,
      String Login,
      String Haslo,
      String Sciezka_na_serwerze,
      BitSet Opcje_polaczenia,
      BitSet Opcje
  ) throws ETangoDataProcessException {
    this.Nazwa_lub_adres_IP = Nazwa_lub_adres_IP;
    this.Port_serwera_FTP = Port_serwera_FTP;
    this.Usluga_aktywna = Usluga_aktywna;
    this.Login = Login;
    this.Haslo = Haslo;
    this.Sciezka_na_serwerze = Sciezka_na_serwerze;
    this.Opcje_polaczenia = Opcje_polaczenia;
    this.Opcje = Opcje;
    this.Pole_zarezerwowane = new String();
    // sprawdz czy wyjsciowa wartosc spelnia warunki
    String result = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
    // Any text longer than its width, such as a 61-character Nazwa_lub_adres_IP or a 21-character
    // Haslo, is written in full and lengthens the payload past 276, and a length mismatch throws
    // EXCEPTION_0E.
    if (result.length() != packetLenght) {
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  public TDType_A_FTPManagerSettings(TTangoPacket packet) throws ETangoDataProcessException {
    String result = packet.getPacketAsString();
    try {
      if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
        // Serial offsets run one above the layout table. The trim strips the %60s padding, but it
        // also strips any leading or trailing spaces of the value itself, so " /dir " reads back
        // as "/dir".
        this.Nazwa_lub_adres_IP = result.substring(6, 66).trim();
        this.Port_serwera_FTP = result.substring(66, 72).trim();
        // This field is one character wide, so an empty value is written as one space and read
        // back as "".
        this.Usluga_aktywna = result.substring(72, 73).trim();
        this.Login = result.substring(73, 93).trim();
        this.Haslo = result.substring(93, 113).trim();
        this.Sciezka_na_serwerze = result.substring(113, 173).trim();
        this.Opcje_polaczenia = TTangoTools.hexToBitSet(result.substring(173, 175).trim());
        // The two masks sit at 173–174 and 175–176; the 100 reserved characters that follow are
        // never read.
        this.Opcje = TTangoTools.hexToBitSet(result.substring(175, 177).trim());
        this.Pole_zarezerwowane = new String();
        // sprawdz czy wyjsciowa wartosc spelnia warunki
        if (getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght) {
          // A length mismatch after re-encoding raises EXCEPTION_13, which the first catch
          // rethrows unchanged.
          throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, result);
        }
      } else if (packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
        // Values sit at elements 1–8 in layout order. Text values must not contain ';', because
        // each one adds a split point and moves every later value; this path makes no length
        // check.
        String[] strArr = result.split(";");
        this.Nazwa_lub_adres_IP = strArr[1].trim();
        this.Port_serwera_FTP = strArr[2].trim();
        this.Usluga_aktywna = strArr[3].trim();
        this.Login = strArr[4].trim();
        this.Haslo = strArr[5].trim();
        this.Sciezka_na_serwerze = strArr[6].trim();
        this.Opcje_polaczenia = TTangoTools.hexToBitSet(strArr[7].trim());
        this.Opcje = TTangoTools.hexToBitSet(strArr[8].trim());
        this.Pole_zarezerwowane = new String();
      } else {
        throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
      }
    } catch (ETangoDataProcessException xe) {
      throw xe;
    } catch (Exception xe) {
      // Any other failure, such as a serial string shorter than 177 characters or fewer than 9
      // split elements, becomes EXCEPTION_0E with the raw text.
      throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, result);
    }
  }

  @Override
  public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE type) {
    if (type == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
      // Every text field is right-aligned and space-padded on the left, so a Port_serwera_FTP of
      // "21" is written as four spaces then "21". The empty reserved field becomes 100 spaces.
      String result = String.format(
          "%s%s%s%60s%6s%1s%20s%20s%60s%2s%2s%100s",
          D,
          Typ_zadania,
          Podtyp_zadania,
          Nazwa_lub_adres_IP,
          Port_serwera_FTP,
          Usluga_aktywna,
          Login,
          Haslo,
          Sciezka_na_serwerze,
          TTangoTools.bitSetToHex(Opcje_polaczenia),
          TTangoTools.bitSetToHex(Opcje),
          Pole_zarezerwowane
      );
      return new TTangoPacket(TTangoTools.createPacket(result, true));
    } else if (type == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
      // Text is written unpadded here and only the hex masks are padded to 2 characters. The empty
      // reserved field ends the line in ";;".
      String result = String.format(
          "%s%s;%s;%s;%s;%s;%s;%s;%2s;%2s;%s;",
          Typ_zadania,
          Podtyp_zadania,
          Nazwa_lub_adres_IP,
          Port_serwera_FTP,
          Usluga_aktywna,
          Login,
          Haslo,
          Sciezka_na_serwerze,
          TTangoTools.bitSetToHex(Opcje_polaczenia),
          TTangoTools.bitSetToHex(Opcje),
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
    return isLastPacket;
  }

}
