/*
 * Carries one prepay declaration request through the handler chain. Org, project, period and apply
 * id are set at construction, while tax org, taxpayer type and serial number start null and are
 * set by the steps.
 */
package kd.taxc.tcvat.business.service.dispatchservice.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 预缴申报参数：组织、项目、所属期、预缴申请单，以及处理中补充的税务组织、纳税人类型和申报流水号。
 */
public class PrepayDeclareDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 核算组织 */
    private Long orgId;
    /** 预缴项目 */
    private Long projectId;
    /**
     * Period start and end; the account step matches them against skssqq and skssqz of an existing
     * declaration bill.
     */
    private Date startDate;
    private Date endDate;
    /** 预缴申请单id */
    private String applyid;
    /** 税务组织 */
    private Long taxorg;
    private String taxPayerType;
    /**
     * Set by the account step when a draft bill already exists for the project and period.
     */
    private String declareSerialno;

    public PrepayDeclareDTO(Long orgId, Long projectId, Date startDate, Date endDate, String applyid) {
        this.orgId = orgId;
        this.projectId = projectId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.applyid = applyid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getProjectId() {
        return projectId;
    }

    /**
     * The project is the only constructor value that has a setter.
     */
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getApplyid() {
        return applyid;
    }

    public Long getTaxorg() {
        return taxorg;
    }

    public void setTaxorg(Long taxorg) {
        this.taxorg = taxorg;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getDeclareSerialno() {
        return declareSerialno;
    }

    public void setDeclareSerialno(String declareSerialno) {
        this.declareSerialno = declareSerialno;
    }
}
