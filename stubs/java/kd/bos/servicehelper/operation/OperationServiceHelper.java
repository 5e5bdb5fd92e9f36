/*
 * Stand-in for the host platform's OperationServiceHelper (not the real one), written from this project's callers.
 * Runs the "save" operation on the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs) {
        return executeOperate(operationKey, entity, objs, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(objs);
        } else {
            result.setSuccess(false);
            result.setMessage("unknown operation " + operationKey);
        }
        return result;
    }
}
