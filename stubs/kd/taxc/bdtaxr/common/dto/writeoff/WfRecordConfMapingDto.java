// Stand-in for the shared tax library's write-off record field mapping (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto.writeoff;

public class WfRecordConfMapingDto implements java.io.Serializable {
    private String sourcebillcol;
    private String targetobjcol;

    public String getSourcebillcol() {
        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {
        this.sourcebillcol = sourcebillcol;
    }

    public String getTargetobjcol() {
        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }
}
