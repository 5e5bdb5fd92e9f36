/*
 * Stand-in for the host platform's DispatchServiceHelper (not the real one), written from this project's callers.
 * Dispatches to the one business service the code calls: the calendar service over stored mpdm_calendar days.
 */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String cloud, String service, String method, Object... args) {
        if ("ICalendarService".equals(service) && "getCalendarData".equals(method)) {
            return getCalendarData((Long) args[0], (Date) args[4], (Date) args[5]);
        }
        throw new KDBizException("no such service");
    }

    /**
     * The day types of the line's stored calendar days from start's day to end:
     * {"issuccessful": true, "data": [{"workdateentry": {"yyyy-MM-dd": daytype}}]},
     * or {"issuccessful": false, "msg": ...} when the line has no calendar days there.
     */
    private static JSONObject getCalendarData(Long lineId, Date start, Date end) {
        QFilter filter = new QFilter("productline", "=", lineId);
        if (start != null) {
            filter.and(new QFilter("date", ">=", startOfDay(start)));
        }
        if (end != null) {
            filter.and(new QFilter("date", "<=", end));
        }
        DynamicObjectCollection days = QueryServiceHelper.query("mpdm_calendar", "date,daytype", new QFilter[] { filter });
        JSONObject result = new JSONObject();
        if (days.isEmpty()) {
            result.put("issuccessful", false);
            result.put("msg", "no calendar for production line " + lineId);
            return result;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject workDates = new JSONObject();
        for (DynamicObject day : days) {
            workDates.put(format.format(day.getDate("date")), day.getString("daytype"));
        }
        JSONObject data = new JSONObject();
        data.put("workdateentry", workDates);
        JSONArray dataArr = new JSONArray();
        dataArr.add(data);
        result.put("issuccessful", true);
        result.put("data", dataArr);
        return result;
    }

    private static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
