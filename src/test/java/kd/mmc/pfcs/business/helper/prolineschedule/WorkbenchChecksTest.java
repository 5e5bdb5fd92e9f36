/*
 * Exercises SchedulePlanHelper's static checks and upkeep calls against the record and parameter
 * store that TestData resets before every test. Each test first stores records with saved, save,
 * record and row, or sets parameters with param. It then calls one group of helper methods and
 * asserts either what they return or what a later load or query reads back from the store.
 * Grid-shaped input comes from form, which builds an unsaved data object with an ischange header
 * flag and one entry of chosen columns. The clearLine tests use order to store a pending order,
 * firstRowOf to pick the row to clear and storedRows to reload the result.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import static kd.mmc.pfcs.TestData.param;
import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.row;
import static kd.mmc.pfcs.TestData.save;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.TestData;

/** Permissions, pending-order line upkeep, unsaved-change checks, clean-up and settings. */
class WorkbenchChecksTest {

    /**
     * Application id under which app-level parameters are stored with param; the over-limit switch
     * is stored under it in two tests.
     */
    private static final String APP = "5/L44M=B4Z61";

    @BeforeEach
    void setUp() {
        // Clears stored records and parameters, so each test starts from the shipped defaults and
        // sees no records saved by another test.
        TestData.reset();
    }

    /** A form data object whose entry holds rows of the given name/value pairs. */
    private static DynamicObject form(String entry, String[] fields, Object[]... rows) {
        // The header declares ischange as a boolean, so it reads false until
        // unsavedChangesAreFoundPerPage sets it.
        MainEntityType type = new MainEntityType("pfcs_testpage");
        type.addField("ischange", "boolean");
        EntityType rowType = type.addEntry(entry);
        // fields holds name/type pairs, so its length must be even; {"billno", "text", "dataid",
        // "long"} declares two columns, and an odd length would index past the end.
        for (int i = 0; i < fields.length; i += 2) {
            rowType.addField(fields[i], fields[i + 1]);
        }
        DynamicObject data = new DynamicObject(type);
        // Each element of rows is a name/value array for one entry row; passing no rows leaves the
        // entry empty.
        for (Object[] values : rows) {
            row(data, entry, values);
        }
        return data;
    }

    private static DynamicObject order(String status) {
        // Two identical rows, both pointing appointline and calcline at the same saved work centre
        // with peopleappointline true, so a test can tell the row it asked to clear from the one
        // it left alone.
        DynamicObject order = record("pfcs_unscheduledorders", "billno", "MO-" + status, "schedustatus", status);
        long line = saved("mpdm_workcentre", "name", "L1").getLong("id");
        row(order, "entryentity", "appointline", line, "calcline", line, "peopleappointline", true);
        row(order, "entryentity", "appointline", line, "calcline", line, "peopleappointline", true);
        // The returned object is the one whose order id and entry row ids firstRowOf and the tests
        // read.
        return save(order);
    }

    private static DynamicObjectCollection storedRows(DynamicObject order) {
        // Reloads from the store instead of reading the in-memory order, so the assertions see
        // what clearLine persisted; an id with no stored order would fail at the [0] index.
        return BusinessDataServiceHelper.load("pfcs_unscheduledorders", "id",
                new QFilter("id", "=", order.getLong("id")).toArray())[0].getDynamicObjectCollection("entryentity");
    }

    private static Map<Long, List<Long>> firstRowOf(DynamicObject order) {
        Map<Long, List<Long>> ids = new HashMap<>();
        // clearLine's input maps an order id to the entry row ids to clear; only the first row is
        // listed, so the second row acts as a control.
        ids.put(order.getLong("id"), Collections.singletonList(order.getDynamicObjectCollection("entryentity").get(0).getLong("id")));
        return ids;
    }

    @Test
    void buttonPermissionFollowsStoredGrants() {
        // An empty string means permitted: refresh passes with no grant stored, while clearline
        // returns the no-permission message that names the clear-production-line action.
        assertEquals("", SchedulePlanHelper.checkPremission("refresh", "pfcs_workbench", "pfcs"));
        assertEquals("当前账号无\"清空生产线\"权限，请联系管理处理。",
                SchedulePlanHelper.checkPremission("clearline", "pfcs_workbench", "pfcs"));
        // A grant row keyed by user, app, form and permission item; once it is stored, the same
        // clearline check returns an empty string.
        saved("perm_userperm", "user", TestData.USER, "appid", "pfcs", "formid", "pfcs_workbench", "permitem", "4VU60M2IP/YY");
        assertEquals("", SchedulePlanHelper.checkPremission("clearline", "pfcs_workbench", "pfcs"));
    }

