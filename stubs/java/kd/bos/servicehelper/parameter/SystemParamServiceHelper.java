/*
 * Stand-in for the host platform's SystemParamServiceHelper (not the real one), written from this project's callers.
 * Bill and app parameters: shipped defaults (class path "param-defaults.json") overridden by stored bos_sysparam records.
 */
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    private static final String DEFAULTS = "param-defaults.json";
    private static final JSONObject DEFAULT_VALUES = readDefaults();

    /** The bill parameter key of the entity: stored value, else shipped default, else null. */
    public static Object getBillParameter(String entity, String key) {
        QFilter filter = new QFilter("paramtype", "=", "bill");
        filter.and(new QFilter("formid", "=", entity));
        filter.and(new QFilter("paramkey", "=", key));
        DynamicObject stored = QueryServiceHelper.queryOne("bos_sysparam", "paramvalue", new QFilter[] { filter });
        if (stored != null) {
            return toValue(stored.getString("paramvalue"));
        }
        JSONObject bills = DEFAULT_VALUES.getJSONObject("bill");
        JSONObject bill = bills == null ? null : bills.getJSONObject(entity);
        return bill == null ? null : bill.get(key);
    }

    /** All app parameters of the app and org: shipped defaults, overridden by the stored values. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        JSONObject app = DEFAULT_VALUES.getJSONObject("app");
        if (app != null) {
            params.putAll(app);
        }
        QFilter filter = new QFilter("paramtype", "=", "app");
        filter.and(new QFilter("formid", "=", appParam.getAppId()));
        filter.and(new QFilter("org", "=", appParam.getOrgId()));
        for (DynamicObject stored : QueryServiceHelper.query("bos_sysparam", "paramkey,paramvalue", new QFilter[] { filter })) {
            params.put(stored.getString("paramkey"), toValue(stored.getString("paramvalue")));
        }
        return params;
    }

    private static Object toValue(String text) {
        if ("true".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equals(text)) {
            return Boolean.FALSE;
        }
        return text;
    }

    private static JSONObject readDefaults() {
        try (InputStream in = SystemParamServiceHelper.class.getClassLoader().getResourceAsStream(DEFAULTS)) {
            JSONObject json = in == null ? null : JSON.parseObject(in, JSONObject.class);
            return json == null ? new JSONObject() : json;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DEFAULTS, e);
        }
    }
}
