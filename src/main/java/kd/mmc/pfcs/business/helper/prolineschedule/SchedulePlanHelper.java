/*
 * Serves a production-line scheduling workbench with static helpers. It converts quantities
 * between units, maps button operation keys to permission checks, detects unsaved edits in child
 * pages, and reads or updates pending orders, line rules and computation parameters. The main path
 * starts in getWorkCalendatModelByOrgId, which builds per-line, per-day shift calendars. Those
 * calendars become grid columns through getFillDimensionList or getFillDimensionListByDate, and
 * manual schedule entries inside those columns are queried and laid into a grid entity with hidden
 * JSON "_store" cells. getCapacityLoadRate then computes load rate and remaining hours per line,
 * date and shift. The calendar list must be built first, because columns, shift ids and capacity
 * all read from it.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualDateModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanModel;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchServiceImpl;

/** 
 * 排程计划助手类。
 * <p>
 * 封装排程计划功能所需的通用操作，包括：
 * <ul>
 * <li>按单位换算率计算数量。</li>
 * <li>获取单位精度与舍入方式。</li>
 * <li>检查各种操作（页面元素）是否有对应权限。</li>
 * <li>查询和管理排程计算参数。</li>
 * <li>清除和更新待排产单的产线指派信息。</li>
 * <li>检查数据修改状态及是否保存。</li>
 * <li>管理生产日历和产线规则相关的工作班次数据。</li>
 * <li>处理手动排程方案数据。</li>
 * <li>提供排程工作台相关的扩展支持。</li>
 * <li>查询和处理待排工单、指派状态等。</li>
 * </ul>
 * 主要用于支持产线排程计划的各类交互和计算操作。
 * </p>
 */
public class SchedulePlanHelper {
	
	/**
	 * Written to only when the calendar service reports failure for a production line in
	 * getWorkDayInfo.
	 */
	private static final Log logger = LogFactory.getLog(SchedulePlanHelper.class);

	/**
	 * Entry key shared by the workbench grid entity and by pages page2, page3 and page5 in the
	 * unsaved-data checks.
	 */
	private static String KEY_ENTRYENTITY = "entryentity";
	
	/**
	 * One formatter per thread, with a two-digit year and unpadded month and day. Its output is the date
	 * part of the grouping keys in initManualWorkCalendarDy and calculateMaxRowCount, and of the
	 * line_date_shift keys in getCapacityLoadRate. Because it contains no underscore, those keys
	 * can later be split on "_" into exactly three parts.
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yy/M/d"));
	
	/**
	 * 日期列字段后缀
	 */
	private static String STORE_END_FLAG = "_store";

	/** 排程工作台扩展插件标识 */
	private static final String PFCS_SCHEDULEWORKBENCH_EXT = "PFCS_SCHEDULEWORKBENCH_EXT";
	
	
	/**
	 * 功能：按物料单位换算率将源单位数量换算为目标单位数量，并按目标单位精度舍入
	 * @param materialId
	 * @param srcUnit
	 * @param srcQty
	 * @param desUnit
	 * @return BigDecimal
	 */
	public static BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		// Zero is the answer for every input that cannot be converted, so callers never receive
		// null.
		BigDecimal desQty = BigDecimal.ZERO;
		// A zero source quantity also short-circuits here, which skips the unit-conversion lookup
		// entirely.
		if (materialId == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return desQty;
		}
		// The target unit's id is compared with the source unit id. When they are equal, the
		// quantity is passed through unchanged, without rounding to the target precision.
		Long desUnitID = desUnit.getLong("id");
		if (srcUnit.equals(desUnitID)) {
			//单位相同，则数量直接赋值
			desQty = srcQty;
		} else {
			//获取对应单位转换率
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnitID);
			
