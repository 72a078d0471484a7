// Stand-in for the shared tax library's Excel sheet description (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

public class Sheet implements java.io.Serializable {
    private int sheetNo;
    private int headLineNum;
    private String sheetName;
    private Boolean autoWidth;

    /** Sheet number (from 1) and the number of header lines. */
    public Sheet(int sheetNo, int headLineNum) {
        this.sheetNo = sheetNo;
        this.headLineNum = headLineNum;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setAutoWidth(Boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
