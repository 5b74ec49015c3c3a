/*
 * Represents a numbered error whose hex code is encoded in the name of an enum constant,
 * optionally paired with the packet text it relates to. getErrorHexCode cuts the code out of that
 * name, and getErrroDecCode turns it into a number. getErrorDescription maps each constant to a
 * fixed Polish message. The Exception message itself is empty, so callers read these getters
 * rather than getMessage.
 */
package pl.com.galnolix.tango.engine;

public class ETangoDataProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Must not be null, because getErrorHexCode and getErrorDescription use it directly.
     */
    private ETangoDataProcessException.EXCEPTION_TYPE type;
    private String packet;

    public ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE type) {
	// Empty message on purpose; the readable text comes from getErrorDescription instead.
	super("");
	this.type = type;
	// An empty string rather than null, so getPacket returns a non-null value for this
	// constructor.
	this.packet = new String();
    }

    public ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE type, String packet) {
	super("");
	this.type = type;
	this.packet = packet;
    }

    /**
     * Returns the text after the first underscore of the constant name, for example EXCEPTION_0A
     * gives "0A", so every constant must keep the EXCEPTION_ prefix followed by hex digits.
     */
    public String getErrorHexCode() {
	int index = type.toString().indexOf("_");
	return type.toString().substring(index + 1);
    }

    public int getErrroDecCode() {
	// Parses the suffix in base 16, so "0A" gives 10 and "1F" gives 31; a suffix that is not hex
	// would throw NumberFormatException.
	return Integer.parseInt(getErrorHexCode(), 16);
    }

    public String getErrorDescription() {
	// Every constant declared in EXCEPTION_TYPE has a case here, each returning a fixed Polish
	// description.
	switch (type) {
	case EXCEPTION_01:
	    return "Typ zadania niezgodny z typem pakietu startowego";
	case EXCEPTION_02:
	    return "B\u0142\u0119dny typ transmisji";
	case EXCEPTION_03:
	    return "B\u0142\u0119dne numery pocz\u0105tkowy lub ko\u0144cowy";
	case EXCEPTION_04:
	    return "Napotkano znak nie reprezentuj\u0105cy cyfry";
	case EXCEPTION_05:
	    return "Napotkano niedozwolony znak";
	case EXCEPTION_06:
	    return "Urz\u0105dzenie w trybie fiskalnym";
	case EXCEPTION_07:
	    return "Liczba poza zakresem";
	case EXCEPTION_08:
	    return "Pozycja do usuni\u0119cia nie istnieje";
	case EXCEPTION_09:
	    return "B\u0142\u0119dna stawka PTU";
	case EXCEPTION_0A:
	    return "B\u0142\u0119dny znak reprezentuj\u0105cy precyzj\u0119 lub flag\u0119";
	case EXCEPTION_0B:
	    return "B\u0142\u0119dny indeks tablicy HALO";
	case EXCEPTION_0C:
	    return "Data lub czas formalnie niepoprawne";
	case EXCEPTION_0D:
	    return "B\u0142\u0119dny typ zadania lub transmisji w aktualnym trybie";
	case EXCEPTION_0E:
	    return "B\u0142\u0105d wewn\u0119trzny";
	case EXCEPTION_0F:
	    return "Niezerowe totalizery sprzeda\u017cy";
	case EXCEPTION_10:
	    return "Przekroczony limit 20 zmian stawek PTU";
	case EXCEPTION_11:
	    return "Operacja niedost\u0119pna w aktualnym trybie pracy";
	case EXCEPTION_13:
	    return "B\u0142\u0119dny typ zadania ";
	case EXCEPTION_14:
	    return "Nie zaprogramowany numer unikatowy";
	case EXCEPTION_15:
	    return "Zbyt du\u017ca liczba - maksymalna dopuszczalna kwota to 21474836,39";
	case EXCEPTION_16:
	    return "B\u0142\u0105d zapisu do pami\u0119ci fiskalnej";
	case EXCEPTION_17:
	    return "Brak papieru";
	case EXCEPTION_18:
	    return "Baza PLU pe\u0142na";
	case EXCEPTION_19:
	    return "Wzajemnie wykluczaj\u0105 si\u0119 ustawienia flag opakowania, precyzji i po\u0142\u0105czenia tandemu";
	case EXCEPTION_1A:
	    return "B\u0142\u0105d wagi";
	case EXCEPTION_1B:
	    return "B\u0142\u0105d terminala p\u0142atniczego";
	case EXCEPTION_1C:
	    return "B\u0142\u0105d modemu";
	case EXCEPTION_1D:
	    return "Za du\u017co jednostek";
	case EXCEPTION_1E:
	    return "B\u0142\u0119dny indeks jednostki";
	case EXCEPTION_1F:
	    return "Transakcja odrzucona";
	case EXCEPTION_20:
	    return "Towar w polu tandem nie istnieje";
	case EXCEPTION_21:
	    return "B\u0142\u0105d struktury bazy PLU";
	case EXCEPTION_22:
	    return "B\u0142\u0105d sprz\u0119towy pami\u0119ci";
	case EXCEPTION_23:
	    return "Zbyt wiele po\u0142\u0105cze\u0144 / tandem\u00f3w";
	case EXCEPTION_25:
	    return "Nie zaprogramowany zegar lub b\u0142\u0119dne ustawienie czasu i daty modu\u0142u fiskalnego";
	case EXCEPTION_26:
	    return "B\u0142\u0105d pami\u0119ci RAM modu\u0142u fiskalnego";
	case EXCEPTION_27:
	    return "Zbyt wiele opakowa\u0144";
	case EXCEPTION_28:
	    return "Identyczne stawki ju\u017c zaprogramowane";
	case EXCEPTION_29:
	    return "Rola u\u017cytkownika nie zdefiniowana";
	case EXCEPTION_2A:
	    return "Numer wydruku jest mniejszy od najmniejszego b\u0105d\u017a wi\u0119kszy od najwi\u0119kszego numeru wydruku w buforze online";
	case EXCEPTION_2B:
	    return "Bufor online pusty";
	case EXCEPTION_2C:
	    return "Bufor online pe\u0142ny";
	case EXCEPTION_2D:
	    return "Wymagane logowanie";
	case EXCEPTION_2E:
	    return "B\u0142\u0119dna pr\u00f3ba logowania";
	case EXCEPTION_2F:
	    return "Bufor listy towarowej pe\u0142ny";
	case EXCEPTION_30:
	    return "Bufor kod\u00f3w dowi\u0105zanych pe\u0142ny";
	case EXCEPTION_31:
	    return "Nie znaleziono listy towarowej";
	}
	// Reached only by a constant without a case, which none of the current constants is.
	return new String();
    }

    public String getPacket() {
	return packet;
    }

    /**
     * Codes 12 and 24 have no constant, so no instance can report them; the constants are declared
     * in rising numeric order of their hex suffix.
     */
    public enum EXCEPTION_TYPE {
	EXCEPTION_01,
	EXCEPTION_02,
	EXCEPTION_03,
	EXCEPTION_04,
	EXCEPTION_05,
	EXCEPTION_06,
	EXCEPTION_07,
	EXCEPTION_08,
	EXCEPTION_09,
	EXCEPTION_0A,
	EXCEPTION_0B,
	EXCEPTION_0C,
	EXCEPTION_0D,
	EXCEPTION_0E,
	EXCEPTION_0F,
	EXCEPTION_10,
	EXCEPTION_11,
	EXCEPTION_13,
	EXCEPTION_14,
	EXCEPTION_15,
	EXCEPTION_16,
	EXCEPTION_17,
	EXCEPTION_18,
	EXCEPTION_19,
	EXCEPTION_1A,
	EXCEPTION_1B,
	EXCEPTION_1C,
	EXCEPTION_1D,
	EXCEPTION_1E,
	EXCEPTION_1F,
	EXCEPTION_20,
	EXCEPTION_21,
	EXCEPTION_22,
	EXCEPTION_23,
	EXCEPTION_25,
	EXCEPTION_26,
	EXCEPTION_27,
	EXCEPTION_28,
	EXCEPTION_29,
	EXCEPTION_2A,
	EXCEPTION_2B,
	EXCEPTION_2C,
	EXCEPTION_2D,
	EXCEPTION_2E,
	EXCEPTION_2F,
	EXCEPTION_30,
	EXCEPTION_31
    }

}
