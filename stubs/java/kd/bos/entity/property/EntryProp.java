/*
 * Stand-in for the host platform's EntryProp (not the real one), written from this project's callers.
 * An entry (child collection) of an entity; the row type is the public field _collectionItemPropertyType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {

    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(DynamicObjectType rowType) {
        this._collectionItemPropertyType = rowType;
    }

    @Override
    public String getName() {
        return _collectionItemPropertyType.getName();
    }

    @Override
    public String getAlias() {
        return "t_" + getName();
    }
}
