/*
 * Stand-in for the host platform's CollectionUtils (not the real one), written from this project's callers.
 * Null-safe emptiness checks.
 */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
