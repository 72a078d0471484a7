// Stand-in for the host platform's list filter parameter (kd.bos): the filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** Adds a filter the list's rows must also match. */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
