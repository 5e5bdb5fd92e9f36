/*
 * Stand-in for the host platform's query engine (no host class of this name), written from this project's callers.
 * A query over an entity gives one flat row per row of the entry that its select list, filters or order name
 * (header values repeated; a record without entry rows gives one row). Paths are read through references;
 * a bare reference reads as its id, and a value never written reads as its column's default.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Builds flat rows from the records in DataStore's table for the entity. flat picks the first
 * entry that a dotted select, filter or order path names. It pairs each record with each row of
 * that entry, or with null when there is none, and keeps the pairs that pass every filter. It then
 * sorts by the order items from last to first, so the stable sorts leave the first item ranking
 * highest. read depends on the entryName that flat sets first, and it walks a path through
 * references, giving ids for objects and defaults for missing values.
 */
public class Query {

    private final MainEntityType type;
    private String entryName;

    private Query(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** Projected rows: column name (alias, or the path as written) to value. */
    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>(16);
        List<String> paths = new ArrayList<>(16);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
                paths.add(parts[0]);
            }
        }
        Query query = new Query(entity);
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (DynamicObject[] flat : query.flat(paths, filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>(columns.size() * 2);
            for (String[] column : columns) {
                row.put(column[1], query.read(flat, column[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** The stored records (not copies) that have a flat row matching the filters, each once. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        Set<DynamicObject> records = new LinkedHashSet<>(16);
        for (DynamicObject[] flat : new Query(entity).flat(new ArrayList<>(0), filters, orderBy)) {
            records.add(flat[0]);
        }
        return new ArrayList<>(records);
    }

    private List<DynamicObject[]> flat(List<String> paths, QFilter[] filters, String orderBy) {
        List<String> named = new ArrayList<>(paths);
        List<QFilter> filterList = new ArrayList<>(4);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filterList.add(filter);
                    named.addAll(filter.getProperties());
                }
            }
        }
        List<String[]> orders = new ArrayList<>(2);
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    orders.add(parts);
                    named.add(parts[0]);
                }
            }
        }
        for (String path : named) {
            IDataEntityProperty prop = type.getProperty(path.split("\\.")[0]);
            if (prop instanceof EntryProp && path.contains(".")) {
                entryName = prop.getName();
                break;
            }
        }
        List<DynamicObject[]> flats = new ArrayList<>(16);
        for (DynamicObject record : new ArrayList<>(DataStore.table(type.getName()).values())) {
            Collection<DynamicObject> rows = entryName == null ? null : record.getDynamicObjectCollection(entryName);
            if (rows == null || rows.isEmpty()) {
                addIfMatches(flats, new DynamicObject[]{record, null}, filterList);
            } else {
                for (DynamicObject row : rows) {
                    addIfMatches(flats, new DynamicObject[]{record, row}, filterList);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<DynamicObject[]> comparator = (a, b) -> Values.compare(read(a, order[0]), read(b, order[0]));
            flats.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return flats;
    }

    private void addIfMatches(List<DynamicObject[]> flats, DynamicObject[] flat, List<QFilter> filters) {
        for (QFilter filter : filters) {
            if (!filter.test(path -> read(flat, path))) {
                return;
            }
        }
        flats.add(flat);
    }

    private Object read(DynamicObject[] flat, String path) {
        String[] segments = path.split("\\.");
        DynamicObject current = flat[0];
        DynamicObjectType currentType = type;
        int start = 0;
        if (segments.length > 1 && segments[0].equals(entryName)) {
            current = flat[1];
            currentType = ((EntryProp) type.getProperty(entryName))._collectionItemPropertyType;
            start = 1;
        }
        for (int i = start; i < segments.length; i++) {
            String segment = segments[i];
            IDataEntityProperty prop = currentType == null ? null : currentType.getProperty(segment);
            if (i == segments.length - 1) {
                Object value = current == null ? null : current.get(segment);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).get("id");
                }
                if (value == null) {
                    value = prop instanceof FieldProp ? ((FieldProp) prop).getDefaultValue()
                            : "id".equals(segment) || segment.endsWith("_id") ? (Object) 0L : null;
                }
                return value;
            }
            DynamicObject next = current == null ? null : current.getDynamicObject(segment);
            if (next != null) {
                currentType = next.getDynamicObjectType();
            } else if (prop instanceof BasedataProp) {
                currentType = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            } else {
                currentType = null;
            }
            current = next;
        }
        return null;
    }
}
