/*
 * Exercises the scheduling helpers' lookups against records that each test creates itself through
 * TestData. The tests cover unit filters and quantity conversion, rounding codes, entity field
 * metadata, date lists built from a computation parameter, filtering of plans by data source, list
 * batching, and context read from a workbench page and its child view. setUp clears the store
 * first, so no test depends on another's records and they can run in any order. Expected values
 * are traced by hand from the stored numerators, denominators, precisions and dates.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import static kd.mmc.pfcs.TestData.date;
import static kd.mmc.pfcs.TestData.record;
import static kd.mmc.pfcs.TestData.row;
import static kd.mmc.pfcs.TestData.save;
import static kd.mmc.pfcs.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.TestData;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.model.ManualDateModel;

/** Units, metadata, dates, plan filters and workbench context lookups. */
class UnitsDatesParamsTest {

    /**
     * Runs before every test so ids and saved records from one test never reach the next; the
     * context test, for instance, counts on its own temp records being the only ones present.
     */
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Saves a measure unit with its precision and rounding code and returns just the generated id;
     * tests that later change a unit's precision keep the object from saved instead.
     */
    private static long unit(String name, int precision, String precisionAccount) {
        return saved("bd_measureunits", "name", name, "precision", precision, "precisionaccount", precisionAccount).getLong("id");
    }

