// Stand-in for the shared tax library's declaration main table query (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;

public class DeclareMainTableQueryDto implements java.io.Serializable {
    private List<Long> orgIds;
    private Date sbsqz;
    private List<String> types;
    private List<String> declareStatus;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getSbsqz() {
        return sbsqz;
    }

    public void setSbsqz(Date sbsqz) {
        this.sbsqz = sbsqz;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<String> getDeclareStatus() {
        return declareStatus;
    }

    public void setDeclareStatus(List<String> declareStatus) {
        this.declareStatus = declareStatus;
    }
}
