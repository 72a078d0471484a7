// Stand-in for the host platform's extension-plugin proxy (kd.bos): no extension plugins are installed here, so only the default plugin runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * Ignores all but the default plugin, unlike the host's proxy, which loads plugins registered
     * for the extension point, so callReplaceIfPresent here always returns empty.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Calls the default plugin, then every extension. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        for (T p : extensions) {
            results.add(call.apply(p));
        }
        return results;
    }

    /** Calls the extensions instead of the default plugin; the default plugin when there is none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        if (extensions.isEmpty()) {
            List<R> results = new ArrayList<>();
            results.add(call.apply(defaultPlugin));
            return results;
        }
        return callReplaceIfPresent(call);
    }

    /** Calls the extensions only; nothing when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : extensions) {
            results.add(call.apply(p));
        }
        return results;
    }
}
