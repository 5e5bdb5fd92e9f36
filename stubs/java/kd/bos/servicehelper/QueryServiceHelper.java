/*
 * Stand-in for the host platform's QueryServiceHelper (not the real one), written from this project's callers.
 * Queries the in-memory store (see kd.bos.orm.Query for how rows are formed).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.MapRow;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

/**
 * Every method runs Query over the in-memory store; a negative top means no limit. queryDataSet
 * wraps each row in a MapRow and never reads algoKey. queryPrimaryKeys and exists look at distinct
 * matching records.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (Map<String, Object> row : Query.rows(entity, selectFields, filters, orderBy, -1)) {
            DynamicObject obj = result.addNew();
            obj.getValues().putAll(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entity, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>(16);
        for (Map<String, Object> row : Query.rows(entity, selectFields, filters, orderBy, top)) {
            rows.add(new MapRow(row));
        }
        return new ListDataSet(rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject record : Query.records(entity, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(record.get("id"));
        }
        return ids;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.records(entity, filters, null).isEmpty();
    }
}
