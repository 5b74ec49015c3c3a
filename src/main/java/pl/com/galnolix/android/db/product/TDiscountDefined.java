/*
 * Holds one defined discount rule and converts it between three forms: a UDR structure read from
 * storage, named-parameter SQL for the DiscountDefined table, and a UDR structure exported for
 * Scserver. The UDR constructor and toSQLInsertParams mirror each other. Weekdays and hours are
 * flattened into semicolon-separated strings on the way out and split back on the way in, and
 * getFields lists the field names and types the constructor reads. The placeholders in toSQLInsert
 * and toSQLUpdate are all filled from the one toSQLInsertParams list. Type, purpose and
 * restriction type are stored as integer codes through the nested enums.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Fulfils IDbRecord through getId, setId and the SQL methods, and IScserverExportable through
 * toUdrScserver.
 */
public class TDiscountDefined implements Cloneable, IDbRecord, IScserverExportable {

    /**
     * Seven weekday flags, all false at start; index 0 holds day number 1 of the stored Days
     * string and index 6 holds day 7.
     */
    private boolean [] days = {false, false, false, false, false, false, false};
    private int discountDefinedId;
    private boolean isActive;
    private String externalId;
    private EDiscountDefinedType type;
    private String name;
    private IDateTime dateFrom;
    private IDateTime dateTo;
    private ArrayList<String> hours;
    private INumber defaultValue;
    private INumber maxValue;
    private boolean isEditable;
    private boolean isObligatory;
    private boolean isPriceModify;
    private EDiscountDefinedRestrictionType restrictionType;
    private INumber purchaseValueFrom;
    private INumber purchaseValueTo;
    private int productGroupId;
    private EDiscountDefinedPurpose purpose;
    private IDateTime creation;

    /**
     * Fixed value written as the Typ field of every structure built by toUdrScserver.
     */
    public static final int PCM_TYPE = 4000;

    /**
     * Defaults are an active percent discount on an item, zero amounts, a warning restriction and
     * no hours, with dateFrom and dateTo both taken from the same now value.
     */
    public TDiscountDefined() {
        // pusty konstruktor - ustawienie wartosci domyslnych

        discountDefinedId = 0;
        isActive = true;
        externalId = "";
        type = EDiscountDefinedType.DiscountPercent;
        name = "";
        purpose = EDiscountDefinedPurpose.Item;
        IDateTime now = TDateTimeFactory.createDateTime();
        dateFrom = now.duplicate();
        dateTo = now.duplicate();
        hours = new ArrayList<>();
        defaultValue = TNumbersFactory.ZERO;
        maxValue = TNumbersFactory.ZERO;
        isEditable = false;
        isObligatory = false;
        isPriceModify = false;
        restrictionType = EDiscountDefinedRestrictionType.Warning;
        purchaseValueFrom = TNumbersFactory.ZERO;
        purchaseValueTo = TNumbersFactory.ZERO;
        productGroupId = 0;
        creation = TDateTimeFactory.createDateTime();
    }

