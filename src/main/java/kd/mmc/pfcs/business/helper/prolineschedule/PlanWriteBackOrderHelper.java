/*
 * Writes schedule-plan quantity changes back onto pending orders of the entity
 * pfcs_unscheduledorders. The add*WriteBackModel methods group plans by order id or by merge key,
 * then by line, into PlanWriteBackOrderModel entries in the context's write-back list.
 * getSortOrderIdByModel picks the orders a model touches, using the priority map from
 * getOrderPriority. scheduleQtySubtractWriteBack then spreads a negative quantity over those
 * orders' line entries and queues the changed orders in the context's save list. judgeOverOrderQty
 * checks a manual increase against the order's remaining room, and saveNonSourceOrder creates new
 * orders for plans that have no source order.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;

/**
 * 排产计划数量反写排产订单工具类
 *
 */
public class PlanWriteBackOrderHelper {

    /**
     * Used only to note that a decrease could not be fully written back to the orders.
     */
    private static final Log logger = LogFactory.getLog(PlanWriteBackOrderHelper.class);

    /**
     * Fields loaded by getOrderByMergeKey; the entry quantities and lines listed here are the ones
     * scheduleQtySubtractWriteBack reads and changes later.
     */
    private static String orderQueryField = "billno,mergekey, orderqty, datasource, entryentity.seq, entryentity.unscheduledqty, entryentity.assaginedqty, entryentity.scheduledunlockqty, entryentity.locknum, entryentity.pushnum, entryentity.appointline, entryentity.calcline, entryentity.peopleappointline, schedustatus, orderunscheduledqty";

