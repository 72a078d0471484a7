// Stand-in for the host platform's app-level cache (kd.bos): one in-memory map per app.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    private static final class MapCache implements IAppCache {
        /**
         * Values live only in this JVM's memory here, while the platform's app cache is shared
         * between nodes.
         */
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public synchronized <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
        }
    }
}