    @Test
    void clearLineClearsTheListedRowsOfOpenOrders() {
        DynamicObject order = order("A");

        // clearLine returns the ids of the orders it changed, here the single open order.
        assertEquals(Collections.singleton(order.getLong("id")), SchedulePlanHelper.clearLine(firstRowOf(order)));

        DynamicObjectCollection rows = storedRows(order);
        // The cleared references read back as 0 because an unset reference's _id reads 0.
        assertEquals(0L, rows.get(0).getLong("appointline_id"));
        assertEquals(0L, rows.get(0).getLong("calcline_id"));
        assertFalse(rows.get(0).getBoolean("peopleappointline"));
        // The unlisted second row keeps its line and its flag.
        assertTrue(rows.get(1).getLong("appointline_id") > 0 && rows.get(1).getBoolean("peopleappointline"));
    }

    @Test
    void clearLineLeavesOrdersNotInStatusA() {
        DynamicObject order = order("B");

        // An order in status B is skipped, so the returned set is empty and its listed row is left
        // unchanged.
        assertTrue(SchedulePlanHelper.clearLine(firstRowOf(order)).isEmpty());

        DynamicObject row = storedRows(order).get(0);
        assertTrue(row.getLong("appointline_id") > 0 && row.getLong("calcline_id") > 0 && row.getBoolean("peopleappointline"));
    }

    @Test
    void missingOrderEntriesAndRowsWithoutLineAreNamed() {
        DynamicObject order = record("pfcs_unscheduledorders", "billno", "MO-1");
        // The first entry row has no line; the second has only calcline set.
        row(order, "entryentity");
        row(order, "entryentity", "calcline", saved("mpdm_workcentre", "name", "L1"));
        save(order);
        long id = order.getLong("id");
        DynamicObjectCollection stored = order.getDynamicObjectCollection("entryentity");
        // Grid rows name an order by dataid and a stored entry row by entryid; MO-1/9 points at
        // entry id 999, which the order does not have.
        DynamicObject grid = form("entryentity", new String[] {"billno", "text", "dataid", "long", "entryid", "long"},
                new Object[] {"billno", "MO-1/1", "dataid", id, "entryid", stored.get(0).getLong("id")},
                new Object[] {"billno", "MO-1/2", "dataid", id, "entryid", stored.get(1).getLong("id")},
                new Object[] {"billno", "MO-1/9", "dataid", id, "entryid", 999L});
        // Output parameter that collects, comma-joined, the billno of each selected row whose
        // stored entry has no line.
        StringJoiner noLine = new StringJoiner(",");

        // The return value names the rows whose entry is missing (only MO-1/9), and only MO-1/1 is
        // added to noLine, so a row with just calcline set counts as having a line.
        assertEquals("MO-1/9", SchedulePlanHelper.checkUnOrderExsit(grid.getDynamicObjectCollection("entryentity"),
                new int[] {0, 1, 2}, noLine));
        assertEquals("MO-1/1", noLine.toString());
    }

    @Test
    void assignedQuantityIsCheckedAgainstLockAndOrderQuantity() {
        String[] fields = {"assaginedqty", "decimal", "locknum", "decimal", "orderqty", "decimal", "dataid", "long"};
        // Rows 0 and 1 belong to the same order (dataid 1); row 2 belongs to order 2.
        DynamicObjectCollection rows = form("entryentity", fields,
                new Object[] {"assaginedqty", new BigDecimal(60), "locknum", new BigDecimal(70), "orderqty", new BigDecimal(100), "dataid", 1L},
                new Object[] {"assaginedqty", new BigDecimal(50), "locknum", BigDecimal.ZERO, "orderqty", new BigDecimal(100), "dataid", 1L},
                new Object[] {"assaginedqty", new BigDecimal(80), "locknum", BigDecimal.ZERO, "orderqty", new BigDecimal(100), "dataid", 2L})
                .getDynamicObjectCollection("entryentity");

        // Row 0 assigns 60 while 70 is locked, so the lock check fails first; row 2 assigns 80 of
        // 100 and passes.
        assertEquals("分配数量不能小于锁定数量。", SchedulePlanHelper.judgeUnScheduledqty(rows, 0));
        assertEquals("", SchedulePlanHelper.judgeUnScheduledqty(rows, 2));
        rows.get(0).set("locknum", BigDecimal.ZERO);
        // With the lock removed, row 1 is checked against the sum for order 1: 60 + 50 = 110
        // exceeds the order quantity of 100.
        assertEquals("对应待排订单的分配数量总和不能超过订单数量。", SchedulePlanHelper.judgeUnScheduledqty(rows, 1));
        param("app", APP, TestData.ORG, "allowscheduleqtyoverlimit", "true");
        // With allowscheduleqtyoverlimit true for this org, the same 110 of 100 is accepted.
        assertEquals("", SchedulePlanHelper.judgeUnScheduledqty(rows, 1));
    }

