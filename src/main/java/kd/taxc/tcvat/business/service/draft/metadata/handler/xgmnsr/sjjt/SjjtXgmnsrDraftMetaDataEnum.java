/*
 * Holds, per data source of the small-scale accrual draft, the summary entity name and a detail
 * map. DraftMetaDataHandler.detailMap builds that map from the trailing arguments, read as
 * key/name pairs. Each key is the declaration draft's entity name and its value is the accrual
 * entity, so code that asks for tcvat_accdetail_diff in DIFF gets tcvat_accdetail_diff_sjjt.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.metadata.DraftMetaDataHandler;

/**
 * Entities of the small-scale taxpayer (zzsxgmnsr) accrual draft (sjjt).
 * Each constant names the account (summary) entity of one data source and its detail
 * entities, keyed by the detail names the code looks them up with.
 */
public enum SjjtXgmnsrDraftMetaDataEnum {

    /** 减免事项确认表 */
    POLICY_CONFIRM("tcvat_xgm_policy_confirm"),
    /** 收入汇总 */
    INCOME("tcvat_xgm_account_sum_jt",
            "tcvat_accdetail_income", "tcvat_detail_income_sjjt",
            "tcvat_income_invoice", "tcvat_income_invoice_sjjt",
            "tcvat_taxdeduce_sum", "tcvat_taxdeduce_sum_sjjt"),
    /** 普票抵扣勾选抵扣凭证汇总 */
    TAXDEDUCE("tcvat_taxdeduce_sum_sjjt"),
    /** 差额抵减汇总 */
    DIFF("tcvat_diffdeduct_sjjt",
            "tcvat_accdetail_diff", "tcvat_accdetail_diff_sjjt"),
    /** 减免税额汇总 */
    TAX_REDUCTION("tcvat_taxreduce_sum_sjjt",
            "tcvat_taxreduce_detail", "tcvat_taxreduce_det_sjjt",
            "tcvat_taxreduce_sum", "tcvat_tax_reduce_sum_sjjt"),
    /** 本期减（免）税额汇总 */
    DECLARE_TAX_REDUCTION("tcvat_tax_reduce_sum_sjjt");

    /**
     * Accrual summary entity; POLICY_CONFIRM shares its name with the declaration draft.
     */
    private final String accountMetaDataName;

    /**
     * Built once per constant and shared by all callers.
     */
    private final Map<String, String> detailMetaDataNameMap;

    /**
     * A constant with only a summary name passes an empty detail array.
     */
    SjjtXgmnsrDraftMetaDataEnum(String accountMetaDataName, String... detailKeyAndNames) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = DraftMetaDataHandler.detailMap(detailKeyAndNames);
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /** Detail entity by lookup key (read-only; empty when the source has no details). */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
