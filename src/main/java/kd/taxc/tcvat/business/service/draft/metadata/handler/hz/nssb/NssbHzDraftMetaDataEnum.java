/*
 * Holds, per data source of the group declaration draft, the name of its summary entity and a map
 * of its detail entity names. Both are fixed when the enum class initialises, and each constant is
 * a single shared instance. The trailing constructor arguments go to
 * DraftMetaDataHandler.detailMap as key/name pairs, and a constant with only one argument passes
 * an empty array. Here the plain key and the group key of a detail both lead to the group entity,
 * so either name finds it, as INCOME shows for tcvat_accdetail_income and
 * tcvat_hz_accdetail_income.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.metadata.DraftMetaDataHandler;

/**
 * Entities of the group (summary) filing declaration draft (nssb).
 * Each constant names the account (summary) entity of one data source and its detail
 * entities, keyed by the detail names the code looks them up with.
 */
public enum NssbHzDraftMetaDataEnum {

    /** 减免事项确认表 */
    POLICY_CONFIRM("tcvat_ybhz_policy_confirm"),
    /** 收入汇总 */
    INCOME("tcvat_hz_account_summary",
            "tcvat_hz_accdetail_income", "tcvat_hz_accdetail_income",
            "tcvat_accdetail_income", "tcvat_hz_accdetail_income",
            "tcvat_hz_income_invoice", "tcvat_hz_income_invoice",
            "tcvat_income_invoice", "tcvat_hz_income_invoice",
            "tcvat_hz_taxdeduce_sum", "tcvat_hz_taxdeduce_sum",
            "tcvat_taxdeduce_sum", "tcvat_hz_taxdeduce_sum"),
    /** 普票抵扣勾选抵扣凭证汇总 */
    TAXDEDUCE("tcvat_hz_taxdeduce_sum"),
    /** 差额抵减汇总 */
    DIFF("tcvat_hz_diffdeduct_temp",
            "tcvat_hz_accdetail_diff", "tcvat_hz_accdetail_diff",
            "tcvat_accdetail_diff", "tcvat_hz_accdetail_diff"),
    /** 增值税专票抵扣汇总 */
    DIFF_DEDUCT("tcvat_hz_sjkce_summary",
            "tcvat_hz_accdetail_diff", "tcvat_hz_accdetail_diff",
            "tcvat_accdetail_diff", "tcvat_hz_accdetail_diff"),
    /** 待抵扣汇总 */
    WAIT_DEDUCTION("tcvat_hz_wait_deduct_sum",
            "tcvat_hz_wait_deduct_det", "tcvat_hz_wait_deduct_det",
            "tcvat_wait_deduction_det", "tcvat_hz_wait_deduct_det"),
    /** 减免税额汇总 */
    TAX_REDUCTION("tcvat_hz_taxreduce_sum",
            "tcvat_hz_taxreduce_deta", "tcvat_hz_taxreduce_deta",
            "tcvat_taxreduce_detail", "tcvat_hz_taxreduce_deta",
            "tcvat_hz_taxre_summary", "tcvat_hz_taxre_summary",
            "tcvat_taxreduce_sum", "tcvat_hz_taxre_summary"),
    /** 本期减（免）税额汇总 */
    DECLARE_TAX_REDUCTION("tcvat_hz_taxre_summary"),
    /** 分期转出汇总 */
    ROLL_OUT("tcvat_hz_roll_out_sum",
            "tcvat_hz_accdetail_rout", "tcvat_hz_accdetail_rout",
            "tcvat_accdetail_rollout", "tcvat_hz_accdetail_rout"),
    /** 当期申报抵扣汇总 */
    DEDUCTION("tcvat_hz_deduction_sum",
            "tcvat_ybhz_deduct_detail", "tcvat_ybhz_deduct_detail",
            "tcvat_deduct_detail_bill", "tcvat_ybhz_deduct_detail",
            "tcvat_hz_deduct_detail", "tcvat_hz_deduct_detail",
            "tcvat_deduction_detail", "tcvat_hz_deduct_detail",
            "tcvat_hz_deduct_inpu_au", "tcvat_hz_deduct_inpu_au",
            "tcvat_deduct_input_auth", "tcvat_hz_deduct_inpu_au"),
    /** 加计抵减汇总 */
    ADD_DEDUCTION("tcvat_hz_income_add_tem"),
    /** 预缴累计汇总 */
    PERPRE("tcvat_hz_perpre_sum",
            "tcvat_hz_perpre_det", "tcvat_hz_perpre_det",
            "tcvat_accdetail_perpre", "tcvat_hz_perpre_det"),
    /** 即征即退进项税额汇总 */
    JZJTJXSE("tcvat_hz_jzjt_jxse_sum",
            "tcvat_hz_jzjt_jxse_acc", "tcvat_hz_jzjt_jxse_acc",
            "tcvat_jzjt_jxse_accdetail", "tcvat_hz_jzjt_jxse_acc");

    /**
     * Summary entity name, taken from the first constructor argument; in every constant shown it
     * is a non-blank literal.
     */
    private final String accountMetaDataName;

    /**
     * Built once per constant and shared by every caller, since the constant itself is shared.
     */
    private final Map<String, String> detailMetaDataNameMap;

    /**
     * Takes the detail arguments in order. DIFF, for example, gives two pairs whose keys,
     * tcvat_hz_accdetail_diff and tcvat_accdetail_diff, both name tcvat_hz_accdetail_diff.
     */
    NssbHzDraftMetaDataEnum(String accountMetaDataName, String... detailKeyAndNames) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = DraftMetaDataHandler.detailMap(detailKeyAndNames);
    }

    /**
     * Returns the fixed summary name; DIFF and DIFF_DEDUCT differ here even though their detail
     * arguments are the same pairs.
     */
    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /** Detail entity by lookup key (read-only; empty when the source has no details). */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
