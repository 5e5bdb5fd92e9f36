/*
 * Stand-in for the host platform's DataMutex (not the real one), written from this project's callers.
 * A data lock service: take a lock on (object, entity, operation) and release it.
 */
package kd.bos.mutex;

import java.io.Closeable;

import kd.bos.mutex.impl.MutexLockInfo;

public interface DataMutex extends Closeable {

    /** Takes the lock; false when it is already held. */
    boolean require(MutexLockInfo lockInfo);

    /** Releases the lock; false when no such lock was held. */
    boolean release(String objectId, String entityKey, String operationKey);
}
