package pl.com.galnolix.retail.customers;

import java.math.BigInteger;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Karta klienta.
 */
public class TCustomerCard implements ICustomerCard {

	/**
	 * Every constructor except the UDR one starts with a null identifier, so the card counts as a
	 * new record until setId or UDR loading gives it one.
	 */
	private UdrIdentifier DbId = null; // Id karty klienta.
	/**
	 * Looked up from the card code. It is null when no compatible format exists, and the getters
	 * then fall back to the stored fields or default values.
	 */
	ICustomerCardFormat format = null;	// Format karty klienta przypisanej do rekordu klienta.
	
	/** Informacja o tym, ze rekord jest skasowany. */
	private boolean Deleted = false;
	/** Kod karty. */
	private String kodkarty = "";
	/** Informacja o zablokowaniu karty. */
	private boolean blokada = false;
	private IDateTime loc_validFrom = null;
	/** Data do kiedy wazna jest karta. */
	private IDateTime loc_date = null;
	// data uniewaznienia karty
	private IDateTime loc_invalidate = null;
	
	
	/** Liczba lat dodawana do biezacego roku przy ustalaniu domyslnej daty waznosci karty. */
	private final int YEAR_SHIFT = 4;
	
	/** Rodzaj karty. */
	private int cardType = 0;
	
	/**
	 * Zrodlo formatow kart klienta.
	 */
	private ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs = null;
	
	private UdrIdentifier loc_accountId = null;
	private UdrIdentifier loc_accountIdMotherId = null;
	
	/**
	 * Typ konta klienta.
	 */
	private int loc_accountType = 0;
	private String loc_accountName = "";
	
	/**
	 * Tworzy instancję karty klienta.
	 * @param kodkarty kod karty klienta
	 * @param locCardFmtDs zrodlo formatow kart klienta
	 */
	TCustomerCard(String kodkarty, ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs) {
		this.locCardFmtDs = locCardFmtDs;
		this.DbId = UdrFactory.createNullIdentifier();
		this.Deleted = false;
		this.kodkarty = kodkarty;
		try {
			// A code with no compatible format leaves format null instead of failing construction.
			format = this.locCardFmtDs.getCompatibleCustomerCardFormat(kodkarty).duplicate(true);
		} catch (ECustomerException e) {
			format = null;
		}
	}	
	
	/**
	 * Tworzy instancję karty klienta z podaną datą ważności.
	 */
	TCustomerCard(String kodkarty, ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs, IDateTime date){
		this.locCardFmtDs = locCardFmtDs;
		this.DbId = UdrFactory.createNullIdentifier();
		this.Deleted = false;
		this.kodkarty = kodkarty;
		this.loc_date = date;
		try {
			format = this.locCardFmtDs.getCompatibleCustomerCardFormat(kodkarty).duplicate(true);
		} catch (ECustomerException e) {
			format = null;
		}
	}
	
	/**
	 * Tworzy pustą instancję karty klienta.
	 */
	TCustomerCard(ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs) {
		this.locCardFmtDs= locCardFmtDs;
		this.DbId = UdrFactory.createNullIdentifier();
		this.Deleted = false;		
		this.kodkarty = "";
		try {
			// Default expiry is 31 December, four years (YEAR_SHIFT) after the current year. For
			// example, a card created in year Y expires at the end of Y+4. If that date cannot be
			// built, the current date is used.
			this.loc_date = TDateTimeFactory.createDateTime (TDateTimeFactory.createDateTime().getYear() + YEAR_SHIFT, 12, 31 );
		} catch (EInvalidDateTimeException e) {
			this.loc_date = TDateTimeFactory.createDateTime();
		}
	}