    /**
     * Reads the fields listed by getFields, where only DiscountDefinedId may be missing and then
     * the id is 0. An unknown Type, Purpose or RestrictionType code makes the matching createEnum
     * throw, so the whole construction fails.
     */
    public TDiscountDefined(UdrStruct udr) throws UdrException, Exception {
        if (udr.hasField("DiscountDefinedId")) {
            discountDefinedId = udr.getFieldIntegerValue("DiscountDefinedId");
        } else {
            discountDefinedId = 0;
        }

        type = EDiscountDefinedType.createEnum(udr.getFieldIntegerValue("Type"));
        name = udr.getFieldStringValue("Name");
        purpose = EDiscountDefinedPurpose.createEnum(udr.getFieldIntegerValue("Purpose"));

        // A null DateFrom or DateTo leaves that field null here, unlike the no-argument
        // constructor, which sets both.
        if (udr.getFieldDateValue("DateFrom") != null) {
            dateFrom = TDateTimeFactory.createDateTime(udr.getFieldDateValue("DateFrom"));
        }

        if (udr.getFieldDateValue("DateTo") != null) {
            dateTo = TDateTimeFactory.createDateTime(udr.getFieldDateValue("DateTo"));
        }

        // dni tygodnia zapisane jako numery 1-7 oddzielone ";"
        String [] _days = udr.getFieldStringValue("Days").split(";");
        // Day number n sets days[n - 1]. For example "2;5;" splits into "2" and "5", because
        // String.split drops the trailing empty piece, and sets days[1] and days[4]. Pieces that
        // TTools.parseInt turns into -1 are skipped.
        for (String day: _days) {
            int dayNumber = TTools.parseInt(day, -1);
            if (dayNumber > -1) {
                days[dayNumber - 1] = true;
            }
        }

        // Hours are kept as the raw strings between semicolons, in stored order, without being
        // parsed.
        hours = new ArrayList<>();
        String[] _hours = udr.getFieldStringValue("Hours").split(";");
        for (String hour: _hours) {
            hours.add(hour);
        }

        defaultValue = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("DefaultValue"));
        maxValue = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("MaxValue"));
        isEditable = udr.getFieldBooleanValue("IsEditable");
        isObligatory = udr.getFieldBooleanValue("IsObligatory");
        isPriceModify = udr.getFieldBooleanValue("IsPriceModify");
        restrictionType = EDiscountDefinedRestrictionType.createEnum(udr.getFieldIntegerValue("RestrictionType"));
        purchaseValueFrom = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("PurchaseValueFrom"));
        purchaseValueTo = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("PurchaseValueTo"));
        productGroupId = udr.getFieldIntegerValue("ProductGroupId");
        isActive = udr.getFieldBooleanValue("IsActive");
        externalId = udr.getFieldStringValue("ExternalId");
        // Creation is read here but is not among the insert parameters; the insert statement fills
        // it with GETDATE().
        creation = TDateTimeFactory.createDateTime(udr.getFieldDateValue("Creation"));
    }

    /**
     * The record id is discountDefinedId, which is 0 until read from UDR or set.
     */
    @Override
    public int getId() {
        return discountDefinedId;
    }

    @Override
    public void setId(int id) {
        discountDefinedId = id;
    }

    public EDiscountDefinedType getType() {
        return type;
    }

    public void setType(EDiscountDefinedType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EDiscountDefinedPurpose getPurpose() {
        return purpose;
    }

    public void setPurpose(EDiscountDefinedPurpose purpose) {
        this.purpose = purpose;
    }

    public IDateTime getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(IDateTime dateFrom) {
        this.dateFrom = dateFrom;
    }

    public IDateTime getDateTo() {
        return dateTo;
    }

    public void setDateTo(IDateTime dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this record; only clone
     * makes a separate copy.
     */
    public boolean[] getDays() {
        return days;
    }

    /**
     * Stored as given; toSQLInsertParams numbers each true flag as its index plus one.
     */
    public void setDays(boolean[] days) {
        this.days = days;
    }

    public ArrayList<String> getHours() {
        return hours;
    }

    /**
     * Stored as given. An entry containing ';' is written unchanged and would come back as several
     * entries after a reload, since the constructor splits on ';'.
     */
    public void setHours(ArrayList<String> hours) {
        this.hours = hours;
    }

    public INumber getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(INumber defaultValue) {
        this.defaultValue = defaultValue;
    }

    public INumber getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(INumber maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public EDiscountDefinedRestrictionType getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(EDiscountDefinedRestrictionType restrictionType) {
        this.restrictionType = restrictionType;
    }

    public INumber getPurchaseValueFrom() {
        return purchaseValueFrom;
    }

    public void setPurchaseValueFrom(INumber purchaseValueFrom) {
        this.purchaseValueFrom = purchaseValueFrom;
    }

    public INumber getPurchaseValueTo() {
        return purchaseValueTo;
    }

    public void setPurchaseValueTo(INumber purchaseValueTo) {
        this.purchaseValueTo = purchaseValueTo;
    }

    public boolean isObligatory() {
        return isObligatory;
    }

    public void setObligatory(boolean obligatory) {
        isObligatory = obligatory;
    }

    public int getProductGroupId() {
        return productGroupId;
    }

    public void setProductGroupId(int productGroupId) {
        this.productGroupId = productGroupId;
    }

    public boolean isPriceModify() {
        return isPriceModify;
    }

    public void setPriceModify(boolean isPriceModify) {
        this.isPriceModify = isPriceModify;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Has no setter; only the constructors assign it.
     */
    public IDateTime getCreationDate() {
        return creation;
    }

    @Override
    public String toSQLInsert(boolean dictionary) {
        return "INSERT INTO DiscountDefined (" +
                (dictionary ? "DiscountDefinedId, " : "") +
                "IsActive, Type, Name, Purpose, DateFrom, DateTo, Days, Hours, DefaultValue, MaxValue, " +
                "IsEditable, IsObligatory, IsPriceModify, RestrictionType, PurchaseValueFrom, PurchaseValueTo, " +
                "ProductGroupId, ExternalId, Creation, LastUpdate) VALUES (" +
                (dictionary ? ":DiscountDefinedId, " : "") +
                ":IsActive, :Type, :Name, :Purpose, :DateFrom, :DateTo, :Days, :Hours, :DefaultValue, :MaxValue, " +
                ":IsEditable, :IsObligatory, :IsPriceModify, :RestrictionType, :PurchaseValueFrom, :PurchaseValueTo, " +
                ":ProductGroupId, :ExternalId, GETDATE(), GETDATE())";
    }

    @Override
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
        // Days are flattened as 1-based numbers, each followed by ';'. Flags at indexes 0 and 2
        // give "1;3;", and no flags give an empty string.
        StringBuilder daysString = new StringBuilder("");

        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                daysString.append(i + 1);
                daysString.append(";");
            }
        }

        StringBuilder hoursString = new StringBuilder("");

        // Each hour is followed by ';', so ["a", "b"] becomes "a;b;", which the UDR constructor
        // splits back into the same two entries.
        for (String hour : hours) {
            hoursString.append(hour);
            hoursString.append(";");
        }

        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
        // DiscountDefinedId is added even when toSQLInsert leaves out the column, because
        // toSQLUpdate needs it for its WHERE clause. Booleans are passed as 1 or 0 and enums as
        // their integer codes.
        params.add(TSqlDbNamedFactory.createParam("DiscountDefinedId", discountDefinedId));
        params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
        params.add(TSqlDbNamedFactory.createParam("Name", name));
        params.add(TSqlDbNamedFactory.createParam("Purpose", purpose.getValue()));
        params.add(TSqlDbNamedFactory.createParam("DateFrom", dateFrom));
        params.add(TSqlDbNamedFactory.createParam("DateTo", dateTo));
        params.add(TSqlDbNamedFactory.createParam("Days", daysString.toString()));
        params.add(TSqlDbNamedFactory.createParam("Hours", hoursString.toString()));
        params.add(TSqlDbNamedFactory.createParam("DefaultValue", defaultValue));
        params.add(TSqlDbNamedFactory.createParam("MaxValue", maxValue));
        params.add(TSqlDbNamedFactory.createParam("IsEditable", isEditable ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsObligatory", isObligatory ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsPriceModify", isPriceModify ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("RestrictionType", restrictionType.getValue()));
        params.add(TSqlDbNamedFactory.createParam("PurchaseValueFrom", purchaseValueFrom));
        params.add(TSqlDbNamedFactory.createParam("PurchaseValueTo", purchaseValueTo));
        params.add(TSqlDbNamedFactory.createParam("ProductGroupId", productGroupId));
        params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));

        return params;
    }

    /**
     * Each call builds a new map, so a caller may change the result without affecting later calls.
     */
    public static HashMap<String, UdrStruct.FieldType> getFields() {
        HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();

        fields.put("DiscountDefinedId", UdrStruct.FieldType.INTEGER);
        fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        fields.put("Type", UdrStruct.FieldType.INTEGER);
        fields.put("Name", UdrStruct.FieldType.STRING);
        fields.put("Purpose", UdrStruct.FieldType.INTEGER);
        fields.put("DateFrom", UdrStruct.FieldType.DATE);
        fields.put("DateTo", UdrStruct.FieldType.DATE);
        fields.put("Days", UdrStruct.FieldType.STRING);
        fields.put("Hours", UdrStruct.FieldType.STRING);
        fields.put("DefaultValue", UdrStruct.FieldType.BIGDECIMAL);
        fields.put("MaxValue", UdrStruct.FieldType.BIGDECIMAL);
        fields.put("IsEditable", UdrStruct.FieldType.BOOLEAN);
        fields.put("IsObligatory", UdrStruct.FieldType.BOOLEAN);
        fields.put("IsPriceModify", UdrStruct.FieldType.BOOLEAN);
        fields.put("RestrictionType", UdrStruct.FieldType.INTEGER);
        fields.put("PurchaseValueFrom", UdrStruct.FieldType.BIGDECIMAL);
        fields.put("PurchaseValueTo", UdrStruct.FieldType.BIGDECIMAL);
        fields.put("ProductGroupId", UdrStruct.FieldType.INTEGER);
        fields.put("ExternalId", UdrStruct.FieldType.STRING);
        fields.put("Creation", UdrStruct.FieldType.DATE);

        return fields;
    }

    @Override
    public TDiscountDefined clone() {
        TDiscountDefined clone = null;

        try {
            clone = (TDiscountDefined) super.clone();
            if (days != null) {
                clone.days = days.clone();
            }
            if (hours != null) {
                clone.hours = new ArrayList<>(hours);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    @Override
    public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException {
        @SuppressWarnings("VisibleForTests")
        TBasicUdrStruct udr = new TBasicUdrStruct();

        udr.addStringValue("Nazwa",getName());
        udr.addIntegerValue("Typ",PCM_TYPE);
        udr.addBigDecimalValue("Number1",getDefaultValue().asBigDecimal());
        udr.addIntegerValue("Int1",getType().getValue()); // 1=procentowa, 2=wartościowa
        udr.addIntegerValue("Int2",getPurpose().getValue()); // 1=pozycja, 2=paragon
        udr.addIntegerValue("Aktywny",(isActive() ? 1 : 0));
        udr.addTableValue("RegulaTowar", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
        udr.addTableValue("RegulaParam", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
        udr.addTableValue("RegulaProg", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
        udr.addTableValue("RegulaAsort", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
        udr.addTableValue("RegulaAsortProg", new TBaseUdrTable(UdrStruct.FieldType.STRUCT));
        udr.addDateValue("Utworzono", getCreationDate().getTime());
        udr.addIntegerValue("Priorytet", 0);
        // ExtRegulaId is added only for a non-null, non-empty external id; otherwise the field is
        // absent from the structure.
        if ((getExternalId() != null) && !getExternalId().isEmpty()) {
            udr.addStringValue("ExtRegulaId", getExternalId());
        }

        return udr;
    }

    @Override
    public String toSQLUpdate() {
        return "UPDATE DiscountDefined SET IsActive = :IsActive, Type = :Type, Name = :Name, Purpose = :Purpose, " +
                "DateFrom = :DateFrom, DateTo = :DateTo, Days = :Days, Hours = :Hours, DefaultValue = :DefaultValue, " +
                "MaxValue = :MaxValue, IsEditable = :IsEditable, IsObligatory = :IsObligatory, " +
                "IsPriceModify = :IsPriceModify, RestrictionType = :RestrictionType, " +
                "PurchaseValueFrom = :PurchaseValueFrom, PurchaseValueTo = :PurchaseValueTo, " +
                "ProductGroupId = :ProductGroupId, ExternalId = :ExternalId, LastUpdate = GETDATE() " +
                "WHERE DiscountDefinedId = :DiscountDefinedId";
    }

    /**
     * Discount kind codes, stored in the Type column and sent to Scserver as Int1.
     */
    public enum EDiscountDefinedType {
        DiscountPercent(1),
        DiscountValue(2);

        private int value;

        EDiscountDefinedType(int value) {
            this.value = value;
        }

        /**
         * Searches the constants one by one; a code with no constant throws Exception carrying the
         * code, so 3 gives "EDiscountDefinedType(3)".
         */
        static EDiscountDefinedType createEnum(int value) throws Exception {
            for (EDiscountDefinedType type: EDiscountDefinedType.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            throw new Exception(String.format("EDiscountDefinedType(%s)", value));
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Item or whole-receipt scope codes, stored in the Purpose column and sent as Int2.
     */
    public enum EDiscountDefinedPurpose {
        Item(1),
        Receipt(2);

        private int value;

        EDiscountDefinedPurpose(int value) {
            this.value = value;
        }

        static EDiscountDefinedPurpose createEnum(int value) throws Exception {
            for (EDiscountDefinedPurpose type: EDiscountDefinedPurpose.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            throw new Exception(String.format("EDiscountDefinedPurpose(%s)", value));
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Restriction codes stored in the RestrictionType column; createEnum rejects any code other
     * than 1 or 2.
     */
    public enum EDiscountDefinedRestrictionType {
        Warning(1),
        Blockade(2);

        private int value;

        EDiscountDefinedRestrictionType(int value) {
            this.value = value;
        }

        static EDiscountDefinedRestrictionType createEnum(int value) throws Exception {
            for (EDiscountDefinedRestrictionType type: EDiscountDefinedRestrictionType.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            throw new Exception(String.format("EDiscountDefinedRestrictionType(%s)", value));
        }

        public int getValue() {
            return value;
        }
    }
}
