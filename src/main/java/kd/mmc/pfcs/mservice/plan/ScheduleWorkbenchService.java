/*
 * Defines the extension points of the schedule workbench, through which a form reads the selected
 * pending row, finds its order and material, and writes edited schedule quantities back. The
 * default methods return empty lists or maps, so an implementation that does not override them
 * adds no fields, filters or column groups. The abstract methods describe the manual-edit flow:
 * validate that one row is selected, read its mergekey, look up the order row, then copy its
 * material data or update its quantities.
 */
package kd.mmc.pfcs.mservice.plan;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;

/**
 * 排程工作台服务接口
 */
public interface ScheduleWorkbenchService {

	/**
	 * 自定义生产订单其他字段
	 * @return
	 */
	default List getOrderDetailExtFields(){
		// An immutable empty list means that no extra order fields are added.
		return Collections.emptyList();
	}

	/**
	 * 自定义待排信息显示
	 * @param dataEntity
	 */
	default void setDataEntity(DynamicObjectCollection dataEntity){}

	/**
	 * 自定义过滤条件
	 * @param view
	 * @return
	 */
	default List<QFilter> setOrderQfilter(IFormView view){
		// With no override, no filter is added to the order query.
		return Collections.emptyList();
	}



	/**
	 * 周维度特殊处理，已排-显示工时方式
	 * @return
	 */
	default List<EntryFieldGroupAp> addHandleWeekDimension(String dimension){
		// The dimension argument is ignored here, and no extra week column groups are added.
		return Collections.emptyList();
	}


	/**
	 * 正常维度特殊处理，已排-显示工时方式
	 * @return
	 */
	default List<EntryFieldGroupAp> addHandleNormalDimension(){
		// Returns an empty list, so normal dimensions get no extra column groups.
		return Collections.emptyList();
	}



	/**
	 * 特殊处理待排信息非工作日
	 * @param jumpRestDays
	 * @return
	 */
	default List<EntryFieldGroupAp> addNonWorkingDayGroups(String jumpRestDays){
		// The jumpRestDays flag is not read by the default, so no non-working-day groups are
		// added.
		return Collections.emptyList();
	}



	/**
	 * 手动编辑后更新页面和模型值
	 * 按mergekey匹配分录行，更新日期列排程数及相关数量
	 * @param view 当前表单
	 * @param variables 包含差值subtract、mergekey和日期列date
	 */
	void updateScheduleQty(IFormView view, Map<String, String> variables);

	/**
	 * 校验是否只选中了一行待排信息，不通过时返回提示信息
	 *
	 * @param view
	 * @param e
	 * @return
	 */
	String validatepropertyChanged(IFormView view, PropertyChangedArgs e);

	/**
	 * 获取mergekey
	 * @param view
	 * @return
	 */
	String getSelectMergeKey(IFormView view);

	/**
	 * 获取生产订单
	 * @param view
	 * @param mergeKey
	 * @return
	 */
	DynamicObject getOrderDyn(IFormView view, String mergeKey);

	/**
	 * 获取生产订单物料信息
	 * @param view
	 * @param model
	 * @return
	 */
	DynamicObject getOrderMaterial(IFormView view, DynamicObject model);


	/**
	 * 生成临时单据尝试把临时单的物料信息批量填充
	 * @param orderDyn
	 * @param tempEntryDyn
	 */
	void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn);

	/**
	 * 设置基础数据信息
	 * @param orderDyn
	 * @param detailModel
	 */
	void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel);

	/**
	 * 根据维度获取模型后返回转换后的待展示的字符串
	 * @param detailModel
	 * @return
	 */
	public String getDetailModelShowValue(ManualScheduleDetailModel detailModel);

	/**
	 * 根据变更值获取排程信息
	 * @param view
	 * @param model
	 * @return
	 */
	public Map<String,Object> getScheduleInfo(IFormView view, PropertyChangedArgs model);

	/**
	 * 设置不可重复的字段
	 * @return
	 */
	default Map<String, String> putFields(){
		// An empty map means no fields are marked as non-repeatable.
		return Collections.emptyMap();
	}

}
