/*
 * Turns raw fiscal-memory records, given as text, into typed objects. createData reads a
 * two-character code at indices 2–3 and builds the matching record class, or an empty placeholder
 * for any other code. Most record classes keep the raw string for toString. Their constructors
 * split the text after the "#X" marker with TTools.selectWord on ';', '/' and carriage return, and
 * store each positional word in a public final String. The daily report also has a second
 * constructor that derives a report from a previous daily report plus two raw records instead of
 * parsing one.
 */
package pl.com.galnolix.fiscalmodule;

import pl.com.galnolix.stela.tools.TTools;

//----------------------------------------------------------------------------
public class TFiscalModuleMemoryData {
//----------------------------------------------------------------------------
public enum FISCAL_MEMORY_FISCAL_TYPE {
  LAST_FISCAL,
  CURRENT
}

//----------------------------------------------------------------------------
public enum FISCAL_MEMORY_DATA_TYPE {
  /**
   * Each constant carries its numeric record code. The codes 11, 25, 30, 31, 35, 36 and 37 equal
   * the two-digit strings createData tests, but createData compares string literals, not these
   * values, so changing a number here does not change dispatch. UNDEFINED is the type of the
   * placeholder returned for any unmatched code.
   */
  UNDEFINED(0),
  VAT_CHANGE(11),
  DATA_END(25),
  CURRENCY_CHANGE_SET(30),
  CURRENCY_CHANGE(31),
  ECOPY_CLOSE(35),
  RAM_ERASE(36),
  DAILY_REPORT(37);

  private int type;
  private FISCAL_MEMORY_DATA_TYPE( int type ) {
    this.type = type;
  }
  /**
   * Returns the code given to the constant's constructor, e.g. 37 for DAILY_REPORT and 0 for
   * UNDEFINED.
   */
  public int getTypeAsInt() { return type; }
}

//----------------------------------------------------------------------------
public static interface IFiscalMemoryData {
  /**
   * Each implementation returns one fixed constant, matching the code createData used to choose
   * that class.
   */
  public FISCAL_MEMORY_DATA_TYPE getType();
  /**
   * Implementations return the raw record they were built from, except the undefined placeholder
   * and the derived daily report, which both return an empty string.
   */
  public String toString();
}

//----------------------------------------------------------------------------
public static class TFiscalMemoryDataUndefined implements IFiscalMemoryData {
//----------------------------------------------------------------------------
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.UNDEFINED; };
//---
@Override
public String toString() { return ""; };
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataVatChange implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String StalaWartosc1;
public final String StalaWartosc2;
public final String StalaWartosc3;
public final String StalaWartosc4;
public final String PTU_A;
public final String PTU_B;
public final String PTU_C;
public final String PTU_D;
public final String PTU_E;
public final String PTU_F;
public final String PTU_G;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.VAT_CHANGE; };

//---
public TFiscalMemoryDataVatChange( String data ) {

  // The raw string is kept so that toString can return the record unchanged after parsing.
  this.data = data;

  // The payload is everything from two characters past the first "#X". If the marker is absent,
  // indexOf gives -1 and the payload starts at index 1, so only the first character is skipped.
  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  // Each call passes a literal word position and the separator set ';', '/' and carriage return;
  // words 0–5 fill the timestamp fields.
  Rok      = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien   = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina  = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta  = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda  = TTools.selectWord( t_data, 5, ";/\r", "" );

  // Words 6–9 become StalaWartosc1–4. This record has four of them, one more than the currency and
  // card-close records, which is why its PTU run starts at word 10.
  StalaWartosc1  = TTools.selectWord( t_data, 6, ";/\r", "" );
  StalaWartosc2  = TTools.selectWord( t_data, 7, ";/\r", "" );
  StalaWartosc3  = TTools.selectWord( t_data, 8, ";/\r", "" );
  StalaWartosc4  = TTools.selectWord( t_data, 9, ";/\r", "" );

  // PTU_A to PTU_G are words 10 to 16, one per letter in order. Every call holds its own literal
  // index, so inserting a field earlier means renumbering every later call by hand.
  PTU_A  = TTools.selectWord( t_data, 10, ";/\r", "" );
  PTU_B  = TTools.selectWord( t_data, 11, ";/\r", "" );
  PTU_C  = TTools.selectWord( t_data, 12, ";/\r", "" );
  PTU_D  = TTools.selectWord( t_data, 13, ";/\r", "" );
  PTU_E  = TTools.selectWord( t_data, 14, ";/\r", "" );
  PTU_F  = TTools.selectWord( t_data, 15, ";/\r", "" );
  PTU_G  = TTools.selectWord( t_data, 16, ";/\r", "" );
}
//---
@Override
public String toString() { return data; }
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataEndData implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;

