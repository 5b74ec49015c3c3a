/*
 * Holds one currency amount of a receipt (the total, the same total in the foreign currency, and
 * the rate) and turns it into a parameterised INSERT for the ReceiptCurrency table. It is built
 * either directly from a TCurrency, taking the rate from that currency, or from a UdrStruct row.
 * toSQLInsert supplies the statement text and toSQLInsertParams the values for its named
 * placeholders, so the two must keep the same six names.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TBillerReceiptCurrency
{
    /**
     * Only PosId and ReceiptId are taken from it, and only when toSQLInsertParams runs, so they
     * reflect the document's ids at that moment rather than at construction.
     */
    private final ADoc doc;
    private final TCurrency currency;
    private final INumber total;
    private final INumber totalInCurrency;
    private final INumber currencyRate;

    public TBillerReceiptCurrency(ADoc doc, TCurrency currency, INumber total, INumber totalInCurrency)
    {
        this.doc = doc;
        this.currency = currency;
        this.total = total;
        this.totalInCurrency = totalInCurrency;
        // The rate is read once here, after currency is assigned, so this constructor needs a
        // non-null currency.
        this.currencyRate = this.currency.getRate();
    }

    public TBillerReceiptCurrency(ADoc doc, UdrStruct struct, TCurrencyList currencyList) throws UdrException
    {
        this.doc = doc;
        this.total = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("Total"));
        this.totalInCurrency = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("TotalInCurrency"));
        this.currencyRate = TNumbersFactory.createNumber(struct.getFieldBigDecimalValue("CurrencyRate"));
        // The TCurrency is looked up in the given list by CurrencyId, but the rate comes from the
        // row itself, not from that currency object.
        this.currency = currencyList.getById(struct.getFieldIntegerValue("CurrencyId"));
    }

    public INumber getTotal()
    {
        return total;
    }

    public INumber getTotalInCurrency()
    {
        return totalInCurrency;
    }

    public INumber getCurrencyRate()
    {
        return currencyRate;
    }

    public TCurrency getCurrency()
    {
        return currency;
    }

    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams()
    {
        ArrayList<ISqlDbStatementNamedParam> list = new ArrayList<ISqlDbStatementNamedParam>();
        list.add(TSqlDbNamedFactory.createParam("CurrencyId",
                currency.getCurrencyId()));
        list.add(TSqlDbNamedFactory.createParam("PosId",
                doc.getPosId()));
        list.add(TSqlDbNamedFactory.createParam("ReceiptId",
                doc.getReceiptId()));
        list.add(TSqlDbNamedFactory.createParam("CurrencyRate",
                currencyRate));
        list.add(TSqlDbNamedFactory.createParam("Total",
                total));
        list.add(TSqlDbNamedFactory.createParam("TotalInCurrency",
                totalInCurrency));
        return list;
    }

    /**
     * Builds a new map on each call naming the six columns and their types; its keys match the
     * named parameters produced by toSQLInsertParams.
     */
    static public HashMap<String, UdrStruct.FieldType> getFields()
    {
        HashMap<String, UdrStruct.FieldType> fieldsList = new HashMap<String, UdrStruct.FieldType>();
        fieldsList.put("CurrencyId", UdrStruct.FieldType.INTEGER);
        fieldsList.put("PosId", UdrStruct.FieldType.INTEGER);
        fieldsList.put("ReceiptId", UdrStruct.FieldType.INTEGER);
        fieldsList.put("CurrencyRate", UdrStruct.FieldType.BIGDECIMAL);
        fieldsList.put("Total", UdrStruct.FieldType.BIGDECIMAL);
        fieldsList.put("TotalInCurrency", UdrStruct.FieldType.BIGDECIMAL);
        return fieldsList;
    }

    @Override
    public String toString()
    {
        // Prints the currency followed by the foreign amount with two decimals; for example an
        // amount of 12.5 shows as "12.50".
        return currency.toString() + " = " + totalInCurrency.toStringFormatted("0.00");
    }

    public String toSQLInsert()
    {
        return "INSERT INTO ReceiptCurrency (" +
                "CurrencyId, " +
                "PosId, " +
                "ReceiptId, " +
                "CurrencyRate, " +
                "Total, " +
                "TotalInCurrency" +
                ") VALUES(" +
                ":CurrencyId, " +
                ":PosId, " +
                ":ReceiptId, " +
                ":CurrencyRate, " +
                ":Total, " +
                ":TotalInCurrency)";
    }
}
