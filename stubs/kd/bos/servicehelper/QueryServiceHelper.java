// Stand-in for the host platform's query service (kd.bos): flat query rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = MemoryStore.query(entity, selectFields, filters, orderBys);
        return new DynamicObjectCollection(null, null, rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.find(pk) != null && !MemoryStore.load(entity, new QFilter("id", "=", pk).toArray()).isEmpty();
    }

    /** The same flat rows as query(...), as a data set whose columns are the selected fields (or aliases). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        // "id mainId" (alias without "as") is read as "id as mainId"
        selectFields = selectFields == null ? null : selectFields.replaceAll("(?i)(^|,)\\s*([\\w.]+)\\s+(?!as\\s)([\\w]+)\\s*(?=,|$)", "$1$2 as $3");
        List<String[]> fields = MemoryStore.parseFields(selectFields);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.query(entity, selectFields, filters, orderBys)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.values().get(names[i]);
            }
            rows.add(values);
        }
        return DataSet.of(names, rows);
    }
}
