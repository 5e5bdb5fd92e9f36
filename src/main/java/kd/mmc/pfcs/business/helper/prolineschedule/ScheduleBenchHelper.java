/*
 * Helper routines for a production-line scheduling bench. They build query filters for line rules.
 * They turn stored evaluator weights and score strings into ranked overall ratings. They copy a
 * schedule solution's entry rows into new execution-plan records and save them in one batch. They
 * read bench parameters from the form view and its page cache. The largest routine,
 * getCapacityRate, groups plan rows by line, date and shift (or a single per-day bucket), matches
 * each row to a production rule that is in effect on that date, and adds up changeover,
 * preparation and production time into load rate and remaining capacity. A shared date format
 * builds those group keys and parses them back.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.enums.ObjectiveEvaluatorEnum;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanModel;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.util.DateUtils;

/**
 * Holds only static methods and a static date formatter for each thread, so callers never create an
 * instance.
 */
public class ScheduleBenchHelper {

    /**
     * 根据组织ID获取生产路线的过滤条件
     */
    public static QFilter getLineFilter(long orgId,List<Long> lineIds,List<Long> materialIds){
        // Status "C" and enable "1" are always required; the organisation, line and material
        // conditions below are only added when their inputs are given.
        QFilter lineQFilter = new QFilter("status", QCP.equals, "C");
        lineQFilter.and(new QFilter("enable", QCP.equals, "1"));

        // An orgId of 0 means no organisation is given, so the base-data filter for the line rule
        // definitions is skipped.
        if(orgId != 0){
            lineQFilter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", orgId));
        }

        // A null or empty line list adds no restriction, so every line that passes the earlier
        // conditions matches.
        if(CollectionUtils.isNotEmpty(lineIds)){
            lineQFilter.and(new QFilter("prolinenum", QCP.in, lineIds));
        }
        if(CollectionUtils.isNotEmpty(materialIds)){
            // Both conditions sit on the same entry row, so a line matches only if one of its
            // m_entryentity rows has type bd_material and a number in the given list.
            QFilter materialQFilter = new QFilter("m_entryentity.protype",QCP.equals,"bd_material").and("m_entryentity.pronum",QCP.in,materialIds);
            lineQFilter.and(materialQFilter);
        }
        return lineQFilter;
    }

    /**
     *
     *获取评估项权重
     * @param orgId
     * @param userId
     * @return
     */
    public static Map<String, BigDecimal> getEvalutatorWeight(long orgId, long userId) {
        Map<String, BigDecimal> weightMap = new HashMap<>(16);
        // 当前组织过滤
        QFilter qFilter = new QFilter("produceorg", "=", orgId);
        // 加入当前用户过滤
        qFilter.and(new QFilter("user", "=", userId));
        // 查询当前组织，当前用户的所有评估项权重
        DynamicObjectCollection weightColl = QueryServiceHelper.query(
                "pfcs_prodschedulplandef",
                "analysisentry.analysisitem analysisitem, analysisentry.proportion proportion",
                new QFilter[] {qFilter});
        if (CollectionUtils.isNotEmpty(weightColl)) {
            for (DynamicObject dynamicObject : weightColl) {
                // Rows whose item does not map to a known evaluator, or whose proportion is null,
                // are dropped, so the map may hold fewer keys than there are rows.
                ObjectiveEvaluatorEnum evaluatorEnum = ObjectiveEvaluatorEnum.getByValue(dynamicObject.getString("analysisitem"));
                BigDecimal weight = dynamicObject.getBigDecimal("proportion");
                if(evaluatorEnum != null && weight != null){
                    //存储的资源比要*100 ，这里在除100
                    weightMap.put(evaluatorEnum.getKey(), weight.divide(BigDecimal.valueOf(100),2, RoundingMode.HALF_UP));
                }
            }
        }
        return weightMap;
    }

