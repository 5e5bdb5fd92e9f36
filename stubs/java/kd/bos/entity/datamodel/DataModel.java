/*
 * Stand-in for the host platform's DataModel (not the real one), written from this project's callers.
 * An IDataModel over one DynamicObject; row values go to the entry whose row type has the property.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class DataModel implements IDataModel {

    private final DynamicObject data;

    public DataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    /** The value in that row of the entry that has the property. */
    @Override
    public Object getValue(String name, int row) {
        return data.getDynamicObjectCollection(entryOf(name)).get(row).get(name);
    }

    /** Sets the value in that row of the entry that has the property. */
    @Override
    public void setValue(String name, Object value, int row) {
        data.getDynamicObjectCollection(entryOf(name)).get(row).set(name, value);
    }

    private String entryOf(String name) {
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property)._collectionItemPropertyType.getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }
}
