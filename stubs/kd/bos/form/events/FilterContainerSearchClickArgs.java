// Stand-in for the host platform's list filter search click event (kd.bos): the values searched and the filters built.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final FilterParameter filterParameter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, FilterParameter filterParameter) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
        this.filterParameter = filterParameter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
