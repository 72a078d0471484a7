// Stand-in for the shared tax library's rule template types (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums.ruletemplate;

/** Rule kinds of the rule templates, with their rule entity. */
public enum RuleTypeEnum {
    INCOME("tcvat_rule_income");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }
}
