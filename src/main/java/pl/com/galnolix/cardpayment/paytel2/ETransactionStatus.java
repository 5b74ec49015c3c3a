package pl.com.galnolix.cardpayment.paytel2;

/**
 * Terminal status codes. Codes 0x00 to 0x10 are stages of a transaction in progress; 0x80 and 0x81
 * are states that block new transactions.
 */
public enum ETransactionStatus {

        ts00_Idle(0x00),                    // Gotowy na nową transakcję
        ts01_WaitCard(0x01),                // Oczekiwanie na odczyt karty
        ts02_WaitPIN(0x02),                 // Oczekiwanie na PIN
        ts03_WaitEMVApp(0x03),              // Oczekiwanie na wybór aplikacji
        ts04_WaitHost(0x04),                // Trwa komunikacja z centrum
        ts05_WaitSign(0x05),                // Oczekiwanie na podpis
        ts06_WaitTrEnd(0x06),               // Oczekiwanie na zakończenie transakcji
        ts07_WaitNoCard(0x07),              // Oczekiwanie na wyjęcie karty
        ts08_WaitBusy(0x08),                // Terminal zajęty inną operacją
        ts09_InProgress(0x09),              // Transakcja jest przetwarzana
        ts0A_WaitCopy(0x0A),                // Oczekiwanie na wydruk kopii
        ts0B_WaitAuthCode(0x0B),            // Oczekiwanie na wprowadzenie kodu autoryzacji
        ts0C_WaitAction(0x0C),              // Oczekiwanie na użytkownika
        ts0D_BatchCompleted(0x0D),          // Terminal czeka na wykonanie zamknięcia dnia
        ts0E_DCCCurrency(0x0E),             // Oczekiwanie na wybór waluty
        ts0F_CashBackAmount(0x0F),          // Oczekiwanie na wprowadzenie kwoty wypłaty
        ts10_CheckCardCompleted(0x10),      // Zakończono sprawdzanie karty. Oczekiwanie na wyjęcie karty

        ts80_AppInErrorState(0x80),         // Terminal w stanie błędu. Na przykład gdy nienadzorowany, nieprodukcyjny terminal nie jest w stanie wykonać transakcji
        ts81_ReconciliationNeeded(0x81),    // Transakcja jest niemożliwa do wykonania, dopóki nie zostanie wykonana operacja uzgodnienia

        /**
         * Unknown uses 0xFFFF, which is outside the one-byte range of the other codes.
         */
        Unknown(0xFFFF);


	private final int value;
	private int orgValue;

	ETransactionStatus(int value) {

		this.value = value;
		// Unlike ETransactionResult, known constants keep 0 here. Only Unknown receives a real
		// code, through createEnum.
		this.orgValue = 0;
	}

	/**
	 * Lookup compares exact ints. An input of exactly 0xFFFF matches Unknown in the loop, so the
	 * stored code is left as it was.
	 */
	public static ETransactionStatus createEnum(int value) {

		ETransactionStatus t[] = values();
		for (int i = 0; i < t.length; i++) {
			if (value == t[i].value) {
				return t[i];
			}
		}
		// Unknown is one shared constant, so the stored code is the most recent unmatched one and
		// is seen by every holder of Unknown.
		ETransactionStatus result = Unknown;
		result.orgValue = value;
		return result;
	}

	public String getDescription() {

		String result = "?";
		switch (this) {
			case ts00_Idle:
				result = "Gotowy na nową transakcję";
				break;
			case ts01_WaitCard:
				result = "Oczekiwanie na odczyt karty";
				break;
			case ts02_WaitPIN:
				result = "Oczekiwanie na PIN";
				break;
			case ts03_WaitEMVApp:
				result = "Oczekiwanie na wybór aplikacji";
				break;
			case ts04_WaitHost:
				result = "Trwa komunikacja z centrum";
				break;
			case ts05_WaitSign:
				result = "Oczekiwanie na podpis";
				break;
			case ts06_WaitTrEnd:
				result = "Oczekiwanie na zakończenie transakcji";
				break;
			case ts07_WaitNoCard:
				result = "Oczekiwanie na wyjęcie karty";
				break;
			case ts08_WaitBusy:
				result = "Terminal zajęty inna operacją";
				break;
			case ts09_InProgress:
				result = "Transakcja jest przetwarzana";
				break;
			case ts0A_WaitCopy:
				result = "Oczekiwanie na wydruk kopii";
				break;
			case ts0B_WaitAuthCode:
				result = "Oczekiwanie na wprowadzenie kodu autoryzacji";
				break;
			case ts0C_WaitAction:
				result = "Oczekiwanie na użytkownika";
				break;
			case ts0D_BatchCompleted:
				result = "Terminal czeka na wykonanie zamknięcia dnia";
				break;
			case ts0E_DCCCurrency:
				result = "Oczekiwanie na wybór waluty";
				break;
			case ts0F_CashBackAmount:
				result = "Oczekiwanie na wprowadzenie kwoty wypłaty";
				break;
			case ts10_CheckCardCompleted:
				result = "Zakończono sprawdzanie karty. Oczekiwanie na wyjęcie karty";
				break;
			case ts80_AppInErrorState:
				result = "Terminal w stanie błędu. Na przykład gdy nienadzorowany, nieprodukcyjny terminal nie jest w stanie wykonać transakcji";
				break;
			case ts81_ReconciliationNeeded:
				result = "Transakcja jest niemożliwa do wykonania, dopóki nie zostanie wykonana operacja uzgodnienia";
				break;
			case Unknown:
				// The code is printed with at least two hex digits; for example, 0x42 prints as
				// "42".
				return String.format("Nieznany kasie status terminala. Kod tego statusu: %02x", orgValue);
		}
		return result;
	}


}