/**
 * Unlike the other record types, no "#X" payload is parsed here; the record survives only as its
 * raw text.
 */
public TFiscalMemoryDataEndData( String data) {
  this.data = data;
}
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.DATA_END; };
//---
@Override
public String toString() { return data; }
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataCurrencyChange implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String StalaWartosc1;
public final String StalaWartosc2;
public final String StalaWartosc3;
public final String NazwaWaluty;
public final String RokZmiany;
public final String MiesiacZmiany;
public final String DzienZmiany;
public final String GodzinaZmiany;
public final String MinutaZmiany;
public final String KursWymiany;
public final String StalaWartosc;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.CURRENCY_CHANGE; };

/**
 * Timestamp in words 0–5, StalaWartosc1–3 in 6–8, NazwaWaluty in 9, the change date and time in
 * 10–14, KursWymiany in 15 and StalaWartosc in 16.
 */
public TFiscalMemoryDataCurrencyChange( String data ) {

  this.data = data;

  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  Rok      = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien   = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina  = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta  = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda  = TTools.selectWord( t_data, 5, ";/\r", "" );

  StalaWartosc1  = TTools.selectWord( t_data, 6, ";/\r", "" );
  StalaWartosc2  = TTools.selectWord( t_data, 7, ";/\r", "" );
  StalaWartosc3  = TTools.selectWord( t_data, 8, ";/\r", "" );

  // The name sits at word 9, directly after the three StalaWartosc words, and splits the two
  // date-and-time runs.
  NazwaWaluty  = TTools.selectWord( t_data, 9, ";/\r", "" );

  RokZmiany      = TTools.selectWord( t_data, 10, ";/\r", "" );
  MiesiacZmiany = TTools.selectWord( t_data, 11, ";/\r", "" );
  DzienZmiany   = TTools.selectWord( t_data, 12, ";/\r", "" );
  GodzinaZmiany  = TTools.selectWord( t_data, 13, ";/\r", "" );
  MinutaZmiany  = TTools.selectWord( t_data, 14, ";/\r", "" );

  KursWymiany  = TTools.selectWord( t_data, 15, ";/\r", "" );
  StalaWartosc = TTools.selectWord( t_data, 16, ";/\r", "" );
}

@Override
public String toString() { return data; }
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataCurrencyChangeSet implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String StalaWartosc1;
public final String StalaWartosc2;
public final String StalaWartosc3;
public final String NazwaWaluty;
public final String RokZmiany;
public final String MiesiacZmiany;
public final String DzienZmiany;
public final String GodzinaZmiany;
public final String MinutaZmiany;
public final String KursWymiany;
public final String StalaWartosc;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.CURRENCY_CHANGE_SET; };

/**
 * Parses the same 17 positions as TFiscalMemoryDataCurrencyChange; only getType differs. A layout
 * change in one must be copied to the other to keep them alike.
 */
