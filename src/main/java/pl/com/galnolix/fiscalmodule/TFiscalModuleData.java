/*
 * Turns single text lines, apparently replies from a fiscal device, into typed value objects. Most
 * nested classes are built by a package-private constructor. Each one skips the line's first five
 * characters, splits the rest on '\r' or '/', and assigns the pieces by position. Any exception
 * thrown during parsing is rethrown as EFiscalModuleException with the original as its cause.
 * TECopyDataPosition reads a fixed-width record instead, and the enums only map constants to int
 * codes through getValue. No state is shared between the classes.
 */
package pl.com.galnolix.fiscalmodule;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Only groups the nested types and holds no fields or methods of its own.
 */
public class TFiscalModuleData
{

    public static class TInfoBasic
    {

        public final String Nazwa_urzadzenia;
	public final String Wersja_programu;
	public final String Wersja_modulu_drukujacego;
	public final String Nazwa_systemu;
	public final String Wersja_systemu;
	public final int Liczba_wyswietlaczy;
	public final int Szerokosc_wydruku;
	public final int Kopia_elektroniczna;
	public final int Rozmiar_pamieci_fiskalnej;

	/**
	 * Expects the remainder after the five-character prefix to split on '\r' into at least nine
	 * pieces. The first five pieces are kept as text and the last four are parsed as int. A line
	 * shorter than five characters, too few pieces or a non-numeric count all surface as
	 * EFiscalModuleException.
	 */
	TInfoBasic( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                // Only indexes 0 to 8 are read, so extra trailing pieces are ignored.
                String data[] = TTools.strSplit( line.substring( 5 ), "\r" );
                this.Nazwa_urzadzenia = data[0];
                this.Wersja_programu = data[1];
                this.Wersja_modulu_drukujacego = data[2];
                this.Nazwa_systemu = data[3];
                this.Wersja_systemu = data[4];
                this.Liczba_wyswietlaczy = Integer.parseInt( data[5] );
                this.Szerokosc_wydruku = Integer.parseInt( data[6] );
                this.Kopia_elektroniczna = Integer.parseInt( data[7] );
                this.Rozmiar_pamieci_fiskalnej = Integer.parseInt( data[8] );
            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TInfoType
    {

        public final String Typ;
        public final String Wersja;

        /**
         * The first '/' piece becomes Typ and the second, trimmed, becomes Wersja. Any pieces
         * after the second are ignored.
         */
        TInfoType( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                String data[] = TTools.strSplit( line.substring( 5 ), "/" );
                this.Typ = data[0];
                // Drops the final two characters of the second piece, so a piece "abcde" yields
                // "abc". A piece shorter than two characters makes substring throw, and the catch
                // turns that into EFiscalModuleException.
                this.Wersja = data[1].substring( 0, data[1].length() - 2 );
            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TInfoECopyState
    {

        public final int Typ_informacji;
	public final int Stan_karty_wew;
	public final int Stan_karty_zew;
	public final int Stan_pamieci_podrecznej;
	public final int Stan_weryfikacji;
	public final int Plik_do_naprawy;
	public final int Czy_karta_otwarta;
	public final int Obecny_numer_karty;
	public final int Stan_hasla_karty;

        /**
         * Parses the first eight '/' pieces as int into the first eight fields. A ninth piece, if
         * present, is not read.
         */
        TInfoECopyState( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                String data[] = TTools.strSplit( line.substring( 5 ), "/" );
                this.Typ_informacji = Integer.parseInt( data[0] );
                this.Stan_karty_wew = Integer.parseInt( data[1] );
                this.Stan_karty_zew = Integer.parseInt( data[2] );
                this.Stan_pamieci_podrecznej = Integer.parseInt( data[3] );
                this.Stan_weryfikacji = Integer.parseInt( data[4] );
                this.Plik_do_naprawy = Integer.parseInt( data[5] );
                this.Czy_karta_otwarta = Integer.parseInt( data[6] );
                this.Obecny_numer_karty = Integer.parseInt( data[7] );
                // Stan_hasla_karty is not taken from the line. It is set to 0 here because a final
                // field must be assigned on the normal path through the constructor.
                this.Stan_hasla_karty = 0;
            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TInfoECopyRange
    {

        /**
         * These fields are not final because each is assigned in both a try and its catch, which
         * Java does not allow for a final field.
         */
        public int Numer_pierwszego_wydruku;
	public int Numer_ostatniego_wydruku;
	public String Data_pierwszego_wydruku;
	public String Data_ostatniego_wydruku;

        /**
         * Unlike the other parsers, this one tolerates a short or partly numeric reply: each of
         * the four pieces falls back on its own, numbers to 0 and dates to an empty string. Only a
         * failure before or during the split, such as a null line or one shorter than five
         * characters, reaches the outer catch. Example: if the split yields "12" and "abc", the
         * first number is 12, the last is 0 and both dates are empty.
         */
        TInfoECopyRange( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                String data[] = TTools.strSplit( line.substring( 5 ), "/" );

                try
                {
                    this.Numer_pierwszego_wydruku = Integer.parseInt( data[0] );
                }
                catch( Exception ex )
                {
                    this.Numer_pierwszego_wydruku = 0;
                }

                try
                {
                    this.Numer_ostatniego_wydruku = Integer.parseInt( data[1] );
                }
                catch( Exception ex )
                {
                    this.Numer_ostatniego_wydruku = 0;
                }

                try
                {
                    this.Data_pierwszego_wydruku = data[2];
                }
                catch( Exception ex )
                {
                    this.Data_pierwszego_wydruku = new String();
                }

                try
                {
                    this.Data_ostatniego_wydruku = data[3];
                }
                catch( Exception ex )
                {
                    this.Data_ostatniego_wydruku = new String();
                }

            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TInfoFiscalMemory
    {

        public final int Rozmiar_pamieci_fiskalnej;
	public final int Rozmiar_rekordu;
	public final int Tryb_dzialania;
	public final String Numer_unikatowy;
	public final String Numer_NIP;
	public final int Maksymalna_liczba_rekordow;
	public final int Liczba_rekordow;
	public final int Maksymalna_liczba_raportow_dobowych;
	public final int Liczba_raportow_dobowych;
	public final int Maksymalna_liczba_zerowan_RAM;
	public final int Liczba_zerowan_RAM;
	public final int Maksymalna_liczba_zmian_stawek_PTU;
	public final int Liczba_zmian_stawek_PTU;
	public final int Maksymalna_liczba_zmian_waluty;
	public final int Liczba_zmian_waluty;
	public final String Data_fiskalizacji;
	public final String Data_zamkniecia_trybu_fiskalnego;
	public final String Nazwa_biezacej_waluty;

        /**
         * Needs at least eighteen '\r' pieces. Indexes 3, 4, 15, 16 and 17 are kept as text and
         * every other index is parsed as int. A missing piece or a non-numeric count fails the
         * whole object.
         */
        TInfoFiscalMemory( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                String data[] = TTools.strSplit( line.substring( 5 ), "\r" );
                this.Rozmiar_pamieci_fiskalnej = Integer.parseInt( data[0] );
                this.Rozmiar_rekordu = Integer.parseInt( data[1] );
                this.Tryb_dzialania = Integer.parseInt( data[2] );
                this.Numer_unikatowy = data[3];
                this.Numer_NIP = data[4];
                this.Maksymalna_liczba_rekordow = Integer.parseInt( data[5] );
                this.Liczba_rekordow = Integer.parseInt( data[6] );
                this.Maksymalna_liczba_raportow_dobowych = Integer.parseInt( data[7] );
                this.Liczba_raportow_dobowych = Integer.parseInt( data[8] );
                this.Maksymalna_liczba_zerowan_RAM = Integer.parseInt( data[9] );
                this.Liczba_zerowan_RAM = Integer.parseInt( data[10] );
                this.Maksymalna_liczba_zmian_stawek_PTU = Integer.parseInt( data[11] );
                this.Liczba_zmian_stawek_PTU = Integer.parseInt( data[12] );
                this.Maksymalna_liczba_zmian_waluty = Integer.parseInt( data[13] );
                this.Liczba_zmian_waluty = Integer.parseInt( data[14] );
                this.Data_fiskalizacji = data[15];
                this.Data_zamkniecia_trybu_fiskalnego = data[16];
                this.Nazwa_biezacej_waluty = data[17];
            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TECopyData
    {

        public final int Indeks;
	public final int Znacznik_konca;
	public final String Nazwa_pliku;
	public final String Format_danych;
	public final String Rozmiar_danych;
	public final String Dane;

        /**
         * Indeks and Znacznik_konca are parsed as int. The third piece is split again on '\r' into
         * file name and format, and the fourth is kept as the size text. Dane is cut from the raw
         * line rather than from the split pieces, so the data may contain '/' characters without
         * being broken apart.
         */
        TECopyData( String line )
        throws EFiscalModuleException
        {
            super();

            try
            {
                String data[] = TTools.strSplit( line.substring( 5 ), "/" );
                this.Indeks = Integer.parseInt( data[0] );
                this.Znacznik_konca = Integer.parseInt( data[1] );
                // File name and format default to an empty string when the third piece has no
                // first or second '\r' part, instead of throwing as the numeric fields do.
                this.Nazwa_pliku = TTools.strSplit( data[2], "\r" ).length > 0 ? TTools.strSplit( data[2], "\r" )[0] : "";
                this.Format_danych = TTools.strSplit( data[2], "\r" ).length > 1 ? TTools.strSplit( data[2], "\r" )[1] : "";
                this.Rozmiar_danych = data[3];

                String dane = "";

                if( TTools.strSplit( data[2], "\r" ).length > 0 )
                {
                    int cntSep = 0;

                    // Counts every '/' in the whole line, including the five prefix characters
                    // that the split skipped. Example: for "PPPPP1/0/n\rf/12/ABCDWXYZ" the fourth
                    // '/' sits just before "ABCD", so Dane becomes "ABCD" once the last four
                    // characters are dropped.
                    for( int i = 0; i < line.length(); i++ )
                    {
                        if( line.charAt( i ) == '/' )
                        {
                            cntSep++;
                        }

                        // The check runs right after the increment, so it fires on the fourth '/'
                        // itself and i+1 is the first data character. The break stops at that
                        // first match. With fewer than four '/' the loop ends and Dane stays
                        // empty.
                        if( cntSep == 4 )
                        {
                            try
                            {
                                // Drops the last four characters of the line. If the fourth '/'
                                // lies within them, substring throws and Dane falls back to an
                                // empty string rather than failing the object.
                                dane = line.substring( i + 1, line.length() - 4 );
                            }
                            catch( Exception ex )
                            {
                                dane = "";
                            }

                            break;
                        }
                    }

                }

                this.Dane = dane;
            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }

    }

    public static class TECopyDataPosition
    {
        /**
         * These fields are public and mutable, and the constructor is the only code shown that
         * fills them.
         */
        public IDateTime date;
        public int printNo;
        public int documentType;
        public int documentNo;
        public int offset;

        /**
         * Public, unlike the other parsers, and it takes a whole record with no prefix skip. Only
         * lengths 45 and 43 are accepted, and they differ solely in the width of offset: ten
         * characters (indexes 35 to 44) or eight (35 to 42). The characters at indexes 0, 11, 21,
         * 24 and 34 are skipped between fields.
         */
        public TECopyDataPosition( String rec )
        throws EFiscalModuleException
        {
            super();
            try
            {
                // Rekord o stałej szerokości: data, numer wydruku, typ dokumentu, numer dokumentu, pozycja w pliku

                if( rec.length() == 45 )
                {
                    // The ten characters at indexes 1 to 10 go to TDateTimeFactory with pattern
                    // dd-MM-yyyy. After that, printNo takes nine characters, documentType two and
                    // documentNo nine, each parsed as int.
                    this.date = TDateTimeFactory.createDateTime( "dd-MM-yyyy", rec.substring( 1, 11 ) );
                    this.printNo = Integer.parseInt( rec.substring( 12, 21 ) );
                    this.documentType = Integer.parseInt( rec.substring( 22, 24 ) );
                    this.documentNo = Integer.parseInt( rec.substring( 25, 34 ) );
                    this.offset = Integer.parseInt( rec.substring( 35, 45 ) );
                }
                else if( rec.length() == 43 )
                {
                    this.date = TDateTimeFactory.createDateTime( "dd-MM-yyyy", rec.substring( 1, 11 ) );
                    this.printNo = Integer.parseInt( rec.substring( 12, 21 ) );
                    this.documentType = Integer.parseInt( rec.substring( 22, 24 ) );
                    this.documentNo = Integer.parseInt( rec.substring( 25, 34 ) );
                    this.offset = Integer.parseInt( rec.substring( 35, 43 ) );
                }
                else
                {
                    // Any other length, including an empty record, is rejected before any field is
                    // set.
                    throw new EFiscalModuleException( "Zła długośc lini" );
                }

            }
            catch( Exception ex )
            {
                throw new EFiscalModuleException( "Błąd przetwarzania danych", ex );
            }
        }
    }

    /**
     * Each constant carries an explicit code read through getValue. Use that rather than
     * ordinal(), which gives 0 for INTERNAL where getValue gives 1.
     */
    public enum ECOPY_OPERATION_DISC
    {
        INTERNAL( 1 ),
        EXTERNAL( 2 );

        private final int value;

        private ECOPY_OPERATION_DISC( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * The codes are not contiguous (3, 4, 8, 11, 12), so ordinal() cannot stand in for getValue:
     * VERIFY_DATA has ordinal 2 but value 8.
     */
    public enum ECOPY_OPERATION_TYPE
    {
        OPEN_MEDIA( 3 ),
        CLOSE_MEDIA( 4 ),
        VERIFY_DATA( 8 ),
        PRINT_MEDIA_STATE( 11 ),
        PRINT_MEDIA_HISTORY( 12 );

        private final int value;

        private ECOPY_OPERATION_TYPE( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Here the codes start at 0 and match the ordinals, but only getValue is defined as the code,
     * so reordering the constants would not change it.
     */
    public enum ECOPY_DATA_SOURCE
    {
        ELECTRONIC_COPY( 0 ),
        CACHE_MEMORY( 1 );

        private final int value;

        private ECOPY_DATA_SOURCE( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * INVOICE and ALL jump to 13 and 99, so ordinal() and getValue part ways from INVOICE onward
     * (ordinal 3, value 13).
     */
    public enum ECOPY_PRINT_FILTER
    {
        RECEIPTS( 1 ),
        DAILY_REPORTS( 2 ),
        NON_FISCAL_PRINTS( 3 ),
        INVOICE( 13 ),
        ALL( 99 );

        private final int value;

        private ECOPY_PRINT_FILTER( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * FILE is 5, no constant has 4, and ALL is 99. Looking up a constant by code therefore has to
     * compare getValue, not ordinal().
     */
    public enum ECOPY_RANGE_TYPE
    {
        DATE( 1 ),
        NUMBER( 2 ),
        LAST_PRINT( 3 ),
        FILE( 5 ),
        ALL( 99 );

        private final int value;

        private ECOPY_RANGE_TYPE( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