    @Test
    void unitFilterReachesEveryUnitOfTheConversionChain() {
        long base = unit("pcs", 0, "1");
        long box = unit("box", 0, "1");
        long crate = unit("crate", 0, "1");
        long pallet = unit("pallet", 0, "1");
        unit("kg", 3, "1"); // a unit the material cannot reach
        long material = saved("bd_material", "name", "Bolt", "baseunit", base).getLong("id");
        saved("bd_multimeasureunit", "materialid", material, "measureunitid", box);
        saved("bd_measureunitconv", "srcmuid", box, "desmuid", crate, "numerator", 1, "denominator", 10);
        saved("bd_measureunitconv", "srcmuid", crate, "desmuid", pallet, "numerator", 1, "denominator", 4);

        QFilter filter = ProdScheduleHelper.getUnitQFilter(material);

        // The filter is run back against the unit table, so the test checks which rows it selects
        // rather than how the filter is written.
        Set<Long> units = QueryServiceHelper.query("bd_measureunits", "id", filter.toArray()).stream()
                .map(u -> u.getLong("id")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(base, box, crate, pallet)), units);
    }

    @Test
    void quantityIsConvertedAndRoundedToTheTargetUnit() {
        long pcs = unit("pcs", 0, "1");
        DynamicObject box = saved("bd_measureunits", "name", "box", "precision", 2, "precisionaccount", "2");
        long material = saved("bd_material", "name", "Bolt", "baseunit", pcs).getLong("id");
        saved("bd_measureunitconv", "srcmuid", pcs, "desmuid", box, "numerator", 1, "denominator", 3);

        assertEquals(new BigDecimal("3.33"), SchedulePlanHelper.getDesQtyConv(material, pcs, BigDecimal.TEN, box));
        // The precision change is made only on the object passed in, without a save, so the
        // expected 4 relies on the helper reading precision and rounding from that argument.
        box.set("precision", 0);
        box.set("precisionaccount", "3");
        assertEquals(new BigDecimal("4"), SchedulePlanHelper.getDesQtyConv(material, pcs, BigDecimal.TEN, box));
        // Source and target are the same unit id, so the quantity is expected back unchanged with
        // no conversion record involved.
        assertEquals(BigDecimal.TEN, SchedulePlanHelper.getDesQtyConv(material, box.getLong("id"), BigDecimal.TEN, box));
    }

    @Test
    void quantityWithoutStoredConversionIsZero() {
        long pcs = unit("pcs", 0, "1");
        DynamicObject kg = saved("bd_measureunits", "name", "kg", "precision", 3, "precisionaccount", "1");
        long material = saved("bd_material", "name", "Bolt", "baseunit", pcs).getLong("id");

        assertEquals(BigDecimal.ZERO, SchedulePlanHelper.getDesQtyConv(material, pcs, BigDecimal.TEN, kg));
    }

    @Test
    void roundingCodesMapToRoundingModes() {
        DynamicObject unit = record("bd_measureunits", "precision", 4);
        assertEquals(4, SchedulePlanHelper.getPrecision(unit));
        assertEquals(10, SchedulePlanHelper.getPrecision(null));
        assertEquals(BigDecimal.ROUND_HALF_UP, SchedulePlanHelper.getPrecisionType(unit));
        unit.set("precisionaccount", "2");
        assertEquals(BigDecimal.ROUND_DOWN, SchedulePlanHelper.getPrecisionType(unit));
        unit.set("precisionaccount", "3");
        assertEquals(BigDecimal.ROUND_UP, SchedulePlanHelper.getPrecisionType(unit));
        assertEquals(RoundingMode.DOWN, SchedulePlanHelper.getRoundingModeByType("2"));
        assertEquals(RoundingMode.UP, SchedulePlanHelper.getRoundingModeByType("3"));
        assertEquals(RoundingMode.HALF_UP, SchedulePlanHelper.getRoundingModeByType("9"));
    }

    @Test
    void fieldMetadataIsReadFromTheSchemas() {
        Map<String, IDataEntityProperty> orderFields = ManualScheduleHelper.getEntityFieldPropMap("pfcs_unscheduledorders", "entryentity");
        assertTrue(orderFields.containsKey("billno") && orderFields.containsKey("assaginedqty"));
        assertFalse(orderFields.containsKey("id") || orderFields.containsKey("seq"));

        List<String> entryFields = ManualScheduleHelper.getEntryFieldKeyList("pfcs_unscheduledorders", "entryentity");
        assertTrue(entryFields.contains("appointline"));
        assertFalse(entryFields.contains("billno") || entryFields.contains("id") || entryFields.contains("orderqty"));

        Map<String, String> columns = ManualScheduleHelper.getFieldToTableMap("haveentry");
        assertEquals("fscheduleqty", columns.get("entryentity.scheduleqty"));
        assertFalse(columns.containsKey("entryentity.rowstatus"));

        // The plan field list must end with id then billno, and hold id exactly once.
        List<String> planFields = ManualScheduleHelper.getSchedulePlanField();
        assertEquals(Arrays.asList("id", "billno"), planFields.subList(planFields.size() - 2, planFields.size()));
        assertTrue(planFields.contains("materiel_id") && planFields.contains("scheduleqty"));
        assertFalse(planFields.contains("planid") || planFields.contains("rowstatus") || planFields.contains("seq"));
        assertEquals(1, Collections.frequency(planFields, "id"));

        // Merge dimensions keep their property types, so materiel is a basedata property and
        // sourcebilltype is not.
        Map<String, IDataEntityProperty> dimensions = ManualScheduleHelper.getMergeDimensionMap();
        assertTrue(dimensions.get("materiel") instanceof BasedataProp);
        assertFalse(dimensions.get("sourcebilltype") instanceof BasedataProp);
    }

    @Test
    void scheduleDatesFollowTheComputationParameter() {
        long paramId = saved("pfcs_proplanparamset", "number", "P1", "produceorg", TestData.ORG,
                "proplandate", date("2020-08-31 08:30"), "plandays", 3).getLong("id");

        List<ManualDateModel> dates = ManualScheduleHelper.getScheduleDateList(paramId, true);

        assertEquals(Arrays.asList("20/8/31", "20/9/1", "20/9/2"),
                dates.stream().map(ManualDateModel::getDateStr).collect(Collectors.toList()));
        assertEquals("20/9/1 周二", dates.get(1).getDateOfWeekStr());
        assertEquals(date("2020-09-01 08:30"), dates.get(1).getDate());
        assertEquals(date("2020-09-01"), ManualScheduleHelper.parseDate("20/9/1"));
        assertEquals("2020-09-01", ManualScheduleHelper.formatDate(date("2020-09-01"), "yyyy-MM-dd"));
        assertEquals("2020-09-02", SchedulePlanHelper.getDateKey(dates.get(2).getDate()));
        assertEquals("周三", SchedulePlanHelper.getWeekdayChinese(dates.get(2).getDate()));
        assertEquals(date("2020-09-02"), SchedulePlanHelper.getShortData(dates.get(2).getDate()));
    }

    @Test
    void scheduleDatesWithoutParameterRaiseNoPlanScheme() {
        KDBizException e = assertThrows(KDBizException.class, () -> ManualScheduleHelper.getScheduleDateList(42L, false));
        assertEquals(MpsPlanErrors.noPlanScheme(), e.getMessage());
    }

    @Test
    void plansAreFilteredByDataSource() {
        DynamicObject sourced = record("pfcs_schedulplan_s", "billno", "S", "sourceorderid", 5L, "datasource", "B");
        DynamicObject workbench = record("pfcs_schedulplan_s", "billno", "W", "datasource", "B");
        DynamicObject noOrder = record("pfcs_schedulplan_s", "billno", "N", "sourceorderid", 6L, "datasource", "C");
        DynamicObject inserted = record("pfcs_schedulplan_s", "billno", "I", "sourceorderid", 7L, "datasource", "D");
        DynamicObject blank = record("pfcs_schedulplan_s", "billno", "B", "sourceorderid", 8L);
        DynamicObject[] plans = {sourced, workbench, noOrder, inserted, blank};

        assertEquals(Arrays.asList(sourced, noOrder, inserted, blank), Arrays.asList(ManualScheduleHelper.filterSchedulePlanByDataSource(plans)));
        assertEquals(Arrays.asList(sourced, workbench), Arrays.asList(ManualScheduleHelper.filterSchedulePlanByDataSource(plans, true)));
        assertEquals(Collections.singletonList(sourced), Arrays.asList(ManualScheduleHelper.filterSchedulePlanByDataSource(plans, false)));
    }

    @Test
    void listsArePartitionedIntoBatches() {
        List<Integer> list = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3, 4), Arrays.asList(5, 6, 7, 8), Arrays.asList(9, 10)),
                ManualScheduleHelper.partitionList(list, 4));
        assertEquals(Collections.singletonList(list), ManualScheduleHelper.partitionList(list, 11));
        assertTrue(ManualScheduleHelper.partitionList(Collections.<Integer>emptyList(), 4).isEmpty());
        assertTrue(ManualScheduleHelper.partitionList(list, 0).isEmpty());
    }

    @Test
    void workbenchContextIsReadFromTheParentPageAndStoredRecords() {
        long paramId = saved("pfcs_proplanparamset", "number", "P1", "produceorg", TestData.ORG,
                "proplandate", date("2020-09-01"), "plandays", 7).getLong("id");
        DynamicObject temp = save(row(record("pfcs_scheduleplan_manual", "paramid", paramId), "entryentity", "rowstatus", "A"));
        save(row(record("pfcs_scheduleplan_manual", "paramid", paramId + 1), "entryentity", "rowstatus", "A"));
        save(row(record("pfcs_scheduleplan_manual", "paramid", paramId), "entryentity", "rowstatus", " "));
        FormView workbench = new FormView(new DynamicObject(new MainEntityType("pfcs_workbench")));
        // The parameter id is kept as a string in the workbench page cache under computparamid.
        // The child view has no such entry and must reach it through setParentView.
        workbench.getPageCache().put("computparamid", String.valueOf(paramId));
        FormView child = new FormView(new DynamicObject(new MainEntityType("pfcs_adjust")));
        child.setParentView(workbench);

        assertEquals(paramId, SchedulePlanHelper.getWordSpaceParamId(child));
        assertEquals(TestData.ORG, SchedulePlanHelper.queryComputeParam(paramId).getLong("produceorg.id"));
        assertEquals(7, SchedulePlanHelper.queryComputeParam(paramId, "plandays").getInt("plandays"));
        assertEquals(String.valueOf(TestData.ORG), ManualScheduleHelper.getOrgId(child));
        assertEquals(Collections.singletonList(temp.get("id")),
                QueryServiceHelper.queryPrimaryKeys("pfcs_scheduleplan_manual", ManualScheduleHelper.getTempDataFilter(child).toArray(), null, -1));
        assertEquals(temp.getLong("id"), ManualScheduleHelper.getTempDataId(paramId));
        assertEquals(0, ManualScheduleHelper.getTempDataId(-1L));
        // Two bill numbers are requested for the org, and they must come back as two distinct
        // values.
        String[] billNos = ManualScheduleHelper.getBillNos(String.valueOf(TestData.ORG), 2);
        assertEquals(2, billNos.length);
        assertNotEquals(billNos[0], billNos[1]);
    }
}