	/** Tworzy instancję karty klienta na podstawie struktury UDR.
	 */
	TCustomerCard(UdrStruct klient, ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs) {
		try {
			this.locCardFmtDs = locCardFmtDs;
			// CustomerCardId, CardCode, Lock and IsDeleted are read unconditionally. The other
			// fields are read only when present and non-null. On a UdrException the trace is
			// printed and any fields not yet read keep their defaults; an unread DbId falls back to
			// a null identifier.
			this.DbId = klient.getFieldIdentifierValue("CustomerCardId").duplicateUdr();	
			this.kodkarty =  new String (klient.getFieldStringValue("CardCode"));
			this.blokada = new Boolean (klient.getFieldBooleanValue("Lock").booleanValue());
			if ( klient.hasField( "Date") && klient.getFieldDateValue("Date") != null ){
				this.loc_date =   TDateTimeFactory.createDateTime( klient.getFieldDateValue("Date")); 
			}		
			if ( klient.hasField( "invalidated") && klient.getFieldDateValue("invalidated") != null ){
				this.loc_invalidate =   TDateTimeFactory.createDateTime( klient.getFieldDateValue("invalidated")); 
			}		
			if ( klient.hasField( "accountId") && klient.getFieldIdentifierValue("accountId") != null ){
				this.loc_accountId =   klient.getFieldIdentifierValue("accountId");
			}		
			if ( klient.hasField("AccountType")  ){
				this.loc_accountType =  klient.getFieldIntegerValue("AccountType");
			}
			this.Deleted =  klient.getFieldBooleanValue("IsDeleted").booleanValue();				

			try {
				// The format is resolved only after kodkarty is read, because it depends on the
				// code.
				this.format = this.locCardFmtDs.getCompatibleCustomerCardFormat(kodkarty).duplicate(true);
			} catch (ECustomerException e) {
				this.format = null;
			}
			if ( klient.hasField("CardType")  ){
				this.cardType = klient.getFieldIntegerValue("CardType");
			}
			if ( klient.hasField( "ValidFrom") && klient.getFieldDateValue("ValidFrom") != null )
				this.loc_validFrom = TDateTimeFactory.createDateTime( klient.getFieldDateValue("ValidFrom") ); ;
		} catch (UdrException ex) {
			ex.printStackTrace();
			if (this.DbId == null)
				this.DbId = UdrFactory.createNullIdentifier();
		}			
	}
	
	public UdrStruct asUdr(){
		TBasicUdrStruct kartaklienta = new TBasicUdrStruct();
		// Date, ValidFrom and Invalidated are written only when set. AccountId is added even when
		// it is null. CustomerCode is derived through getCustomerCode, not stored.
		kartaklienta.addIdentifierValue( "CustomerCardId", this.DbId.duplicateUdr());
		kartaklienta.addStringValue("CardCode", new String( this.kodkarty) );
		kartaklienta.addIntegerValue( "CardType", new Integer( this.cardType) );	
		kartaklienta.addBooleanValue( "Lock", new Boolean(this.blokada) );	
		if ( this.loc_date != null )
			kartaklienta.addDateValue( "Date", TDateTimeFactory.createDateTime( this.loc_date).getTime() );
		if ( this.loc_validFrom != null )	
			kartaklienta.addDateValue( "ValidFrom", TDateTimeFactory.createDateTime( this.loc_validFrom).getTime() );
		kartaklienta.addBooleanValue( "IsDeleted", new Boolean( this.Deleted ) );
		kartaklienta.addIdentifierValue( "AccountId", this.loc_accountId);
		kartaklienta.addIntegerValue( "AccountType", this.loc_accountType);
		kartaklienta.addStringValue( "AccountName", this.loc_accountName);
		kartaklienta.addStringValue( "CustomerCode", getCustomerCode() );
		if ( this.loc_invalidate!= null)
			kartaklienta.addDateValue( "Invalidated", TDateTimeFactory.createDateTime( this.loc_invalidate).getTime() );
		return kartaklienta;
	}
	
	
	
	/**
	 * Tworzy kopię bieżącej instancji karty klienta.
	 * @param copyId czy kopia ma zawierać identyfikator oryginału
	 */
	public ICustomerCard duplicate(boolean copyId) {
		// The empty-card constructor sets a default expiry date, so loc_date is always overwritten
		// below, even with null. ValidFrom, invalidation date and account id are copied only when
		// set and otherwise keep the constructor's null.
		TCustomerCard duplicate = new TCustomerCard(locCardFmtDs);
		if ( this.format != null )
			duplicate.format = this.format.duplicate(true);
		else
			duplicate.format = null;
		duplicate.kodkarty = new String(this.kodkarty);
		duplicate.Deleted = new Boolean(this.Deleted);
		duplicate.blokada = new Boolean(this.blokada);
		if ( this.loc_date != null )
			duplicate.loc_date= TDateTimeFactory.createDateTime(this.loc_date);
		else
			duplicate.loc_date = null;
		if ( this.loc_validFrom != null )
			duplicate.loc_validFrom= TDateTimeFactory.createDateTime(this.loc_validFrom);
		if ( this.loc_invalidate != null )
			duplicate.loc_invalidate= TDateTimeFactory.createDateTime(this.loc_invalidate);
		if ( this.loc_accountId != null )
			duplicate.loc_accountId= this.loc_accountId.duplicateUdr();
		duplicate.cardType = new Integer (this.cardType);
		// Without copyId the copy keeps the null identifier from the constructor, so it is saved
		// as a new record.
		if (copyId) duplicate.DbId = this.DbId.duplicateUdr();
		duplicate.loc_accountType = loc_accountType;
		duplicate.loc_accountName = loc_accountName;
		if ( this.loc_accountIdMotherId != null )
			duplicate.loc_accountIdMotherId = this.loc_accountIdMotherId.duplicateUdr();
		return duplicate;
	}
	
