// Stand-in for the shared tax library's rule codes (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

/**
 * The data source rule code (billno of the pkrules base data) of each rule form. Codes follow
 * the roll-out rule's pattern RULE-VAT-TOIT-0000.
 */
public enum RuleCodeEnum {
    ROLLOUT("tcvat_rule_rollout", "RULE-VAT-TOIT-0000"),
    DEDUCT("tcvat_rule_deduct", "RULE-VAT-DIT-0000"),
    DEDUCTION("tcvat_rule_deduction", "RULE-VAT-TR-0000"),
    JZJTSE("tcvat_rule_jzjt_jxse", "RULE-VAT-JZJT-0000"),
    JJDJ("tcvat_rule_jjdj", "RULE-VAT-JJDJ-0000");

    private final String formId;
    private final String ruleType;

    RuleCodeEnum(String formId, String ruleType) {
        this.formId = formId;
        this.ruleType = ruleType;
    }

    /** The rule code of the rule form, or null. */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum e : values()) {
            if (e.formId.equals(formId)) {
                return e.ruleType;
            }
        }
        return null;
    }
}
