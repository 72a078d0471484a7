/*
 * Holds, per data source of the general-taxpayer accrual draft, the summary entity name and a
 * detail map built once by DraftMetaDataHandler.detailMap from the trailing arguments, read as
 * key/name pairs. Every summary differs from the declaration draft except POLICY_CONFIRM. Detail
 * pairs map a name to itself, with two exceptions. In INCOME, tcvat_taxdeduce_sum leads to
 * tcvat_taxdeduce_sum_sjjt, which is TAXDEDUCE's summary. In TAX_REDUCTION, tcvat_taxreduce_sum
 * leads to tcvat_tax_reduce_sum_sjjt, which is DECLARE_TAX_REDUCTION's summary.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.metadata.DraftMetaDataHandler;

/**
 * Entities of the general taxpayer (zzsybnsr) accrual draft (sjjt).
 * Each constant names the account (summary) entity of one data source and its detail
 * entities, keyed by the detail names the code looks them up with. The accrual draft keeps its
 * own summaries but shares the declaration draft's detail entities (the engines test the detail
 * entity by those names).
 */
public enum SjjtYbnsrDraftMetaDataEnum {

    /** 减免事项确认表 */
    POLICY_CONFIRM("tcvat_policy_confirm"),
    /** 收入汇总 */
    INCOME("tcvat_account_sum_sjjt",
            "tcvat_accdetail_income", "tcvat_accdetail_income",
            "tcvat_income_invoice", "tcvat_income_invoice",
            "tcvat_taxdeduce_sum", "tcvat_taxdeduce_sum_sjjt"),
    /** 普票抵扣勾选抵扣凭证汇总 */
    TAXDEDUCE("tcvat_taxdeduce_sum_sjjt"),
    /** 差额抵减汇总 */
    DIFF("tcvat_diffdeduct_sjjt",
            "tcvat_accdetail_diff", "tcvat_accdetail_diff"),
    /** 税控抵减汇总 */
    DIFF_DEDUCT("tcvat_sjkce_summary_sjjt",
            "tcvat_accdetail_diff", "tcvat_accdetail_diff"),
    /** 待抵扣汇总 */
    WAIT_DEDUCTION("tcvat_waitdeduct_sum_sjjt",
            "tcvat_wait_deduction_det", "tcvat_wait_deduction_det"),
    /** 进项分摊汇总 */
    DEDUCTION_SPLIT("tcvat_inpudeduct_split_jt",
            "tcvat_wait_deduction_det", "tcvat_wait_deduction_det"),
    /** 减免税额汇总 */
    TAX_REDUCTION("tcvat_taxreduce_sum_sjjt",
            "tcvat_taxreduce_detail", "tcvat_taxreduce_detail",
            "tcvat_taxreduce_sum", "tcvat_tax_reduce_sum_sjjt"),
    /** 本期减（免）税额汇总 */
    DECLARE_TAX_REDUCTION("tcvat_tax_reduce_sum_sjjt"),
    /** 分期转出汇总 */
    ROLL_OUT("tcvat_roll_out_sum_sjjt",
            "tcvat_accdetail_rollout", "tcvat_accdetail_rollout"),
    /** 当期申报抵扣的进项税额汇总 */
    DEDUCTION("tcvat_deduction_sum_sjjt",
            "tcvat_deduction_detail", "tcvat_deduction_detail",
            "tcvat_deduct_detail_bill", "tcvat_deduct_detail_bill",
            "tcvat_customs_detail_bill", "tcvat_customs_detail_bill",
            "tcvat_deduct_input_auth", "tcvat_deduct_input_auth"),
    /** 加计抵减汇总 */
    ADD_DEDUCTION("tcvat_income_add_tem_sjjt",
            "tcvat_accdetail_perpre", "tcvat_accdetail_perpre"),
    /** 加计抵减进项税额汇总 */
    JJDJ_JXSE("tcvat_jjdj_jxse_sum_sjjt",
            "tcvat_accdetail_perpre", "tcvat_accdetail_perpre"),
    /** 预缴累计汇总 */
    PERPRE("tcvat_perpre_sum_sjjt",
            "tcvat_accdetail_perpre", "tcvat_accdetail_perpre"),
    /** 即征即退进项税额汇总 */
    JZJTJXSE("tcvat_jzjt_jxse_sum_sjjt",
            "tcvat_jzjt_jxse_accdetail", "tcvat_jzjt_jxse_accdetail");

    /**
     * Accrual summary name from the first argument; it is what sets this constant apart from its
     * declaration counterpart.
     */
    private final String accountMetaDataName;

    /**
     * One map per constant, shared by every caller; the same detail entity can sit in several
     * maps, as tcvat_accdetail_perpre does in ADD_DEDUCTION, JJDJ_JXSE and PERPRE.
     */
    private final Map<String, String> detailMetaDataNameMap;

    /**
     * Constants with only a summary name hand detailMap an empty array.
     */
    SjjtYbnsrDraftMetaDataEnum(String accountMetaDataName, String... detailKeyAndNames) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = DraftMetaDataHandler.detailMap(detailKeyAndNames);
    }

    /**
     * Returns the fixed name; callers choosing between this enum and the declaration one get
     * different entities for the same constant.
     */
    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /** Detail entity by lookup key (read-only; empty when the source has no details). */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
