/*
 * Declares a mostly read-only view of a consent: id, name, text, version, required and active
 * flags and a time string; status, a plain int, is the only value with a setter.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

public interface IConsent {
	public UdrIdentifier getConsentId();

	public String getConsentName();

	public String getConsentText();

	public boolean isRequired();

	public String getVersion();
	
	public int getStatus();
	
	public void setStatus(int statusValue);
	
	public boolean isActive();
	
	public String getTimeAsString();
	
	public UdrStruct asUdr();
	
	
}
