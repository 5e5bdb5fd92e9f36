/*
 * Stand-in for the host platform's StringUtils (not the real one), written from this project's callers.
 * Null-safe string checks.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** True when obj is not null and its text is not blank. */
    public static boolean isNotBlank(Object obj) {
        return obj != null && !isBlank(obj.toString());
    }
}
