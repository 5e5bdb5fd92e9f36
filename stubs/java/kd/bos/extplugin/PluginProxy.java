/*
 * Stand-in for the host platform's PluginProxy (not the real one), written from this project's callers.
 * Wraps a default service implementation; calls go to the implementations registered under the proxy's
 * extension point (in registration order) in place of the default, or to the default when none is registered.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();

    private final T defaultImpl;
    private final String extPointName;

    private PluginProxy(T defaultImpl, String extPointName) {
        this.defaultImpl = defaultImpl;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultImpl, extPointName);
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl, extPointName);
    }

    /** Scene setter: the implementations registered under the extension point name, in place of any before. */
    public static void register(String extPointName, Object... implementations) {
        EXTENSIONS.put(extPointName, Arrays.asList(implementations));
    }

    /** One result per participating service: the registered implementations, else the default one. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<Object> extensions = EXTENSIONS.getOrDefault(extPointName, Collections.emptyList());
        List<R> results = new ArrayList<>(1);
        for (Object impl : extensions.isEmpty() ? Collections.singletonList(defaultImpl) : extensions) {
            results.add(call.apply((T) impl));
        }
        return results;
    }
}
