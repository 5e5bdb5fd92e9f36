/*
 * Drives the production-line schedule helpers against the in-memory TestData store. The areas
 * covered are merge keys computed for plans and rewritten on stored orders and plans, plan
 * decreases written back to pending orders, non-source orders created from plans, the
 * over-order-quantity check and the duplicate-plan check. Each test starts from a cleared store
 * holding one line, one unit and one material whose base unit is that unit, and the helpers below
 * build plans and pending orders around them. Write-back goes through a PlanWriteBackOrderContext
 * whose plan info is set before its order info. Results are read back from the store rather than
 * from the objects passed in.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import static kd.mmc.pfcs.TestData.ORG;
import static kd.mmc.pfcs.TestData.USER;
import static kd.mmc.pfcs.TestData.date;
import static kd.mmc.pfcs.TestData.param;
import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.row;
import static kd.mmc.pfcs.TestData.save;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.MapRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.TestData;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

class MergeKeyAndWriteBackTest {

    private static final String ORDER = "pfcs_unscheduledorders";
    private static final String PLAN = "pfcs_schedulplan_s";
    /**
     * Context id put on each order built by order() and on each write-back context these helpers
     * create.
     */
    private static final long CTX = 7L;

    /**
     * Ids of the line, unit and material saved by scene(); every plan and order built below refers
     * to them.
     */
    private long line;
    private long mat;
    private long unit;

    @BeforeEach
    void scene() {
        // The store is cleared first, so ids and counts, such as the single-order check in the
        // non-source tests, start from nothing.
        TestData.reset();
        line = saved("mpdm_workcentre", "number", "L1").getLong("id");
        unit = saved("bd_measureunits", "number", "pcs").getLong("id");
        mat = saved("bd_material", "number", "M1", "baseunit", unit).getLong("id");
    }

    /**
     * Builds an unsaved plan with the shared org, source bill type, material, unit and line, then
     * applies the name/value pairs in order, so a pair overrides the default of the same name; an
     * odd number of arguments makes nameValues[i + 1] run past the end.
     */
    private DynamicObject plan(Object... nameValues) {
        DynamicObject plan = record(PLAN, "productorg", ORG, "sourcebilltype", "pom", "materiel", mat, "unit", unit,
                "scheduleline", line);
        for (int i = 0; i < nameValues.length; i += 2) {
            plan.set((String) nameValues[i], nameValues[i + 1]);
        }
        return plan;
    }

    /** A stored pending order of CTX with one entry on the line. */
    private DynamicObject order(String billNo, String key, String demandDate, int unlockQty) {
        DynamicObject order = record(ORDER, "billno", billNo, "mergekey", key, "ctxid", CTX, "schedustatus", "A",
                "orderqty", new BigDecimal(100), "demanddate", date(demandDate));
        // Assigned and scheduled-unlocked quantities start equal, and the decreases below lower
        // both together, e.g. 50 becomes 40 and 40.
        return save(row(order, "entryentity", "calcline", line, "assaginedqty", new BigDecimal(unlockQty),
                "scheduledunlockqty", new BigDecimal(unlockQty)));
    }

    private DynamicObjectCollection entries(DynamicObject order) {
        // Reloads the order by id so assertions see what the write-back persisted, not the
        // in-memory record passed in; [0] assumes the order still exists.
        return BusinessDataServiceHelper.load(ORDER, "id", new QFilter[]{new QFilter("id", "=", order.getLong("id"))})[0]
                .getDynamicObjectCollection("entryentity");
    }

    /**
     * Runs the save-time write-back path: plan info, then order info for those plans, then auto
     * and manual models are added; only models with a negative schedule quantity get the subtract
     * step, and saveChangeOrder persists the changes at the end.
     */
    private static PlanWriteBackOrderContext writeBack(long paramId, DynamicObject... plans) {
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, CTX);
        context.setOperationKey("save");
        context.setPlanInfo(plans);
        context.setOrderInfo();
        PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
        PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
        for (PlanWriteBackOrderModel model : context.getWriteBackModelList()) {
            // signum() < 0 picks decreases; zero and positive quantities are left as the models
            // were built.
            if (model.getScheduleQty().signum() < 0) {
                PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, model);
            }
        }
        context.saveChangeOrder();
        return context;
    }

    /** Writes one decreased plan back to its source order, as a new change does. */
    private static void decreaseOnTheSourceOrder(DynamicObject plan) {
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(0L, CTX);
        context.setPlanInfo(new DynamicObject[]{plan});
        context.setOrderInfo();
        // Uses the single-plan model builder instead of the auto/manual pair, takes the first
        // model it yields and persists with saveNewChangeOrder.
        PlanWriteBackOrderHelper.addPlanWriteBackModel(context);
        PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, context.getWriteBackModelList().get(0));
        context.saveNewChangeOrder();
    }

    /**
     * Creates a pending order for a plan that has none, with its quantity keyed by plan id; the
     * returned model carries the new order's details, from which the caller can read the bill
     * number.
     */
    private static PlanWriteBackOrderModel nonSourceOrder(DynamicObject plan, int qty) {
        PlanWriteBackOrderModel model = new PlanWriteBackOrderModel();
        model.setPlanDynList(Collections.singletonList(plan));
        PlanWriteBackOrderHelper.saveNonSourceOrder(Collections.singletonList(model),
                Collections.singletonMap(plan.getLong("id"), new BigDecimal(qty)));
        return model;
    }

    @Test
    void mergeKeyJoinsSameDimensionsAndIsStoredByUpdateMergeKeyByFilter() {
        DynamicObject first = plan();
        DynamicObject same = plan();
        DynamicObject other = plan("materiel", saved("bd_material", "number", "M2").getLong("id"));
        // calKeyStr writes the key into the plan's own mergekey field, which the asserts then
        // read.
        MergeKeyHelper.calKeyStr(first);
        MergeKeyHelper.calKeyStr(same);
        MergeKeyHelper.calKeyStr(other);
        assertEquals(first.getString("mergekey"), same.getString("mergekey"));
        assertNotEquals(first.getString("mergekey"), other.getString("mergekey"));

        // An order keeps its unit in sourceunit; recomputing its key must give the plan's key,
        // while the second order, outside the filter, keeps old.
        DynamicObject order = saved(ORDER, "productorg", ORG, "sourcebilltype", "pom", "materiel", mat,
                "sourceunit", unit, "mergekey", "old");
        DynamicObject untouched = saved(ORDER, "materiel", mat, "mergekey", "old");
        ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id", "=", order.getLong("id")), ORDER);
        assertEquals(first.getString("mergekey"), QueryServiceHelper.queryOne(ORDER, "mergekey",
                new QFilter[]{new QFilter("id", "=", order.getLong("id"))}).getString("mergekey"));
        assertEquals("old", QueryServiceHelper.queryOne(ORDER, "mergekey",
                new QFilter[]{new QFilter("id", "=", untouched.getLong("id"))}).getString("mergekey"));

        // a plan holds its unit in "unit" only
        DynamicObject storedPlan = save(plan("mergekey", "old"));
        QFilter planFilter = new QFilter("id", "=", storedPlan.getLong("id"));
        ManualScheduleHelper.updateMergeKeyByFilter(planFilter, PLAN);
        assertEquals(first.getString("mergekey"), QueryServiceHelper.queryOne(PLAN, "mergekey",
                new QFilter[]{planFilter}).getString("mergekey"));
        // With an explicit dimension list only material and line feed the key, which must equal
        // calKeyStr over a MapRow of just those values; the last assertion shows the list passed
        // in is left unchanged.
        List<String> dims = new ArrayList<>(Arrays.asList("materiel", "scheduleline"));
        ManualScheduleHelper.updateMergeKeyByFilter(planFilter, PLAN, dims);
        Map<String, Object> values = new HashMap<>();
        values.put("materiel", mat);
        values.put("scheduleline", line);
        assertEquals(MergeKeyHelper.calKeyStr(new MapRow(values), dims), QueryServiceHelper.queryOne(PLAN, "mergekey",
                new QFilter[]{planFilter}).getString("mergekey"));
        assertEquals(Arrays.asList("materiel", "scheduleline"), dims);
    }

    @Test
    void updateMergeKeyByFilterLeavesOtherEntitiesAlone() {
        DynamicObject manual = saved("pfcs_scheduleplan_manual", "paramid", 1L);
        row(manual, "entryentity", "materiel", mat, "mergekey", "old");
        save(manual);
        // Entities other than the order and the plan are not rewritten, so the manual plan's entry
        // key stays old.
        ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id", "=", manual.getLong("id")), "pfcs_scheduleplan_manual");
        assertEquals("old", QueryServiceHelper.queryOne("pfcs_scheduleplan_manual", "entryentity.mergekey mergekey",
                null).getString("mergekey"));
    }

    @Test
    void manualDecreaseReducesTheOrderRankedLastFirst() {
        // the line rule's model (earliest demand first) wins over the computation parameter's (latest first)
        DynamicObject latestFirst = save(row(record("msplan_priomodel"), "entryentity", "sortfield", "demanddate", "sortdesc", true));
        DynamicObject earliestFirst = save(row(record("msplan_priomodel"), "entryentity", "sortfield", "demanddate", "sortdesc", false));
        saved("pfcs_prolineruledef", "createorg", ORG, "prolinenum", line, "demandlevel", earliestFirst.getLong("id"));
        DynamicObject scheme = saved("pfcs_prodschedulplandef", "requirepriomodel", latestFirst.getLong("id"));
        long paramId = saved("pfcs_proplanparamset", "produceorg", ORG, "proplansch", scheme.getLong("id")).getLong("id");
        // stored first but due later, so the line's model ranks it last
        DynamicObject late = order("O1", "K", "2024-01-10", 20);
        DynamicObject early = order("O2", "K", "2024-01-05", 50);

        // A decrease of 30 on key K: the order ranked last (O1, 20 unlocked) gives up all 20, and
        // the remaining 10 come from O2, so its 50 becomes 40.
        writeBack(paramId, plan("billno", "P1", "mergekey", "K", "scheduleqty", new BigDecimal(-30)));

        // its line entry is gone; the order's 100 stands in one entry without a line
        DynamicObjectCollection lateEntries = entries(late);
        assertEquals(1, lateEntries.size());
        assertNull(lateEntries.get(0).getDynamicObject("calcline"));
        assertEquals(0, new BigDecimal(100).compareTo(lateEntries.get(0).getBigDecimal("unscheduledqty")));
        DynamicObject entry = entries(early).get(0);
        assertEquals(0, new BigDecimal(40).compareTo(entry.getBigDecimal("scheduledunlockqty")));
        assertEquals(0, new BigDecimal(40).compareTo(entry.getBigDecimal("assaginedqty")));
    }

    @Test
    void planWithSourceOrderWritesBackToThatOrderOnlyAndMissingOrderFails() {
        DynamicObject late = order("O1", "K", "2024-01-10", 20);
        DynamicObject early = order("O2", "K", "2024-01-05", 50);
        // With a source order id only that order is reduced: O2 drops from 50 to 40 by the 10, and
        // O1 keeps its 20.
        decreaseOnTheSourceOrder(plan("billno", "P1", "mergekey", "K", "sourceorderid", early.getLong("id"),
                "scheduleqty", new BigDecimal(-10)));
        assertEquals(0, new BigDecimal(40).compareTo(entries(early).get(0).getBigDecimal("scheduledunlockqty")));
        assertEquals(0, new BigDecimal(20).compareTo(entries(late).get(0).getBigDecimal("scheduledunlockqty")));

        // An order in status E is not found for the plan, so the write-back throws a
        // KDBizException that names the plan's bill number P2.
        DynamicObject closed = order("O3", "K", "2024-01-01", 10);
        closed.set("schedustatus", "E");
        save(closed);
        KDBizException error = assertThrows(KDBizException.class, () -> writeBack(0L, plan("billno", "P2",
                "mergekey", "K", "sourceorderid", closed.getLong("id"), "scheduleqty", new BigDecimal(-5))));
        assertTrue(error.getMessage().contains("P2") && error.getMessage().contains("未找到对应的待排产订单"));
    }

    @Test
    void afterAnEntryIsRemovedTheEntryWithoutALineHoldsWhatTheLinesNoLongerHold() {
        // An order of 70 with two line entries: one of 30, all unlocked, and one of 40, of which
        // 25 are unlocked and 15 pushed.
        DynamicObject order = record(ORDER, "billno", "O1", "ctxid", CTX, "schedustatus", "A", "orderqty", new BigDecimal(70));
        row(order, "entryentity", "calcline", line, "assaginedqty", new BigDecimal(30), "scheduledunlockqty", new BigDecimal(30));
        save(row(order, "entryentity", "calcline", line, "assaginedqty", new BigDecimal(40),
                "scheduledunlockqty", new BigDecimal(25), "pushnum", new BigDecimal(15)));
        // The decrease of 38 takes the first entry's 30, removing it, then 8 of the second entry's
        // 25 unlocked, leaving 17 unlocked beside the untouched 15 pushed.
        decreaseOnTheSourceOrder(plan("billno", "P1", "sourceorderid", order.getLong("id"), "scheduleqty", new BigDecimal(-38)));

        // the second entry still holds 32 (17 scheduled + 15 pushed), so 70 - 32 stands without a line
        DynamicObjectCollection entries = entries(order);
        assertEquals(2, entries.size());
        assertEquals(0, new BigDecimal(32).compareTo(entries.get(0).getBigDecimal("assaginedqty")));
        assertNull(entries.get(1).getDynamicObject("calcline"));
        assertEquals(0, new BigDecimal(38).compareTo(entries.get(1).getBigDecimal("assaginedqty")));
        assertEquals(0, new BigDecimal(38).compareTo(entries.get(1).getBigDecimal("unscheduledqty")));
        // The header's order-level unscheduled quantity matches the line-less entry, 38.
        assertEquals(0, new BigDecimal(38).compareTo(BusinessDataServiceHelper.load(ORDER, "orderunscheduledqty",
                new QFilter[]{new QFilter("id", "=", order.getLong("id"))})[0].getBigDecimal("orderunscheduledqty")));
    }

    @Test
    void aNonSourceOrderWhosePlanIsWhollyDecreasedIsDeleted() {
        DynamicObject plan = save(plan("billno", "P1", "mergekey", "K"));
        // P1 gets a non-source order of 25, all of which the -25 below removes; P2's -5 lowers the
        // kept order from 20 to 15 in the same run.
        nonSourceOrder(plan, 25);
        DynamicObject kept = order("O1", "K2", "2024-01-10", 20);
        writeBack(0L, plan("billno", "P1", "mergekey", "K", "scheduleqty", new BigDecimal(-25)),
                plan("billno", "P2", "mergekey", "K2", "scheduleqty", new BigDecimal(-5)));
        // Only the kept order remains, so a non-source order reduced to zero is deleted rather
        // than left empty.
        assertEquals(1, BusinessDataServiceHelper.load(ORDER, "id", null).length);
        assertEquals(0, new BigDecimal(15).compareTo(entries(kept).get(0).getBigDecimal("scheduledunlockqty")));
    }

    @Test
    void judgeOverOrderQtyChecksAnIncreaseAgainstTheSourceOrder() {
        // Order of 100 with one entry on the line: 60 assigned and 40 unscheduled.
        DynamicObject order = record(ORDER, "billno", "O1", "productorg", ORG, "orderqty", new BigDecimal(100));
        save(row(order, "entryentity", "appointline", line, "assaginedqty", new BigDecimal(60),
                "unscheduledqty", new BigDecimal(40)));
        DynamicObject plan = save(plan("billno", "P1", "sourceorderid", order.getLong("id"), "scheduleqty", new BigDecimal(50)));
        DynamicObject other = save(plan("billno", "P2", "sourceorderid", order.getLong("id"), "scheduleqty", new BigDecimal(10)));
        // another plan of the order is being raised by 10 on the same line: room left is 100 - 60 + (40 - 10) = 70
        DynamicObject temp = record("pfcs_scheduleplan_manual", "paramid", 1L);
        save(row(temp, "entryentity", "planid", other.getLong("id"), "rowstatus", "B", "scheduleline", line,
                "scheduleqty", new BigDecimal(20)));
        ManualScheduleDetailModel detail = new ManualScheduleDetailModel();
        detail.setPlanId(plan.getLong("id"));
        detail.setScheduleQty(new BigDecimal(50));

        // Returns null when the new quantity fits: P1 stands at 50, so 40 is a decrease and 120 is
        // an increase of exactly 70, the room left.
        assertNull(PlanWriteBackOrderHelper.judgeOverOrderQty(detail, new BigDecimal(40), 1L));
        assertNull(PlanWriteBackOrderHelper.judgeOverOrderQty(detail, new BigDecimal(120), 1L));
        // 121 is an increase of 71, one past the room, and the message names the plan, the room
        // and the increase.
        String message = PlanWriteBackOrderHelper.judgeOverOrderQty(detail, new BigDecimal(121), 1L);
        assertTrue(message.contains("P1") && message.contains("70") && message.contains("71"), message);
        // Turning on the app parameter allowscheduleqtyoverlimit for the org lets the same
        // increase pass.
        param("app", "5/L44M=B4Z61", ORG, "allowscheduleqtyoverlimit", "true");
        assertNull(PlanWriteBackOrderHelper.judgeOverOrderQty(detail, new BigDecimal(121), 1L));

        // A plan with no source order is not checked, even at 500.
        detail.setPlanId(save(plan("billno", "P3", "scheduleqty", new BigDecimal(50))).getLong("id"));
        assertNull(PlanWriteBackOrderHelper.judgeOverOrderQty(detail, new BigDecimal(500), 1L));
    }

    @Test
    void saveNonSourceOrderStoresAnOrderPerModel() {
        DynamicObject plan = save(plan("billno", "P1", "mergekey", "K", "demandorg", ORG, "baseunit", unit));
        PlanWriteBackOrderModel model = nonSourceOrder(plan, 25);

        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDER, "id", null);
        assertEquals(1, orders.length);
        DynamicObject order = orders[0];
        assertEquals(mat, order.getLong("materiel_id"));
        assertEquals(unit, order.getLong("sourceunit_id"));
        assertEquals(ORG, order.getLong("productorg_id"));
        assertEquals("pom", order.getString("sourcebilltype"));
        assertEquals("K", order.getString("mergekey"));
        assertEquals(USER, order.getLong("creator_id"));
        // The plan sets neither creator nor datasource, so saveNonSourceOrder fills in the current
        // user and C itself.
        assertEquals("C", order.getString("datasource"));
        assertNotNull(order.getString("billno"));
        assertEquals(order.getString("billno"), model.getOrderDetailList().get(0).getBillNo());
        assertEquals(0, new BigDecimal(25).compareTo(order.getBigDecimal("orderqty")));
        DynamicObjectCollection entries = order.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        // The plan's line serves as both the appointed and the calculated line of the single
        // entry.
        assertEquals(line, entries.get(0).getLong("appointline_id"));
        assertEquals(line, entries.get(0).getLong("calcline_id"));
        assertEquals(0, new BigDecimal(25).compareTo(entries.get(0).getBigDecimal("scheduledunlockqty")));
    }

    @Test
    void judgePlanDuplicateBlocksASecondLivePlanOnceSwitchedOn() {
        long shift = saved("mpdm_shift", "number", "S1").getLong("id");
        DynamicObject manual = record("pfcs_scheduleplan_manual", "paramid", 1L);
        // A manual plan row in status A on the same material, line, shift and date as the checks
        // below.
        save(row(manual, "entryentity", "rowstatus", "A", "materiel", mat, "scheduleline", line, "shitfclass", shift,
                "scheduledate", date("2024-01-05")));
        // Without the bill parameter a duplicate is allowed and null comes back.
        assertNull(ManualScheduleHelper.judgePlanDuplicate(1L, mat, line, shift, date("2024-01-05")));

        // Once adjustonlyoneplan is on for the plan entity, the same row blocks the new plan with
        // a message.
        param("bill", PLAN, ORG, "adjustonlyoneplan", "true");
        assertTrue(ManualScheduleHelper.judgePlanDuplicate(1L, mat, line, shift, date("2024-01-05")).contains("不允许重复创建"));

        // A row in status C no longer counts, so the check passes again.
        manual.getDynamicObjectCollection("entryentity").get(0).set("rowstatus", "C");
        save(manual);
        assertNull(ManualScheduleHelper.judgePlanDuplicate(1L, mat, line, shift, date("2024-01-05")));
    }
}
