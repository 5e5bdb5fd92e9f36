/*
 * Stand-in for the host platform's SaveServiceHelper (not the real one), written from this project's callers.
 * Gives new records and entry rows ids (and rows their seq) and stores copies of them.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignId(obj);
            for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
                if (prop instanceof EntryProp) {
                    int seq = 0;
                    for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                        assignId(row);
                        seq++;
                        if (row.getInt("seq") == 0) {
                            row.set("seq", seq);
                        }
                    }
                }
            }
            DataStore.table(obj.getDynamicObjectType().getName()).put(obj.get("id"), obj.copy());
        }
        return objs;
    }

    private static void assignId(DynamicObject obj) {
        Object id = obj.get("id");
        if (id == null || id instanceof Long && (Long) id == 0) {
            obj.set("id", DataStore.nextId());
        } else {
            DataStore.seenId(id);
        }
    }
}
