/*
 * Stand-in for the host platform's BaseDataServiceHelper (not the real one), written from this project's callers.
 * Unit conversions from stored bd_measureunitconv records; an org sees the base data it created.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The conversion of that material between the units, else the one for any material (0), else null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        long material = materialId == null ? 0L : materialId;
        QFilter filter = new QFilter("srcmuid", "=", srcUnitId);
        filter.and(new QFilter("desmuid", "=", desUnitId));
        DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv",
                "id,material,srcmuid,desmuid,numerator,denominator", new QFilter[] { filter });
        DynamicObject general = null;
        for (DynamicObject conv : convs) {
            long convMaterial = conv.getLong("material");
            if (convMaterial == material) {
                return conv;
            }
            if (convMaterial == 0L && general == null) {
                general = conv;
            }
        }
        return general;
    }

    /** The org's own records of the entity (those it created). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        filters.add(getBaseDataFilter(entity, orgId));
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }
}
