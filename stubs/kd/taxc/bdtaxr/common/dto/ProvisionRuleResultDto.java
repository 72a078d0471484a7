// Stand-in for the shared tax library's provision rules of one org, tax and template (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/** The query (org, taxation system, tax type, template) with the rules that match it. */
public class ProvisionRuleResultDto extends ProvisionRuleQueryDto {
    private List<Long> ruleIds;
    private List<DynamicObject> rules;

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
