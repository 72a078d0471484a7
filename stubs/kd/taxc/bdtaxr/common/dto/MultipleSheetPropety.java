// Stand-in for the shared tax library's one sheet of a multi-sheet Excel export (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

public class MultipleSheetPropety implements java.io.Serializable {
    private List<? extends BaseRowModel> data;
    private Sheet sheet;

    public List<? extends BaseRowModel> getData() {
        return data;
    }

    public void setData(List<? extends BaseRowModel> data) {
        this.data = data;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
