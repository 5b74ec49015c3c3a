/*
 * Maps the numeric result code reported for a card transaction to a constant and a Polish
 * description. createEnum scans values() for a matching code. An unmatched code is stored on the
 * single Unknown constant, so getValue and getDescription on Unknown report whichever code was
 * stored last.
 */
package pl.com.galnolix.cardpayment.paytel2;

public enum ETransactionResult {

	tr00_Accepted(0x00),
	tr01_Refused(0x01),
	tr02_NoConection(0x02),
	tr03_WrongPin(0x03),
	tr04_CardNotSupported(0x04),
	tr05_NoSufficientFunds(0x05),
	tr06_CardNotValid(0x06),
	tr07_TransactionInterruptedByUser(0x07),
	tr08_TimeoutExceeded(0x08),

    Unknown(0x03E7);

	private final int value;
	/**
	 * Equals value for every constant except Unknown, whose copy createEnum overwrites with the
	 * code it could not match.
	 */
	private int orgValue;

	ETransactionResult(int value) {

		this.value = value;
		this.orgValue = value;
	}

	/**
	 * Linear search over all constants: createEnum(0x05) returns tr05_NoSufficientFunds, while
	 * createEnum(0x2A) returns Unknown carrying 0x2A.
	 */
	public static ETransactionResult createEnum(int value) {

		ETransactionResult t[] = values();
		for (int i = 0; i < t.length; i++) {
			if (value == t[i].value) {
				return t[i];
			}
		}
		ETransactionResult result = Unknown;
		result.orgValue = value;
		return result;
	}

	public String getDescription() {

		String result = "?";
		switch (this) {
			case tr00_Accepted:
				result = "Akceptacja";
				break;
			case tr01_Refused:
				result = "Odrzucono";
				break;
			case tr02_NoConection:
				result = "Brak połączenia";
				break;
			case tr03_WrongPin:
				result = "Nieprawidłowy PIN";
				break;
			case tr04_CardNotSupported:
				result = "Nieobsługiwany typ karty";
				break;
			case tr05_NoSufficientFunds:
				result = "Brak środków";
				break;
			case tr06_CardNotValid:
				result = "Karta nieważna";
				break;
			case tr07_TransactionInterruptedByUser:
				result = "Transakcja przerwana przez użytkownika";
				break;
			case tr08_TimeoutExceeded:
				result = "Upłynął czas oczekiwania";
				break;
			case Unknown:
				// %02x prints lowercase hex of at least two digits, so a stored code of 0x2A gives
				// a description ending in 2a.
				return String.format("Nieznany kasie kod wyniku operacji: %02x", orgValue);
		}
		return result;
	}

	public int getValue() {

		return orgValue;
	}

}
