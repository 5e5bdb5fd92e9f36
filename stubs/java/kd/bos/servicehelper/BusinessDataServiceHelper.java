/*
 * Stand-in for the host platform's BusinessDataServiceHelper (not the real one), written from this project's callers.
 * Loads detached copies of whole stored records (every field and entry, whatever the select list).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = Query.records(entity, filters, orderBy);
        DynamicObject[] copies = new DynamicObject[records.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = records.get(i).copy();
        }
        return copies;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> copies = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject record = DataStore.get(type.getName(), pk);
            if (record != null) {
                copies.add(record.copy());
            }
        }
        return copies.toArray(new DynamicObject[0]);
    }

    /**
     * This stub keeps no cache: each call runs a fresh load over the stored records and returns a
     * copy of the first match, or null when nothing matches, unlike the platform helper of this
     * name, which can answer from a cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] records = load(entity, selectFields, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
