/*
 * Holds int codes that identify rule types: receipt-value and quantity discounts, coupon and
 * voucher issue and redemption, MPL sales rules, point loyalty rules, PCM definitions and loyalty
 * program kinds. The class has no methods or state, so callers compare stored type numbers against
 * these constants. The codes sit in separate numeric bands (10–112, 1000–1500, 2011–2076,
 * 3001–3009 and 5000–5100), and one value, 2066, is defined under two names.
 */
package pl.com.galnolix.pcm72db;

public class Pcm72Regula {
	// rodzaje upustów od wartości paragonu
	public final static int trRegula_RabatOdWartosciPar = 1010;
	// rodzaje upustów od ilości towaru
	public final static int trRegula_RabatOdIlosciTow = 1020;
	// rodzaje upustów o charakterze karnetowym
	public final static int trRegula_NPack = 1003;
	public final static int trRegula_2WCenie1 = 1000;
	public final static int trRegula_1za2 = 1001;
	// promocje cenowe
	public final static int trRegula_ZestawZaKwote = 1030;
	
	// reguły sprzedażowe MPL
	public static final int trMPL_OkresowaObnizka = 5000;
	public static final int trMPL_Procentowa = 5001;
	public static final int trMPL_PromosztukaZaCene = 5002;
	public static final int trMPL_PromosztukaZProduktem = 5003;
	public static final int trMPL_ZestawWirtualny = 5004;
	
	/**
	 * Lower bound of the MPL band, tied to trMPL_OkresowaObnizka so it stays 5000. Together with
	 * trMPL_RegulaDo (5100) it brackets the MPL codes 5000–5004; for example, 5002 falls inside.
	 */
	public static final int trMPL_RegulaOd = trMPL_OkresowaObnizka;
	public static final int trMPL_RegulaDo = 5100;
	
	/**
	 * Issue and redemption codes come in pairs that differ by one, with issue first: 1130/1131,
	 * 1110/1111 and 1120/1121.
	 */
	public static final int trRegula_BonKwotowyEmisja = 1130;
	public static final int trRegula_BonKwotowyRealizacja = 1131;
	public static final int trRegula_KuponKwotowyEmisja = 1110;
	public static final int trRegula_KuponKwotowyRealizacja = 1111;
	public static final int trRegula_KuponProcentowyEmisja = 1120;
	public static final int trRegula_KuponProcentowyRealizacja = 1121;
	public static final int trRegula_KomunikatDlaKasjera = 1500;
	
	// program lojalnościowy punktowy
	public static final int trPCL_Pkt_Proporcjonalna = 2011;
	public static final int trPCL_Pkt_MixTowarow = 2012;
	public static final int trPCL_Pkt_ZaTowarZZestawu = 2013;
	public static final int trPCL_Pkt_EkstraBonus = 2021;
	
	public static final int trPCL_Regula_PlatnoscPunktami = 2066;
	public static final int trPCL_Regula_PunktowaKuponowa = 2061;
	public static final int trPCL_Regula_FiskalneWydaniePrezentu = 2051;
	
	public static final int trPCL_Regula_RabatZaPunkty = 2065;
	/**
	 * Has the same value, 2066, as trPCL_Regula_PlatnoscPunktami, so a stored type cannot tell
	 * these two apart, and they cannot both be case labels in one switch.
	 */
	public static final int trRegula_PlatnoscPunktami = 2066;
	
	/**
	 * Here redemption (2076) is declared before issue (2075), but the pair still follows the
	 * issue-then-plus-one pattern, as does 2070/2071 below.
	 */
	public static final int trPCL_Regula_KuponKwotowyRealizacja = 2076;
	public static final int trPCL_Regula_KuponKwotowyEmisja = 2075;
	
	public static final int trPCL_Regula_BonKwotowyEmisja = 2070;
	public static final int trPCL_Regula_BonKwotowyRealizacja = 2071;
	
	/**
	 * PCM codes use small values, 10–18 and then 100–112, so they never overlap the four-digit
	 * codes elsewhere in this class, even when stored in the same field.
	 */
	public static final int trPCMFiskalneWydaniePrezentu = 10;
	public static final int trPCM_Pkt_Proporcjonalna = 11;
	public static final int trPCM_Pkt_MixTowarow = 12;
	public static final int trPCM_Pkt_DowolnyTowarZGrupy = 13;
	public static final int trPCM_Def_WydaniePrezentu = 14;
	public static final int trPCM_Def_BrakPunktow = 15;
	public static final int trPCM_Def_StalePunkty = 16;
	public static final int trPCM_Def_PrzyjecieZuzytychOpakowan = 17;
	public static final int trPCM_Def_InicjacjaPunktow = 18;
	public static final int trPCM_Def_RabatProc_ZRekiNaParagon = 100;
	public static final int trPCM_Def_RabatProc_ZRekiNaPozycje = 101;
	public static final int trPCM_Def_RabatProc_WidelkiRabatowe = 102;
	public static final int trPCM_Def_RabatProc_KartotekaKlienta = 103;
	public static final int trPCM_Def_RabatProc_KartotekaTowaru = 104;
	public static final int trPCM_Def_RabatProc_PoziomyRabatowe = 105;
	public static final int trPCM_Def_RabatProc_RegulRabatowych = 106;
	public static final int trPCM_Def_ZmianaCenyZReki = 107;
	public static final int trPCM_Def_RabatKwotowy_NaParagon = 108;
	public static final int trPCM_Def_RabatKwotowy_Kuponowy = 109;
	public static final int trPCM_Def_NarzutProcentowy_NaParagon = 110;
	public static final int trPCM_Def_NarzutProcentowy_NaPozycje = 111;
	public static final int trPCM_Def_NarzutKwotowy_NaParagon = 112;
	
	// Rodzaje programów lojalnościowych
	public final static int trCLM_Wartosciowy_staly = 3001;
	public final static int trCLM_Ilosciowy_staly = 3002;
	public final static int trCLM_Progowy_wartosciowy = 3003;
	public final static int trCLM_Progowy_Ilosciowy = 3004;
	public final static int trCLM_Cross_sellingowe = 3005;
	public final static int trCLM_Prawie_gratis = 3006;
	/**
	 * These numbered variants continue the 3001–3006 sequence as 3007, 3008 and 3009.
	 */
	public final static int trCLM_nr2_ZakupDoXProduktowZGrupy_CenaY_PowyzejCenaZ = 3007;
	public final static int trCLM_nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN = 3008;
	public final static int trCLM_nr4_ZakupWGodzinach_ProduktowZGrupy_RabatXProc = 3009;
}
