package pl.com.galnolix.cardpayment.eservice2;

import pl.com.galnolix.cardpayment.paytel2.ETransactionStatus;
import pl.com.galnolix.cardpayment.paytel2.PT2LoProtoException;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Odpowiedź "trStatus": stan terminala i tekst z jego ekranu, a gdy terminal o coś pyta - opis
 * oczekiwanej odpowiedzi (wysyłanej przez trData z numerem seqNo).
 * <p>
 * Pola: [2] status szesnastkowo (np. "06", "0D"), [3] numer kolejny stanu (seqNo), [4] "1", gdy
 * terminal czeka na odpowiedź, [5] tekst z ekranu terminala, [6] dozwolone znaki odpowiedzi
 * ("n"/"N" - cyfry, "a"/"A" - litery, "s"/"S" - dowolne znaki, "" - bez wpisu), [7] dozwolone
 * klawisze: suma 1 (Enter, "\n") i 2 (Cancel, "\e"), [8] największa liczba znaków odpowiedzi.
 */
public class TRespTrStatus {

	private final ETransactionStatus status;
	private final int seqNo;
	private final boolean query;
	private final String text;
	private final String allowedCharacters;
	private final int allowedSpecialCharacters;
	private final int maxChars;

	TRespTrStatus(String parts[]) throws PT2LoProtoException {
		if (parts.length < 9) throw new PT2LoProtoException("Nieprawid\u0142owy pakiet odpowiedzi \"trStatus\" przys\u0142any przez terminal");

		int code;
		try {
			code = Integer.parseInt(parts[2].trim(), 16);
		} catch (NumberFormatException e) {
			code = -1;
		}
		status = ETransactionStatus.createEnum(code);
		seqNo = TTools.parseInt(parts[3], 0);
		query = parts[4].equals("1");
		text = parts[5];
		allowedCharacters = parts[6];
		allowedSpecialCharacters = TTools.parseInt(parts[7], 0);
		maxChars = TTools.parseInt(parts[8], 0);
	}

	public ETransactionStatus getStatus() {
		return status;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public boolean isQuery() {
		return query;
	}

	public String queryText() {
		return text;
	}

	public String queryAllowedCharacters() {
		return allowedCharacters;
	}

	public int queryAllowedSpecialCharacters() {
		return allowedSpecialCharacters;
	}

	public int queryMaxChars() {
		return maxChars;
	}
}
