// Stand-in for the host platform's report filter (kd.bos): filter items, query filters and the fast filter.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private FastFilter fastFilter;

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }
}
