/*
 * Describes an operator profile: its id, access role, name, external id and one authority level
 * for each controlled operation. Both constructors first give every TControlledOperation the
 * AVAILABLE default; the UdrStruct constructor then overwrites entries from an Authorities table.
 * The SQL methods return named-parameter statements for OperatorProfile and ProfileConfig, and
 * toSQLInsertParams binds the profile placeholders. EAccessRole maps the stored integer codes to
 * roles and to display string resources.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.privileges.IPrivilegeController;
import pl.com.galnolix.android.privileges.TControlledOperation;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilitiesandroid.R;

public class TOperatorProfile {

  /**
   * Given to every operation at construction and returned for any operation that has no entry.
   */
  private static final IPrivilegeController.AuthorityType AUTHORITY_DEFAULT = IPrivilegeController.AuthorityType.AVAILABLE;

  /**
   * null after the role-and-name constructor until setId is called; -1 when the UdrStruct has no
   * ProfileId.
   */
  private Integer id;
  private final EAccessRole accessRole;
  private String name;
  /**
   * "" from the role-and-name constructor and null when the UdrStruct has no ExternalId; it has no
   * setter.
   */
  private final String externalId;
  private final HashMap<TControlledOperation, IPrivilegeController.AuthorityType> authorities;

  //*****************************************
  // TOperatorProfile
  //*****************************************
  public TOperatorProfile(EAccessRole newAccessRole, String newName) {
    super();
    this.accessRole = newAccessRole;
    this.name = newName;
    this.externalId = "";
    authorities = new HashMap<TControlledOperation, IPrivilegeController.AuthorityType>();
    // Pre-filling the map means every operation has a value even if no Authorities rows exist.
    for (TControlledOperation operation : TControlledOperation.values()) {
      authorities.put(operation, AUTHORITY_DEFAULT);
    }
  }

  //*****************************************
  // TOperatorProfile
  //*****************************************
  public TOperatorProfile(UdrStruct udrStruct) throws UdrException {
    if(udrStruct.hasField("ProfileId")) {
      this.id = udrStruct.getFieldIntegerValue("ProfileId");
    } else
      this.id = -1;
    // Type and Name are read without a hasField check, unlike ProfileId and ExternalId.
    this.accessRole = EAccessRole.createEnum(udrStruct.getFieldIntegerValue("Type"));
    this.name = udrStruct.getFieldStringValue("Name");

    if(udrStruct.hasField("ExternalId"))
      this.externalId = udrStruct.getFieldStringValue("ExternalId");
    else
      this.externalId = null;

    authorities = new HashMap<TControlledOperation, IPrivilegeController.AuthorityType>();
    for (TControlledOperation operation : TControlledOperation.values()) {
      authorities.put(operation, AUTHORITY_DEFAULT);
    }
    // Each row gives an operation name and an authority name, both matched to enum constant names
    // with valueOf. A row whose name matches no constant throws, the exception is swallowed and
    // the default stays. A later row for the same operation replaces an earlier one.
    if (udrStruct.hasField("Authorities")) {
      UdrTable table = udrStruct.getFieldTableValue("Authorities");
      for (int i = 0; i < table.getCount(); i++) {
        UdrStruct row = (UdrStruct)table.getValue(i);
        String operationName = row.getFieldStringValue("name");
        String authorityName = row.getFieldStringValue("type");
        try {
          authorities.put(TControlledOperation.valueOf(operationName), IPrivilegeController.AuthorityType.valueOf(authorityName));
        } catch (Throwable ignored) {
        }
      }
    }
  }

  //*****************************************
  // getId
  //*****************************************
  public Integer getId() {
    return id;
  }

  //*****************************************
  // setId
  //*****************************************
  public void setId(int v) {
    id = v;
  }

  //*****************************************
  // getAccessRole
  //*****************************************
  public EAccessRole getAccessRole() {
    return accessRole;
  }

  //*****************************************
  // getProfileName
  //*****************************************
  public String getProfileName() {
    return name;
  }

  //*****************************************
  // setProfileName
  //*****************************************
  public void setProfileName(String newProfileName) {
    this.name = newProfileName;
  }

  public String getExternalId() {
    return externalId;
  }

  public IPrivilegeController.AuthorityType getAuthorityType(TControlledOperation operation) {
    if (authorities.containsKey(operation)) {
      return authorities.get(operation);
    } else {
      return AUTHORITY_DEFAULT;
    }
  }

  public void setAuthorityType(TControlledOperation operation, IPrivilegeController.AuthorityType authorityType) {
    authorities.put(operation, authorityType);
  }

  //*****************************************
  // getFields
  //*****************************************
  public static HashMap<String, UdrStruct.FieldType> getFields() {

    HashMap<String, UdrStruct.FieldType> aFields = new HashMap<String, UdrStruct.FieldType>();

    aFields.put("ProfileId", UdrStruct.FieldType.INTEGER);
    aFields.put("Type", UdrStruct.FieldType.INTEGER);
    aFields.put("Name", UdrStruct.FieldType.STRING);
    aFields.put("ExternalId", UdrStruct.FieldType.STRING);

    return aFields;
  }

  public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
    ArrayList<ISqlDbStatementNamedParam> aParams = new ArrayList<ISqlDbStatementNamedParam>();

    // These bind both toSQLInsert and toSQLUpdate; the update statement does not use Type.
    aParams.add(TSqlDbNamedFactory.createParam("ProfileId", id));
    aParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
    aParams.add(TSqlDbNamedFactory.createParam("Type", accessRole.getAccessRoleValue()));
    aParams.add(TSqlDbNamedFactory.createParam("Name", name));

    return aParams;
  }

  //*****************************************
  // toSQLInsert
  //*****************************************
  public String toSQLInsert() {
    // ProfileId is supplied by the caller rather than left out of the column list.
    String aSQL = "INSERT INTO OperatorProfile (ProfileId, Type, Name, ExternalId, Creation, LastUpdate) "
        + "VALUES (:ProfileId, :Type, :Name, :ExternalId, GETDATE(), GETDATE())";
    return aSQL;
  }

  /**
   * The ParamGroup, ParamName, Ordinal and ParamValue placeholders are not in toSQLInsertParams,
   * so they must be bound separately.
   */
  public String toSQLInsertProfileConfig() {
    return "INSERT INTO ProfileConfig (ProfileId, ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) "
        + "VALUES (:ProfileId, :ParamGroup, :ParamName, :Ordinal, :ParamValue, GETDATE())";
  }

  //*****************************************
  // toSQLUpdate
  //*****************************************
  public String toSQLUpdate() {
    // Type is left out, matching the final accessRole field, which cannot change after
    // construction.
    String aSQL = "UPDATE OperatorProfile SET "
        + "Name = :Name, "
        + "ExternalId = :ExternalId, "
        + "LastUpdate = GETDATE() "
        + "WHERE ProfileId = :ProfileId";
    return aSQL;
  }

  public enum EAccessRole {

    /**
     * These integers are the codes stored in the Type column and returned by getAccessRoleValue.
     */
    Cashier(0), Supervisor(1), Manager(2), Service(3);

    private final int value;

    private EAccessRole(int value) {
      this.value = value;
    }

    /**
     * Package-private; an unknown code falls back to Cashier, so 9 yields Cashier.
     */
    static EAccessRole createEnum(int value) {
      for (EAccessRole eAccessRole : EAccessRole.values()) {
        if (eAccessRole.value == value) {
          return eAccessRole;
        }
      }
      return EAccessRole.Cashier;
    }

    public int getAccessRoleNameResId() {
      switch (this) {
        case Cashier:
          return R.string.operprofile_cashier;
        case Service:
          return R.string.operprofile_service;
        case Supervisor:
          return R.string.operprofile_supervisor;
        case Manager:
          return R.string.operprofile_manager;
        default:
          // All four roles have a case above; the default lets the method return a value on every
          // path.
          return R.string.app_err_UnexpectedError;
      }
    }

    public int getAccessRoleValue() {
      return value;
    }

  }

}
