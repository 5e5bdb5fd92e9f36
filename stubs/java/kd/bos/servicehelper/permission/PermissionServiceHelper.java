/*
 * Stand-in for the host platform's PermissionServiceHelper (not the real one), written from this project's callers.
 * A user holds a permission item iff a perm_userperm record grants it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String formId, String itemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and(new QFilter("appid", "=", appId));
        filter.and(new QFilter("formid", "=", formId));
        filter.and(new QFilter("permitem", "=", itemId));
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] { filter });
    }
}