public TFiscalMemoryDataCurrencyChangeSet( String data ) {

  this.data = data;

  // Same marker rule as the other parsers: a missing "#X" leaves the payload starting at index 1.
  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  Rok = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda = TTools.selectWord( t_data, 5, ";/\r", "" );

  StalaWartosc1 = TTools.selectWord( t_data, 6, ";/\r", "" );
  StalaWartosc2 = TTools.selectWord( t_data, 7, ";/\r", "" );
  StalaWartosc3 = TTools.selectWord( t_data, 8, ";/\r", "" );

  NazwaWaluty = TTools.selectWord( t_data, 9, ";/\r", "" );

  RokZmiany = TTools.selectWord( t_data, 10, ";/\r", "" );
  MiesiacZmiany = TTools.selectWord( t_data, 11, ";/\r", "" );
  DzienZmiany = TTools.selectWord( t_data, 12, ";/\r", "" );
  GodzinaZmiany = TTools.selectWord( t_data, 13, ";/\r", "" );
  MinutaZmiany = TTools.selectWord( t_data, 14, ";/\r", "" );

  KursWymiany = TTools.selectWord( t_data, 15, ";/\r", "" );
  StalaWartosc = TTools.selectWord( t_data, 16, ";/\r", "" );
}
@Override
public String toString() {
  return data;
}
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataECoptyClose implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String StalaWartosc1;
public final String StalaWartosc2;
public final String StalaWartosc3;
public final String NumerKarty;
public final String RokZamkniecia;
public final String MiesiacZamkniecia;
public final String DzienZamkniecia;
public final String GodzinaZamkniecia;
public final String MinutaZamkniecia;
public final String IdentyfikatorNosnika;
public final String SkrotZamknieciaNosnika;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.ECOPY_CLOSE; };

/**
 * Words 0–8 follow the currency records. From word 9 the layout differs: NumerKarty at 9, the
 * closing date and time at 10–14, IdentyfikatorNosnika at 15 and SkrotZamknieciaNosnika at 16.
 */
