/*
 * Builds one shared scene before each test: a shift system with two shifts, two lines under
 * different capacity rules, stored and calendar-service work days, and a manual plan with seven
 * rows. The tests then check how SchedulePlanHelper turns these into per-line, per-day work
 * calendars, workbench grid columns and cell data, and capacity load rates. Most tests begin with
 * getWorkCalendatModelByOrgId(paramId) and pass that day list on to column building, grid filling
 * or load-rate calculation, so that call comes first. Tests that change the parameter's
 * granularity or add plan rows save again before they query.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import static kd.mmc.pfcs.TestData.ORG;
import static kd.mmc.pfcs.TestData.date;
import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.row;
import static kd.mmc.pfcs.TestData.save;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.mmc.pfcs.TestData;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchServiceImpl;

/**
 * Work calendars, workbench grid and load rate. Scene: line L1 (beat rule, stored calendar
 * day D1 for the parameter, S2 ending at 18) and line L2 (daily-output rule, calendar days D1 work, D2 rest, D3 work), both on
 * shift system CS (S1 08-16, S2 16-20); plan from D1 for 3 days.
 */
class WorkCalendarGridTest {

    private static final Date D1 = date("2025-03-10");
    private static final Date D2 = date("2025-03-11");
    private static final Date D3 = date("2025-03-12");
    /**
     * Shift start and end times are stored as seconds since midnight, so 8 * H means 08:00.
     */
    private static final long H = 3600L;

    private long s1, s2, cs, l1, l2, m1, m2, m3, unit, paramId, rule1;
    private DynamicObject param, plans;

    @BeforeEach
    void scene() {
        TestData.reset();
        s1 = saved("mpdm_shift", "number", "S1").getLong("id");
        s2 = saved("mpdm_shift", "number", "S2").getLong("id");
        cs = save(row(row(record("mpdm_classsystem", "number", "CS"), "entryentity", "shift", s1, "starttime", 8 * H,
                "endtime", 16 * H), "entryentity", "shift", s2, "starttime", 16 * H, "endtime", 20 * H)).getLong("id");
        l1 = saved("mpdm_workcentre", "number", "L1", "name", "Line 1").getLong("id");
        l2 = saved("mpdm_workcentre", "number", "L2", "name", "Line 2").getLong("id");
        m1 = saved("bd_material", "name", "Bolt").getLong("id");
        m2 = saved("bd_material", "name", "Nut").getLong("id");
        m3 = saved("bd_material", "name", "Pin").getLong("id");
        unit = saved("bd_measureunits", "name", "pcs", "precision", 0, "precisionaccount", "1").getLong("id");
        // A changeover from m1 to m2 with a loss of 30 in time unit B, which the L1 rule below
        // refers to.
        long exchange = save(row(record("pfcs_exchangerule"), "entryentity", "prepronum", m1, "afterpronum", m2,
                "changeloss", new BigDecimal("30"), "timeunit", "B")).getLong("id");
        // The L1 rule rows give m1 a beat of 10 per 30 of unit B with 0.5 preparation, and m2 a
        // beat of 5 per 1 of unit A from 1 March. m3's row is valid only through 28 February, so
        // it has already expired by D1.
        DynamicObject r1 = rule(l1, cs, "C", "1", ORG, "2025-01-02");
        r1.set("prochangerules", exchange);
        row(r1, "m_entryentity", "pronum", m1, "beat", BigDecimal.TEN, "beattime", new BigDecimal("30"), "timeunit", "B",
                "propreparhours", new BigDecimal("0.5"), "workhourunit", "A");
        row(r1, "m_entryentity", "pronum", m2, "beat", new BigDecimal("5"), "beattime", BigDecimal.ONE, "timeunit", "A",
                "effectperiod_startdate", date("2025-03-01"));
        row(r1, "m_entryentity", "pronum", m3, "beat", BigDecimal.ONE, "beattime", BigDecimal.ONE,
                "effectperiod_startdate", date("2025-01-01"), "effectperiod_enddate", date("2025-02-28"));
        rule1 = save(r1).getLong("id");
        DynamicObject r2 = rule(l2, cs, "C", "1", ORG, "2025-01-01");
        // L2 is a daily-output line, with 120 of m1 per day.
        r2.set("capacitytype", "C");
        save(row(r2, "m_entryentity", "pronum", m1, "dayoutput", new BigDecimal("120")));
        param = saved("pfcs_proplanparamset", "produceorg", ORG, "proplandate", D1, "plandays", 3, "granularity", "A");
        paramId = param.getLong("id");
        // This is L1's stored day for this parameter, saved at 09:30 on D1. S2 here ends at 18:00
        // rather than 20:00, so its work time is 2 hours. The next stored day belongs to paramId +
        // 1 and must not appear, while L2's days come from the calendar, where daytype 1 is work
        // and 2 is rest.
        save(row(row(record("pfcs_prodctcalandcapacity", "paramid", paramId, "prolinenum", l1, "date", date("2025-03-10 09:30"),
                "isworkday", true), "entryentity", "shitfwork", s1, "starttime", 8 * H, "endtime", 16 * H), "entryentity",
                "shitfwork", s2, "starttime", 16 * H, "endtime", 18 * H));
        saved("pfcs_prodctcalandcapacity", "paramid", paramId + 1, "prolinenum", l2, "date", D1);
        saved("mpdm_calendar", "productline", l2, "date", D1, "daytype", "1");
        saved("mpdm_calendar", "productline", l2, "date", D2, "daytype", "2");
        saved("mpdm_calendar", "productline", l2, "date", D3, "daytype", "1");
        // On L2, D1 and S2, the zero-quantity row and the row set to status C are expected to
        // appear in neither the grid nor the load totals.
        plans = record("pfcs_scheduleplan_manual", "paramid", paramId);
        plan(l1, s1, m1, "25", "A", "2025-03-10 08:00");
        plan(l1, s1, m2, "10", "A", "2025-03-10 10:00");
        plan(l2, s1, m1, "30", "A", "2025-03-10 08:00");
        plan(l2, s1, m1, "6", "B", "2025-03-10 11:00");
        plan(l2, s2, m1, "12", "A", "2025-03-12 16:00");
        plan(l2, s2, m1, "0", "A", "2025-03-10 16:00");
        plan(l2, s2, m1, "5", "A", "2025-03-10 17:00").set("rowstatus", "C");
        save(plans);
    }

