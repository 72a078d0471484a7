// Stand-in for the host platform's page cache (kd.bos): map-backed; caches with the same page id share their values.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();

    private final String pageId;
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.pageId = pageId;
        if (pageId == null || pageId.isEmpty()) {
            this.values = new LinkedHashMap<>();
        } else {
            synchronized (PAGES) {
                this.values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
            }
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
