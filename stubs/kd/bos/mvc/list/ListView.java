// Stand-in for the host platform's list view (kd.bos): a form view over a list of bills, with its filters.
package kd.bos.mvc.list;

import kd.bos.devhost.DevFormView;
import kd.bos.entity.filter.ControlFilters;

public class ListView extends DevFormView {
    private String billFormId;
    private final ControlFilters controlFilters = new ControlFilters();

    public String getBillFormId() {
        return billFormId;
    }

    /** Set by the runner: the bill entity the list shows. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
