// Stand-in for the host platform's report column (kd.bos): field key and hidden flag.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }


    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
