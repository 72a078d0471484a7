// Host stand-in only: the rows a report list shows (what its query returned), numbered from 1 as the report list numbers them.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.IReportListModel;

public class DevReportListModel implements IReportListModel {
    private final List<DynamicObject> rows;

    public DevReportListModel(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    /** The rows of a report query; a value of a column in basedataColumns (an id) is shown as the stored row it names. */
    public static DevReportListModel of(DataSet dataSet, Collection<String> basedataColumns) {
        List<DynamicObject> rows = new ArrayList<>();
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("report");
        for (Row r : dataSet) {
            DynamicObject row = new DynamicObject(type);
            for (String name : names) {
                Object value = r.get(name);
                DynamicObject ref = basedataColumns.contains(name) && value != null ? MemoryStore.find(value) : null;
                row.set(name, ref != null ? ref : value);
            }
            rows.add(row);
        }
        return new DevReportListModel(rows);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /** Row 1 is the first row. */
    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rowIndex < 1 || rowIndex > rows.size() ? null : rows.get(rowIndex - 1);
    }
}
