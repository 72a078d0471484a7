// Stand-in for the host platform's saved filter condition (kd.bos): rows of field, compare type and values, as stored in JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class FilterCondition {
    @JSONField(name = "FilterRow")
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition row: FieldName CompareType Value(s), joined to the row before by Logic ("0" and, "1" or). */
    public static class SimpleFilterRow {
        @JSONField(name = "FieldName")
        private String fieldName;
        @JSONField(name = "CompareType")
        private String compareType;
        @JSONField(name = "Logic")
        private String logic;
        @JSONField(name = "Value")
        private List<FilterValue> value = new ArrayList<>();
        @JSONField(name = "BaseDataIds")
        private List<FilterValue> baseDataIds = new ArrayList<>();

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }

        public List<FilterValue> getValue() {
            return value;
        }

        public void setValue(List<FilterValue> value) {
            this.value = value;
        }

        public List<FilterValue> getBaseDataIds() {
            return baseDataIds;
        }

        public void setBaseDataIds(List<FilterValue> baseDataIds) {
            this.baseDataIds = baseDataIds;
        }
    }

    /** One value of a condition row. */
    public static class FilterValue {
        @JSONField(name = "Value")
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
