/*
 * Holds a shop's number, name, address, bank details, tax number and phone in a mutable object
 * that serves both as IShopInfo and as invoice shop data. The no-argument constructor starts with
 * zero and empty strings; the copy constructor reads every stored value from another IShopInfo,
 * and duplicate uses it to copy itself. getUlicaDomLokal builds the street line from street, house
 * and apartment. Role, post office, district, commune, voivodeship, short name, fax and email are
 * not stored: their getters return 0 or an empty string and their setters keep nothing.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.fiscalprinter.IInvoiceData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrStruct;

public class TShopInfo implements IShopInfo, IInvoiceData.IVatInvoiceShopInfo
{
	private int shopNumber;
	private String name;
	private String city;
	private String zipcode;
	private String street;
	private String bankname;
	private String bankaccount;
	private String nip;
	private String phonenumber;
	private String house;
	private String apartment;

	/**
	 * Starts every string as empty rather than null, which getUlicaDomLokal relies on because it
	 * calls trim and isEmpty without null checks.
	 */
	public TShopInfo()
	{
		this.shopNumber = 0;
		this.name = "";
		this.city = "";
		this.zipcode = "";
		this.street = "";
		this.bankname = "";
		this.bankaccount = "";
		this.nip = "";
		this.phonenumber = "";
		this.house = "";
		this.apartment = "";
	}

	/**
	 * Copies only the eleven values this class stores; values the source may hold for email, fax
	 * and the other unstored members are not carried over.
	 */
	public TShopInfo(IShopInfo shopInfo)
	{
		this.shopNumber = shopInfo.getShopNumber();
		this.name = shopInfo.getName();
		this.city = shopInfo.getCity();
		this.zipcode = shopInfo.getZIPCode();
		this.street = shopInfo.getStreet();
		this.bankname = shopInfo.getBankName();
		this.bankaccount = shopInfo.getBankAccount();
		this.nip = shopInfo.getNip();
		this.phonenumber = shopInfo.getPhoneNumber();
		this.house = shopInfo.getHouse();
		this.apartment = shopInfo.getApartment();
	}

	public IShopInfo duplicate()
	{
		return new TShopInfo(this);
	}

	@Override
	public void setName(String value)
	{
		this.name = value;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setCity(String value)
	{
		this.city = value;
	}

	@Override
	public String getCity()
	{
		return this.city;

	}

	/**
	 * Gives the same value as getCity, because no separate post-office town is stored.
	 */
	@Override
	public String getMiastoPoczta()
	{
		return this.city;
	}

	@Override
	public void setZIPCode(String value)
	{
		this.zipcode = value;
	}

	@Override
	public String getZIPCode()
	{
		return this.zipcode;
	}

	@Override
	public void setStreet(String value)
	{
		this.street = value;
	}

	@Override
	public String getStreet()
	{
		return this.street;
	}

	@Override
	public void setHouse(String value)
	{
		this.house = value;
	}

	@Override
	public String getHouse()
	{
		return this.house;
	}

	@Override
	public void setApartment(String value)
	{
		this.apartment = value;
	}

	@Override
	public String getApartment()
	{
		return this.apartment;
	}

	@Override
	public String getUlicaDomLokal()
	{
		// Needs street, house and apartment to be non-null; with house "5" and apartment "3" the
		// local part is "5/3", with an empty apartment it is just "5", and the result is then
		// joined to the trimmed street by TTools.strJoinWords.
		String local = this.apartment.isEmpty() ? this.house.trim() : this.house.trim() + "/" + this.apartment.trim();
		return TTools.strJoinWords(this.street.trim(), local);
	}

	@Override
	public void setBankName(String value)
	{
		this.bankname = value;
	}

	@Override
	public String getBankName()
	{
		return this.bankname;
	}

	@Override
	public void setBankAccount(String value)
	{
		this.bankaccount = value;
	}

	@Override
	public String getBankAccount()
	{
		return this.bankaccount;
	}

	@Override
	public void setNip(String value)
	{
		this.nip = value;
	}

	@Override
	public String getNip()
	{
		return this.nip;
	}

	@Override
	public void setPhoneNumber(String value)
	{
		this.phonenumber = value;
	}

	@Override
	public String getPhoneNumber()
	{
		return this.phonenumber;
	}

	@Override
	public int getShopNumber()
	{
		return shopNumber;
	}

	@Override
	public void setShopNumber(int value)
	{
		shopNumber = value;
	}

	/**
	 * This member and the ones after it, up to getEmail, keep no state: the getters return 0 or
	 * "", and the setters drop their argument.
	 */
	@Override
	public int getRola()
	{
		return 0;
	}

	@Override
	public void setRola(Integer rola)
	{

	}

	@Override
	public void setPoczta(String value)
	{

	}

	@Override
	public String getPoczta()
	{
		return "";
	}

	@Override
	public void setPowiat(String value)
	{

	}

	@Override
	public String getPowiat()
	{
		return "";
	}

	@Override
	public String getGmina()
	{
		return "";
	}

	@Override
	public void setGmina(String value)
	{

	}

	@Override
	public String getWojewodztwo()
	{
		return "";
	}

	@Override
	public void setWojewodztwo(String value)
	{

	}

	@Override
	public String getShortName()
	{
		return "";
	}

	@Override
	public void setShortName(String value)
	{

	}

	@Override
	public String getFax()
	{
		return "";
	}

	@Override
	public void setFax(String value)
	{

	}

	@Override
	public String getEmail()
	{
		return "";
	}

	@Override
	public void setEmail(String value)
	{

	}

	@Override
	public UdrStruct asUdr()
	{
		return null;
	}

}
