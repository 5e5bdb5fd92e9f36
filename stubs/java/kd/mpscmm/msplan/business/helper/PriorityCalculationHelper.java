/*
 * Stand-in for the msplan application's PriorityCalculationHelper (not the real one), written from this project's
 * callers. Sorts a data set by the sort fields of a stored msplan_priomodel.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PriorityCalculationHelper {

    /**
     * A new data set of ds's rows sorted by the model's entry rows (sortfield, sortdesc) in seq order;
     * empty values go last. A missing model (or one without sort fields) keeps the order.
     */
    public static DataSet sortByDataSet(long priorityModelId, DataSet ds) {
        List<DynamicObject> sorts = new ArrayList<>(QueryServiceHelper.query("msplan_priomodel",
                "entryentity.seq seq,entryentity.sortfield sortfield,entryentity.sortdesc sortdesc",
                new QFilter[] { new QFilter("id", "=", priorityModelId) }));
        sorts.sort(Comparator.comparingInt(s -> s.getInt("seq")));

        List<Row> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row);
        }
        Comparator<Row> order = null;
        for (DynamicObject sort : sorts) {
            String field = sort.getString("sortfield");
            if (StringUtils.isBlank(field)) {
                continue;
            }
            Comparator<Row> next = byField(field.trim(), sort.getBoolean("sortdesc"));
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            rows.sort(order);
        }
        return new ListDataSet(rows);
    }

    private static Comparator<Row> byField(String field, boolean desc) {
        return (a, b) -> {
            Object x = a.get(field);
            Object y = b.get(field);
            if (x == null || y == null) {
                return x == y ? 0 : (x == null ? 1 : -1);
            }
            int c = Values.compare(x, y);
            return desc ? -c : c;
        };
    }
}
