// Stand-in for the host platform's list show parameter (kd.bos): which list opens, with what filters and choices.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection;
    private boolean multiSelect = true;
    private boolean showApproved = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private long useOrgId;

    /** The entity the list shows, for the host runner. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Filters on the list's left tree (group) panel. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** Rows shown as already selected when the list opens. */
    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** false also offers rows not yet approved. */
    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** The organization whose data the list offers. */
    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
