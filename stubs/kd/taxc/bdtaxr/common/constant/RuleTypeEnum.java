// Stand-in for the shared tax library's VAT rule types (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

/**
 * The kinds of VAT fetch rule: the key the rule forms and rule snapshots use (name) and the rule
 * entity (entry). ALL stands for every draft rule kind and has no entity of its own.
 */
public enum RuleTypeEnum {
    INCOME("income", "tcvat_rule_income"),
    ROLL_OUT("rollout", "tcvat_rule_rollout"),
    DEDUCT("deduct", "tcvat_rule_deduct"),
    JZJTSE("jzjtse", "tcvat_rule_jzjt_jxse"),
    DIFF("diff", "tcvat_rule_diff"),
    PERPRE("perpre", "tcvat_rule_perpre"),
    REDUCE("deduction", "tcvat_rule_deduction"),
    MDTS("mdts", "tcvat_rule_mdts"),
    JJDJ("jjdj", "tcvat_rule_jjdj"),
    XXXM("outputproject", "tcvat_rule_outputproject"),
    JXXM("incomeproject", "tcvat_rule_incomeproject"),
    PREPAY("prepay", "tcvat_rule_prepay"),
    APPORTION("apportion", "tcvat_rule_apportion"),
    ALL("all", null);

    private final String name;
    private final String entry;

    RuleTypeEnum(String name, String entry) {
        this.name = name;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    /** The rule entity, e.g. tcvat_rule_income. */
    public String getEntry() {
        return entry;
    }

    /** The kind with this key (e.g. "rollout"), or null. */
    public static RuleTypeEnum valueOfName(String name) {
        for (RuleTypeEnum type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** The kind whose rule entity this is (e.g. "tcvat_rule_income"), or null. */
    public static RuleTypeEnum valueOfEntry(String entry) {
        for (RuleTypeEnum type : values()) {
            if (type.entry != null && type.entry.equals(entry)) {
                return type;
            }
        }
        return null;
    }
}
