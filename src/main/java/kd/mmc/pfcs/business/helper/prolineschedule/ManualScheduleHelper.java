/*
 * Static helpers for manual production-line scheduling. They map unscheduled-order fields to
 * schedule-plan fields, list entity fields from metadata, and format and parse "yy/M/d" dates.
 * They also recompute and store merge keys, build the schedule date list from the computation
 * parameter, and filter or duplicate-check schedule plans. The static block fills the field map
 * and the localized weekday names once, when the class loads. Merge-key work runs from
 * getMergeDimension through getMergeDimensionMap or updateMergeKeyByFilter into
 * MergeKeyHelper.calKeyStr. Several methods resolve the workbench parameter id and its computation
 * parameter record through SchedulePlanHelper.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.ManualDateModel;

/**
 * 手动排产相关公共方法
 *
 */
public class ManualScheduleHelper {

    private static final Log logger = LogFactory.getLog(ManualScheduleHelper.class);

    /**
     * Shared static lookup, filled only in the static block. Every entry maps a name to itself
     * except sourceunit, which maps to unit. Any order field not put here maps to null.
     */
    private static Map<String, String> orderToPlanFieldMap = new HashMap<>(16);

    /**
     * Ordered Sunday first because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so
     * getScheduleDateList reads index DAY_OF_WEEK - 1.
     */
    private static String[] weekDayNames;


    static {
        orderToPlanFieldMap.put("productorg", "productorg");
        orderToPlanFieldMap.put("demandorg", "demandorg");
        orderToPlanFieldMap.put("sourcebilltype", "sourcebilltype");
        orderToPlanFieldMap.put("sourcebillno", "sourcebillno");
        orderToPlanFieldMap.put("sourcebillid", "sourcebillid");
        orderToPlanFieldMap.put("sourceseq", "sourceseq");
        orderToPlanFieldMap.put("sourcebillentryid", "sourcebillentryid");
        orderToPlanFieldMap.put("materiel", "materiel");
        orderToPlanFieldMap.put("auxiliary", "auxiliary");
        orderToPlanFieldMap.put("configure", "configure");
        orderToPlanFieldMap.put("tracknumber", "tracknumber");
        orderToPlanFieldMap.put("orderqty", "orderqty");
        orderToPlanFieldMap.put("sourceunit", "unit");
        orderToPlanFieldMap.put("baseunit", "baseunit");
        orderToPlanFieldMap.put("demanddate", "demanddate");

        String sunday = ResManager.loadKDString("周日", "ManualScheduleHelper_0", "mmc-pfcs-business");
        String monday = ResManager.loadKDString("周一", "ManualScheduleHelper_1", "mmc-pfcs-business");
        String tuesday = ResManager.loadKDString("周二", "ManualScheduleHelper_2", "mmc-pfcs-business");
        String wednesday = ResManager.loadKDString("周三", "ManualScheduleHelper_3", "mmc-pfcs-business");
        String thursday = ResManager.loadKDString("周四", "ManualScheduleHelper_4", "mmc-pfcs-business");
        String friday = ResManager.loadKDString("周五", "ManualScheduleHelper_5", "mmc-pfcs-business");
        String saturday = ResManager.loadKDString("周六", "ManualScheduleHelper_6", "mmc-pfcs-business");

        // The array order must stay Sunday..Saturday; reordering would print the wrong weekday
        // beside every date.
        weekDayNames = new String[]{sunday, monday, tuesday, wednesday, thursday, friday, saturday};
    }

    /**
     * 获取合并key的维度列表
     *
     * @return List<String>
     */
    public static List<String> getMergeDimension() {
        // A fresh list is built on every call, so callers may change it; updateMergeKeyByFilter
        // adds and removes "id". The order here does not shape the key, because MergeKeyHelper
        // sorts the names first.
        List<String> mergeList = new ArrayList<>(10);
        mergeList.add("productorg");
        mergeList.add("sourcebilltype");
        mergeList.add("materiel");
        mergeList.add("sourceunit");
        return mergeList;
    }

