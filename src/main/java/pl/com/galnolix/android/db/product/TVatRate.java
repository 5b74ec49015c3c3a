/*
 * Holds one VAT rate as a percentage plus tax-free and tech-zero flags, and converts it between
 * UDR structs, SQL parameters for the VatRate table and an integer code. The integer code is the
 * percentage times 100 for ordinary rates, -1 for tax-free and -3 for tech-zero. setValue decodes
 * those two codes back into flags with a zero value, and the UDR constructor passes stored values
 * through it. Gross and net amounts are found by multiplying or dividing by 1 + rate/100.
 * getMonitorableVatRate wraps the same object in an IVatRate view that reads and writes the
 * enclosing rate's value and flags but keeps its own identifier, deleted flag and optional
 * external-id override.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.retail.vatrate.VatRateInvalidParameterException;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TVatRate implements Comparable<TVatRate>,
        Cloneable, IScserverExportable {

    /**
     * Codes stored in place of a percentage; asIntValue writes them, and setValue turns them back
     * into flags with a zero value.
     */
    public static final int DBVAL_TAXFREE = -1;
    public static final int DBVAL_TECHZERO = -3;

    private int id;
    private String externalId;
    private boolean isActive;
    /**
     * Rate in percent, e.g. 23 for 23%; setValue, setTaxFree and setTechZero zero it whenever they
     * set a flag.
     */
    private INumber value;
    private boolean isTaxFree;
    private boolean isTechZero;

    /**
     * Goes through setValue, so new TVatRate(-1) is tax-free with value zero; id -1 marks a rate
     * not yet stored.
     */
    public TVatRate(INumber value) {
        setValue(value);
        this.id = -1;
        this.externalId = "";
        this.isActive = true;
    }

    /**
     * The printer's tax-free flag replaces the one setValue derived, and tech-zero is cleared; the
     * value is whatever setValue kept.
     */
    public TVatRate(IFiscalPrinter.IFPVatRate ifpVatRate) {
        setValue(ifpVatRate.getValue());
        isTaxFree = ifpVatRate.isTaxFree();
        isTechZero = false;
        this.id = -1;
        this.externalId = "";
        this.isActive = true;
    }

    /**
     * Reads the stored integer code: positive codes are hundredths of a percent, so 2300 becomes
     * 23.00, while -1 and -3 are left for setValue to decode. Missing fields fall back to zero, id
     * -1, active and an empty external id.
     */
    public TVatRate(UdrStruct vatRateStruct) throws UdrException {
        INumber value;
        if (vatRateStruct.hasField("Value")) {
            value = TNumbersFactory.createNumber(vatRateStruct.getFieldBigDecimalValue("Value"));
            if (value.isPositive())
                value = value.divideStd(TNumbersFactory.HUNDRED, 2);
        } else
            value = TNumbersFactory.ZERO;
        setValue(value);
        if (vatRateStruct.hasField("VatRateId"))
            this.id = vatRateStruct.getFieldIntegerValue("VatRateId");
        else
            this.id = -1;
        if (vatRateStruct.hasField("IsActive"))
            this.isActive = vatRateStruct.getFieldBooleanValue("IsActive");
        else
            this.isActive = true;
        if (vatRateStruct.hasField("ExternalId"))
            this.externalId = vatRateStruct.getFieldStringValue("ExternalId");
        else
            this.externalId = "";
    }

    public void setValue(INumber value) {
        // Rounding to a whole number before comparing lets any value that rounds to -3 or -1
        // select a flag; every other value is kept as given and clears both flags.
        int valueInt = value.round(0).asInt();
        if (valueInt == DBVAL_TECHZERO) {
            this.value = TNumbersFactory.ZERO;
            isTaxFree = false;
            isTechZero = true;
        } else if (valueInt == DBVAL_TAXFREE) {
            this.value = TNumbersFactory.ZERO;
            isTaxFree = true;
            isTechZero = false;
        } else {
            this.value = value;
            isTaxFree = false;
            isTechZero = false;
        }
    }

    public Integer getId() {
        return id;
    }

    public INumber getValue() {
        return value;
    }

    public boolean isTaxFree() {
        return isTaxFree;
    }

    public boolean isTechZero() {
        return isTechZero;
    }

    public boolean isActive() { return isActive; }

    public String getExternalId() { return externalId; }

    public void setExternalId(String externalId) { this.externalId = externalId; }

    public void setId(int id) { this.id = id; }

    /**
     * Clearing the flag leaves value at zero; the earlier rate is not restored.
     */
    public void setTaxFree(boolean taxFree) {
        this.isTaxFree = taxFree;
        if (taxFree) {
            this.isTechZero = false;
            this.value = TNumbersFactory.ZERO;
        }
    }

    public void setTechZero(boolean techZero) {
        this.isTechZero = techZero;
        if (techZero) {
            this.isTaxFree = false;
            this.value = TNumbersFactory.ZERO;
        }
    }

    public void setActive(boolean active) { this.isActive = active; }

    /**
     * Column types for the UDR form; the constructor does not read Letter, which belongs to the
     * letter map rows that TVatRateList reads.
     */
    public static HashMap<String, UdrStruct.FieldType> getFields() {
        HashMap<String, UdrStruct.FieldType> flds = new HashMap<String, UdrStruct.FieldType>();
        flds.put("VatRateId", UdrStruct.FieldType.INTEGER);
        flds.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        flds.put("Value", UdrStruct.FieldType.BIGDECIMAL);
        flds.put("ExternalId", UdrStruct.FieldType.STRING);
        flds.put("Letter", UdrStruct.FieldType.STRING);
        return flds;
    }

    /**
     * With withId false the VatRateId column is left out so the database assigns it; Creation and
     * LastUpdate both come from GETDATE().
     */
    public String toSQLInsert(boolean withId) {
        String sql = "INSERT INTO VatRate ("
                + (withId ? "VatRateId, " : "")
                + "IsActive, "
                + "Value, "
                + "ExternalId, "
                + "Creation, "
                + "LastUpdate) "
                + "VALUES ("
                + (withId ? ":VatRateId, " : "")
                + ":IsActive, "
                + ":Value, "
                + ":ExternalId, "
                + "GETDATE(), "
                + "GETDATE())";
        return sql;
    }

    /**
     * Parameter names match toSQLInsert and toSQLUpdate, and Value is the integer code, so 23% is
     * stored as 2300.
     */
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
        ArrayList<ISqlDbStatementNamedParam> lst = new ArrayList<>();
        lst.add(TSqlDbNamedFactory.createParam("VatRateId", id));
        lst.add(TSqlDbNamedFactory.createParam("IsActive",
                (isActive ? 1 : 0)));
        lst.add(TSqlDbNamedFactory.createParam("Value", asIntValue()));
        lst.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
        return lst;
    }

    /**
     * Inverse of the UDR constructor's decoding: 23 gives 2300, tax-free gives -1 and tech-zero
     * gives -3.
     */
    public int asIntValue() {
        if (isTaxFree)
            return TNumbersFactory.createNumber(DBVAL_TAXFREE)
                    .round(0).asInt();
        if (isTechZero)
            return TNumbersFactory.createNumber(DBVAL_TECHZERO)
                    .round(0).asInt();
        return value.multiply(TNumbersFactory.HUNDRED).asInt();
    }

    /**
     * Same codes as asIntValue but ordinary rates stay unscaled, so 23 stays 23 while tax-free
     * gives -1; compareTo relies on this to put both flagged rates below 0%.
     */
    public INumber asNumValue() {
        if (isTaxFree)
            return TNumbersFactory.createNumber(DBVAL_TAXFREE).round(0);
        else if (isTechZero)
            return TNumbersFactory.createNumber(DBVAL_TECHZERO).round(0);
        else
            return value;
    }

    /**
     * Example: netto 100 at value 23 gives 100 * 1.23 = 123. Flagged rates have value zero, so
     * brutto equals netto.
     */
    public INumber computeBruttoFrom(INumber netto) {
        // netto * (value / 100 + 1)
        return TNumbersFactory.createNumber(netto.multiply(value.moveDecimalPoint(-2)
                .add(TNumbersFactory.createNumber(1))));
    }

    @Override
    public String toString() {
        if (isTaxFree)
            return "zw";
        else if (isTechZero)
            return "zt";
        else
            return value.toStringFormatted("0.00");
    }

    /**
     * Ordering by asNumValue gives tech-zero (-3) < tax-free (-1) < 0% < positive rates.
     */
    @Override
    public int compareTo(TVatRate another) {
        return asNumValue().compareTo(another.asNumValue());
    }

    /**
     * Object.clone is shallow, so the copy shares the same INumber value; since the class
     * implements Cloneable the catch branch does not run.
     */
    @Override
    public TVatRate clone() {
        TVatRate cloned = null;
        try {
            cloned = (TVatRate)super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return cloned;
    }

    /**
     * Divides by 1 + rate/100 to 10 decimal places, e.g. 123 at 23 gives 100; a zero brutto is
     * returned as a copy without dividing.
     */
    public INumber computeNettoFrom(INumber brutto) {
        INumber bNumber = TNumbersFactory.createNumber(getNumericValueAsHundredth().add(TNumbersFactory.createNumber(1)));
        INumber result = null;
        if (brutto.isZero()) {
            result = TNumbersFactory.createNumber(brutto);
        } else {
            result = TNumbersFactory.createNumber(brutto.divideStd(bNumber,10));
        }
        return result;
    }

    public INumber getNumericValueAsHundredth() {
        // The decimal point is moved without rounding: 23 gives 0.23.
        return value.moveDecimalPoint(-2);
    }

    /**
     * Each call creates a new view with a null identifier and no external-id override, bound to
     * this same object.
     */
    public IVatRate getMonitorableVatRate() {
        return new TVatRateMonitorable();
    }

    @Override
    public UdrStruct toUdrScserver(IDatabase db) throws UdrException, EDatabaseException {
        TBasicUdrStruct udr = new TBasicUdrStruct();
        udr.addIntegerValue("VatRateId", id);
        udr.addStringValue("ExternalId", externalId);
        udr.addBigDecimalValue("Value", TNumbersFactory.createNumber(asIntValue()).asBigDecimal());
        return udr;
    }

    /**
     * Needs the parameters from toSQLInsertParams, including VatRateId for the WHERE clause;
     * Creation is left unchanged.
     */
    public String toSQLUpdate() {
        String sql = "UPDATE VatRate SET "
                + "IsActive = :IsActive, "
                + "Value = :Value, "
                + "ExternalId = :ExternalId, "
                + "LastUpdate = GETDATE() "
                + "WHERE VatRateId = :VatRateId";
        return sql;
    }

    /**
     * Keeps no rate of its own: value and flags live in the enclosing TVatRate, so a change made
     * through either object shows in both.
     */
    private class TVatRateMonitorable implements IVatRate {

        private static final int VAT_ZW = -1;
        /**
         * Initial loc_vat until fromString sets it.
         */
        private static final int VAT_NULL = -2;

        /**
         * Written by setWriteResult and copied by duplicate.
         */
        private boolean IsDeleted;
        private int loc_vat;
        private UdrIdentifier DbId;
        /**
         * null means the enclosing rate's external id is reported instead.
         */
        private String locExternalId;

        TVatRateMonitorable() {
            loc_vat = VAT_NULL;
            DbId = UdrFactory.createNullIdentifier();
            IsDeleted = false;
            locExternalId = null;
        }

        @Override
        public UdrIdentifier getId() { return DbId; }

        @Override
        public boolean isDeleted() { return IsDeleted; }

        @Override
        public String getName() {
            if (isTaxFree)
                return "zw";
            else if (isTechZero)
                return "zt";
            else
                return value.toStringFormattedNoTrailingZeros(2);
        }

        @Override
        public boolean isTaxFree() { return isTaxFree; }

        /**
         * Flagged rates read as zero here, because setValue and the setters zero the value when a
         * flag is set.
         */
        @Override
        public INumber getNumericValue() {
            return TVatRate.this.getValue();
        }

        /**
         * Like the outer method, this moves the decimal point without rounding: 23 gives 0.23
         * and 5.5 gives 0.055.
         */
        @Override
        public INumber getNumericValueAsHundredth() {
            // A zero rate is returned as a copy unchanged.
            if (getNumericValue().isZero()) {
                return TNumbersFactory.createNumber(getNumericValue());
            } else {
                return TNumbersFactory.createNumber(getNumericValue().moveDecimalPoint(-2));
            }
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        /**
         * Writes the enclosing rate's flags and clears tech-zero; marking tax-free sets value to zero.
         */
        @Override
        public void setTaxFree(boolean value) {
            TVatRate.this.setTaxFree(value);
            isTechZero = false;
        }

        @Override
        public void setNumericValue(INumber value)
                throws VatRateInvalidParameterException {
            TVatRate.this.setValue(value);
        }

        @Override
        public INumber computeNettoFrom(INumber brutto) {
            // Same arithmetic as the outer computeNettoFrom: 123 at 23 gives 100, to 10 decimals.
            INumber bNumber = TNumbersFactory.createNumber(getNumericValueAsHundredth().add(TNumbersFactory.createNumber(1)));
            INumber result = null;
            if (brutto.isZero()) {
                result = TNumbersFactory.createNumber(brutto);
            } else {
                result = TNumbersFactory.createNumber(brutto.divideStd(bNumber,10));
            }
            return result;
        }

        @Override
        public INumber computeBruttoFrom(INumber netto) {
            // netto * (rate / 100 + 1)
            return TNumbersFactory.createNumber(netto.multiply(getNumericValue().moveDecimalPoint(-2)
                    .add(TNumbersFactory.createNumber(1))));
        }

        @Override
        public INumber computeVatFromBrutto(INumber brutto) {
            // Example: 123 at 23 gives 123 - 100 = 23.
            return TNumbersFactory.createNumber(brutto.subtract(computeNettoFrom(brutto)));
        }

        @Override
        public INumber computeVatFromNetto(INumber netto) {
            // Example: 100 at 23 gives 100 * 0.23 = 23; a zero rate, tax-free and tech-zero
            // included, gives 0.
            if (getNumericValue().isZero())
                return TNumbersFactory.createNumber(0);
            else
                return TNumbersFactory.createNumber(netto.multiply(getNumericValueAsHundredth()));
        }

        @Override
        public void fromString(String text) throws VatRateInvalidParameterException {

            // Percent signs become spaces that trim removes, so "23%" and " 23 " both parse as 23.
            String rateText = text.replace('%', ' ').trim();

            // "asd" or "zw", in any letter case, marks the rate tax-free instead of being parsed.
            if (rateText.compareToIgnoreCase("asd") == 0 || rateText.compareToIgnoreCase("zw") == 0)
                setTaxFree(true);
            else {

                int iVatRate;
                try {
                    INumber percentage = TNumbersFactory.createNumber(rateText);
                    // Scaled to hundredths of a percent: "23" becomes 2300 and "5.5" becomes 550;
                    // the range check below works on this scale.
                    percentage = percentage.moveDecimalPoint(2);
                    iVatRate = percentage.asInt();
                } catch (Exception ex) {
                    // Any parse failure is reported as an invalid parameter.
                    throw new VatRateInvalidParameterException("");
                }
                // Accepts codes -1 up to 9900, that is -0.01 to 99.00 percent.
                if (iVatRate < -1 || iVatRate > 9900)
                    throw new VatRateInvalidParameterException("");

                // loc_vat and the enclosing rate's value both change.
                loc_vat = iVatRate;
                // Moving 2300 back two places gives 23 for the enclosing rate.
                TVatRate.this.setValue(TNumbersFactory.createNumber(iVatRate).moveDecimalPoint(-2));
            }
        }

        @Override
        public int compareTo(IVatRate aVatRate) {
            // Compares only the numeric value, so unlike the outer compareTo a tax-free, a
            // tech-zero and a 0% rate all compare equal.
            int cmp = getNumericValue().compareTo(aVatRate.getNumericValue());
            if (cmp == 0) {
                return 0;
            } else if (cmp < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public IVatRate duplicate(boolean aUdrParam) {
            // The copy is bound to the same enclosing TVatRate; its DbId stays the null identifier
            // unless aUdrParam is true.
            TVatRateMonitorable dup = new TVatRateMonitorable();
            dup.IsDeleted = IsDeleted;
            dup.loc_vat = loc_vat;
            if (locExternalId != null)
                dup.locExternalId = new String(locExternalId);
            if (aUdrParam)
                dup.DbId = DbId.duplicateUdr();
            return dup;
        }

        @Override
        public void setWriteResult(UdrStruct infoStruct) throws UdrException {
            // An identifier already assigned is kept; the deleted flag is replaced on every call.
            if (DbId.isNull())
                DbId = infoStruct.getFieldIdentifierValue("VatRateId").duplicateUdr();
            IsDeleted = infoStruct.getFieldBooleanValue("IsDeleted");
        }

        @Override
        public String getExternalId() {
            return locExternalId != null ? locExternalId : externalId;
        }

        @Override
        public void setExternalId(String externalId) {
            // Only the view's override changes; the enclosing rate's externalId, and so its SQL
            // and UDR output, stays as it was.
            locExternalId = externalId;
        }

        @Override
        public UdrStruct asUdr() {
            return null;
        }
    }

}
