/*
 * Manages a per-user, per-org, per-page mutex for the schedule bench. Locks are held in the
 * platform data-lock store under entity pfcs_schedulebench_main and operation "modify". The object
 * id is "userId&orgId&pageId", cut to 100 characters. judgeIsLock scans those lock records and
 * releases any whose page no longer exists in the current session.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class ScheduleBenchLockUtils {

	private static final Log LOG = LogFactory.getLog(ScheduleBenchLockUtils.class);
	private static final String ENTITY = "pfcs_schedulebench_main";
	private static final String OPERATION_KEY = "modify";

	/**
	 * 加锁
	 * @param view 要加锁的视图
	 * @return true加锁成功 false 加锁失败
	 */
	public static boolean lock(IFormView view, long userId, long orgId) {
		// The same id layout is built in unLock and used as a prefix pattern in judgeIsLock, so
		// all three must stay in step.
		String lockedObjectId = String.valueOf(userId).concat("&")
			.concat(String.valueOf(orgId)).concat("&").concat(view.getPageId());
		lockedObjectId = lockedObjectId.length() > 100 ? lockedObjectId.substring(0, 100) : lockedObjectId;
		// The mutex is created per call and closed in finally. A failure to close is only logged
		// and does not change the returned result.
		MutexLockInfo mutexLockInfo = new MutexLockInfo(lockedObjectId, null, "schedulebench_lock", ENTITY, OPERATION_KEY, true, "default");
		DataMutex dataMutex = MutexFactory.createDataMutex();
		try {
			return dataMutex.require(mutexLockInfo);
		} finally {
			try {
				dataMutex.close();
			} catch (IOException e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * 释放锁
	 * @param pageId 页面id
	 * @return 是否释放成功，true
	 */
	public static boolean unLock(String pageId, long userId, long orgId) {
		String lockedObjectId = String.valueOf(userId).concat("&")
			.concat(String.valueOf(orgId)).concat("&").concat(pageId);
		lockedObjectId = lockedObjectId.length() > 100 ? lockedObjectId.substring(0, 100) : lockedObjectId;
		DataMutex dataMutex = MutexFactory.createDataMutex();
		try {
			// Release needs the exact same truncated object id, entity and operation key that were
			// used to lock.
			return dataMutex.release(lockedObjectId, ENTITY, OPERATION_KEY);
		} finally {
			try {
				dataMutex.close();
			} catch (IOException e) {
				LOG.error(e);
			}
		}
	}

	public static boolean judgeIsLock(long userId, long orgId) {
		// The trailing "%" makes this a LIKE prefix, matching every page locked by this user and
		// org.
		String lockObjectId = String.valueOf(userId).concat("&")
			.concat(String.valueOf(orgId)).concat("&").concat("%");
		QFilter qFilter = new QFilter("objectid", "like", lockObjectId);
		qFilter.and(new QFilter("entitykey", "=", ENTITY));
		qFilter.and(new QFilter("operationkey", "=", OPERATION_KEY));
		DynamicObjectCollection query = QueryServiceHelper.query("bos_datalock", "objectid", new QFilter[] { qFilter });
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				// 判断加锁的页面是否存在
				String objectId = dynamicObject.getString("objectid");
				// The prefix minus the "%" is the length to skip. For example, prefix "7&3&%" has
				// length 5, so objectid "7&3&abc" yields "abc".
				String pageId = objectId.substring(lockObjectId.length() - 1);
				// 获取加锁页面
				SessionManager sessionManager = SessionManager.getCurrent();
				IFormView lockedView = sessionManager.getViewNoPlugin(pageId);
				// The first lock whose page is still open ends the search with true. Stale locks
				// found before it are released along the way.
				if (lockedView != null) {
					// 加锁页面存在
					return true;
				} else {
					// 页面不存在,直接释放锁
					ScheduleBenchLockUtils.unLock(pageId, userId, orgId);
				}
			}
		}
		// Reached when there are no matching locks, or when every one belonged to a closed page
		// and has just been released.
		return false;
	}
}
