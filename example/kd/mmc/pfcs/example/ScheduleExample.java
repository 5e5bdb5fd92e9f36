/*
 * Every record is stored before anything that refers to it, so the unit, material and line ids
 * exist by the time the conversion, rule, order and plan use them. The helpers then run in a fixed
 * sequence: the unit filter, a quantity conversion, the schedule dates of the stored parameter,
 * merge keys for the unsaved plan and the stored order, the org's line rules, and two parameter
 * reads. Each result goes to standard output, and nothing is removed afterwards.
 */
package kd.mmc.pfcs.example;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.MergeKeyHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ProdScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ManualDateModel;

/**
 * Does the host's part and no more: stores a material with its units, a production line rule, a computation
 * parameter, a pending order and a plan in the in-memory stand-in, sets the current user and org, then calls a
 * few of the helpers as their callers would and prints what they return.
 */
public class ScheduleExample {

    /**
     * ORG is written as createorg, produceorg and productorg below, and
     * queryProductLineRuleByOrgId and getDropEntity are also called with it, so all of these uses
     * must change together.
     */
    private static final long USER = 1L;
    private static final long ORG = 100L;

    public static void main(String[] args) {
        // The context is set before any record is stored or any helper runs, so everything below
        // runs under this user and org.
        RequestContext.set(USER, ORG);
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "name", "pcs", "precision", 0, "precisionaccount", "1");
        DynamicObject box = save("bd_measureunits", "number", "box", "name", "box", "precision", 2, "precisionaccount", "1");
        DynamicObject material = save("bd_material", "number", "M-001", "name", "Bolt", "baseunit", pcs, "createorg", ORG);
        save("bd_measureunitconv", "srcmuid", pcs, "desmuid", box, "numerator", 1, "denominator", 12);
        DynamicObject line = save("mpdm_workcentre", "number", "L1", "name", "Line 1");
        // The rule is built unsaved rather than through save(), because its entry row has to be
        // added before the record is stored.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pfcs_prolineruledef");
        set(rule, "number", "R1", "prolinenum", line, "status", "C", "enable", "1", "createorg", ORG, "auditortime", new Date());
        set(rule.getDynamicObjectCollection("m_entryentity").addNew(), "pronum", material, "protype", "bd_material",
                "beattime", new BigDecimal("30"), "timeunit", "C", "beat", BigDecimal.ONE);
        // The rule and its one entry row are stored in a single call.
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Granularity "A" is ScheduleGranularityEnum.CLASS, which schedules by shift; the plan
        // starts today at midnight and runs for 3 days.
        DynamicObject param = save("pfcs_proplanparamset", "number", "P1", "produceorg", ORG,
                "proplandate", today(), "plandays", 3, "granularity", "A");
        // The order's entry row assigns the whole 100 pcs to line L1; like the rule, the order is
        // stored only after that row is added.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pfcs_unscheduledorders");
        set(order, "billno", "MO-001", "productorg", ORG, "materiel", material, "sourceunit", pcs, "orderqty", new BigDecimal("100"),
                "schedustatus", "A", "sourcebilltype", "pom_mftorder");
        set(order.getDynamicObjectCollection("entryentity").addNew(), "appointline", line, "assaginedqty", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{order});
        // The plan is never stored; it gets the same org, material, unit, source bill type and
        // line as the order, so that the two merge keys printed at 65 can be compared.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
        set(plan, "productorg", ORG, "materiel", material, "unit", pcs, "sourcebilltype", "pom_mftorder", "scheduleline", line);

        QFilter unitFilter = ProdScheduleHelper.getUnitQFilter(material.getLong("id"));
        // The matching unit names are joined with ", ", and orElse gives an empty text when the
        // filter matches no unit.
        System.out.println("Units of Bolt: " + QueryServiceHelper.query("bd_measureunits", "name", unitFilter.toArray()).stream()
                .map(u -> u.getString("name")).reduce((a, b) -> a + ", " + b).orElse(""));
        System.out.println("30 pcs in boxes: " + SchedulePlanHelper.getDesQtyConv(material.getLong("id"), pcs.getLong("id"), new BigDecimal("30"), box));
        StringBuilder dates = new StringBuilder();
        for (ManualDateModel date : ManualScheduleHelper.getScheduleDateList(param.getLong("id"), false)) {
            // Each date gets a trailing space, and trim() at 61 removes the last one.
            dates.append(date.getDateStr()).append(' ');
        }
        System.out.println("Plan dates: " + dates.toString().trim());
        // calKeyStr writes "mergekey" onto the in-memory plan, which is read back at 65.
        MergeKeyHelper.calKeyStr(plan);
        ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id", "=", order.getLong("id")), "pfcs_unscheduledorders");
        // The order's key is read back from the store after the update, not taken from the order
        // object held here.
        String orderKey = QueryServiceHelper.queryOne("pfcs_unscheduledorders", "mergekey", new QFilter[]{new QFilter("id", "=", order.getLong("id"))}).getString("mergekey");
        System.out.println("Plan merge key: " + plan.getString("mergekey") + ", the order's: " + orderKey);
        for (Map.Entry<Long, DynamicObject> entry : SchedulePlanHelper.queryProductLineRuleByOrgId(ORG).entrySet()) {
            System.out.println("Line " + entry.getKey() + " follows rule " + entry.getValue().getLong("id"));
        }
        System.out.println("Schedule date validation: " + SchedulePlanHelper.getScheduleDateValidateType()
                + ", drop entity: " + SchedulePlanHelper.getDropEntity(ORG));
    }

    /**
     * This is for records without entry rows: the record is created, filled and stored at once,
     * and returned with its id.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The array holds name/value pairs. An odd length throws ArrayIndexOutOfBoundsException, a
     * name that is not a String throws ClassCastException, and a repeated name keeps its last
     * value.
     */
    private static DynamicObject set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /**
     * All time fields are zeroed so the parameter's plan date is today's local midnight, with no
     * time part.
     */
    private static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
