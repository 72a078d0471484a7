// Stand-in for the host platform's after-F7-select event (kd.bos): the rows picked or the values typed.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final List<Object> inputValues;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, List<Object> inputValues) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValues = inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The first row picked, or null. */
    public ListSelectedRow getListSelectedRow() {
        if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
            return null;
        }
        return listSelectedRowCollection.get(0);
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
