// Stand-in for the shared tax library's draft wizard step parameters (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

public class DraftPluginDto implements java.io.Serializable {
    private String orgId;
    private String startDate;
    private String endDate;
    private String focusPage;
    private String status;
    private String asyn;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFocusPage() {
        return focusPage;
    }

    public void setFocusPage(String focusPage) {
        this.focusPage = focusPage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAsyn() {
        return asyn;
    }

    public void setAsyn(String asyn) {
        this.asyn = asyn;
    }
}
