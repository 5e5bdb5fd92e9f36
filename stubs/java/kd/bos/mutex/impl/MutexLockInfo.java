/*
 * Stand-in for the host platform's MutexLockInfo (not the real one), written from this project's callers.
 * Describes one lock request; the stand-in keeps the object id, entity key and operation key.
 */
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String objectId;
    private final String entityKey;
    private final String operationKey;

    /** groupId, lockGroup, the flag and the last text are accepted but not used by the stand-in. */
    public MutexLockInfo(String objectId, String groupId, String lockGroup, String entityKey, String operationKey,
            boolean flag, String route) {
        this.objectId = objectId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
