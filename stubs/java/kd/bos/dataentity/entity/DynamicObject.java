/*
 * Stand-in for the host platform's DynamicObject (not the real one), written from this project's callers.
 * A record or entry row: values by property name, dotted paths through references ("materiel.name"),
 * "<ref>_id" for a reference's id, live entry collections. A reference holds a DynamicObject or an id; an id
 * reads back as the stored record of the referenced entity (or a record holding only that id). A declared boolean
 * field with no value reads false.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>(16);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The names of the values held, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            return getDynamicObjectCollection(name);
        }
        if (values.containsKey(name)) {
            Object value = values.get(name);
            return prop instanceof BasedataProp ? referenced((BasedataProp) prop, value) : value;
        }
        if (prop != null) {
            return prop instanceof FieldProp && "boolean".equals(((FieldProp) prop).getFieldType()) ? Boolean.FALSE : null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            Object value = values.get(ref.getName());
            return value == null ? 0L : Values.normalizeId(value);
        }
        // An undeclared name that is neither a dotted path nor a "<ref>_id" reads null in this
        // stub, while the platform's DynamicObject throws for a property its type does not
        // declare.
        return null;
    }

    private BasedataProp refOfIdName(String name) {
        if (type == null || !name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty prop = type.getProperty(name.substring(0, name.length() - 3));
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    private static DynamicObject referenced(BasedataProp prop, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject stored = DataStore.get(prop.getBaseEntityId(), value);
        if (stored != null) {
            return stored;
        }
        MainEntityType refType;
        try {
            refType = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
        } catch (IllegalArgumentException e) {
            refType = new MainEntityType(prop.getBaseEntityId());
        }
        DynamicObject placeholder = new DynamicObject(refType);
        placeholder.set("id", value);
        return placeholder;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null) {
            BasedataProp ref = refOfIdName(name);
            if (ref != null) {
                prop = ref;
                name = ref.getName();
            }
        }
        if (prop instanceof BasedataProp || "id".equals(name)) {
            if (!(value instanceof DynamicObject)) {
                value = Values.normalizeId(value);
                if (value instanceof Long && (Long) value == 0 && !"id".equals(name)) {
                    value = null;
                }
            }
        }
        // Any name is stored here, declared or not, whereas the platform's DynamicObject rejects
        // setting a property its type lacks.
        values.put(name, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        DynamicObjectCollection collection;
        if (prop instanceof MulBasedataProp) {
            collection = new MulBasedataDynamicObjectCollection(((MulBasedataProp) prop).getRowType());
        } else {
            collection = new DynamicObjectCollection(prop instanceof EntryProp
                    ? ((EntryProp) prop)._collectionItemPropertyType : new DynamicObjectType(name));
        }
        values.put(name, collection);
        return collection;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /** A detached copy: entry rows copied, stored references kept as ids, dates copied. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                continue;
            }
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = ref.get("id") instanceof String || ref.getLong("id") != 0 ? ref.get("id") : ref.copy();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
