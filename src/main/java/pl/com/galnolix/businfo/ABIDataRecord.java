/*
 * Abstract business-entity record. Subclasses fill the protected fields from a service reply and
 * assign xmlRoot and handler, while the getters here only return those fields. Every text field
 * starts as an empty string, so a getter returns "" and not null for anything a subclass leaves
 * unset. toString turns the stored reply back into XML text through the handler.
 */
package pl.com.galnolix.businfo;

import java.io.ByteArrayOutputStream;

import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Rekord danych podmiotu. Klasy pochodne wypełniają pola z odpowiedzi usługi (xmlRoot) i ustawiają
 * handler, którym odpowiedź zapisywana jest w toString.
 */
public abstract class ABIDataRecord implements IBIDataRecord {

	/**
	 * Both stay null until a subclass assigns them, and toString needs both.
	 */
	protected IXMLElement xmlRoot = null;
	protected AXMLHandler handler = null;

	/**
	 * Several fields here, such as regon, www, faxNo, isActive and all the correspondence address
	 * fields, have no getter in this class.
	 */
	protected String nip = "";
	protected String regon = "";
	protected String nameFirst = "";
	protected String nameLast = "";
	protected String nameFirm = "";
	protected String email = "";
	protected String www = "";
	protected String phoneNo = "";
	protected String faxNo = "";
	protected boolean isActive = false;

	// adres siedziby
	protected String addrWojewodztwo = "";
	protected String addrPowiat = "";
	protected String addrGmina = "";
	protected String addrCity = "";
	protected String addrPostal = "";
	protected String addrPostalCode = "";
	protected String addrStreet = "";
	protected String addrBuildingNo = "";
	protected String addrApartmentNo = "";

	// adres do korespondencji
	protected String addrCorrWojewodztwo = "";
	protected String addrCorrPowiat = "";
	protected String addrCorrGmina = "";
	protected String addrCorrCity = "";
	protected String addrCorrPostal = "";
	protected String addrCorrPostalCode = "";
	protected String addrCorrStreet = "";
	protected String addrCorrBuildingNo = "";
	protected String addrCorrApartmentNo = "";

	/**
	 * Odpowiedź usługi zapisana jako XML.
	 */
	@Override
	public String toString() {
		// Any failure, including a null handler or root, produces the fixed error text, so callers
		// get a string instead of an exception.
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Writing and decoding both use UTF-8, so Polish characters survive the round trip
			// through the byte buffer.
			handler.writeXMLDocument(xmlRoot, buffer, "UTF-8");
			return buffer.toString("UTF-8");
		} catch (Exception e) {
			return "błąd parsowania struktury XML";
		}
	}

	@Override
	public String getNip() {
		return nip;
	}

	@Override
	public String getNameFirst() {
		return nameFirst;
	}

	@Override
	public String getNameLast() {
		return nameLast;
	}

	@Override
	public String getNameFirm() {
		return nameFirm;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPhoneNo() {
		return phoneNo;
	}

	@Override
	public String getAddrWojewodztwo() {
		return addrWojewodztwo;
	}

	@Override
	public String getAddrPowiat() {
		return addrPowiat;
	}

	@Override
	public String getAddrGmina() {
		return addrGmina;
	}

	@Override
	public String getAddrCity() {
		return addrCity;
	}

	@Override
	public String getAddrPostal() {
		// This is the post-office town, held apart from addrCity because the two can differ.
		return addrPostal;
	}

	@Override
	public String getAddrPostalCode() {
		return addrPostalCode;
	}

	@Override
	public String getAddrStreet() {
		return addrStreet;
	}

	@Override
	public String getAddrBuildingNo() {
		return addrBuildingNo;
	}

	@Override
	public String getAddrApartmentNo() {
		return addrApartmentNo;
	}
}
