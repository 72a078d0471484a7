// Stand-in for the shared tax library's provision rule fetch amount (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.math.BigDecimal;

public class ProvisionRuleAmountDto implements java.io.Serializable {
    private Long id;
    private Long ruleId;
    private BigDecimal fetchAmount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }
}
