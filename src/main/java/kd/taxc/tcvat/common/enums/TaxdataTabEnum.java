/*
 * Pairs each accounting-data tab key with a multilingual sheet name, and resolves a key to its
 * name by a linear scan over the constants.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Tabs of the draft's accounting-data step: each tab key (as used by the account select forms)
 * with the sheet name shown for it.
 */
public enum TaxdataTabEnum {

    INCOME("income", new MultiLangEnumBridge("收入", "TaxdataTabEnum_0", "taxc-tcvat")),
    YBHZ_INCOME("ybhz_income", new MultiLangEnumBridge("汇总收入", "TaxdataTabEnum_1", "taxc-tcvat")),
    DIFF("diff", new MultiLangEnumBridge("差额扣除", "TaxdataTabEnum_2", "taxc-tcvat")),
    DEDUCTION("deduction", new MultiLangEnumBridge("进项抵扣", "TaxdataTabEnum_3", "taxc-tcvat")),
    DEDUCT("deduct", new MultiLangEnumBridge("抵扣", "TaxdataTabEnum_4", "taxc-tcvat")),
    JZJTJXSE("jzjtjxse", new MultiLangEnumBridge("即征即退进项税额", "TaxdataTabEnum_5", "taxc-tcvat")),
    ROLLOUT("rollout", new MultiLangEnumBridge("进项转出", "TaxdataTabEnum_6", "taxc-tcvat")),
    DECREASE("decrease", new MultiLangEnumBridge("加计抵减", "TaxdataTabEnum_7", "taxc-tcvat")),
    TAXREDUCTION("taxreduction", new MultiLangEnumBridge("减免税额", "TaxdataTabEnum_8", "taxc-tcvat")),
    WAITDEDUCTION("waitdeduction", new MultiLangEnumBridge("待抵扣进项", "TaxdataTabEnum_9", "taxc-tcvat")),
    PERPRE("perpre", new MultiLangEnumBridge("分次预缴税款", "TaxdataTabEnum_10", "taxc-tcvat")),
    CURRENTTAXPAYMENT("currenttaxpayment", new MultiLangEnumBridge("本期已缴税额", "TaxdataTabEnum_11", "taxc-tcvat")),
    FZPREPAY("fzprepay", new MultiLangEnumBridge("分支机构预缴", "TaxdataTabEnum_12", "taxc-tcvat")),
    ASSIGN("assign", new MultiLangEnumBridge("税额分配", "TaxdataTabEnum_13", "taxc-tcvat")),
    PREPAY("prepay", new MultiLangEnumBridge("预缴", "TaxdataTabEnum_14", "taxc-tcvat"));

    /**
     * The tab key must stay unique across constants because getNameByValue returns the first
     * match. DEDUCTION ("deduction") and DEDUCT ("deduct") are distinct keys that only look alike.
     */
    private final String value;
    private final MultiLangEnumBridge name;

    TaxdataTabEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The sheet name of a tab key. An unknown or null key gives "".
     */
    public static String getNameByValue(String value) {
        for (TaxdataTabEnum tab : values()) {
            // The comparison is exact and case-sensitive, with the constant's key as receiver, so
            // "Income" or null finds nothing and falls through to the empty string.
            if (tab.value.equals(value)) {
                // The bridge's getDescription supplies the text returned for the key, e.g. the
                // INCOME label for "income".
                return tab.name.getDescription();
            }
        }
        return "";
    }
}
