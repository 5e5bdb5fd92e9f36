/*
 * Stand-in for the host platform's EntityType (not the real one), written from this project's callers.
 * An entity or entry row type; getFields gives its plain fields (entries and the implicit id and seq left out).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : getProperties()) {
            if (!(prop instanceof EntryProp) && !"id".equals(prop.getName()) && !"seq".equals(prop.getName())) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }
}
