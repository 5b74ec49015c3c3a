/*
 * Holds one operator record and converts it between three forms: a UdrStruct read from the data
 * layer, named-parameter SQL for the Operator table, and a UdrStruct for export through
 * IScserverExportable. The UdrStruct constructor reads the columns listed by getFields and falls
 * back to a default for each one that is absent, so the two must use the same field names.
 * toSQLInsert or toSQLUpdate gives the statement text, and toSQLInsertParams binds its
 * placeholders from the same fields. The password is held only in encrypted form:
 * setDecryptedPassword and getDecryptedPassword pass the current loginName to the cipher, so the
 * login must be set before the password.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.encfile.EEncCryptException;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilitiesandroid.R;

public class TOperator implements Cloneable, IScserverExportable {


	/**
	 * Integer so it can be null when the UdrStruct has no OperatorId; getId reports that case as
	 * -1.
	 */
	private Integer operatorId;
	private Integer profileId;
	private String firstName;
	private String lastName;
	private String loginName;
  /**
   * Encrypted text as stored in the Password column; it is null when the UdrStruct has no Password
   * field, and validate rejects that.
   */
  private String passwordEncrypted;
  private String idCardCode;
  private String description;
	private Boolean isActive;
	private Integer number;
	/**
	 * Filled only from the UdrStruct; it has no setter and no SQL parameter, and getReceiptsCount
	 * reports null as 0.
	 */
	private Integer billerReceiptCount;
  private String externalId;
	/**
	 * Read from the Type column and exported as rolekey, but neither SQL statement here writes it.
	 */
	private TOperatorProfile.EAccessRole accessRole;

  /**
   * The same key is passed to encodeUserPassword and decodeUserPassword, so a stored value
   * decrypts only with the key it was encrypted with.
   */
  private static final String ENC_KEY1 = "ENC_KEY_PLACEHOLDER";

	/**
	 * The -1 values mark an operator not yet assigned an id, profile or number. validate rejects a
	 * profile below 0 and a number of 0 or less, so a default-built operator fails until
	 * setProfileId, setNumber and setDecryptedPassword are called. billerReceiptCount and
	 * externalId stay null.
	 */
	public TOperator() {
		super();
		operatorId = -1;
    profileId = -1;
		number = -1;
		firstName = "";
    lastName = "";
		loginName = "";
		passwordEncrypted = "";
    idCardCode = "";
		isActive = true;
    description = "";
		accessRole = TOperatorProfile.EAccessRole.Cashier;
  }
	
	/**
	 * An absent field gives null for the numeric fields, password and externalId, an empty string
	 * for the other text fields, true for IsActive and Cashier for the role.
	 */
	public TOperator(UdrStruct aUdrStruct) throws UdrException { 
	  super();

	  if(aUdrStruct.hasField("OperatorId")) {
	    operatorId = aUdrStruct.getFieldIntegerValue("OperatorId");
	  } else {
	    operatorId = null;
	  }
	  
	  
	  
	  if(aUdrStruct.hasField("ProfileId")) {
      profileId = aUdrStruct.getFieldIntegerValue("ProfileId");
	  } else
	    profileId = null;
	  
	  if(aUdrStruct.hasField("IsActive"))
	    isActive = aUdrStruct.getFieldBooleanValue("IsActive");
	  else
	    isActive = true;
	  
	  if(aUdrStruct.hasField("Number")) {
      number = aUdrStruct.getFieldIntegerValue("Number");
	  } else
	    number = null;
	  
	  if(aUdrStruct.hasField("FirstName"))
	    firstName = aUdrStruct.getFieldStringValue("FirstName");
	  else 
	    firstName = "";
	  
	  if(aUdrStruct.hasField("FamilyName"))
	    lastName = aUdrStruct.getFieldStringValue("FamilyName");
	  else
	    lastName = "";
	  
	  if(aUdrStruct.hasField("LoginName"))
	    loginName = aUdrStruct.getFieldStringValue("LoginName");
	  else
	    loginName = "";
	  
	  if(aUdrStruct.hasField("Password"))
	    passwordEncrypted = aUdrStruct.getFieldStringValue("Password");
	  else
	    passwordEncrypted = null;
	  
	  if(aUdrStruct.hasField("IdCardCode"))
	    idCardCode = aUdrStruct.getFieldStringValue("IdCardCode");
	  else
	    idCardCode = "";
	  
	  // The field can be present yet hold null; normalising it to an empty string lets
	  // TOperatorList.getByIdCardCode call equals on it directly.
	  if(idCardCode == null) idCardCode = "";
	  
	  if(aUdrStruct.hasField("Description"))
	    description = aUdrStruct.getFieldStringValue("Description");
	  else
	    description = "";
	  
	  if(aUdrStruct.hasField("BillerReceiptCount"))
	    billerReceiptCount = aUdrStruct.getFieldIntegerValue("BillerReceiptCount");
	  else
	    billerReceiptCount = null;

	  if(aUdrStruct.hasField("ExternalId"))
      externalId = aUdrStruct.getFieldStringValue("ExternalId");
    else
      externalId = null;

	  if(aUdrStruct.hasField("Type")) {
      // createEnum falls back to Cashier for a code it does not know, so Type 7 yields Cashier.
      accessRole = TOperatorProfile.EAccessRole.createEnum(aUdrStruct.getFieldIntegerValue("Type"));
	  } else {
	    accessRole = TOperatorProfile.EAccessRole.Cashier;
    }
	  
    if(lastName == null) lastName = "";
    if(firstName == null) firstName = "";

    // Keeps the name from being blank: when both parts are empty, lastName becomes "-", which
    // getName, toString and the export then show.
    if(lastName.isEmpty() && firstName.isEmpty()) {
      lastName = "-";
    }
  }
	
	//*****************************************
	// getFields
	//*****************************************
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		
		// FamilyName feeds lastName and Type feeds accessRole; every other key matches the field
		// it fills.
		HashMap<String, UdrStruct.FieldType> aFields = new HashMap<String, UdrStruct.FieldType>();

		aFields.put("OperatorId", UdrStruct.FieldType.INTEGER);
		aFields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
		aFields.put("ProfileId", UdrStruct.FieldType.INTEGER);
		aFields.put("Number", UdrStruct.FieldType.INTEGER);
		aFields.put("FirstName", UdrStruct.FieldType.STRING);
		aFields.put("FamilyName", UdrStruct.FieldType.STRING);
		aFields.put("LoginName", UdrStruct.FieldType.STRING);
		aFields.put("Password", UdrStruct.FieldType.STRING);
		aFields.put("IdCardCode", UdrStruct.FieldType.STRING);
		aFields.put("Description", UdrStruct.FieldType.STRING);
		aFields.put("BillerReceiptCount", UdrStruct.FieldType.INTEGER);
    aFields.put("ExternalId", UdrStruct.FieldType.STRING);
    aFields.put("Type", UdrStruct.FieldType.INTEGER);
		
		return aFields;
	}
	
	public int getId() {
		return (operatorId != null ? operatorId : -1);
	}
	
  public String getExternalId() {
    return externalId;
  }
  public void setExternalId(String externalId) { this.externalId = externalId; }

  public boolean getIsActive() {
		return isActive;
	}

	public int getNumber() {
		return number;
	}
	
	public String getName() {
    // Joins the two parts with TTools.strJoinWords; the export also sends this full name as
    // FamilyName.
    return TTools.strJoinWords(firstName, lastName);
  }
	
	public String getNameFirst() {
	  return firstName;
	}
	
	public String getNameFamily() {
	  return lastName;
	}

	public String getLoginName() {
		return loginName;
	}
	
  public String getDecryptedPassword() throws EEncCryptException {
    // Decrypts using the current loginName, the same value encodeUserPassword was given when the
    // password was set.
    return decodeUserPassword(loginName, passwordEncrypted);
  }

	public String getIdCardCode() {
	  return idCardCode;
	}
	
	public String getDescription() {
	  return description;
	}

	public int getReceiptsCount() {
	  return (billerReceiptCount != null ? billerReceiptCount : 0);
	}
	
	public TOperatorProfile.EAccessRole getAccessRole() {
	  return accessRole;
	}

	public int getProFileId() {
	  return (profileId != null ? profileId : -1);
	}

	
	
  //*****************************************
  // set procedure
  //*****************************************

	public void setId(int v) {
		operatorId = v;
	}
	
	public void setActive(boolean v) {
		isActive = v;
	}

	public void setNumber(int v) {
		number = v;
	}

  public void setNameFirst(String v) {
    firstName = v;
  }

  public void setNameFamily(String v) {
    lastName = v;
  }

	public void setLoginName(String v) {
		loginName = v;
	}
	
  public void setDecryptedPassword(String v) throws EEncCryptException {
    // Encrypts using the loginName current at this moment, so call setLoginName first.
    passwordEncrypted = encodeUserPassword(loginName, v);
  }

	public void setIdCardCode(String v) {
	  idCardCode = v;
	}

  public void setDescription(String v) {
    description = v;
  }

  public void setProfileId(int v) {
	  profileId = v;
	}

  //*****************************************
  // toSQLInsert
  //*****************************************
  public String toSQLInsert(boolean userId) {

    // With userId true the OperatorId column and placeholder are included; with false they are
    // omitted. IsOffline is fixed at 0, and Creation and LastUpdate come from GETDATE(). The
    // placeholders are bound by toSQLInsertParams.
    String aSQL = "INSERT INTO Operator ("
        + (userId ? "OperatorId, " : "")
        + "ProfileId, "
        + "IsActive, "
        + "Number, "
        + "FirstName, "
        + "FamilyName, "
        + "LoginName, "
        + "IsOffline, "
        + "Password, "
        + "IdCardCode, "
        + "Description, "
        + "ExternalId, "
        + "Creation, "
        + "LastUpdate) VALUES ("
        + (userId ? ":OperatorId, " : "")
        + ":ProfileId, "
        + ":IsActive, "
        + ":Number, "
        + ":FirstName, "
        + ":FamilyName, "
        + ":LoginName, "
        + "0, :Password, "
        + ":IdCardCode, "
        + ":Description, "
        + ":ExternalId, "
        + "GETDATE(), GETDATE())";

    return aSQL;
  }

  public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
    // One list serves both toSQLInsert and toSQLUpdate. OperatorId is always added, because the
    // update needs it in its WHERE clause and the insert needs it when userId is true.
    ArrayList<ISqlDbStatementNamedParam> aParams = new ArrayList<ISqlDbStatementNamedParam>();

    aParams.add(TSqlDbNamedFactory.createParam("OperatorId", operatorId));
    aParams.add(TSqlDbNamedFactory.createParam("ProfileId", profileId));
    // The flag is sent as the integer 1 or 0.
    aParams.add(TSqlDbNamedFactory.createParam("IsActive", (isActive ? 1 : 0)));
    aParams.add(TSqlDbNamedFactory.createParam("Number", number));
    aParams.add(TSqlDbNamedFactory.createParam("FirstName", firstName));
    aParams.add(TSqlDbNamedFactory.createParam("FamilyName", lastName));
    aParams.add(TSqlDbNamedFactory.createParam("LoginName", loginName));
    aParams.add(TSqlDbNamedFactory.createParam("Password", passwordEncrypted));
    aParams.add(TSqlDbNamedFactory.createParam("IdCardCode", idCardCode));
    aParams.add(TSqlDbNamedFactory.createParam("Description", description));
    aParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));

    return aParams;
  }

  //*****************************************
  // encodeUserPassword
  // szyfrowanie hasła
  //*****************************************
  private String encodeUserPassword(String aLoginName, String aPassword) throws EEncCryptException {
    // Converts the password to bytes with TTools.strLSBBytes, then encrypts them into a string
    // with ENC_KEY1 and the login name.
    return TEncFileFactory.encToolsBinaryEncryptToStr(
        true,
        ENC_KEY1,
        aLoginName,
        TTools.strLSBBytes(aPassword),
        false);
  }

  //*****************************************
  // decodeUserPassword
  //*****************************************
  private String decodeUserPassword(String aLoginName, String aPassword) throws EEncCryptException {
    // Reverses encodeUserPassword: it decrypts with the same key and login name, then turns the
    // bytes back into a String.
    return TTools.bytes2String(TEncFileFactory.encToolsBinaryDecryptToStr(
        true,
        ENC_KEY1,
        aLoginName,
        aPassword));
  }
	
	//***********************************************
	// toString
	//***********************************************
	@Override
	public String toString() {
		// An operator whose id is null or -1 prints as "[-1] " followed by its name.
		return "[" + String.valueOf(getId()) + "] " + getName();
	}
	
	//***********************************************
	// validate
	//***********************************************
  public void validate() throws EValidateException {

    // Checks run in this order and the first failure throws, carrying a localised message and the
    // tag of the offending field.
    if(profileId == null || profileId < 0) {
      throw new EValidateException(
          TApp.getContext().getString(R.string.oitem_ver_badProfile),
          EValidateTagOperator.vt09_Profile.getValue());
    }

    if(number == null || number <= 0) {
      throw new EValidateException(
          TApp.getContext().getString(R.string.oitem_ver_badNumber),
          EValidateTagOperator.vt01_Number.getValue());
    }

    if(passwordEncrypted == null || passwordEncrypted.isEmpty()) {
      throw new EValidateException(
          TApp.getContext().getString(R.string.oitem_ver_badPassword),
          EValidateTagOperator.vt05_Password1.getValue());
    }

    // Allows at most 255 characters, so a 256-character description fails.
    if(description.length() > 255) {
      throw new EValidateException(
          TApp.getContext().getString(R.string.oitem_ver_descriptionTooLong),
          EValidateTagOperator.vt08_Description.getValue());
    }
  }

	//********************************************************
	// clone
	//********************************************************
	@Override
	public TOperator clone() {
		TOperator aOperator = null;
		try {
			// Copies every field with Object.clone. All of them are Integer, String, Boolean or
			// enum values, which are immutable, so the copy shares no mutable state with the
			// original.
			aOperator = (TOperator)super.clone();

		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here; the catch is
			// needed only because the exception is checked.
			e.printStackTrace();
		}
		return aOperator;
	}
	
	//******************************************
	// toUdrScserver
	//******************************************
	@Override
	public UdrStruct toUdrScserver(IDatabase aDatabase) throws UdrException, EDatabaseException {
	  
		TBasicUdrStruct aUdrStruct = new TBasicUdrStruct();

		// The export uses different names from the table: IsDeleted is the inverse of isActive,
		// Identifier carries loginName and CashierNumber carries number.
		aUdrStruct.addIdentifierValue("OperatorId", TUdrIdFactory.createIdFactory().createFromInt(operatorId));
		aUdrStruct.addBooleanValue("IsDeleted", !isActive);

		// Login
		aUdrStruct.addStringValue("Identifier", loginName);
    // guid
    aUdrStruct.addStringValue("guid", "");
		// password
		aUdrStruct.addStringValue("EncodedPassword", passwordEncrypted);
		// nazwisko operatora do receipta
		String aFamilyName = getName();
		// Sends the full first-plus-last name from getName, not lastName alone.
		aUdrStruct.addStringValue("FamilyName", aFamilyName);
		// numer kasjera
		aUdrStruct.addIntegerValue("CashierNumber", number);
		// kod karty
		aUdrStruct.addStringValue("IdCardCode", idCardCode);
		// rola kasjera
    String aRoleKey = "NONE";
    // Each of the four EAccessRole values has a case, so the NONE fallback is not sent for any
    // role.
    switch(accessRole) {
      case Cashier:
        aRoleKey = "CASHIER";
        break;
      case Service:
        aRoleKey = "SERVICE";
        break;
      case Supervisor:
        aRoleKey = "SUPERVISOR";
        break;
      case Manager:
        aRoleKey = "MANAGER";
        break;
    }
		aUdrStruct.addStringValue("rolekey", aRoleKey);
		
		return aUdrStruct;
	}

  //*****************************************
  // toSQLUpdate
  //*****************************************
  public String toSQLUpdate() {
    // Binds with toSQLInsertParams. It never touches Creation or Type, resets IsOffline to 0 and
    // refreshes LastUpdate.
    String aSQL = "UPDATE Operator SET "
        + "ProfileId = :ProfileId, "
        + "IsActive = :IsActive, "
        + "Number = :Number, "
        + "FirstName = :FirstName, "
        + "FamilyName = :FamilyName, "
        + "LoginName = :LoginName, "
        + "IsOffline = 0, "
        + "Password = :Password, "
        + "IdCardCode = :IdCardCode, "
        + "Description = :Description, "
        + "ExternalId = :ExternalId, "
        + "LastUpdate = GETDATE() "
        + "WHERE OperatorId = :OperatorId";
    return aSQL;
  }

}
