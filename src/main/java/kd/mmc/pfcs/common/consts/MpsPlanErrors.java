package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Localized error messages of production-line planning.
 */
public class MpsPlanErrors {

	/** The computation parameter record (plan scheme) was not found. */
	public static String noPlanScheme() {
		return ResManager.loadKDString("未找到排程计算参数。", "MpsPlanErrors_0", "mmc-pfcs-common");
	}
}
