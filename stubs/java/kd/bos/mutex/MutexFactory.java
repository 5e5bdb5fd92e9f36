/*
 * Stand-in for the host platform's MutexFactory (not the real one), written from this project's callers.
 * Gives a DataMutex whose locks are stored bos_datalock records {objectid, entitykey, operationkey}.
 */
package kd.bos.mutex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexFactory {

    private static final String LOCK_ENTITY = "bos_datalock";
    private static final Object GUARD = new Object();

    public static DataMutex createDataMutex() {
        return new StoredDataMutex();
    }

    private static class StoredDataMutex implements DataMutex {

        @Override
        public boolean require(MutexLockInfo lockInfo) {
            synchronized (GUARD) {
                QFilter[] filters = lockFilter(lockInfo.getObjectId(), lockInfo.getEntityKey(), lockInfo.getOperationKey());
                if (QueryServiceHelper.exists(LOCK_ENTITY, filters)) {
                    return false;
                }
                DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
                lock.set("objectid", lockInfo.getObjectId());
                lock.set("entitykey", lockInfo.getEntityKey());
                lock.set("operationkey", lockInfo.getOperationKey());
                SaveServiceHelper.save(new DynamicObject[] { lock });
                return true;
            }
        }

        @Override
        public boolean release(String objectId, String entityKey, String operationKey) {
            synchronized (GUARD) {
                return DeleteServiceHelper.delete(LOCK_ENTITY, lockFilter(objectId, entityKey, operationKey)) > 0;
            }
        }

        @Override
        public void close() {
        }

        private static QFilter[] lockFilter(String objectId, String entityKey, String operationKey) {
            QFilter filter = new QFilter("objectid", "=", objectId);
            filter.and(new QFilter("entitykey", "=", entityKey));
            filter.and(new QFilter("operationkey", "=", operationKey));
            return new QFilter[] { filter };
        }
    }
}
