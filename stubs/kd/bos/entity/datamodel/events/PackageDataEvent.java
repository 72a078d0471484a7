// Stand-in for the host platform's cell formatting event (kd.bos): a row, its column or field, the shown value and unlinked keys.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** Keys of the cells shown without a link. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = noLinkKey;
    }
}
