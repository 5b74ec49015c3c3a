/*
 * Spells a monetary amount in Polish words, in złoty and grosze. convertNumber hands the value to
 * TekstKwotySlownie, which rounds it to two decimals and drops the sign. It then turns the amount
 * into a whole count of grosze and pads it to 17 digits. Five three-digit groups, bilion down to
 * units, are each spelled by LiczbaSlownie, whose ending flag picks the plural form of the group
 * noun. The last two digits are written as "NN/100 gr.", and no state is kept between calls.
 */
package pl.com.galnolix.utilities.numbers;

/**
 * Implementacja zamiany liczby na polskie nazwy.
 */

class TPolNumberTxtConversion implements INumberToTextConversion {

    @Override
    public String convertNumber(INumber value) throws NumberFormatException {
        // The result always ends in "zł." and a grosze fraction, so the output is currency text
        // even for plain numbers.
        return TekstKwotySlownie(value);
    }
    
    /**
     * Pairs the spelled words with an ending class; TekstKwotySlownie only tests the class for 2
     * to choose between forms such as "tysiące" and "tysięcy".
     */
    private class TLiczbaSlownie{
        String slownie;
        int koncowka; // 1: jeden, 2: dwa, trzy, cztery na końcu, 0: inne

        public TLiczbaSlownie(String slownie, int koncowka) {
            this.slownie=slownie;
            this.koncowka=koncowka;
        }
    }

    /**
     * Splits a three-digit group into hundreds, tens and units and builds the words from left to
     * right, leaving trailing spaces for trim to remove at the end.
     */
    TLiczbaSlownie LiczbaSlownie(int Liczba) {
        /* gdy Liczba=12, metoda zwroci: "dwanaście",0 */
        
        String s = "";
        int koncowka = 0;
        
        int setki = Liczba / 100;
        int dziesiątki = (Liczba % 100) / 10;
        int jedności = Liczba % 10;
        // A group of 0 gives "zero", which the caller needs only for the units group of an amount
        // below 1 zł.
        if (Liczba <= 0) {
            return new TLiczbaSlownie("zero", 0);
        }
        // Only an exact 1 gets ending 1. For example, 101 becomes "sto jeden" with ending 0, so
        // the caller writes "sto jeden tysięcy".
        if (Liczba == 1) {
            return new TLiczbaSlownie("jeden", 1);
        }
        switch (setki) {
            case 1:
                s = "sto ";
                break;
            case 2:
                s = "dwieście ";
                break;
            case 3:
                s = "trzysta ";
                break;
            case 4:
                s = "czterysta ";
                break;
            case 5:
                s = "pięćset ";
                break;
            case 6:
                s = "sześćset ";
                break;
            case 7:
                s = "siedemset ";
                break;
            case 8:
                s = "osiemset ";
                break;
            case 9:
                s = "dziewięćset ";
                break;
            default:
                break;
        }
        switch (dziesiątki) {
            // For 10 to 19 the method returns at once with ending 0, so the units switch is
            // skipped. For example, 12 becomes "dwanaście" and the caller writes "dwanaście
            // tysięcy", not "tysiące".
            case 1: // np. jedenaście, dwanaście...
                switch (jedności) {
                    case 1:
                        s = s + "jedenaście";
                        break;
                    case 2:
                        s = s + "dwanaście";
                        break;
                    case 3:
                        s = s + "trzynaście";
                        break;
                    case 4:
                        s = s + "czternaście";
                        break;
                    case 5:
                        s = s + "piętnaście";
                        break;
                    case 6:
                        s = s + "szesnaście";
                        break;
                    case 7:
                        s = s + "siedemnaście";
                        break;
                    case 8:
                        s = s + "osiemnaście";
                        break;
                    case 9:
                        s = s + "dziewiętnaście";
                        break;
                    default:
                        s = s + "dziesięć";
                        break;
                }   return new TLiczbaSlownie(s,0);
            case 2:
                s = s + "dwadzieścia ";
                break;
            case 3:
                s = s + "trzydzieści ";
                break;
            case 4:
                s = s + "czterdzieści ";
                break;
            case 5:
                s = s + "pięćdziesiąt ";
                break;
            case 6:
                s = s + "sześćdziesiąt ";
                break;
            case 7:
                s = s + "siedemdziesiąt ";
                break;
            case 8:
                s = s + "osiemdziesiąt ";
                break;
            case 9:
                s = s + "dziewięćdziesiąt ";
                break;
            default:
                break;
        }
        // Units 2, 3 and 4 set ending 2 outside the teens. For example, 22 becomes "dwadzieścia
        // dwa" with ending 2, which gives "tysiące".
        switch (jedności) {
            case 1:
                s = s + "jeden";
                break;
            case 2:
                s = s + "dwa";
                koncowka = 2;
                break;
            case 3:
                s = s + "trzy";
                koncowka = 2;
                break;
            case 4:
                s = s + "cztery";
                koncowka = 2;
                break;
            case 5:
                s = s + "pięć";
                break;
            case 6:
                s = s + "sześć";
                break;
            case 7:
                s = s + "siedem";
                break;
            case 8:
                s = s + "osiem";
                break;
            case 9:
                s = s + "dziewięć";
                break;
            default:
                break;
        }
        // Trimming removes the space left by a tens or hundreds word when the units digit is 0.
        // For example, 30 gives "trzydzieści".
        return new TLiczbaSlownie(s.trim(),koncowka);
    }

