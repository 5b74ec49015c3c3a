/*
 * Wraps a numeric error code reported by the terminal in a checked exception and turns it into a
 * Polish message on demand. The code is fixed at construction and exposed through getErrorNo,
 * while getMessage maps the known codes (0 to 11 and 64) to fixed texts. Any other code gets a
 * generic "unknown code" text, so the message always includes the raw code.
 */
package pl.com.galnolix.cardpayment.eservice2;

class ESV2EHiProtoException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorNo;
	
	ESV2EHiProtoException(int errorNo) {
		this.errorNo = errorNo;
	}

	public int getErrorNo() {
		return errorNo;
	}

	@Override
	public String getMessage() {
		// Code 0 means success and is the one case returned without the code prefix; every other
		// branch goes through composeErrorMessage.
		switch(errorNo) {
		case 0:
			return "Operacja wykonana poprawnie";
		case 1:
			return composeErrorMessage(errorNo, "błąd ogólny");
		case 2:
			return composeErrorMessage(errorNo, "nieznany kod funkcji");
		case 3:
			return composeErrorMessage(errorNo, "nieprawidłowe argumenty funkcji");
		case 4:
			return composeErrorMessage(errorNo, "naruszenie bezpieczeństwa");
	    case 5:
	    	return composeErrorMessage(errorNo, "spróbuj ponownie...");
	    case 6:
	    	return composeErrorMessage(errorNo, "nieprawidłowy numer kasy");
	    case 7:
	    	return composeErrorMessage(errorNo, "nieprawidłowa kolejność wywołań funkcji, operacja niemożliwa w aktualnym stanie terminala");
	    case 8:
	    	return composeErrorMessage(errorNo, "dane, o które prosi kasa nie są dostępne");
	    case 9:
	    	return composeErrorMessage(errorNo, "brak pamięci na wykonanie tej operacji");
	    case 10:
	    	return composeErrorMessage(errorNo, "nie udało się wybór aplikacji terminala");
	    case 11:
	    	return composeErrorMessage(errorNo, "niski poziom baterii, transakcja odrzucona");
	    case 64:
	    	return composeErrorMessage(errorNo, "trwa inna transakcja, nieprawidłowa kolejność zleceń do terminala");
	    // Codes not listed above, such as 12 or a negative value, fall through here rather than
	    // failing, so adding a new code only needs another case.
	    default:
	    	return composeErrorMessage(errorNo, "taki kod błędu nie jest jeszcze znany programowi kasowemu, musiał się pojawić niedawno");
		}
	}
	
	private String composeErrorMessage(int errorNo, String message) {
		// %02x prints the code as lowercase hex padded to two digits, so code 64 appears as "40"
		// and code 10 as "0a", not in decimal.
		return String.format("Terminal przysłał błąd o kodzie %02x: \"%s\"", errorNo, message);
	}
}
