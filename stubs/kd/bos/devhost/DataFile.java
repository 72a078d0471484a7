// Host stand-in only: loads a JSON data file ({"entity": [ {row}, ... ], ...}) into the in-memory store.
package kd.bos.devhost;

// In a row, a JSON array is an entry (its objects are entry rows) and a JSON object is a reference to another row
// (by its "id"); {"zh_CN": text} is a multi-language text; "id" values are unique across the file. "_sql" lists SQL statements run on the H2 database first.
// "_alias" ({"entity": "table"}) names form entities that work on another entity's table.

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DataFile {
    private DataFile() {
    }

    public static void load(String path) throws IOException {
        loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static void loadJson(String json) {
        JSONObject file = JSON.parseObject(json, Feature.OrderedField, Feature.UseBigDecimal);
        for (Map.Entry<String, Object> entity : file.entrySet()) {
            if ("_alias".equals(entity.getKey())) {
                // {"entity": "table"}: a query or list form over another entity's table
                for (Map.Entry<String, Object> alias : ((JSONObject) entity.getValue()).entrySet()) {
                    MemoryStore.alias(alias.getKey(), alias.getValue().toString());
                }
                continue;
            }
            if ("_sql".equals(entity.getKey())) {
                for (Object sql : (JSONArray) entity.getValue()) {
                    kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("taxc"), sql.toString(), null);
                }
                continue;
            }
            java.util.List<String> dates = HostRunner.entityDateFields(entity.getKey());
            for (Object row : (JSONArray) entity.getValue()) {
                DynamicObject stored = toRow((JSONObject) row, MemoryStore.type(entity.getKey()));
                // an entity described alone: its "date" fields hold dates
                for (String field : dates) {
                    if (stored.values().get(field) instanceof String) {
                        stored.set(field, MemoryStore.toDate(stored.values().get(field)));
                    }
                }
                MemoryStore.put(entity.getKey(), stored);
            }
        }
    }

    /** JSON rows (an array of objects, read as a data file's entry rows) as a collection. */
    public static DynamicObjectCollection rows(String json) {
        JSONArray rows = JSON.parseObject("{\"rows\": " + json + "}", Feature.OrderedField, Feature.UseBigDecimal).getJSONArray("rows");
        return (DynamicObjectCollection) toValue("rows", rows, new DynamicObjectType("rows"), null);
    }

    private static DynamicObject toRow(JSONObject json, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            row.set(e.getKey(), toValue(e.getKey(), e.getValue(), type, row));
        }
        return row;
    }

    private static Object toValue(String key, Object value, DynamicObjectType type, DynamicObject parent) {
        if (value instanceof JSONArray) {
            DynamicObjectCollection entries = new DynamicObjectCollection(type.entryType(key), parent);
            int seq = 1;
            for (Object item : (JSONArray) value) {
                DynamicObject entry = toRow((JSONObject) item, entries.getDynamicObjectType());
                if (entry.values().get("seq") == null) {
                    entry.set("seq", seq);
                }
                seq++;
                entries.add(entry);
            }
            return entries;
        }
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            if (ref.size() == 1 && ref.containsKey("zh_CN")) {
                // a multi-language text, written {"zh_CN": "text"}
                return new kd.bos.dataentity.entity.LocaleString(ref.getString("zh_CN"));
            }
            DynamicObject stored = MemoryStore.find(ref.get("id"));
            if (ref.size() == 1 && ref.containsKey("id")) {
                return stored != null ? stored : toValue("id", ref.get("id"), type, parent);
            }
            return toRow(ref, new DynamicObjectType(key));
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0 && "id".equals(key)) {
            return ((BigDecimal) value).longValue();
        }
        return value;
    }
}