    @Test
    void unsavedChangesAreFoundPerPage() {
        DynamicObject manual = record("pfcs_scheduleplan_manual", "paramid", 7L);
        // The stored manual plan carries paramid 7 and holds one row with rowstatus B.
        save(row(manual, "entryentity", "rowstatus", "B"));
        FormView workbench = new FormView(form("entryentity", new String[0]));
        FormView adjust = new FormView(form("entryentity", new String[0]));
        // The adjust page finds its workbench through its parent view.
        adjust.setParentView(workbench);
        workbench.getPageCache().put("computparamid", "8");
        // computparamid 8 matches no stored plan, so nothing is unsaved; with 7 the plan stored
        // above is found and the check reports a change.
        assertFalse(SchedulePlanHelper.checkUnSaveData(adjust, "adjustpage"));
        workbench.getPageCache().put("computparamid", "7");
        assertTrue(SchedulePlanHelper.checkUnSaveData(adjust, "adjustpage"));

        DynamicObject data = form("entryentity", new String[] {"ismodif", "boolean", "ismodify", "boolean", "dataid", "long"},
                new Object[] {"ismodif", false, "ismodify", false, "dataid", 5L},
                new Object[] {"ismodif", false, "ismodify", false, "dataid", 0L});
        FormView page = new FormView(data);
        // With no flags set, page2 and page5 already report a change while page1, page3 and page4
        // do not; an unknown key such as page9 gives false.
        assertFalse(SchedulePlanHelper.checkUnSaveData(page, "page1"));
        assertTrue(SchedulePlanHelper.checkUnSaveData(page, "page2"));
        assertFalse(SchedulePlanHelper.checkUnSaveData(page, "page3"));
        assertTrue(SchedulePlanHelper.checkUnSaveData(page, "page5"));
        assertFalse(SchedulePlanHelper.checkUnSaveData(page, "page4"));
        assertFalse(SchedulePlanHelper.checkUnSaveData(page, "page9"));
        data.set("ischange", true);
        data.getDynamicObjectCollection("entryentity").get(0).set("ismodif", true);
        // After the header ischange flag and row 0's ismodif are set, page1 and page3 report a
        // change.
        assertTrue(SchedulePlanHelper.checkUnSaveData(page, "page1"));
        assertTrue(SchedulePlanHelper.checkUnSaveData(page, "page3"));

        DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
        // True while row 1 has dataid 0; once it gets id 6 and no row has ismodify set, the check
        // gives false.
        assertTrue(SchedulePlanHelper.checkEntryUnSaveData(page.getModel(), "entryentity", "ismodify"));
        rows.get(1).set("dataid", 6L);
        assertFalse(SchedulePlanHelper.checkEntryUnSaveData(page.getModel(), "entryentity", "ismodify"));
        assertFalse(SchedulePlanHelper.checkCollectionModify(rows, new int[0]));
        rows.get(1).set("ismodify", true);
        // Row 1 now has ismodify set: checking only index 0 misses it and gives false, while an
        // empty index array checks every row and gives true.
        assertFalse(SchedulePlanHelper.checkCollectionModify(rows, new int[] {0}));
        assertTrue(SchedulePlanHelper.checkCollectionModify(rows, new int[0]));
    }

