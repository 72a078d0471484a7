// Stand-in for the host platform's list row sort event (kd.bos).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    public ListRowSortEvent(Object source) {
        super(source);
    }
}
