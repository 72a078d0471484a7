// Stand-in for the host platform's report list model (kd.bos): the rows a report shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    DynamicObject getRowData(int rowIndex);
}