public TFiscalMemoryDataECoptyClose( String data ) {

  this.data = data;

  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  Rok      = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien   = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina  = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta  = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda  = TTools.selectWord( t_data, 5, ";/\r", "" );

  StalaWartosc1  = TTools.selectWord( t_data, 6, ";/\r", "" );
  StalaWartosc2  = TTools.selectWord( t_data, 7, ";/\r", "" );
  StalaWartosc3  = TTools.selectWord( t_data, 8, ";/\r", "" );

  NumerKarty  = TTools.selectWord( t_data, 9, ";/\r", "" );

  RokZamkniecia = TTools.selectWord( t_data, 10, ";/\r", "" );
  MiesiacZamkniecia = TTools.selectWord( t_data, 11, ";/\r", "" );
  DzienZamkniecia   = TTools.selectWord( t_data, 12, ";/\r", "" );
  GodzinaZamkniecia  = TTools.selectWord( t_data, 13, ";/\r", "" );
  MinutaZamkniecia  = TTools.selectWord( t_data, 14, ";/\r", "" );

  IdentyfikatorNosnika  = TTools.selectWord( t_data, 15, ";/\r", "" );
  SkrotZamknieciaNosnika    = TTools.selectWord( t_data, 16, ";/\r", "" );
}
@Override
public String toString() {
  return data;
}
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDataRAMErase implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String PowodZerowania;
public final String NrZerowania;
public final String RodzajZerowania;
public final String WystapilaSprzedazPoZerowaniu;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.RAM_ERASE; };
//---
public TFiscalMemoryDataRAMErase( String data ) {

  // Only ten words are read: the timestamp at 0–5, then PowodZerowania, NrZerowania,
  // RodzajZerowania and WystapilaSprzedazPoZerowaniu at 6–9. Anything after word 9 is ignored here
  // but stays in data.
  this.data = data;

  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  Rok      = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien   = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina  = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta  = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda  = TTools.selectWord( t_data, 5, ";/\r", "" );

  PowodZerowania  = TTools.selectWord( t_data, 6, ";/\r", "" );
  NrZerowania  = TTools.selectWord( t_data, 7, ";/\r", "" );
  RodzajZerowania  = TTools.selectWord( t_data, 8, ";/\r", "" );
  WystapilaSprzedazPoZerowaniu  = TTools.selectWord( t_data, 9, ";/\r", "" );
}
@Override
public String toString() {
  return data;
}
}
//----------------------------------------------------------------------------
public static class TFiscalMemoryDailyReport implements IFiscalMemoryData {
//----------------------------------------------------------------------------
private String data;
@Override
public FISCAL_MEMORY_DATA_TYPE getType() { return FISCAL_MEMORY_DATA_TYPE.DAILY_REPORT; };
/**
 * Set from word 1 of the whole record, not of the payload. When true, three extra payload words
 * (IloscWycen, Oplata, IloscAnulowanychWycen) are read, and they shift every later position.
 */
private final boolean FormatDlaDrukarkiAptecznej;
public final String ObslugaFunkcjiAptecznych;
public final String Rok;
public final String Miesiac;
public final String Dzien;
public final String Godzina;
public final String Minuta;
public final String Sekunda;
public final String IloscParagonow;
public final String IlocsAnulowanychParagonow;
public final String IloscZmianWBazieTowarowej;
/**
 * In the derived constructor this becomes the previous report's number plus one, the only field
 * built by incrementing.
 */
public final String NrRaportuDobowego;
public final String SumaSprzedazyBrutto;
public final String SumaPTU;
public final String IlocsWydrukow;
public final String IlocsZerowan;
/**
 * NumerOstatniegoParagonu and NumerOstatniegoWydruku are what the derived constructor subtracts
 * from to count receipts and printouts. If they do not parse, the fallback argument 0 is used in
 * that subtraction.
 */
public final String NumerOstatniegoParagonu;
public final String NumerOstatniegoWydruku;
/**
 * Empty string from the parsing constructor when FormatDlaDrukarkiAptecznej is false, but "0" from
 * the derived constructor; the same holds for Oplata and IloscAnulowanychWycen.
 */
public final String IloscWycen;
public final String WartoscAnulowanychParagonow;
public final String Oplata;
public final String TotalizerA;
public final String TotalizerB;
public final String TotalizerC;
public final String TotalizerD;
public final String TotalizerE;
public final String TotalizerF;
public final String TotalizerG;
public final String CalkowitaSumaPTU_A;
public final String CalkowitaSumaPTU_B;
public final String CalkowitaSumaPTU_C;
public final String CalkowitaSumaPTU_D;
public final String CalkowitaSumaPTU_E;
public final String CalkowitaSumaPTU_F;
public final String CalkowitaSumaPTU_G;
public final String CalkowitaSumaPTU;
public final String CalkowitaSumaSprzedazyBrutto;
public final String TotalizerA_FV;
public final String TotalizerB_FV;
public final String TotalizerC_FV;
public final String TotalizerD_FV;
public final String TotalizerE_FV;
public final String TotalizerF_FV;
public final String TotalizerG_FV;
public final String CalkowitaSumaPTU_A_FV;
public final String CalkowitaSumaPTU_B_FV;
public final String CalkowitaSumaPTU_C_FV;
public final String CalkowitaSumaPTU_D_FV;
public final String CalkowitaSumaPTU_E_FV;
public final String CalkowitaSumaPTU_F_FV;
public final String CalkowitaSumaPTU_G_FV;
public final String CalkowitasumaPTU_FV;
public final String CalkowitaSumaSprzedazyBruttoFV;
public final String IloscFaktur;
public final String NumerOstatniejFaktury;
public final String SumaSprzedazyFV;
public final String SumaPTU_FV;
public final String StawkaPTU_A;
public final String StawkaPTU_B;
public final String StawkaPTU_C;
public final String StawkaPTU_D;
public final String StawkaPTU_E;
public final String StawkaPTU_F;
public final String StawkaPTU_G;
public final String NazwaWaluty;
public final String IloscAnulowanychWycen;
public final String SkrotZDanychZKopiiElektronicznej;
public final String PierwszaSprzedaz_Rok;
public final String PierwszaSprzedaz_Miesiac;
public final String PierwszaSprzedaz_Dzien;
public final String PierwszaSprzedaz_Godzina;
public final String PierwszaSprzedaz_Minuta;
public final String PierwszaSprzedaz_Sekunda;
public final String OstatniaSprzedaz_Rok;
public final String OstatniaSprzedaz_Miesiac;
public final String OstatniaSprzedaz_Dzien;
public final String OstatniaSprzedaz_Godzina;
public final String OstatniaSprzedaz_Minuta;
public final String OstatniaSprzedaz_Sekunda;

//----------------------------------------------------------------------------
public TFiscalMemoryDailyReport( String data ) {
//----------------------------------------------------------------------------

  this.data = data;

  // Same marker rule as the other parsers, but this constructor also reads the text before the
  // marker in the next two lines.
  String t_data = data.substring( data.indexOf( "#X" ) + 2, data.length() );

  // Reads from data, not t_data, so the word comes from before "#X"; only an exact "1" switches on
  // the layout with the extra fields.
  FormatDlaDrukarkiAptecznej = TTools.selectWord( data, 1, ";/\r", "" ).equals( "1" );
  // Word 2 of the whole record is cut at "#X", so the marker must lie inside word 2. If it does
  // not, indexOf gives -1 and substring(0, -1) throws StringIndexOutOfBoundsException, aborting
  // construction.
  ObslugaFunkcjiAptecznych = TTools.selectWord( data, 2, ";/\r", "" ).substring( 0, TTools.selectWord( data, 2, ";/\r", "" ).indexOf( "#X" ) );

  Rok = TTools.selectWord( t_data, 0, ";/\r", "" );
  Miesiac = TTools.selectWord( t_data, 1, ";/\r", "" );
  Dzien = TTools.selectWord( t_data, 2, ";/\r", "" );
  Godzina = TTools.selectWord( t_data, 3, ";/\r", "" );
  Minuta = TTools.selectWord( t_data, 4, ";/\r", "" );
  Sekunda = TTools.selectWord( t_data, 5, ";/\r", "" );

  // Words 6–15 sit at fixed positions in both layouts, ending with NumerOstatniegoWydruku at 15.
  IloscParagonow = TTools.selectWord( t_data, 6, ";/\r", "" );
  IlocsAnulowanychParagonow  = TTools.selectWord( t_data, 7, ";/\r", "" );
  IloscZmianWBazieTowarowej  = TTools.selectWord( t_data, 8, ";/\r", "" );
  NrRaportuDobowego = TTools.selectWord( t_data, 9, ";/\r", "" );
  SumaSprzedazyBrutto = TTools.selectWord( t_data, 10, ";/\r", "" );
  SumaPTU = TTools.selectWord( t_data, 11, ";/\r", "" );
  IlocsWydrukow      = TTools.selectWord( t_data, 12, ";/\r", "" );
  IlocsZerowan = TTools.selectWord( t_data, 13, ";/\r", "" );
  NumerOstatniegoParagonu = TTools.selectWord( t_data, 14, ";/\r", "" );
  NumerOstatniegoWydruku = TTools.selectWord( t_data, 15, ";/\r", "" );

  // idx starts at the last fixed position, so the first ++idx reads word 16. Without the extra
  // fields, WartoscAnulowanychParagonow is word 16 and TotalizerA 17. With them, IloscWycen is 16,
  // WartoscAnulowanychParagonow 17, Oplata 18 and TotalizerA 19. An optional field that is absent
  // skips the increment, which keeps later positions right.
  int idx = 15;

  // Pola obecne tylko w formacie dla drukarki aptecznej przesuwają kolejne indeksy
  IloscWycen = FormatDlaDrukarkiAptecznej ? TTools.selectWord( t_data, ++idx, ";/\r", "" ) : "";
  // Present in both layouts; its position, 16 or 17, depends only on whether IloscWycen was read
  // first.
  WartoscAnulowanychParagonow = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  Oplata = FormatDlaDrukarkiAptecznej ? TTools.selectWord( t_data, ++idx, ";/\r", "" ) : "";
  // Statement order is the field order. Each line pre-increments idx, so moving or removing one
  // line shifts every word read after it.
  TotalizerA = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerB = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerC = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerD = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerE = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerF = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerG = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_A = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_B = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_C = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_D = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_E = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_F = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_G = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaSprzedazyBrutto = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerA_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerB_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerC_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerD_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerE_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerF_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  TotalizerG_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_A_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_B_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_C_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_D_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_E_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_F_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaPTU_G_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitasumaPTU_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  CalkowitaSumaSprzedazyBruttoFV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  IloscFaktur = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  NumerOstatniejFaktury = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  SumaSprzedazyFV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  SumaPTU_FV = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  // Rates here are words 53–59 without the extra fields and 55–61 with them. The derived
  // constructor takes them from words 9–15 of a different raw record instead.
  StawkaPTU_A = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_B = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_C = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_D = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_E = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_F = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  StawkaPTU_G = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  NazwaWaluty = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  // Third optional word. NazwaWaluty is word 60 without the extra fields and 62 with them, so this
  // one is word 63 when present and is skipped otherwise.
  IloscAnulowanychWycen = FormatDlaDrukarkiAptecznej ? TTools.selectWord( t_data, ++idx, ";/\r", "" ) : "";
  SkrotZDanychZKopiiElektronicznej = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Rok = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Miesiac = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Dzien = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Godzina = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Minuta = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  PierwszaSprzedaz_Sekunda = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  OstatniaSprzedaz_Rok = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  OstatniaSprzedaz_Miesiac = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  OstatniaSprzedaz_Dzien = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  OstatniaSprzedaz_Godzina = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  OstatniaSprzedaz_Minuta = TTools.selectWord( t_data, ++idx, ";/\r", "" );
  // The last word read is 73 without the extra fields and 76 with them, so a payload needs 74 or
  // 77 words to fill every field.
  OstatniaSprzedaz_Sekunda = TTools.selectWord( t_data, ++idx, ";/\r", "" );
};

//----------------------------------------------------------------------------
public TFiscalMemoryDailyReport( TFiscalMemoryDailyReport previous_daily_report, String previous_report_data, String current_report_data ) {
//----------------------------------------------------------------------------

  data = "";

  // Dane ostatniej operacji są dostępne, gdy bieżący rekord ma 7 pól
  final boolean IstniejaDaneDoOstatniejOperacji = TTools.countWords( current_report_data, ";/\r" ) == 7;

  // Numer raportu dobowego
  NrRaportuDobowego = Integer.toString( TTools.parseInt( previous_daily_report.NrRaportuDobowego, -1 ) + 1 );

  // Liczba paragonów
  int last_report_last_receipt_number = TTools.parseInt( TTools.selectWord( previous_report_data, 16, ";/\r", "" ), 0 );
  // Only when current_report_data has exactly seven words, word 0 drops its first six characters
  // before parsing; a word 0 shorter than six characters makes substring throw. The value feeds
  // NumerOstatniegoWydruku and IlocsWydrukow (current minus the previous report's
  // NumerOstatniegoWydruku, e.g. 210 − 200 = 10). Without seven words both become "0".
  int current_report_last_receipt_number = IstniejaDaneDoOstatniejOperacji ? TTools.parseInt( TTools.selectWord( current_report_data, 0, ";/\r", "" ).substring( 6 ), 0 ) : 0;
  // previous_daily_report is read directly here and for NrRaportuDobowego above (its number plus
  // one, or 0 when parseInt falls back to -1). A null previous report therefore throws
  // NullPointerException.
  int last_report_last_receipt_number2 = TTools.parseInt( previous_daily_report.NumerOstatniegoParagonu, 0 );

  // Receipt count is word 16 of previous_report_data minus the previous report's last receipt
  // number: 135 and 120 give "15". Nothing clamps the result, so a smaller word 16 yields a
  // negative count.
  IloscParagonow = Integer.toString( last_report_last_receipt_number - last_report_last_receipt_number2 );

  // Liczba wydruków
  IlocsWydrukow = IstniejaDaneDoOstatniejOperacji ? 
    Integer.toString( current_report_last_receipt_number - TTools.parseInt( previous_daily_report.NumerOstatniegoWydruku, 0 ) )
      :
    "0";

  // Numer ostatniego paragonu
  NumerOstatniegoParagonu = Integer.toString( last_report_last_receipt_number );

  // Numer ostatniego wydruku
  NumerOstatniegoWydruku = Integer.toString( current_report_last_receipt_number );

  // Ilość zerowań
  IlocsZerowan = Integer.toString( TTools.parseInt( TTools.selectWord( previous_report_data, 5, ";/\r", "" ), 0 ) - TTools.parseInt( previous_daily_report.IlocsZerowan, 0 ) );

  // Totalizery
  TotalizerA = TTools.selectWord( previous_report_data, 17, ";/\r", "" );
  // TotalizerA starts the run at word 17, so A–G take words 17–23 of previous_report_data. The
  // zeroing count above is word 5 minus the previous report's IlocsZerowan, e.g. 4 − 3 = 1.
  TotalizerB = TTools.selectWord( previous_report_data, 18, ";/\r", "" );
  TotalizerC = TTools.selectWord( previous_report_data, 19, ";/\r", "" );
  TotalizerD = TTools.selectWord( previous_report_data, 20, ";/\r", "" );
  TotalizerE = TTools.selectWord( previous_report_data, 21, ";/\r", "" );
  TotalizerF = TTools.selectWord( previous_report_data, 22, ";/\r", "" );
  TotalizerG = TTools.selectWord( previous_report_data, 23, ";/\r", "" );

  // Stawki PTU
  StawkaPTU_A = TTools.selectWord( previous_report_data, 9, ";/\r", "" );
  // Rates come from words 9–15 of previous_report_data, just before the receipt number at 16 and
  // the totalizers at 17–23.
  StawkaPTU_B = TTools.selectWord( previous_report_data, 10, ";/\r", "" );
  StawkaPTU_C = TTools.selectWord( previous_report_data, 11, ";/\r", "" );
  StawkaPTU_D = TTools.selectWord( previous_report_data, 12, ";/\r", "" );
  StawkaPTU_E = TTools.selectWord( previous_report_data, 13, ";/\r", "" );
  StawkaPTU_F = TTools.selectWord( previous_report_data, 14, ";/\r", "" );
  StawkaPTU_G = TTools.selectWord( previous_report_data, 15, ";/\r", "" );

  // Ilość anulowanych paragonów
  IlocsAnulowanychParagonow = "0";

  // Wartość anulowanych paragonów
  WartoscAnulowanychParagonow = "0";

  // Suma sprzedaży brutto
  SumaSprzedazyBrutto = "0";

  // Suma PTU
  SumaPTU = "0";

  // Format drukarki aptecznej
  FormatDlaDrukarkiAptecznej = false;

  // Obsługa funkcji aptecznych
  ObslugaFunkcjiAptecznych = "0";

  // Pozostałe pola
  Rok = "0";
  // Every remaining field, date and time included, is set to "0" rather than left empty. Since
  // data is "", a derived report's toString returns an empty string, and createData would turn
  // that into the undefined placeholder.
  Miesiac = "0";
  Dzien = "0";
  Godzina = "0";
  Minuta = "0";
  Sekunda = "0";
  IloscZmianWBazieTowarowej = "0";
  IloscWycen = "0";
  Oplata = "0";
  CalkowitaSumaPTU_A = "0";
  CalkowitaSumaPTU_B = "0";
  CalkowitaSumaPTU_C = "0";
  CalkowitaSumaPTU_D = "0";
  CalkowitaSumaPTU_E = "0";
  CalkowitaSumaPTU_F = "0";
  CalkowitaSumaPTU_G = "0";
  CalkowitaSumaPTU = "0";
  CalkowitaSumaSprzedazyBrutto = "0";
  TotalizerA_FV = "0";
  TotalizerB_FV = "0";
  TotalizerC_FV = "0";
  TotalizerD_FV = "0";
  TotalizerE_FV = "0";
  TotalizerF_FV = "0";
  TotalizerG_FV = "0";
  CalkowitaSumaPTU_A_FV = "0";
  CalkowitaSumaPTU_B_FV = "0";
  CalkowitaSumaPTU_C_FV = "0";
  CalkowitaSumaPTU_D_FV = "0";
  CalkowitaSumaPTU_E_FV = "0";
  CalkowitaSumaPTU_F_FV = "0";
  CalkowitaSumaPTU_G_FV = "0";
  CalkowitasumaPTU_FV = "0";
  CalkowitaSumaSprzedazyBruttoFV = "0";
  IloscFaktur = "0";
  NumerOstatniejFaktury = "0";
  SumaSprzedazyFV = "0";
  SumaPTU_FV = "0";
  NazwaWaluty = "0";
  IloscAnulowanychWycen = "0";
  SkrotZDanychZKopiiElektronicznej = "0";
  PierwszaSprzedaz_Rok = "0";
  PierwszaSprzedaz_Miesiac = "0";
  PierwszaSprzedaz_Dzien = "0";
  PierwszaSprzedaz_Godzina = "0";
  PierwszaSprzedaz_Minuta = "0";
  PierwszaSprzedaz_Sekunda = "0";
  OstatniaSprzedaz_Rok = "0";
  OstatniaSprzedaz_Miesiac = "0";
  OstatniaSprzedaz_Dzien = "0";
  OstatniaSprzedaz_Godzina = "0";
  OstatniaSprzedaz_Minuta = "0";
  OstatniaSprzedaz_Sekunda = "0";
}

@Override
public String toString() { return data; }

}
//----------------------------------------------------------------------------


