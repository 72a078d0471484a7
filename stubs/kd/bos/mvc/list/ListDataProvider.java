// Stand-in for the host platform's list data provider (kd.bos): reads one page of the list's rows from the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters = new QFilter[0];

    /** Set by the runner: the list's entity and its filters. */
    public void setQuery(String entityId, QFilter[] filters) {
        this.entityId = entityId;
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        if (entityId == null) {
            return page;
        }
        // Rows come from the in-memory store and are paged in memory here, rather than being
        // queried from a database.
        List<DynamicObject> rows = MemoryStore.load(entityId, filters);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
