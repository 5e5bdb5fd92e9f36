/*
 * Stand-in for the host platform's CodeRuleServiceHelper (not the real one), written from this project's callers.
 * Bill numbers "<entity>-<org>-<6-digit counter>", one counter per entity and org (kept in memory).
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return getBatchNumber(entity, obj, orgId, 1)[0];
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String key = entity + "-" + orgId;
        int last = COUNTERS.getOrDefault(key, 0);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            last++;
            numbers[i] = key + "-" + String.format("%06d", last);
        }
        COUNTERS.put(key, last);
        return numbers;
    }
}
