/*
 * Holds the server version, license text and two uniqueness flags from a ping reply. createFromXML
 * reads them from the body and packs the flags into a TRPCLParams.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLPingEntry {

	private String serverInfo = null;
	private String licenseInfo = null;
	private TRPCLParams params;

	public TRPCLPingEntry(String serverInfo, String licenseInfo, TRPCLParams params) {
		
		this.serverInfo = serverInfo;
		this.licenseInfo = licenseInfo;
		this.params = params;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public String getLicenseInfo() {
		return licenseInfo;
	}
	
	public TRPCLParams getParams() {
		return params;
	}

	static TRPCLPingEntry createFromXML(IXMLElement body) {

		String serverInfo = body.getSubelementValueNoThrow("serverVersion");
		String licenseInfo = body.getSubelementValueNoThrow("licenseInfo");
		
		// Defaults used when parameters or a flag is absent: phone numbers not unique, emails
		// unique.
		boolean UniquePhoneNo = false;
		boolean UniqueEmail = true;
		
		if (body.hasSubelement("parameters")) {
			
			try {
				IXMLElement parameters = body.getSubelement("parameters");

				if (parameters.hasSubelement("UniquePhoneNo")) {
					// A flag is true only for the exact text "1", so "0", "true" or " 1" all give
					// false.
					UniquePhoneNo = parameters.getSubelementValueNoThrow("UniquePhoneNo").equals("1") ? true : false;
				}

				if (parameters.hasSubelement("UniqueEmail")) {
					UniqueEmail = parameters.getSubelementValueNoThrow("UniqueEmail").equals("1") ? true : false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		TRPCLParams params = new TRPCLParams(UniquePhoneNo, UniqueEmail);
		return new TRPCLPingEntry(serverInfo, licenseInfo, params);
	}
}
