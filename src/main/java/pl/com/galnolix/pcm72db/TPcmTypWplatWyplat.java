/*
 * Defines int codes for cash deposit and withdrawal types and turns a code into a Polish or
 * English display label. getNamePL and getNameEN are independent static switches with no shared
 * state. Each starts from an empty string and keeps it when no case matches, so callers get ""
 * rather than an exception for unknown codes. The two label sets cover different ranges, so a code
 * can have a Polish label but no English one.
 */
package pl.com.galnolix.pcm72db;

public class TPcmTypWplatWyplat {
	/**
	 * Codes run without gaps from 0 to 21, even though the constant names use mixed tpdf, ptdf and
	 * pdft prefixes.
	 */
	public final static int tpdfNormalna = 0;
	public final static int tpdfOtwarcieZmianyKasjera = 1;
	public final static int tpdfZamkniecieZmianyKasjera = 2;
	public final static int tpdfZerowanieDrukarki = 3;
	public final static int tpdfDoladowanieKarty = 4;
	public final static int tpdfRozladowanieKarty = 5;
	public final static int tpdfZaplataZaRachunek = 6;
	public final static int tpdfZwrotParagonu = 7;
	public final static int tpdfBank = 8;
	public final static int ptdfOtwarcieSejfu = 9;
	public final static int ptdfZamkniecieSejfu = 10;
	public final static int ptdfWplataDoSejfu = 11;
	public final static int ptdfWyplataZSejfu = 12;
	public final static int ptdfRozliczenieSejfu = 13;
	public final static int ptdfWyplataCashback = 14;
	public final static int ptdfWydanieKartyPodarunkowej = 15;
	public final static int pdftWplataNRB = 16;
	public final static int pdfWplataPaySafe = 17;
	public final static int ptdfWydanieKartyGiftCard = 18;
	public static final int tpdfWplataZaFakture = 19;
	public static final int tpdfWyplataZaFaktKor = 20;
	public static final int tpdfWplataDoladEnerg = 21;

	public static String getNamePL(int typ){
		String result = "";
		
		switch (typ) {
		case tpdfNormalna:
			result = "normalna";
			break;
		case tpdfOtwarcieZmianyKasjera:
			result = "otwarcie zmiany";
			break;
		case tpdfZamkniecieZmianyKasjera:
			result = "zamkni\u0119cie zmiany";
			break;
		case tpdfZerowanieDrukarki:
			result = "zerowanie drukarki";
			break;
		case tpdfDoladowanieKarty:
			result = "do\u0142adowanie karty";
			break;
		case tpdfRozladowanieKarty:
			result = "roz\u0142adowanie karty";
			break;
		case tpdfZaplataZaRachunek:
			result = "zap\u0142ata za rachunek";
			break;
		case tpdfZwrotParagonu:
			result = "zwrot do paragonu";
			break;
		case tpdfBank:
			result = "bank";
			break;
		case ptdfOtwarcieSejfu:
			result= "otwarcie sejfu";
			break;
		case ptdfZamkniecieSejfu:
			result = "zamkni\u0119cie sejfu";
			break;
		case ptdfWplataDoSejfu:
			result = "wp\u0142ata do sejfu";
			break;
		case ptdfWyplataZSejfu:
			result = "wyp\u0142ata z sejfu";
			break;
		case ptdfRozliczenieSejfu:
			result = "rozliczenie sejfu";
			break;
		// Code 14 yields "cashback" in both languages.
		case ptdfWyplataCashback:
			result = "cashback";
			break;
		case ptdfWydanieKartyPodarunkowej:
			result = "wydanie karty podarunkowej";
			break;
		case pdftWplataNRB:
			result = "wp\u0142ata NRB";
			break;
		case pdfWplataPaySafe:
			result = "wp\u0142ata Paysafe";
			break;
		case ptdfWydanieKartyGiftCard:
			result = "wydanie karty Gift Card";
			break;
		case tpdfWplataZaFakture:
			result = "dla faktur VAT";
			break;
		}
		
		return result;
	}

	/**
	 * Covers only codes 0–18, so 19, 20 and 21 return the empty string here even though getNamePL
	 * labels 19. Labels are not unique: 15 and 18 both return "gift card", so an English label
	 * cannot be mapped back to a single code.
	 */
	public static String getNameEN(int typ){
		String result = "";
		
		switch (typ) {
		case tpdfNormalna:
			result = "normal";
			break;
		case tpdfOtwarcieZmianyKasjera:
			result = "shift open";
			break;
		case tpdfZamkniecieZmianyKasjera:
			result = "shift close";
			break;
		case tpdfZerowanieDrukarki:
			result = "printer clear";
			break;
		case tpdfDoladowanieKarty:
			result = "card load";
			break;
		case tpdfRozladowanieKarty:
			result = "card unload";
			break;
		case tpdfZaplataZaRachunek:
			result = "bill";
			break;
		case tpdfZwrotParagonu:
			result = "receipt refund";
			break;
		case tpdfBank:
			result = "bank";
			break;
		case ptdfOtwarcieSejfu:
			result= "safe open";
			break;
		case ptdfZamkniecieSejfu:
			result = "safe close";
			break;
		case ptdfWplataDoSejfu:
			result = "paument to safe";
			break;
		case ptdfWyplataZSejfu:
			result = "payout from safe";
			break;
		case ptdfRozliczenieSejfu:
			result = "safe clearing";
			break;
		case ptdfWyplataCashback:
			result = "cashback";
			break;
		case ptdfWydanieKartyPodarunkowej:
			result = "gift card";
			break;
		case pdftWplataNRB:
			result = "payment svs";
			break;
		case pdfWplataPaySafe:
			result = "payment paysafe";
			break;
		case ptdfWydanieKartyGiftCard:
			result = "gift card";
			break;
		}
		
		return result;
	}
}