    /**
     * Returns null when no check applies or the increase fits, otherwise a localized message
     * naming the plan; it only reads data and changes nothing.
     */
    public static String judgeOverOrderQty(ManualScheduleDetailModel detailModel, BigDecimal newScheduleQty, Long paramId) {
        if (detailModel.getPlanId() == null || detailModel.getPlanId() == 0) {
            return null;
        }
        // 排产计划新增排产量
        BigDecimal addQty = newScheduleQty.subtract(detailModel.getScheduleQty());
        // Only increases are checked, so a decrease or unchanged quantity returns null before any
        // query; for example, changing 80 to 100 gives addQty 20 and continues.
        if (addQty.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }

        DynamicObject planDyn = QueryServiceHelper.queryOne("pfcs_schedulplan_s", "sourceorderid, billno, scheduleline", new QFilter[]{
                new QFilter("id", QCP.equals, detailModel.getPlanId())
        });

        // A missing plan or a plan without a source order (id 0) has nothing to check against.
        if (planDyn == null || planDyn.getLong("sourceorderid") == 0) {
            return null;
        }

        // 来源待排产订单及其分录
        DynamicObjectCollection orderColl = QueryServiceHelper.query("pfcs_unscheduledorders", "productorg, orderqty, " +
                "entryentity.unscheduledqty unscheduledqty, entryentity.assaginedqty assaginedqty, entryentity.appointline appointline, " +
                "entryentity.calcline calcline", new QFilter[]{
                new QFilter("id", QCP.equals, planDyn.getLong("sourceorderid"))
        });

        // The query joins header and entry, so each row is one entry with the header fields
        // repeated; an empty result means the source order is gone.
        if (CollectionUtils.isEmpty(orderColl)) {
            return ResManager.loadKDString("排产计划：%s 对应的待排产订单未找到。",
                    "PlanWriteBackOrderHelper_0", "mmc-pfcs-business", planDyn.getString("billno"));
        }

        // 同一来源订单下各排产计划的原排产量 key为计划id  value为排产量
        DynamicObjectCollection planColl = QueryServiceHelper.query("pfcs_schedulplan_s",
                "id, scheduleqty",
                new QFilter[]{new QFilter("sourceorderid", QCP.equals, planDyn.getLong("sourceorderid"))});
        // Baseline quantities of every plan under the same source order, keyed by plan id, used to
        // turn edited temp rows into deltas.
        Map<Long, BigDecimal> originQtyMap = planColl.stream().collect(Collectors.toMap(x -> x.getLong("id")
                , y -> y.getBigDecimal("scheduleqty")));

        // 临时表中 当前排产计划所属工单的各排产计划修改后的排产量
        QFilter qFilter = new QFilter("paramid", QCP.equals, paramId);
        // Only temp rows of this parameter session, for plans of this source order and in UPDATE
        // status count as pending edits.
        qFilter.and(new QFilter("entryentity.planid", QCP.in, originQtyMap.keySet()));
        qFilter.and(new QFilter("entryentity.rowstatus", QCP.equals, ManualDetailStatusEnum.UPDATE.getValue()));
        DynamicObjectCollection tempColl = QueryServiceHelper.query("pfcs_scheduleplan_manual",
                "entryentity.planid planid,entryentity.scheduleqty scheduleqty,entryentity.scheduleline scheduleline",
                new QFilter[]{qFilter});
        // key为产线 value为新增排产量之和
        Map<Long, BigDecimal> lineQtyMap = new HashMap<>(10);
        // Sums the pending delta per line: plan A edited from 50 to 70 and plan B from 30 to 20,
        // both on line L1, give L1 a total of 20 + (-10) = 10.
        for (DynamicObject tempDyn : tempColl) {
            long planId = tempDyn.getLong("planid");
            BigDecimal otherAddQty = tempDyn.getBigDecimal("scheduleqty")
                    .subtract(originQtyMap.getOrDefault(planId, BigDecimal.ZERO));
            long lineId = tempDyn.getLong("scheduleline");
            otherAddQty = otherAddQty.add(lineQtyMap.getOrDefault(lineId, BigDecimal.ZERO));
            lineQtyMap.put(lineId, otherAddQty);
        }

        // Starts from the header order quantity, which every flattened row repeats, so the first
        // row is enough.
        BigDecimal remain = orderColl.get(0).getBigDecimal("orderqty");
        // For each entry, the appointed line wins over the calculated one, and entries with
        // neither are skipped. Example: orderqty 100, one entry on the plan's line with assigned
        // 60, unscheduled 40 and a pending delta of 10 gives 100 - 60 = 40, then 40 - 10 = 30
        // still positive on the plan's line, so remain ends at 70.
        for (DynamicObject orderEntryDyn : orderColl) {
            long lineId = orderEntryDyn.getLong("appointline");
            if (lineId == 0) {
                lineId = orderEntryDyn.getLong("calcline");
            }
            if (lineId == 0) {
                continue;
            }
            BigDecimal assaginedQty = orderEntryDyn.getBigDecimal("assaginedqty");
            BigDecimal unscheduledQty = orderEntryDyn.getBigDecimal("unscheduledqty");
            remain = remain.subtract(assaginedQty);
            BigDecimal pendingAddQty = lineQtyMap.getOrDefault(lineId, BigDecimal.ZERO);
            unscheduledQty = unscheduledQty.subtract(pendingAddQty);
            // When pending edits exceed the entry's unscheduled quantity, the overflow is taken
            // from the remaining room.
            if (unscheduledQty.compareTo(BigDecimal.ZERO) < 0) {
                remain = remain.add(unscheduledQty);
            }

            // Unscheduled quantity left on the plan's own line is room the increase may use.
            if (lineId == planDyn.getLong("scheduleline") && unscheduledQty.compareTo(BigDecimal.ZERO) > 0) {
                remain = remain.add(unscheduledQty);
            }
        }

        // The organization's over-limit setting is read only when the increase does not fit, so
        // the usual path makes no extra query.
        if (remain.compareTo(addQty) < 0) {
            Long orgId = orderColl.get(0).getLong("productorg");

            // 允许超计划排产量 无须校验
            if (SchedulePlanHelper.getAllowScheduleQtyOverLimit(orgId)) {
                return null;
            }
            // stripTrailingZeros with toPlainString prints 70.00 as 70 and avoids exponent
            // notation in the message.
            return ResManager.loadKDString("排产计划：%1$s 对应的待排产订单可反写的数量不足，剩余可反写数量：%2$s，本次反写数量：%3$s。",
                    "PlanWriteBackOrderHelper_1", "mmc-pfcs-business", planDyn.getString("billno"),
                    remain.stripTrailingZeros().toPlainString(),
                    addQty.stripTrailingZeros().toPlainString());
        }
        return null;
    }

