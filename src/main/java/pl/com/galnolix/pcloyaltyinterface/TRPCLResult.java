package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Wynik zapytania do serwisu PC-Loyalty: element result z kodem (code) i komunikatem (message).
 */
public class TRPCLResult {

	private EWSError resultCode = null;
	private String resultMessage = null;

	public TRPCLResult(EWSError resultCode, String resultMessage) {
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	public EWSError getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Kod spoza EWSError daje BLADPAKIETU_KODBLEDU. Pusty komunikat zastępuje tekst kodu.
	 */
	static TRPCLResult createFromXML(IXMLElement result) throws NoSuchFieldException {
		String code = result.getSubelement("code").getValue();
		EWSError error = new EPCLoyaltyWSError(code.trim()).getError();
		if (error == null) {
			error = EWSError.BLADPAKIETU_KODBLEDU;
		}
		String message = result.getSubelementValueNoThrow("message");
		if (message.length() == 0) {
			message = error.toString();
		}
		return new TRPCLResult(error, message);
	}
}
