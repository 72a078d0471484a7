// Stand-in for the host platform's data set builder (kd.bos): collects rows, then builds a data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFields().length];
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            values[i] = row.get(names[i]);
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
