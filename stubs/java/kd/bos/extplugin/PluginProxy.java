/*
 * Stand-in for the host platform's PluginProxy (not the real one), written from this project's callers.
 * Wraps a default service implementation; no extension is ever registered, so calls go to the default.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultImpl);
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    /** One result per participating service: here only the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultImpl));
        return results;
    }
}
