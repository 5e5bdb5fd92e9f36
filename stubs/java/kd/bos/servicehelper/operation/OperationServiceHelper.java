/*
 * Stand-in for the host platform's OperationServiceHelper (not the real one), written from this project's callers.
 * Runs the "save" and "delete" operations on the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs) {
        return executeOperate(operationKey, entity, objs, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(objs);
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject obj : objs) {
                DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", obj.get("id"))});
            }
        } else {
            result.setSuccess(false);
            result.setMessage("unknown operation " + operationKey);
        }
        return result;
    }
}