    @Test
    void linesRulesAndShiftSystems() {
        save(rule(l1, 0L, "C", "1", ORG, "2024-12-01"));
        long l4 = saved("mpdm_workcentre", "number", "L4").getLong("id");
        save(rule(l4, cs, "A", "1", ORG, "2025-02-01"));
        save(rule(l4, cs, "C", "0", ORG, "2025-02-01"));
        save(rule(l4, cs, "C", "1", 200L, "2025-02-01"));

        Map<Long, DynamicObject> rules = SchedulePlanHelper.queryProductLineRuleByOrgId(ORG);
        assertEquals(set(l1, l2), rules.keySet());
        assertEquals(rule1, rules.get(l1).getLong("id"));
        assertEquals(Arrays.asList(l1, l2), SchedulePlanHelper.getAllWorkCenterByOrgId(ORG).stream().map(x -> x.getLong("id"))
                .collect(Collectors.toList()));
        Map<Long, DynamicObject> systems = SchedulePlanHelper.queryClassSystem(rules);
        assertEquals("CS", systems.get(l1).getString("number"));
        assertEquals(2, systems.get(l2).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void workCalendarsFromStoredDaysAndCalendarService() {
        // There are four days: L1 has only its stored D1, and L2 has three from the calendar. D2
        // on L2 is a rest day with no shifts.
        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        assertEquals(4, days.size());
        ManualWorkCalendarModel l1d1 = day(days, l1, D1);
        assertEquals(Arrays.asList(s1, s2), shiftIds(l1d1));
        assertEquals(new BigDecimal("2.00"), l1d1.getShiftModels().get(1).getWorkTime());
        assertEquals(Arrays.asList(s1, s2), shiftIds(day(days, l2, D1)));
        assertFalse(day(days, l2, D2).isWorkDay());
        assertTrue(shiftIds(day(days, l2, D2)).isEmpty());
        assertEquals(2, shiftIds(day(days, l2, D3)).size());

        // Granularity B merges each day's shifts into one shift with id 0, running from the first
        // start to the last end. Trace: on L2 that is 08:00–20:00 with 8 + 4 = 12.00 hours, and on
        // L1 it is 8 + 2 = 10.00.
        param.set("granularity", "B");
        save(param);
        days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        ManualShiftModel merged = day(days, l2, D1).getShiftModels().get(0);
        assertEquals(Collections.singletonList(0L), shiftIds(day(days, l2, D1)));
        assertEquals(new BigDecimal("12.00"), merged.getWorkTime());
        assertEquals(8 * H, merged.getStartTime());
        assertEquals(20 * H, merged.getEndTime());
        assertEquals(new BigDecimal("10.00"), day(days, l1, D1).getShiftModels().get(0).getWorkTime());
    }

    @Test
    void lineWithoutCalendarGetsDayTypeFour() {
        long l3 = saved("mpdm_workcentre", "number", "L3").getLong("id");
        save(rule(l3, cs, "C", "1", ORG, "2025-01-03"));
        assertFalse(SchedulePlanHelper.getWorkDayInfo(Arrays.asList((Object) l3), D1, 3).containsKey(l3));

        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        for (Date d : Arrays.asList(D1, D2, D3)) {
            assertTrue(day(days, l3, d).isWorkDay());
            assertEquals(Arrays.asList(s1, s2), shiftIds(day(days, l3, d)));
        }
    }

    @Test
    void gridColumnsByLineAndByDate() {
        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        // By line, the columns are plandate followed by a display column and a _store column for
        // each day, with ids in yy/M/d form. The _store column carries that day's model, and the
        // caption adds the weekday.
        List<FillDimensionModel> byLine = SchedulePlanHelper.getFillDimensionList(l2, show("line", String.valueOf(l2)), days);
        assertEquals(Arrays.asList("plandate", "25/3/10", "25/3/10_store", "25/3/11", "25/3/11_store", "25/3/12",
                "25/3/12_store"), ids(byLine));
        assertEquals(day(days, l2, D2), byLine.get(4).getManualWorkCalendarModel());
        assertEquals(set(s1, s2), SchedulePlanHelper.getShiftIdList(byLine));
        assertEquals("25/3/11周二", byLine.get(3).getCaption());
        assertTrue(byLine.get(3).getIsWeekColumn());
        assertFalse(byLine.get(0).getIsWeekColumn());

        // By date, each line gets its own display and _store column, keyed by the line id.
        List<FillDimensionModel> byDate = SchedulePlanHelper.getFillDimensionListByDate(D1, show("date", "25/3/10"), days);
        assertEquals(Arrays.asList("plandate", l1 + "", l1 + "_store", l2 + "", l2 + "_store"), ids(byDate));
        assertEquals(day(days, l1, D1), byDate.get(2).getManualWorkCalendarModel());
    }

    @Test
    void gridDataFromStoredPlans() throws Exception {
        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        ManualScheduleShowParamModel byLine = show("line", String.valueOf(l2));
        // A cell reads as material, quantity and unit. The two D1/S1 plans for L2 take rows 0 and
        // 1 in schedule order, and the zero-quantity and status-C rows leave the D1/S2 cell empty.
        DynamicObject grid = SchedulePlanHelper.initManualWorkCalendarDy(
                gridType(SchedulePlanHelper.getFillDimensionList(l2, byLine, days)), byLine, days);
        DynamicObjectCollection rows = grid.getDynamicObjectCollection("entryentity");
        assertEquals(5, rows.size());
        assertEquals(1, rows.get(0).getInt("plandate"));
        assertEquals("Bolt 30 pcs", rows.get(0).getString("25/3/10_" + s1));
        assertEquals("Bolt 6 pcs", rows.get(1).getString("25/3/10_" + s1));
        assertEquals("Bolt 12 pcs", rows.get(0).getString("25/3/12_" + s2));
        assertNull(rows.get(0).getString("25/3/10_" + s2));
        // The _store cell holds JSON for the plan, and here only its material name is checked.
        assertEquals("Bolt", JSON.parseObject(rows.get(0).getString("25/3/12_" + s2 + "_store")).getString("materialName"));
        // disableinfo is a Base64 string of a Java-serialized map, expected to list row 1 (the
        // biztype B plan) against its D1/S1 column.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(grid.getString("disableinfo"))))) {
            assertEquals(Collections.singletonMap(1, Collections.singletonList("25/3/10_" + s1)), in.readObject());
        }

        ManualScheduleShowParamModel byDate = show("date", "25/3/10");
        grid = SchedulePlanHelper.initManualWorkCalendarDy(
                gridType(SchedulePlanHelper.getFillDimensionListByDate(D1, byDate, days)), byDate, days);
        rows = grid.getDynamicObjectCollection("entryentity");
        // Row 1 holds the second plan of each line on D1: L1's Nut and L2's biztype B Bolt.
        assertEquals("Nut 10 pcs", rows.get(1).getString(l1 + "_" + s1));
        assertEquals("Bolt 6 pcs", rows.get(1).getString(l2 + "_" + s1));
    }

    @Test
    void dayGranularityPutsEveryPlanUnderShiftZero() {
        param.set("granularity", "B");
        save(param);
        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        ManualScheduleShowParamModel byLine = show("line", String.valueOf(l2));
        byLine.setDayModel(true);
        DynamicObject grid = SchedulePlanHelper.initManualWorkCalendarDy(
                gridType(SchedulePlanHelper.getFillDimensionList(l2, byLine, days)), byLine, days);
        DynamicObjectCollection rows = grid.getDynamicObjectCollection("entryentity");
        // With day granularity, cells are keyed by shift 0, for example 25/3/10_0.
        assertEquals("Bolt 30 pcs", rows.get(0).getString("25/3/10_0"));
        assertEquals("Bolt 12 pcs", rows.get(0).getString("25/3/12_0"));
        Map<String, ManualSchedulPlanCalResultModel> rates = SchedulePlanHelper.getCapacityLoadRate(set(l2), set(0L),
                Collections.singletonList(D1), null, byLine, days);
        // Trace: L2 on D1 has 30 + 6 = 36 counted; the zero row adds nothing and the status-C row
        // is left out. 36 / 120 daily output = 30.00 percent.
        assertEquals(new BigDecimal("30.00"), rates.get(l2 + "_25/3/10_0").getLoadRate());
    }

    @Test
    void loadRateAndRemainingHours() {
        Map<String, ManualSchedulPlanCalResultModel> rates = loadRates();
        // 56.25 percent of the 8-hour S1 is 4.5 hours used, leaving 3.50 hours.
        ManualSchedulPlanCalResultModel beat = rates.get(l1 + "_25/3/10_" + s1);
        assertEquals(new BigDecimal("56.25"), beat.getLoadRate());
        assertEquals(new BigDecimal("3.50"), beat.getRemainCapacity());
        assertEquals(new BigDecimal("30.00"), rates.get(l2 + "_25/3/10_" + s1).getLoadRate());
        // S2 on L1 has no plans, so the load rate is null and the remaining capacity is the full
        // 16:00–18:00 shift of 2.00 hours.
        ManualSchedulPlanCalResultModel empty = rates.get(l1 + "_25/3/10_" + s2);
        assertNull(empty.getLoadRate());
        assertEquals(new BigDecimal("2.00"), empty.getRemainCapacity());
    }

    @Test
    void planWithoutRuleInEffectAddsNoTime() {
        // m3's rule row expired before D1, so 40 more Pin must leave both the rate and the
        // remaining hours unchanged.
        plan(l1, s1, m3, "40", "A", "2025-03-10 12:00");
        save(plans);
        ManualSchedulPlanCalResultModel beat = loadRates().get(l1 + "_25/3/10_" + s1);
        assertEquals(new BigDecimal("56.25"), beat.getLoadRate());
        assertEquals(new BigDecimal("3.50"), beat.getRemainCapacity());
    }

    @Test
    void extensionFieldsOfEveryRegisteredServiceAreMerged() {
        // Both services register the field line. The expected map keeps Line from the second
        // service and shift from the first.
        PluginProxy.register("PFCS_SCHEDULEWORKBENCH_EXT", extension("shift", "S", "line", "L"), extension("line", "Line"));
        try {
            Map<String, String> expected = new HashMap<>();
            expected.put("shift", "S");
            expected.put("line", "Line");
            assertEquals(expected, SchedulePlanHelper.getExtFieldsForSchedulePlan());
        } finally {
            // Registering with no services in finally means later tests do not see these
            // extensions.
            PluginProxy.register("PFCS_SCHEDULEWORKBENCH_EXT");
        }
    }

    /** An extension service that adds the given field/caption pairs. */
    private static ScheduleWorkbenchService extension(String... fieldCaptions) {
        // The arguments are read as consecutive field and caption pairs, so an even count is
        // needed.
        return new ScheduleWorkbenchServiceImpl() {
            @Override
            public Map<String, String> putFields() {
                Map<String, String> fields = new HashMap<>();
                for (int i = 0; i < fieldCaptions.length; i += 2) {
                    fields.put(fieldCaptions[i], fieldCaptions[i + 1]);
                }
                return fields;
            }
        };
    }

    private Map<String, ManualSchedulPlanCalResultModel> loadRates() {
        // Covers both lines and both shifts, but only D1, with the workbench opened on line L1.
        List<ManualWorkCalendarModel> days = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        return SchedulePlanHelper.getCapacityLoadRate(set(l1, l2), set(s1, s2), Collections.singletonList(D1), null,
                show("line", String.valueOf(l1)), days);
    }

    /**
     * Line, shift system, status, enable, org and audit date are the values
     * linesRulesAndShiftSystems varies to check which rules are kept.
     */
    private DynamicObject rule(long line, long shiftSystem, String status, String enable, long org, String audited) {
        return record("pfcs_prolineruledef", "prolinenum", line, "shiftwork", shiftSystem, "status", status,
                "enable", enable, "createorg", org, "auditortime", date(audited));
    }

    private DynamicObject plan(long line, long shift, long material, String qty, String bizType, String start) {
        // Appends a row to the shared plans record, using the date part of start as scheduledate
        // and the row's 1-based position as scheduleseq. It returns the new row so a caller can
        // change it, and save(plans) must follow for queries to see it.
        DynamicObjectCollection rows = plans.getDynamicObjectCollection("entryentity");
        row(plans, "entryentity", "scheduleline", line, "scheduledate", date(start.substring(0, 10)), "shitfclass", shift,
                "materiel", material, "scheduleqty", new BigDecimal(qty), "unit", unit, "biztype", bizType,
                "rowstatus", "A", "scheduleseq", rows.size() + 1, "starttime", date(start));
        return rows.get(rows.size() - 1);
    }

    private ManualScheduleShowParamModel show(String openType, String node) {
        // openType is "line" or "date", and the node id is the line id or the yy/M/d date string
        // to match.
        ManualScheduleShowParamModel model = new ManualScheduleShowParamModel();
        model.setOpenType(openType);
        model.setOpenNodeId(node);
        model.setParamId(paramId);
        return model;
    }

    /** The grid type the workbench form builds: plandate, then a display and a _store column per day or line and shift. */
    private static MainEntityType gridType(List<FillDimensionModel> dims) {
        MainEntityType type = new MainEntityType("pfcs_workbenchgrid");
        type.addField("disableinfo", "text");
        EntityType entry = type.addEntry("entryentity");
        entry.addField("plandate", "int");
        for (FillDimensionModel dim : dims) {
            // Skips plandate, which has no day model, and the _store dimensions, so each day or
            // line gets exactly one pair of columns per shift. Under day granularity, the shift id
            // is 0.
            if (dim.getManualWorkCalendarModel() != null && !dim.getFormId().endsWith("_store")) {
                for (ManualShiftModel shift : dim.getManualWorkCalendarModel().getShiftModels()) {
                    entry.addField(dim.getFormId() + "_" + shift.getShiftId(), "text");
                    entry.addField(dim.getFormId() + "_" + shift.getShiftId() + "_store", "text");
                }
            }
        }
        return type;
    }

    private static ManualWorkCalendarModel day(List<ManualWorkCalendarModel> days, long line, Date date) {
        // Matches getDate exactly against D1's midnight millis. L1's day, stored at 09:30, is
        // still found this way, and the method returns null when no day matches.
        return days.stream().filter(d -> d.getProLineId() == line && d.getDate() == date.getTime()).findFirst().orElse(null);
    }

    private static List<Long> shiftIds(ManualWorkCalendarModel day) {
        return day.getShiftModels().stream().map(ManualShiftModel::getShiftId).collect(Collectors.toList());
    }

    private static List<String> ids(List<FillDimensionModel> dims) {
        return dims.stream().map(FillDimensionModel::getFormId).collect(Collectors.toList());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