	/**
	 * Pobiera identyfikator karty klienta.
	 */
	public UdrIdentifier getId () {
		return this.DbId.duplicateUdr();
	}
	
	/**
	 * Nadaje identyfikator karty klienta.
	 */
	public void setId (UdrIdentifier id) {
		this.DbId = id;
	}
	
	/**
	 * Informacja czy rekord jest usunięty.
	 */
	public boolean isDeleted(){
		return this.Deleted;
	}
	
	/**
	 * Pobiera kod karty klienta.
	 */
	public String getCardCode(){
		return new String(this.kodkarty);
	}
	
	/**
	 * Pobiera kod klienta z kodu karty klienta.
	 */
	public String getCustomerCode(){
		// Defaults to the whole card code. It is replaced only when the format exposes a customer
		// code and parsing succeeds.
		String customerCode = new String(this.kodkarty);

		if (format != null) {
			if (format.isCustomerCodeAvailable()) {
				try {
					customerCode = new String(format.getCustomerCode(this.kodkarty));
				} catch (CustomerInvalidParameterException e) {
					// do nothing
				}
			}
		}
		
		return customerCode;
	
	}
	/**
	 * Pobiera kod klienta z kodu karty klienta bez wiodacych zer.
	 */
	public String getCustomerCodeWithoutLeadingZeros(){
		String customerCode = new String(this.kodkarty);

		if (format != null) {
			if (format.isCustomerCodeAvailable()) {
				try {
					customerCode = new String(format.getCustomerCode(this.kodkarty));
				} catch (CustomerInvalidParameterException e) {
					// do nothing
				}
			}
		}
		// Example: "007" gives "7", "+12" gives "12", "-05" gives "-5". A non-numeric or empty
		// code is returned unchanged, because BigInteger rejects it.
		return clearLeadingZeros(customerCode);
	}	
	
	/**
	 * Jesli kod jest liczba, usuwa z niego wiodace zera oraz znak +.
	 */
	private String clearLeadingZeros( String customerCode ) {
		try {
			BigInteger bigIntegerCustomerCode = new BigInteger( customerCode );
			customerCode = bigIntegerCustomerCode.toString();
		} catch ( NumberFormatException e ) {
			// do nothing
		}
		return customerCode;
	}
	
	/**
	 * Pobiera datę ważności karty.
	 * @return null jeżeli karta nie ma ustawionej wartości "ValidUntil"
	 */
	public IDateTime getValidUntil() {
		// A date encoded in the card code takes priority over loc_date. loc_date is used when
		// there is no format, the format has no date, or parsing fails.
		if (format != null) {
			if (format.isValidUntilDateAvailable()) {
				try {
					return format.getValidUntilDate(this.kodkarty);
				} catch (CustomerInvalidParameterException e) {
					// do nothing
				}
			}
		}
		
		return this.loc_date;
	}
	
	/**
	 * Pobiera datę, od kiedy ważna jest karta.
	 * @return null jeżeli karta nie ma ustawionej wartości "ValidFrom"
	 */
	public IDateTime getValidFrom() {
		return this.loc_validFrom;
	}
	
	/**
	 * Nadaje datę, od kiedy ważna jest karta.
	 */
	public void setValidFrom (IDateTime date) {
		this.loc_validFrom = date;
	}


