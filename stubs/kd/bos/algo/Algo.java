// Stand-in for the host platform's data set factory (kd.bos): builds in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** One data set of all inputs' rows, with the first input's columns. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.rows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
