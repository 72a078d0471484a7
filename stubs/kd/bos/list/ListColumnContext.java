// Stand-in for the host platform's list column context (kd.bos): the fields a column reads.
package kd.bos.list;

import java.util.List;

public class ListColumnContext {
    private final List<String> fields;
    private final boolean flag;

    public ListColumnContext(List<String> fields, boolean flag) {
        this.fields = fields;
        this.flag = flag;
    }
}