    @Test
    void cleanUpDeletesCalendarsAndDisablesOwnRuleSets() {
        saved("pfcs_prodctcalandcapacity", "paramid", 7L);
        // Calendars for paramid 7 and 8, and two enabled rule sets, one last modified by the
        // current user and one by user 12.
        long kept = saved("pfcs_prodctcalandcapacity", "paramid", 8L).getLong("id");
        long own = saved("pfcs_prolineruleset", "enable", "1", "modifier", TestData.USER).getLong("id");
        long other = saved("pfcs_prolineruleset", "enable", "1", "modifier", 12L).getLong("id");

        SchedulePlanHelper.deleteCaldenrData(true, 7L);
        SchedulePlanHelper.deleteRuleData();

        // Only the paramid 8 calendar survives deleteCaldenrData(true, 7).
        assertEquals(Arrays.asList(kept), QueryServiceHelper.queryPrimaryKeys("pfcs_prodctcalandcapacity", null, "", -1));
        // deleteRuleData disables only the rule set whose modifier is the current user; the other
        // stays enabled.
        assertEquals("0", QueryServiceHelper.queryOne("pfcs_prolineruleset", "enable", new QFilter("id", "=", own).toArray()).getString("enable"));
        assertEquals("1", QueryServiceHelper.queryOne("pfcs_prolineruleset", "enable", new QFilter("id", "=", other).toArray()).getString("enable"));
    }

    @Test
    void settingsTakeStoredValuesOverShippedDefaults() {
        // With nothing stored, the shipped defaults apply: validation type A, both switches off
        // and pom_mftorder as the drop entity.
        assertEquals("A", SchedulePlanHelper.getScheduleDateValidateType());
        assertFalse(SchedulePlanHelper.getShowNoSourceOrder());
        assertFalse(SchedulePlanHelper.getAllowScheduleQtyOverLimit());
        assertEquals("pom_mftorder", SchedulePlanHelper.getDropEntity(TestData.ORG));

        // Bill-level settings are stored for org 0, while the over-limit switch is an app
        // parameter for TestData.ORG.
        param("bill", "pfcs_schedulplan_s", 0L, "scheduledatevalidatetype", "B");
        param("bill", "pfcs_schedulplan_s", 0L, "shownosourceorder", "true");
        // Upper-case TRUE is still read as true in the assertion below.
        param("app", APP, TestData.ORG, "allowscheduleqtyoverlimit", "TRUE");
        // The drop setting points this org at an entity object whose id is pom_mftorder_ext.
        saved("pfcs_dropsetting", "org", TestData.ORG, "targetentity", saved("bos_entityobject", "id", "pom_mftorder_ext"));

        assertEquals("B", SchedulePlanHelper.getScheduleDateValidateType());
        assertTrue(SchedulePlanHelper.getShowNoSourceOrder());
        assertTrue(SchedulePlanHelper.getAllowScheduleQtyOverLimit());
        // The over-limit switch is read per org: another org gets false, and the drop entity for
        // another org falls back to pom_mftorder.
        assertFalse(SchedulePlanHelper.getAllowScheduleQtyOverLimit(TestData.ORG + 1));
        assertEquals("pom_mftorder_ext", SchedulePlanHelper.getDropEntity(TestData.ORG));
        assertEquals("pom_mftorder", SchedulePlanHelper.getDropEntity(TestData.ORG + 1));
    }

    @Test
    void operationOptionAndErrorText() {
        // The four arguments, in order, become the fromWorkBench, paramId, ctxId and ishasright
        // variables.
        OperateOption option = SchedulePlanHelper.getScheduleOp("true", "7", "9", "false");
        assertEquals("true", option.getVariableValue("fromWorkBench"));
        assertEquals("7", option.getVariableValue("paramId"));
        assertEquals("9", option.getVariableValue("ctxId"));
        assertEquals("false", option.getVariableValue("ishasright"));

        OperationResult result = new OperationResult();
        result.setSuccess(false);
        // Each lambda is an error entry whose text is the given string.
        result.getAllErrorOrValidateInfo().add(() -> "A;");
        // With no message set, the result is the error texts alone; once a message is set it comes
        // first, followed by each error text in the order added.
        assertEquals("A;", SchedulePlanHelper.getErrDetail(result));
        result.setMessage("Save failed:");
        result.getAllErrorOrValidateInfo().add(() -> "B;");
        assertEquals("Save failed:A;B;", SchedulePlanHelper.getErrDetail(result));
    }
}
