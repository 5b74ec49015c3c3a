/*
 * Models a product group that can sit in a parent/child tree, and converts it between a UDR
 * structure read in the constructor, named SQL statements for the ProductGroup table, and a UDR
 * structure for the scserver export. Links are kept on both sides: the parent's childGroups list
 * and the child's parentGroup field, which addChildGroup and setParentGroup update together.
 * getItemsCount can sum item counts down the tree. A customerAge of -1 means no age is set and is
 * written to SQL as null.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

public class TProductGroup implements Cloneable, IProductGroup, IScserverExportable {

    /**
     * Set only through addChildGroup or setParentGroup, which also keep the parent's childGroups
     * in step.
     */
    private TProductGroup parentGroup = null;
	private int id;
	private boolean isActive;
	private String externalId;
	private String name;
	private int itemsCount;
    private boolean isHiddenOnPanels;
    private boolean isHiddenOnBiller;
    private boolean isQuantityRequired;
    private boolean isWeightRequired;
    /**
     * -1 means no age; toSQLInsertParams sends null for it.
     */
    private int customerAge;
    private boolean isExisable;
    private ArrayList<TProductGroup> childGroups;
    private boolean isSerialNumberRequired = false;
	
	/**
	 * Defaults for a new group are id -1, active, visible everywhere, no requirements, no customer
	 * age and no children.
	 */
	public TProductGroup() {
		id = -1;
		isActive = true;
        externalId = "";
		name = "";
		itemsCount = 0;
        isHiddenOnPanels = false;
        isHiddenOnBiller = false;
        isQuantityRequired = false;
        isWeightRequired = false;
        customerAge = -1;
        isExisable = false;
        childGroups = new ArrayList<TProductGroup>();
	}

    /**
     * Name, GroupId, ItemCount, IsActive and ExternalId are read without a presence check, while
     * every later field is optional. A missing or null optional boolean becomes false, and a
     * missing or null CustomerAge becomes -1.
     */
    public TProductGroup(UdrStruct udrStruct) throws UdrException {
        name = udrStruct.getFieldStringValue("Name");
        id = udrStruct.getFieldIntegerValue("GroupId");
        itemsCount = udrStruct.getFieldIntegerValue("ItemCount");
        isActive = udrStruct.getFieldBooleanValue("IsActive");
        externalId = udrStruct.getFieldStringValue("ExternalId");
        childGroups = new ArrayList<TProductGroup>();
        if (udrStruct.hasField("HiddenOnPanels")) {
            Boolean isHiddenOnPanelsOwnOnly = udrStruct.getFieldBooleanValue("HiddenOnPanels");
            isHiddenOnPanels = isHiddenOnPanelsOwnOnly == null ? false : isHiddenOnPanelsOwnOnly;
        } else {
            isHiddenOnPanels = false;
        }
        if (udrStruct.hasField("HiddenOnBiller")) {
            Boolean isHiddenOnBillerOwnOnly = udrStruct.getFieldBooleanValue("HiddenOnBiller");
            isHiddenOnBiller = isHiddenOnBillerOwnOnly == null ? false : isHiddenOnBillerOwnOnly;
        } else {
            // Without its own HiddenOnBiller field, the group follows HiddenOnPanels, so
            // HiddenOnPanels must be read first. Moving this block above it would always give
            // false here.
            isHiddenOnBiller = isHiddenOnPanels;
        }
        if (udrStruct.hasField("QuantityRequired")) {
            Boolean isQuantityRequiredOwnOnly = udrStruct.getFieldBooleanValue("QuantityRequired");
            isQuantityRequired = isQuantityRequiredOwnOnly == null ? false : isQuantityRequiredOwnOnly;
        } else {
            isQuantityRequired = false;
        }
        if (udrStruct.hasField("WeightRequired")) {
            Boolean isWeightRequiredOwnOnly = udrStruct.getFieldBooleanValue("WeightRequired");
            isWeightRequired = isWeightRequiredOwnOnly == null ? false : isWeightRequiredOwnOnly;
        } else {
            isWeightRequired = false;
        }
        if (udrStruct.hasField("CustomerAge")) {
            Integer customerAgeOwnOnly = udrStruct.getFieldIntegerValue("CustomerAge");
            customerAge = customerAgeOwnOnly == null ? -1 : customerAgeOwnOnly;
        } else {
            customerAge = -1;
        }

        if (udrStruct.hasField("SerialNumberRequired")) {
            Boolean isSerialNumberRequiredOwnOnly = udrStruct.getFieldBooleanValue("SerialNumberRequired");
            isSerialNumberRequired = isSerialNumberRequiredOwnOnly == null ? false : isSerialNumberRequiredOwnOnly;
        } else {
            isSerialNumberRequired = false;
        }

        if (udrStruct.hasField("IsExisable")) {
            Boolean isExisableOwnOnly = udrStruct.getFieldBooleanValue("IsExisable");
            isExisable = isExisableOwnOnly == null ? false : isExisableOwnOnly;
        } else {
            isExisable = false;
        }
    }

    /**
     * Adds the link on both sides but does not remove the child from any earlier parent's list, so
     * a group that already has a parent would stay listed under both. setParentGroup handles
     * moving a group between parents.
     */
    void addChildGroup(TProductGroup childGroup) {
        childGroups.add(childGroup);
        childGroup.parentGroup = this;
    }

    public ArrayList<TProductGroup> getChildGroups() {
        return childGroups;
    }

    @Override
    public int getCustomerAge() {
        return 0;
    }

    /**
     * Detaches the group from its current parent's list first, then attaches it to the new one;
     * null leaves the group with no parent. Example: moving G from A to B removes G from
     * A.childGroups and adds it to B.childGroups. Passing the same parent again removes and
     * re-adds G, which puts it at the end of that list.
     */
    public void setParentGroup(TProductGroup newParentGroup) {
        if (parentGroup != null) {
            parentGroup.childGroups.remove(this);
        }
        parentGroup = newParentGroup;
        if (parentGroup != null) {
            parentGroup.childGroups.add(this);
        }
    }

    public TProductGroup getParentGroup() {
        return parentGroup;
    }

    @Override
	public String getName() {
		return name;
	}
	
	public int getGroupId() {
		return id;
	}

    @Override
    public UdrIdentifier getId() {
        return null;
    }

	public boolean isActive() {
		return isActive;
	}

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * A null external id is replaced with "-1" and stored. Later direct reads of the field, as in
     * toSQLInsertParams, see "-1" only after this getter has run.
     */
    @Override
	public String getExternalId() {
        if (externalId == null)
            externalId = "-1";
        return externalId;
	}

    public boolean isExisable() {
        return isExisable;
    }

    public void setExisable(boolean exisable) {
        isExisable = exisable;
    }


    /**
     * With false, returns only this group's own count; with true, adds the counts of all
     * descendants.
     */
    public int getItemsCount(boolean calculateRecursively) {
        if (calculateRecursively) {
            return calculateItemsCountRecursively(this);
        } else {
            return itemsCount;
        }
    }

    /**
     * Always called with group equal to this, so iterating this group's childGroups visits group's
     * children. Example: an own count of 3 with children holding 2 and 4 items and no
     * grandchildren gives 3 + 2 + 4 = 9.
     */
    private int calculateItemsCountRecursively(TProductGroup group) {
        int count = group.itemsCount;
        for (TProductGroup childGroup : childGroups) {
            count += childGroup.calculateItemsCountRecursively(childGroup);
        }
        return count;
    }

    @Override
    public boolean isHiddenOnPanels() {
        return isHiddenOnPanels;
    }

    public boolean isHiddenOnBiller() {
        return isHiddenOnBiller;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isQuantityRequired() {
        return false;
    }

    @Override
    public boolean isWeightRequired() {
        return false;
    }

    @Override
    public boolean isSerialNumberRequired() {
        return false;
    }

    public void setGroupId(int groupId) {
        id = groupId;
    }

    @Override
    public void setName(String n) {
		name = n;
	}

    public void setActive(boolean aActive) {
        isActive = aActive;
    }

    public void setHiddenOnPanels(boolean hiddenOnPanels) {
        isHiddenOnPanels = hiddenOnPanels;
    }

    public void setHiddenOnBiller(boolean hiddenOnBiller) {
        isHiddenOnBiller = hiddenOnBiller;
    }

    @Override
    public void setQuantityRequired(boolean quantityRequired) {

    }

    @Override
    public void setWeightRequired(boolean weightRequired) {

    }

    @Override
    public void setCustomerAge(int customerAge) {

    }

    /**
     * Returns a new map on each call. Its keys are the UDR field names the constructor reads.
     */
    public static HashMap<String, UdrStruct.FieldType> getFields() {
        HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
        fields.put("GroupId", UdrStruct.FieldType.INTEGER);
        fields.put("Name", UdrStruct.FieldType.STRING);
        fields.put("IsActive", UdrStruct.FieldType.BOOLEAN);
        fields.put("ExternalId", UdrStruct.FieldType.STRING);
        fields.put("ItemCount", UdrStruct.FieldType.INTEGER);
        fields.put("HiddenOnPanels", UdrStruct.FieldType.BOOLEAN);
        fields.put("HiddenOnBiller", UdrStruct.FieldType.BOOLEAN);
        fields.put("QuantityRequired", UdrStruct.FieldType.BOOLEAN);
        fields.put("WeightRequired", UdrStruct.FieldType.BOOLEAN);
        fields.put("SerialNumberRequired", UdrStruct.FieldType.BOOLEAN);
        fields.put("CustomerAge", UdrStruct.FieldType.INTEGER);
        fields.put("IsExisable",  UdrStruct.FieldType.BOOLEAN);
        return fields;
    }

    /**
     * withId false leaves out the GroupId column and placeholder so the database assigns the id.
     * Creation and LastUpdate come from GETDATE().
     */
    public String toSQLInsert(boolean withId) {
        String query = "INSERT INTO ProductGroup (" +
                (withId ? "GroupId, " : "") +
                "IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (" +
                (withId ? ":GroupId, " : "") +
                ":IsActive, :Name, :ExternalId, :HiddenOnPanels, :HiddenOnBiller, :QuantityRequired, :WeightRequired, :SerialNumberRequired, :IsExisable, :CustomerAge, GETDATE(), GETDATE())";
        return query;
    }

    /**
     * Binds all eleven values, GroupId included, and the same names cover every placeholder of
     * toSQLUpdate. Booleans are bound as 1 or 0.
     */
    public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
        params.add(TSqlDbNamedFactory.createParam("GroupId", id));
        params.add(TSqlDbNamedFactory.createParam("Name", name));
        params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
        params.add(TSqlDbNamedFactory.createParam("HiddenOnPanels", isHiddenOnPanels ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("HiddenOnBiller", isHiddenOnBiller ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("QuantityRequired", isQuantityRequired ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("WeightRequired", isWeightRequired ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("SerialNumberRequired", isSerialNumberRequired ? 1 : 0));
        params.add(TSqlDbNamedFactory.createParam("IsExisable", isExisable ? 1 : 0));
        // Integer.valueOf makes both branches of the conditional Integer objects, so null can be
        // passed without unboxing. Example: 18 binds 18, and -1 binds null.
        params.add(TSqlDbNamedFactory.createParam("CustomerAge", customerAge == -1 ? null : Integer.valueOf(customerAge)));
        return params;
    }

    @Override
	public String toString() {
		// For example, name Drinks with id 7 gives "Drinks[7]".
		return name + "[" + id + "]";
	}

  /**
   * This is a shallow copy: the clone shares the same childGroups list object and parentGroup
   * reference as the original. Changing the clone's children therefore changes the original's too.
   */
  @Override
    public TProductGroup clone() {
        TProductGroup clone = null;
        try {
            clone = (TProductGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    @Override
    public void setExternalId(String value) {
        externalId = value;
    }

    /**
     * Exports only id, external id, active flag, name, the two hidden flags and IsExisable; the
     * database argument is not used. IsExisable is written as a boolean, while the other flags are
     * written as 1 or 0.
     */
    @Override
    public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException {
        TBasicUdrStruct udr = new TBasicUdrStruct();
        udr.addIntegerValue("GroupId", id);
        udr.addStringValue("ExternalId", externalId);
        udr.addIntegerValue("IsActive", isActive ? 1 : 0);
        // A name longer than 40 characters is cut to its first 40; a shorter name is sent whole.
        udr.addStringValue("Name", name.length() > 40 ? name.substring(0, 40) : name);
        udr.addIntegerValue("HiddenOnPanels", isHiddenOnPanels ? 1 : 0);
        udr.addIntegerValue("HiddenOnBiller", isHiddenOnBiller ? 1 : 0);
        udr.addBooleanValue("IsExisable", isExisable);
        return udr;
    }

    @Override
    public UdrStruct asUdr() {
        return null;
    }

    @Override
    public IProductGroup duplicate(boolean copyId) {
        return null;
    }


    @Override
    public void setWriteResult(UdrStruct udrStruct) throws UdrException {
        // Nic...
    }

    /**
     * Updates every column except Creation, matched by GroupId.
     */
    public String toSQLUpdate() {
        String query = "UPDATE ProductGroup SET " +
                "IsActive = :IsActive, " +
                "Name = :Name, " +
                "ExternalId = :ExternalId, " +
                "HiddenOnPanels = :HiddenOnPanels, " +
                "HiddenOnBiller = :HiddenOnBiller, " +
                "QuantityRequired = :QuantityRequired, " +
                "WeightRequired = :WeightRequired, " +
                "SerialNumberRequired = :SerialNumberRequired, " +
                "IsExisable = :IsExisable, " +
                "CustomerAge = :CustomerAge, " +
                "LastUpdate = GETDATE() " +
                "WHERE GroupId = :GroupId";
        return query;
    }

}
