/*
 * Stand-in for the host platform's MainEntityType (not the real one), written from this project's callers.
 * The type of a whole entity: header fields, entries (EntryProp) and its database table.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>(4);
    private String table;

    /** A new type with its id field; idType is "long", or "text" for entities keyed by a number string. */
    public MainEntityType(String number) {
        this(number, "long");
    }

    public MainEntityType(String number, String idType) {
        super(number);
        table = "t_" + number;
        addField("id", idType);
        allEntities.put(number, this);
    }

    /** Adds an entry with its id and seq fields and returns its row type. */
    public EntityType addEntry(String name) {
        EntityType rowType = new EntityType(name);
        rowType.addField("id", "long");
        rowType.addField("seq", "int");
        addProperty(new EntryProp(rowType));
        allEntities.put(name, rowType);
        return rowType;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
