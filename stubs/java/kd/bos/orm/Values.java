/*
 * Stand-in helper of the host platform stand-in (no host class of this name), written from this project's callers.
 * Converts stored values the way the host's typed getters read them, and compares them the way a query does.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts loose values to Long, BigDecimal, String, boolean and Date, reading a referenced object
 * as its id and a blank string as 0 for toLong. compare puts numbers first, with null counting as
 * zero, then dates, then booleans, and finally strings, with null counting as an empty string.
 */
public class Values {

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).get("id"));
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    public static String toStr(Object v) {
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).get("id"));
        }
        return v == null ? null : v.toString();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    /** An id as stored: whole numbers as Long, anything else as it is. */
    public static Object normalizeId(Object id) {
        if (id instanceof DynamicObject) {
            return normalizeId(((DynamicObject) id).get("id"));
        }
        if (id instanceof Number && !(id instanceof BigDecimal)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** Compares two values, numbers by value whatever their type; null reads as the other side's default. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return compare(normalizeId(a), normalizeId(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOf(a);
            BigDecimal y = numberOf(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        String x = a == null ? "" : a.toString();
        String y = b == null ? "" : b.toString();
        return x.compareTo(y);
    }

    private static BigDecimal numberOf(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        try {
            return toBigDecimal(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
