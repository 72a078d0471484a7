// Stand-in for the host platform's multi-select base-data filter value (kd.bos): the selected value(s).
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {
    private final Object value;

    public MultiBaseDataFilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
