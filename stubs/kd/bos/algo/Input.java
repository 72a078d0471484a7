// Stand-in for the host platform's data set source (kd.bos).
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    List<Object[]> rows();
}
