/*
 * Holds one monitoring record that TMonLogger builds and hands to the data-source writer: where
 * and by whom it happened (pos and operator ids), which application, module and operation type,
 * when, a description, and optionally the modified item, its table type and a change set. The
 * constructor chosen fixes the event kind, Comment or ChangeValue, and several getters normalise
 * absent values for readers.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

class TMonEvent implements IMonEvent {

    private UdrIdentifier posId = null;
    private UdrIdentifier operatorId = null;
    private UdrIdentifier modifiedItemId = null;
    /**
     * Starts as a fresh TMonChangeSet, so Comment events return a change set rather than null
     * unless setChangeSet passes null.
     */
    private TMonChangeSet changeset = new TMonChangeSet();

    private final IMonEvent.EEventType eventType;
    private final IDateTime operationTime;
    private final IMonTypeDef operationType;
    private final String description;
    private final IMonTypeDef appType;
    private final IMonTypeDef moduleType;
    /**
     * Left non-final because the plain Comment constructor never assigns it, and the chained
     * constructor below sets it afterwards.
     */
    private IMonTypeDef modifiedTableType;

    TMonEvent(final UdrIdentifier posId, final UdrIdentifier operatorId,
            final IMonTypeDef appType, final IMonTypeDef moduleType,
            final IMonTypeDef operationType, final IDateTime operationTime,
            final String description) {

        eventType = IMonEvent.EEventType.Comment;
        this.operationTime = operationTime;
        this.operationType = operationType;
        this.description = description;
        this.appType = appType;
        this.posId = posId;
        this.operatorId = operatorId;
        this.moduleType = moduleType;

    }

    TMonEvent(UdrIdentifier posId, UdrIdentifier operatorId,
            IMonTypeDef appType, IMonTypeDef moduleType,
            IMonTypeDef operationType, IDateTime operationTime,
            String description, TMonChangeSet changeSet,
            UdrIdentifier modifiedItemId, IMonTypeDef modifiedTableType) {

        eventType = IMonEvent.EEventType.ChangeValue;
        this.operationTime = operationTime;
        this.operationType = operationType;
        this.description = description;
        this.appType = appType;
        this.posId = posId;
        this.operatorId = operatorId;
        // Stores changeSet.copy() rather than the caller's object, so later edits to the passed
        // set do not reach this event; a null changeSet throws here.
        changeset = changeSet.copy();
        this.modifiedItemId = modifiedItemId;
        this.modifiedTableType = modifiedTableType;
        this.moduleType = moduleType;

    }

    TMonEvent(UdrIdentifier posId, UdrIdentifier operatorId,
            IMonTypeDef appType, IMonTypeDef moduleType,
            IMonTypeDef operationType, IDateTime operationTime,
            String description, UdrIdentifier modifiedItemId,
            IMonTypeDef modifiedTableType) {
        // Chains to the Comment constructor, so this event keeps kind Comment and the default
        // change set while also naming a modified item and table.
        this(posId, operatorId, appType, moduleType, operationType,
                operationTime, description);

        this.modifiedItemId = modifiedItemId;
        this.modifiedTableType = modifiedTableType;

    }

    @Override
    public IMonTypeDef getAppType() {
        return appType;
    }

    @Override
    public UdrIdentifier getPosId() {
        return posId;
    }

    @Override
    public UdrIdentifier getOperatorId() {
        return operatorId;
    }

    @Override
    public IMonEvent.EEventType getEventType() {
        return eventType;
    }

    @Override
    public IDateTime getOperationTime() {
        return operationTime;
    }

    @Override
    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public UdrIdentifier getModifiedItemId() {
        // A missing identifier and one whose isNull() is true both come back as null, so callers
        // need only one check.
        if (modifiedItemId != null && !modifiedItemId.isNull()) {
            return modifiedItemId;
        }
        return null;
    }

    @Override
    public IMonTypeDef getModifiedTableType() {
        return modifiedTableType;
    }

    @Override
    public IMonTypeDef getModuleType() {
        return moduleType;
    }

    @Override
    public IMonTypeDef getOperationType() {
        return operationType;
    }

    @Override
    public TMonChangeSet getChangeSet() {
        return changeset;
    }

    /**
     * Replaces the change set by reference, without the copy made in the ChangeValue constructor,
     * and leaves the event kind unchanged.
     */
    public void setChangeSet(final TMonChangeSet changeset) {
        this.changeset = changeset;
    }

}
