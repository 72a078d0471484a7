// Stand-in for the host platform's list control (kd.bos): plain in-memory list state (entity, filter, selection).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private QFilter filter;
    private String orderBy;
    private final FilterParameter filterParameter = new FilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** The entity the list shows, for the host runner. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The list's fixed filter, for the host runner; replaced on each call of setFilter. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The order of the list's rows: its query's order, else the one set on the list; for the host runner. */
    public String getOrderBy() {
        return filterParameter.getOrderBy() != null ? filterParameter.getOrderBy() : orderBy;
    }

    /** The filters of the list's current query. */
    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects rows, as the user does (the row-select listeners hear of it, with the rows' positions); for the host runner. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            rows.add(i);
        }
        for (SelectRowsEventListener l : getListeners(SelectRowsEventListener.class)) {
            l.selectRowsChange(new SelectRowsEvent(this, rows));
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        addListener(listener);
    }

    /** The row the user is on: the first selected row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void refresh() {
        // The rows are read from the store whenever the list is shown.
    }

    public void refreshData() {
        // The rows are read from the store whenever the list is shown.
    }

    public void clearData() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        addListener(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        addListener(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        addListener(listener);
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        addListener(listener);
    }
}
