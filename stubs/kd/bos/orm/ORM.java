// Stand-in for the host platform's ORM facade (kd.bos): turns data-set rows into plain rows.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** One plain row per data-set row, keyed by the data set's field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject();
            for (String name : names) {
                plain.set(name, row.get(name));
            }
            rows.add(plain);
        }
        return rows;
    }
}
