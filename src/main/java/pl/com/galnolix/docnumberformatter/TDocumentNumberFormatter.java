package pl.com.galnolix.docnumberformatter;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Klasa uniwersalna do tworzenia numerów dokumentów sprzedaży<BR>
 * W parametrze wywoływanej metody podajemy format numeru<BR>
 * sklejony ze znaków i elementów do zastąpienia, które będą<BR>
 * podstawione w miejsce znaku poprzedzonego "\" (backslash)<BR>
 * W celu utworzenia obiektu danych służących do utworzenia numeru<BR>
 * dokumentu należy wywołać metodę createDocumentFormatData<BR>
 * Elementy, które są podstawiane do zadanego numeru:<BR>
 * "\\B" - Komentarz do numeru dokumentu<BR>
 * "\\R" - Rok (4-cyfrowo)<BR>
 * "\\r" - Rok (2-cyfrowo)<BR>
 * "\\M" - Miesiąc<BR>
 * "\\D" - Dzień<BR>
 * "\\C" - Licznik dokumentów<BR>
 * "\\L" - Licznik dokumentów według magazynu<BR>
 * "px\\k" - Numer POS, gdzie x jest ilością cyfr<BR>
 * "px\\s" - Globalny identyfikator sklepu, gdzie x jest ilością cyfr<BR>
 * "px\\P" - Systemowy numer paragonu, gdzie x jest ilością cyfr<BR>
 * "px\\Z" - Numer dokumentu klienta<BR>
 * "px\\K" - Kod kreskowy domyślny<BR>
 * Jeżeli zdefiniujemy parametr ? to numer zostanie dopełniony zerami z lewej do<BR>
 * ilości podanej cyfr ? wstawionych za tą literką. brak literki oznacza, że<BR>
 * cyfra nie będzie dopełniana zerami
 * 
 */
public class TDocumentNumberFormatter {

	/**
	 * Metoda tworzy przykładowy numer dokumentu dla podanego formatu.
	 * @param format
	 * @return
	 */
	public static String createExampleDocumentNumber(String format) {
		// Fixed sample values: counters 0, POS 1, shop "1", receipt 1 and the current date. The
		// receipt is 1 because this variant fills \P only for a value above zero. Tokens this
		// variant does not handle, such as \C, \K and \Z, stay in the output as typed.
		return createDocumentNumberFull(format,
				0,
				0,
				TDateTimeFactory.createDateTime(),
				1,
				"<komentarz>",
				"1",
				1);
	}
	
	/**
	 * 
	 * Metoda wygenerowuje numer dokumentu na podstaiwe formatu podanego w parametrze i danych dostępnych w parametrze drugim
	 * @param format
	 * @param documentFormatData
	 * @return
	 */
	public static String createDocumentNumber(String format, IDocumentNumberFormatData documentFormatData) {
		return createDocumentNumberFull(format, documentFormatData);
	}
	
	/**
	 * Metoda tworzy obiekt danych przekazywanych do funkcji <code>createDocumentNumber</code>
	 */
	public static IDocumentNumberFormatData createDocumentFormatData() {
		// Every field starts null and the customer number starts empty. The formatter leaves a
		// token in place when its field is null.
		return new TNumberFormatData();
	}
	
	/**
	 * Each token is looked up once, so only its first occurrence is replaced. The comment goes in
	 * first, so any backslash token inside the comment text is expanded by the later steps.
	 */
	private static String createDocumentNumberFull(String format,
			int documentCounter,
			int documentCounterByMag,
			IDateTime documentDate,
			int posNumber,
			String comment,
			String shopNumber,
			int receiptSystemNumber) {
		
		StringBuffer sb = new StringBuffer(format);
		// "\\B" - Komentarz do numeru dokumentu
		int transformJ = sb.indexOf("\\B"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\B".length(), comment);
		}
		
		// "\\R" - Rok (4-cyfrowo)
		transformJ = sb.indexOf("\\R"); 
		if (transformJ>-1) {
			// documentDate must not be null when the format holds \R, \r, \M or \D. This variant
			// has no null check before the call.
			sb.replace(transformJ, transformJ+"\\R".length(), documentDate.toStringFormatted("yyyy"));
		}		

		// "\\r" - Rok (2-cyfrowo)
		transformJ = sb.indexOf("\\r"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\r".length(), documentDate.toStringFormatted("yy"));
		}		

		// "\\M" - Miesiąc
		transformJ = sb.indexOf("\\M");
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\M".length(), documentDate.toStringFormatted("MM"));
		}		
		
