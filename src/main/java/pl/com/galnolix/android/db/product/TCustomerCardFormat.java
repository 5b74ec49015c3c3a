/*
 * Describes where each part sits inside a fixed-length customer card barcode (prefix, expiry date,
 * customer code, discount character, control digit), stores that layout as a CustomerCardFormat
 * row and exports it to scserver. Instances come from defaults or from a UdrStruct read under the
 * same names that getFields types and the SQL statements bind. Positions are 1-based. The prefix,
 * customer code and discount parts are skipped when their position is 0, and the date part when
 * isExpireDate is false. isCustomerCardCode and isCardExpired read a scanned barcode through the
 * layout. getDisplayFormat and getScserverMask overlay the parts onto codeLength characters in one
 * fixed order, so later parts overwrite earlier ones where they overlap.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TCustomerCardFormat implements Cloneable, IDbRecord, IScserverExportable {
    /**
     * Digits written by getScserverMask, one per barcode character, marking which part owns that
     * character; '0' fills characters that no part claims.
     */
    public static final char SCS_UNINTERPRETED = '0';
    public static final char SCS_PREFIX = '1';
    public static final char SCS_CUSTOMERCODE = '2';
    public static final char SCS_EXPDATE = '3';
    public static final char SCS_DISCOUNT = '4';
    public static final char SCS_CONTROL = '5';

    /**
     * Characters drawn by getDisplayFormat; '?' fills unclaimed characters, while the prefix is
     * shown as its literal text and the date as a yy, yymm or yymmdd pattern.
     */
    public static final char CHAR_EMPTY = '?';
    public static final char CHAR_CUSTOMERCODE = 'k';
    public static final char CHAR_DISCOUNT = 'r';
    public static final char CHAR_CONTROLDIGIT = 'x';

    private int id;
    private String externalId;
    private boolean isActive;

    /**
     * Total barcode length; a scanned code of any other length never matches this format.
     */
    private int codeLength;
    private int prefixLength;
    /**
     * 1-based start of the prefix, so isCustomerCardCode reads from index prefixPosition - 1.
     */
    private int prefixPosition;
    /**
     * Length of the whole expiry date section, exposed as getExpireDateLength and stored in the
     * YearLength column; 2, 4 and 6 select yy, yymm and yymmdd.
     */
    private int yearLength;
    /**
     * 1-based start of the expiry date; isCardExpired reads two-character groups from here.
     */
    private int datePosition;
    private int customerCodeLength;
    private int customerCodePosition;
    /**
     * 1-based position of a single discount character; 0 means the format has none.
     */
    private int discountIdPosition;
    private String prefix;
    private boolean isExpireDate;
    private boolean isMonth;
    /**
     * When set, the last barcode character is the control digit.
     */
    private boolean isControlDigit;
    private boolean isAutoRecognize;
    private String formatName;

    /**
     * Defaults describe an active, auto-recognized 13-character format with no prefix, date,
     * customer code or discount, so isCustomerCardCode accepts any 13-character code.
     */
    public TCustomerCardFormat() {
        this.id = 0;
        this.externalId = "";
        this.isActive = true;
        this.codeLength = 13;
        this.prefixLength = 0;
        this.prefixPosition = 1;
        this.yearLength = 0;
        this.datePosition = 0;
        this.customerCodeLength = 0;
        this.customerCodePosition = 0;
        this.discountIdPosition = 0;
        this.prefix = "";
        this.isExpireDate = false;
        this.isMonth = false;
        this.isControlDigit = false;
        this.isAutoRecognize = true;
        this.formatName = "";
    }

    public TCustomerCardFormat(UdrStruct struct) throws UdrException {
        // The id is optional and defaults to 0; every other field is read unconditionally.
        if (struct.hasField("CustomerCardFormatId")) {
            this.id = struct.getFieldIntegerValue("CustomerCardFormatId");
        } else {
            this.id = 0;
        }
        this.externalId = struct.getFieldStringValue("ExternalId");
        this.isActive = struct.getFieldBooleanValue("IsActive");
        this.codeLength = struct.getFieldIntegerValue("CodeLength");
        this.prefixLength = struct.getFieldIntegerValue("PrefixLength");
        this.prefixPosition = struct.getFieldIntegerValue("PrefixPosition");
        // YearLength holds the length of the whole date section (2, 4 or 6), which isCardExpired
        // uses to decide whether month and day are present.
        this.yearLength = struct.getFieldIntegerValue("YearLength");
        this.datePosition = struct.getFieldIntegerValue("DatePosition");
        this.customerCodeLength = struct.getFieldIntegerValue("CustomerCodeLength");
        this.customerCodePosition = struct.getFieldIntegerValue("CustomerCodePosition");
        this.discountIdPosition = struct.getFieldIntegerValue("DiscountIdPosition");
        this.prefix = struct.getFieldStringValue("Prefix");
        this.isExpireDate = struct.getFieldBooleanValue("IsExpireDate");
        this.isMonth = struct.getFieldBooleanValue("IsMonth");
        this.isControlDigit = struct.getFieldBooleanValue("IsControlDigit");
        this.isAutoRecognize = struct.getFieldBooleanValue("IsAutoRecognize");
        this.formatName = struct.getFieldStringValue("Name");
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getExternalId() {
        return this.externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * With b true the statement inserts the id taken from the CustomerCardFormatId parameter; with
     * b false that column is left out. Creation and LastUpdate come from the server's GETDATE(),
     * so no parameters exist for them.
     */
    @Override
    public String toSQLInsert(boolean b) {
        return "INSERT INTO CustomerCardFormat (" +
                (b ? "CustomerCardFormatId, " : "") +
                "IsActive, Name, CodeLength, PrefixLength, PrefixPosition, " +
                "YearLength, CustomerCodeLength, CustomerCodePosition, DatePosition, " +
                "DiscountIdPosition, Prefix, IsExpireDate, IsMonth, IsControlDigit, IsAutoRecognize, " +
                "ExternalId, Creation, LastUpdate) VALUES (" +
                (b ? ":CustomerCardFormatId, " : "") +
                ":IsActive, :Name, :CodeLength, :PrefixLength, :PrefixPosition, " +
                ":YearLength, :CustomerCodeLength, :CustomerCodePosition, :DatePosition, " +
                ":DiscountIdPosition, :Prefix, :IsExpireDate, :IsMonth, :IsControlDigit, :IsAutoRecognize, " +
                ":ExternalId, GETDATE(), GETDATE())";
    }

    /**
     * Booleans are bound as 1 or 0. The list always carries CustomerCardFormatId, which
     * toSQLInsert references only when its flag is true and toSQLUpdate uses in its WHERE clause.
     */
    @Override
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
        params.add(TSqlDbNamedFactory.createParam("CustomerCardFormatId", this.id));
        params.add(TSqlDbNamedFactory.createParam("IsActive", this.isActive ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("Name", this.formatName));
        params.add(TSqlDbNamedFactory.createParam("CodeLength", this.codeLength));
        params.add(TSqlDbNamedFactory.createParam("PrefixLength", this.prefixLength));
        params.add(TSqlDbNamedFactory.createParam("PrefixPosition", this.prefixPosition));
        params.add(TSqlDbNamedFactory.createParam("YearLength", this.yearLength));
        params.add(TSqlDbNamedFactory.createParam("CustomerCodeLength", this.customerCodeLength));
        params.add(TSqlDbNamedFactory.createParam("CustomerCodePosition", this.customerCodePosition));
        params.add(TSqlDbNamedFactory.createParam("DatePosition", this.datePosition));
        params.add(TSqlDbNamedFactory.createParam("DiscountIdPosition", this.discountIdPosition));
        params.add(TSqlDbNamedFactory.createParam("Prefix", this.prefix));
        params.add(TSqlDbNamedFactory.createParam("IsExpireDate", this.isExpireDate ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsMonth", this.isMonth ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsControlDigit", this.isControlDigit ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsAutoRecognize", this.isAutoRecognize ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("ExternalId", this.externalId));
        return params;
    }

    /**
     * Maps each structure field name to its type. The names match those the UdrStruct constructor
     * reads and the named parameters bind, with Name holding formatName.
     */
    public static HashMap<String, UdrStruct.FieldType> getFields() {
        HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
        fields.put("CustomerCardFormatId", UdrStruct.FieldType.INTEGER);
        fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        fields.put("Name", UdrStruct.FieldType.STRING);
        fields.put("CodeLength", UdrStruct.FieldType.INTEGER);
        fields.put("PrefixLength", UdrStruct.FieldType.INTEGER);
        fields.put("PrefixPosition", UdrStruct.FieldType.INTEGER);
        fields.put("YearLength", UdrStruct.FieldType.INTEGER);
        fields.put("CustomerCodeLength", UdrStruct.FieldType.INTEGER);
        fields.put("CustomerCodePosition", UdrStruct.FieldType.INTEGER);
        fields.put("DatePosition", UdrStruct.FieldType.INTEGER);
        fields.put("DiscountIdPosition", UdrStruct.FieldType.INTEGER);
        fields.put("Prefix", UdrStruct.FieldType.STRING);
        fields.put("IsExpireDate", UdrStruct.FieldType.BOOLEAN);
        fields.put("IsMonth", UdrStruct.FieldType.BOOLEAN);
        fields.put("IsControlDigit", UdrStruct.FieldType.BOOLEAN);
        fields.put("IsAutoRecognize", UdrStruct.FieldType.BOOLEAN);
        fields.put("ExternalId", UdrStruct.FieldType.STRING);
        return fields;
    }

    //region Getters/Setters

    public int getCodeLength() {
        return this.codeLength;
    }

    public void setCodeLength(int value) {
        this.codeLength = value;
    }

    public int getPrefixLength() {
        return this.prefixLength;
    }

    public void setPrefixLength(int value) {
        this.prefixLength = value;
    }

    public int getPrefixPosition() {
        return this.prefixPosition;
    }

    public void setPrefixPosition(int value) {
        this.prefixPosition = value;
    }

    /**
     * Reads and writes yearLength, the length of the whole date section.
     */
    public int getExpireDateLength() {
        return this.yearLength;
    }

    public void setExpireDateLength(int value) {
        this.yearLength = value;
    }

    public int getDatePosition() {
        return this.datePosition;
    }

    public void setDatePosition(int value) {
        this.datePosition = value;
    }

    public int getCustomerCodeLength() {
        return this.customerCodeLength;
    }

    public void setCustomerCodeLength(int value) {
        this.customerCodeLength = value;
    }

    public int getCustomerCodePosition() {
        return this.customerCodePosition;
    }

    public void setCustomerCodePosition(int value) {
        this.customerCodePosition = value;
    }

    public int getDiscountIdPosition() {
        return this.discountIdPosition;
    }

    public void setDiscountIdPosition(int value) {
        this.discountIdPosition = value;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public boolean isExpireDate() {
        return this.isExpireDate;
    }

    public void setIsExpireDate(boolean value) {
        this.isExpireDate = value;
    }

    public boolean isMonth() {
        return this.isMonth;
    }

    public void setIsMonth(boolean value) {
        this.isMonth = value;
    }

    public boolean isControlDigit() {
        return this.isControlDigit;
    }

    public void setIsControlDigit(boolean value) {
        this.isControlDigit = value;
    }

    public boolean isAutoRecognize() {
        return this.isAutoRecognize;
    }

    public void setIsAutoRecognize(boolean value) {
        this.isAutoRecognize = value;
    }

    public String getFormatName() {
        return this.formatName;
    }

    public void setFormatName(String value) {
        this.formatName = value;
    }

    //endregion

    //region Methods from Object

    @Override
    public TCustomerCardFormat clone() {
        // All fields are primitives or Strings, so the shallow copy from Object.clone shares only
        // immutable String instances. Because the class implements Cloneable, super.clone does not
        // throw here; the null return is reached only through the catch.
        try {
            return (TCustomerCardFormat) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion

    public boolean isCustomerCardCode(String barcode) {
        // A barcode matches when its length equals codeLength and, if a prefix is configured, the
        // characters at the prefix position equal it. With no prefix (length or position 0), every
        // code of the right length matches, so such a format also accepts codes laid out for other
        // formats of that length.
        if (barcode.length() != getCodeLength()) {
            return false;
        }
        if ((getPrefixLength() <= 0) || (getPrefixPosition() <= 0)) {
            return true;
        }
        // Example: prefixPosition 1, prefixLength 2 and prefix "29" with barcode "2912345678901"
        // give substring(0, 2) = "29", which matches.
        String prefixCodeCard = barcode.substring(getPrefixPosition() - 1, getPrefixPosition() - 1 + getPrefixLength());
        if ((prefixCodeCard != null) && (prefixCodeCard.equals(getPrefix()))) {
            return true;
        }
        return false;
    }

    public boolean isCardExpired(String barcode) throws Exception {
        // Formats without an expiry date never report a card as expired.
        if (!isExpireDate()) {
            return false;
        }

        // Today at midnight, compared below against the last valid day of the card.
        IDateTime dateTime = TDateTimeFactory.createDateTime();
        dateTime.setTime(0, 0, 0);
        // The year is always the two characters starting at datePosition; month and day follow
        // only when the date section is long enough.
        String yy = barcode.substring(getDatePosition() - 1, getDatePosition() + 1);

        String mm;
        // With a year-only date (length below 4), the card runs to December of that year.
        if (getExpireDateLength() < 4) {
            mm = "12";
        } else {
            mm = barcode.substring(getDatePosition() + 1, getDatePosition() + 3);
        }

        String dd;
        // Without a day (length below 6), the last day of the month is used. For example, yy "25"
        // and mm "02" set calendar year 25, February, which has 28 days, so the card date becomes
        // "250228".
        if (getExpireDateLength() < 6) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Integer.parseInt(yy), Integer.parseInt(mm) - 1, 1);
            dd = Integer.toString(calendar.getActualMaximum(Calendar.DATE));
        } else {
            dd = barcode.substring(getDatePosition() + 3, getDatePosition() + 5);
        }

        // The assembled yyMMdd string is parsed, and the card counts as expired only when
        // compareTo of today's midnight against it returns exactly 1.
        IDateTime cd = TDateTimeFactory.createDateTime("yyMMdd", yy + mm + dd);
        return dateTime.compareTo(cd) == 1;
    }

    public String getDisplayFormat() {
        // Starts with codeLength '?' characters and overlays the prefix text, the date pattern,
        // one 'k' per customer-code character, 'r' at the discount position and 'x' in the last
        // place. Example: length 13, prefix "29" at 1, date length 4 at 3, customer code length 6
        // at 7 and a control digit give "29yymmkkkkkkx".
        char codeCharacter = CHAR_EMPTY;
        StringBuilder barcode = new StringBuilder("");
        for (int i = 0; i < getCodeLength(); i++) {
            barcode.append(CHAR_EMPTY);
        }

        if ((getPrefixLength() > 0) && (getPrefix().length() > 0) && (getPrefixPosition() > 0)) {
            int refPos = getPrefixPosition() - 1;
            int refLen = getPrefix().length();
            if (refPos < getCodeLength()) {
                // StringBuilder.replace clamps an end index past the current length, so a part
                // running off the end lengthens the builder; the final substring trims it back to
                // codeLength.
                barcode.replace(refPos, refPos + refLen, getPrefix());
            }
        }

        if (isExpireDate()) {
            int refPos = getDatePosition() - 1;
            int refLen = getExpireDateLength();
            String refStr = "";
            // Only lengths 2, 4 and 6 have a pattern.
            switch (refLen) {
                case 2:
                    refStr = "yy";
                    break;
                case 4:
                    refStr = "yymm";
                    break;
                case 6:
                    refStr = "yymmdd";
                    break;
            }
            if (refPos < getCodeLength()) {
                barcode.replace(refPos, refPos + refLen, refStr);
            }
        }

        if ((getCustomerCodeLength() > 0) && (getCustomerCodePosition() > 0)) {
            int refPos = getCustomerCodePosition() - 1;
            int refLen = getCustomerCodeLength();
            StringBuilder refStr = new StringBuilder("");
            for (int i = 0; i < getCustomerCodeLength(); i++) {
                refStr.append(CHAR_CUSTOMERCODE);
            }
            if (refPos < getCodeLength()) {
                // Example: customer code length 6 at position 10 of a 13-character code replaces
                // indexes 9 to 12 with six 'k', growing the builder to 15 before the final trim.
                barcode.replace(refPos, refPos + refLen, refStr.toString());
            }
        }

        if (getDiscountIdPosition() > 0) {
            codeCharacter = CHAR_DISCOUNT;
            int refPos = getDiscountIdPosition() - 1;
            int refLen = getDiscountIdPosition();
            if (refPos < getCodeLength()) {
                // The end index equals the 1-based position, so exactly one character, at index
                // position - 1, is replaced.
                barcode.replace(refPos, refLen, Character.toString(codeCharacter));
            }
        }

        if (isControlDigit()) {
            codeCharacter = CHAR_CONTROLDIGIT;
            // The control digit always takes the last character, overwriting whatever part was
            // placed there.
            barcode.replace(barcode.length() - 1, barcode.length(), Character.toString(codeCharacter));
        }
        return barcode.substring(0, getCodeLength());
    }

    @Override
    public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException {
        // Exports the layout for scserver: Mask from getScserverMask, Code as one 'D' per
        // customer-code character and Date as the yy pattern, alongside fixed Discount, CodeType
        // and Control values.
        TBasicUdrStruct result = new TBasicUdrStruct();
        result.addStringValue("Name", this.formatName);
        result.addStringValue("Mask", getScserverMask());
        result.addStringValue("Code", getScserverCode());
        result.addStringValue("Discount", "D");
        result.addStringValue("Prefix", getPrefix());
        result.addStringValue("Date", getScserverDate());
        result.addIntegerValue("CodeType", 0);
        result.addStringValue("Control", "k");
        return result;
    }

    /**
     * Returns one digit per barcode character, taken from the SCS_ constants. Each part is clipped
     * to end at codeLength and skipped if it starts beyond it. Parts are written in the order
     * prefix, date, customer code, discount, control, so later ones win on overlap. Example: the
     * layout from the getDisplayFormat example gives "1133332222225".
     */
    private String getScserverMask() {
        StringBuilder result = new StringBuilder("");
        for (int i = 0; i < getCodeLength(); i++) {
            result.append(SCS_UNINTERPRETED);
        }
        if ((getPrefixLength() > 0) && (getPrefix().length() > 0) && (getPrefixPosition() > 0)) {
            int refPos = getPrefixPosition() - 1;
            int refLen = getPrefix().length();
            // Clipping example: prefix "29" at position 13 of a 13-character code gives refPos 12
            // and cuts refLen from 2 to 1, so only index 12 becomes '1'.
            if (refPos + refLen > getCodeLength()) {
                refLen = getCodeLength() - refPos;
            }
            if (refPos < getCodeLength()) {
                for (int i = refPos; i < refPos + refLen; i++) {
                    result.setCharAt(i, SCS_PREFIX);
                }
            }
        }

        if (isExpireDate()) {
            int refPos = getDatePosition() - 1;
            int refLen = getExpireDateLength();
            if (refPos + refLen > getCodeLength()) {
                refLen = getCodeLength() - refPos;
            }
            if (refPos < getCodeLength()) {
                for (int i = refPos; i < refPos + refLen; i++) {
                    result.setCharAt(i, SCS_EXPDATE);
                }
            }
        }

        if ((getCustomerCodeLength() > 0) && (getCustomerCodePosition() > 0)) {
            int refPos = getCustomerCodePosition() - 1;
            int refLen = getCustomerCodeLength();
            if (refPos + refLen > getCodeLength()) {
                refLen = getCodeLength() - refPos;
            }
            if (refPos < getCodeLength()) {
                for (int i = refPos; i < refPos + refLen; i++) {
                    result.setCharAt(i, SCS_CUSTOMERCODE);
                }
            }
        }

        // The discount marks a single character and is ignored when its position lies past
        // codeLength.
        if ((getDiscountIdPosition() > 0) && (getDiscountIdPosition() <= getCodeLength())) {
            result.setCharAt(getDiscountIdPosition() - 1, SCS_DISCOUNT);
        }

        if (isControlDigit()) {
            // The last character ends as SCS_CONTROL, whatever part covered it before.
            result.replace(result.length() - 1, result.length(), Character.toString(CHAR_CONTROLDIGIT));
            result.setCharAt(result.length() - 1, SCS_CONTROL);
        }
        return result.substring(0, getCodeLength());
    }

    /**
     * One 'D' per customer-code character; empty when customerCodeLength is 0.
     */
    private String getScserverCode() {
        StringBuilder result = new StringBuilder("");
        for (int i = 0; i < getCustomerCodeLength(); i++) {
            result.append('D');
        }
        return result.toString();
    }

    /**
     * Empty when the format has no expiry date or its length is not 2, 4 or 6.
     */
    private String getScserverDate() {
        if (isExpireDate()) {
            int wrkInt = getExpireDateLength();
            switch (wrkInt) {
                case 2:
                    return "yy";
                case 4:
                    return "yymm";
                case 6:
                    return "yymmdd";
            }
        }
        return "";
    }

    /**
     * Rewrites every column except Creation, stamps LastUpdate with GETDATE() and selects the row
     * by CustomerCardFormatId, a name that the list from toSQLInsertParams always binds.
     */
    @Override
    public String toSQLUpdate() {
        return "UPDATE CustomerCardFormat SET " +
                "IsActive = :IsActive, Name = :Name, CodeLength = :CodeLength, " +
                "PrefixLength = :PrefixLength, PrefixPosition = :PrefixPosition, " +
                "YearLength = :YearLength, CustomerCodeLength = :CustomerCodeLength, " +
                "CustomerCodePosition = :CustomerCodePosition, DatePosition = :DatePosition, " +
                "DiscountIdPosition = :DiscountIdPosition, Prefix = :Prefix, " +
                "IsExpireDate = :IsExpireDate, IsMonth = :IsMonth, IsControlDigit = :IsControlDigit, " +
                "IsAutoRecognize = :IsAutoRecognize, " +
                "ExternalId = :ExternalId, " +
                "LastUpdate = GETDATE() " +
                "WHERE CustomerCardFormatId = :CustomerCardFormatId";
    }
}
