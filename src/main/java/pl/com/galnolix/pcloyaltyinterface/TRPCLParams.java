package pl.com.galnolix.pcloyaltyinterface;

/**
 * Parametry serwisu PC-Loyalty przekazywane w odpowiedzi na ping: czy numer telefonu i adres email
 * klienta muszą być unikalne.
 */
public class TRPCLParams {

	private boolean uniquePhoneNo = false;
	private boolean uniqueEmail = true;

	public TRPCLParams(boolean uniquePhoneNo, boolean uniqueEmail) {
		this.uniquePhoneNo = uniquePhoneNo;
		this.uniqueEmail = uniqueEmail;
	}

	public boolean isUniquePhoneNo() {
		return uniquePhoneNo;
	}

	public boolean isUniqueEmail() {
		return uniqueEmail;
	}
}
