// Stand-in for the shared tax library's saved-condition filter builder (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /**
     * The query filter of a saved filter condition (JSON with FilterRow rows, possibly wrapped as
     * {"filterCondition": ...}) on the entity. Blank text or a condition without rows gives null.
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(conditionJson);
        if (json == null) {
            return null;
        }
        if (json.containsKey("filterCondition")) {
            json = json.getJSONObject("filterCondition");
        }
        FilterCondition condition = json.toJavaObject(FilterCondition.class);
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition);
        builder.buildFilter();
        return builder.getQFilter();
    }
}
