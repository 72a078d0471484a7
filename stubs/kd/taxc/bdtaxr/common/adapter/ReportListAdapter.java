// Stand-in for the shared tax library's report list adapter (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.adapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;

public class ReportListAdapter {

    /** The report rows selected in the list (report row indexes as the list's entry state holds them). */
    public static DynamicObjectCollection getSelectedRow(ReportList reportList) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (reportList == null) {
            return rows;
        }
        int[] selected = reportList.getEntryState().getSelectedRows();
        if (selected == null) {
            return rows;
        }
        for (int index : selected) {
            DynamicObject row = reportList.getReportModel().getRowData(index);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
