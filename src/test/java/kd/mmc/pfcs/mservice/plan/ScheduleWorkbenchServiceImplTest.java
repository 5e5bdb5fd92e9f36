/*
 * Drives ScheduleWorkbenchServiceImpl from a child view whose parent is a middle view whose parent
 * is the workbench, so every call has to climb two levels to reach the workbench grid. setUp
 * builds that chain and a grid of two pending rows (k1 with 10 and k2 with 60 of 100 scheduled)
 * for one material in a unit of precision 2. The first test walks the manual-edit path in order:
 * validate the selection, read its merge key, fetch the row and its material, fill a temp plan row
 * and a detail model, parse the typed quantity, then apply an edit through updateScheduleQty. Each
 * edit goes to row k2 and is checked by reading that row's quantities back from the workbench
 * model.
 */
package kd.mmc.pfcs.mservice.plan;

import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.mmc.pfcs.TestData;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;

/** The workbench's manual-edit service on a child view two levels below the workbench grid. */
class ScheduleWorkbenchServiceImplTest {

    /**
     * Serves both as the date passed to updateScheduleQty and as the name of the grid's decimal
     * column for that day's quantity.
     */
    private static final String DAY = "24/3/5";

    private final ScheduleWorkbenchService service = new ScheduleWorkbenchServiceImpl();
    private FormView workbench;
    private FormView child;
    private DynamicObject material;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The test later expects precision 2 and RoundingMode.DOWN for quantities in this unit.
        unit = saved("bd_measureunits", "name", "pcs", "precision", 2, "precisionaccount", "2");
        material = saved("bd_material", "name", "Bolt", "baseunit", unit);
        MainEntityType type = new MainEntityType("pfcs_scheduleworkbench");
        EntityType rows = type.addEntry("entryentity");
        rows.addField("mergekey", "text");
        rows.addField("materiel", "basedata:bd_material");
        rows.addField("sourceunit", "basedata:bd_measureunits");
        rows.addField("productorg", "basedata:bos_org");
        rows.addField("sourcebilltype", "text");
        // The quantity columns and the DAY column are all decimals.
        for (String qty : new String[] {"orderqty", "schduleqty", "scheduledunlockqty", "unscheduledqty", DAY}) {
            rows.addField(qty, "decimal");
        }
        DynamicObject data = new DynamicObject(type);
        // Row 0 is k1 with 10 scheduled, row 1 is k2 with 60 scheduled.
        pending(data, "k1", "10");
        pending(data, "k2", "60");
        workbench = new FormView(data);
        // The child's parent is middle and middle's parent is the workbench; the service is handed
        // child, or the workbench in edit.
        FormView middle = new FormView(new DynamicObject(new MainEntityType("pfcs_schedulemiddle")));
        middle.setParentView(workbench);
        child = new FormView(new DynamicObject(new MainEntityType("pfcs_scheduleedit")));
        child.setParentView(middle);
    }

    /** A pending row of order quantity 100 with the given quantity scheduled (all of it on DAY, unlocked). */
    private void pending(DynamicObject data, String mergeKey, String scheduled) {
        DynamicObject row = data.getDynamicObjectCollection("entryentity").addNew();
        BigDecimal qty = new BigDecimal(scheduled);
        // Unscheduled is 100 minus scheduled, so k2 gets 60 scheduled and 40 unscheduled, all of
        // it on DAY and none locked.
        Object[] values = {"mergekey", mergeKey, "materiel", material, "sourceunit", unit, "productorg", TestData.ORG,
            "sourcebilltype", "pom_mftorder", "orderqty", new BigDecimal(100), "schduleqty", qty,
            "scheduledunlockqty", qty, "unscheduledqty", new BigDecimal(100).subtract(qty), DAY, qty};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * Always edits row k2 on DAY; the tests show the subtract amount being added, so 5 turns 60
     * into 65.
     */
    private void edit(String subtract) {
        Map<String, String> variables = new HashMap<>();
        variables.put("subtract", subtract);
        variables.put("mergekey", "k2");
        variables.put("date", DAY);
        service.updateScheduleQty(workbench, variables);
    }

    private BigDecimal qty(String field) {
        // Reads row 1 (k2) from the live workbench model, so it sees what updateScheduleQty wrote.
        return workbench.getModel().getEntryEntity("entryentity").get(1).getBigDecimal(field);
    }

    @Test
    void selectedPendingRowFeedsTheManualEdit() {
        EntryGrid grid = workbench.getControl("entryentity");
        // The pick-one-pending-row message is returned both with no row selected and with two rows
        // selected; exactly one selected row gives null.
        assertEquals("请选中一行待排信息后录入。", service.validatepropertyChanged(child, null));
        grid.setSelectRows(0, 1);
        assertEquals("请选中一行待排信息后录入。", service.validatepropertyChanged(child, null));
        grid.setSelectRows(1);
        assertNull(service.validatepropertyChanged(child, null));

        String mergeKey = service.getSelectMergeKey(child);
        assertEquals("k2", mergeKey);
        DynamicObject order = service.getOrderDyn(child, mergeKey);
        // The returned row is the grid's own object, not a copy, and an unknown merge key gives
        // null.
        assertSame(workbench.getModel().getEntryEntity("entryentity").get(1), order);
        assertNull(service.getOrderDyn(child, "nokey"));
        assertEquals(material.getLong("id"), service.getOrderMaterial(child, order).getLong("id"));
        assertNull(service.getOrderMaterial(child, null));

        DynamicObject temp = record("pfcs_scheduleplan_manual").getDynamicObjectCollection("entryentity").addNew();
        // Copies org, source bill type, material and the order's sourceunit as unit onto the temp
        // row, and marks its datasource B.
        service.setTempPlanMatInfo(child, order, temp);
        assertEquals(TestData.ORG, temp.getLong("productorg_id"));
        assertEquals("pom_mftorder", temp.getString("sourcebilltype"));
        assertEquals(material.getLong("id"), temp.getLong("materiel_id"));
        assertEquals(unit.getLong("id"), temp.getLong("unit_id"));
        assertEquals("B", temp.getString("datasource"));

        ManualScheduleDetailModel detail = new ManualScheduleDetailModel();
        detail.setScheduleQty(new BigDecimal("7.456"));
        service.setDetailModelMatInfo(child, order, detail);
        assertEquals(Integer.valueOf(2), detail.getPrecision());
        assertEquals(RoundingMode.DOWN, detail.getRoundingMode());
        // 7.456 at precision 2 rounded DOWN shows as 7.45, between the material name and the unit
        // name.
        assertEquals("Bolt 7.45 pcs", service.getDetailModelShowValue(detail));

        // The typed text is trimmed before parsing, so " 12.5 " gives 12.5 and blank text gives
        // zero.
        Map<String, Object> info = service.getScheduleInfo(child, new PropertyChangedArgs(new ChangeData(" 12.5 ")));
        assertEquals(new BigDecimal("12.5"), info.get("scheduleQty"));
        assertEquals("", info.get("remark"));
        assertEquals(BigDecimal.ZERO, service.getScheduleInfo(child, new PropertyChangedArgs(new ChangeData(" "))).get("scheduleQty"));

        edit("5");
        // 60 + 5 = 65 scheduled and unlocked, and 100 - 65 = 35 unscheduled; row k1 keeps its 10.
        assertEquals(new BigDecimal(65), qty(DAY));
        assertEquals(new BigDecimal(65), qty("schduleqty"));
        assertEquals(new BigDecimal(65), qty("scheduledunlockqty"));
        assertEquals(new BigDecimal(35), qty("unscheduledqty"));
        assertEquals(new BigDecimal(10), workbench.getModel().getEntryEntity("entryentity").get(0).getBigDecimal(DAY));

        // The extension hooks return empty results in this implementation.
        assertTrue(service.getOrderDetailExtFields().isEmpty());
        assertTrue(service.setOrderQfilter(child).isEmpty());
        assertTrue(service.addHandleWeekDimension("week").isEmpty());
        assertTrue(service.addHandleNormalDimension().isEmpty());
        assertTrue(service.addNonWorkingDayGroups("1").isEmpty());
    }

    @Test
    void editPastTheOrderQuantityKeepsUnlockedAndUnscheduledWithinBounds() {
        edit("50");
        // 60 + 50 = 110 is recorded as scheduled, but unlocked is capped at the order quantity of
        // 100 and unscheduled floors at 0 instead of going to -10.
        assertEquals(new BigDecimal(110), qty(DAY));
        assertEquals(new BigDecimal(110), qty("schduleqty"));
        assertEquals(new BigDecimal(100), qty("scheduledunlockqty"));
        assertEquals(BigDecimal.ZERO, qty("unscheduledqty"));
    }
}