			// When no conversion is defined for this material and unit pair, the result stays zero
			// rather than raising an error.
			if (muConv != null) {
				// Example: srcQty 10 with numerator 3 and denominator 4 gives 30 / 4. With a
				// target precision of 2 and HALF_UP rounding, that is 7.50.
				int numerator = muConv.getInt("numerator");
				int denominator = muConv.getInt("denominator");
				// A zero denominator leaves the result at zero, which avoids an
				// ArithmeticException from divide.
				if (denominator != 0) {
					//数量 = 源单位数量 * 转换率分子/转换率分母
					desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator),
							getPrecision(desUnit), getPrecisionType(desUnit));
				}
			}
		}
		return desQty;
	}

	/**
	 * @param unit 单位
	 * @return 精度
	 */
	public static int getPrecision(DynamicObject unit) {
		// The default of 10 decimal places applies only when no unit is given. getDesQtyConv never
		// reaches that case, because it rejects a null desUnit first.
		int precision = 10;
		if (unit != null) {
			precision = unit.getInt("precision");
		}
		return precision;
	}

	/**
	 * 功能：计算精度对应的舍入方式
	 * 1、四舍五入	BigDecimal.ROUND_HALF_UP
	 * 2、向下取整	BigDecimal.ROUND_DOWN
	 * 3、向上取整	BigDecimal.ROUND_UP
	 * @param unit 单位
	 * @return 舍入方式
	 */
	public static int getPrecisionType(DynamicObject unit) {
		// The result is an int constant for the legacy BigDecimal.divide(value, scale,
		// roundingMode) overload. A blank value or any code other than 1, 2 or 3 keeps HALF_UP.
		int precisionType = BigDecimal.ROUND_HALF_UP;
		if (unit != null && StringUtils.isNotBlank(unit.get("precisionaccount"))) {
			String precisionAccount = unit.getString("precisionaccount");
			switch (precisionAccount) {
			case "1":
				// 四舍五入
				precisionType = BigDecimal.ROUND_HALF_UP;
				break;
			case "2":
				// 向下取整
				precisionType = BigDecimal.ROUND_DOWN;
				break;
			case "3":
				// 向上取整
				precisionType = BigDecimal.ROUND_UP;
				break;
			default:
				break;
			}
		}
		return precisionType;
	}

	/**
	 * 校验操作权限。
	 * <p>
	 * 根据当前操作类型（OpKey）判断是否当前用户具有对应操作权限，若无权限返回提示信息。
	 * </p>
	 * 
	 * @param opKey 操作标识（如tosave、getorder等）
	 * @param formid 页面标识
	 * @param appid 应用标识
	 * @return 若无权限，返回提示信息字符串；若有权限，返回空字符串
	 */
	public static String checkPremission(String opKey, String formid, String appid) {
		// An operation key that is not mapped yields an empty permission id, so the method reports
		// it as allowed.
		Tuple<String, String> permissionIdAndMsg = getPermissionIdAndMsg(opKey);
		String permissionId = permissionIdAndMsg.item1;
		if (permissionId == null || permissionId.length() == 0) {
			return "";
		}
		// The permission is checked for the current user against the given app, form and
		// permission item. On failure, the localized message paired with the item is returned.
		if (!PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appid, formid, permissionId)) {
			return permissionIdAndMsg.item2;
		}
		return "";
	}

	/**
	 * 根据操作key获取对应权限ID和提示信息。
	 * <p>
	 * 用于产线排程计划页面各功能按钮的权限点校验和提示。
	 * </p>
	 * 
	 * @param opKey 操作标识
	 * @return Tuple<String, String> 权限ID和提示信息
	 */
	private static Tuple<String, String> getPermissionIdAndMsg(String opKey) {
		String id = "";
		String msg = "";
		// opKey must not be null, because a switch on a null String throws NullPointerException.
		switch (opKey) {
		case "tosave":
			id = "4V6/H/AN7/P3";
			msg = ResManager.loadKDString("当前账号无\"保存\"权限，请联系管理处理。", "SchedulePlanHelper_0",
					"mmc-pfcs-business");
			break;
		case "getorder":
			id = "4V6/ORMQIKQC";
			msg = ResManager.loadKDString("当前账号无\"获取待排产订单\"权限，请联系管理处理。", "SchedulePlanHelper_1",
					"mmc-pfcs-business");
			break;
		case "splitline":
			id = "4V6/XDVIP3SN";
			msg = ResManager.loadKDString("当前账号无\"分线\"权限，请联系管理处理。", "SchedulePlanHelper_2",
					"mmc-pfcs-business");
			break;
		case "producted":
			id = "4V601EVY5P/Q";
			msg = ResManager.loadKDString("当前账号无\"排产\"权限，请联系管理处理。", "SchedulePlanHelper_3",
					"mmc-pfcs-business");
			break;
		case "lock":
			id = "4V607Q4OB42I";
			msg = ResManager.loadKDString("当前账号无\"锁定\"权限，请联系管理处理。", "SchedulePlanHelper_4",
					"mmc-pfcs-business");
			break;
		case "unlock":
			id = "4V60B4J23KQC";
			msg = ResManager.loadKDString("当前账号无\"解锁\"权限，请联系管理处理。", "SchedulePlanHelper_5",
					"mmc-pfcs-business");
			break;
		// drop and dropset share one permission item and message, as trackup and trackdown do
		// below.
		case "drop":
		case "dropset":
			id = "4V61D=RW+4/O";
			msg = ResManager.loadKDString("当前账号无\"投放\"权限，请联系管理处理。", "SchedulePlanHelper_6",
					"mmc-pfcs-business");
			break;
		case "trackup":
		case "trackdown":
			id = "4V61ILG9ZOJS";
			msg = ResManager.loadKDString("当前账号无\"联查\"权限，请联系管理处理。", "SchedulePlanHelper_7",
					"mmc-pfcs-business");
			break;
		case "importdata":
			id = "4V64WMAZZA2X";
			msg = ResManager.loadKDString("当前账号无\"导入\"权限，请联系管理处理。", "SchedulePlanHelper_8",
					"mmc-pfcs-business");
			break;
		case "exportentry":
			id = "4V64Z1Y2IV38";
			msg = ResManager.loadKDString("当前账号无\"导出\"权限，请联系管理处理。", "SchedulePlanHelper_9",
					"mmc-pfcs-business");
			break;
		case "deleterow":
			id = "4VU6+1RMHGJR";
			msg = ResManager.loadKDString("当前账号无\"删行\"权限，请联系管理处理。", "SchedulePlanHelper_10",
					"mmc-pfcs-business");
			break;
		case "clearline":
			id = "4VU60M2IP/YY";
			msg = ResManager.loadKDString("当前账号无\"清空生产线\"权限，请联系管理处理。", "SchedulePlanHelper_11",
					"mmc-pfcs-business");
			break;
		case "kittinganalysis":
			id = "4X1WPFZCCSFY";
			msg = ResManager.loadKDString("当前账号无\"齐套分析\"权限，请联系管理处理。", "SchedulePlanHelper_14",
					"mmc-pfcs-business");
			break;
		case "proplankitanalyset":
			id = "4X1WTC2Z04+3";
			msg = ResManager.loadKDString("当前账号无\"分析条件设置\"权限，请联系管理处理。", "SchedulePlanHelper_15",
					"mmc-pfcs-business");
			break;
		default:
			break;
		}
		// The tuple is always returned, holding empty strings when the key matched no case.
		return new Tuple<>(id, msg);
	}

	/**
	 * 根据单据id查询排程计算参数的信息
	 * @param id 单据id
	 * @return 表pfcs_proplanparamset的实体
	 */
	public static DynamicObject queryComputeParam(long id) {
		// By default only the organization id, the plan start date and the number of plan days are
		// loaded.
		return queryComputeParam(id, "produceorg.id,proplandate,plandays");
	}

	/**
	 * 根据单据id和字段信息查询单据上的对应字段
	 * @param id 单据id
	 * @param field id,name,......
	 * @return 表pfcs_proplanparamset的实体
	 */
	public static DynamicObject queryComputeParam(long id, String field) {
		QFilter filter = new QFilter("id", "=", id);
		// field is a comma-separated select list passed straight to the query, so any alias or
		// path the entity supports can be requested.
		return QueryServiceHelper.queryOne("pfcs_proplanparamset", field, new QFilter[] { filter });
	}
	
	/**
	 * 清除产线指派
	 * @param idMap 待排产单主键与分录主键列表的映射
	 * @return 清除的单据主键唯一标识
	 */
	public static Set<Long> clearLine(Map<Long, List<Long>> idMap) {
		// Orders are loaded with their entry rows, but only the assignment-related fields are
		// read.
		QFilter filter = new QFilter("id", "in", idMap.keySet());
		DynamicObject[] objs = BusinessDataServiceHelper.load("pfcs_unscheduledorders",
				"id,schedustatus,appointline,calcline,peopleappointline", new QFilter[] { filter });
		Map<Long, DynamicObject> needSave = new HashMap<>(16);
		for (DynamicObject obj : objs) {
			String schedustatus = obj.getString("schedustatus");
			// Only orders in status "A" are changed and saved. Orders in any other status are left
			// alone and are missing from the returned set.
			if ("A".equals(schedustatus)) {
				// The list is always found, because the load filter used exactly these map keys.
				// The list itself must not be null.
				List<Long> eids = idMap.get(obj.getLong("id"));
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject row : entryentity) {
					long entryid = row.getLong("id");
					// Entry rows that are not listed for this order keep their assigned and
					// calculated lines.
					if (eids.contains(entryid)) {
						row.set("appointline", null);
						row.set("calcline", null);
						row.set("peopleappointline", false);
					}
				}
				// The whole order is queued for saving once it is in status "A", even if none of
				// its entry rows matched.
				needSave.put(obj.getLong("id"), obj);
			}
		}
		if (needSave.size() > 0) {
			SaveServiceHelper.save(needSave.values().toArray(new DynamicObject[0]));
		}
		// The returned ids are those of the orders that were saved, or an empty set when nothing
		// qualified.
		return needSave.keySet();
	}

	/**
	 * 校验修改行的分配数量：
	 * 分配数量不能小于锁定数量；在不允许超量排产时，同一待排产单各行分配数量之和不能超过订单数量
	 * @param entryEntity 分录数据
	 * @param rowIndex 行索引
	 * @return 校验通过返回空字符串，否则返回错误提示
	 */
	public static String judgeUnScheduledqty(DynamicObjectCollection entryEntity, int rowIndex) {
		// rowIndex must be valid for entryEntity, and both assaginedqty and locknum must be
		// non-null for the comparison.
		DynamicObject changeRow = entryEntity.get(rowIndex);
		BigDecimal assaginedqty = changeRow.getBigDecimal("assaginedqty");
		BigDecimal locknum = changeRow.getBigDecimal("locknum");
		// Example: an assigned quantity of 5 against a locked quantity of 8 fails here, before the
		// sum check runs.
		if (assaginedqty.compareTo(locknum) < 0) {
			return ResManager.loadKDString("分配数量不能小于锁定数量。", "SchedulePlanHelper_12",
					"mmc-pfcs-business");
		}

		long dataid = changeRow.getLong("dataid");
		BigDecimal sum = BigDecimal.ZERO;
		// All rows of the same pending order share a dataid, and the changed row itself is
		// included in the sum. Example: orderqty 100 with rows of 60 and 50 sums to 110, which is
		// rejected unless over-limit scheduling is allowed.
		List<DynamicObject> orderRows = entryEntity.stream()
				.filter(t -> dataid == t.getLong("dataid")).collect(Collectors.toList());
		for (DynamicObject row : orderRows) {
			sum = sum.add(row.getBigDecimal("assaginedqty"));
		}
		BigDecimal orderqty = changeRow.getBigDecimal("orderqty");
		if (orderqty.compareTo(sum) < 0) {
			// The system parameter is read only when the sum actually exceeds the order quantity,
			// using the current request's organization.
			if (!getAllowScheduleQtyOverLimit()) {
				return ResManager.loadKDString("对应待排订单的分配数量总和不能超过订单数量。",
						"SchedulePlanHelper_13", "mmc-pfcs-business");
			}
		}
		return "";
	}

	/**
	 * 检查集合中是否有被修改的行。
	 * <p>
	 * 遍历指定行或整个实体分录，判断是否有行标记为已修改（ismodify 字段为 true）。
	 * </p>
	 * 
	 * @param entryEntity 分录集合
	 * @param selectRows 要检查的行索引数组，为空则检查全部
	 * @return 如果有被修改的行返回 true，否则返回 false
	 */
	public static boolean checkCollectionModify(DynamicObjectCollection entryEntity, int[] selectRows) {
		// An empty selectRows means every row is checked. selectRows itself must not be null.
		int countSize = selectRows.length > 0 ? selectRows.length : entryEntity.size();
		for (int i = 0; i < countSize; i++) {
			DynamicObject row = selectRows.length > 0 ? entryEntity.get(selectRows[i])
					: entryEntity.get(i);
			// The loop stops at the first modified row, so the cost depends on where that row
			// sits.
			if (row.getBoolean("ismodify"))
				return true;
		}
		return false;
	}

	/**
	 * 判断子页面是否有未保存的改动.
	 * <p>
	 * 根据页面标识判断子页面数据是否被修改且未保存。
	 * </p>
	 * 
	 * @param childView IFormView 子页面视图
	 * @param pageKey 子页面标识
	 * @return 如果有未保存数据返回 true，否则 false
	 */
	public static boolean checkUnSaveData(IFormView childView, String pageKey) {
		// For the adjustment page, unsaved work lives as temporary records in
		// pfcs_scheduleplan_manual. The check therefore queries storage instead of reading the
		// form model.
		if ("adjustpage".equals(pageKey)) {
			QFilter tempDataFilter = ManualScheduleHelper.getTempDataFilter(childView);
			// 判断是否有未保存数据
			return QueryServiceHelper.exists("pfcs_scheduleplan_manual", new QFilter[] { tempDataFilter });
		}

		IDataModel model = childView.getModel();
		String mdfKey = getModifyFieldKey(pageKey);
		String entryKey = getEntryKey(pageKey);
		// An unknown page key has no modify-flag field and is reported as having nothing unsaved.
		if (mdfKey == null)
			return false;
		if ("page1".equals(pageKey)) {// 单据头修改标记
			// page1 tracks changes through a header flag, so its value must be non-null for
			// toString to succeed.
			return Boolean.parseBoolean(model.getValue(mdfKey).toString());
		}
		// page2, page4 and page5 also count rows with dataid 0 as unsaved, while page3 counts only
		// rows whose modify flag is set.
		if (!"page3".equals(pageKey))// 单据体(page3 只看修改标记)
			return checkEntryUnSaveData(model, entryKey, mdfKey);
		else {
			if (entryKey != null) {
				DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
				List<DynamicObject> modifiedRows = entryEntity.stream().filter(t -> {
					return t.getBoolean(mdfKey);
				}).collect(Collectors.toList());
				return modifiedRows.size() > 0;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param childViewModel
	 * @param pageKey
	 * @return
	 */
	@Deprecated
	public static boolean checkUnSaveData(IDataModel childViewModel, String pageKey) {
		// This deprecated overload always answers false. Use the IFormView overload for a real
		// check.
		return false;
	}

	/**
	 * 检查实体单据体是否存在未保存的数据（通过修改标记或通过 dataid 是否为 0）。
	 * <p>
	 * 如果存在已修改的行，或某一行的 dataid 为 0，则返回 true。
	 * </p>
	 * 
	 * @param childViewModel IDataModel 子页面数据模型
	 * @param entryKey 单据体标识
	 * @param mdfKey 修改标记字段
	 * @return 如果有未保存数据返回 true，否则 false
	 */
	public static boolean checkEntryUnSaveData(IDataModel childViewModel, String entryKey, String mdfKey) {
		if (entryKey != null) {
			DynamicObjectCollection entryEntity = childViewModel.getEntryEntity(entryKey);
			// A row whose dataid is 0 has never been persisted, so it is treated as unsaved even
			// when its modify flag is off.
			List<DynamicObject> unsavedRows = entryEntity.stream().filter(t -> {
				return (t.getBoolean(mdfKey) || t.getLong("dataid") == 0);
			}).collect(Collectors.toList());
			return unsavedRows.size() > 0;
		}
		return false;
	}

	/**
	 * 根据页面标识获取对应单据体的键名。
	 * 
	 * @param pageKey 页面标识
	 * @return 单据体键名字符串
	 */
	private static String getEntryKey(String pageKey) {
		// page4 is the only page whose rows live in orderentry. The other mapped pages use the
		// shared entry key.
		switch (pageKey) {
		case "page2":
			return KEY_ENTRYENTITY;
		case "page3":
			return KEY_ENTRYENTITY;
		case "page4":
			return "orderentry";
		case "page5":
			return KEY_ENTRYENTITY;
		default:
			return null;
		}
	}

	/**
	 * 根据页面标识获取用于判断该页面是否被修改的字段名。
	 * 
	 * @param pageKey 页面标识
	 * @return 修改标记字段名
	 */
	private static String getModifyFieldKey(String pageKey) {
		// The field names are not uniform: page2 and page3 use "ismodif", while page4 and page5
		// use "ismodify". These names must match the page models exactly.
		switch (pageKey) {
		case "page1":
			return "ischange";
		case "page2":
			return "ismodif";
		case "page3":
			return "ismodif";
		case "page4":
			return "ismodify";
		case "page5":
			return "ismodify";
		default:
			return null;
		}
	}

	/**
	 * 根据参数ID删除生产日历相关数据。
	 * 
	 * @param tag 未使用
	 * @param paramid 计算参数ID
	 */
	public static void deleteCaldenrData(boolean tag, long paramid) {
		// Every calendar and capacity record tied to this computation parameter is deleted. The
		// boolean argument has no effect on the result.
		QFilter filter = new QFilter("paramid", "=", paramid);
		DeleteServiceHelper.delete("pfcs_prodctcalandcapacity", new QFilter[] { filter });
	}

	/**
	 * 禁用当前用户最后修改的已启用规则数据。
	 * <p>
	 * 查找所有启用状态下的规则并将其禁用，然后保存更改。
	 * </p>
	 */
	public static void deleteRuleData() {
		// Only enabled rules last modified by the current user are selected. Just the enable field
		// is loaded, because that is the only field changed.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("modifier", "=", UserServiceHelper.getCurrentUserId()));
		DynamicObject[] rules = BusinessDataServiceHelper.load("pfcs_prolineruleset", "enable", filter.toArray());
		for (DynamicObject dynamicObject : rules) {
			dynamicObject.set("enable", "0");
		}
		// The save call is skipped when no rule matched.
		if (rules.length > 0) {
			SaveServiceHelper.save(rules);
		}
	}

	/**
	 * 获取当前页面缓存中的排程计算参数ID。
	 * <p>
	 * 从父视图页面缓存中获取 computparamid 字段，若存在则返回对应 long 值。
	 * </p>
	 * 
	 * @param view IFormView 当前页面
	 * @return 计算参数ID
	 */
	public static long getWordSpaceParamId(IFormView view) {
		// This requires a parent view. A missing or empty cached value gives 0, and a non-numeric
		// value throws NumberFormatException.
		IPageCache pageCache = view.getParentView().getPageCache();
		String computparamid = pageCache.get("computparamid");
		return (computparamid == null || computparamid.length() == 0) ? 0 : Long.parseLong(computparamid);
	}

	/**
	 * 检查选中行对应的待排产单分录是否仍然存在。
	 * <p>
	 * 返回已不存在的行的单据编号（多个用逗号分隔），以单据ID和分录ID拼接成 key 匹配。
	 * </p>
	 * 
	 * @param entryEntity 分录集合
	 * @param selectRows 选中的行索引
	 * @param noLine 存放未指派且未计算生产线的单号集合
	 * @return 已不存在的单号字符串
	 */
	public static String checkUnOrderExsit(DynamicObjectCollection entryEntity, int[] selectRows, StringJoiner noLine) {
		// Each selected row is keyed as dataid_entryid and mapped to its bill number. Two
		// selections of the same entry collapse into one key.
		Map<String, String> indexMap = new HashMap<>(8);
		Set<Long> dataIds = new HashSet<>(8);
		for (int index : selectRows) {
			DynamicObject row = entryEntity.get(index);
			String billno = row.getString("billno");
			long id = row.getLong("dataid");
			long entryid = row.getLong("entryid");
			dataIds.add(id);
			indexMap.put(id + "_" + entryid, billno);
		}

		// The flattened query returns one result row per entry row, so the entryentity.* fields
		// describe that single entry.
		DynamicObjectCollection orderEntries = QueryServiceHelper.query("pfcs_unscheduledorders",
				"id,entryentity.id,entryentity.calcline,entryentity.appointline",
				new QFilter[] { new QFilter("id", "in", dataIds) });

		if (noLine != null) {
			// 查询既没有指派生产线也没有计算生产线的行.
			Set<String> noLineKeys = orderEntries.stream().filter(t -> {
				// An entry whose calculated line id and assigned line id are both 0 has no
				// production line at all.
				return t.getLong("entryentity.calcline") == 0
						&& t.getLong("entryentity.appointline") == 0;
			}).map(t -> {
				return t.getLong("id") + "_" + t.getLong("entryentity.id");
			}).collect(Collectors.toSet());

			// Only selected rows are reported in noLine, even though the query covers every entry
			// of the selected orders.
			for (Map.Entry<String, String> indexEntry : indexMap.entrySet()) {
				if (noLineKeys.contains(indexEntry.getKey())) {
					noLine.add(indexEntry.getValue());
				}
			}
		}

		// Every order/entry pair that still exists is removed from indexMap. What remains are
		// selections whose entry is gone. Example: selections 1_10 and 1_11 with only 1_10 found
		// leaves the bill number of 1_11.
		Set<String> existingKeys = orderEntries.stream().map(t -> {
			return t.getLong("id") + "_" + t.getLong("entryentity.id");
		}).collect(Collectors.toSet());
		for (String str : existingKeys) {
			indexMap.remove(str);
		}
		StringJoiner sj = new StringJoiner(",");
		indexMap.values().stream().forEach(t -> {
			sj.add(t);
		});
		// An empty string means every selected entry still exists.
		return sj.toString();
	}

	/**
	 * 根据组织ID查询生产线规则。
	 * <p>
	 * 查询启用状态的生产线规则，使用组织过滤后，为每条生产线取最新审核时间的一条规则作为对应生产线规则
	 * </p>
	 * 
	 * @param orgId 组织ID
	 * @return 生产线ID与规则对象的映射
	 */
	public static Map<Long, DynamicObject> queryProductLineRuleByOrgId(Long orgId) {
		QFilter filter = getProductLineQFilter(orgId);
		DynamicObjectCollection rules = QueryServiceHelper.query("pfcs_prolineruledef",
				"id,prolinenum.id,shiftwork.id,auditortime", filter.toArray(), "auditortime desc");
		Map<Long, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject obj : rules) {
			DynamicObject dynamicObject = map.get(obj.getLong("prolinenum.id"));
			if (dynamicObject != null) {
				continue;
			}
			map.put(obj.getLong("prolinenum.id"), obj);
		}
		return map;
	}

	/**
	 * 根据组织ID获取所有生产线（启用状态）。
	 * <p>
	 * 查询启用状态的生产线规则，提取生产线ID和名称，按审核时间降序排序。
	 * </p>
	 * 
	 * @param orgId 组织ID
	 * @return 生产线列表，每个元素为包含 id 和 name 字段的 DynamicObject
	 */
	public static List<DynamicObject> getAllWorkCenterByOrgId(Long orgId) {
		QFilter filter = getProductLineQFilter(orgId);
		// The query returns one row per matching rule, aliased to id and name; the first row of
		// each line is kept, so a line with several enabled rules appears once.
		DynamicObjectCollection lines = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum.id id,prolinenum.name name",
				filter.toArray(), "auditortime desc");
		Map<Long, DynamicObject> map = new LinkedHashMap<>(16);
		for (DynamicObject obj : lines) {
			map.putIfAbsent(obj.getLong("id"), obj);
		}
		return new ArrayList<>(map.values());
	}

	/**
	 * 根据计算参数ID构建工作日历模型数据，包括生产线日历和班次信息。
	 * <p>
	 * 若已有生产日历数据则处理其排班信息；若缺失则按产线班制补充。
	 * </p>
	 * 
	 * @param paramId 计算参数ID
	 * @return 生产线工作日历模型列表
	 */
	public static List<ManualWorkCalendarModel> getWorkCalendatModelByOrgId(long paramId) {
		// 根据参数id查询产线生产日历
		DynamicObject paramDyn = queryComputeParam(paramId, "produceorg, proplandate, plandays, granularity");
		// The map holds every line that has a rule. It also serves as the set of lines still
		// lacking stored calendar data, and lines are removed as their records are found.
		Map<Long, DynamicObject> productLineMap = queryProductLineRuleByOrgId(paramDyn.getLong("produceorg"));
		// 排程粒度
		String granularity = paramDyn.getString("granularity");
		QFilter paramFilter = new QFilter("paramid", "=", paramId);
		// Every calendar record for this parameter is loaded in full so that its shift entry rows
		// can be read.
		List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("pfcs_prodctcalandcapacity",
				new QFilter[] { paramFilter }, "", -1);
		DynamicObject[] workingCalendars = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]),
				EntityMetadataCache.getDataEntityType("pfcs_prodctcalandcapacity"));
		List<ManualWorkCalendarModel> workCalendarModelList = new ArrayList<>(10);
		for (DynamicObject workingCalendar : workingCalendars) {
			ManualWorkCalendarModel workCalendarModel = new ManualWorkCalendarModel();
			List<ManualShiftModel> shiftModels = new ArrayList<>(16);
			long productLineId = workingCalendar.getDynamicObject("prolinenum").getLong("id");
			workCalendarModel.setProLineId(productLineId);
			// The date is truncated to local midnight so that its epoch value equals the midnight
			// dates used for matching elsewhere. Records without a date are skipped, and their
			// line stays in productLineMap.
			Date date = getShortData(workingCalendar.getDate("date"));
			if (date != null) {
				workCalendarModel.setDate(date.getTime());
				workCalendarModel.setWorkDay(workingCalendar.getBoolean("isworkday"));
				DynamicObjectCollection dynamicObjectCollection = workingCalendar.getDynamicObjectCollection("entryentity");
				// The LinkedHashMap keeps shifts in first-seen order, which dealDayShiftModel
				// relies on for its first and last shift. Each group of entry rows with the same
				// "shitfwork.id" becomes one ManualShiftModel.
				Map<Long, List<DynamicObject>> shiftMap = new LinkedHashMap<>(10);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					List<DynamicObject> dynamicObjects = shiftMap.computeIfAbsent(dynamicObject.getLong("shitfwork.id"), k -> {
						return new ArrayList<>(10);
					});
					dynamicObjects.add(dynamicObject);
				}
				for (List<DynamicObject> shiftList : shiftMap.values()) {
					shiftModels.add(new ManualShiftModel(shiftList, false));
				}
				// At day granularity the shifts are merged in place before the model is stored.
				dealDayShiftModel(granularity, shiftModels);
				workCalendarModel.setShiftModels(shiftModels);
				// 将处理完成的workCalendarModel对象添加到模型列表中
				workCalendarModelList.add(workCalendarModel);
				// A line counts as covered once any one of its calendar records has a date.
				productLineMap.remove(productLineId);
			}
		}
		// When every ruled line has stored calendar data, no fallback calendars are built.
		if (productLineMap.size() == 0) {
			return workCalendarModelList;
		} else {
			// 获取计算参数单据的排程开始日期（proplandate）和排程天数（plandays）, 再获取对应产线的班制方案
			// 将班制方案下的班次作为生产日历基础构造生产日历
			Date planDate = paramDyn.getDate("proplandate");
			// The window starts one day before the plan start date. getWorkDayInfo then covers
			// beginDate through beginDate plus planDays. Example: with 7 plan days, the query
			// spans the day before the start through day 6 after it, which includes every planned
			// day.
			planDate = getShortData(planDate);
			int planDays = paramDyn.getInt("plandays");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(planDate);
			calendar.add(Calendar.DATE, -1);
			Date beginDate = calendar.getTime();

			// The keys are retyped as a List<Object>, which is the type getWorkDayInfo takes.
			List<Object> productLineIds = productLineMap.keySet().stream().map(x -> x).collect(Collectors.toList());
			Map<Long, JSONObject> workDayInfo = getWorkDayInfo(productLineIds, beginDate, planDays);
			Calendar cal = Calendar.getInstance();
			// This local formatter shadows the static yy/M/d field inside this block. Its
			// yyyy-MM-dd keys match the keys of the calendar service's workdateentry object.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// A line whose rule references a shift system that did not load is missing here, so it
			// receives no calendar at all.
			Map<Long, DynamicObject> lineToClassSystem = queryClassSystem(productLineMap);
			for (Map.Entry<Long, DynamicObject> mapEntry : lineToClassSystem.entrySet()) {
				// 获取产线 id
				Long productLineId = mapEntry.getKey();
				// The calendar restarts at the plan start date for every line, so each line gets
				// exactly planDays consecutive days.
				cal.setTime(planDate);
				DynamicObject shiftDyn = mapEntry.getValue();
				JSONObject jsonObject = workDayInfo.get(productLineId);
				
				for (int i = 0; i < planDays; i++) {
					// 每天从planDate开始，一直加到planDays
					// "yyyy-MM-dd" 格式
					String dateStr = sdf.format(cal.getTime());
					// 没有日历信息时默认类型 "4"
					String workDayType = (jsonObject == null) ? "4" : jsonObject.getString(dateStr);

					// Builds the day's shift models from the line's shift system for that date and
					// workday type.
					ManualWorkCalendarModel manualWorkCalendarModel = new ManualWorkCalendarModel(shiftDyn, cal.getTime(), workDayType,
							productLineId);
					List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
					dealDayShiftModel(granularity, shiftModels);

					workCalendarModelList.add(manualWorkCalendarModel);
					// 日期+1
					cal.add(Calendar.DATE, 1);
				}

			}
		}
		return workCalendarModelList;
	}

	/**
	 * 排程粒度为天时，将当天所有班次合并为一个班次
	 * 
	 * @param granularity
	 * @param shiftModels
	 */
	private static void dealDayShiftModel(String granularity, List<ManualShiftModel> shiftModels) {

		// Only day granularity with at least one shift triggers the merge. Example: shifts of 8, 4
		// and 3 hours become one shift with id 0 and 15 work hours, keeping the first shift's
		// start and the last shift's end.
		if (StringUtils.equals(ScheduleGranularityEnum.DAY.getValue(), granularity) && shiftModels.size() > 0) {
			BigDecimal workTime = shiftModels.get(0).getWorkTime();
			// The end time is captured before removal, because the last shift is about to be
			// dropped.
			long endTime = shiftModels.get(shiftModels.size() - 1).getEndTime();
			if (shiftModels.size() > 1) {
				// Removal runs from the tail, so the remaining indexes stay valid while the later
				// shifts' hours are added to the first shift.
				for (int shiftIndex = shiftModels.size() - 1; shiftIndex > 0; shiftIndex--) {
					workTime = workTime.add(shiftModels.get(shiftIndex).getWorkTime());
					shiftModels.remove(shiftIndex);
				}
			}
			// Shift id 0 is the id that day-model queries assign to every schedule row through
			// updateField("shitfclass", "0L"), which keeps calendar and plan data joinable.
			shiftModels.get(0).setShiftId(0L);
			shiftModels.get(0).setEndTime(endTime);
			shiftModels.get(0).setWorkTime(workTime);
		}

	}

	/**
	 * 根据生产线规则查询对应的班制。
	 * 
	 * @param productLineMap 生产线规则映射
	 * @return 生产线 ID 与班制对象的映射
	 */
	public static Map<Long, DynamicObject> queryClassSystem(Map<Long, DynamicObject> productLineMap) {
		// A null or empty map gives an empty result without querying.
		if (productLineMap == null || productLineMap.size() == 0)
			return new HashMap<>(2);
		Map<Long, DynamicObject> lineToClassSystem = new HashMap<>(productLineMap.size());
		Map<Long, List<Long>> shiftToLineIds = new HashMap<>(productLineMap.size());
		Set<Long> classSystemIds = new HashSet<>(16);
		for (DynamicObject dynamicObject : productLineMap.values()) {
			// Lines are grouped by shift system id so that each shift system is loaded once and
			// then assigned to every line that uses it.
			long shiftId = dynamicObject.getLong("shiftwork.id");
			classSystemIds.add(shiftId);
			List<Long> proIdList = shiftToLineIds.computeIfAbsent(shiftId, k -> {
				return new ArrayList<>();
			});
			proIdList.add(dynamicObject.getLong("prolinenum.id"));
		}
		// The entity type for mpdm_classsystem is taken from a freshly created empty object,
		// because the load call needs it.
		DynamicObjectType classSystemType = ORM.create().newDynamicObject("mpdm_classsystem").getDynamicObjectType();
		DynamicObject[] classSystems = BusinessDataServiceHelper.load(classSystemIds.toArray(), classSystemType);
		for (DynamicObject obj : classSystems) {
			long id = obj.getLong("id");
			List<Long> lineIds = shiftToLineIds.get(id);
			// A loaded shift system whose id was not requested is skipped.
			if (lineIds == null || lineIds.isEmpty()) {
				continue;
			}
			for (Long proId : lineIds) {
				lineToClassSystem.put(proId, obj);
			}
		}
		return lineToClassSystem;
	}

	/**
	 * 构造生产线规则查询过滤条件。
	 * 
	 * @param orgId 组织ID
	 * @return QFilter 查询条件
	 */
	private static QFilter getProductLineQFilter(Long orgId) {
		// Rules must be audited (status C) and enabled. The platform base-data filter then limits
		// them to those the organization may use.
		QFilter filter = new QFilter("status", "=", "C");
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", orgId));
		return filter;
	}

	/**
	 * 获取去除时间部分后的日期（即仅年月日）。
	 * 
	 * @param date 原始日期
	 * @return 日期对象，时间被清零
	 */
	public static Date getShortData(Date date) {
		// A null date is returned as null. Otherwise the time is cleared in the default time zone.
		Calendar calendar = Calendar.getInstance();
		if (date == null) {
			return date;
		}
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 获取从 startDateTime 开始 planDay 天内各生产线的日历信息。
	 * <p>
	 * 该方法通过调用日历服务获取指定日期区间的日历数据，返回每条生产线的工作日期信息（workdateentry），
	 * 以 "yyyy-MM-dd" 日期为键、日期类型为值。查询失败的生产线不放入结果。
	 * </p>
	 *
	 * @param productLineIds 生产线id的集合
	 * @param startDateTime  开始日期
	 * @param planDay        需要查询的天数
	 * @return 每个生产线id对应的日历信息
	 */
	public static Map<Long, JSONObject> getWorkDayInfo(List<Object> productLineIds, Date startDateTime, int planDay) {
		// 日期运算支持的对象
		Calendar cal = Calendar.getInstance();
		// The end bound is the start plus planDay days, and it is passed as the upper limit of the
		// calendar query.
		cal.setTime(startDateTime);
		cal.add(Calendar.DATE, planDay);

		Map<Long, JSONObject> map = new HashMap<>(16);
		for (Object productLineId : productLineIds) {
			// The calendar service is called once per line with the line id, two fixed code
			// arguments, a null argument and the date range. The result must be non-null and must
			// carry an issuccessful flag.
			JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
					"getCalendarData", new Object[] { (Long) productLineId, "C", "A", null, startDateTime, cal.getTime() });
			if (!result.getBoolean("issuccessful")) {
				logger.info("生产线id: " + productLineId.toString() + "查询为空，原因：" + result.getString("msg"));
				continue;
			}
			JSONArray dataArr = result.getJSONArray("data");
			// Only the first data element's workdateentry object is kept. It maps yyyy-MM-dd
			// strings to day types for that line.
			map.put((Long) productLineId, dataArr.getJSONObject(0).getJSONObject("workdateentry"));
		}
		return map;
	}

	/**
	 * 将日期对象格式化为 "yyyy-MM-dd" 字符串。
	 * 
	 * @param date 日期
	 * @return 格式化后的字符串
	 */
	public static String getDateKey(Date date) {
		// "yyyy-MM-dd"格式
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1. Zero padding makes month 3 become 03, so
		// these keys match the yyyy-MM-dd strings used by the calendar fallback.
		cal.setTime(date);
		return String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE));
	}
	
	/**
	 * 直接打开排程工作台时，初始化工作日历DynamicObject
	 * 
	 * @param entityType             实体类型
	 * @param productLineId          生产线id
	 * @param paramId                计算参数id
	 * @param manualWorkCalendarModel 工作日历模型列表
	 * @return 排程方案数据
	 */
	@Deprecated
	public static DynamicObject initManualWorkCalendarDy(MainEntityType entityType, Long productLineId, Long paramId,
			List<ManualWorkCalendarModel> manualWorkCalendarModel) {
		// This deprecated overload builds nothing and returns null. The
		// ManualScheduleShowParamModel overload does the work.
		return null;
	}

	/**
	 * 直接打开排程工作台时，初始化工作日历DynamicObject
	 * 
	 * @param entityType             实体类型
	 * @param openType               工作台打开方式
	 *                               line:从生产线进入 其他:按日期进入
	 * @param openNodeId             生产线id或日期(yyyy-MM-dd)
	 * @param paramId                计算参数id
	 * @param manualWorkCalendarModel 工作日历模型列表
	 * @return 排程方案数据
	 */
	@Deprecated
	public static DynamicObject initManualWorkCalendarDy(MainEntityType entityType, String openType, String openNodeId,
			Long paramId, List<ManualWorkCalendarModel> manualWorkCalendarModel) {
		// Deprecated, and likewise always returns null.
		return null;
	}

	/**
	 * 直接打开排程工作台时，初始化工作日历DynamicObject
	 * 
	 * @param entityType             实体类型
	 * @param paramModel             工作台展示参数
	 * @param manualWorkCalendarModel 工作日历模型列表
	 * @return 排程方案数据
	 */
	public static DynamicObject initManualWorkCalendarDy(MainEntityType entityType,
			ManualScheduleShowParamModel paramModel, List<ManualWorkCalendarModel> manualWorkCalendarModel) {

		// Builds a new, unsaved object of the grid entity. Its entry type's property names are the
		// dynamic column ids.
		DynamicObject dynamicObject = new DynamicObject(entityType);
		DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(KEY_ENTRYENTITY);
		DynamicObjectType entryentityType = entryCol.getDynamicObjectType();

		// The data set is read once here and again for the row count, each time through copy(), so
		// the original stays readable.
		DataSet scheduleplanManual = getScheduleplanManual(paramModel, manualWorkCalendarModel);
		// Both maps receive the same detail model objects under the same key. Display columns and
		// "_store" columns each pop from their own list, so row x of both columns shows the same
		// entry.
		Map<String, List<ManualScheduleDetailModel>> scheduleplanManualMap = new HashMap<>(16);// 封装显示列数据
		Map<String, List<ManualScheduleDetailModel>> manualScheduleDetailModelMap = new HashMap<>(16);// 封装存储列数据
		for (Row row : scheduleplanManual.copy()) {
			Long shitfclass = row.getLong("shitfclass");
			Date scheduledate = row.getDate("scheduledate");
			String scheduleLine = row.getString("scheduleline");
			String mergeKey = row.getString("mergekey");
			Integer scheduleSeq = row.getInteger("scheduleseq");
			String unitname = row.getString("unitname");
			Date starttime = row.getDate("starttime");
			Date endtime = row.getDate("endtime");
			BigDecimal scheduleQty = row.getBigDecimal("scheduleqty");
			// 分组key值
			String key = "";
			// 进入工作台方式
			if (StringUtils.equals("line", paramModel.getOpenType())) {
				// 维度：日期+班次
				key = sdf.get().format(scheduledate) + "_" + shitfclass.toString();
			} else {
				// 维度：产线+班次
				key = scheduleLine + "_" + shitfclass.toString();
			}

			ManualScheduleDetailModel detailModel = new ManualScheduleDetailModel();
			detailModel.setMergeKey(mergeKey);
			detailModel.setStatus(row.getString("rowstatus"));
			detailModel.setPlanId(row.getLong("planid"));
			detailModel.setScheduleSeq(scheduleSeq);
			// 排产数量
			detailModel.setScheduleQty(scheduleQty);
			// 备注
			detailModel.setRemark(row.getString("remark"));
			// 自定义字段的值
			detailModel.setCustomValue(row.getString("customvalue"));
			// 产品名称
			detailModel.setMaterialName(row.getString("materielname"));
			// 单位名称
			detailModel.setUnitName(unitname);
			// 精度
			detailModel.setPrecision(row.getInteger("precision"));
			// 精度类型
			String type = row.getString("precisionaccount");
			// precisionaccount codes 1, 2 and 3 become HALF_UP, DOWN and UP. Any other value
			// becomes HALF_UP.
			detailModel.setRoundingMode(getRoundingModeByType(type));
			// 业务类型
			detailModel.setBizType(row.getString("biztype"));
			// 任务开始时间
			detailModel.setBeginDate(starttime);
			// 任务结束时间
			detailModel.setEndDate(endtime);

			// Entries are appended in query order, which is sorted by scheduleseq, so earlier
			// sequences land in earlier grid rows.
			List<ManualScheduleDetailModel> manualScheduleDetailModels = manualScheduleDetailModelMap
					.computeIfAbsent(key, k -> {
						return new ArrayList<>();
					});
			manualScheduleDetailModels.add(detailModel);
			List<ManualScheduleDetailModel> displayDetailModels = scheduleplanManualMap
					.computeIfAbsent(key, k -> {
						return new ArrayList<>();
					});
			displayDetailModels.add(detailModel);
		}
		// 根据维度动态计算单据体行数（取各分组中最大的行数）
		int maxRowCount = calculateMaxRowCount(scheduleplanManual.copy(), paramModel.getOpenType());
		scheduleplanManual.close();
		// 保底创建5行单据体
		if (maxRowCount < 5)
			maxRowCount = 5;
		// seq从1开始
		int seq = 1;
		/* 禁用字段标记 */
		Map<Integer, List<String>> disableMap = new HashMap<>(16);
		// The grid has as many rows as the largest line/date/shift group, and at least five.
		// Example: groups of sizes 3 and 7 give 7 rows, and no data at all gives 5.
		for (int x = 0; x < maxRowCount; x++) {
			DynamicObject entryRow = new DynamicObject(entryentityType);
			// Every property of the entry type is scanned, so columns are driven by the entry
			// metadata rather than by the data.
			DataEntityPropertyCollection properties = entryRow.getDynamicObjectType().getProperties();
			// 禁用字段清单
			List<String> disableList = new ArrayList<>(10);
			// 遍历properties
			for (IDataEntityProperty property : properties) {
				// 对于每个property通过formId名字做处理
				String formId = property.getName();
				// 表单id中除了唯一字段plandate，格式均为 xx_xx
				if (formId.equals("plandate")) {
					// The plandate column holds the 1-based row number, not a date.
					entryRow.set("plandate", seq++);
					continue;
				}
				// 只处理xx_xx列
				if (!formId.contains("_"))
					continue;

				// Only the first two underscore parts form the lookup key, so "X_7" and
				// "X_7_store" address the same cell group. Names without an underscore were
				// skipped above, which guarantees a second part exists.
				String[] keyParts = formId.split("_");
				String dateOrLineKey = keyParts[0];
				String shiftKey = keyParts[1];
				String mapKey = dateOrLineKey + "_" + shiftKey;

				// Any column name containing "_store" is treated as a hidden storage column.
				if (formId.contains(STORE_END_FLAG)) {
					// 处理存储列
					List<ManualScheduleDetailModel> manualScheduleDetailModels = manualScheduleDetailModelMap
							.get(mapKey);
					// A group that is absent or already exhausted leaves the cell empty. This
					// happens in rows past that group's size.
					if (null == manualScheduleDetailModels || manualScheduleDetailModels.size() == 0)
						continue;
					if (!manualScheduleDetailModelMap.containsKey(mapKey)) {
						continue;
					}
					// The whole detail model is stored as JSON. The head is then removed so that
					// the next grid row takes the group's next entry.
					ManualScheduleDetailModel detailModel = manualScheduleDetailModels.get(0);
					String modelString = SerializationUtils.toJsonString(detailModel);
					entryRow.set(formId, modelString);
					manualScheduleDetailModels.remove(0);
				} else {
					// A display column with no data for its key is left blank.
					if (!scheduleplanManualMap.containsKey(mapKey)) {
						continue;
					}
					// 处理显示列 xx_xx
					List<ManualScheduleDetailModel> displayDetailModels = scheduleplanManualMap.get(mapKey);
					if (null == displayDetailModels || displayDetailModels.size() == 0)
						continue;
					ManualScheduleDetailModel detailModel = displayDetailModels.get(0);
					// 业务类型不为 A 的明细则禁用
					if (!StringUtils.equals(detailModel.getBizType(), "A")) {
						disableList.add(formId);
					}
					// The display text comes from the workbench extension point, so its format is
					// defined by the service implementation, not here.
					String value = getDetailModelShowValue(detailModel);
					entryRow.set(formId, value);
					displayDetailModels.remove(0);
				}
			}
			if (CollectionUtils.isNotEmpty(disableList)) {
				disableMap.put(x, disableList);
			}
			entryCol.add(entryRow);
		}

		// 序列化进字段
		dynamicObject.set("disableinfo", SerializationUtils.serializeToBase64(disableMap));

		return dynamicObject;
	}

	/** 计算ManualScheduleDetailModel的显示值 */
	public static String getDetailModelShowValue(ManualScheduleDetailModel detailModel) {

		// The lambda stores the service's text in the reference. If the lambda is never invoked,
		// the method returns null.
		AtomicReference<String> reference = new AtomicReference<>();

		// The proxy wraps the default ScheduleWorkbenchServiceImpl with any extension registered
		// under the workbench extension key.
		PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
				ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
		pluginProxy.callReplaceIfPresent(service -> {
			String msg = service.getDetailModelShowValue(detailModel);
			reference.set(msg);
			return reference.get();
		});

		return reference.get();
	}

	/**
	 * 类型代表了精度舍入模式
	 * 
	 * @param type
	 * @return
	 */
	public static RoundingMode getRoundingModeByType(String type) {
		// Gives the same code-to-mode mapping as getPrecisionType, but as a RoundingMode enum.
		// Null or unknown codes give HALF_UP.
		if (StringUtils.equals(type, "1")) {
			return RoundingMode.HALF_UP;
		} else if (StringUtils.equals(type, "2")) {
			return RoundingMode.DOWN;
		} else if (StringUtils.equals(type, "3")) {
			return RoundingMode.UP;
		}
		return RoundingMode.HALF_UP;
	}

	/**
	 * 按工作台展示维度查询产线排产单明细
	 * 
	 * @param paramModel                  工作台展示参数
	 * @param manualWorkCalendarModelList 工作日历模型列表
	 * @return 排产明细数据集
	 */
	private static DataSet getScheduleplanManual(ManualScheduleShowParamModel paramModel,
			List<ManualWorkCalendarModel> manualWorkCalendarModelList) {
		// Collects the columns, dates, lines and shift ids that scope the schedule query.
		List<FillDimensionModel> dimensionList = new ArrayList<>(16);
		List<Date> planDateList = new ArrayList<>(16);
		Set<Long> productLineIdList = new HashSet<>(16);
		// In line mode, openNodeId must be a numeric line id. In date mode, it is a date string
		// parsed by ManualScheduleHelper.
		if (StringUtils.equals(paramModel.getOpenType(), "line")) {
			// 维度：生产线
			Long productLineId = Long.parseLong(paramModel.getOpenNodeId());
			// 获取日期列
			dimensionList.addAll(getFillDimensionList(productLineId, paramModel, manualWorkCalendarModelList));
			productLineIdList.add(productLineId);
			// Plan dates are read from display column ids, which are those without an underscore
			// other than plandate. A set removes duplicates, and order does not matter because
			// only the minimum and maximum are used.
			planDateList.addAll(dimensionList.stream()
					.filter(x -> !x.getFormId().contains("_") && !"plandate".equals(x.getFormId())).map(x -> {
						return ManualScheduleHelper.parseDate(x.getFormId());
					}).collect(Collectors.toSet()));
		} else {
			// 维度：日期
			Date scheduleDate = ManualScheduleHelper.parseDate(paramModel.getOpenNodeId());
			// 获取生产线列
			dimensionList.addAll(getFillDimensionListByDate(scheduleDate, paramModel, manualWorkCalendarModelList));
			planDateList.add(scheduleDate);
			// In date mode, each display column id is a line id string, so these ids must parse as
			// longs.
			productLineIdList = dimensionList.stream()
					.filter(x -> !x.getFormId().contains("_") && !"plandate".equals(x.getFormId())).map(x -> {
						return Long.parseLong(x.getFormId());
					}).collect(Collectors.toSet());
		}
		// 获取班次列表
		Set<Long> shiftIdList = getShiftIdList(dimensionList);

		// The date range runs from the earliest to the latest collected date, so planDateList must
		// not be empty.
		QFilter[] manualScheduleFilter = getManualScheduleFilter(planDateList, productLineIdList, shiftIdList,
				paramModel);
		// These aliases are the column names read by initManualWorkCalendarDy and
		// calculateMaxRowCount.
		String selectFields = "entryentity.materiel material,entryentity.materiel.name materielname,entryentity.shitfclass shitfclass,entryentity.scheduledate scheduledate,entryentity.rowstatus rowstatus,entryentity.planid planid,entryentity.scheduleseq scheduleseq,entryentity.scheduleqty scheduleqty,entryentity.unit unit,entryentity.unit.name unitname,entryentity.unit.precisionaccount precisionaccount,entryentity.unit.precision precision,entryentity.biztype biztype,entryentity.mergekey mergekey,entryentity.starttime starttime,entryentity.endtime endtime,entryentity.remark remark,entryentity.customvalue customvalue,entryentity.scheduleline scheduleline";
		// Sorting by scheduleseq sets the order in which the grid rows are filled.
		DataSet dataSet = QueryServiceHelper.queryDataSet("getScheduleplanManualAlgo", "pfcs_scheduleplan_manual", selectFields,
				manualScheduleFilter, "entryentity.scheduleseq");
		// In day mode every entry is reported under shift 0, the merged day shift's id. Without
		// this, cell keys would not match the day calendar's shift column.
		if (paramModel.isDayModel()) {
			// 按天粒度时，班次全部设置为0班次
			return dataSet.updateField("shitfclass", "0L");
		}
		return dataSet;
	}

	
	/**
	 * （维度：生产线）获取生产线对应日历信息列表
	 * <p>
	 * 注意：dayDate作为fillDimension的formId
	 * 
	 * @param productLineId  生产线ID
	 * @param paramId        计算参数ID
	 * @param calendarModels 工作日历模型列表
	 * @return 生产线对应日期信息列表
	 */
	@Deprecated
	public static List<FillDimensionModel> getFillDimensionList(Long productLineId, Long paramId,
			List<ManualWorkCalendarModel> calendarModels) {
		// Deprecated, and always returns null.
		return null;
	}

	/**
	 * （维度：生产线）获取生产线对应日历信息列表
	 * <p>
	 * 注意：dayDate作为fillDimension的formId
	 * 
	 * @param productLineId  生产线ID
	 * @param paramModel     工作台展示参数
	 * @param calendarModels 工作日历模型列表
	 * @return 生产线对应日期信息列表
	 */
	public static List<FillDimensionModel> getFillDimensionList(Long productLineId,
			ManualScheduleShowParamModel paramModel, List<ManualWorkCalendarModel> calendarModels) {
		// 数据行标题的第一列(plandate)
		List<FillDimensionModel> fillDimensionList = new ArrayList<>(16);
		// The first column labels each grid row with its row number.
		FillDimensionModel fillDimensionModel = new FillDimensionModel("plandate", ResManager.loadKDString("排产日期", "SchedulePlanHelper_16", "mmc-pfcs-business"), new TextField());
		fillDimensionModel.setIsWeekColumn(Boolean.FALSE);
		fillDimensionList.add(fillDimensionModel);

		// 排程日期列表
		List<ManualDateModel> dateList = ManualScheduleHelper.getScheduleDateList(paramModel.getParamId(), false);

		// 构建日历映射：key: "yyyy-MM-dd" value: ManualWorkCalendarModel
		Map<String, ManualWorkCalendarModel> calendarMap = new HashMap<>();
		// Only this line's calendar days are indexed, by yyyy-MM-dd. If two models share a date,
		// the later one wins.
		for (ManualWorkCalendarModel model : calendarModels) {
			// 对生产线匹配
			if (model.getProLineId() == productLineId.longValue()) {
				String dateKey = getDateKey(new Date(model.getDate()));
				calendarMap.put(dateKey, model);
			}
		}

		// 数据行标题的其他列(dayDate)
		if (CollectionUtils.isNotEmpty(dateList)) {
			// Each schedule date yields a visible text-area column and a hidden "_store" text
			// column. Both carry the same calendar model. Example: date string D yields columns D
			// and D_store.
			for (ManualDateModel manualDateModel : dateList) {
				Date manualDate = manualDateModel.getDate();
				String weekdayChinese = getWeekdayChinese(manualDate);

				FillDimensionModel fillDimension = new FillDimensionModel(manualDateModel.getDateStr(),
						// 构造：日期+周几
						manualDateModel.getDateStr() + weekdayChinese, new TextAreaField());
				FillDimensionModel storeDimension = new FillDimensionModel(manualDateModel.getDateStr() + STORE_END_FLAG,
						// 构造：日期+周几_store
						manualDateModel.getDateStr() + weekdayChinese + STORE_END_FLAG, new TextField());
				fillDimension.setIsWeekColumn(Boolean.TRUE);
				storeDimension.setIsWeekColumn(Boolean.TRUE);

				// The same getDateKey format is used on both sides, so the lookup succeeds
				// whenever the line has a calendar for that day.
				String currentDateKey = getDateKey(manualDate);
				// 根据日期精准匹配到每天的工作日历
				ManualWorkCalendarModel matched = calendarMap.get(currentDateKey);
				if (matched != null) {
					fillDimension.setManualWorkCalendarModel(matched);
					storeDimension.setManualWorkCalendarModel(matched);
				}

				fillDimensionList.add(fillDimension);
				fillDimensionList.add(storeDimension);
			}
		}
		return fillDimensionList;
	}

	/**
	 * （维度：日期）获取日期对应日历信息列表
	 * <p>
	 * 注意：产线id作为fillDimension的formId
	 * 
	 * @param scheduleDate   排产日期
	 * @param paramModel     工作台展示参数
	 * @param calendarModels 工作日历模型列表
	 * @return 日期对应生产线信息列表
	 */
	public static List<FillDimensionModel> getFillDimensionListByDate(Date scheduleDate,
			ManualScheduleShowParamModel paramModel, List<ManualWorkCalendarModel> calendarModels) {
		// 数据行标题的第一列(plandate)
		List<FillDimensionModel> fillDimensionList = new ArrayList<>(16);
		// In date mode, the first column's header names production lines instead of dates.
		FillDimensionModel fillDimensionModel = new FillDimensionModel("plandate", ResManager.loadKDString("排产产线", "SchedulePlanHelper_24", "mmc-pfcs-business"),
				new TextField());
		fillDimensionModel.setIsWeekColumn(Boolean.FALSE);
		fillDimensionList.add(fillDimensionModel);

		// 获取产线列表
		DynamicObject paramDyn = queryComputeParam(paramModel.getParamId(), "produceorg");
		// The organization is read as a string and parsed, so the parameter record must exist and
		// have an organization.
		String orgId = paramDyn.getString("produceorg");
		List<DynamicObject> workCenterDynList = getAllWorkCenterByOrgId(Long.parseLong(orgId));

		// 直接用生产线id做map
		Map<Long, ManualWorkCalendarModel> calendarMap = new HashMap<>();
		for (ManualWorkCalendarModel model : calendarModels) {
			// 对日期进行匹配
			if (model.getDate() == scheduleDate.getTime()) {
				calendarMap.put(model.getProLineId(), model);
			}
		}

		// 数据行标题的其他列(生产线)
		if (CollectionUtils.isNotEmpty(workCenterDynList)) {
			for (DynamicObject workCenterDyn : workCenterDynList) {
				// The line id string becomes the column id. This is the form later parsed back to
				// a long in getScheduleplanManual.
				FillDimensionModel fillDimension = new FillDimensionModel(workCenterDyn.getString("id"),
						workCenterDyn.getString("name"), new TextAreaField());
				FillDimensionModel storeDimension = new FillDimensionModel(workCenterDyn.getString("id") + STORE_END_FLAG,
						workCenterDyn.getString("name") + STORE_END_FLAG, new TextField());
				fillDimension.setIsWeekColumn(Boolean.TRUE);
				storeDimension.setIsWeekColumn(Boolean.TRUE);

				// 根据产线id精准匹配
				ManualWorkCalendarModel matched = calendarMap.get(workCenterDyn.getLong("id"));
				if (matched != null) {
					fillDimension.setManualWorkCalendarModel(matched);
					storeDimension.setManualWorkCalendarModel(matched);
				}

				fillDimensionList.add(fillDimension);
				fillDimensionList.add(storeDimension);
			}
		}
		return fillDimensionList;
	}

	/**
	 * 获取日期对应中文星期
	 * 
	 * @param date 日期
	 * @return 星期对应值
	 */
	public static String getWeekdayChinese(Date date) {
		// A null date yields null.
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		String monday = ResManager.loadKDString("周一", "SchedulePlanHelper_17", "mmc-pfcs-business");
		String tuesday = ResManager.loadKDString("周二", "SchedulePlanHelper_18", "mmc-pfcs-business");
		String wednesday = ResManager.loadKDString("周三", "SchedulePlanHelper_19", "mmc-pfcs-business");
		String thursday = ResManager.loadKDString("周四", "SchedulePlanHelper_20", "mmc-pfcs-business");
		String friday = ResManager.loadKDString("周五", "SchedulePlanHelper_21", "mmc-pfcs-business");
		String saturday = ResManager.loadKDString("周六", "SchedulePlanHelper_22", "mmc-pfcs-business");
		String sunday = ResManager.loadKDString("周日", "SchedulePlanHelper_23", "mmc-pfcs-business");
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday comes first and the
		// index is dayOfWeek minus 1. Example: Wednesday is 4, which gives index 3.
		String[] weekDays = new String[] { sunday, monday, tuesday, wednesday, thursday, friday, saturday };
		return weekDays[dayOfWeek - 1];
	}

	/**
	 * 计算最大的行数
	 * 
	 * @param dataSet
	 * @param openType（按日期或生产线加班次分组得到行数）
	 * @return
	 */
	private static int calculateMaxRowCount(DataSet dataSet, String openType) {
		// A null data set gives 10 rows. Otherwise the count comes from the data, and the caller
		// raises it to at least 5.
		if (dataSet == null) {
			return 10;
		}

		Map<String, Integer> groupCountMap = new HashMap<>();

		for (Row row : dataSet) {
			Long shitfclass = row.getLong("shitfclass");
			String groupKey = "";
			if (StringUtils.equals("line", openType)) {
				Date scheduledate = row.getDate("scheduledate");
				// A missing schedule date groups under "0".
				groupKey = (scheduledate == null) ? "0" : sdf.get().format(scheduledate);
			} else {
				// In date mode the line id alone is the first key part, matching the line_shift
				// keys built in initManualWorkCalendarDy.
				long scheduleLine = row.getLong("scheduleline");
				groupKey = Long.toString(scheduleLine);
			}

			// A missing shift id becomes the text "null", so such rows form their own group.
			groupKey += "_" + (shitfclass != null ? shitfclass : "null");
			Integer count = groupCountMap.getOrDefault(groupKey, 0);
			groupCountMap.put(groupKey, count + 1);
		}

		// An empty data set gives 0.
		int maxCount = 0;
		for (Integer count : groupCountMap.values()) {
			if (count > maxCount) {
				maxCount = count;
			}
		}

		return maxCount;
	}

	/** 获取单据体行第一列，负荷率和所剩运力的计算结果 */
	@Deprecated
	public static Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRate(Set<Long> productLineIds,
			Set<Long> shiftIds, List<Date> planDateList, Long materialId, Long paramId) {
		// Deprecated, and always returns null.
		return null;
	}

	/**
	 * 获取单据体行第一列，负荷率和所剩运力
	 * 
	 * @param productLineIds
	 * @param shiftIds
	 * @param planDateList
	 * @param materialId
	 * @param paramModel
	 * @param manualWorkCalendarModelList
	 * @return
	 */
	public static Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRate(Set<Long> productLineIds, Set<Long> shiftIds, List<Date> planDateList,
			Long materialId, ManualScheduleShowParamModel paramModel, List<ManualWorkCalendarModel> manualWorkCalendarModelList) {
		// 负荷率最终结果，key：生产线id_排产日期_班次id
		Map<String, ManualSchedulPlanCalResultModel> result = new HashMap<>(16);
		// Uses the same filter as the grid query, so load figures cover exactly the entries the
		// grid shows.
		QFilter[] manualScheduleFilter = getManualScheduleFilter(planDateList, productLineIds, shiftIds, paramModel);
		// 查询产线排产单的排产物料、排产数量、开始时间、结束时间、班次、排产生产线、排产日期
		DataSet schedulplanDs = QueryServiceHelper.queryDataSet("schedulplanAlgo", "pfcs_scheduleplan_manual",
				"id,entryentity.shitfclass shiftclass,entryentity.starttime starttime,entryentity.endtime endtime,entryentity.materiel materiel,entryentity.scheduleqty scheduleqty,entryentity.scheduleline scheduleline,entryentity.scheduledate scheduledate",
				manualScheduleFilter, null);
		// Day mode moves every entry to shift 0 so that its key meets the merged day shift's
		// hours.
		if (paramModel.isDayModel()) {
			// 按天粒度时，班次全部设置为0班次
			schedulplanDs = schedulplanDs.updateField("shiftclass", "0L");
		}
		// 产品id
		Set<Long> materialSet = new HashSet<>(16);
		// 收集排产物料
		for (Row row : schedulplanDs.copy()) {
			// Every scheduled material is collected so that the rule query returns rules for all
			// of them.
			Long materiel = row.getLong("materiel");
			materialSet.add(materiel);
		}
		// 如果没有排产数据，materialSet为空集合，直接使用materialId
		if (null != materialId) {
			// The extra material is added so that its rule is found even when no schedule rows
			// exist yet.
			materialSet.add(materialId);
		}
		// 查询生产线规则定义中的产线和排产物料（产品规则开始与结束日期有效）
		// 根据生产线+物料+日期匹配对应的生产线规则
		// 换产规则 节拍时间 节拍 时间单位 准备时间 准备时间单位 日产出 体现在对应生产线规则

		// 生产线
		QFilter qProductLineRule = new QFilter("prolinenum", "in", productLineIds);
		// 物料
		QFilter qMaterial = new QFilter("m_entryentity.pronum", "in", materialSet);
		// 审核状态
		QFilter qStatus = new QFilter("status", "=", "C");
		// 启用状态
		QFilter qEnable = new QFilter("enable", "=", "1");

		// Returns one row per material entry of each matching rule. A material can therefore
		// appear in several rows with different effective periods.
		DataSet scheduleRuleDs = QueryServiceHelper.queryDataSet("prolineruledefAlgo", "pfcs_prolineruledef",
				"id prolineruledefId," + "prochangerules," + "prolinenum," +

						// 生产线规则明细数据
						"m_entryentity.pronum pronum," + "mutexrules," + "m_entryentity.beat beat,"
						+ "m_entryentity.beattime beattime," + "m_entryentity.timeunit timeunit," + "capacitytype,"
						+ "m_entryentity.propreparhours propreparhours," + "m_entryentity.workhourunit workhourunit,"
						+ "m_entryentity.dayoutput dayoutput," +
						// 生效开始时间、生效结束时间字段
						"m_entryentity.effectperiod_startdate effectperiod_startdate,"
						+ "m_entryentity.effectperiod_enddate effectperiod_enddate",

				new QFilter[] { qProductLineRule, qMaterial, qStatus, qEnable }, null);

		// 换产规则ID
		Set<Long> changeRuleList = new HashSet<>(16);

		// 生产线规则 key为物料_生产线
		Map<String, List<Row>> ruleLookupMap = new HashMap<>();

		for (Row row : scheduleRuleDs.copy()) {

			// 换产规则id
			Long changeRuleId = row.getLong("prochangerules");
			// Change rule ids from every candidate row are gathered so that a single exchange-rule
			// query can serve all groups.
			changeRuleList.add(changeRuleId);

			// 构建规则查找映射：key为物料Id_产线Id
			String ruleKey = row.getLong("pronum") + "_" + row.getLong("prolinenum");
			// Candidate rows are grouped under the key materialId_lineId. The choice among them is
			// made per schedule row by its date.
			ruleLookupMap.computeIfAbsent(ruleKey, k -> new ArrayList<>()).add(row);

		}
		scheduleRuleDs.close();

		// 预先构造分组容器
		Map<String, List<ManualSchedulPlanModel>> groupMap = new HashMap<>(16);

		// 每天每产线的总可用工时
		Map<String, BigDecimal> dailyCapacityMap = new HashMap<>();

		// 保存每天每产线的日产出
		Map<String, BigDecimal> dayOutputMap = new HashMap<>();

		// Every line, shift and date combination is pre-seeded with an empty group, so empty slots
		// still report their remaining hours. Example: 2 lines, 3 shifts and 4 dates give 24
		// groups.
		productLineIds.stream().forEach(lineId -> {
			shiftIds.stream().forEach(shiftId -> {
				planDateList.forEach(planDate -> {
					String groupKey = lineId + "_" + sdf.get().format(planDate) + "_" + shiftId;
					groupMap.put(groupKey, new ArrayList<>());
				});
			});
		});

		// 逐行遍历，封装各项基础数据
		for (Row planRow : schedulplanDs) {

			// 排产物料Id
			Long materiel = planRow.getLong("materiel");

			// 排产生产线id
			Long scheduleline = planRow.getLong("scheduleline");

			// 排产日期
			Date scheduleDate = planRow.getDate("scheduledate");

			// 根据（物料_产线）查找候选生产线规则
			String ruleKey = materiel + "_" + scheduleline;
			// An absent key means no rule covers this material on this line.
			List<Row> candidateRuleRows = ruleLookupMap.get(ruleKey);

			// 根据排产日期所在的生效区间确定使用哪一条生产线规则
			Row bestRuleRow = findBestRuleRowByEffectivePeriod(candidateRuleRows, scheduleDate);

			Long productLineId = scheduleline;
			Long shiftClass = planRow.getLong("shiftclass");

			// The group key is line id, then yy/M/d date, then shift id. The daily key drops the
			// shift so that all shifts of a day can be summed.
			String key = productLineId + "_" + sdf.get().format(scheduleDate) + "_" + shiftClass;
			String dailyKey = productLineId + "_" + sdf.get().format(scheduleDate);

			// 封装基础计算数据
			ManualSchedulPlanModel manualSchedulPlanModel = new ManualSchedulPlanModel();
			manualSchedulPlanModel.setId(planRow.getLong("id"));
			// 产品id
			manualSchedulPlanModel.setMaterialId(materiel);
			// 排产数量
			manualSchedulPlanModel.setScheduleQty(planRow.getBigDecimal("scheduleqty"));
			// 计划开始时间
			manualSchedulPlanModel.setStartTime(planRow.getDate("starttime"));
			// 计划结束时间
			manualSchedulPlanModel.setEndTime(planRow.getDate("endtime"));
			// 班次
			manualSchedulPlanModel.setShiftClassId(shiftClass);
			// 生产线id
			manualSchedulPlanModel.setScheduleLineId(scheduleline);
			// 排产日期
			manualSchedulPlanModel.setScheduleDate(scheduleDate);

			// Without a matching rule the model keeps a null capacity type, null beat time and
			// null prepare hours. Such a plan then adds no processing or preparation time.
			if (bestRuleRow != null) {
				// 匹配到生产线规则
				manualSchedulPlanModel.setProChangeRule(bestRuleRow.getLong("prochangerules"));
				String capacitytype = bestRuleRow.getString("capacitytype");
				manualSchedulPlanModel.setCapacitytype(capacitytype);

				// 能力类型为 C 时，读取日产出
				if ("C".equals(capacitytype)) {
					// Day output is stored per line and day. If several plans on that day match
					// rules of type C, the last one read wins.
					BigDecimal dayOutput = bestRuleRow.getBigDecimal("dayoutput");
					// 日产出直接存入dayOutputMap
					dayOutputMap.put(dailyKey, dayOutput);
				}

				// 转换为小时
				BigDecimal beatTime = bestRuleRow.getBigDecimal("beattime");
				if (beatTime != null) {
					String timeUnit = bestRuleRow.getString("timeunit");
					// Beat time and prepare hours are normalized to hours, so every term in the
					// total is in hours.
					manualSchedulPlanModel.setBeatTime(convertToHours(beatTime, timeUnit));
				}
				manualSchedulPlanModel.setBeat(bestRuleRow.getBigDecimal("beat"));
				// 转换为小时
				BigDecimal prepareHours = bestRuleRow.getBigDecimal("propreparhours");
				if (prepareHours != null) {
					String workHourUnit = bestRuleRow.getString("workhourunit");
					manualSchedulPlanModel.setPrepareHours(convertToHours(prepareHours, workHourUnit));
				}
			}

			// 加入分组
			if (!groupMap.containsKey(key)) {
				// Schedule rows whose key was not pre-seeded still get a group. An example is a
				// shift id missing from shiftIds in day mode.
				groupMap.put(key, new ArrayList<>());
			}
			groupMap.get(key).add(manualSchedulPlanModel);
		}

		// 按日期、产线分组合计每天的可用工作时间
		for (Map.Entry<String, List<ManualSchedulPlanModel>> entry : groupMap.entrySet()) {
			String groupKey = entry.getKey();
			List<ManualSchedulPlanModel> modelList = entry.getValue();

			// The date part uses "/" separators, so a well-formed key splits into exactly three
			// parts.
			String[] keyParts = groupKey.split("_");
			if (keyParts.length >= 3) {
				String productLineId = keyParts[0];
				String scheduleDate = keyParts[1];
				String shiftClassId = keyParts[2];

				// 构建每天的key
				String dailyKey = productLineId + "_" + scheduleDate;

				if (modelList != null && !modelList.isEmpty()) {
					ManualSchedulPlanModel firstModel = modelList.get(0);

					// 能力类型为 C 时累计日可用工时
					if ("C".equals(firstModel.getCapacitytype())) {
						// 获取班次对应的运力
						Long shiftId = Long.parseLong(shiftClassId);
						long lineId = Long.parseLong(productLineId);
						Date date = ManualScheduleHelper.parseDate(scheduleDate);
						BigDecimal shiftWorkTime = getTotalWorkTime(manualWorkCalendarModelList, lineId, date, shiftId);
						// 类似sumIf的运算，累计每天各班次的工作时间
						dailyCapacityMap.merge(dailyKey, shiftWorkTime, BigDecimal::add);
					}
				}
			}
		}

		// 查询换产损失的基础数据
		QFilter qChangeRuleId = new QFilter("id", "in", changeRuleList);
		// Loads the changeover loss for every product pair defined under the collected change
		// rules.
		DataSet changeRuleDs = QueryServiceHelper.queryDataSet("changeRuleAlgo", "pfcs_exchangerule",
				"id,entryentity.prepronum prepronum,entryentity.afterpronum afterpronum,entryentity.changeloss changeloss,entryentity.timeunit timeunit",
				new QFilter[] { qChangeRuleId }, null);

		// key：规则id + "_" + 前序产品id + "_" + 后序产品id value：换产损失时间(小时)
		Map<String, BigDecimal> changeLossMap = new HashMap<>();
		for (Row row : changeRuleDs) {
			Long id = row.getLong("id");
			Long prepronum = row.getLong("prepronum");
			Long afterpronum = row.getLong("afterpronum");
			BigDecimal changeloss = row.getBigDecimal("changeloss");
			String timeunit = row.getString("timeunit");

			// 将换产损失时间转换为小时
			BigDecimal changeLossInHours = convertToHours(changeloss, timeunit);

			// The key is rule id, previous product id and next product id, separated by
			// underscores. It matches the key built while totalling a group.
			String key = id + "_" + prepronum + "_" + afterpronum;
			changeLossMap.put(key, changeLossInHours);
		}

		// 计算负荷率
		for (Map.Entry<String, List<ManualSchedulPlanModel>> entry : groupMap.entrySet()) {
			String groupKey = entry.getKey();

			String[] groupKeyArray = groupKey.split("_");

			String productLineId = groupKeyArray[0];
			String scheduleDate = groupKeyArray[1];
			String shiftClassId = groupKeyArray[2];
			// 获取班次对应的运力
			Long shiftId = Long.parseLong(shiftClassId);
			long lineId = Long.parseLong(productLineId);
			Date date = ManualScheduleHelper.parseDate(scheduleDate);
			List<ManualSchedulPlanModel> modelList = entry.getValue();

			if (modelList != null && !modelList.isEmpty()) {

				BigDecimal totalTime = BigDecimal.ZERO;

				// 按排产时间重排
				modelList.sort(Comparator.comparing(ManualSchedulPlanModel::getStartTime));

				Long lastMaterialId = null;

				// 依次计算每条排产记录耗时
				for (ManualSchedulPlanModel model : modelList) {
					Long currentMaterialId = model.getMaterialId();
					Long proChangeRule = model.getProChangeRule();

					// 检查是否需要换产损失（产品ID不同）
					BigDecimal changeLoss = BigDecimal.ZERO;
					// Loss applies only between consecutive plans with different materials, looked
					// up under the current plan's change rule. The first plan in a group never
					// incurs loss.
					if (lastMaterialId != null && !lastMaterialId.equals(currentMaterialId)) {
						String changeLossKey = proChangeRule + "_" + lastMaterialId + "_" + currentMaterialId;
						if (changeLossMap.containsKey(changeLossKey)) {
							changeLoss = changeLossMap.get(changeLossKey);
						}
					}
					lastMaterialId = currentMaterialId;

					BigDecimal prepareHour = model.getPrepareHours();
					if (prepareHour == null) {
						prepareHour = BigDecimal.ZERO;
					}

					// 计算加工时间
					BigDecimal scheduleQty = model.getScheduleQty();
					if (scheduleQty == null) {
						scheduleQty = BigDecimal.ZERO;
					}
					BigDecimal produceTime = BigDecimal.ZERO;

					String capacityType = model.getCapacitytype();

					if ("C".equals(capacityType)) {
						// 按日产出计算 - 使用日均工时模式
						String dailyKey = productLineId + "_" + scheduleDate;

						BigDecimal dayOutput = dayOutputMap.get(dailyKey);
						BigDecimal totalDailyWorkHours = dailyCapacityMap.get(dailyKey);

						if (dayOutput != null && dayOutput.compareTo(BigDecimal.ZERO) > 0
								&& totalDailyWorkHours != null
								&& totalDailyWorkHours.compareTo(BigDecimal.ZERO) > 0) {

							// 单件工时 = 当日总工时 / 日产出
							BigDecimal unitWorkHour = totalDailyWorkHours.divide(dayOutput, 6, RoundingMode.HALF_UP);

							// 加工时间 = 排产数量 * 单件工时
							produceTime = unitWorkHour.multiply(scheduleQty);
						}
					} else {
						// 节拍模式
						BigDecimal beatTime = model.getBeatTime();
						if (beatTime == null) {
							beatTime = BigDecimal.ZERO;
						}
						BigDecimal beat = model.getBeat();
						if (beat == null) {
							beat = BigDecimal.ONE;
						}
						// Quantity is rounded up to whole beats. Example: 25 units at 10 per beat
						// make 3 beats, and at 0.5 hours each that is 1.5 hours.
						produceTime = scheduleQty.divide(beat, 0, RoundingMode.UP).multiply(beatTime);
					}

					// The group total adds changeover loss, preparation time and processing time
					// for every plan.
					totalTime = totalTime.add(changeLoss).add(prepareHour).add(produceTime);
				}

				// Available hours are those of the group's shift on that line and day. The total
				// is a zero BigDecimal when the calendar has no match.
				BigDecimal totalWorkHour = getTotalWorkTime(manualWorkCalendarModelList, lineId, date, shiftId);

				// 计算负荷率: totalTime / totalWorkHour * 100%
				BigDecimal loadRate = BigDecimal.ZERO;
				if (totalWorkHour.compareTo(BigDecimal.ZERO) > 0) {
					// Example: 6 hours used of 8 available gives 0.7500, then 75.00 percent. With
					// zero available hours the rate stays 0.
					loadRate = totalTime.divide(totalWorkHour, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"));
					loadRate = loadRate.setScale(2, RoundingMode.HALF_UP);
				}

				// remainingCapacity: totalWorkHour - totalTime
				BigDecimal remainCapacity = totalWorkHour.subtract(totalTime).setScale(2, RoundingMode.HALF_UP);
				if (remainCapacity.compareTo(BigDecimal.ZERO) < 0) {
					remainCapacity = BigDecimal.ZERO;
				}

				ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = new ManualSchedulPlanCalResultModel();
				manualSchedulPlanCalResultModel.setLoadRate(loadRate);// 负荷率
				manualSchedulPlanCalResultModel.setRemainCapacity(remainCapacity);// 所剩运力
				result.put(groupKey, manualSchedulPlanCalResultModel);
			} else {
				// 无排产记录时，所剩运力为班次工时
				BigDecimal totalWorkHour = getTotalWorkTime(manualWorkCalendarModelList, lineId, date, shiftId);

				ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = new ManualSchedulPlanCalResultModel();
				// An empty slot has no load rate set, and its remaining capacity is the full shift
				// time.
				manualSchedulPlanCalResultModel.setRemainCapacity(totalWorkHour);
				result.put(groupKey, manualSchedulPlanCalResultModel);
			}
		}
		return result;
	}

	/**
	 * 根据日期、生产线和班次取出对应工时
	 * 
	 * @param manualWorkCalendarModelList
	 * @param lineId
	 * @param date
	 * @param shiftId
	 * @return
	 */
	private static BigDecimal getTotalWorkTime(List<ManualWorkCalendarModel> manualWorkCalendarModelList, Long lineId,
			Date date, Long shiftId) {

		// The first calendar day whose line and midnight epoch value both match is used. The date
		// must be truncated in the same way.
		ManualWorkCalendarModel manualWorkCalendarModel = manualWorkCalendarModelList.stream().filter(x -> {
			return x.getProLineId() == lineId.longValue() && x.getDate() == date.getTime();
		}).findFirst().orElse(null);

		if (manualWorkCalendarModel == null)
			return BigDecimal.ZERO;

		// The shift is matched by id, which is 0 for merged day-model shifts.
		ManualShiftModel manualShiftModel = manualWorkCalendarModel.getShiftModels().stream().filter(x -> {
			return x.getShiftId() == shiftId.longValue();
		}).findFirst().orElse(null);
		if (manualShiftModel == null)
			return BigDecimal.ZERO;

		return manualShiftModel.getWorkTime();
	}

	/**
	 * 将时间值根据时间单位转换为小时
	 * 
	 * @param value    时间值
	 * @param timeUnit 时间单位 (A:小时, B:分钟, C:秒)
	 * @return 转换后的小时值
	 */
	private static BigDecimal convertToHours(BigDecimal value, String timeUnit) {
		if (value == null)
			return BigDecimal.ZERO;

		// A null unit counts as hours. Example: 90 in unit B is 90 / 60, giving 1.5 hours.
		if (timeUnit == null || "A".equals(timeUnit)) {
			// 小时
			return value;
		} else if ("B".equals(timeUnit)) {
			// 分钟
			return value.divide(WorkHourUnitEnum.MINUTE.getTime(), 10, RoundingMode.HALF_UP);
		} else if ("C".equals(timeUnit)) {
			// 秒
			return value.divide(WorkHourUnitEnum.HOUR.getTime(), 10, RoundingMode.HALF_UP);
		}
		// 默认按小时处理
		return value;
	}

	/**
	 * 获取班次id列表
	 * 
	 * @param fillDimensionList
	 * @return
	 */
	public static Set<Long> getShiftIdList(List<FillDimensionModel> fillDimensionList) {

		// Display and store columns share calendar models, and a set removes the resulting
		// duplicate shift ids.
		Set<Long> shiftIdList = new HashSet<>(16);
		// 根据维度获取班次信息
		for (FillDimensionModel fillDimension : fillDimensionList) {
			ManualWorkCalendarModel manualWorkCalendarModel = fillDimension.getManualWorkCalendarModel();
			if (null != manualWorkCalendarModel) {
				List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
				if (shiftModels.size() > 0) {
					for (ManualShiftModel shiftModel : shiftModels) {
						long shiftId = shiftModel.getShiftId();
						shiftIdList.add(shiftId);
					}
				}
			}
		}
		return shiftIdList;
	}

	/**
	 * 生成产线排产单Qfilter
	 * 
	 * @param planDateList   排产日期列表
	 * @param productLineIds 生产线列表
	 * @param shiftIds       班次列表
	 * @param paramModel     工作台展示参数
	 * @return QFilter数组
	 */
	private static QFilter[] getManualScheduleFilter(List<Date> planDateList, Set<Long> productLineIds,
			Set<Long> shiftIds, ManualScheduleShowParamModel paramModel) {
		// Collections.max and min throw NoSuchElementException on an empty list, so at least one
		// date is required.
		Date maxScheduleDate = Collections.max(planDateList);
		Date minScheduleDate = Collections.min(planDateList);
		// 生产线过滤
		QFilter qProduct = new QFilter("entryentity.scheduleline", "in", productLineIds);
		// 班次
		QFilter qShiftClass = new QFilter("entryentity.shitfclass", "in", shiftIds);
		// 状态！＝已删除
		QFilter qRowStatus = new QFilter("entryentity.rowstatus", "!=",
				ManualDetailStatusEnum.DELETE.getValue());

		// 计算参数
		QFilter qParamid = new QFilter("paramid", "=", paramModel.getParamId());
		// 排产数量大于0
		QFilter qScheduleqty = new QFilter("entryentity.scheduleqty", ">", 0);
		// 日期过滤
		QFilter qDate = new QFilter("entryentity.scheduledate", ">=", minScheduleDate)
				.and(new QFilter("entryentity.scheduledate", "<=", maxScheduleDate));

		// Day-model schedules are not filtered by shift, because all shifts are merged into one.
		if (paramModel.isDayModel()) {
			return new QFilter[] { qProduct, qRowStatus, qParamid, qDate, qScheduleqty };

		}
		return new QFilter[] { qProduct, qShiftClass, qRowStatus, qParamid, qDate, qScheduleqty };

	}

	/**
	 * 服务操作option需要放入的参数
	 * 
	 * @param fromWorkBench 是否从排程工作台里面进入
	 * @param paramId
	 * @param ctxId
	 * @param ishasright
	 * @return
	 */
	public static OperateOption getScheduleOp(String fromWorkBench, String paramId, String ctxId, String ishasright) {
		// These variables ride along with the operation so that its plugins can read the workbench
		// context.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("fromWorkBench", fromWorkBench);
		operateOption.setVariableValue("paramId", paramId);
		operateOption.setVariableValue("ctxId", ctxId);
		operateOption.setVariableValue("ishasright", ishasright);
		return operateOption;
	}

	/**
	 * 通过 operationResult对象封装错误详细信息
	 * 
	 * @param optResult
	 * @return
	 */
	public static String getErrDetail(OperationResult optResult) {
		// The main message and every error or validation message are concatenated without
		// separators.
		StringBuilder errDetail = new StringBuilder();
		if (optResult.getMessage() != null) {
			errDetail.append(optResult.getMessage());
		}
		List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
		for (IOperateInfo info : allErrorOrValidateInfo) {
			errDetail.append(info.getMessage());
		}
		return errDetail.toString();
	}

	/**
	 * 获取排程界面的扩展字段
	 * 
	 * @return
	 */
	public static Map<String, String> getExtFieldsForSchedulePlan() {

		// The proxy returns one result per participating service, and all of them are merged
		// below.
		PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
				ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT);

		// A null service contributes an empty map instead of failing.
		List<Map<String, String>> maps = pluginProxy.callReplaceIfPresent(service -> {
			if (null != service) {
				return service.putFields();
			} else {
				return new HashMap<>(2);
			}
		});

		Map<String, String> extFields = new HashMap<>(8);
		if (null != maps && maps.size() > 0) {
			// When services return the same key, the map merged later overwrites the earlier
			// value.
			for (Map<String, String> map : maps) {
				extFields.putAll(map);
			}
		}

		return extFields;
	}

	/** 加载排产日期校验方式 */
	public static String getScheduleDateValidateType() {
		// The bill parameter of pfcs_schedulplan_s is read. When it is unset, the FORCE validation
		// type is used.
		Object scheduleDateValidateType = SystemParamServiceHelper.getBillParameter("pfcs_schedulplan_s",
				"scheduledatevalidatetype");
		if (scheduleDateValidateType == null) {
			return ScheduleDateValidateTypeEnum.FORCE.getValue();
		}
		return scheduleDateValidateType.toString();
	}

	/** 加载是否展示无源头单参数 */
	public static boolean getShowNoSourceOrder() {

		Object showNoSourceOrder = SystemParamServiceHelper.getBillParameter("pfcs_schedulplan_s", "shownosourceorder");

		if (showNoSourceOrder == null) {
			return false;
		}
		// The stored value must be a Boolean for this cast to succeed.
		return (boolean) showNoSourceOrder;
	}

	/** 是否允许排产数量累计后超过订单数 */
	public static boolean getAllowScheduleQtyOverLimit() {
		// The organization comes from the current request context.
		long orgId = RequestContext.get().getOrgId();
		return getAllowScheduleQtyOverLimit(orgId);
	}

	/** 是否允许排产数量累计后超过订单数 */
	public static boolean getAllowScheduleQtyOverLimit(long orgId) {
		// The organization-level application parameters are read from cache. A missing flag means
		// over-limit scheduling is not allowed, and the text "true" is compared
		// case-insensitively.
		AppParam appParam = new AppParam("5/L44M=B4Z61", orgId);
		Map<String, Object> pfcsParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		if (pfcsParam.get("allowscheduleqtyoverlimit") != null) {
			return "true".equalsIgnoreCase(pfcsParam.get("allowscheduleqtyoverlimit").toString());
		}
		return false;
	}

	/**
	 * 查询投放配置
	 * 
	 * @return
	 */
	public static String getDropEntity(Long orgId) {
		// pom_mftorder is the target entity whenever the organization has no drop setting.
		String entity = "pom_mftorder";
		// 判断是否有投放配置
		DynamicObject dropSet = BusinessDataServiceHelper.loadSingleFromCache("pfcs_dropsetting", "targetentity",
				new QFilter[] { new QFilter("org", "=", orgId) });
		if (dropSet != null) {
			entity = dropSet.getString("targetentity.id");
		}
		return entity;
	}

	/**
	 * 根据排产日期查找生效的规则行
	 * 
	 * @param candidateRuleRows 候选规则行列表
	 * @param scheduleDate      排产日期
	 * @return 匹配的规则行，如果没有找到则返回null
	 */
	private static Row findBestRuleRowByEffectivePeriod(List<Row> candidateRuleRows, Date scheduleDate) {
		// No candidates means no rule applies.
		if (candidateRuleRows == null || candidateRuleRows.isEmpty()) {
			return null;
		}

		// 优先查找日期在生效区间内的规则
		Row fallbackRow = null;

		// The first candidate whose period contains the date wins immediately. Rows with no dates
		// at all are kept as a fallback, and the last such row seen is used.
		for (Row ruleRow : candidateRuleRows) {
			Date startDate = ruleRow.getDate("effectperiod_startdate");
			Date endDate = ruleRow.getDate("effectperiod_enddate");

			// 如果没有设置日期区间，标记为备用规则
			if (startDate == null && endDate == null) {
				fallbackRow = ruleRow;
				continue;
			}

			// 检查排产日期是否在生效区间内
			if (isDateInPeriod(scheduleDate, startDate, endDate)) {
				return ruleRow; // 找到匹配的规则，立即返回
			}
		}

		// 如果没有找到精确匹配的规则，使用备用规则
		return fallbackRow;
	}

	/**
	 * 检查日期是否在指定的时间区间内
	 * 
	 * @param date      要检查的日期
	 * @param startDate 开始日期
	 * @param endDate   结束日期
	 * @return 是否在区间内
	 */
	private static boolean isDateInPeriod(Date date, Date startDate, Date endDate) {
		// A null date matches no period, so it can only receive a fallback rule.
		if (date == null) {
			return false;
		}

		// 如果开始和结束日期都为空，视为全时段有效
		if (startDate == null && endDate == null) {
			return true;
		}

		// 如果只有开始日期，检查是否在开始日期之后
		if (startDate != null && endDate == null) {
			// Both bounds are inclusive and compared including any time component stored on the
			// dates.
			return !date.before(startDate);
		}

		// 如果只有结束日期，检查是否在结束日期之前
		if (startDate == null && endDate != null) {
			return !date.after(endDate);
		}

		// 如果两个日期都有，检查是否在区间内
		return !date.before(startDate) && !date.after(endDate);
	}

}