    /**
     * 获取主生产BOM排产计划数据，回写工单数量
     *
     * @param context
     */
    public static void addPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Builds one model per order id and line from the automatic plan map, summing the plans'
        // quantities with null treated as zero and recording each plan's bill number and quantity
        // as detail.
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap().entrySet()) {
            Long orderId = autoPlanEntry.getKey();
            for (Map.Entry<Long, List<DynamicObject>> autoLinePlanEntry : autoPlanEntry.getValue().entrySet()) {
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(autoLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : autoLinePlanEntry.getValue()) {
                    BigDecimal qty = getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    scheduleQty = scheduleQty.add(qty);
                    writeBackModel.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), qty, BigDecimal.ZERO));
                }

                // This check runs before the zero-sum skip, so a group whose order is missing from
                // the order map fails even when its total is zero.
                if (!context.getOrderMap().containsKey(orderId)) {
                    throw new KDBizException(ResManager.loadKDString("排产计划：%s 未找到对应的待排产订单。",
                            "PlanWriteBackOrderHelper_2", "mmc-pfcs-business", String.join(",", writeBackModel.getPlanNoList())));

                }

                // Groups that sum to zero produce no write-back model.
                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                context.getWriteBackModelList().add(writeBackModel);
            }
        }
    }

    /**
     * 排产计划数量减少 反写回工单
     *
     * @param context
     * @param writeBackModel
     */
    public static void scheduleQtySubtractWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        // Expects a negative schedule quantity; getSortOrderIdByModel then returns the orders in
        // reverse priority order, so the lowest-priority orders are reduced first.
        List<Long> orderIds = getSortOrderIdByModel(context, writeBackModel);
        // Turns the decrease into a positive amount to use up, for example -30 becomes 30.
        BigDecimal needWriteQty = writeBackModel.getScheduleQty().negate();    // 本次需要反写的数量
        for (Long orderId : orderIds) {
            // Kept so the amount taken from this order can be recorded after the entry loop.
            BigDecimal beforeQty = needWriteQty;  // 记录循环开始之前的值
            DynamicObject orderDyn = context.getOrderMap().get(orderId);

            // Order ids absent from the loaded order map are skipped without recording detail.
            if (orderDyn == null) {
                continue;
            }

            // Stops once the whole decrease has been used up. Because this comes after the null
            // check, a missing order never ends the loop.
            if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }

            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");

            // 遍历待排产订单分录，找到对应产线的分录进行反写
            Iterator<DynamicObject> entryIterator = entryColl.iterator();
            boolean delete = false;
            while (entryIterator.hasNext()) {
                DynamicObject entryDyn = entryIterator.next();
                long appointLineId = entryDyn.getLong("appointline.id");
                long calcLineId = entryDyn.getLong("calcline.id");
                // An entry matches when either its appointed or its calculated line equals the
                // model's line.
                if (appointLineId != writeBackModel.getScheduleLineId() && calcLineId != writeBackModel.getScheduleLineId()) {
                    continue;
                }
                // 已排产未锁定数量
                BigDecimal scheduledUnLockQty = getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");

                // 反写工单的数量
                BigDecimal writeBackQty = needWriteQty;
                // Each entry gives up at most its scheduled-unlocked quantity: need 30 against 20
                // writes back 20 and leaves 10, and a next entry with 50 then writes back 10 and
                // leaves 0. Later matching entries in the same order are still visited with a
                // write-back of 0.
                if (writeBackQty.compareTo(scheduledUnLockQty) > 0) {

                    needWriteQty = needWriteQty.subtract(scheduledUnLockQty);
                    writeBackQty = scheduledUnLockQty;
                } else {
                    needWriteQty = BigDecimal.ZERO;
                }

                // 已排产未锁定数量减少反写数量
                entryDyn.set("scheduledunlockqty", scheduledUnLockQty.subtract(writeBackQty));

                // 已分配数量
                BigDecimal assaginedQty = getDynamicBigDecimalValue(entryDyn, "assaginedqty");
                // 已分配数量减少反写的数量
                assaginedQty = assaginedQty.subtract(writeBackQty).max(BigDecimal.ZERO);

                entryDyn.set("assaginedqty", assaginedQty);

                // 锁定数量
                BigDecimal lockNum = getDynamicBigDecimalValue(entryDyn, "locknum");
                // 推式数量
                BigDecimal pushNum = getDynamicBigDecimalValue(entryDyn, "pushnum");

                // 反写后的已排产未锁定数量，与锁定、推式数量均为零时删除该分录
                BigDecimal newScheduledUnlockQty = scheduledUnLockQty.subtract(writeBackQty).max(BigDecimal.ZERO);
                // An entry is removed only when its scheduled-unlocked, locked and pushed
                // quantities together reach zero, for example 0 + 0 + 0 after a full write-back
                // with nothing locked or pushed.
                if (newScheduledUnlockQty.add(lockNum).add(pushNum).compareTo(BigDecimal.ZERO) == 0) {
                    entryIterator.remove();
                    delete = true;
                }
                // The order is added to the save list for every matching entry, even when nothing
                // was removed.
                context.getSaveOrderList().add(orderDyn);
            }

            // 有分录被删除时，汇总剩余分录数量并清理无产线的分录
            if (delete) {
                BigDecimal lineAssaginedQty = BigDecimal.ZERO;
                for (DynamicObject entry : entryColl) {
                    if (entry.getDynamicObject("appointline") == null && entry.getDynamicObject("calcline") == null) {
                        continue;
                    }
                    lineAssaginedQty = lineAssaginedQty.add(getDynamicBigDecimalValue(entry, "assaginedqty"));
                }

                BigDecimal orderQty = orderDyn.getBigDecimal("orderqty");
                BigDecimal unAssaginedQty = orderQty.subtract(lineAssaginedQty);

                BigDecimal unScheduledQty = unAssaginedQty.max(BigDecimal.ZERO);
                orderDyn.set("orderunscheduledqty", unScheduledQty);

                long count = entryColl.stream().filter(entryDyn -> entryDyn.getDynamicObject("appointline") == null && entryDyn.getDynamicObject("calcline") == null).count();

                // Entries without any line are removed only in an order that lost an entry in this
                // pass.
                if (count > 0) {
                    entryIterator = entryColl.iterator();
                    while (entryIterator.hasNext()) {
                        DynamicObject entryDyn = entryIterator.next();
                        if (entryDyn.getDynamicObject("appointline") == null && entryDyn.getDynamicObject("calcline") == null) {
                            entryIterator.remove();
                        }
                    }
                }
                // The quantity no line holds any more goes back to one entry without a line.
                if (unScheduledQty.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject unScheduledEntry = entryColl.addNew();
                    unScheduledEntry.set("assaginedqty", unScheduledQty);
                    unScheduledEntry.set("unscheduledqty", unScheduledQty);
                }
            }

            // Records how much this order absorbed: before 30 and 10 still needed afterwards gives
            // 20.
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(
                    orderDyn.getString("billno"), beforeQty.subtract(needWriteQty), BigDecimal.ZERO));
        }

        // Any amount left after all candidate orders is logged and handed to the context as an
        // error for this model.
        if (needWriteQty.compareTo(BigDecimal.ZERO) > 0) {
            logger.info("排产计划数量未全部反写完");
            context.logErrorChangeInfo(writeBackModel);
        }

    }

    /**
     * 组装手工排产修改排产量反写
     *
     * @param context
     */
    public static void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Like the automatic case, but groups by merge key and line and sets the merge key instead
        // of an order id, so getSortOrderIdByModel later finds the orders through the priority
        // map. No order existence check is made here.
        for (Map.Entry<String, Map<Long, List<DynamicObject>>> manualPlanEntry : context.getManualPlanMap().entrySet()) {
            String mergeKey = manualPlanEntry.getKey();
            for (Map.Entry<Long, List<DynamicObject>> manualLinePlanEntry : manualPlanEntry.getValue().entrySet()) {
                Long lineId = manualLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(manualLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : manualLinePlanEntry.getValue()) {
                    BigDecimal qty = getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    scheduleQty = scheduleQty.add(qty);
                    writeBackModel.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), qty, BigDecimal.ZERO));
                }

                // Zero-sum groups are dropped, as in the automatic case.
                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setMergeKey(mergeKey);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                context.getWriteBackModelList().add(writeBackModel);
            }
        }
    }

    /**
     * 组件主生产BOM排产计划数据，回写工单数量
     *
     * @param context
     */
    public static void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Builds one model per order id and line exactly as addPlanWriteBackModel does, including
        // throwing when the order is missing before skipping zero-sum groups.
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap().entrySet()) {
            Long orderId = autoPlanEntry.getKey();
            for (Map.Entry<Long, List<DynamicObject>> autoLinePlanEntry : autoPlanEntry.getValue().entrySet()) {
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(autoLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : autoLinePlanEntry.getValue()) {
                    BigDecimal qty = getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    scheduleQty = scheduleQty.add(qty);
                    writeBackModel.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), qty, BigDecimal.ZERO));
                }

                if (!context.getOrderMap().containsKey(orderId)) {
                    throw new KDBizException(ResManager.loadKDString("排产计划：%s 未找到对应的待排产订单。",
                            "PlanWriteBackOrderHelper_2", "mmc-pfcs-business", String.join(",", writeBackModel.getPlanNoList())));
                }

                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                context.getWriteBackModelList().add(writeBackModel);
            }
        }
    }

    /**
     * 获取反写工单的排序id
     *
     * @param context
     * @param writeBackModel
     * @return
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        // 待反写的订单ID
        List<Long> orderIds = new ArrayList<>(10);
        // An order id of 0 marks a merge-key model, which takes the ordered ids from the priority
        // map; a missing merge key or line yields an empty list, so nothing is written back.
        if (writeBackModel.getOrderId() == 0) {
            orderIds.addAll(context.getOrderPriorityMap().getOrDefault(writeBackModel.getMergeKey(), new HashMap<>(1))
                    .getOrDefault(writeBackModel.getScheduleLineId(), new HashSet<>(1)));
        } else {
            orderIds.add(writeBackModel.getOrderId());
        }

        // 排产量减少时 按优先级倒序反写
        if (writeBackModel.getScheduleQty().compareTo(BigDecimal.ZERO) < 0) {
            // Reversing the priority order makes decreases start from the least preferred order.
            Collections.reverse(orderIds);
        }

        return orderIds;
    }

    /**
     * 针对非源订单生成操作
     *
     * @param writeBackModelList
     * @param planQtyMap
     */
    public static void saveNonSourceOrder(List<PlanWriteBackOrderModel> writeBackModelList,
                                          Map<Long, BigDecimal> planQtyMap) {
        // Creates one new pending order per model, copying its values from the model's first plan;
        // the models must each hold at least one plan.
        List<DynamicObject> saveData = new ArrayList<>(writeBackModelList.size());
        for (PlanWriteBackOrderModel writeBackModel : writeBackModelList) {
            DynamicObject planDyn = writeBackModel.getPlanDynList().get(0);
            DynamicObject unScheduledOrder = new DynamicObject(EntityMetadataCache.getDataEntityType("pfcs_unscheduledorders"));
            // Each merge-dimension field is copied from its mapped plan field, and dimensions with
            // no plan mapping are left unset.
            for (String field : ManualScheduleHelper.getMergeDimension()) {
                String planField = ManualScheduleHelper.getPlanFieldByOrder(field);
                if (StringUtils.isBlank(planField)) {
                    continue;
                }
                Object value = planDyn.get(planField);
                unScheduledOrder.set(field, value);
            }
            unScheduledOrder.set("mergekey", planDyn.getString("mergekey"));
            unScheduledOrder.set("billstatus", "A");
            unScheduledOrder.set("demandorg", planDyn.get("demandorg"));
            unScheduledOrder.set("baseunit", planDyn.get("baseunit"));
            // The bill number is drawn from the code rule with the product organization id as a
            // string; productorg comes from the dimension copy above, so this must follow that
            // loop, and it falls back to 0 when unset.
            unScheduledOrder.set("billno", CodeRuleServiceHelper.getNumber("pfcs_unscheduledorders",
                    unScheduledOrder, Long.toString(getDynamicObjectLongValue(unScheduledOrder, "productorg"))));

            Long id = planDyn.getLong("id");
            // The quantity comes from the caller's map by plan id and is 0 when the plan is
            // absent.
            BigDecimal reverseQty = planQtyMap.getOrDefault(id, BigDecimal.ZERO);
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(
                    unScheduledOrder.getString("billno"), reverseQty, BigDecimal.ZERO));

            // 排产订单分录
            DynamicObjectCollection entryColl = unScheduledOrder.getDynamicObjectCollection("entryentity");

            // The single entry uses the plan's line as both appointed and calculated line, and its
            // assigned quantity, scheduled-unlocked quantity and the order quantity all equal the
            // same amount, so the new order counts as fully scheduled on that line.
            DynamicObject entryDyn = entryColl.addNew();
            entryDyn.set("appointline", getDynamicObjectLongValue(planDyn, "scheduleline"));
            entryDyn.set("calcline", getDynamicObjectLongValue(planDyn, "scheduleline"));
            entryDyn.set("assaginedqty", reverseQty);
            unScheduledOrder.set("orderqty", reverseQty);
            unScheduledOrder.set("schedustatus", "A");
            unScheduledOrder.set("creator", RequestContext.get().getCurrUserId());
            unScheduledOrder.set("datasource", ManualOriginStatusEnum.NONSOURCE.getValue());
            entryDyn.set("scheduledunlockqty", reverseQty);
            saveData.add(unScheduledOrder);
        }
        // All new orders are saved in one batch after the loop.
        SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
    }

    /**
     * 按mergeKey获取对应的排产订单
     *
     * @param orderIdSet 排产计划对应的源工单的ID
     * @param mergeKeySet 排产计划中维度所对应的排产订单字段的值
     * @param ctxId
     * @return 排产订单
     */
    public static List<DynamicObject> getOrderByMergeKey(Set<Long> orderIdSet, Set<String> mergeKeySet, long ctxId) {
        // The filter loads orders in status A to G that either have an id in orderIdSet, or match
        // a merge key and belong to this ctxId or have the non-source data source. Results are
        // sorted by creation time.
        List<DynamicObject> orderList = new ArrayList<>(10);

        QFilter mergeQFilter = new QFilter("mergekey", QCP.in, mergeKeySet);
        QFilter typeQFilter = new QFilter("ctxid", QCP.equals, ctxId).or("datasource", QCP.equals, ManualOriginStatusEnum.NONSOURCE.getValue());
        QFilter idQFilter = new QFilter("id", QCP.in, orderIdSet);
        QFilter statusQFilter = new QFilter("schedustatus", QCP.in, Arrays.asList("A", "B", "C", "D", "F", "G"));
        QFilter allQFilter = statusQFilter.and(idQFilter.or(mergeQFilter.and(typeQFilter)));
        DynamicObject[] orderDyns = BusinessDataServiceHelper.load("pfcs_unscheduledorders", orderQueryField,
                new QFilter[]{allQFilter}, "createtime");

        // No match returns an empty mutable list rather than a view of the array.
        if (orderDyns.length == 0) {
            return orderList;
        }

        return Arrays.stream(orderDyns).collect(Collectors.toList());
    }

    /**
     * 获取订单优先级
     *
     * @param mergeKeyToOrderIdMap
     * @param mergeKeyToLineIdMap
     * @param paramId
     * @return
     */
    public static Map<String, Map<Long, Set<Long>>> getOrderPriority(Map<String, List<Long>> mergeKeyToOrderIdMap,
                                                                     Map<String, List<Long>> mergeKeyToLineIdMap,
                                                                     long paramId) {
        // Result maps merge key to line id to order ids in priority order; an empty input returns
        // an empty map before any metadata or query work.
        Map<String, Map<Long, Set<Long>>> orderPriorityMap = new HashMap<>(mergeKeyToOrderIdMap.size());
        if (mergeKeyToOrderIdMap.size() == 0) {
            return orderPriorityMap;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pfcs_unscheduledorders");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        // Collects every header field by bare name and every entry field prefixed with its entity
        // key, plus id, so the dataset carries all order and entry fields.
        List<String> orderFieldList = new ArrayList<>(10);
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            String key = entityTypeEntry.getKey();
            EntityType entryEntityType = entityTypeEntry.getValue();
            Map<String, IDataEntityProperty> entryfields = entryEntityType.getFields();
            for (IDataEntityProperty value : entryfields.values()) {
                String name = StringUtils.equals(key, "pfcs_unscheduledorders") ? value.getName() : (key + "." + value.getName());
                orderFieldList.add(name);
            }
        }
        orderFieldList.add("id");

        List<Long> allOrderIdList = new ArrayList<>(10);
        mergeKeyToOrderIdMap.values().forEach(allOrderIdList::addAll);

        QFilter qFilter = new QFilter("id", QCP.in, allOrderIdList);
        // Non-source orders are kept out of the sorted dataset.
        qFilter.and("datasource", "!=", ManualOriginStatusEnum.NONSOURCE.getValue());

        // The base dataset is closed by try-with-resources after all merge keys are handled.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PlanWriteBackOrderHelper.class.getName(),
                "pfcs_unscheduledorders",
                String.join(",", orderFieldList),
                new QFilter[]{qFilter},
                null, -1)) {

            // The default priority model comes from the computation parameter; it is 0 when the
            // parameter is missing.
            DynamicObject computeDyn = SchedulePlanHelper.queryComputeParam(paramId, "produceorg, proplansch.requirepriomodel requirepriomodel");
            long priority = computeDyn == null ? 0 : computeDyn.getLong("requirepriomodel");
            Map<Long, Long> linePriorityModelMap = new HashMap<>(16);

            for (Map.Entry<String, List<Long>> mergeKeyToOrderIdEntry : mergeKeyToOrderIdMap.entrySet()) {
                String mergeKey = mergeKeyToOrderIdEntry.getKey();
                Map<Long, Set<Long>> lineToOrderIdMap = orderPriorityMap.computeIfAbsent(mergeKey, k -> new HashMap<>(16));
                List<Long> orderIdList = mergeKeyToOrderIdEntry.getValue();
                if (CollectionUtils.isEmpty(orderIdList)) {
                    continue;
                }
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("idlist", orderIdList);
                // Works on copies, so the base dataset and this merge key's subset can be iterated
                // again for each merge key and line.
                DataSet orderDataSet = dataSet.copy().filter("id in idlist", paramMap);
                List<Long> lineIdList = mergeKeyToLineIdMap.getOrDefault(mergeKey, new ArrayList<>());
                for (Long lineId : lineIdList) {
                    Set<Long> sortOrderIdList = lineToOrderIdMap.computeIfAbsent(lineId, k -> new LinkedHashSet<>(10));

                    // 产线未单独配置优先级模型时使用计算参数中的需求优先级模型
                    if (!linePriorityModelMap.containsKey(lineId)) {
                        long linePriorityId = 0;
                        if (computeDyn != null) {
                            linePriorityId = getPriorityModel(lineId, computeDyn.getLong("produceorg"));
                        }
                        linePriorityId = linePriorityId == 0 ? priority : linePriorityId;
                        linePriorityModelMap.put(lineId, linePriorityId);
                    }
                    Long linePriorityId = linePriorityModelMap.get(lineId);
                    // A model id of 0 keeps the dataset's own row order instead of calling the
                    // priority sort.
                    if (linePriorityId != 0) {
                        DataSet sortDataSet = PriorityCalculationHelper.sortByDataSet(linePriorityId, orderDataSet.copy());
                        while (sortDataSet.hasNext()) {
                            Row row = sortDataSet.next();
                            // The dataset is joined with entries, so an order can appear on
                            // several rows; the LinkedHashSet keeps only its first position.
                            sortOrderIdList.add(row.getLong("id"));
                        }
                    } else {
                        DataSet sortDataSet = orderDataSet.copy();
                        while (sortDataSet.hasNext()) {
                            Row row = sortDataSet.next();
                            sortOrderIdList.add(row.getLong("id"));
                        }
                    }
                    // Appends any requested ids the dataset did not return, such as non-source
                    // orders, after the sorted ones in the caller's order.
                    sortOrderIdList.addAll(orderIdList);
                }
            }
        }

        return orderPriorityMap;
    }

    /**
     * Reads a base-data field's id from the referenced object, or else from the field name plus
     * _id; for example, scheduleline becomes scheduleline_id. Returns 0 when neither gives a
     * value.
     */
    public static long getDynamicObjectLongValue(DynamicObject dynamicObject, String field) {
        Object value = dynamicObject.get(field);
        long longValue = 0;
        if (value instanceof DynamicObject) {
            longValue = ((DynamicObject) value).getLong("id");
        }
        if (longValue == 0) {
            longValue = dynamicObject.getLong(field.concat("_id"));
        }
        return longValue;
    }

    /**
     * Treats a null object or a null value as zero, so callers can add quantities without null
     * checks.
     */
    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dynamicObject, String field) {
        if (dynamicObject == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = dynamicObject.getBigDecimal(field);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    /**
     * Looks up the line's priority rule by creating organization and line number and returns its
     * demandlevel id, or 0 when no rule exists.
     */
    private static long getPriorityModel(long productLineId, long orgId) {
        QFilter orgFilter = new QFilter("createorg", QCP.equals, orgId);
        QFilter productFilter = new QFilter("prolinenum", QCP.equals, productLineId);
        DynamicObject defDyn = QueryServiceHelper.queryOne("pfcs_prolineruledef", "demandlevel", new QFilter[]{orgFilter, productFilter});
        return defDyn == null ? 0 : defDyn.getLong("demandlevel");
    }
}