    /**
     * 根据权重系计算综合评分
     * @param evaluatorMap  评分
     * @param weightMap  权重
     * @return
     */
    public static BigDecimal getScoreByDetailAndWeight(Map<String, BigDecimal> evaluatorMap,Map<String, BigDecimal> weightMap) {
        // Only evaluators in evaluatorMap count. A key with no weight adds zero, and weights with
        // no score are ignored. Example: scores {a:0.8, b:0.5} and weights {a:0.6} give 0.48 + 0 =
        // 0.480000, and the result is 48.000000.
        BigDecimal score = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> evaluatorEntry : evaluatorMap.entrySet()) {
            BigDecimal weight = weightMap.getOrDefault(evaluatorEntry.getKey(),BigDecimal.ZERO);
            // Each weighted term is rounded to six decimals before it is added, so the sum can
            // differ slightly from rounding once at the end.
            score = score.add(weight.multiply(evaluatorEntry.getValue()).setScale(6,RoundingMode.HALF_UP));
        }
        // Multiplies by 100 so the rating is on the same percentage-like scale the weights were
        // divided from.
        return score.multiply(BigDecimal.valueOf(100));
    }

    /**
     * 保存指定排程表的执行计划信息
     * @param solutionID 排程方案id
     * @param orgID 组织id
     * @return 保存操作结果
     */
    public static OperationResult saveSchedulePlanBySolution(long solutionID, long orgID) {
        // Passes 0 for paramId and ctxId; the longer overload does not read them.
        return saveSchedulePlanBySolution(solutionID, orgID, 0, 0);
    }

    /**
     * 保存指定排程表的执行计划信息
     * @param solutionID 排程方案id
     * @param orgID 组织id
     * @return 保存操作结果
     */
    public static OperationResult saveSchedulePlanBySolution(long solutionID, long orgID, long paramId, long ctxId) {
        // The entryentity.id > 0 condition keeps only rows that have an actual entry, so a
        // solution with no entries returns null instead of an empty save.
        QFilter filter = new QFilter("id", "=", solutionID);
        QFilter entryFilter = new QFilter("entryentity.id", ">", 0L);
        String selectField = getSchedulePlanFieldBySolution();
        // The seq column is added next to the copied fields so each entry can later be matched
        // with its exception messages.
        DynamicObjectCollection planDatas = QueryServiceHelper.query("pfcs_schedule_solution", selectField + ",entryentity.seq seq", new QFilter[] {filter, entryFilter});
        if(planDatas == null || planDatas.isEmpty()) {
            return null;
        }

        QFilter exceptionFilter = new QFilter("exceptionentry.id", ">", 0L);
        DynamicObjectCollection exceptionDatas = QueryServiceHelper.query("pfcs_schedule_solution", "exceptionentry.planseq,exceptionentry.exceptionmsg", new QFilter[] {filter, exceptionFilter});
        // Groups exception rows by the plan seq they point to, so every plan entry can collect all
        // of its messages at once.
        Map<Integer, List<DynamicObject>> exceptionMap = exceptionDatas
                .stream()
                .collect(Collectors.groupingBy(s -> s.getInt("exceptionentry.planseq")));

        // Turns the select string into its list of aliases. These aliases double as field keys on
        // both the query row and the new record.
        List<String> fieldList = getFieldList(selectField);
        DynamicObject[] dataArr = new DynamicObject[planDatas.size()];
        int dataIndex = 0;
        // Asks the code rule for one bill number per entry in a single call. The numbers are then
        // handed out by position through dataIndex.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pfcs_schedulplan_s",
                BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s"),
                Long.toString(orgID), planDatas.size());


        // Collects the distinct positive source-order ids so their bill numbers can be loaded in
        // one query instead of one per entry.
        Set<Long> sourceOrderIds = new HashSet<>();
        for(DynamicObject planData : planDatas) {
            long sourceOrderId = planData.getLong("sourceorderid");
            if(sourceOrderId > 0){
                sourceOrderIds.add(sourceOrderId);
            }
        }
        Map<Long, String> orderBillNoMap = new HashMap<>(sourceOrderIds.size());
        if(!sourceOrderIds.isEmpty()){
            // Only id and billno are loaded. An id with no matching order is simply absent from
            // the map, and its entry gets no sourceorderbillno.
            DynamicObject[] orderDyns = BusinessDataServiceHelper.load("pfcs_unscheduledorders", "id,billno", new QFilter[]{new QFilter("id", QCP.in, sourceOrderIds)});
            for(DynamicObject orderDyn : orderDyns){
                orderBillNoMap.put(orderDyn.getLong("id"), orderDyn.getString("billno"));
            }
        }

        long currentUserId = UserServiceHelper.getCurrentUserId();

        for (DynamicObject planData : planDatas) {
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
            for (int i = 0; i < fieldList.size(); i++) {
                String fieldKey = fieldList.get(i);
                // calnum is skipped here because the plan record keeps that value under calcno,
                // which is set further down.
                if (!"calnum".equals(fieldKey)) {
                    newDyn.set(fieldKey, planData.get(fieldKey));
                }
            }

            //创建执行计划时,填充源单信息
            long sourceOrderId = planData.getLong("sourceorderid");
            if(sourceOrderId > 0){
                String sourceOrderBillNo = orderBillNoMap.get(sourceOrderId);
                if(StringUtils.isNotBlank(sourceOrderBillNo)){
                    // A blank bill number is not written, so the field keeps the new record's
                    // default.
                    newDyn.set("sourceorderbillno", sourceOrderBillNo);
                }
            }

            newDyn.set("creator", currentUserId);

            // 批次值
            Object calnumVal = planData.get("calnum");
            if (calnumVal != null) {
                newDyn.set("calcno", calnumVal);
            }
            // 业务单据号
            if (batchNumber != null && batchNumber.length > dataIndex) {
                // Bill numbers are used by position. If the code rule gave none, or fewer than
                // there are entries, the remaining rows fall back to a timestamp.
                newDyn.set("billno", batchNumber[dataIndex]);
            } else {
                //没有取到编码规则生成的单据号时，取当前时间字符串。
                String billNo = getDefaultBillNo();
                // The fallback is the timestamp with a 1-based row suffix, so the third entry
                // (dataIndex 2) gets the timestamp followed by "_3".
                newDyn.set("billno", billNo.concat("_").concat(Integer.toString(dataIndex + 1)));
            }

            // Entries with no exception rows keep msg unset. Entries with several get all messages
            // joined with CRLF in query order.
            List<DynamicObject> msgList = exceptionMap.get(planData.getInt("seq"));
            if(null!=msgList) {
                String msg = msgList.stream().map(s -> s.getString("exceptionentry.exceptionmsg")).collect(Collectors.joining("\r\n"));
                newDyn.set("msg", msg);
            }
            dataArr[dataIndex]=newDyn;
            dataIndex++;

        }

        OperateOption operateOption = OperateOption.create();
        // The ishasright variable is set on the save so the permission check is bypassed for this
        // batch save.
        operateOption.setVariableValue("ishasright", "true");
        // All entries are saved in one call; the caller reads failures from the returned result,
        // for example through getDetailErrorMsgFormOpResult.
        return OperationServiceHelper.executeOperate("save", "pfcs_schedulplan_s", dataArr, operateOption);

    }

    /**
     * @return String
     * @Description 获取值为yyyyMMddHHmmss的字符串
     */
    public static String getDefaultBillNo() {
        // A new formatter is created on each call. The result has second precision, so two calls
        // within the same second return the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date());
    }

    /**
     * 生成排程执行计划时使用
     * @param selectField
     * @return List
     * @Description 将下列形式的字符串切割成List
     * entryentity.materiel materiel_id,entryentity.scheduleline scheduleline_id...
     */
    private static List<String> getFieldList(String selectField) {
        // Example: "calnum.number calnum,entryentity.materiel materiel_id" gives [calnum,
        // materiel_id]. Text after the last space is the alias, and an item with no space is left
        // out.
        String[] split = selectField.split(",");
        List<String> list = new ArrayList<String>(30);
        for(String fieldItem:split){
            int lastSpaceIndex = fieldItem.lastIndexOf(" ");
            if(lastSpaceIndex != -1){
                String field = fieldItem.substring(lastSpaceIndex+1);
                list.add(field);
            }
        }
        return list;
    }

    /**
     * 生成排程结果执行计划时使用
     * @return String
     * @Description 获取字段并合成字符串
     */
    private static String getSchedulePlanFieldBySolution(){
        // The alias after each path is what both the copy loop and getFieldList use. A field added
        // here is copied only if the plan entity has a property with that alias.
        return "calnum.number calnum,entryentity.materiel materiel_id,entryentity.scheduleline scheduleline_id,entryentity.shitfclass shitfclass_id,entryentity.resource resource_id,entryentity.scheduledate scheduledate,entryentity.scheduleseq scheduleseq,entryentity.scheduleqty scheduleqty,entryentity.unit unit_id,entryentity.biztype biztype,entryentity.productorg productorg_id,entryentity.demandorg demandorg_id,entryentity.auxiliary auxiliary,entryentity.tracknumber tracknumber_id,entryentity.demanddate demanddate,entryentity.starttime starttime,entryentity.endtime endtime,entryentity.sourcebilltype sourcebilltype,entryentity.sourcebillno sourcebillno,entryentity.sourcebillid sourcebillid,entryentity.sourceseq sourceseq,entryentity.sourcebillentryid sourcebillentryid,entryentity.orderqty orderqty,entryentity.schedulebaseqty schedulebaseqty,entryentity.baseunit baseunit_id,entryentity.datasource datasource,entryentity.remark remark,entryentity.sourceorderid sourceorderid,entryentity.sourceorderseq sourceorderseq,entryentity.sourceorderentryid sourceorderentryid";
    }

    /**
     * @Description 根据提供的本台数据Map重新按存储过程提供的数据生成新的存储过程数据
     * @param newDynType 存储过程表类型
     * @param dataList 本台数据
     * @param fieldKeyMap 将要赋值的data数据在本台中的对应关系<本台key,存储过程key>
     * @return List
     */
    public static List<DynamicObject> createStoreDynByBenchData(DynamicObjectType newDynType, List<DynamicObject> dataList, Map<String, String> fieldKeyMap, Function<String, String> fieldKeyTransfer){
        // The current user is read once and stamped as creator on every new record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> newDynList = new ArrayList<>(10);

        for(DynamicObject oldDyn:dataList){
            // Each source row becomes a new instance of the given type, so the returned list has
            // the same size and order as dataList.
            DynamicObject newDyn = (DynamicObject)newDynType.createInstance();
            newDyn.set("creator", currentUserId);
            newDyn.set("billstatus", "A");
            // Mapped values are set after creator and billstatus, so a mapping that targets either
            // key overwrites those defaults.
            setDynValByBenchData(newDyn, oldDyn, fieldKeyMap, fieldKeyTransfer);
            newDynList.add(newDyn);
        }
        return newDynList;
    }

    /**
     * @Description 根据提供的本台数据Map设置提供的存储过程数据
     * @param needSetDyn 将要赋值的存储过程数据
     * @param valDyn 本台数据
     * @param fieldKeyMap 将要赋值的data数据在本台中的对应关系<本台key,存储过程key>
     * @param billKeyTransfer 存储过程key转换器
     * @return void
     */
    public static void setDynValByBenchData(DynamicObject needSetDyn, DynamicObject valDyn, Map<String, String> fieldKeyMap, Function<String, String> billKeyTransfer){
        // The map's key is the bench (source) field and its value is the target field. Only the
        // target name goes through the transfer function.
        for(Iterator<Map.Entry<String, String>> iterator =fieldKeyMap.entrySet().iterator();iterator.hasNext();){
            Map.Entry<String, String> entry = iterator.next();
            String billKey = entry.getValue();
            if(billKeyTransfer != null){
                billKey = billKeyTransfer.apply(billKey);
            }
            String key = entry.getKey();
            // Target keys that the record's type does not define are skipped silently instead of
            // failing the set call.
            if(needSetDyn.getDynamicObjectType().getProperty(billKey) == null){
                continue;
            }
            needSetDyn.set(billKey, valDyn.get(key));
        }
    }

    /**
     * @Description 获取操作结果详细信息
     * @param result 操作结果
     * @return String
     */
    public static String getDetailErrorMsgFormOpResult(OperationResult result){
        // A successful result gives an empty string, never null, so callers can test for emptiness
        // directly.
        if (result.isSuccess()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        int i = 0;
        for (IOperateInfo info : allErrorOrValidateInfo) {
            // At most 100 messages are appended, each followed by CRLF, so a large failed batch
            // produces a message of bounded length.
            if(i >= 100){
                break;
            }
            stringBuilder.append(info.getMessage()).append("\r\n");
            i++;
        }
        if (allErrorOrValidateInfo.size() > 100) {
            // The trailing marker is added only when messages beyond the cap were left out.
            stringBuilder.append("...\r\n  more.");
        }
        return stringBuilder.toString();
    }

    /**手动单据排程参数id**/
    public static long getParamId(IFormView view) {
        // The custom parameter must be a numeric string; if it is missing or not a number,
        // Long.parseLong throws NumberFormatException.
        return Long.parseLong((String)view.getFormShowParameter().getCustomParam("paramId"));
    }

    public static String getGranularity(IFormView view) {
        long paramId = getParamId(view);
        // 排计划定义
        DynamicObject paramAdjustDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "granularity",
                new QFilter[] {new QFilter("id", QCP.equals, paramId)});
        // An unknown paramId gives an empty string rather than null.
        return paramAdjustDyn == null ? "" : paramAdjustDyn.getString("granularity");
    }

    /**
     * @Description 获取手工排程参数对应需求优先级模型
     * @param view 页面视图
     * @return long
     */
    public static long getPriorityModelId(IFormView view) {
        long paramId = getParamId(view);
        // 排计划定义
        DynamicObject paramAdjustDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "requirepriomodel",
                new QFilter[] {new QFilter("id", QCP.equals, paramId)});
        // An unknown paramId gives 0, which callers should read as "no priority model".
        return paramAdjustDyn == null ? 0 : paramAdjustDyn.getLong("requirepriomodel");
    }

    public static long getOrgId(IFormView view) {
        // The casts in these getters assume the model fields hold values of the matching type; a
        // null unboxed into a primitive return throws.
        return (long)view.getModel().getValue("productorgshow_id");
    }

    public static Date getStartDate(IFormView view) {
        return (Date)view.getModel().getValue("startdate");
    }

    public static int getPlanDays(IFormView view) {
        return (Integer)view.getModel().getValue("plandays");
    }

    public static long getPlanSchemeId(IFormView view) {
        return (Long)view.getModel().getValue("planscheme_id");
    }

    public static List<Long> getLineIds(IFormView view) {
        MulBasedataDynamicObjectCollection lineDynColl = (MulBasedataDynamicObjectCollection)view.getModel().getValue("productline");
        // Multi-select base data stores each choice as a row, and the selected line id is read
        // from fbasedataid.id on that row.
        return lineDynColl.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    /**
     * Collects every bench input into one model. Each getter reads the view's current state, so
     * this must be called after the form has been filled in.
     */
    public static ScheduleBaseParamModel getScheduleBaseParamModel(IFormView view) {
        ScheduleBaseParamModel scheduleBaseParamModel = new ScheduleBaseParamModel();
        scheduleBaseParamModel.setUserOptId(getUserOptId(view));
        scheduleBaseParamModel.setProductOrg(getOrgId(view));
        scheduleBaseParamModel.setStartDate(getStartDate(view));
        scheduleBaseParamModel.setPlanDays(getPlanDays(view));
        scheduleBaseParamModel.setProductLine(getLineIds(view));
        scheduleBaseParamModel.setPlanScheme(getPlanSchemeId(view));
        return scheduleBaseParamModel;
    }

    public static String getUserOptIdStr(IFormView view) {
        // The id lives in the page cache rather than the data model, so it is null until some
        // earlier step has stored it under userOptIdStr.
        return view.getPageCache().get("userOptIdStr");
    }

    public static Long getUserOptId(IFormView view) {
        return Long.parseLong(getUserOptIdStr(view));
    }

    public static FormShowParameter getComparativeAnalysisFormParamater(Long orgid, Long logid) {
        // Score details are computed before the form is opened and passed as a custom parameter,
        // so the dialog shows a snapshot and does not reload.
        List<Map<String, BigDecimal>> scoreDetail = getScoreDetail(orgid, logid);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pfcs_comparativeanalysis");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("scoredetail", scoreDetail);
        return parameter;
    }

    /**
     * @Description 获取排程方案分析评分细节信息
     * @param orgid
     * @param logid
     * @return java.util.List<java.util.Map<java.lang.String,java.math.BigDecimal>>
     */
    public static List<Map<String, BigDecimal>> getScoreDetail(Long orgid, Long logid) {
        // Finds every solution produced by the given calculation run; logid is matched against
        // calnum.
        QFilter qFilter = new QFilter("calnum", "=", logid);
        DynamicObjectCollection solutions = QueryServiceHelper.query(
                "pfcs_schedule_solution",
                "id,scoredesc_tag",
                new QFilter[] {qFilter});
        // Weights come from the current user in the given organisation, so two users can rank the
        // same solutions differently.
        Map<String, BigDecimal> evaluatorWeight = ScheduleBenchHelper.getEvalutatorWeight(orgid,
                UserServiceHelper.getCurrentUserId());
        List<Map<String, BigDecimal>> list = new ArrayList<>(10);
        for(DynamicObject solution : solutions){
            String scoreDesc = solution.getString("scoredesc_tag");
            Map<String, BigDecimal> map = transformMapByDetailStr(scoreDesc);
            BigDecimal overallrating = getScoreByDetailAndWeight(map, evaluatorWeight);
            // The rating and the solution id are added to the same map as the item scores. The id
            // is wrapped as a BigDecimal so it fits the map's value type.
            map.put("overallrating", overallrating);
            map.put("plandataid", new BigDecimal(solution.getLong("id")));
            list.add(map);
        }
        // Sorts by overall rating from highest to lowest and keeps only the best three; with fewer
        // solutions, all of them are returned.
        return list.stream().sorted((p1,p2)-> p2.get("overallrating").compareTo(p1.get("overallrating"))).limit(3).collect(Collectors.toList());
    }

    public static Map<String, BigDecimal> transformMapByDetailStr(String scoreDesc){
        Map<String, BigDecimal> map = new HashMap<>(8);
        // A blank string gives an empty map, which then rates as zero in
        // getScoreByDetailAndWeight.
        if(StringUtils.isNotBlank(scoreDesc)){
            //去掉开头的{和结尾的}
            scoreDesc = scoreDesc.substring(1, scoreDesc.length() - 1);
            scoreDesc = scoreDesc.replaceAll("\"", "");
            String[] split = scoreDesc.split(",");
            for(String s : split){
                String[] parts = s.split(":");
                // Pieces that do not split into exactly one key and one value are skipped. A value
                // that is not a number makes the BigDecimal constructor throw
                // NumberFormatException.
                if(parts.length == 2){
                    map.put(parts[0].trim(), new BigDecimal(parts[1].trim()));
                }
            }
        }
        return map;
    }



    /**
     * 获取物料对应的BOM中装配资源
     */
    public static QFilter getSchedulePlanResoucerceF7QFilterByMaterialID(Long materialID, long orgID, Long lineid) {
        // A null material becomes 0 before the filter is built, so the query still runs but only
        // matches rule entries whose material id is 0.
        materialID=materialID==null?0:materialID;
        QFilter qFilter = new QFilter("m_entryentity.pronum.id", "=", materialID);
        qFilter.and(new QFilter("prolinenum.id", "=", lineid));
        // Queries through the base-data service, so the organisation's base-data visibility
        // applies on top of the material and line conditions.
        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(
                "pfcs_prolineruledef",
                orgID,
                qFilter,
                "m_entryentity.kitresource");

        // Duplicate kit resources across entries collapse into one id; if nothing matches, the
        // returned filter uses an empty in list.
        Set<Long> resourceIDs = collection
                .stream()
                .map(dynamicObject -> dynamicObject.getLong("m_entryentity.kitresource"))
                .collect(Collectors.toSet());

        return new QFilter("id", "in", resourceIDs);
    }

    /**
     * 获取负荷率以及剩余产能
     * @param planList
     * @param capacityAdjust
     * @param lineId
     * @param granularity
     * @return
     */
    public static Map<String, ManualSchedulPlanCalResultModel> getCapacityRate(List<DynamicObject> planList, ProductionCapacityRule capacityAdjust,long lineId,String granularity) {
        Map<String, ManualSchedulPlanCalResultModel> result = new HashMap<>(16);
        // Only plan rows on the requested line are kept. The row fields use the 1-suffixed keys of
        // the bench's second grid.
        planList = planList
                .stream()
                .filter(x -> x.getLong("planscheduleline1_id") == lineId)
                .collect(Collectors.toList());

        Map<Date, BigDecimal> dateWorkMap = new HashMap<>(16);
        Map<String, List<ManualSchedulPlanModel>> groupMap = new HashMap<>(16);
        Map<Date, Map<Long, BigDecimal>> dateShiftWorkMap = new HashMap<>(16);
        //组装当前产线所有的日历及班次信息
        for(ProductionCalendar calendar:capacityAdjust.getCalendarList()){
            if(calendar.getCalendarproductline()==lineId){
                //获取当天的总工时
                dateWorkMap.put(calendar.getDate(), calendar.getWorkHour().multiply(WorkHourUnitEnum.HOUR.getTime()));
                List<ProductionShift> shiftList = calendar.getShiftList();
                Map<Long, BigDecimal> shiftWorkMap = dateShiftWorkMap.computeIfAbsent(calendar.getDate(), k -> new HashMap<>(16));
                for(ProductionShift productionShift: shiftList) {
                    //取出该天班次或小时的工时
                    long classId=StringUtils.equals(granularity, ScheduleGranularityEnum.CLASS.getValue())?productionShift.getShiftWork():0L;
                    BigDecimal shiftWork = shiftWorkMap.getOrDefault(classId, BigDecimal.ZERO);
                    // 存入该天班次或小时的工时信息
                    shiftWorkMap.put(classId, shiftWork.add(productionShift.getTimeNum()));

                    //拼接key  产线id_日期_班次id(产线id_日期_小时id)
                    String key = lineId + "_" + sdf.get().format(calendar.getDate()) + "_" + classId;
                    //初始化groupMap   每个key 对应一个排程产品的列表
                    groupMap.put(key, new ArrayList<>());
                }
            }
        }
        List<ProductionRule> ruleList= capacityAdjust.getRuleList().stream().filter(x->x.getRuleProductLine()==lineId).collect(Collectors.toList());
        // If the line has no production rules, the result is empty, including for calendar buckets
        // that have no plans.
        if(ruleList.isEmpty()){
            return result;
        }
        // The first rule's data id chooses the line rule definition, which supplies utilisation,
        // changeover rule and capacity type for the whole line.
        long lineDefId = ruleList.get(0).getRuleDataId();
        DynamicObject ruleDefDyn = QueryServiceHelper.queryOne("pfcs_prolineruledef","prochangerules, proutiliz, capacitytype", new QFilter[]{new QFilter("id", QCP.equals, lineDefId)});
        // Utilisation is stored as a percentage: 80 becomes 0.8. Production time is later divided
        // by it, so 3600 s of production counts as 4500 s.
        BigDecimal proutiliz = ruleDefDyn.getBigDecimal("proutiliz").divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        //换型规则
        long changeRuleId = ruleDefDyn.getLong("prochangerules");
        //产线能力类型
        String lineCapacityType = ruleDefDyn.getString("capacitytype");

        Map<String, List<ProductionRule>> ruleMap = new HashMap<>(ruleList.size());
        for(ProductionRule productionRule:ruleList){
            // Rules are grouped by line, product, unit and resource, which is the same combination
            // each plan row is looked up by below.
            String key = productionRule.getRuleProductLine() + "_" + productionRule.getRuleProduct() + "_" + productionRule.getProductUnit() + "_" + productionRule.getResource();
            ruleMap.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(productionRule);
        }
        //记录 产线id_日期 对应的日产量
        Map<String, BigDecimal> dayOutputMap = new HashMap<>();
        for(DynamicObject planDyn:planList){
            long productLineId = planDyn.getLong("planscheduleline1_id");
            long matId = planDyn.getLong("planmateriel1_id");
            // This picks the class id the same way as the calendar loop, so a plan row lands in
            // the bucket that was built for its date and shift.
            long classId= StringUtils.equals(granularity, ScheduleGranularityEnum.CLASS.getValue())?planDyn.getLong("planshitfclass1_id"):0;
            Date scheduleDate = planDyn.getDate("planscheduledate1");
            //拼接的key  产线id_日期_班次id(产线id_日期_小时id)
            String key = productLineId + "_" + sdf.get().format(scheduleDate) + "_" + classId;
            //日产量key  产线id_日期
            String dailyKey = productLineId + "_" + sdf.get().format(scheduleDate);

            //拼接排程模型数据，主要保存一些单条计划排程的信息
            ManualSchedulPlanModel manualSchedulPlanModel=new ManualSchedulPlanModel();
            manualSchedulPlanModel.setId(planDyn.getLong("plandataid1"));
            manualSchedulPlanModel.setMaterialId(matId);
            manualSchedulPlanModel.setScheduleQty(planDyn.getBigDecimal("planscheduleqty1"));
            manualSchedulPlanModel.setStartTime(planDyn.getDate("planstarttime1"));
            manualSchedulPlanModel.setEndTime(planDyn.getDate("planendtime1"));
            manualSchedulPlanModel.setShiftClassId(classId);
            manualSchedulPlanModel.setScheduleLineId(productLineId);
            manualSchedulPlanModel.setScheduleDate(scheduleDate);
            manualSchedulPlanModel.setProChangeRule(changeRuleId);
            //根据规则key 获取规则的生效周期，排除掉不在生效周期内的规则
            List<ProductionRule> candidateRules = ruleMap.get(productLineId + "_" + matId + "_" + planDyn.getLong("planunit1_id") + "_" + planDyn.getLong("resource1_id"));
            // Among the rules for that combination, this chooses the one in effect on the schedule
            // date.
            ProductionRule productionRule = findRuleByEffectivePeriod(candidateRules, scheduleDate);
            // 未找到规则，跳过当前计划项
            if(productionRule == null){
                // Rows with no rule in effect are dropped completely: they add no time to any
                // bucket, and a bucket is not created for them.
                continue;
            }
            //设置产能类型
            manualSchedulPlanModel.setCapacitytype(lineCapacityType);
            // 产线能力类型为日产时，记录日产量
            if ("C".equals(lineCapacityType)) {
                BigDecimal dayOutput = productionRule.getDayoutput();
                // One output value is kept per line and day. When several plan rows fall on the
                // same day, the last row processed sets the value.
                dayOutputMap.put(dailyKey, dayOutput);
            }
            // 获取节拍时间、投产批量、准备时间
            BigDecimal beatTime = productionRule.getBeatTime();
            if(beatTime!=null) {
                //节拍时间
                String timeUnit = productionRule.getTimeunit();
                //以秒为单位
                manualSchedulPlanModel.setBeatTime( beatTime.multiply(WorkHourUnitEnum.get(timeUnit).getTime()));
            }
            //投产批量
            manualSchedulPlanModel.setBeat(productionRule.getBeat());

            BigDecimal prepareHours = productionRule.getProductPrepareHours();
            if(prepareHours!=null) {
                //准备时间
                String workHourUnit = productionRule.getWorkHourUnit();
                //以秒为单位
                manualSchedulPlanModel.setPrepareHours(prepareHours.multiply(WorkHourUnitEnum.get(workHourUnit).getTime()));
            }

            //将对应班次的计划项加入groupMap对应的列表中
            if (!groupMap.containsKey(key)) {
                groupMap.put(key, new ArrayList<>());
            }
            groupMap.get(key).add(manualSchedulPlanModel);
        }
        // 产线换型时间(秒)
        Map<String, BigDecimal> changeLossMap = new HashMap<>();
        // 查询换型规则
        QFilter qChangeRuleId = new QFilter("id", "=", changeRuleId);
        // Loads every changeover entry of the line's rule as seconds, keyed
        // rule_previousMaterial_nextMaterial. The try-with-resources closes the DataSet even if
        // reading fails.
        try (DataSet changeRuleDs = QueryServiceHelper.queryDataSet(
                "changeRuleAlgo",
                "pfcs_exchangerule",
                "id,entryentity.prepronum prepronum,entryentity.afterpronum afterpronum,"
                        + "entryentity.changeloss changeloss,entryentity.timeunit timeunit",
                new QFilter[] {qChangeRuleId}, null)) {
            for (Row row : changeRuleDs) {
                Long id = row.getLong("id");
                Long prepronum = row.getLong("prepronum");
                Long afterpronum = row.getLong("afterpronum");
                BigDecimal changeloss = row.getBigDecimal("changeloss");
                String timeunit = row.getString("timeunit");
                // 换型时间（秒）
                BigDecimal changeLossInSecond = changeloss == null ? BigDecimal.ZERO
                        : changeloss.multiply(WorkHourUnitEnum.get(timeunit).getTime());

                String key = id + "_" + prepronum + "_" + afterpronum;
                changeLossMap.put(key, changeLossInSecond);
            }
        }

        for (Map.Entry<String, List<ManualSchedulPlanModel>> entry : groupMap.entrySet()) {
            String groupKey = entry.getKey();
            String[] groupKeyArray = groupKey.split("_");
            String productLineIdStr = groupKeyArray[0];
            String scheduleDateStr = groupKeyArray[1];
            String shiftClassIdStr = groupKeyArray[2];
            Long shiftId = Long.parseLong(shiftClassIdStr);
            long productLineId = Long.parseLong(productLineIdStr);
            // The date part of the key is parsed back with the same shared pattern, so it matches
            // the calendar dates used as map keys, as long as those carry no time of day.
            Date date = DateUtils.parseDate(scheduleDateStr, sdf.get());
            List<ManualSchedulPlanModel> modelList = entry.getValue();

            // Capacity comes from the summed shift times for that date and bucket; it falls back
            // to zero when the calendar has no entry.
            BigDecimal totalWorkHour = dateShiftWorkMap
                    .getOrDefault(date, new HashMap<>())
                    .getOrDefault(shiftId, BigDecimal.ZERO);
            //总时间初始为0
            BigDecimal totalTime = BigDecimal.ZERO;

            if (modelList == null || modelList.isEmpty()) {
                ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = new ManualSchedulPlanCalResultModel();
                manualSchedulPlanCalResultModel.setRemainCapacity(totalWorkHour.setScale(2, RoundingMode.HALF_UP));
                manualSchedulPlanCalResultModel.setLoadRate(BigDecimal.ZERO);
                manualSchedulPlanCalResultModel.setTotalCapacity(totalWorkHour);
                manualSchedulPlanCalResultModel.setUseCapacity(BigDecimal.ZERO);
                result.put(groupKey, manualSchedulPlanCalResultModel);
            } else {
                //按照计划开始时间先后排序,用于计算换型时间
                modelList.sort(Comparator.comparing(ManualSchedulPlanModel::getStartTime));
                Long lastMaterialId = null;
                for (ManualSchedulPlanModel model : modelList) {
                    Long currentMaterialId = model.getMaterialId();
                    Long proChangeRule = model.getProChangeRule();
                    BigDecimal changeLoss = BigDecimal.ZERO;
                    // Changeover is only charged between consecutive plans with different
                    // materials. The first plan, and repeats of the same material, add none, and
                    // pairs with no configured entry also add zero.
                    if (lastMaterialId != null && !lastMaterialId.equals(currentMaterialId)) {
                        String changeLossKey = proChangeRule + "_" + lastMaterialId + "_" + currentMaterialId;
                        if (changeLossMap.containsKey(changeLossKey)) {
                            changeLoss = changeLossMap.get(changeLossKey);
                        }
                    }
                    lastMaterialId = currentMaterialId;

                    /*--------- 以下部分计算 ---------*/
                    //（准备工时：根据物料产线查询到规则，以及对应的准备时间）
                    BigDecimal prepareHour = model.getPrepareHours();
                    if(prepareHour==null){
                        prepareHour=BigDecimal.ZERO;
                    }
                    //基本生产数量
                    BigDecimal scheduleQty = model.getScheduleQty();
                    if (scheduleQty == null) {
                        scheduleQty = BigDecimal.ZERO;
                    }

                    //（批量耗时：根据批量耗时公式，计算批量耗时=（基本生产数量 ÷ 投产批量，向上取整）× 节拍时间。
                    BigDecimal produceTime = BigDecimal.ZERO;

                    //产线能力类型
                    String capacityType = model.getCapacitytype();
                    if ("C".equals(capacityType)) {

                        String dailyKey = productLineId + "_" + scheduleDateStr;
                        //当天产出
                        BigDecimal dayOutput = dayOutputMap.get(dailyKey);
                        //当天总工时（秒）
                        BigDecimal totalDailyWorkHours = dateWorkMap.get(date);

                        // If day output or the day's hours are missing or not positive, production
                        // time stays zero and only changeover and preparation count.
                        if (dayOutput != null && dayOutput.compareTo(BigDecimal.ZERO) > 0 &&
                                totalDailyWorkHours != null && totalDailyWorkHours.compareTo(BigDecimal.ZERO) > 0) {

                            // 日产模型：计算需要的工时（秒） = 日总工时(秒) ÷ 日产量 × 排计基本生产数量
                            // 计算单位分摊时间：日总工时 ÷ 日产量 (得到每个产品占用的秒数)
                            BigDecimal unitWorkHour = totalDailyWorkHours.divide(dayOutput, 6, RoundingMode.HALF_UP);
                            // 本次生成消耗的总秒数
                            // produceTime = 单位秒数 × 本次计划生产数量
                            produceTime = unitWorkHour.multiply(scheduleQty);
                        }
                    } else {
                        //节拍时间
                        BigDecimal beatTime = model.getBeatTime();
                        if(beatTime==null){
                            beatTime=BigDecimal.ZERO;
                        }
                        //投产批量
                        BigDecimal beat = model.getBeat();
                        if(beat==null){
                            // A missing batch size counts as 1, so every unit is its own batch.
                            beat=BigDecimal.ONE;
                        }
                        //批量耗时：根据批量公式，计算批量耗时(秒) = （基本生产数量 ÷ 投产批量，向上取整）× 节拍时间。
                        produceTime=scheduleQty.divide(beat, 0, RoundingMode.UP)// 向上取整
                                .multiply(beatTime);
                    }

                    //  标准工时（小时）= (换型时间 + 准备时间 + 批量耗时 / 产线利用率) / 3600
                    BigDecimal planTime = (changeLoss.add(prepareHour).add(produceTime.divide(proutiliz,10,RoundingMode.HALF_UP))).divide(WorkHourUnitEnum.HOUR.getTime(), 10,
                            RoundingMode.HALF_UP);
                    //累加所有时间
                    totalTime = totalTime.add(planTime);
                }

                // 负荷率（利用时间/产能）
                BigDecimal loadRate = BigDecimal.ZERO;
                if (totalWorkHour.compareTo(BigDecimal.ZERO) > 0) {
                    // Example: 6 used over 8 of capacity gives 0.7500, times 100 is 75.00. A
                    // bucket with zero capacity keeps a load rate of 0.
                    loadRate = totalTime.divide(totalWorkHour, 4, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal("100"));
                    loadRate = loadRate.setScale(2, RoundingMode.HALF_UP);
                }

                // 剩余产能（班次工时-总时工时）
                BigDecimal remainCapacity = totalWorkHour.subtract(totalTime)
                        .setScale(2, RoundingMode.HALF_UP);

                // 剩余产能为负数时，将剩余产能置为 0，负载率不变
                if (remainCapacity.compareTo(BigDecimal.ZERO) < 0) {
                    remainCapacity = BigDecimal.ZERO;
                }

                // 计算结果
                ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = new ManualSchedulPlanCalResultModel();
                manualSchedulPlanCalResultModel.setLoadRate(loadRate);
                manualSchedulPlanCalResultModel.setRemainCapacity(remainCapacity);
                manualSchedulPlanCalResultModel.setTotalCapacity(totalWorkHour);
                manualSchedulPlanCalResultModel.setUseCapacity(totalTime);
                // Results use the group key, so callers read them by the same lineId_date_classId
                // string.
                result.put(groupKey, manualSchedulPlanCalResultModel);
            }
        }
        return result;
    }

    /**
     * This works on the 1-suffixed field set; recalcEntryUnscheduledQty at the end of the class
     * applies the same rule to the fields without a suffix. The newVal argument is not read.
     */
    public static void recalcEntryUnscheduledQty1(DynamicObject entryRow, DynamicObject newVal) {
        BigDecimal assaginedqty = entryRow.getBigDecimal("assaginedqty1");
        if (assaginedqty == null) {
            assaginedqty = BigDecimal.ZERO;
        }
        BigDecimal locknum = entryRow.getBigDecimal("locknum1");
        if (locknum == null) {
            locknum = BigDecimal.ZERO;
        }
        BigDecimal pushnum = entryRow.getBigDecimal("pushnum1");
        if (pushnum == null) {
            pushnum = BigDecimal.ZERO;
        }
        BigDecimal scheduledunlockqty = entryRow.getBigDecimal("scheduledunlockqty1");
        if (scheduledunlockqty == null) {
            scheduledunlockqty = BigDecimal.ZERO;
        }
        // Unscheduled equals assigned minus locked, pushed and scheduled-unlocked, with a floor of
        // zero. Example: 100 − 20 − 30 − 10 = 40, while 100 − 80 − 30 − 0 gives 0 instead of −10.
        BigDecimal unscheduledqty = assaginedqty.subtract(locknum).subtract(pushnum).subtract(scheduledunlockqty)
                .max(BigDecimal.ZERO);
        entryRow.set("unscheduledqty1",unscheduledqty);
    }

    /**
     * Used both to build the group keys and to parse them back in getCapacityRate, so the two must
     * keep the same pattern.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * 根据排程日期找到生效的规则
     * @param candidateRules 候选规则列表（同一工艺/产品可能有多条）
     * @param scheduleDate 排程日期
     * @return 匹配的生效规则，都没命中返回不限者兜底，都没有返回null
     */
    public static ProductionRule findRuleByEffectivePeriod(List<ProductionRule> candidateRules, Date scheduleDate) {
        if (candidateRules == null || candidateRules.isEmpty()) {
            return null;
        }
        // 不限时间的兜底规则（开始、结束都为空）
        ProductionRule fallbackRule = null;

        // The first rule whose range contains the date wins, so list order decides between
        // overlapping ranges.
        for (ProductionRule rule : candidateRules) {
            Date startDate = rule.getEffectPeriodStartDate();
            Date endDate = rule.getEffectPeriodEndDate();

            // 两个都空，作为不限时间规则，记录为兜底，继续找精确匹配的
            if (startDate == null && endDate == null) {
                // If several rules have no range, the last one seen becomes the fallback. It is
                // used only when no ranged rule matches.
                fallbackRule = rule;
                continue;
            }

            // 判断当前日期是否落在生效范围内
            if (isDateInPeriod(scheduleDate, startDate, endDate)) {
                return rule;
            }
        }
        // 精确范围都没命中，走不限者兜底
        return fallbackRule;
    }

    /**
     * 工具：判断日期是否在区间内
     * 规则：
     * - start、end都为空：不限，直接命中
     * - start有值，end为空：>=开始时间
     * - start为空，end有值：<=结束时间
     * - 都有值：>=开始 且 <=结束
     */
    private static boolean isDateInPeriod(Date date, Date startDate, Date endDate) {
        // A null schedule date never matches a ranged rule, so only an unbounded fallback can be
        // returned for it.
        if (date == null) {
            return false;
        }
        // 都为空，不限，命中
        if (startDate == null && endDate == null) {
            return true;
        }
        // 只有开始时间：>=开始
        if (startDate != null && endDate == null) {
            // Both bounds are inclusive and compared as full timestamps, so a date exactly equal
            // to the start or end counts as inside.
            return !date.before(startDate);
        }
        // 只有结束时间：<=结束
        if (startDate == null) {
            return !date.after(endDate);
        }
        // 都有：>=开始 且 <=结束
        return !date.before(startDate) && !date.after(endDate);
    }

    /**
     * Same rule as the 1-suffixed version: assigned minus locked, pushed and scheduled-unlocked,
     * never below zero, written to unscheduledqty; newVal is not read.
     */
    public static void recalcEntryUnscheduledQty(DynamicObject entryRow, DynamicObject newVal) {
        BigDecimal assaginedqty = entryRow.getBigDecimal("assaginedqty");
        if (assaginedqty == null) {
            assaginedqty = BigDecimal.ZERO;
        }
        BigDecimal locknum = entryRow.getBigDecimal("locknum");
        if (locknum == null) {
            locknum = BigDecimal.ZERO;
        }
        BigDecimal pushnum = entryRow.getBigDecimal("pushnum");
        if (pushnum == null) {
            pushnum = BigDecimal.ZERO;
        }
        BigDecimal scheduledunlockqty = entryRow.getBigDecimal("scheduledunlockqty");
        if (scheduledunlockqty == null) {
            scheduledunlockqty = BigDecimal.ZERO;
        }
        BigDecimal unscheduledqty = assaginedqty.subtract(locknum).subtract(pushnum).subtract(scheduledunlockqty)
                .max(BigDecimal.ZERO);
        entryRow.set("unscheduledqty",unscheduledqty);
    }
}
