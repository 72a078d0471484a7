// Stand-in for the shared tax library's provision rules of one org, tax and template (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class ProvisionRuleResultDto implements java.io.Serializable {
    private Long orgId;
    private Long taxationsysId;
    private Long taxtype;
    private String templateType;
    private List<Long> ruleIds;
    private List<DynamicObject> rules;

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

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }

    public void setRules(List<DynamicObject> rules) {
        this.rules = rules;
    }
}