		// "\\D" - Dzień
		transformJ = sb.indexOf("\\D"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\D".length(), documentDate.toStringFormatted("dd"));
		}		

		// "\\N" - Licznik dokumentów
		transformJ = sb.indexOf("\\N"); 
		if (transformJ>-1) {
			// Plain \N and the width forms \1N..\9N never collide. For example, "\3N" does not
			// contain "\N", so each lookup matches only its own form.
			sb.replace(transformJ, transformJ+"\\N".length(), new Integer(documentCounter).toString());
		}
		
    // "\1N" oznacza cyfrę długości jeden 
		transformJ = sb.indexOf("\\1N"); 
		if (transformJ>-1) {
			// The width is a minimum. %03d turns 7 into "007" but leaves 1234 as "1234".
			sb.replace(transformJ, transformJ+"\\1N".length(), String.format("%01d", documentCounter));
		}		
		
	    // "\2N" oznacza cyfrę długości dwa
		transformJ = sb.indexOf("\\2N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\2N".length(), String.format("%02d", documentCounter));
		}		
		
	    // "\3N" oznacza cyfrę długości trzy
		transformJ = sb.indexOf("\\3N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\3N".length(), String.format("%03d", documentCounter));
		}		

	    // "\4N" oznacza cyfrę długości cztery
		transformJ = sb.indexOf("\\4N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\4N".length(), String.format("%04d", documentCounter));
		}		
		
	    // "\5N" oznacza cyfrę długości pięć
		transformJ = sb.indexOf("\\5N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\5N".length(), String.format("%05d", documentCounter));
		}		
		
	    // "\6N" oznacza cyfrę długości sześć
		transformJ = sb.indexOf("\\6N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\6N".length(), String.format("%06d", documentCounter));
		}		
		
	    // "\7N" oznacza cyfrę długości siedem
		transformJ = sb.indexOf("\\7N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\7N".length(), String.format("%07d", documentCounter));
		}		
		
	    // "\8N" oznacza cyfrę długości osiem
		transformJ = sb.indexOf("\\8N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\8N".length(), String.format("%08d", documentCounter));
		}		
		
	    // "\9N" oznacza cyfrę długości dziewięć
		transformJ = sb.indexOf("\\9N"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\9N".length(), String.format("%09d", documentCounter));
		}		

		// "\\L" - Licznik dokumentów według magazynu
		transformJ = sb.indexOf("\\L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\L".length(), new Integer(documentCounterByMag).toString());
		}
		
    // "\1L" oznacza cyfrę długości jeden 
		transformJ = sb.indexOf("\\1L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\1L".length(), String.format("%01d", documentCounterByMag));
		}		
		
	    // "\2L" oznacza cyfrę długości dwa
		transformJ = sb.indexOf("\\2L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\2L".length(), String.format("%02d", documentCounterByMag));
		}		
		
	    // "\3L" oznacza cyfrę długości trzy
		transformJ = sb.indexOf("\\3L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\3L".length(), String.format("%03d", documentCounterByMag));
		}		

	    // "\4L" oznacza cyfrę długości cztery
		transformJ = sb.indexOf("\\4L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\4L".length(), String.format("%04d", documentCounterByMag));
		}		
		
	    // "\5L" oznacza cyfrę długości pięć
		transformJ = sb.indexOf("\\5L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\5L".length(), String.format("%05d", documentCounterByMag));
		}		
		
	    // "\6L" oznacza cyfrę długości sześć
		transformJ = sb.indexOf("\\6L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\6L".length(), String.format("%06d", documentCounterByMag));
		}		
		
	    // "\7L" oznacza cyfrę długości siedem
		transformJ = sb.indexOf("\\7L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\7L".length(), String.format("%07d", documentCounterByMag));
		}		

	    // "\8L" oznacza cyfrę długości osiem
		transformJ = sb.indexOf("\\8L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\8L".length(), String.format("%08d", documentCounterByMag));
		}		
		
	    // "\9L" oznacza cyfrę długości dziewięć
		transformJ = sb.indexOf("\\9L"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\9L".length(), String.format("%09d", documentCounterByMag));
		}		
		
		// "\\k" - Numer POS
		transformJ = sb.indexOf("\\k"); 
		if (transformJ>-1) {		
			sb.replace(transformJ, transformJ+"\\k".length(), new Integer(posNumber).toString());
		}
				
	    // "\1k" oznacza cyfrę długości jeden 
		transformJ = sb.indexOf("\\1k"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\1k".length(), String.format("%01d", posNumber));
		}		
		
	    // "\2k" oznacza cyfrę długości dwa
		transformJ = sb.indexOf("\\2k"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\2k".length(), String.format("%02d", posNumber));
		}		
		
	    // "\3k" oznacza cyfrę długości trzy
		transformJ = sb.indexOf("\\3k"); 
		if (transformJ>-1) {
			sb.replace(transformJ, transformJ+"\\3k".length(), String.format("%03d", posNumber));
		}		
		
		
		// Find the rest of patternns
		int[] patternData;
		
		// \?S - Globalny identyfikator sklepu
	    patternData = findPattern(sb, "S", true);
	    transformJ=patternData[0];
	    int patternLength = patternData[1];
	    int parameter = patternData[2];
		// The search ignores case, so \s, \S, \2s and \2S all match. shopNumber must hold digits
		// only, or Integer.parseInt throws NumberFormatException. An empty string leaves the token
		// in place.
		if (transformJ>-1 && shopNumber.length()>0) {
		  	sb.replace(transformJ, 
		  			   transformJ+patternLength,
		  			   prepareInt(parameter, Integer.parseInt(shopNumber)));
		}		
	    
		// \?P - Systemowy numer paragonu
	    patternData = findPattern(sb, "P", false);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
		// A receipt number of zero or below leaves the \P token untouched.
		if (transformJ>-1 && receiptSystemNumber>0) {
		  	sb.replace(transformJ, 
		  			   transformJ+patternLength,
		  			   prepareInt(parameter, receiptSystemNumber));
		}
				
		
		// END
		return sb.toString();
	} // end of createDocumentNumberFull
	
	/**
	 * Data-driven variant. A null field leaves its token in the text; a null comment is the
	 * exception and removes \B. Each token is replaced at its first occurrence only.
	 */
	private static String createDocumentNumberFull(String format, IDocumentNumberFormatData documentFormatData) {
		StringBuffer sb = new StringBuffer(format);
		// "\\B" - Komentarz do numeru dokumentu
		int transformJ = sb.indexOf("\\B"); 
		if (transformJ>-1) {
			if (documentFormatData.getComment()!=null) {
				sb.replace(transformJ, transformJ+"\\B".length(), documentFormatData.getComment());
			} else {
				sb.replace(transformJ, transformJ+"\\B".length(), "");
			}
		}
		
		// "\\R" - Rok (4-cyfrowo)
		transformJ = sb.indexOf("\\R"); 
		// A null date leaves the date tokens as they are.
		if (transformJ>-1 && documentFormatData.getDocumentDate()!=null) {
			sb.replace(transformJ, transformJ+"\\R".length(), documentFormatData.getDocumentDate().toStringFormatted("yyyy"));
		}		

		// "\\r" - Rok (2-cyfrowo)
		transformJ = sb.indexOf("\\r"); 
		if (transformJ>-1 && documentFormatData.getDocumentDate()!=null) {
			sb.replace(transformJ, transformJ+"\\r".length(), documentFormatData.getDocumentDate().toStringFormatted("yy"));
		}		

		// "\\M" - Miesiąc
		transformJ = sb.indexOf("\\M");
		if (transformJ>-1 && documentFormatData.getDocumentDate()!=null) {
			sb.replace(transformJ, transformJ+"\\M".length(), documentFormatData.getDocumentDate().toStringFormatted("MM"));
		}		
		
		// "\\D" - Dzień
		transformJ = sb.indexOf("\\D"); 
		if (transformJ>-1 && documentFormatData.getDocumentDate()!=null) {
			sb.replace(transformJ, transformJ+"\\D".length(), documentFormatData.getDocumentDate().toStringFormatted("dd"));
		}		
		
	    // "\C" - Licznik dokumentów
	    // ---> "\C"
	    // ---> "\2C" - oznacza cyfrę długości dwa
		int[] patternData;
		// The search ignores case, so \c and \2c also count as the counter. \C is handled before
		// \N and both take the same counter.
		patternData = findPattern(sb, "C", true);
	    transformJ=patternData[0];
	    int patternLength = patternData[1];
	    int parameter = patternData[2];
		if (transformJ>-1 && documentFormatData.getDocumentCounter()!=null) {
			sb.replace(transformJ, 
					   transformJ+patternLength, 
					   prepareInt(parameter, documentFormatData.getDocumentCounter()));
		}
		
	    // "\N" they same as "\C"
		patternData = findPattern(sb, "N", true);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
		if (transformJ>-1 && documentFormatData.getDocumentCounter()!=null) {
			sb.replace(transformJ, 
					   transformJ+patternLength, 
					   prepareInt(parameter, documentFormatData.getDocumentCounter()));
		}

		
	    // "\L" - Licznik dokumentów według magazynu
	    // ---> "\L"
	    // ---> "\2L" - oznacza cyfrę długości dwa
		patternData = findPattern(sb, "L", true);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
		if (transformJ>-1 && documentFormatData.getDocumentCounterByMag()!=null) {
			sb.replace(transformJ, 
					   transformJ+patternLength, 
					   prepareInt(parameter, documentFormatData.getDocumentCounterByMag()));
		}

		// "\K" - Kod kreskowy
		patternData = findPattern(sb, "K", false, 20);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
	    boolean kPatternFound=false;
		// The flag is set as soon as the token is found, even when the barcode is null and the
		// token stays.
		if (transformJ>-1) {
			kPatternFound=true;
			if (documentFormatData.getDefaultBarcode()!=null) {
			  	sb.replace(transformJ, 
		  			   transformJ+patternLength, 
		  			   prepareString(parameter, documentFormatData.getDefaultBarcode()));
			}
		}
		
	    // "\?k"
	    // where ? is the number of digits
	    // ---> "\k" - oznacza cyfrę automatycznej długości
	    // ---> "\2k" - oznacza cyfrę długości dwa
		patternData = findPattern(sb, "k", false);
	    // This is a case-sensitive \k search and runs after \K, so the two letters remain separate
	    // tokens.
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
	    boolean kPatternFound1=false;
		if (transformJ>-1) {
			kPatternFound1=true;
			if (documentFormatData.getPosNumber()!=null) {
			  	sb.replace(transformJ, 
			  			   transformJ+patternLength, 
			  			   prepareInt(parameter, documentFormatData.getPosNumber()));
			}
		}
		
		// Jeżeli żaden z powyższych nie został odnaleziony
		if (!kPatternFound && !kPatternFound1) {
			patternData = findPattern(sb, "k", true);
		    transformJ=patternData[0];
		    patternLength = patternData[1];
		    parameter = patternData[2];

		    if (transformJ>-1 && documentFormatData.getPosNumber()!=null) {
			  	sb.replace(transformJ, 
			  			   transformJ+patternLength, 
			  			   prepareInt(parameter, documentFormatData.getPosNumber()));
		    }
		}
		
	    // \?S - Globalny identyfikator sklepu
	    patternData = findPattern(sb, "S", true);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
		if (transformJ>-1 && documentFormatData.getShopNumber()!=null) {
		  	sb.replace(transformJ, 
		  			   transformJ+patternLength,
		  			   prepareInt(parameter, documentFormatData.getShopNumber()));
		}		
	    
		// \?P - Systemowy numer paragonu
	    patternData = findPattern(sb, "P", false);
	    transformJ=patternData[0];
	    patternLength = patternData[1];
	    parameter = patternData[2];
		// Unlike the other variant, a receipt number of zero is substituted here; only null skips
		// it.
		if (transformJ>-1 && documentFormatData.getReceiptSystemNumber()!=null) {
		  	sb.replace(transformJ, 
		  			   transformJ+patternLength,
		  			   prepareInt(parameter, documentFormatData.getReceiptSystemNumber()));
		}
	    
		// Pattern - Document number specified by customer
		// ---> \Z
	    transformJ = sb.indexOf("\\Z");
	    if (transformJ>-1) {
	    	// A non-empty customer number replaces the whole result built so far, not just the
	    	// token. A null or empty value only removes \Z. This step runs last, so all earlier
	    	// substitutions are discarded in the first case.
	    	if (documentFormatData.getCustomerDocumentNumber()!=null && !documentFormatData.getCustomerDocumentNumber().equals("")) {
				sb.delete(0, sb.length());
				sb.append(documentFormatData.getCustomerDocumentNumber());
			} else {
				sb.replace(transformJ, transformJ+"\\Z".length(), "");
			}
		}
		
		// END
		return sb.toString();
	} // end of createDocumentNumberFull
	/**
	 * Metoda zwraca wartości dla wzorca
	 * @param sb
	 * @param pattern
	 * @return
	 */
	private static int[] findPattern(StringBuffer sb, String pattern, boolean lowCaseSearch) {
		return findPattern(sb, pattern, lowCaseSearch, 9);
	}

	/**
	 * Zwraca tablicę: pozycja wzorca (-1 gdy brak), długość wzorca, ilość cyfr.
	 */
	private static int[] findPattern(StringBuffer sb, String pattern, boolean lowCaseSearch, int max) {
		// Tries "\"+pattern first, then "\1"+pattern up to "\max"+pattern, and stops at the first
		// form found anywhere. The plain form therefore wins over width forms regardless of
		// position. Returns {position, token length, width}, or {-1, 0, 0} when nothing matches.
		// Example: "FV/\3N" with pattern "N" gives {3, 3, 3}.
		int[] data = new int[3];
	    StringBuffer sb2=sb;
	    if(lowCaseSearch) {
	    	// Positions are found in a lowercased copy and applied to the original. This relies on
	    	// lowercasing keeping the text length.
	    	String s = sb.toString().toLowerCase();
	    	sb2=new StringBuffer(s);
	    }		
		
		// \?N - 0..max
		int i = 0;
		int patternLength=0;
		int transformJ=-1;
		while (i<max+1) {
			String beginOfPattern = "\\";

			if(i>0) {
				beginOfPattern+=Integer.toString(i);
			}
			
			String p = beginOfPattern+pattern;
			
			if (lowCaseSearch) {
				transformJ = sb2.indexOf(p.toLowerCase());
			} else {
				transformJ = sb2.indexOf(p);
			}
			
			if(transformJ!=-1) {
				patternLength = p.length();
				break;					
			}
			++i;
		}
		
		// When the loop runs out, i is max+1. Resetting it makes "not found" report zero width and
		// zero length.
		if (i>max) {i=0;patternLength=0;}
		
		data[0]=transformJ;
		data[1]=patternLength;
		data[2]=i; // length
		return data;
	}//end of findPattern
	
	/**
	 * Metoda prepara liczbę do wstawienia do txt
	 * @param i
	 * @param v
	 * @return
	 */
	private static String prepareInt(int i, int v) {
		// A width of zero means no padding. prepareInt(4, 25) gives "0025", while prepareInt(2,
		// 123) gives "123", never truncated.
		return String.format(i>0?"%0"+Integer.toString(i)+"d":"%d", v);
	}
	
	/**
	 * Metoda prepara tekst do wstawienia do txt
	 * @param i
	 * @param v
	 * @return
	 */
	private static String prepareString(int i, String v) {
		// A value at least i characters long comes back unchanged, and shorter ones are
		// left-padded with zeros. Example: prepareString(5, "123") gives "00123". The 20-zero
		// prefix covers any width up to 20 more than the value length.
		if (i<=v.length()) return v;
		String preparedV = "00000000000000000000"+v;
		return preparedV.substring(preparedV.length()-i, preparedV.length());
	}

	
	//***************************************************************************************************// 
	//**  Metody pomocnicze																			  **//
	//***************************************************************************************************// 
	
	/**
	 * Metoda odpowiedzialna za zwrócenie informacji, czy wzorzec zawiera w sobie informację o numerze POS.
	 * @param numberFormat
	 * @return
	 */
	public static boolean containsPosNumber(String numberFormat) {
		// "\\k" - Numer POS
		int transformJ = numberFormat.indexOf("\\k"); 
		// Only the plain, case-sensitive \k counts. "\2k" does not contain "\k", so it gives
		// false.
		if (transformJ>-1) {		
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Metoda odpowiedzialna za zwrócenie informacji, czy wzorzec zawiera w sobie informację o sklepie.
	 * @param numberFormat
	 * @return
	 */
	public static boolean containsShopNumber(String numberFormat) {
		// Uppercasing makes \s and \S both count. Only the plain form is detected, not \2s.
		int transformJ = numberFormat.toUpperCase().indexOf("\\S"); 
		if (transformJ>-1) {		
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Metoda odpowiedzialna za dodanie do wzorca numeru sklepu.
	 * Zakłada, że wzorzec nie zawiera już takiego dodatku.
	 * @param numberFormat
	 * @return
	 */
	public static String appendShopNumber(String numberFormat) {
		// The lowercase \s is still found by the formatter, whose shop search ignores case.
		return numberFormat+"/\\s";
	}
	
	/**
	 * Metoda odpowiedzialna za dodanie do wzorca numeru posu.
	 * Zakłada, że wzorzec nie zawiera już takiego dodatku.
	 * @param numberFormat
	 * @return
	 */
	public static String appendPosNumber(String numberFormat) {
		return numberFormat+"/\\k";
	}
	
	/**
	 * Metoda odpowiedzialna za konwersję wzorca posiadającego parametr \L - czyli licznik dokumentów według magazynu
	 * do wzorca z licznikiem \N.
	 * @param str
	 * @return
	 */
	public static String replaceMagCounterToNormalCounter(final String str) {
		// Only tokens preceded by "/" are converted, and only their first occurrence. If the
		// matching \N form is already present, the \L token is dropped instead, so two counters of
		// that form never remain. Example: "FV/\L" becomes "FV/\N", and "FV/\N/\L" becomes
		// "FV/\N".
		String strInv = str;
		
		// \L
		if (strInv.contains("/\\L")) {
			StringBuffer sb = new StringBuffer(strInv);
			int transformJ = strInv.indexOf("/\\L");
			if (transformJ > -1) {
				sb.replace(transformJ, transformJ + "/\\L".length(), strInv.contains("/\\N") ? "" : "/\\N");
			}
			strInv = sb.toString();
		}
		
		// \?L
		for (int i = 1; i < 10; i++) {
			if (strInv.contains("/\\" + i + "L")) {
				StringBuffer sb = new StringBuffer(strInv);
				int transformJ = strInv.indexOf("/\\" + i + "L");
				if (transformJ > -1) {
					// "/\L".length() + 1 is 4, which is the length of a width form such as "/\3L".
					sb.replace(transformJ, transformJ + "/\\L".length() + 1, strInv.contains("/\\" + i + "N") ? "" : "/\\" + i + "N");
				}
				strInv = sb.toString();
			}
		}
		
		
		return strInv;
	} 
	
}
