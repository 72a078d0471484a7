// Stand-in for the shared tax library's report data page-cache helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.formula.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

/** Keeps a report's cell values ("table#row#field" -> value) as JSON in a page cache. */
public class CacheUtils {
    static final String DATA_RESULT = "formula_dataresult";
    static final String ORIGINAL_RESULT = "formula_orginalresult";
    private static final CacheUtils INSTANCE = new CacheUtils();

    public static CacheUtils getInstance() {
        return INSTANCE;
    }

    /** The cell values kept in the cache (an empty map when none). */
    public Map<String, String> getDataResult(IPageCache pageCache) {
        return read(pageCache, DATA_RESULT);
    }

    /** Keeps the values both as the current and as the original (as fetched) data. */
    public void setDataAndOrginalResult(IPageCache pageCache, Map<String, String> dataResult) {
        if (pageCache == null) {
            return;
        }
        String json = JSON.toJSONString(dataResult == null ? new HashMap<>() : dataResult);
        pageCache.put(DATA_RESULT, json);
        pageCache.put(ORIGINAL_RESULT, json);
    }

    private static Map<String, String> read(IPageCache pageCache, String key) {
        String json = pageCache == null ? null : pageCache.get(key);
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        return JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {
        });
    }
}
