/*
 * Builds a filter on unit ids covering every unit a material can reach through conversion records.
 * It starts from the material's base unit and its multi-measure units. It then repeatedly queries
 * bd_measureunitconv, widening the unit set each time, until a query returns no more rows than the
 * one before.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProdScheduleHelper {

    //查询某物料下所有单位
    public static QFilter getUnitQFilter(Long materialId) {
        // The seed set holds the base unit plus every unit listed for the material in
        // bd_multimeasureunit.
        List<Long> unitIds = new ArrayList<>(10);
        DynamicObject material = QueryServiceHelper.queryOne("bd_material","id,baseunit",new QFilter[]{new QFilter("id", "=",materialId)});
        Long baseunitId = material.getLong("baseunit");
        unitIds.add(baseunitId);
        DynamicObjectCollection multiUnitColl = QueryServiceHelper.query("bd_multimeasureunit","id,measureunitid",new QFilter[]{new QFilter("materialid_id","=",materialId)});
        for (DynamicObject dynamicObject : multiUnitColl) {
            Long measureunitid = dynamicObject.getLong("measureunitid");
            unitIds.add(measureunitid);
        }
        // The first pass finds conversions where a seed unit is either the source or the target.
        QFilter qFilter = new QFilter("srcmuid.id", "in",unitIds);
        qFilter.or(new QFilter("desmuid.id","in",unitIds));
        DynamicObjectCollection seedConvResult = QueryServiceHelper.query("bd_measureunitconv","id,srcmuid.id,desmuid.id",new QFilter[]{qFilter});
        List<Long> srcmuids = seedConvResult.stream().map(obj -> obj.getLong("srcmuid.id")).collect(Collectors.toList());
        List<Long> desmuids = seedConvResult.stream().map(obj -> obj.getLong("desmuid.id")).collect(Collectors.toList());
        // Row counts drive the loop: size is the previous pass and resultSize the latest.
        int size = seedConvResult.size();
        QFilter convFilter = new QFilter("srcmuid.id","in",srcmuids);
        convFilter.or(new QFilter("srcmuid.id","in",desmuids));
        convFilter.or(new QFilter("desmuid.id","in",srcmuids));
        convFilter.or(new QFilter("desmuid.id","in",desmuids));
        // The second query feeds the units found on both sides of the first pass back in as both
        // sources and targets.
        DynamicObjectCollection convResult = QueryServiceHelper.query("bd_measureunitconv","id,srcmuid.id,desmuid.id",new QFilter[]{convFilter});
        List<Long> resultSrcIds = convResult.stream().map(obj -> obj.getLong("srcmuid.id")).collect(Collectors.toList());
        List<Long> resultDesIds = convResult.stream().map(obj -> obj.getLong("desmuid.id")).collect(Collectors.toList());
        int resultSize = convResult.size();
        // 反复扩展换算关系，直到查询结果不再增加
        while (size < resultSize){
            convFilter = new QFilter("srcmuid.id","in",resultSrcIds);
            convFilter.or(new QFilter("desmuid.id","in",resultSrcIds));
            convFilter.or(new QFilter("srcmuid.id","in",resultDesIds));
            convFilter.or(new QFilter("desmuid.id","in",resultDesIds));
            convResult = QueryServiceHelper.query("bd_measureunitconv","id,srcmuid.id,desmuid.id",new QFilter[]{convFilter});
            size = resultSize;
            resultSize = convResult.size();
            resultSrcIds = convResult.stream().map(obj -> obj.getLong("srcmuid.id")).collect(Collectors.toList());
            resultDesIds = convResult.stream().map(obj -> obj.getLong("desmuid.id")).collect(Collectors.toList());
        }
        // Any unit from the last pass or the original seed list matches, and the filter is applied
        // to the unit's id field.
        QFilter baseunitFilter = new QFilter("id","in",resultSrcIds);
        baseunitFilter.or(new QFilter("id","in",resultDesIds));
        baseunitFilter.or(new QFilter("id","in",unitIds));

        return baseunitFilter;
    }
}
