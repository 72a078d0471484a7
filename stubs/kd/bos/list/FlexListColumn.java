// Stand-in for the host platform's flex (dimension) list column (kd.bos).
package kd.bos.list;

public class FlexListColumn extends ListColumn {
}