//----------------------------------------------------------------------------
public static IFiscalMemoryData createData( String data ) {
//----------------------------------------------------------------------------
  String type = data.length() > 4 ? data.substring( 2, 4 ) : "";

  // The code is the two characters at indices 2 and 3, so data beginning "xx37" gives "37" and a
  // daily report. The length test is strict: a four-character string gets type "" and falls
  // through. A null data throws NullPointerException at the length call. Exceptions from the
  // chosen constructor, such as the daily report's substring failure, reach the caller unchanged.
  if ( type.equals( "11" ) ) return new TFiscalMemoryDataVatChange( data );
  if ( type.equals( "25" ) ) return new TFiscalMemoryDataEndData( data );
  if ( type.equals( "30" ) ) return new TFiscalMemoryDataCurrencyChangeSet( data );
  if ( type.equals( "31" ) ) return new TFiscalMemoryDataCurrencyChange( data );
  if ( type.equals( "35" ) ) return new TFiscalMemoryDataECoptyClose( data );
  if ( type.equals( "36" ) ) return new TFiscalMemoryDataRAMErase( data );
  if ( type.equals( "37" ) ) return new TFiscalMemoryDailyReport( data );

  // Any other code, including the enum's 0, returns a new placeholder whose toString is "", so the
  // raw text is not kept.
  return new TFiscalMemoryDataUndefined();
}

}
