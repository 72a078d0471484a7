// Stand-in for the shared tax library's rule entity / entry grid map (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.impt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The entry grids (with data-type and VAT-rate fields) of each VAT fetch rule entity. */
public enum TcvatRuleEntryEntityEnum {
    TCVAT_RULE_INCOME("tcvat_rule_income", true, TcvatEntryEntityVatRateEnum.INCOME_INVOICE,
            TcvatEntryEntityVatRateEnum.INCOME_INVOICE_TAX, TcvatEntryEntityVatRateEnum.INCOME_OTHER,
            TcvatEntryEntityVatRateEnum.INCOME_OTHER_TAX),
    TCVAT_RULE_DEDUCT("tcvat_rule_deduct", false, TcvatEntryEntityVatRateEnum.ENTRY, TcvatEntryEntityVatRateEnum.ENTRY1),
    TCVAT_RULE_DEDUCTION("tcvat_rule_deduction", false, TcvatEntryEntityVatRateEnum.ENTRY, TcvatEntryEntityVatRateEnum.ENTRY1),
    TCVAT_RULE_JZJTSE("tcvat_rule_jzjt_jxse", true, TcvatEntryEntityVatRateEnum.ENTRY, TcvatEntryEntityVatRateEnum.ENTRY1),
    NONE("", false);

    private final String entityName;
    private final boolean needCheckVatRateNot0;
    private final List<TcvatEntryEntityVatRateEnum> entryList;

    TcvatRuleEntryEntityEnum(String entityName, boolean needCheckVatRateNot0, TcvatEntryEntityVatRateEnum... entries) {
        this.entityName = entityName;
        this.needCheckVatRateNot0 = needCheckVatRateNot0;
        this.entryList = Collections.unmodifiableList(Arrays.asList(entries));
    }

    public String getEntityName() {
        return entityName;
    }

    public List<TcvatEntryEntityVatRateEnum> getEntryList() {
        return entryList;
    }

    /** The constant of the rule entity name, or NONE (no entries) for any other entity. */
    public static TcvatRuleEntryEntityEnum match(String ruleType) {
        for (TcvatRuleEntryEntityEnum e : values()) {
            if (e != NONE && e.entityName.equals(ruleType)) {
                return e;
            }
        }
        return NONE;
    }

    /** Whether rows of this rule entity (other than direct-fetch rows) must carry a VAT rate above 0. */
    public static boolean isNeedCheckVatRateNot0(String ruleType) {
        return match(ruleType).needCheckVatRateNot0;
    }
}
