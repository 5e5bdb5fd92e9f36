package kd.mmc.pfcs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sets the scene for tests: an empty store, the current user and org, and records built from name/value pairs.
 */
public final class TestData {

    public static final long USER = 11L;
    public static final long ORG = 100L;

    private TestData() {
    }

    /** Empties the store and makes USER of ORG the current user. */
    public static void reset() {
        DataStore.clear();
        RequestContext.set(USER, ORG);
    }

    /** A new, unsaved record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        return fill(record, nameValues);
    }

    /** Adds a row to the record's entry with the given name/value pairs and returns the record. */
    public static DynamicObject row(DynamicObject record, String entry, Object... nameValues) {
        fill(record.getDynamicObjectCollection(entry).addNew(), nameValues);
        return record;
    }

    /** Stores the record (ids are given to it and its rows) and returns it. */
    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Stores a new record of the entity with the given name/value pairs. */
    public static DynamicObject saved(String entity, Object... nameValues) {
        return save(record(entity, nameValues));
    }

    /** Stores a bill ("bill") or app ("app") parameter value of the form for the org. */
    public static void param(String type, String formId, long org, String key, String value) {
        saved("bos_sysparam", "paramtype", type, "formid", formId, "org", org, "paramkey", key, "paramvalue", value);
    }

    /** The date of a "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" text, local time. */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static DynamicObject fill(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }
}