    /**
     * 获取合并key的维度数据字段集合
     *
     * @return Map key=维度字段名称 value=字段的IDataEntityProperty
     */
    public static Map<String, IDataEntityProperty> getMergeDimensionMap() {
        Map<String, IDataEntityProperty> mergeDimensionMap = new HashMap<>(16);
        List<String> mergeDimension = getMergeDimension();
        // Dimension properties come from the "entryentity" entry of pfcs_unscheduledorders. A
        // dimension missing there is stored as null, and MergeKeyHelper then treats it as a
        // non-basedata field.
        Map<String, IDataEntityProperty> entityFieldPropMap = getEntityFieldPropMap("pfcs_unscheduledorders", "entryentity");
        for (String fieldKey : mergeDimension) {
            mergeDimensionMap.put(fieldKey, entityFieldPropMap.get(fieldKey));
        }
        return mergeDimensionMap;
    }

    /**
     * 获取一个实体的所有字段，除去id和seq字段
     *
     * @param docEntityKey 实体标识
     * @param entryName    分录标识
     * @return key=字段名称,value字段的IDataEntityProperty集合
     */
    public static Map<String, IDataEntityProperty> getEntityFieldPropMap(String docEntityKey, String entryName) {
        // Header fields and the fields of the named entry go into one map keyed by name. When a
        // header field and an entry field share a name, whichever comes later in the property
        // collection wins.
        List<String> excludedFields = new ArrayList<>();
        Map<String, IDataEntityProperty> propertyMap = new HashMap<>(16);
        excludedFields.add("id");
        excludedFields.add("seq");

        // 获取主实体类型
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
        // 获取实体字段
        DataEntityPropertyCollection properties = mainType.getProperties();

        // 遍历实体字段
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // 判断是否为分录字段
            if (property instanceof EntryProp) {
                // Entries with other names are skipped entirely. With a blank entryName, only
                // header fields are returned.
                if (StringUtils.isNotBlank(entryName) && entryName.equals(name)) {
                    // 获取分录子项的实体类型
                    DataEntityPropertyCollection entryProperties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String fieldName = entryProperty.getName();
                        if (!excludedFields.contains(fieldName)) {
                            propertyMap.put(fieldName, entryProperty);
                        }
                    }
                }
            } else {
                if (!excludedFields.contains(name)) {
                    propertyMap.put(name, property);
                }
            }
        }
        return propertyMap;
    }

    /**
     * 获取一个实体的分录所有字段，除去id和seq，billno字段
     *
     * @param docEntityKey 实体标识
     * @param entryName    分录标识
     * @return 分录字段名称的集合
     */
    public static List<String> getEntryFieldKeyList(String docEntityKey, String entryName) {
        // Unlike getEntityFieldPropMap, header fields are never collected here and billno is also
        // excluded; only the named entry's field names are returned.
        List<String> excludedFields = new ArrayList<>();
        excludedFields.add("id");
        excludedFields.add("billno");
        excludedFields.add("seq");
        List<String> resultList = new ArrayList<>(16);

        // 获取主实体类型
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
        // 获取实体字段
        DataEntityPropertyCollection properties = mainType.getProperties();

        // 遍历实体字段
        for (IDataEntityProperty property : properties) {
            // 判断是否为分录字段
            if (property instanceof EntryProp) {
                // 获取分录字段名称
                String propertyName = property.getName();
                // A blank or unmatched entryName leaves the result empty.
                if (StringUtils.isNotBlank(entryName) && entryName.equals(propertyName)) {
                    // 获取分录子项的实体类型
                    DataEntityPropertyCollection entryProperties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String fieldName = entryProperty.getName();
                        if (!excludedFields.contains(fieldName)) {
                            resultList.add(fieldName);
                        }
                    }
                }
            }
        }
        return resultList;
    }


    /**
     * 格式化日期字符串
     *
     * @param date   日期
     * @param format 格式
     * @return 日期字符串
     */
    public static String formatDate(Date date, String format) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe. A null date makes format throw.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 将日期转换为yy/M/d的日期字符串
     *
     * @param date 日期
     * @return 日期字符串
     */
    public static String formatDate(Date date) {
        // For example, 1 September 2020 becomes "20/9/1"; month and day carry no leading zero.
        return formatDate(date, "yy/M/d");
    }

    /**
     * 解析日期字符串
     *
     * @param dateStr 日期字符串
     * @param format  格式
     * @return 解析后的日期
     */
    public static Date parseDate(String dateStr, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // A malformed string is not thrown to the caller; the current time is returned
            // instead, so callers receive a valid Date either way.
            logger.error("解析日期异常", dateStr);
            return new Date();
        }
    }

    /**
     * 解析日期字符串,默认格式为yy/M/d
     *
     * @param dateStr 日期字符串
     * @return 解析过后的日期
     */
    public static Date parseDate(String dateStr) {
        // The two-digit "yy" year is resolved by SimpleDateFormat relative to the current date, so
        // "20/9/1" parses as 1 September 2020.
        return parseDate(dateStr, "yy/M/d");
    }

    /**
     * 获取未编排订单到排产计划的字段映射
     *
     * @param orderField 订单字段
     * @return 排产计划的字段
     */
    public static String getPlanFieldByOrder(String orderField) {
        // Returns null for any field absent from orderToPlanFieldMap.
        return orderToPlanFieldMap.get(orderField);
    }

    /**
     * 更新“合并键”字段
     *
     * @param filter     过滤条件
     * @param entityName 要从传入的过滤条件中找到数据，并更新的单据标识
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityName) {
        List<String> mergeDimension = getMergeDimension();
        updateMergeKeyByFilter(filter, entityName, mergeDimension);
    }


    /**
     * 更新“合并键”字段
     *
     * @param filter               过滤条件
     * @param entityName           要从传入的过滤条件中找到数据，并更新的单据标识
     * @param mergeDimensionList    要找到用于计算合并键的字段集合
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityName, List<String> mergeDimensionList) {
        // Only these two entity names have a target table; for any other entity the method returns
        // without querying or updating anything.
        String tableName = "";
        if (StringUtils.equals(entityName, "pfcs_unscheduledorders")) {
            tableName = "t_pfcs_unscheduledorders";
        } else if (StringUtils.equals(entityName, "pfcs_schedulplan_s")) {
            tableName = "t_pfcs_scheduleplans1";
        } else {
            return;
        }
        // "id" is added only so the query also returns each row's id. It is removed before the key
        // is computed, so it never enters the hash and the caller's list is restored. The list
        // therefore must support add and remove.
        mergeDimensionList.add("id");
        // 需要查询的字段; a plan's dimension is selected from its plan field under the dimension's name
        String queryField = mergeDimensionList.stream().map(field -> StringUtils.equals(entityName, "pfcs_schedulplan_s") && getPlanFieldByOrder(field) != null
                ? getPlanFieldByOrder(field) + " " + field : field).collect(Collectors.joining(","));
        mergeDimensionList.remove("id");
        // 更新id | mergeKey
        List<Object[]> updateParams = new ArrayList<>(16);
        // 查询合并键列表
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("updateMergeKeyByFilter", entityName, queryField, new QFilter[]{filter}, null, -1);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String mergeKey = MergeKeyHelper.calKeyStr(row, mergeDimensionList);
                // Parameter order matches the SQL below: the merge key first for "set fmergekey =
                // ?", then the id for "where fid = ?".
                updateParams.add(new Object[]{mergeKey, row.get("id")});
            }
        }

        // 更新数据
        if (CollectionUtils.isNotEmpty(updateParams)) {
            // All updates are sent as one batch on the "scm" route. Nothing is executed when the
            // filter matched no rows.
            DB.executeBatch(DBRoute.of("scm"), "update  " + tableName + " set fmergekey = ? where fid = ?", updateParams);
        }
    }


    /**
     * 获取排产计划临时表字段对应的表字段
     *
     * @param type 是否需要返回字段的分录名；为haveentry时，key中需要返回分录名
     * @return key相关实体的字段；value=字段在库上对应的名称
     */
    public static Map<String, String> getFieldToTableMap(String type) {
        // Field metadata is read from the "entryentity" entry of pfcs_scheduleplan_manual.
        MainEntityType mpsScheduleplanManual = EntityMetadataCache.getDataEntityType("pfcs_scheduleplan_manual");
        Map<String, EntityType> allEntities = mpsScheduleplanManual.getAllEntities();
        EntityType entryEntityType = allEntities.get("entryentity");
        Map<String, IDataEntityProperty> entryfields = entryEntityType.getFields();
        Map<String, String> fieldToTableMap = new HashMap<>(entryfields.size());
        for (IDataEntityProperty property : entryfields.values()) {
            // rowstatus is never included in the map.
            if (StringUtils.equals(property.getName(), "rowstatus")) {
                continue;
            }
            // For example, a field named qty becomes "entryentity.qty" when type is "haveentry"
            // and plain "qty" for any other type, including null. The value is the field's alias,
            // its database column name.
            String name = StringUtils.equals(type, "haveentry") ? "entryentity." + property.getName() : property.getName();
            fieldToTableMap.put(name, property.getAlias());
        }
        return fieldToTableMap;
    }


    /**
     * 获取排产计划的字段
     *
     * @return 字段名称的集合
     */
    public static List<String> getSchedulePlanField() {
        MainEntityType mpsScheduleplanManual = EntityMetadataCache.getDataEntityType("pfcs_scheduleplan_manual");
        Map<String, EntityType> allEntities = mpsScheduleplanManual.getAllEntities();
        EntityType entryEntityType = allEntities.get("entryentity");
        Map<String, IDataEntityProperty> entryfields = entryEntityType.getFields();
        List<String> fieldList = new ArrayList<>(16);
        for (IDataEntityProperty property : entryfields.values()) {
            if (StringUtils.equals(property.getName(), "rowstatus")) {
                continue;
            }
            // Basedata fields get an "_id" suffix, so materiel becomes materiel_id and the
            // referenced id is selected.
            if (property instanceof BasedataProp) {
                fieldList.add(property.getName() + "_id");
            } else {
                fieldList.add(property.getName());
            }
        }
        // "planid" is dropped before sorting. The remaining names are sorted alphabetically, and
        // "id" and "billno" are appended last, so the order is always the same.
        fieldList.remove("planid");
        fieldList = fieldList.stream().sorted().collect(Collectors.toList());
        fieldList.add("id");
        fieldList.add("billno");
        return fieldList;
    }


    /**
     * 获取临时数据的过滤条件
     * 临时数据的过滤规则：
     * 1. 是行是 新增|修改|删除 三种状态之一
     * 2. 根据工作台参数进行过滤
     *
     * @param view 视图
     * @return 过滤条件
     */
    public static QFilter getTempDataFilter(IFormView view) {
        // 单据内行状态：新增、修改、删除
        QFilter qFilter = new QFilter("entryentity.rowstatus", "in",
                Arrays.asList(ManualDetailStatusEnum.INSERT.getValue(),
                        ManualDetailStatusEnum.UPDATE.getValue(),
                        ManualDetailStatusEnum.DELETE.getValue()
                ));
        // 获取参数Id
        long paramId = SchedulePlanHelper.getWordSpaceParamId(view);
        // Narrows the row-status filter to the temporary data of the current workbench parameter.
        qFilter.and(new QFilter("paramid", "=", paramId));

        return qFilter;
    }

    /**
     * 获取排产计划的单号
     *
     * @param orgId 组织id
     * @param count 数量
     * @return 单号
     */
    public static String[] getBillNos(String orgId, int count) {
        // An empty new object is created only to give the coding rule a data context; count
        // numbers are generated in one call for orgId.
        DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
        //获取生成批量单据编号
        return CodeRuleServiceHelper.getBatchNumber("pfcs_schedulplan_s", newPlan, orgId, count);
    }

    /**
     * Resolves the workbench parameter id from the view, then delegates to getOrgId(Long).
     */
    public static String getOrgId(IFormView view) {
        long paramId = SchedulePlanHelper.getWordSpaceParamId(view);
        return getOrgId(paramId);
    }

    /**
     * 根据参数id获取生产组织id
     *
     * @param paramId 参数id
     * @return orgId
     */
    public static String getOrgId(Long paramId) {
        // Returns null when no computation parameter record exists for paramId.
        DynamicObject paramDyn = SchedulePlanHelper.queryComputeParam(paramId, "produceorg");
        if (paramDyn == null) {
            return null;
        }
        return paramDyn.getString("produceorg");
    }

    /**
     * 根据参数id获取编辑数据排产计划
     *
     * @param paramId 参数id
     * @return 临时排产计划id
     */
    public static long getTempDataId(long paramId) {
        // At most one primary key is fetched, so if several manual plans share paramId only the
        // first is returned; 0 means none exists.
        List<Object> manualIdList = QueryServiceHelper.queryPrimaryKeys("pfcs_scheduleplan_manual", new QFilter[]{new QFilter("paramid", "=", paramId)}, null, 1);
        return CollectionUtils.isNotEmpty(manualIdList) ? (long) manualIdList.get(0) : 0;
    }

    /**
     * 生成排产日期集合
     *
     * @param paramId      参数id
     * @param isDetail     是否是单据内日期的集合；true=单据内（格式如20/9/1 周二） false=其它地方使用
     * @return 排产日期集合
     */
    public static List<ManualDateModel> getScheduleDateList(Long paramId, Boolean isDetail) {
        // A missing parameter record stops the caller with a KDBizException instead of returning
        // an empty list.
        DynamicObject proPlanSchDefDyn = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate,plandays");
        if (proPlanSchDefDyn == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        // A planDays of 0 yields an empty list. A negative value makes the ArrayList constructor
        // below throw IllegalArgumentException.
        int planDays = proPlanSchDefDyn.getInt("plandays");
        Date startDate = proPlanSchDefDyn.getDate("proplandate");
        List<ManualDateModel> dateList = new ArrayList<>(planDays);
        if (startDate == null) {
            // 如果计划日期没有值，默认生成当天的数据
            startDate = new Date();
        }

        Calendar calendar = Calendar.getInstance();

        // 把计划日期，使用默认的格式转换成字符串，自定义模型去就不用在进行格式化
        for (int i = 0; i < planDays; i++) {
            // The calendar is reset to startDate before adding i, so each date is an offset from
            // the start rather than from the previous step. For example, a start of 2020-08-31
            // with planDays 3 gives 20/8/31, 20/9/1 and 20/9/2.
            calendar.setTime(startDate);
            // 日期字段
            calendar.add(Calendar.DATE, i);
            ManualDateModel dateModel = new ManualDateModel();
            String formatStr = formatDate(calendar.getTime());
            // The stored Date keeps the time of day of startDate, which includes the current time
            // when startDate fell back to new Date().
            dateModel.setDate(calendar.getTime());
            dateModel.setDateStr(formatStr);

            // isDetail is a Boolean and is unboxed here, so null throws NullPointerException.
            if (isDetail) {
                // 星期几
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // For example, 20/9/1 is a Tuesday, so DAY_OF_WEEK is 3 and index 2 gives a label
                // such as "20/9/1 " followed by the Tuesday name.
                String weekDayName = weekDayNames[dayOfWeek - 1];
                dateModel.setDateOfWeekStr(formatStr.concat(" ").concat(weekDayName));
            }
            dateList.add(dateModel);
        }
        return dateList;
    }

    /**
     * 把集合按照指定大小进行切割
     *
     * @param list 集合
     * @param size 切割大小
     * @param <T>  集合中的元素
     * @return 切割后的集合的集合
     */

    public static <T> List<List<T>> partitionList(List<T> list, int size) {

        List<List<T>> lists = new ArrayList<>(10);

        // A non-positive size, or a null or empty list, gives an empty result rather than an
        // error.
        if (size <= 0 || CollectionUtils.isEmpty(list)) {
            return lists;
        }
        //1次已经可以足够处理
        if (list.size() < size) {
            // The input list itself is returned as the only chunk, not a copy.
            lists.add(list);
            return lists;
        }
        // Ceiling division, for example 10 elements with size 4: 10 / 4 = 2, the remainder 2
        // raises it to 3, and the chunks are [0,4), [4,8) and [8,10). A list whose size equals
        // size also lands here, as one chunk.
        int times = list.size() / size;

        times = list.size() % size != 0 ? times + 1 : times;

        for (int i = 0; i < times; i++) {
            int startIndex = i * size;
            int endIndex = Math.min(startIndex + size, list.size());
            // Each chunk is a subList view backed by the input list, so structurally changing the
            // input afterwards invalidates the chunks.
            List<T> subList = list.subList(startIndex, endIndex);
            lists.add(subList);
        }
        return lists;
    }

    /**
     * 获取bigDecimal字段值
     *
     * @param dynamicObject 动态实体
     * @param fieldName     字段名称
     * @return bigDecimal字段值
     */
    public static BigDecimal getBigDecimalVal(DynamicObject dynamicObject, String fieldName) {
        BigDecimal value = dynamicObject.getBigDecimal(fieldName);
        // A null value becomes ZERO, so callers can do arithmetic without a null check.
        return value == null ? BigDecimal.ZERO : value;
    }


    /**
     * 排产计划筛选
     * 排除无来源单据的数据
     *
     * @param schedulePlanArray 排产计划动态对象数组
     * @return 排除无来源单据的排产计划动态对象数组
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] schedulePlanArray) {
        // Keeps only plans whose sourceorderid is non-zero; plans with no source document are
        // dropped.
        return Arrays.stream(schedulePlanArray)
                .filter(schedulePlan -> {
                    /*去掉无单据来源的*/
                    return (!(schedulePlan.getLong("sourceorderid") == 0));
                })
                .toArray(DynamicObject[]::new);
    }

    /**
     * 排产计划筛选
     * 除了微调无单排产之外的排产计划
     *
     * @param schedulePlanArray 排产计划动态对象数组
     * @param fromWorkBench     是否来自工作台
     * @return 筛选后的排产计划动态对象数组
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] schedulePlanArray, Boolean fromWorkBench) {
        // fromWorkBench is unboxed, so null throws NullPointerException. Both branches drop blank,
        // ADJUST_NO_ORDER and INSERT data sources; only the non-workbench branch also requires a
        // non-zero sourceorderid.
        if (fromWorkBench) {
            return Arrays.stream(schedulePlanArray)
                    .filter(schedulePlan -> {
                        //数据来源
                        String dataSource = schedulePlan.getString("datasource");
                        //非空
                        boolean notBlank = StringUtils.isNotBlank(dataSource);
                        //去掉微调无单
                        boolean notNoOrder = !StringUtils.equals(dataSource, SchedulePlanDataSourceEnum.ADJUST_NO_ORDER.getValue());
                        //去掉人工添加
                        boolean notInsert = !StringUtils.equals(dataSource, SchedulePlanDataSourceEnum.INSERT.getValue());

                        return notBlank && notNoOrder && notInsert;
                    })
                    .toArray(DynamicObject[]::new);
        } else {
            return Arrays.stream(schedulePlanArray)
                    .filter(schedulePlan -> {
                        //数据来源
                        String dataSource = schedulePlan.getString("datasource");
                        //来源id
                        long sourceOrderId = schedulePlan.getLong("sourceorderid");
                        //非空
                        boolean notBlank = StringUtils.isNotBlank(dataSource);
                        //去掉微调无单
                        boolean notNoOrder = !StringUtils.equals(dataSource, SchedulePlanDataSourceEnum.ADJUST_NO_ORDER.getValue());
                        //去掉人工添加
                        boolean notInsert = !StringUtils.equals(dataSource, SchedulePlanDataSourceEnum.INSERT.getValue());
                        // 是否有来源单据
                        boolean haveSourceOrderId = !(sourceOrderId == 0);


                        return notBlank && notNoOrder && notInsert && haveSourceOrderId;
                    })
                    .toArray(DynamicObject[]::new);

        }
    }

    /**
     * 判断排产计划是否能够重复创建
     *
     * <p>启用参数adjustonlyoneplan时，按参数id、物料、产线、班次和排产日期比对未删除的手动排产计划，已存在则不允许创建</p>
     *
     * @param paramId       参数id
     * @param matId         物料id
     * @param productLineId 产线id
     * @param classId 班次id
     * @param scheduleDate     排产日期
     * @return null=可以重复创建 字符串=错误信息
     */
    public static String judgePlanDuplicate(Long paramId, Long matId, Long productLineId, Long classId, Date scheduleDate){
        // The switch is read from the pfcs_schedulplan_s bill parameter. If it came back null,
        // unboxing it in the if would throw NullPointerException.
        Boolean adjustOnlyOnePlan = (Boolean) SystemParamServiceHelper.getBillParameter("pfcs_schedulplan_s", "adjustonlyoneplan");
        if (adjustOnlyOnePlan) {
            // The conditions are ANDed against manual plan rows of this parameter; rows marked
            // DELETE are ignored, so a deleted plan does not block a new one.
            QFilter qFilter = new QFilter("paramid", "=", paramId);
            qFilter.and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()));
            qFilter.and(new QFilter("entryentity.materiel", "=", matId));
            qFilter.and(new QFilter("entryentity.scheduleline", "=", productLineId));
            qFilter.and(new QFilter("entryentity.shitfclass", "=", classId));
            // The schedule date is matched by equality against the passed Date, so it must equal
            // the stored value exactly.
            qFilter.and(new QFilter("entryentity.scheduledate", "=", scheduleDate));
            boolean hasInsertPlan = QueryServiceHelper.exists("pfcs_scheduleplan_manual", new QFilter[]{qFilter});
            if (hasInsertPlan) {
                return ResManager.loadKDString("当前产线、日期及班次已存在相同物料的计划，不允许重复创建计划。","ManualScheduleHelper_7","mmc-pfcs-business");
            }
        }
        // Null means creation is allowed, either because the switch is off or because no matching
        // row exists.
        return null;
    }
}
