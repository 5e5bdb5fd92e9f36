/*
 * Exercises the schedule bench helpers on the in-memory TestData store and on hand-built entity
 * types. The areas covered are line-rule and kit-resource filters, weighted comparison of schedule
 * solutions, schedule plans generated from a solution, copying bench grid rows into store records,
 * and reading bench inputs from a form view. The remaining tests cover per-shift and per-day
 * capacity load, the unscheduled-quantity recalculation and the bench page lock. Each test starts
 * from a cleared store. The capacity tests use bare ids and in-memory calendar and rule objects
 * rather than saved records, apart from the line rule definitions.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import static kd.mmc.pfcs.TestData.ORG;
import static kd.mmc.pfcs.TestData.USER;
import static kd.mmc.pfcs.TestData.date;
import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.row;
import static kd.mmc.pfcs.TestData.save;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.TestData;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;

class ScheduleBenchTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /**
     * Queries the ids matching a filter, dropping repeats and sorting, so assertions compare the
     * set of records regardless of row order.
     */
    private static List<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * Saves a line rule for one line, status, enable flag and creating org, with one material row
     * per material/kit-resource pair in matRes; pairs are read two at a time, so an odd count runs
     * past the end.
     */
    private static DynamicObject lineRule(DynamicObject line, String status, String enable, long org, Object... matRes) {
        DynamicObject rule = record("pfcs_prolineruledef", "prolinenum", line, "status", status, "enable", enable,
                "createorg", org);
        for (int i = 0; i < matRes.length; i += 2) {
            row(rule, "m_entryentity", "protype", "bd_material", "pronum", matRes[i], "kitresource", matRes[i + 1]);
        }
        return save(rule);
    }

    @Test
    void j18LineAndKitResourceFilters() {
        DynamicObject line = saved("mpdm_workcentre"), line2 = saved("mpdm_workcentre");
        DynamicObject mat = saved("bd_material"), mat2 = saved("bd_material");
        DynamicObject r1 = saved("mpdm_resource"), r2 = saved("mpdm_resource"), r3 = saved("mpdm_resource");
        DynamicObject r4 = saved("mpdm_resource");
        // Only this rule meets every condition: status C, enabled, created by ORG, on line and
        // listing mat. Each rule after it breaks one of these or lists only mat2.
        DynamicObject good = lineRule(line, "C", "1", ORG, mat, r1, mat2, r2, mat, r4);
        lineRule(line, "A", "1", ORG, mat, r1);
        lineRule(line, "C", "0", ORG, mat, r1);
        lineRule(line, "C", "1", 999L, mat, r3);
        lineRule(line2, "C", "1", ORG, mat, r3);
        lineRule(line, "C", "1", ORG, mat2, r2);

        // The line filter returns only that rule; the resource filter for mat on line returns the
        // kit resources listed against mat in it, r1 and r4, and leaves out r2, listed against
        // mat2, and r3, found only on rules of another org or line.
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(ORG, Arrays.asList(id(line)), Arrays.asList(id(mat)));
        assertEquals(Arrays.asList(id(good)), ids("pfcs_prolineruledef", lineFilter));
        QFilter resFilter = ScheduleBenchHelper.getSchedulePlanResoucerceF7QFilterByMaterialID(id(mat), ORG, id(line));
        assertEquals(Arrays.asList(id(r1), id(r4)), ids("mpdm_resource", resFilter));
    }

    /**
     * Saves a solution under a calculation log, with its per-criterion scores as a JSON string.
     */
    private static DynamicObject solution(DynamicObject calc, String scores) {
        return saved("pfcs_schedule_solution", "calnum", calc, "scoredesc_tag", scores);
    }

    @Test
    void j19BestThreeSolutionsByWeightedScore() {
        // Weights for ORG and USER: items A, B and C at 50, 30 and 20 percent; the other user's
        // scheme, with B at 100, must not count.
        DynamicObject def = record("pfcs_prodschedulplandef", "produceorg", ORG, "user", USER);
        row(def, "analysisentry", "analysisitem", "A", "proportion", new BigDecimal("50"));
        row(def, "analysisentry", "analysisitem", "B", "proportion", new BigDecimal("30"));
        row(def, "analysisentry", "analysisitem", "C", "proportion", new BigDecimal("20"));
        save(def);
        save(row(record("pfcs_prodschedulplandef", "produceorg", ORG, "user", 12L), "analysisentry",
                "analysisitem", "B", "proportion", new BigDecimal("100")));
        // Percentages come back as fractions, so B's 30 is read as 0.30 under loadbalance.
        Map<String, BigDecimal> weights = ScheduleBenchHelper.getEvalutatorWeight(ORG, USER);
        assertEquals(new BigDecimal("0.30"), weights.get("loadbalance"));
        assertEquals(3, weights.size());

        DynamicObject calc = saved("mpdm_calclog", "number", "C1");
        // With weights 0.5 ontime, 0.3 loadbalance and 0.2 changeover, the overall ratings times
        // 100 are: best 50 + 30 + 10 = 90, second 50 + 15 + 0 = 65, third 25 + 15 + 10 = 50, and
        // the all-0.2 solution 20, which drops out of the top three.
        DynamicObject third = solution(calc, "{\"ontime\":0.5,\"loadbalance\":0.5,\"changeover\":0.5}");
        DynamicObject second = solution(calc, "{\"ontime\":1,\"loadbalance\":0.5,\"changeover\":0}");
        solution(calc, "{\"ontime\":0.2,\"loadbalance\":0.2,\"changeover\":0.2}");
        DynamicObject best = solution(calc, "{\"ontime\":1,\"loadbalance\":1,\"changeover\":0.5}");
        // A higher-scoring solution under another calculation log is ignored.
        solution(saved("mpdm_calclog", "number", "C2"), "{\"ontime\":1,\"loadbalance\":1,\"changeover\":1}");

        // Opens the comparative analysis form modally, passing the top three score maps as
        // scoredetail, best first.
        FormShowParameter param = ScheduleBenchHelper.getComparativeAnalysisFormParamater(ORG, id(calc));
        assertEquals("pfcs_comparativeanalysis", param.getFormId());
        assertEquals(ShowType.Modal, param.getOpenStyle().getShowType());
        @SuppressWarnings("unchecked")
        List<Map<String, BigDecimal>> detail = (List<Map<String, BigDecimal>>) param.getCustomParam("scoredetail");
        assertEquals(Arrays.asList(id(best), id(second), id(third)),
                detail.stream().map(m -> m.get("plandataid").longValue()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(90, 65, 50),
                detail.stream().map(m -> m.get("overallrating").intValueExact()).collect(Collectors.toList()));
        // Per-criterion scores are passed through as well: third's ontime stays 0.5.
        assertEquals(new BigDecimal("0.5"), detail.get(2).get("ontime"));
    }

    @Test
    void j19BlankScoreTagScoresZero() {
        DynamicObject calc = saved("mpdm_calclog", "number", "C1");
        // An empty score string still yields one entry rated zero, rather than being skipped.
        DynamicObject blank = solution(calc, "");
        List<Map<String, BigDecimal>> detail = ScheduleBenchHelper.getScoreDetail(ORG, id(calc));
        assertEquals(1, detail.size());
        assertEquals(0, BigDecimal.ZERO.compareTo(detail.get(0).get("overallrating")));
        assertEquals(id(blank), detail.get(0).get("plandataid").longValue());
    }

    @Test
    void j20ExecutionPlansFromSolution() {
        DynamicObject order = saved("pfcs_unscheduledorders", "billno", "ORD-1");
        DynamicObject mat = saved("bd_material"), line = saved("mpdm_workcentre");
        DynamicObject sol = record("pfcs_schedule_solution", "calnum", saved("mpdm_calclog", "number", "CALC-7"));
        // Two solution rows: the first with line, quantity 10 and the source order, the second
        // with only the material and 5.
        row(sol, "entryentity", "materiel", mat, "scheduleline", line, "scheduleqty", new BigDecimal("10"),
                "sourceorderid", id(order), "remark", "first");
        row(sol, "entryentity", "materiel", mat, "scheduleqty", new BigDecimal("5"), "remark", "second");
        // Both exception rows use planseq 1, so both messages go to the plan built from the first
        // row.
        row(sol, "exceptionentry", "planseq", 1, "exceptionmsg", "late");
        row(sol, "exceptionentry", "planseq", 1, "exceptionmsg", "no line");
        save(sol);

        OperationResult result = ScheduleBenchHelper.saveSchedulePlanBySolution(id(sol), ORG);
        assertEquals("", ScheduleBenchHelper.getDetailErrorMsgFormOpResult(result));
        // Sorting by remark puts the plan from the first row first.
        DynamicObjectCollection plans = QueryServiceHelper.query("pfcs_schedulplan_s",
                "billno, calcno, sourceorderbillno, msg, materiel, scheduleline, scheduleqty, creator",
                new QFilter[0], "remark");
        assertEquals(2, plans.size());
        DynamicObject first = plans.get(0);
        assertTrue(first.getString("billno").startsWith("pfcs_schedulplan_s-100-"));
        assertEquals("CALC-7", first.getString("calcno"));
        assertEquals("ORD-1", first.getString("sourceorderbillno"));
        // Messages of the same planseq are joined with CRLF; the second plan has none and gets an
        // empty string.
        assertEquals("late\r\nno line", first.getString("msg"));
        assertEquals(id(mat), first.getLong("materiel"));
        assertEquals(id(line), first.getLong("scheduleline"));
        assertEquals(0, new BigDecimal("10").compareTo(first.getBigDecimal("scheduleqty")));
        assertEquals(USER, first.getLong("creator"));
        assertEquals("", plans.get(1).getString("msg"));

        // A solution with no rows yields null from the four-argument overload.
        assertNull(ScheduleBenchHelper.saveSchedulePlanBySolution(id(saved("pfcs_schedule_solution")), ORG, 0, 0));
        assertTrue(ScheduleBenchHelper.getDefaultBillNo().matches("\\d{14}"));
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        // Each error line is followed by CRLF, so one error gives bad row plus one trailing CRLF.
        failed.getAllErrorOrValidateInfo().add(() -> "bad row");
        assertEquals("bad row\r\n", ScheduleBenchHelper.getDetailErrorMsgFormOpResult(failed));
    }

    /** A row of the bench's second grid (1-suffixed fields). */
    private static DynamicObject benchRow() {
        // Builds the row type by hand: each name=kind pair is split on = into a field name and its
        // kind, and basedata kinds name the referenced entity.
        EntityType type = new MainEntityType("pfcs_schedulebench_main").addEntry("entryentity1");
        for (String field : ("planscheduleline1=basedata:mpdm_workcentre,planmateriel1=basedata:bd_material,"
                + "planshitfclass1=basedata:mpdm_shift,planscheduledate1=date,planstarttime1=date,planendtime1=date,"
                + "planscheduleqty1=decimal,plandataid1=long,planunit1=basedata:bd_measureunits,"
                + "resource1=basedata:mpdm_resource,planremark1=text,assaginedqty1=decimal,locknum1=decimal,"
                + "pushnum1=decimal,scheduledunlockqty1=decimal,unscheduledqty1=decimal").split(",")) {
            type.addField(field.split("=")[0], field.split("=")[1]);
        }
        return new DynamicObject(type);
    }

    @Test
    void j21BenchRowsIntoRecords() {
        // A store type with only creator, billstatus, materiel and scheduleqty, so a mapped field
        // with no match here has nowhere to go.
        MainEntityType store = new MainEntityType("pfcs_benchstore");
        store.addField("creator", "basedata:bos_user");
        store.addField("billstatus", "text");
        store.addField("materiel", "basedata:bd_material");
        store.addField("scheduleqty", "decimal");
        DynamicObject bench = benchRow();
        bench.set("planmateriel1", saved("bd_material"));
        bench.set("planscheduleqty1", new BigDecimal("7"));
        bench.set("planremark1", "r");
        // Maps bench field to target name; the key function passed below strips the trailing 1,
        // giving materiel, scheduleqty and remark.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("planmateriel1", "materiel1");
        map.put("planscheduleqty1", "scheduleqty1");
        map.put("planremark1", "remark1");

        // One record per bench row: creator is set to the current user and billstatus to A, the
        // mapped values are copied, and remark, absent from the store type, is left out.
        List<DynamicObject> made = ScheduleBenchHelper.createStoreDynByBenchData(store,
                Collections.singletonList(bench), map, k -> k.substring(0, k.length() - 1));
        assertEquals(1, made.size());
        DynamicObject rec = made.get(0);
        assertEquals(store, rec.getDynamicObjectType());
        assertEquals(USER, rec.getLong("creator"));
        assertEquals("A", rec.getString("billstatus"));
        assertEquals(bench.getLong("planmateriel1"), rec.getLong("materiel"));
        assertEquals(new BigDecimal("7"), rec.getBigDecimal("scheduleqty"));
        assertFalse(rec.getValues().containsKey("remark"));
    }

    @Test
    void j22BenchInputsFromTheForm() {
        DynamicObject model = saved("msplan_priomodel");
        // The scheme carries the granularity and the priority model that the view getters read
        // through it.
        DynamicObject def = saved("pfcs_prodschedulplandef", "granularity", "A", "requirepriomodel", model);
        DynamicObject line = saved("mpdm_workcentre"), line2 = saved("mpdm_workcentre");
        MainEntityType benchType = new MainEntityType("pfcs_schedulebench_main");
        benchType.addField("productorgshow", "basedata:bos_org");
        benchType.addField("startdate", "date");
        benchType.addField("plandays", "int");
        benchType.addField("planscheme", "basedata:pfcs_prodschedulplandef");
        benchType.addField("productline", "mulbasedata:mpdm_workcentre");
        DynamicObject data = new DynamicObject(benchType);
        data.set("productorgshow", ORG);
        data.set("startdate", date("2024-03-04"));
        data.set("plandays", 7);
        data.set("planscheme", def);
        // Two lines in a multi-basedata field; their order is kept in the base param model.
        data.getDynamicObjectCollection("productline").addNew().set("fbasedataid", line);
        data.getDynamicObjectCollection("productline").addNew().set("fbasedataid", line2);
        FormView view = new FormView(data);
        // The user option id sits in the page cache as text, and getScheduleBaseParamModel parses
        // it to a Long.
        view.getPageCache().put("userOptIdStr", "777");
        // paramId is read from the show parameter's custom params as a string.
        view.getFormShowParameter().setCustomParam("paramId", String.valueOf(id(def)));

        assertEquals(id(def), ScheduleBenchHelper.getParamId(view));
        assertEquals("A", ScheduleBenchHelper.getGranularity(view));
        assertEquals(id(model), ScheduleBenchHelper.getPriorityModelId(view));
        assertEquals("777", ScheduleBenchHelper.getUserOptIdStr(view));
        ScheduleBaseParamModel param = ScheduleBenchHelper.getScheduleBaseParamModel(view);
        assertEquals(Long.valueOf(777L), param.getUserOptId());
        assertEquals(ORG, param.getProductOrg());
        assertEquals(date("2024-03-04"), param.getStartDate());
        assertEquals(7, param.getPlanDays());
        assertEquals(Arrays.asList(id(line), id(line2)), param.getProductLine());
        assertEquals(id(def), param.getPlanScheme());
        view.close();
    }

    /**
     * Rule for one line and material: beat time 60 in time unit C per beat of 10, and 0.5 h
     * preparation in work-hour unit A; a null start or end leaves that side of the effect period
     * open.
     */
    private static ProductionRule rule(long defId, long line, long mat, String start, String end) {
        ProductionRule rule = new ProductionRule();
        rule.setRuleDataId(defId);
        rule.setRuleProductLine(line);
        rule.setRuleProduct(mat);
        rule.setBeatTime(new BigDecimal("60"));
        rule.setTimeunit("C");
        rule.setBeat(BigDecimal.TEN);
        rule.setProductPrepareHours(new BigDecimal("0.5"));
        rule.setWorkHourUnit("A");
        rule.setEffectPeriodStartDate(start == null ? null : date(start));
        rule.setEffectPeriodEndDate(end == null ? null : date(end));
        return rule;
    }

    /**
     * Bare ids for the line, two shifts and two materials; no records are stored under them.
     */
    private static final long LINE = 501L, S1 = 601L, S2 = 602L, M1 = 701L, M2 = 702L;

    /**
     * Capacity for one calendar day on LINE: 16 work hours split into two 8-hour shifts, S1 and
     * S2, plus the given production rules.
     */
    private static ProductionCapacityRule capacity(long defId, ProductionRule... rules) {
        ProductionCalendar calendar = new ProductionCalendar();
        calendar.setCalendarproductline(LINE);
        calendar.setDate(date("2024-03-04"));
        calendar.setWorkHour(new BigDecimal("16"));
        for (long shift : new long[]{S1, S2}) {
            ProductionShift productionShift = new ProductionShift();
            productionShift.setShiftWork(shift);
            productionShift.setTimeNum(new BigDecimal("8"));
            calendar.getShiftList().add(productionShift);
        }
        ProductionCapacityRule capacity = new ProductionCapacityRule();
        capacity.getCalendarList().add(calendar);
        capacity.getRuleList().addAll(Arrays.asList(rules));
        return capacity;
    }

    /**
     * Bench row on shift S1 of the calendar day, starting at the given time with the given
     * quantity on the given line and material.
     */
    private static DynamicObject plan(long line, long mat, String start, String qty) {
        DynamicObject plan = benchRow();
        plan.set("planscheduleline1_id", line);
        plan.set("planmateriel1_id", mat);
        plan.set("planshitfclass1_id", S1);
        plan.set("planscheduledate1", date("2024-03-04"));
        plan.set("planstarttime1", date(start));
        plan.set("planscheduleqty1", new BigDecimal(qty));
        return plan;
    }

    /**
     * Saves a line rule definition with 80 percent utilisation and capacity type A, whose
     * changeover rule charges 30 in unit B going from M1 to M2.
     */
    private static long lineDef() {
        DynamicObject change = row(record("pfcs_exchangerule"), "entryentity", "prepronum", M1, "afterpronum", M2,
                "changeloss", new BigDecimal("30"), "timeunit", "B");
        return id(saved("pfcs_prolineruledef", "proutiliz", new BigDecimal("80"), "capacitytype", "A",
                "prochangerules", save(change)));
    }

    @Test
    void j23LoadRatePerShiftAndPerDay() {
        long defId = lineDef();
        ProductionCapacityRule capacity = capacity(defId, rule(defId, LINE, M1, null, null),
                rule(defId, LINE, M2, "2024-03-01", "2024-03-31"));
        // The plans are listed out of time order, and one is on another line; by start time the M1
        // plan at 08:00 precedes the M2 plan at 10:00, so the changeover from M1 to M2 is charged.
        List<DynamicObject> plans = Arrays.asList(plan(LINE, M2, "2024-03-04 10:00", "50"),
                plan(LINE, M1, "2024-03-04 08:00", "100"), plan(LINE + 1, M1, "2024-03-04 09:00", "100"));

        // M1: 1800 s preparation + 10 batches x 60 s / 0.8; M2: 1800 s changeover + 1800 s + 5 x 60 s / 0.8
        Map<String, ManualSchedulPlanCalResultModel> byShift = ScheduleBenchHelper.getCapacityRate(plans, capacity, LINE, "A");
        // Granularity A keys results by line, date and shift, including S2, which has no plan and
        // keeps its full 8.00.
        assertEquals(new HashSet<>(Arrays.asList(LINE + "_2024-03-04_" + S1, LINE + "_2024-03-04_" + S2)), byShift.keySet());
        ManualSchedulPlanCalResultModel s1 = byShift.get(LINE + "_2024-03-04_" + S1);
        assertEquals(0, new BigDecimal("1.8125").compareTo(s1.getUseCapacity()));
        assertEquals(new BigDecimal("22.66"), s1.getLoadRate());
        assertEquals(new BigDecimal("6.19"), s1.getRemainCapacity());
        assertEquals(0, new BigDecimal("8").compareTo(s1.getTotalCapacity()));
        assertEquals(new BigDecimal("8.00"), byShift.get(LINE + "_2024-03-04_" + S2).getRemainCapacity());

        // Granularity B keys by day with shift 0, against the day's 16 h: 1.8125 / 16 = 11.33
        // percent.
        ManualSchedulPlanCalResultModel day = ScheduleBenchHelper.getCapacityRate(plans, capacity, LINE, "B")
                .get(LINE + "_2024-03-04_0");
        assertEquals(new BigDecimal("11.33"), day.getLoadRate());
        assertEquals(0, new BigDecimal("16").compareTo(day.getTotalCapacity()));

        // A line with no calendar in the capacity gets no entries, even though a plan is on it.
        assertTrue(ScheduleBenchHelper.getCapacityRate(plans, capacity, LINE + 1, "A").isEmpty());

        // daily output: 16 h / 400 a day x 100 / 0.8 + 1800 s preparation = 5.5 h of 8
        long dailyDef = id(saved("pfcs_prolineruledef", "proutiliz", new BigDecimal("80"), "capacitytype", "C"));
        ProductionRule daily = rule(dailyDef, LINE, M1, null, null);
        daily.setDayoutput(new BigDecimal("400"));
        // Only M1 has a rule here, so the M2 plan adds nothing: 5.5 / 8 = 68.75 percent and 2.50 h
        // left.
        s1 = ScheduleBenchHelper.getCapacityRate(plans, capacity(dailyDef, daily), LINE, "A").get(LINE + "_2024-03-04_" + S1);
        assertEquals(new BigDecimal("68.75"), s1.getLoadRate());
        assertEquals(new BigDecimal("2.50"), s1.getRemainCapacity());
    }

    @Test
    void j23PlanOutsideEveryEffectPeriodIsLeftOut() {
        long defId = lineDef();
        ProductionRule april = rule(defId, LINE, M1, "2024-04-01", null);
        ProductionRule february = rule(defId, LINE, M1, null, "2024-02-29");
        // Neither rule covers the plan date, one starting later and the other ending earlier, so
        // no rule is found.
        assertNull(ScheduleBenchHelper.findRuleByEffectivePeriod(Arrays.asList(april, february), date("2024-03-04")));
        ManualSchedulPlanCalResultModel s1 = ScheduleBenchHelper.getCapacityRate(
                Collections.singletonList(plan(LINE, M1, "2024-03-04 08:00", "100")), capacity(defId, april, february),
                LINE, "A").get(LINE + "_2024-03-04_" + S1);
        // With no rule the plan uses no capacity; the rate is BigDecimal.ZERO, whose scale 0
        // equals() requires.
        assertEquals(BigDecimal.ZERO, s1.getLoadRate());
        assertEquals(new BigDecimal("8.00"), s1.getRemainCapacity());
    }

    @Test
    void j24UnscheduledQtyNeverBelowZero() {
        DynamicObject row1 = benchRow();
        row1.set("assaginedqty1", new BigDecimal("100"));
        row1.set("locknum1", new BigDecimal("20"));
        row1.set("pushnum1", new BigDecimal("30"));
        row1.set("scheduledunlockqty1", new BigDecimal("10"));
        // Unscheduled is assigned less locked, pushed and scheduled unlocked: 100 - 20 - 30 - 10 =
        // 40, here on the 1-suffixed bench fields.
        ScheduleBenchHelper.recalcEntryUnscheduledQty1(row1, null);
        assertEquals(new BigDecimal("40"), row1.getBigDecimal("unscheduledqty1"));

        // On an order entry 100 - 80 - 30 is -10, which is floored at zero.
        DynamicObject order = row(record("pfcs_unscheduledorders"), "entryentity", "assaginedqty", new BigDecimal("100"),
                "locknum", new BigDecimal("80"), "pushnum", new BigDecimal("30"));
        DynamicObject row = order.getDynamicObjectCollection("entryentity").get(0);
        ScheduleBenchHelper.recalcEntryUnscheduledQty(row, null);
        assertEquals(BigDecimal.ZERO, row.getBigDecimal("unscheduledqty"));
    }

    @Test
    void j25PageLock() {
        FormView page = new FormView(new DynamicObject(new MainEntityType("pfcs_schedulebench_main")));
        // The first lock for this page, user and org succeeds; a second attempt is refused while
        // it is held, and the lock shows only for that org.
        assertTrue(ScheduleBenchLockUtils.lock(page, USER, ORG));
        assertFalse(ScheduleBenchLockUtils.lock(page, USER, ORG));
        assertTrue(ScheduleBenchLockUtils.judgeIsLock(USER, ORG));
        assertFalse(ScheduleBenchLockUtils.judgeIsLock(USER, 999L));

        // Closing the page releases its lock and leaves no bos_datalock records.
        page.close();
        assertFalse(ScheduleBenchLockUtils.judgeIsLock(USER, ORG));
        assertFalse(QueryServiceHelper.exists("bos_datalock", new QFilter[0]));
        // After release the page can lock again, unLock by page id frees it, and a further lock
        // succeeds.
        assertTrue(ScheduleBenchLockUtils.lock(page, USER, ORG));
        assertTrue(ScheduleBenchLockUtils.unLock(page.getPageId(), USER, ORG));
        assertTrue(ScheduleBenchLockUtils.lock(page, USER, ORG));
    }
}
