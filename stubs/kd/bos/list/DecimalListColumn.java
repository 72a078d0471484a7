// Stand-in for the host platform's decimal list column (kd.bos): display format, zero display, hyperlink.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;
    private boolean zeroShow;
    private boolean hyperlink;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
