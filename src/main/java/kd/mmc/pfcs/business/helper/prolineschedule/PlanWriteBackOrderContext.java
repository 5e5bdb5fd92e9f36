/*
 * Keeps the in-memory state for writing schedule plans back to the pfcs_unscheduledorders entity.
 * A caller first feeds plan rows to setPlanInfo, which groups them by merge key and schedule line
 * and splits them by whether they carry a source order id. Then setOrderInfo loads the matching
 * orders and their priority per line. Other code fills saveOrderList and the write-back models,
 * and one of the two save methods persists them and logs the changes. The maps are plain mutable
 * fields, exposed and replaceable through getters and setters.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

//排产计划和待排产订单反写数据
public class PlanWriteBackOrderContext {
    private static final Log logger = LogFactory.getLog(PlanWriteBackOrderContext.class);
    //反写单据类型
    private String operationKey;

    //上下文id
    private long ctxId = 0;

    //参数id
    private long paramId = 0L;

    //所有的合并键
    private Set<String> mergeKeySet = new HashSet<>(10);

    //key：合并键，value：子排产项id列表
    private Map<String, List<Long>> mergeKeyToLineIdMap = new HashMap<>(16);

    //key：子订单id，value：map，key：子排产项id，value：排产计划数据
    private Map<Long, Map<Long, List<DynamicObject>>> autoPlanMap = new HashMap<>(16);

    //key：合并键，value：map，key：子排产项id，value：手工订单或排产计划数据
    private Map<String, Map<Long, List<DynamicObject>>> manualPlanMap = new HashMap<>(16);

    //key：合并键，value：待排产订单id数组
    private Map<String, List<Long>> mergeKeyToOrderIdMap = new HashMap<>(16);

    //key：待排产订单id，value：待排产订单数据
    private Map<Long, DynamicObject> orderMap = new HashMap<>(16);

    //key：合并键，value：一个map（key：排产子项id，value：待排产订单id列表），key为按批量回写顺序
    private Map<String, Map<Long, Set<Long>>> orderPriorityMap = new HashMap<>(16);

    //需要保存的数据
    private Set<DynamicObject> saveOrderList = new HashSet<>(10);


    //变更情况
    private List<PlanWriteBackOrderModel> writeBackModelList;

    /**
     * Arguments come in paramId, ctxId order, the reverse of the field declarations. The param id
     * is only used for the priority lookup in setOrderInfo, and the ctx id only for the order
     * query.
     */
    public PlanWriteBackOrderContext(long paramId, long ctxId){
        this.ctxId = ctxId;
        this.paramId = paramId;
    }

    /**
     * Each plan row is indexed in two ways: by merge key, into the key set and the line-id list;
     * and by origin, into either the manual or the auto map. Rows are appended, never replaced, so
     * calling this twice accumulates.
     */
    public void setPlanInfo(DynamicObject[] planDyns){
        for(DynamicObject dataEntity : planDyns){
            String mergeKey = dataEntity.getString("mergekey");
            long lineId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity, "scheduleline");

            mergeKeySet.add(mergeKey);
            List<Long> lineIdList = mergeKeyToLineIdMap.computeIfAbsent(dataEntity.getString("mergekey"), k -> new ArrayList<>(10));
            lineIdList.add(lineId);

            long orderId = dataEntity.getLong("sourceorderid");
            if(orderId == 0){
                Map<Long, List<DynamicObject>> lineToPlanMap = manualPlanMap.computeIfAbsent(mergeKey, k -> new HashMap<>(16));
                List<DynamicObject> planDynList = lineToPlanMap.computeIfAbsent(lineId, k -> new ArrayList<>(10));
                planDynList.add(dataEntity);
            }else{
                Map<Long, List<DynamicObject>> lineToPlanMap = autoPlanMap.computeIfAbsent(orderId, k -> new HashMap<>(16));
                List<DynamicObject> planDynList = lineToPlanMap.computeIfAbsent(lineId, k -> new ArrayList<>(10));
                planDynList.add(dataEntity);
            }
        }
    }


    /**
     * Must run after setPlanInfo, because the query uses the order ids collected in autoPlanMap
     * and the merge keys collected from the plans.
     */
    public void setOrderInfo(){
        List<DynamicObject> orderList = PlanWriteBackOrderHelper.getOrderByMergeKey(autoPlanMap.keySet(), mergeKeySet, ctxId);
        for(DynamicObject orderDyn : orderList){
            String mergeKey = orderDyn.getString("mergekey");
            List<Long> orderIdList = mergeKeyToOrderIdMap.computeIfAbsent(mergeKey, k -> new ArrayList<>(10));
            long orderId = orderDyn.getLong("id");
            orderIdList.add(orderId);
            orderMap.put(orderId, orderDyn);
        }

        // Overwrites any earlier priority map rather than merging with it, so the result reflects
        // only the orders loaded in this call.
        this.orderPriorityMap = PlanWriteBackOrderHelper.getOrderPriority(this.mergeKeyToOrderIdMap, this.mergeKeyToLineIdMap, this.paramId);
    }

    /**
     * Runs the platform "save" operation on every queued order and then logs all write-back
     * models. Unlike saveChangeOrder, it never deletes orders.
     */
    public void saveNewChangeOrder(){
        if(CollectionUtils.isNotEmpty(saveOrderList)){
            Iterator<DynamicObject> iterator = saveOrderList.iterator();
            while(iterator.hasNext()){
                DynamicObject orderDyn = iterator.next();
                DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");

                // Entry seq values are rewritten as 1..n in collection order, so rows added or
                // removed earlier leave no gaps or repeats.
                int seq = 1;
                for(DynamicObject entryDyn : entryColl) {
                    entryDyn.set("seq", seq++);
                }
            }

            if(CollectionUtils.isNotEmpty(saveOrderList))
                OperationServiceHelper.executeOperate("save", "pfcs_unscheduledorders", getSaveOrderList().toArray(new DynamicObject[0]));

            logChangeInfo();
        }
    }


    /**
     * Saves the queued orders directly. Before saving, it takes out any order whose data source is
     * NONSOURCE and whose whole quantity is unscheduled, and deletes that order instead.
     */
    public void saveChangeOrder(){
        if(CollectionUtils.isNotEmpty(saveOrderList)){
            Iterator<DynamicObject> iterator = saveOrderList.iterator();
            Set<Long> deleteOrderList = new HashSet<>(10);
            while(iterator.hasNext()){
                DynamicObject orderDyn = iterator.next();
                DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");

                if (StringUtils.equals(orderDyn.getString("datasource"), ManualOriginStatusEnum.NONSOURCE.getValue())) {
                    // Only entries with neither an appointline nor a calcline count as
                    // unscheduled. Their assaginedqty values are summed starting from zero, so an
                    // empty entry collection sums to 0.
                    BigDecimal allUnScheduleQty = entryColl.stream().filter(x -> x.getDynamicObject("appointline") == null && x.getDynamicObject("calcline") == null)
                            .map(x -> x.getBigDecimal("assaginedqty"))
                            .reduce(BigDecimal.ZERO, (value1, value2) -> value1.add(value2));
                    // compareTo ignores scale, so an order qty of 10.00 with unscheduled entries
                    // of 4 and 6 matches. That order is deleted, not saved.
                    if (allUnScheduleQty.compareTo(orderDyn.getBigDecimal("orderqty")) == 0) {
                        deleteOrderList.add(orderDyn.getLong("id"));
                        // Removing through the iterator takes the order out of saveOrderList, so
                        // the later save skips it. The seq loop below still runs on it.
                        iterator.remove();
                    }
                }

                int seq = 1;
                for(DynamicObject entryDyn : entryColl) {
                    entryDyn.set("seq", seq++);
                }
            }

            // The list may now be empty because every queued order was moved to the delete set, so
            // this is checked again.
            if(CollectionUtils.isNotEmpty(saveOrderList))
                SaveServiceHelper.save(getSaveOrderList().toArray(new DynamicObject[0]));
            if(CollectionUtils.isNotEmpty(deleteOrderList))
                DeleteServiceHelper.delete("pfcs_unscheduledorders", new QFilter[]{new QFilter("id", "in", deleteOrderList)});

            logChangeInfo();
        }
    }

    private void logChangeInfo(){
        for(PlanWriteBackOrderModel writeBackOrderModel : getWriteBackModelList()){
            logSingleChangeInfo(writeBackOrderModel);
        }
    }

    /**
     * Writes one summary line per schedule line. Plan details are logged only when their quantity
     * changed, and order details only when their after-quantity is non-zero. Quantities are
     * printed without trailing zeros, e.g. 5.000 becomes "5".
     */
    private void logSingleChangeInfo(PlanWriteBackOrderModel writeBackOrderModel){
        logger.info(String.format("排产计划反写待排产订单，操作编码：%1$s，产线id：%2$s，数量：%3$s", getOperationKey(), Long.toString(writeBackOrderModel.getScheduleLineId()),
                writeBackOrderModel.getScheduleQty().stripTrailingZeros().toPlainString()));

        for(PlanWriteBackOrderDetailModel detailModel : writeBackOrderModel.getPlanDetailList()){
            if(detailModel.getAfterQty().compareTo(detailModel.getBeforeQty()) == 0)
                continue;

            logger.info(String.format("计划变更详情，排产计划编码：%1$s，更改前数量：%2$s，更改后数量：%3$s", detailModel.getBillNo(),
                    detailModel.getBeforeQty().stripTrailingZeros().toPlainString(), detailModel.getAfterQty().stripTrailingZeros().toPlainString()));
        }

        for(PlanWriteBackOrderDetailModel detailModel : writeBackOrderModel.getOrderDetailList()){
            if(detailModel.getAfterQty().compareTo(BigDecimal.ZERO) == 0)
                continue;

            logger.info(String.format("计划变更详情，待排产订单编码：%1$s，更改前数量：%2$s，更改后数量：%3$s", detailModel.getBillNo(),
                    detailModel.getBeforeQty().stripTrailingZeros().toPlainString(), detailModel.getAfterQty().stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * Public entry for logging a single model, for callers that only need the log and not a save.
     */
    public void logErrorChangeInfo(PlanWriteBackOrderModel writeBackOrderModel){
        logSingleChangeInfo(writeBackOrderModel);
    }

    public Set<String> getMergeKeySet(){
        return mergeKeySet;
    }

    public void setMergeKeySet(Set<String> mergeKeySet){
        this.mergeKeySet = mergeKeySet;
    }

    public Map<String, List<Long>> getMergeKeyToLineIdMap(){
        return mergeKeyToLineIdMap;
    }

    public void setMergeKeyToLineIdMap(Map<String, List<Long>> mergeKeyToLineIdMap){
        this.mergeKeyToLineIdMap = mergeKeyToLineIdMap;
    }

    public Map<Long, Map<Long, List<DynamicObject>>> getAutoPlanMap(){
        return autoPlanMap;
    }

    public void setAutoPlanMap(Map<Long, Map<Long, List<DynamicObject>>> autoPlanMap){
        this.autoPlanMap = autoPlanMap;
    }

    public Map<String, Map<Long, List<DynamicObject>>> getManualPlanMap(){
        return manualPlanMap;
    }

    public void setManualPlanMap(Map<String, Map<Long, List<DynamicObject>>> manualPlanMap){
        this.manualPlanMap = manualPlanMap;
    }

    public String getOperationKey(){
        return operationKey;
    }

    public void setOperationKey(String operationKey){
        this.operationKey = operationKey;
    }

    public long getCtxId(){
        return ctxId;
    }

    public void setCtxId(long ctxId){
        this.ctxId = ctxId;
    }

    public long getParamId(){
        return paramId;
    }

    public void setParamId(long paramId){
        this.paramId = paramId;
    }

    public Map<String, List<Long>> getMergeKeyToOrderIdMap(){
        return mergeKeyToOrderIdMap;
    }

    public void setMergeKeyToOrderIdMap(Map<String, List<Long>> mergeKeyToOrderIdMap){
        this.mergeKeyToOrderIdMap = mergeKeyToOrderIdMap;
    }

    public Map<Long, DynamicObject> getOrderMap(){
        return orderMap;
    }

    public void setOrderMap(Map<Long, DynamicObject> orderMap){
        this.orderMap = orderMap;
    }

    public Map<String, Map<Long, Set<Long>>> getOrderPriorityMap(){
        return orderPriorityMap;
    }

    public void setOrderPriorityMap(Map<String, Map<Long, Set<Long>>> orderPriorityMap){
        this.orderPriorityMap = orderPriorityMap;
    }

    public Set<DynamicObject> getSaveOrderList(){
        return saveOrderList;
    }

    /**
     * Never returns null. A null or empty list is replaced with a new ArrayList before it is
     * returned.
     */
    public List<PlanWriteBackOrderModel> getWriteBackModelList(){
        if(CollectionUtils.isEmpty(writeBackModelList))
            writeBackModelList = new ArrayList<>(10);

        return writeBackModelList;
    }

}
