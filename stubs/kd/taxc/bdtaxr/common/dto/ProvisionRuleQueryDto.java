// Stand-in for the shared tax library's provision rule query (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

public class ProvisionRuleQueryDto implements java.io.Serializable {
    private Long orgId;
    private Long taxationsysId;
    private Long taxtype;
    private String templateType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxationsysId() {
        return taxationsysId;
    }

    public void setTaxationsysId(Long taxationsysId) {
        this.taxationsysId = taxationsysId;
    }

    public Long getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(Long taxtype) {
        this.taxtype = taxtype;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