	/**
	 * Pobiera poziom rabatowy dla tej karty klienta.
	 */
	public int getDiscountLevel() {
		if (format != null) {
			if (format.isDiscountLevelAvailable()) {
				try {
					return format.getDiscountLevel(this.kodkarty);
				} catch (CustomerInvalidParameterException e) {
					// do nothing
				}
			}
		}
		
		// -1 means the card code gives no discount level.
		return -1;
	}
	
	/**
	 * Pobiera informację czy karta jest blokowana.
	 */
	public boolean isDisabled(){
		return this.blokada;
	}

	/**
	 * Nadaje kod karty klienta.
	 */
	public void setCardCode(String cardNo){
		this.kodkarty = cardNo;
		try {
			// The format is resolved again on every code change, so code and format stay
			// consistent.
			this.format = this.locCardFmtDs.getCompatibleCustomerCardFormat(cardNo).duplicate(true);
		} catch (ECustomerException e) {
			this.format = null;
		}
	}


	/**
	 * Określa czy karta klienta ma ustawioną wartość poziomu rabatowego
	 */
	public boolean isDiscountLevel() {
		if (format == null) {
			return false;
		}
		
		return format.isDiscountLevelAvailable();
	}
	
	/**
	 * Określa czy karta klienta ma ustawioną wartość daty ważności karty
	 */
	public boolean isValidUntil() {
		// With a format, this reports only whether the format encodes a date, even if loc_date is
		// set. Without a format, a stored date counts.
		if (format == null) {
			return this.loc_date != null;
		}
		
		return format.isValidUntilDateAvailable();
	}

	/**
	 * Czy przypisany do karty format karty klienta jest dostępny.
	 */
	public boolean isCardFormat() {
		return this.format != null;
	}

	/**
	 * Nadaje karcie blokadę
	 */
	public void setDisabled(boolean blokada) {
		this.blokada = blokada;
	}

	/**
	 * Nadaje datę, do kiedy ważna jest karta
	 */
	public void setValidUntil(IDateTime date) {
		this.loc_date = date;
	}
	
	/**	
	 * Pobierz typ karty
	 * */
	public int getCardType(){
		return this.cardType;
	}

	/**
	 * Ustaw rodzaj karty
	 */
	public void setCardType(int value) {
		this.cardType = value;
	}

	/**
	 * Metoda zwraca powiązane ID konta klienta
	 */
	public UdrIdentifier getAccountId() {
		return this.loc_accountId;
	}
	
	/**
	 * Metoda zwraca Id konta rodzica klienta
	 */
	public UdrIdentifier getAccountMotherId() {
		return this.loc_accountIdMotherId;
	}	

	/**
	 * Metoda pozwala ustawić przypisane konto klientowi
	 * @param accountId
	 */
	public void setAccountId(UdrIdentifier accountId) {
		this.loc_accountId = accountId;
	}
	
	/**
	 * Metoda pozwala ustawić konto rodzica klienta
	 * @param accountId
	 */
	public void setAccounMotherId(UdrIdentifier accountId) {
		this.loc_accountIdMotherId = accountId;
	}	

	/**
	 * Metoda pozwala ustawić typ konta
	 * @param type
	 */
	public void setAccountType( int type ){
		this.loc_accountType= type;
	}
	
	public void setAccountName( String string ){
		loc_accountName = string ;
	}
	
	
	/**
	 * Zwraca typ konta
	 */
	public int getAccountType(){
		return this.loc_accountType;
	}		
	public void setInvalidate (IDateTime date) {
		this.loc_invalidate = date;
	}
	
	public  boolean isInvalidated() {
		// The card counts as invalidated from the invalidation moment onward. A future date does
		// not yet invalidate it.
		return this.loc_invalidate != null && this.loc_invalidate.compareTo(TDateTimeFactory.createDateTime()) <= 0;
	}

	public  boolean isInvalidDateFrom() {
		// True while ValidFrom is now or still in the future, so the card is not yet valid at the
		// exact ValidFrom moment.
		return this.loc_validFrom != null && this.loc_validFrom.compareTo(TDateTimeFactory.createDateTime()) >= 0;
	}
	public  IDateTime getInvalidate() {
		return this.loc_invalidate ;
	}

	/**
	 * Czy karta jest tylko do odczytu.
	 */
	public boolean isReadOnly() {
		// ta karta nigdy nie jest tylko do odczytu
		return false;
	}
		
	
}
