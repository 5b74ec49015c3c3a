package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Opis kuponu.
 * <br>Obiekt ten pojawia się jako element odpowiedzi metody getCoupon.
 * W tym samym czasie udostępniany jest unikatowy, specyficzny dla każdego wywołania metody etykietka
 * kodu kreskowego, którego odczyt w pozycjach transakcji, w których dany kupon podlega realizacji,
 * rejestruje ten kupon (etykietkę można wydrukować np. w postaci graficznej,
 * a kod umieszczony na papierze drukować lub odczytać i odczytywać przez cały zakres ważności kuponu). 
 */
public class TRPCLCouponEntry {

	// attributes
	
	private boolean oblig = true;
	//Jest kuponem obligatoryjnym? Możliwe wartości:
	//true – kupon jest obligatoryjny. Dla każdego kuponu obligatoryjnego, niezależnie od stron kuponu, wyemitowane zostanie
	//nie więcej niż jedno narzędzie (etykietka z kodem kreskowym) w dniu wywołania funkcji getCoupon.
	//false – kupon jest uwalniany (z puli wygenerowanej podczas otworzenia sesji),
	//co oznacza, że można wygenerować żądaną liczbę narzędzi wią-żących się z nominałem tego kuponu.

	private INumber nom = null;
	//Nominał kuponu
	
	private IDateTime validFrom = null;
	//Zakres ważności kuponu
	private IDateTime validTo = null;

	private String code = null;
	//Kod kuponu
	
	private String info = null;
	//Informacja o warunkach wymiany kuponu na świadczenie 

	private int priority = 0;
	//Priorytet danego kuponu
	
	private TRPCLRegulaInfo ruleAppl = null;
	//Regulamin nowego typu, do którego jest przypisany kupon	
	
	private Integer ruleId = null;
	// identyfikator danego regulaminu (jeśli przypisano taki)
	
	private TRPCLCouponEntry(boolean oblig, INumber nom, IDateTime validFrom, IDateTime validTo, String code, String info, Integer ruleId) {

		this.oblig = oblig;
		this.nom = nom;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.code = code;
		this.info = info;
		this.ruleId = ruleId;
	}

	/**
	 * Czy emisja tego kuponu jest obligatoryjna?
	 * 
	 * @return czy emisja tego kuponu jest obligatoryjna?
	 */
	public boolean isEmissionObligatory() {

		return oblig;
	}

	/**
	 * Pobiera nominał tego kuponu.
	 * 
	 * @return nominał kuponu.
	 */
	public INumber getNominal() {

		return nom;
	}

	/**
	 * Pobiera kod kuponu.
	 * 
	 * @return kod kuponu.
	 */
	public String getCode() {

		return this.code;
	}

	/**
	 * Pobiera informacje o warunkach wymiany kuponu na świadczenie.
	 * 
	 * @return informacje o warunkach wymiany kuponu na świadczenie.
	 */
	public String getInfo() {

		return this.info;
	}

	/**
	 * Pobiera zakres (górne ograniczenie) ważności kuponu.
	 * 
	 * @return górne ograniczenie ważności kuponu.
	 */
	public IDateTime getValidTo() {

		return validTo;
	}

	/**
	 * Pobiera zakres (dolne ograniczenie) ważności kuponu.
	 * 
	 * @return dolne ograniczenie ważności kuponu.
	 */
	public IDateTime getValidFrom() {

		return validFrom;
	}

	/**
	 * Pobiera priorytet kuponu.
	 * 
	 * @return priorytet kuponu.
	 */
	public int getPriority() {

		return priority;
	}

	/**
	 * Package-private, so only the answer parser sets the priority, after the coupon itself is
	 * built.
	 */
	void setPriority(int priority) {

		this.priority = priority;
	}

	/**
	 * Pobiera id reguły, do której przypisano kupon.
	 * 
	 * @return id reguły do której przypisano kupon
	 */
	public Integer getRuleId() {
		return ruleId;
	}
	/**
	 * Ustawia id reguły, do której ma zostać przypisany kupon.
	 * 
	 */
	public void setRuleId(Integer ruleId) {
		this.ruleId = ruleId;
	}

	/**
	 * Pobiera regulamin nowego typu, do którego przypisano kupon.
	 * 
	 * @return regulamin nowego typu, do którego przypisano kupon
	 */
	public TRPCLRegulaInfo getRuleAppl() {
		
		return this.ruleAppl;
	}

	/**
	 * Tworzy obiekt TRPCLCouponEntry na podstawie dokumentu XML.
	 * 
	 * @param coupon element XML opisujący kupon
	 * @return nowo utworzony obiekt TRPCLCouponEntry
	 */
	static TRPCLCouponEntry createFromXML(IXMLElement coupon) {
		
		// Defaults to true when the oblig element is absent.
		boolean oblig = true;
		
		if (coupon.hasSubelement("oblig")) {
			
			// Unboxed into an int, so oblig must hold a number when present. Any nonzero value
			// means obligatory: 2 gives true and 0 gives false.
			int value = TPCLoyaltyXMLParser.getIntegerValue(coupon, "oblig");
			oblig = (value != 0);  
		}
		
		INumber nom = TPCLoyaltyXMLParser.getINumberValue(coupon, "nom");
		IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(coupon, "validFrom");
		IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(coupon, "validTo");
		String code = TPCLoyaltyXMLParser.getStringValue(coupon, "code");
		String info = TPCLoyaltyXMLParser.getStringValue(coupon, "info");
		Integer ruleId = null;

		// Only the rule id is kept from ruleAppl, and the parsed rule object is dropped. A parse
		// failure is printed and leaves ruleId null, but the coupon is still returned.
		try {
			
			if(coupon.hasSubelement("ruleAppl")) {
				ruleId = Integer.valueOf(TRPCLRegulaInfo.createFromXML(coupon.getSubelement("ruleAppl")).getId());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return new TRPCLCouponEntry(oblig, nom, validFrom, validTo, code, info, ruleId);
	}	
}
