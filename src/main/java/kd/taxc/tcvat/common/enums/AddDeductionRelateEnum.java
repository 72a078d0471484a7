/*
 * Lists pairings of a field name with a draft form name, and mapping answers whether a given draft
 * name belongs to any of them. Several constants share one draft name and differ only by field,
 * and many carry an empty field. mapping reads only the draft part, so for that lookup the table
 * works as a set of draft names.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum AddDeductionRelateEnum {
    JZJTJXSE_HZ_DRAFT_SJJT("","tcvat_hz_jzjt_jxse_sum_jt"),
    JZJTJXSE_HZ_DRAFT("","tcvat_hz_jzjt_jxse_sum"),
    INCOME_HZ_DRAFT_SJJT("","tcvat_hz_account_sum_sjjt"),
    INCOME_HZ_DRAFT("","tcvat_hz_account_summary"),
    ROLLOUT_ACCOUNTINGAMOUNT("accountingamount","tcvat_roll_out_summary"),
    ROLLOUT_JZJT("jzjtrolloutamount","tcvat_roll_out_summary"),
    ROLLOUT_ACCOUNTINGAMOUNT_SJJT("accountingamount","tcvat_roll_out_sum_sjjt"),
    ROLLOUT_JZJT__SJJT("jzjtrolloutamount","tcvat_roll_out_sum_sjjt"),
    DEDUCTION_AMOUNT("amount","tcvat_deduction_summary"),
    DEDUCTION_TAXAMOUNT("taxamount","tcvat_deduction_summary"),
    deduction_inputtaxamount("inputtaxamount","tcvat_deduction_summary"),
    DEDUCTION_AMOUNT_SJJT("amount","tcvat_deduction_sum_sjjt"),
    DEDUCTION_TAXAMOUNT_SJJT("taxamount","tcvat_deduction_sum_sjjt"),
    DEDUCTION_INPUTTAXAMOUNT_SJJT("inputtaxamount","tcvat_deduction_sum_sjjt"),

    YBNSR_JJDj_JXSE_SUMMARY("","tcvat_jjdj_jxse_summary"),
    YBNSR_JJDj_JXSE_SUMMARY_SJJT("","tcvat_jjdj_jxse_sum_sjjt"),

    YBNSR_INCOME_SUMMARY("","tcvat_account_summary"),
    YBNSR_INCOME_SUMMARY_SJJT("","tcvat_account_sum_sjjt"),

    TCVAT_JZJT_JXSE_SUMMARY("","tcvat_jzjt_jxse_summary"),
    TCVAT_JZJT_JXSE_SUM_SJJT("","tcvat_jzjt_jxse_sum_sjjt"),

    XGMNSR_INCOME_DRAFT("","tcvat_xgm_account_summary"),
    XGMNSR_INCOME_DRAFT_SJJT("","tcvat_xgm_account_sum_jt"),
    XGMNSR_DIFF_DRAFT("","tcvat_diffdeduct_temp"),
    XGMNSR_DIFF_DRAFT_SJJT("","tcvat_diffdeduct_sjjt"),

    HZ_ROLLOUT("","tcvat_hz_roll_out_sum"),
    HZ_DEDUCTION("","tcvat_hz_deduction_sum"),

    HZ_ROLLOUT_SJJT("",DraftConstant.YBHZ_ROLLOUT_SUMMARY_SJJT),
    HZ_DEDUCTION_SJJT("",DraftConstant.YBHZ_DEDUCTION_SUMMARY_SJJT)
    ;

    /**
     * Both fields are package-visible and have public setters. Enum constants are single shared
     * instances, so a set call changes the value for every caller in the JVM.
     */
    String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    String draft;

    AddDeductionRelateEnum(String field, String draft){
        this.field = field;
        this.draft = draft;
    }

    /**
     * Scans values() in declaration order and returns true at the first constant whose draft
     * equals the argument, ignoring field. For example, "tcvat_deduction_summary" matches at
     * DEDUCTION_AMOUNT. A name not listed, or one that differs only in case, returns false.
     */
    public static boolean mapping(String draft){
        for (AddDeductionRelateEnum value : values()) {
            if(value.draft.equals(draft)){
                return true;
            }
        }
        return false;
    }
}
