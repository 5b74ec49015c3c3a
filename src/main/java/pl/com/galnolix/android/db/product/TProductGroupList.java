/*
 * Builds a list of product groups from one UDR iterator, optionally dropping groups hidden on the
 * biller. It then links parents and children from a second iterator of GroupId/ChildGroupId pairs.
 * A SparseArray keyed by group id lets that second pass find groups without scanning the list. The
 * rest of the class offers lookups and a child-to-parent id map built from those links.
 */
package pl.com.galnolix.android.db.product;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class TProductGroupList extends TList<TProductGroup> {

    /**
     * Informacja które grupy są w liście (aktywne, nieaktywne, wszystkie)
     */
    public final boolean hasActive;
    public final boolean hasNotActive;

    /**
     * Informacja czy grupy ukryte na bilerze zostały odfiltrowane
     */
    public final boolean hideOnHiddenOnBiller;

    /**
     * Groups are added in row order. A link is skipped when either id is null or refers to a group
     * not loaded, such as one filtered out as hidden. A null childGroupIterator leaves every group
     * without a parent. Neither iterator is closed here.
     */
    public TProductGroupList(UdrClosableIterator groupIterator, UdrClosableIterator childGroupIterator, boolean hideoOnHiddenOnBiller, boolean hasActive, boolean hasNotActive) throws UdrException {
        super();
        this.hasActive = hasActive;
        this.hasNotActive = hasNotActive;
        this.hideOnHiddenOnBiller = hideoOnHiddenOnBiller;

        SparseArray<TProductGroup> groupsArray = new SparseArray<TProductGroup>();
        while (groupIterator.next()) {
            UdrStruct udrStruct = groupIterator.getCurrentValue();
            TProductGroup group = new TProductGroup(udrStruct);
            if (!(hideoOnHiddenOnBiller && group.isHiddenOnBiller())) {
                add(group);
                // If two rows share a GroupId, the later one replaces the earlier in this map,
                // though both stay in the list.
                groupsArray.put(group.getGroupId(), group);
            }
        }

        if (childGroupIterator != null) {
            while (childGroupIterator.next()) {
                UdrStruct udrStruct = childGroupIterator.getCurrentValue();
                Integer groupId = udrStruct.getFieldIntegerValue("GroupId");
                Integer childGroupId = udrStruct.getFieldIntegerValue("ChildGroupId");
                if (groupId != null && childGroupId != null) {
                    TProductGroup group = groupsArray.get(groupId);
                    TProductGroup childGroup = groupsArray.get(childGroupId);
                    if (group != null && childGroup != null) {
                        group.addChildGroup(childGroup);
                    }
                }
            }
        }
    }

    /**
     * Maps each group id to its parent's id; groups without a parent have no entry. Example: group
     * 5 under group 2 gives 5 -> 2.
     */
    public SparseIntArray getTree() {
        SparseIntArray tree = new SparseIntArray();
        for (TProductGroup group : elements) {
            TProductGroup parentGroup = group.getParentGroup();
            if (parentGroup != null) {
                tree.put(group.getGroupId(), parentGroup.getGroupId());
            }
        }
        return tree;
    }

    public ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (TProductGroup group : getElements()) {
            names.add(group.getName());
        }
        return names;
    }

    public TProductGroup getById(int groupId) {
        for (TProductGroup group : getElements()) {
            if (group.getGroupId() == groupId)
                return group;
        }
        return null;
    }

    public TProductGroup getByExternalId(String externalId) {
        for (TProductGroup group : getElements()) {
            if (externalId.equals(group.getExternalId()))
                return group;
        }
        return null;
    }

    /**
     * Returns the index, in list order, of the first group with that id, or -1 when none matches.
     */
    public int getPosById(int groupId) {

        List<TProductGroup> groups = getElements();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getGroupId() == groupId)
                return i;
        }
        return -1;
    }
}
