/*
 * Stand-in for the host platform's DeleteServiceHelper (not the real one), written from this project's callers.
 * Removes the stored records that the filters match.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> records = Query.records(entity, filters, null);
        for (DynamicObject record : records) {
            DataStore.table(entity).remove(record.get("id"));
        }
        return records.size();
    }
}
