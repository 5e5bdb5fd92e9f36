/*
 * Carries out the workbench service for a child form opened two levels below the workbench, whose
 * "entryentity" grid holds the pending order rows keyed by mergekey. One path validates that
 * exactly one row is selected, reads that row's mergekey, fetches the row and its material, and
 * fills a temporary plan entry or a detail model from it. The other path applies a quantity
 * difference from a manual edit to the matching row and refreshes the grid. Change events are
 * turned into a scheduled-quantity map.
 */
package kd.mmc.pfcs.mservice.plan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;

public class ScheduleWorkbenchServiceImpl implements ScheduleWorkbenchService {

	@Override
	public void updateScheduleQty(IFormView view, Map<String, String> variables) {
		// All three entries are strings. If "subtract" is missing, `new BigDecimal(null)` throws a
		// NullPointerException, and if it is not numeric it throws a NumberFormatException.
		String subtract = variables.get("subtract");
		String mergeKey = variables.get("mergekey");
		String dateStr = variables.get("date");
		// 按mergekey匹配分录行并更新排程数
		IDataModel model = view.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject orderDyn = entryEntity.get(i);
			if (!StringUtils.equals(orderDyn.getString("mergekey"),mergeKey)) {
				continue;
			}
			// The date string names a column on the row, so the difference is added to that day's
			// quantity and to the schduleqty total, with no bounds on either.
			BigDecimal scheduleQty = ManualScheduleHelper.getBigDecimalVal(orderDyn, dateStr);
			scheduleQty = scheduleQty.add(new BigDecimal(subtract));
			BigDecimal allScheduleQty = ManualScheduleHelper.getBigDecimalVal( orderDyn, "schduleqty");
			allScheduleQty = allScheduleQty.add(new BigDecimal(subtract));
			BigDecimal scheduledunlockqty = ManualScheduleHelper.getBigDecimalVal( orderDyn, "scheduledunlockqty");
			BigDecimal unscheduledqty = ManualScheduleHelper.getBigDecimalVal( orderDyn, "unscheduledqty");
			BigDecimal changeScheduledunlockqty = scheduledunlockqty.add(new BigDecimal(subtract));
			BigDecimal orderqty = ManualScheduleHelper.getBigDecimalVal( orderDyn, "orderqty");
			// The unlocked scheduled quantity is clamped to the range from 0 to orderqty. For
			// example, with 98 unlocked, a subtract of 5 and an orderqty of 100, the sum 103
			// becomes 100.
			if (changeScheduledunlockqty.compareTo(orderqty) > 0) {
				changeScheduledunlockqty = orderqty;
			}
			if (changeScheduledunlockqty.compareTo(BigDecimal.ZERO) < 0) {
				changeScheduledunlockqty = BigDecimal.ZERO;
			}
			// The unscheduled quantity moves opposite to the edit and is clamped to the same
			// range. For example, 2 minus 5 gives -3, which becomes 0.
			unscheduledqty = unscheduledqty.subtract(new BigDecimal(subtract));
			if (unscheduledqty.compareTo(BigDecimal.ZERO) < 0) {
				unscheduledqty = BigDecimal.ZERO;
			}
			if (unscheduledqty.compareTo(orderqty) > 0) {
				unscheduledqty = orderqty;
			}
			// The four writes are made inside beginInit/endInit, so they are handled as
			// initialisation rather than as user edits, and the updateView calls that follow are
			// what repaint the cells.
			model.beginInit();
			model.setValue(dateStr, scheduleQty, i);
			model.setValue("schduleqty", allScheduleQty, i);
			model.setValue("scheduledunlockqty", changeScheduledunlockqty, i);
			model.setValue("unscheduledqty", unscheduledqty, i);

			model.endInit();
			view.updateView(dateStr, i);
			view.updateView("schduleqty", i);
			view.updateView("unscheduledqty", i);
			view.updateView("scheduledunlockqty", i);
			// Only the first row with a matching mergekey is updated.
			break;
		}
	}

	@Override
	public String validatepropertyChanged(IFormView view, PropertyChangedArgs e) {
		// The grid lives in the grandparent form, so this view must be nested exactly two levels
		// below the workbench.
		IFormView parentView = view.getParentView().getParentView();
		EntryGrid entryGrid = parentView.getControl("entryentity");
		int[] selectOrderRows = entryGrid.getSelectRows();
		// Both zero and multiple selected rows fail the check. A null return means the check
		// passed.
		if (selectOrderRows.length != 1) {
			return ResManager.loadKDString("请选中一行待排信息后录入。","ScheduleWorkbenchServiceImpl_0","mmc-pfcs-mservice");
		}
		return null;
	}

	@Override
	public String getSelectMergeKey(IFormView view) {
		IFormView parentView = view.getParentView().getParentView();
		EntryGrid entryGrid = parentView.getControl("entryentity");
		// This takes the first selected row without checking that one exists, so the validation
		// above should be called first, or an empty selection throws an
		// ArrayIndexOutOfBoundsException.
		int selectedRow = entryGrid.getSelectRows()[0];
		return (String) parentView.getModel().getValue("mergekey", selectedRow);
	}

	@Override
	public DynamicObject getOrderDyn(IFormView view, String mergeKey) {
		IFormView parentView = view.getParentView().getParentView();
		IDataModel parentModel = parentView.getModel();
		DynamicObjectCollection entryEntity = parentModel.getEntryEntity("entryentity");
		// Returns the first row whose mergekey matches, or null when no row matches.
		List<DynamicObject> orderList = entryEntity.stream()
				.filter(x -> StringUtils.equals(x.getString("mergekey"), mergeKey)).collect(Collectors.toList());// 通过mergekey获取对应分录
		if (CollectionUtils.isNotEmpty(orderList)) {
			return orderList.get(0);
		}
		return null;
	}

	@Override
	public DynamicObject getOrderMaterial(IFormView view,DynamicObject orderDyn) {
		// A null order gives a null material rather than an exception.
		if (orderDyn!=null) {
			return orderDyn.getDynamicObject("materiel");
		}
		return null;
	}

	@Override
	public void setTempPlanMatInfo(IFormView view,DynamicObject orderDyn, DynamicObject tempEntryDyn) {
		// 生产订单表中部分字段名字和临时表的字段名字不相同，这里特殊处理下尽量把更多的信息带进去
		List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
		// Only merge-dimension fields that have a matching plan field name are copied. A blank
		// mapping means the temporary entry has no such field.
		for(String mergeField : mergeDimension) {
			String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
			if(StringUtils.isBlank(planField)) {
				continue;
			}
			tempEntryDyn.set(planField, orderDyn.get(mergeField));
		}
		// 设置为有订单来源
		tempEntryDyn.set("datasource", SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue());
	}

	@Override
	public void setDetailModelMatInfo(IFormView view,DynamicObject orderDyn, ManualScheduleDetailModel detailModel) {
		// The dotted paths read through the referenced material and unit, so orderDyn must be
		// non-null and must carry these references.
		detailModel.setMaterialName(orderDyn.getString("materiel.name"));
		detailModel.setUnitName(orderDyn.getString("sourceunit.name"));
		detailModel.setPrecision(orderDyn.getInt("sourceunit.precision"));
		detailModel.setRoundingMode(SchedulePlanHelper.getRoundingModeByType(orderDyn.getString("sourceunit.precisionaccount")));
	}

	/**
	 * 根据维度获取模型后返回转换后的待展示的字符串
	 * @param detailModel
	 * @return
	 */
	@Override
	public String getDetailModelShowValue(ManualScheduleDetailModel detailModel) {
		// The display text depends entirely on the model's toString.
		return detailModel.toString();
	}

	/**
	 * 根据变更值获取排程信息
	 * @param view
	 * @param eventArgs
	 * @return
	 */
	@Override
	public Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs eventArgs) {
		Map<String,Object> infoMap = new HashMap<>(8);
		// Only the first change in the set is read, which assumes a single-cell edit.
		ChangeData changeData = eventArgs.getChangeSet()[0];
		// A null new value throws a NullPointerException. A blank value becomes zero, and
		// non-numeric text throws a NumberFormatException.
		String newValue = changeData.getNewValue().toString().trim();
		infoMap.put("scheduleQty", StringUtils.isBlank(newValue) ? BigDecimal.ZERO : new BigDecimal(newValue));
		// The remark and custom value always start empty.
		infoMap.put("remark", "");
		infoMap.put("customValue", "");
		return infoMap;
	}
}
