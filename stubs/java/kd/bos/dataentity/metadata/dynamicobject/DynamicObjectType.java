/*
 * Stand-in for the host platform's DynamicObjectType (not the real one), written from this project's callers.
 * The type of an entity or entry row: its properties by name. Types are read from schema files by
 * EntityMetadataCache, or built in code with addField (for forms whose columns are made at run time).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> propertyMap = new HashMap<>(16);

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return propertyMap.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Adds a field of a schema type (text, decimal, long, int, date, boolean, basedata:x, mulbasedata:x). */
    public IDataEntityProperty addField(String name, String fieldType) {
        FieldProp prop;
        if (fieldType.startsWith("basedata:")) {
            prop = new BasedataProp(name, fieldType);
        } else if (fieldType.startsWith("mulbasedata:")) {
            prop = new MulBasedataProp(name, fieldType);
        } else {
            prop = new FieldProp(name, fieldType);
        }
        addProperty(prop);
        return prop;
    }

    protected void addProperty(IDataEntityProperty prop) {
        properties.add(prop);
        propertyMap.put(prop.getName(), prop);
    }
}
