/*
 * Holds one numbered discount level with a rate, a name and an active flag, and maps it to UDR, to
 * the DiscountLevel table and to Scserver. The level number serves as the record id. It is the key
 * in the WHERE clause of toSQLUpdate and is sent to Scserver shifted down by one. The UDR
 * constructor reads exactly the four fields getFields lists.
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
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDiscountLevel implements Cloneable, IDbRecord, IScserverExportable {

    private int levelNumber;
    private boolean isActive;
    private INumber discountRate;
    private String name;


    /**
     * Defaults are level 0, active, rate zero and an empty name.
     */
    public TDiscountLevel() {
        // pusty konstruktor - ustawienie wartosci domyslnych
        this.levelNumber = 0;
        this.isActive = true;
        this.discountRate = TNumbersFactory.ZERO;
        this.name = "";
    }

    public TDiscountLevel(UdrStruct udr) throws UdrException {
        this.levelNumber = udr.getFieldIntegerValue("LevelNumber");
        this.isActive = udr.getFieldBooleanValue("IsActive");
        this.name = udr.getFieldStringValue("Name");
        this.discountRate = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("DiscountRate"));
    }

    @Override
    public int getId() {
        return levelNumber;
    }

    @Override
    public void setId(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public INumber getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(INumber discountRate) {
        this.discountRate = discountRate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toSQLInsert(boolean dictionary){
        return "INSERT INTO DiscountLevel (" +
                ((dictionary) ? "LevelNumber, " : "") +
                "DiscountRate, Name, IsActive, Creation, LastUpdate) VALUES (" +
                ((dictionary) ? ":LevelNumber, " : "") +
                ":DiscountRate, :Name, :IsActive, GETDATE(), GETDATE())";

    }

    @Override
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams(){
        // LevelNumber is added even when the insert leaves out that column, because toSQLUpdate
        // uses it in WHERE. IsActive is passed as 1 or 0.
        ArrayList<ISqlDbStatementNamedParam> param = new ArrayList<>();
        param.add(TSqlDbNamedFactory.createParam("LevelNumber", levelNumber));
        param.add(TSqlDbNamedFactory.createParam("DiscountRate", discountRate));
        param.add(TSqlDbNamedFactory.createParam("Name", name));
        param.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
        return param;
    }

    public static HashMap<String, UdrStruct.FieldType> getFields(){
        HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
        fields.put("LevelNumber", UdrStruct.FieldType.INTEGER);
        fields.put("DiscountRate", UdrStruct.FieldType.BIGDECIMAL);
        fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        fields.put("Name", UdrStruct.FieldType.STRING);
        return fields;
    }


    @Override
    public UdrStruct toUdrScserver (IDatabase database) throws UdrException, EDatabaseException{
        @SuppressWarnings("VisibleForTests")
        TBasicUdrStruct udr = new TBasicUdrStruct();

        // numeracja poziomow po stronie Scserver zaczyna sie od 0
        udr.addIntegerValue("LevelNumber",this.getId()-1);
        udr.addBigDecimalValue("DiscountValue",this.getDiscountRate().asBigDecimal());

        return udr;
    }

    @Override
    public String toSQLUpdate() {
        return "UPDATE DiscountLevel SET DiscountRate = :DiscountRate, Name = :Name, IsActive = :IsActive, " +
                "LastUpdate = GETDATE() WHERE LevelNumber = :LevelNumber";
    }
}
