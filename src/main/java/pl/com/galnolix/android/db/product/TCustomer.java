/*
 * Holds one customer or trading-partner row in memory and moves it between four forms: a UDR
 * record read field by field, a business-information lookup record, SQL text with named parameters
 * for the Customer table, and a UDR struct for export. It also serves directly as invoice customer
 * and taxpayer data for the fiscal printer interfaces. The constructor chooses the defaults;
 * setters then change the fields. toSQLInsert or toSQLUpdate gives the statement text, and
 * toSQLInsertParams gives the values for it. toUdrScserver needs both timestamps set, and only the
 * UdrStruct constructor can set them.
 */
package pl.com.galnolix.android.db.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.fiscalprinter.IInvoiceData;
import pl.com.galnolix.sqldb.ISqlDbStatementBaseParam;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Mutable record whose two timestamps are final and fixed at construction. clone relies on
 * Object.clone, so the copy is shallow and shares the same IDateTime objects with the original.
 */
public class TCustomer
  implements
    Cloneable,
    IDbRecord,
    IInvoiceData.IVatInvoiceCustomer,
    IInvoiceData.IVatInvoiceTaxPayer,
    IScserverExportable
{
  //dane identyfikujące
  private int id;
  private String externalId;
  private boolean isActive;

  //dane adresowe
  private String name;
  private String nameAbbrev;
  private String town;
  private String postalCode;
  private String street;
  private String nip;
  private String phone;
  private String email;

  /**
   * Address parts added beside the older town, postal code and street fields. A jCountryId of 0
   * means no country: the insert parameters send NULL for any value up to 0, and the export sends
   * null for exactly 0.
   */
  private String jBuildingNo;
  private String jApartmentNo;
  private String jWojewodztwo;
  private String jPowiat;
  private String jGmina;
  private int jCountryId;
  private String jPostalName;

  //dane typu kontrahenta
  private boolean isTpRetailCustomer;
  private boolean isTpCustomer;
  private boolean isTpManufacturer;
  private boolean isTpSupplier;
  private boolean isTpShop;
  private boolean isTpCentralStore;

  //dane aktualizacyjne
  private final IDateTime dtLastUpdate;

  //dane utworzenia
  private final IDateTime dtCreation;
  
  /**
   * Defaults describe a new, active, plain customer with empty strings everywhere, so string
   * methods such as trim and isEmpty can be called without null checks.
   */
  public TCustomer()
  {
    id = -1;
    externalId = "";
    isActive = true;
    name = "";
    nameAbbrev = "";
    town = "";
    postalCode = "";
    street = "";
    nip = "";
    phone = "";
    email = "";
    jBuildingNo = "";
    jApartmentNo = "";
    jWojewodztwo = "";
    jPowiat = "";
    jGmina = "";
    jCountryId = 0;
    jPostalName = "";
    isTpRetailCustomer = false;
    isTpCustomer = true;
    isTpManufacturer = false;
    isTpSupplier = false;
    isTpShop = false;
    isTpCentralStore = false;
    dtLastUpdate = null;
    dtCreation = null;
  }

  /**
   * Reads each column only when the record has it; an absent column falls back to a default.
   * Absent string columns become "", and so do present columns holding null. Missing flag columns
   * become false and a missing IsActive becomes true.
   */
  public TCustomer(UdrStruct record) throws UdrException
  {
    if (record.hasField("CustomerId")) {
      this.id = record.getFieldIntegerValue("CustomerId");
    }
    else {
      this.id = -1;
    }
    if (record.hasField("ExternalId")) {
      this.externalId = record.getFieldStringValue("ExternalId");
    }
    else {
      this.externalId = "";
    }
    if (record.hasField("IsActive")) {
      this.isActive = record.getFieldBooleanValue("IsActive");
    }
    else {
      this.isActive = true;
    }
    if (record.hasField("Name")) {
      this.name = record.getFieldStringValue("Name");
      // Null is replaced so that getStreetBuildingApartment and SQL parameter building always
      // receive a string; the same pattern repeats for every string column below.
      if (this.name == null) {
        this.name = "";
      }
    }
    else {
      this.name = "";
    }
    if (record.hasField("AbbrevName")) {
      this.nameAbbrev = record.getFieldStringValue("AbbrevName");
      if (this.nameAbbrev == null) {
        this.nameAbbrev = "";
      }
    }
    else {
      this.nameAbbrev = "";
    }
    if (record.hasField("Town")) {
      this.town = record.getFieldStringValue("Town");
      if (this.town == null) {
        this.town = "";
      }
    }
    else {
      this.town = "";
    }
    if (record.hasField("PostalCode")) {
      this.postalCode = record.getFieldStringValue("PostalCode");
      if (this.postalCode == null) {
        this.postalCode = "";
      }
    }
    else {
      this.postalCode = "";
    }
    if (record.hasField("Street")) {
      this.street = record.getFieldStringValue("Street");
      if (this.street == null) {
        this.street = "";
      }
    }
    else {
      this.street = "";
    }
    if (record.hasField("Nip")) {
      this.nip = record.getFieldStringValue("Nip");
      if (this.nip == null) {
        this.nip = "";
      }
    }
    else {
      this.nip = "";
    }
    if (record.hasField("Phone")) {
      this.phone = record.getFieldStringValue("Phone");
      if (this.phone == null) {
        this.phone = "";
      }
    }
    else {
      this.phone = "";
    }
    if (record.hasField("Email")) {
      this.email = record.getFieldStringValue("Email");
      if (this.email == null) {
        this.email = "";
      }
    }
    else {
      this.email = "";
    }
    if (record.hasField("IsRetailCustomer")) {
      this.isTpRetailCustomer = record.getFieldBooleanValue("IsRetailCustomer");
    }
    else {
      this.isTpRetailCustomer = false;
    }
    // An absent IsCustomer column gives false here, while the no-argument and business-info
    // constructors set true. A record without this column therefore loads as no partner type at
    // all.
    if (record.hasField("IsCustomer")) {
      this.isTpCustomer = record.getFieldBooleanValue("IsCustomer");
    }
    else {
      this.isTpCustomer = false;
    }
    if (record.hasField("IsManufacturer")) {
      this.isTpManufacturer = record.getFieldBooleanValue("IsManufacturer");
    }
    else {
      this.isTpManufacturer = false;
    }
    if (record.hasField("IsSupplier")) {
      this.isTpSupplier = record.getFieldBooleanValue("IsSupplier");
    }
    else {
      this.isTpSupplier = false;
    }
    if (record.hasField("IsShop")) {
      this.isTpShop = record.getFieldBooleanValue("IsShop");
    }
    else {
      this.isTpShop = false;
    }
    if (record.hasField("IsCentralStore")) {
      this.isTpCentralStore = record.getFieldBooleanValue("IsCentralStore");
    }
    else {
      this.isTpCentralStore = false;
    }
    // Dates are wrapped through TDateTimeFactory. When a column is absent the final field stays
    // null, and a later toSQLInsert or toSQLUpdate does not need it, but toUdrScserver does.
    if (record.hasField("Creation")) {
      dtCreation = TDateTimeFactory.createDateTime(record.getFieldDateValue("Creation"));
    }
    else {
      dtCreation = null;
    }
    if (record.hasField("LastUpdate")) {
      dtLastUpdate = TDateTimeFactory.createDateTime(record.getFieldDateValue("LastUpdate"));
    }
    else {
      dtLastUpdate = null;
    }
        if (record.hasField("House"))
        {
            jBuildingNo = record.getFieldStringValue("House");
            if (jBuildingNo == null) jBuildingNo = "";
        }
        else
        {
            jBuildingNo = "";
        }
        if (record.hasField("ApartmentNo"))
        {
            jApartmentNo = record.getFieldStringValue("ApartmentNo");
            if (jApartmentNo == null) jApartmentNo = "";
        }
        else
        {
            jApartmentNo = "";
        }
        if (record.hasField("Wojewodztwo"))
        {
            jWojewodztwo = record.getFieldStringValue("Wojewodztwo");
      if (jWojewodztwo == null) jWojewodztwo = "";
        }
        else
        {
            jWojewodztwo = "";
        }
        if (record.hasField("Powiat"))
        {
            jPowiat = record.getFieldStringValue("Powiat");
      if (jPowiat == null) jPowiat = "";
        }
        else
        {
            jPowiat = "";
        }
        if (record.hasField("Gmina"))
        {
            jGmina = record.getFieldStringValue("Gmina");
      if (jGmina == null) jGmina = "";
        }
        else
        {
            jGmina = "";
        }
        if (record.hasField("PostalName"))
        {
            jPostalName = record.getFieldStringValue("PostalName");
      if (jPostalName == null) jPostalName = "";
        }
        else
        {
            jPostalName = "";
        }
        if (record.hasField("CountryId")) {
            // Read into an Integer so that a null column value can map to 0 (no country) instead
            // of failing on unboxing.
            Integer iCountryId = record.getFieldIntegerValue("CountryId");
            jCountryId = (iCountryId != null)?iCountryId:0;
        }
        else {
            jCountryId = 0;
        }
    }

  /**
   * Builds a new unsaved customer from a business-information lookup: id -1, active, flagged only
   * as a customer. Strings are stored exactly as the record returns them, with no null
   * replacement. jCountryId is never assigned, so it keeps the Java default of 0.
   */
  public TCustomer(IBIDataRecord mBIRec)
  {
    id = -1;
    externalId = "";
    isActive = true;
    name = mBIRec.getNameFirm();
    nameAbbrev = "";
    town = mBIRec.getAddrCity();
    postalCode = mBIRec.getAddrPostalCode();
    jPostalName = mBIRec.getAddrPostal();
    street = mBIRec.getAddrStreet();
    jBuildingNo = mBIRec.getAddrBuildingNo();
    jApartmentNo = mBIRec.getAddrApartmentNo();
    jWojewodztwo = mBIRec.getAddrWojewodztwo();
    jPowiat = mBIRec.getAddrPowiat();
    jGmina = mBIRec.getAddrGmina();
    nip = mBIRec.getNip();
    phone = mBIRec.getPhoneNo();
    email = mBIRec.getEmail();
    isTpRetailCustomer = false;
    isTpCustomer = true;
    isTpManufacturer = false;
    isTpSupplier = false;
    isTpShop = false;
    isTpCentralStore = false;
    dtLastUpdate = null;
    dtCreation = null;
  }

  @Override
  public int getId()
  {
    return id;
  }

  public String getExternalId()
  {
    return externalId;
  }

  public IDateTime getLastUpdate()
  {
    return dtLastUpdate;
  }

  public boolean isActive()
  {
    return isActive;
  }

  /**
   *
   * @return true if the customer is a retail customer
   */
  public boolean isTpRetailCustomer()
  {
    return isTpRetailCustomer;
  }

  public boolean isTpCustomer()
  {
    return isTpCustomer;
  }

  public boolean isTpManufacturer()
  {
    return isTpManufacturer;
  }

  public boolean isTpSupplier()
  {
    return isTpSupplier;
  }

  /**
   *
   * @return true if the customer is the shop/warehouse definition
   */
  public boolean isTpShop()
  {
    return isTpShop;
  }

  /**
   *
   * @return true if the customer is a central store definition
   */
  public boolean isTpCentralStore()
  {
    return isTpCentralStore;
  }

  /**
   *
   * @param value whether or not the customer is a retail customer
   */
  public void setIsTpRetailCustomer(boolean value)
  {
    this.isTpRetailCustomer = value;
  }

  public void setIsTpCustomer(boolean value)
  {
    this.isTpCustomer = value;
  }

  public void setIsTpManufacturer(boolean value)
  {
    this.isTpManufacturer = value;
  }

  public void setIsTpSupplier(boolean value)
  {
    this.isTpSupplier = value;
  }

  /**
   *
   * @param value whether or not the customer is a warehouse
   */
  public void setIsTpShop(boolean value)
  {
    this.isTpShop = value;
  }

  /**
   *
   * @param value whether or not the customer is a central store definition
   */
  public void setIsTpCentralStore(boolean value)
  {
    this.isTpCentralStore = value;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getNameAbbrev()
  {
    return nameAbbrev;
  }

  public String getTown()
  {
    return town;
  }

  public String getPostalCode()
  {
    return postalCode;
  }

  /**
   * Builds one address line. The apartment is checked for emptiness before trimming. With street
   * "Long ", building "12" and apartment "3", the building part is "12/3", joined by
   * TTools.strJoinWords with "Long". With apartment " ", the building part is "12/", because " "
   * is not empty.
   */
  @Override
  public String getStreetBuildingApartment()
  {
    String building = jApartmentNo.isEmpty()?
        jBuildingNo.trim():
        jBuildingNo.trim()+"/"+jApartmentNo.trim();
    return TTools.strJoinWords(street.trim(), building);
  }

  public String getStreet()
  {
    return street;
  }

  public String getBuildingNo()
  {
    return jBuildingNo;
  }

  public String getApartmentNo()
  {
    return jApartmentNo;
  }

  public String getPostalName()
  {
    return jPostalName;
  }

  public String getWojewodztwo()
  {
    return jWojewodztwo;
  }

  public String getPowiat()
  {
    return jPowiat;
  }

  public String getGmina()
  {
    return jGmina;
  }

  @Override
  public String getNip()
  {
    return nip;
  }

  public String getPhone()
  {
    return phone;
  }

  public String getEmail()
  {
    return email;
  }

  @Override
  public void setId(int id)
  {
    this.id = id;
  }

  public void setExternalId(String externalId)
  {
    this.externalId = externalId;
  }

  public void setIsActive(boolean isActive)
  {
    this.isActive = isActive;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setNameAbbrev(String nameAbbrev)
  {
    this.nameAbbrev = nameAbbrev;
  }

  public void setTown(String town)
  {
    this.town = town;
  }

  public void setPostalCode(String postalCode)
  {
    this.postalCode = postalCode;
  }

  public void setPostalName (String jPostalName)
  {
    this.jPostalName = jPostalName;
  }

  public void setStreet(String street)
  {
    this.street = street;
  }

  public void setBuildingNo (String jBuildingNo)
  {
    this.jBuildingNo = jBuildingNo;
  }

  public void setApartmentNo (String jApartmentNo)
  {
    this.jApartmentNo = jApartmentNo;
  }

  public void setWojewodztwo (String jWojewodztwo)
  {
    this.jWojewodztwo = jWojewodztwo;
  }

  public void setPowiat (String jPowiat)
  {
    this.jPowiat = jPowiat;
  }

  public void setGmina (String jGmina)
  {
    this.jGmina = jGmina;
  }

  public void setNip(String nip)
  {
    this.nip = nip;
  }

  public void setPhone(String phone)
  {
    this.phone = phone;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  /**
   * Returns a new map on each call, listing the column names and UDR types a Customer record may
   * carry; the UdrStruct constructor looks up these same names. USCode is listed, but no
   * constructor reads it.
   */
  public static HashMap<String, UdrStruct.FieldType> getFields()
  {
    HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
    fields.put("CustomerId", UdrStruct.FieldType.INTEGER);
    fields.put("Name", UdrStruct.FieldType.STRING);
    fields.put("AbbrevName", UdrStruct.FieldType.STRING);
    fields.put("Town", UdrStruct.FieldType.STRING);
    fields.put("PostalCode", UdrStruct.FieldType.STRING);
    fields.put("PostalName", UdrStruct.FieldType.STRING);
    fields.put("Street", UdrStruct.FieldType.STRING);
    fields.put("Nip", UdrStruct.FieldType.STRING);
    fields.put("Phone", UdrStruct.FieldType.STRING);
    fields.put("Email", UdrStruct.FieldType.STRING);
    fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
    fields.put("ExternalId", UdrStruct.FieldType.STRING);
    fields.put("IsRetailCustomer", UdrStruct.FieldType.BOOLEAN);
    fields.put("IsCustomer", UdrStruct.FieldType.BOOLEAN);
    fields.put("IsManufacturer", UdrStruct.FieldType.BOOLEAN);
    fields.put("IsSupplier", UdrStruct.FieldType.BOOLEAN);
    fields.put("IsShop", UdrStruct.FieldType.BOOLEAN);
    fields.put("IsCentralStore", UdrStruct.FieldType.BOOLEAN);
    fields.put("Creation", UdrStruct.FieldType.DATE);
    fields.put("LastUpdate", UdrStruct.FieldType.DATE);
    fields.put("House", UdrStruct.FieldType.STRING);
    fields.put("ApartmentNo", UdrStruct.FieldType.STRING);
    fields.put("Wojewodztwo", UdrStruct.FieldType.STRING);
    fields.put("Powiat", UdrStruct.FieldType.STRING);
    fields.put("Gmina", UdrStruct.FieldType.STRING);
    fields.put("USCode", UdrStruct.FieldType.STRING);
    fields.put("CountryId", UdrStruct.FieldType.INTEGER);
    return fields;
  }

    /**
     *
     * @param includeCustomerId whether the CustomerId column is part of the insert
     * @return String with insert text
     */
  @Override
  public String toSQLInsert(boolean includeCustomerId)
  {
    // With includeCustomerId false, both the CustomerId column and its placeholder are left out,
    // so the insert does not set the id. Creation and LastUpdate come from the server's GETDATE(),
    // not from the object's dates. The column list and the placeholder list must stay in the same
    // order.
    return "INSERT INTO Customer (" +
      (includeCustomerId?"CustomerId, ":"") +
      "IsActive, Name, AbbrevName, Town, " +
      "PostalCode, PostalName, Street, Nip, Phone, Email, " +
      "IsRetailCustomer, IsCustomer, IsManufacturer, IsSupplier, IsShop, IsCentralStore," +
      " House, ApartmentNo, CountryId, Wojewodztwo, Powiat, Gmina, USCode, Externalid, Creation, LastUpdate) VALUES (" +
      (includeCustomerId?":CustomerId, ":"") +
      ":IsActive, :Name, :AbbrevName, :Town, " +
      ":PostalCode, :PostalName, :Street, :Nip, :Phone, :Email, " +
      ":IsRetailCustomer, :IsCustomer, :IsManufacturer, :IsSupplier, :IsShop, :IsCentralStore," +
      " :House, :ApartmentNo, :CountryId, :Wojewodztwo, :Powiat, :Gmina, :USCode, :Externalid, GETDATE(), GETDATE())";
  }

  /**
   *
   * @return parameters for toSQLInsert statement
   */
  @Override
  public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams()
  {
    // Supplies every placeholder of both toSQLInsert and toSQLUpdate. CustomerId is always added,
    // even when toSQLInsert(false) has no placeholder for it.
    ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
    params.add(TSqlDbNamedFactory.createParam("CustomerId", id));
    // Flags are sent as integers 1 or 0 rather than booleans, matching how each flag column is
    // written here.
    params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("Name", name));
    params.add(TSqlDbNamedFactory.createParam("AbbrevName", nameAbbrev));
    params.add(TSqlDbNamedFactory.createParam("Town", town));
    params.add(TSqlDbNamedFactory.createParam("PostalCode", postalCode));
    params.add(TSqlDbNamedFactory.createParam("PostalName", jPostalName));
    params.add(TSqlDbNamedFactory.createParam("Street", street));
    params.add(TSqlDbNamedFactory.createParam("Nip", nip));
    params.add(TSqlDbNamedFactory.createParam("Phone", phone));
    params.add(TSqlDbNamedFactory.createParam("Email", email));
    params.add(TSqlDbNamedFactory.createParam("Externalid", externalId));
    params.add(TSqlDbNamedFactory.createParam("IsRetailCustomer", isTpRetailCustomer ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("IsCustomer", isTpCustomer ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("IsManufacturer", isTpManufacturer ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("IsSupplier", isTpSupplier ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("IsShop", isTpShop ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("IsCentralStore", isTpCentralStore ? 1 : 0));
    params.add(TSqlDbNamedFactory.createParam("House", jBuildingNo));
    params.add(TSqlDbNamedFactory.createParam("ApartmentNo", jApartmentNo));
    // Only a positive country id is sent. A value of 0, or a negative one, becomes a typed INTEGER
    // NULL, so the column is empty instead of pointing at a country row.
    if (jCountryId > 0) {
      params.add(TSqlDbNamedFactory.createParam("CountryId", jCountryId));
    } else {
      params.add(TSqlDbNamedFactory.createNullParam("CountryId", ISqlDbStatementBaseParam.ParamType.INTEGER));
    }
    params.add(TSqlDbNamedFactory.createParam("Wojewodztwo", jWojewodztwo));
    params.add(TSqlDbNamedFactory.createParam("Powiat", jPowiat));
    params.add(TSqlDbNamedFactory.createParam("Gmina", jGmina));
    // USCode is always written as an empty string; no field feeds it.
    params.add(TSqlDbNamedFactory.createParam("USCode", ""));
    return params;
  }

  @Override
  public String toString()
  {
    // Text shows name then id, for example "Acme[12]", or "Acme[-1]" before the record is stored.
    return this.name+"["+this.id+"]";
  }

  /**
   * Shallow copy from Object.clone. Because this class implements Cloneable, the catch branch that
   * returns null is not reached through Object.clone.
   */
  @Override
  public TCustomer clone()
  {
    TCustomer cClone;
    try { cClone = (TCustomer)super.clone(); }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      cClone = null;
    }
    return cClone;
  }

  /**
   * Invoice interface getters map to the customer's own fields: the ZIP code is the postal code
   * and the city is the town.
   */
  @Override
  public String getZIPCode()
  {
    return getPostalCode();
  }

  @Override
  public String getCity()
  {
    return getTown();
  }

  /**
   * The vehicle and comment fields required by the invoice interface have no data in this record,
   * so each returns an empty string.
   */
  @Override
  public String getCarType()
  {
    return "";
  }

  @Override
  public String getComment()
  {
    return "";
  }

  @Override
  public String getDriveName()
  {
    return "";
  }

  @Override
  public String getMeterInfo()
  {
    return "";
  }

  @Override
  public String getRegistrationNumber()
  {
    return "";
  }

  /**
   * Returns the town rather than jPostalName, so the invoice gets the same value as getCity.
   */
  @Override
  public String getMiastoPoczta()
  {
    return getTown();
  }

  /**
   * Maps the record to the export struct field by field. Activity is sent twice: as IsDeleted, the
   * inverse of isActive, and as IsActive, an integer 1 or 0. Fields with no source here get fixed
   * values.
   */
  @Override
  public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException
  {
    TBasicUdrStruct customerStruct = new TBasicUdrStruct();

    // The numeric id is turned into a UDR identifier unchanged, so an unsaved record exports with
    // -1.
    customerStruct.addIdentifierValue("CustomerId", TUdrIdFactory.createIdFactory().createFromInt(this.id));
    customerStruct.addStringValue("ExternalId", this.externalId);
    customerStruct.addBooleanValue("IsDeleted", !this.isActive);
    customerStruct.addIntegerValue("IsActive", this.isActive ? 1 : 0);
    customerStruct.addIntegerValue("ShopNumber", 0);
    customerStruct.addStringValue("Name", this.name);
    customerStruct.addStringValue("AbbrevName", this.nameAbbrev);
    customerStruct.addStringValue("City", this.town);
    customerStruct.addStringValue("Street", this.street);
    customerStruct.addStringValue("House", "");
    customerStruct.addStringValue("ZipCode", this.postalCode);
    customerStruct.addStringValue("Nip", this.nip);
    customerStruct.addStringValue("PhoneNumber", this.phone);
    customerStruct.addStringValue("Email", this.email);

    customerStruct.addStringValue("BankName", "");
    customerStruct.addStringValue("BankAccount", "");
    customerStruct.addBooleanValue("IsRetailCustomer", this.isTpRetailCustomer);
    customerStruct.addBooleanValue("IsCustomer", this.isTpCustomer);
    customerStruct.addBooleanValue("IsManufacturer", this.isTpManufacturer);
    customerStruct.addBooleanValue("IsShop", this.isTpShop);
    customerStruct.addBooleanValue("Issupplier", this.isTpSupplier);
    customerStruct.addBooleanValue("IsCentralStore", this.isTpCentralStore);
    // Commercial defaults: no payment form, discount level or loyalty points (null), a zero
    // discount rate, price level 1, a payment term of 0, and empty card, plate and driver tables.
    customerStruct.addIntegerValue("DefaultPaymentForm", null);
    customerStruct.addBigDecimalValue("DiscountRate", BigDecimal.ZERO);
    customerStruct.addIntegerValue("DiscountLevel", null);
    customerStruct.addIntegerValue("DefaultPriceLevel", 1); // price level 1
    customerStruct.addBigDecimalValue("LoyaltyPoints", null);
    customerStruct.addIntegerValue("DefaultPaymentTerm", 0);
    customerStruct.addTableValue("Cards", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
    customerStruct.addTableValue("LicensePlates", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
    customerStruct.addTableValue("CarDriverNames", new TBaseUdrTable(UdrStruct.FieldType.STRING));
    // Calls getTime on both timestamps, so this method requires an object built from a UdrStruct
    // that held both the Creation and LastUpdate columns.
    customerStruct.addDateValue("Creation",  dtCreation.getTime());
    customerStruct.addDateValue("LastUpdate", dtLastUpdate.getTime());
    customerStruct.addStringValue("House", jBuildingNo);
    customerStruct.addStringValue("Apartment", jApartmentNo);
    customerStruct.addStringValue("Poczta", jPostalName);
    customerStruct.addStringValue("Wojewodztwo", jWojewodztwo);
    customerStruct.addStringValue("Powiat", jPowiat);
    customerStruct.addStringValue("Gmina", jGmina);
    // A country id of 0 is exported as null, while any other value, negative included, is passed
    // on as is.
    customerStruct.addIntegerValue("KontrKrajId", (jCountryId != 0)?jCountryId:null);

    return customerStruct;
  }

  /**
   * The separator is a single space, so the statement is one line. LastUpdate is set by the server
   * and Creation is never changed. Only the row whose CustomerId matches the parameter is updated,
   * and toSQLInsertParams supplies a value for each placeholder here.
   */
  @Override
  public String toSQLUpdate() {
    final String eol = " ";
    return
        "UPDATE Customer SET"+eol+
            "IsActive = :IsActive, Name = :Name, AbbrevName = :AbbrevName, Town = :Town, "+
            "PostalCode = :PostalCode, PostalName = :PostalName, "+
            "Street = :Street, Nip = :Nip, Phone = :Phone, Email = :Email, "+
            "IsRetailCustomer = :IsRetailCustomer, IsCustomer = :IsCustomer, "+
            "IsManufacturer = :IsManufacturer, IsSupplier = :IsSupplier, "+
            "IsShop = :IsShop, IsCentralStore = :IsCentralStore, "+
            "House = :House, ApartmentNo = :ApartmentNo, CountryId = :CountryId, "+
            "Wojewodztwo = :Wojewodztwo, Powiat = :Powiat, Gmina = :Gmina, USCode = :USCode, "+
            "Externalid = :Externalid, LastUpdate = GETDATE()"+eol+
        "WHERE CustomerId = :CustomerId";
  }
}
