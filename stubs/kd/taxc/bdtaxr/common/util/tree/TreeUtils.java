// Stand-in for the shared tax library's page-cache helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.tree;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class TreeUtils {

    /** The JSON value cached under the key, parsed into the type; null when absent or blank. */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        if (pageCache == null) {
            return null;
        }
        String json = pageCache.get(key);
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }
}
