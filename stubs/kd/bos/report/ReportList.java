// Stand-in for the host platform's report list control (kd.bos): the report's rows and which of them are selected.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private IReportListModel reportModel;

    public IReportListModel getReportModel() {
        return reportModel;
    }

    /** Set by the runner: the rows the report query returned. */
    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    public void clearSelection() {
        getEntryState().setSelectedRows(new int[0]);
    }

    public void clearEntryState() {
        getEntryState().setSelectedRows(new int[0]);
        getEntryState().setFocusRow(-1);
    }

    /**
     * Empty in this stub, unlike the platform's report list, which reloads its rows.
     */
    public void refresh() {
    }
}