    String TekstKwotySlownie(INumber Liczba) {
        INumber liczba;
        boolean znak_minus;
        String wynik,s;
        int _bln, _mld, _mln, _tys, _jdn;

        // Rounding first makes the shift by two places give an exact whole number of grosze.
        liczba = Liczba.round(2);
        znak_minus = liczba.compareTo(TNumbersFactory.ZERO) < 0;
        if (znak_minus) {
            liczba = liczba.negate();
        }
        
        // For example, 1234.56 becomes 123456 and is padded to "00000000000123456". That gives
        // groups 000, 000, 000, 001 and 234, and grosze 56, which reads "tysiąc dwieście
        // trzydzieści cztery zł. 56/100 gr.".
        s=padLeftZero(Long.toString(liczba.moveDecimalPoint(2).asLong()),17);
        wynik = "";

        if (znak_minus) {
            wynik = wynik + "minus ";
        }

        // A group of 0 writes nothing, and a group of 1 writes only the singular noun without
        // "jeden". Any other group writes its words and then the noun form chosen by the ending
        // flag. The same pattern repeats for the miliard, milion and tysiąc groups below.
        _bln = new Integer(s.substring(0, 3));
        if (_bln == 1) {
            wynik = wynik + "bilion ";
        } else if (_bln > 1) {
            TLiczbaSlownie ls = LiczbaSlownie(_bln);
            int cc = ls.koncowka;
            String sc = ls.slownie;
            wynik = wynik + sc;
            if (cc == 2) {
                wynik = wynik + " biliony ";
            } else {
                wynik = wynik + " bilionów ";
            }
        }
        _mld = new Integer(s.substring(3, 6));
        if (_mld == 1) {
            wynik = wynik + "miliard ";
        } else if (_mld > 1) {
            TLiczbaSlownie ls = LiczbaSlownie(_mld);
            int cc = ls.koncowka;
            String sc = ls.slownie;
            wynik = wynik + sc;
            if (cc == 2) {
                wynik = wynik + " miliardy ";
            } else {
                wynik = wynik + " miliardów ";
            }
        }

        _mln = new Integer(s.substring(6, 9));
        if (_mln == 1) {
            wynik = wynik + "milion ";
        } else if (_mln > 1) {
            TLiczbaSlownie ls = LiczbaSlownie(_mln);
            int cc = ls.koncowka;
            String sc = ls.slownie;
            wynik = wynik + sc;
            if (cc == 2) {
                wynik = wynik + " miliony ";
            } else {
                wynik = wynik + " milionów ";
            }
        }
        _tys = new Integer(s.substring(9, 12));
        if (_tys == 1) {
            wynik = wynik + "tysiąc ";
        } else if (_tys > 1) {
            TLiczbaSlownie ls = LiczbaSlownie(_tys);
            int cc = ls.koncowka;
            String sc = ls.slownie;
            wynik = wynik + sc;
            if (cc == 2) {
                wynik = wynik + " tysiące ";
            } else {
                wynik = wynik + " tysięcy ";
            }

        }
        _jdn = new Integer(s.substring(12, 15));  
        // A units group of 0 is left out after a higher group, so an amount under 1 zł reads "zero zł.".
        TLiczbaSlownie ls = LiczbaSlownie(_jdn);
        int cc = ls.koncowka;
        String sc = ls.slownie;
        if (_jdn == 0 && (_bln > 0 || _mld > 0 || _mln > 0 || _tys > 0)) {
            wynik = wynik + "zł. ";
        } else {
            wynik = wynik + sc+" zł. ";
        }
        // Parsing the two grosze digits as an integer drops a leading zero, so "05" is written as
        // "5/100 gr.".
        wynik = wynik + new Integer(s.substring(15, 17));
        wynik = wynik + "/100";
        wynik = wynik + " ";
        wynik = wynik + "gr.";
        return wynik;
    }
    
    /**
     * Prepends zeros up to the given length. An input that is already that long or longer is
     * returned as it is.
     */
    private String padLeftZero(String inputString, int length) {
        String result="";
        for (int i=0;i<length-inputString.length();i++) result=result+"0";
        return result+inputString;
    }
}
