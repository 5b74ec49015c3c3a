/*
 * Models one payment form (active flag, name, payment type, external id, card payment service,
 * whether change is allowed) and moves it between three forms: a UDR structure read in the
 * constructor, named SQL statements for the PaymentForm table, and a UDR structure for the
 * scserver export. getFields lists the UDR field names and types the constructor reads.
 * toSQLInsert or toSQLUpdate supplies the statement text, and toSQLInsertParams supplies the
 * values bound to its named placeholders. Booleans travel as 1 or 0 in both SQL and export.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class TPaymentForm implements Cloneable, IScserverExportable {

    private int paymentFormId;
    private boolean isActive;
    private String name;
    private IDatabase.EPaymentType type;
    private String externalId;
    private String cardPaymentService;
    private boolean isChangeAllowed;

    /**
     * Defaults for a new form are id 0, active, cash, change allowed and empty strings. These
     * differ from the fallbacks the UDR constructor uses for missing fields.
     */
    public TPaymentForm() {
        paymentFormId = 0;
        isActive = true;
        name = "";
        type = IDatabase.EPaymentType.pt00_Cash;
        cardPaymentService = "";
        isChangeAllowed = true;
        externalId = "";
    }

    /**
     * Each field is optional in the structure, and a missing one gets a fallback: id -1, inactive,
     * empty strings, cash type, change not allowed. So a structure without IsActive yields an
     * inactive form, unlike the no-argument constructor.
     */
    public TPaymentForm(UdrStruct udrStruct) throws UdrException {
        if (udrStruct.hasField("PaymentFormId")) {
            paymentFormId = udrStruct.getFieldIntegerValue("PaymentFormId");
        } else {
            paymentFormId = -1;
        }
        if (udrStruct.hasField("IsActive")) {
            isActive = udrStruct.getFieldBooleanValue("IsActive");
        } else {
            isActive = false;
        }
        if (udrStruct.hasField("Name")) {
            name = udrStruct.getFieldStringValue("Name");
        } else {
            name = "";
        }
        if (udrStruct.hasField("Type")) {
            // createEnum turns the stored integer into the enum; getValue in toSQLInsertParams and
            // toUdrScserver does the reverse.
            type = IDatabase.EPaymentType.createEnum(udrStruct.getFieldIntegerValue("Type"));
        } else {
            type = IDatabase.EPaymentType.pt00_Cash;
        }
        if (udrStruct.hasField("CardPaymentService")) {
            cardPaymentService = udrStruct.getFieldStringValue("CardPaymentService");
        } else {
            cardPaymentService = "";
        }
        if (udrStruct.hasField("IsChangeAllowed")) {
            isChangeAllowed = udrStruct.getFieldBooleanValue("IsChangeAllowed");
        } else {
            isChangeAllowed = false;
        }
        if (udrStruct.hasField("ExternalId")) {
            externalId = udrStruct.getFieldStringValue("ExternalId");
        } else {
            externalId = "";
        }
    }

    /**
     * Returns a new map on each call, so callers may change it. Its keys match the field names the
     * UDR constructor checks.
     */
    public static HashMap<String, UdrStruct.FieldType> getFields() {
        HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
        fields.put("PaymentFormId", UdrStruct.FieldType.INTEGER);
        fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        fields.put("Name", UdrStruct.FieldType.STRING);
        fields.put("Type", UdrStruct.FieldType.INTEGER);
        fields.put("CardPaymentService", UdrStruct.FieldType.STRING);
        fields.put("IsChangeAllowed", UdrStruct.FieldType.BOOLEAN);
        fields.put("ExternalId", UdrStruct.FieldType.STRING);
        return fields;
    }

    /**
     * With withId false, the PaymentFormId column and placeholder are both left out so the
     * database can assign the id. Creation and LastUpdate always come from the database's
     * GETDATE() and are never bound. Example: withId true gives "INSERT INTO PaymentForm
     * (PaymentFormId, IsActive, ..." with values ":PaymentFormId, :IsActive, ...".
     */
    public String toSQLInsert(boolean withId) {
        String query = "INSERT INTO PaymentForm (" +
                (withId ? "PaymentFormId, " : "") +
                "IsActive, Name, Type, CardPaymentService, IsChangeAllowed, ExternalId, Creation, LastUpdate) VALUES (" +
                (withId ? ":PaymentFormId, " : "") +
                ":IsActive, :Name, :Type, :CardPaymentService, :IsChangeAllowed, :ExternalId, GETDATE(), GETDATE())";
        return query;
    }

    /**
     * Binds all seven values, PaymentFormId included. The names also cover every placeholder of
     * toSQLUpdate, so the same list fits both statements.
     */
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
        params.add(TSqlDbNamedFactory.createParam("PaymentFormId", paymentFormId));
        params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("Name", name));
        params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
        params.add(TSqlDbNamedFactory.createParam("CardPaymentService", cardPaymentService));
        params.add(TSqlDbNamedFactory.createParam("IsChangeAllowed", isChangeAllowed ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
        return params;
    }

    public int getPaymentFormId() {
        return paymentFormId;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getName() {
        return name;
    }

    public IDatabase.EPaymentType getType() {
        return type;
    }

    public String getCardPaymentService() {
        return cardPaymentService;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean isChangeAllowed() {
        return isChangeAllowed;
    }

    public void setPaymentFormId(int paymentFormId) {
        this.paymentFormId = paymentFormId;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(IDatabase.EPaymentType type) {
        this.type = type;
    }

    public void setCardPaymentService(String cardPaymentService) {
        this.cardPaymentService = cardPaymentService;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        isChangeAllowed = changeAllowed;
    }

    /**
     * For name Card this gives the type's text followed by -"Card".
     */
    @Override
    public String toString() {
        return "" + type.toString() + "-\"" + name + "\"";
    }

    /**
     * Object.clone makes a field-by-field copy. Every field here is a primitive, a String or an
     * enum, so the copy shares no mutable state. If the catch ever ran, null would be returned.
     */
    @Override
    public TPaymentForm clone() {
        TPaymentForm clone = null;
        try {
            clone = (TPaymentForm) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * The database argument is not used. Booleans are written as 1 or 0 and the type as its
     * integer value, as in the SQL parameters.
     */
    @Override
    public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException {
        TBasicUdrStruct udr = new TBasicUdrStruct();
        udr.addIntegerValue("PaymentFormId", paymentFormId);
        udr.addStringValue("ExternalId", externalId);
        udr.addIntegerValue("IsActive", isActive ? 1 : 0);
        udr.addIntegerValue("Type", type.getValue());
        udr.addStringValue("Name", name);
        udr.addIntegerValue("IsChangeAllowed", isChangeAllowed ? 1 : 0);
        udr.addStringValue("CardPaymentService", cardPaymentService);
        return udr;
    }

    /**
     * Updates every column except Creation, matched by PaymentFormId.
     */
    public String toSQLUpdate() {
        String query = "UPDATE PaymentForm SET " +
                "IsActive = :IsActive, " +
                "Name = :Name, " +
                "Type = :Type, " +
                "CardPaymentService = :CardPaymentService, " +
                "IsChangeAllowed = :IsChangeAllowed, " +
                "ExternalId = :ExternalId, " +
                "LastUpdate = GETDATE() " +
                "WHERE PaymentFormId = :PaymentFormId";
        return query;
    }
}
