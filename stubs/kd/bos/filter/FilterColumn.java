// Stand-in for the host platform's list filter column (kd.bos): field name, combo items and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private final String fieldName;
    private List<ComboItem> comboItems = new ArrayList<>();
    private Object[] defaultValues = new Object[0];

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = defaultValue == null ? new Object[0] : new Object[] {defaultValue};
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** The values the filter starts with, for the host runner. */
    public Object[] getDefaultValues() {
        return defaultValues;
    }
}
