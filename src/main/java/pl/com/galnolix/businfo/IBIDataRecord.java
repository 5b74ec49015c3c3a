/*
 * Read-only view of a business entity's tax number, names, contact data and registered address;
 * ABIDataRecord supplies it from fields filled by a service reply.
 */
package pl.com.galnolix.businfo;

/**
 * Dane podmiotu gospodarczego odczytane z usługi informacyjnej.
 */
public interface IBIDataRecord {
	String getNip();

	String getNameFirst();

	String getNameLast();

	String getNameFirm();

	String getEmail();

	String getPhoneNo();

	String getAddrWojewodztwo();

	String getAddrPowiat();

	String getAddrGmina();

	String getAddrCity();

	/**
	 * @return miejscowość poczty
	 */
	String getAddrPostal();

	String getAddrPostalCode();

	String getAddrStreet();

	String getAddrBuildingNo();

	String getAddrApartmentNo();
}
