// Stand-in for the host platform's report filter item (kd.bos): one field, its compare type and value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final String compareType;
    private final Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
