package kd.taxc.tcvat.common.constant;

/**
 * 增值税申报底稿常量
 **/
public class DraftConstant {
    //自己底稿编辑页面
    public static String TCVAT_DRAFT_EDIT = "tcvat_draft_edit";
    //底稿卡片标题数值
    //项目名称
    public static String CARDCELLNAME = "cardcellname";
    //名称字段
    public static String CARDITEMNAME = "carditemname";
    //涉税主体
    public static String CARDTAXORG = "cardtaxorg";
    //原始金额
    public static String CARDORIGINAMOUNT = "cardoriginamount";
    //调整金额
    public static String CARDADJUSTAMOUNT = "cardadjustamount";
    //调整后金额
    public static String CARDTOTALAMOUNT = "cardtotalamount";
    //台账说明
    public static String CARDTZSM = "cardtzsm";

    //金额列汇总名称
    public static String SUMAMOUNT = "sumamount";
    //调整金额列汇总名称
    public static String ADJUSTSUMAMOUNT = "adjustsumamount";

    /**
     *------底稿pagekey------
     */
    //减免事项确认表单元key
    public static String YBNSR_POLICY_CONFIRM = "tcvat_policy_confirm";
    //减免事项确认表单元key(聚合)
    public static String YBNSR_POLICY_CONFIRM_SJJT = "tcvat_policy_confirm";
    //一般纳税人收入汇总栏表单内容
    public static String YBNSR_INCOME_SUMMARY = "tcvat_account_summary";
    //一般纳税人收入汇总底稿表单内容(聚合)
    public static String YBNSR_INCOME_SUMMARY_SJJT = "tcvat_account_sum_sjjt";
    //收入明细底稿
    public static String YBNSR_INCOME_DETAIL = "tcvat_accdetail_income";
    //收入明细底稿(聚合)
    public static String YBNSR_INCOME_DETAIL_SJJT = "tcvat_detail_income_sjjt";
    //收入发票明细底稿
    public static String YBNSR_INCOME_INVOICE_DETAIL = "tcvat_income_invoice";
    //收入发票明细底稿(聚合)
    public static String YBNSR_INCOME_INVOICE_DETAIL_SJJT = "tcvat_income_invoice_sjjt";
    //普通发票认证抵扣汇总
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum";
    // 普票抵扣勾选抵扣凭证汇总(聚合)
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt";
    //差额抵减汇总
    public static String YBNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp";
    //税控抵减汇总
    public static String YBNSR_SJKCE_SUMMARY = "tcvat_sjkce_summary";
    //税控抵减汇总(聚合)
    public static String YBNSR_SJKCE_SUMMARY_SJJT = "tcvat_sjkce_summary_sjjt";
    //差额抵减汇总底稿(聚合)
    public static String YBNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt";
    //差额抵减明细台账
    public static String YBNSR_DIFF_DETAIL = "tcvat_accdetail_diff";;
    //差额抵减明细台账(聚合)
    public static String YBNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt";
    //即征即退进项税额汇总底稿
    public static String YBNSR_JZJT_JXSE_SUMMARY = "tcvat_jzjt_jxse_summary";
    //即征即退进项税额汇总底稿(聚合)
    public static String YBNSR_JZJT_JXSE_SUMMARY_SJJT = "tcvat_jzjt_jxse_sum_sjjt";
    //即征即退进项税额台账
    public static String YBNSR_JZJT_JXSE_ACCDETAIL = "tcvat_jzjt_jxse_accdetail";
    //即征即退进项税额汇总底稿(合并)
    public static String YBHZ_JZJT_JXSE_SUMMARY = "tcvat_hz_jzjt_jxse_sum";
    //即征即退进项税额汇总底稿(合并、聚合)
    public static String YBHZ_JZJT_JXSE_SUMMARY_SJJT = "tcvat_hz_jzjt_jxse_sum_jt";
    //即征即退进项税额台账(合并)
    public static String YBHZ_JZJT_JXSE_ACCDETAIL = "tcvat_hz_jzjt_jxse_acc";
    //分期转出汇总底稿
    public static String YBNSR_ROLLOUT_SUMMARY = "tcvat_roll_out_summary";
    //分期转出汇总底稿(聚合)
    public static String YBNSR_ROLLOUT_SUMMARY_SJJT = "tcvat_roll_out_sum_sjjt";
    //分期转出累计台账
    public static String YBNSR_ROLLOUT_DETAIL = "tcvat_accdetail_rollout";
    //分期转出累计台账(聚合)
    public static String YBNSR_ROLLOUT_DETAIL_SJJT = "tcvat_detail_rollout_sjjt";
    //当期申报抵扣的进项税额汇总
    public static String YBNSR_DEDUCTION_SUMMARY = "tcvat_deduction_summary";
    //进项分摊汇总底稿
    public static String YBNSR_DEDUCTION_SPLIT_SUMMARY = "tcvat_input_deduct_split";
    //当期申报抵扣的进项税额汇总(聚合)
    public static String YBNSR_DEDUCTION_SUMMARY_SJJT = "tcvat_deduction_sum_sjjt";
    //进项分摊汇总底稿(聚合)
    public static String YBNSR_DEDUCTION_SPLIT_SUMMARY_SJJT = "tcvat_inpudeduct_split_jt";
    //增值税发票用途确认台账底稿
    public static String YBNSR_DEDUCTION_DETAIL = "tcvat_deduction_detail";
    //增值税发票用途确认台账底稿(聚合)
    public static String YBNSR_DEDUCTION_DETAIL_SJJT = "tcvat_deduct_detail_sjjt";
    //海关缴款书台账底稿
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL = "tcvat_customs_detail_bill";
    //海关缴款书台账底稿(聚合)
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL_SJJT = "tcvat_customs_detail_sjjt";
    //进项不得抵扣发票认证表体底稿
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_deduct_input_auth";
    //进项不得抵扣发票认证表体底稿(聚合)
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL_SJJT = "tcvat_deduct_jzjt_sjjt";
    //增值税扣税凭证汇总底稿
    public static String YBNSR_DEDUCTION_DETAIL_BILL = "tcvat_deduct_detail_bill";
    //增值税扣税凭证汇总底稿(聚合)
    public static String YBNSR_DEDUCTION_DETAIL_BILL_SJJT = "tcvat_deductdetail_sjjt";
    //减免税额汇总底稿
    public static String YBNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary";
    //减免税额汇总底稿(聚合)
    public static String YBNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt";
    //减(免)税额来源明细底稿
    public static String YBNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail";
    //减(免)税额来源明细底稿(聚合)
    public static String YBNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt";
    //本期减(免)税额汇总底稿
    public static String YBNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum";
    //本期减（免）税额汇总(聚合)
    public static String YBNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt";
    //待抵扣汇总底稿
    public static String YBNSR_WAIT_DEDUCTION_SUMMARY = "tcvat_wait_deduct_summary";
    //待抵扣汇总底稿(聚合)
    public static String YBNSR_WAIT_DEDUCTION_SUMMARY_SJJT = "tcvat_waitdeduct_sum_sjjt";
    //待抵扣明细底稿
    public static String PAGE_WAIT_DEDUCTION_DETAIL = "tcvat_wait_deduction_det";
    //待抵扣明细底稿(聚合)
    public static String PAGE_WAIT_DEDUCTION_DETAIL_SJJT = "tcvat_waitdeduct_det_sjjt";
    //一般纳税人加计抵减汇总底稿模板
    public static String YBNSR_INCOME_ADD_TEMP = "tcvat_income_add_temp";
    //一般纳税人加计抵减汇总底稿模板(聚合)
    public static String YBNSR_INCOME_ADD_TEMP_SJJT = "tcvat_income_add_tem_sjjt";

    //加计抵减进项税额汇总底稿
    public static String YBNSR_JJDj_JXSE_SUMMARY = "tcvat_jjdj_jxse_summary";
    //加计抵减进项税额汇总底稿(聚合)
    public static String YBNSR_JJDj_JXSE_SUMMARY_SJJT = "tcvat_jjdj_jxse_sum_sjjt";
    //加计抵减明细台账
    public static String YBNSR_JJDj_JXSE_DETAIL = "tcvat_accdetail_perpre";

    //预缴累计汇总
    public static String YBNSR_PERPRE_SUMMARY = "tcvat_perpre_summary";
    //预缴累计汇总(聚合)
    public static String YBNSR_PERPRE_SUMMARY_SJJT = "tcvat_perpre_sum_sjjt";
    //预缴累计明细台账
    public static String YBNSR_PERPRE_DETAIL = "tcvat_accdetail_perpre";
    /**
     * 小规模底稿
     */
    //减免事项确认表单元key
    public static String XGMNSR_POLICY_CONFIRM = "tcvat_xgm_policy_confirm";
    //减免事项确认表单元key(聚合)
    public static String XGMNSR_POLICY_CONFIRM_SJJT = "tcvat_xgm_policy_confirm";
    //收入汇总底稿
    public static String XGMNSR_ACCOUNT_SUMMARY = "tcvat_xgm_account_summary";
    //收入汇总底稿(聚合)
    public static String XGMNSR_ACCOUNT_SUMMARY_SJJT = "tcvat_xgm_account_sum_jt";
    //收入明细底稿
    public static String XGMNSR_ACCOUNTING_DETAIL = "tcvat_accdetail_income";
    //收入发票明细底稿
    public static String XGMNSR_INVOICE_DETAIL = "tcvat_income_invoice";
    //普通发票认证抵扣汇总
    public static String XGMNSR_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum";
    // 普票抵扣勾选抵扣凭证汇总(聚合)
    public static String XGMNSR_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt";
    //差额抵减汇总
    public static String XGMNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp";
    //差额抵减汇总(聚合)
    public static String XGMNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt";
    //差额抵减明细台账
    public static String XGMNSR_DIFF_DETAIL = "tcvat_accdetail_diff";;
    //差额抵减明细台账(聚合)
    public static String XGMNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt";;
    //减免税额汇总底稿
    public static String XGMNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary";
    //减免税额汇总底稿(聚合)
    public static String XGMNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt";
    //减(免)税额来源明细底稿
    public static String XGMNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail";
    //减(免)税额来源明细底稿(聚合)
    public static String XGMNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt";
    //本期减(免)税额汇总底稿
    public static String XGMNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum";
    //本期减（免）税额汇总(聚合)
    public static String XGMNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt";

    /**
     * 一般纳税人合并底稿
     */
    //减免事项确认表
    public static String YBHZ_HZ_POLICY_CONFIRM = "tcvat_ybhz_policy_confirm";
    //收入汇总底稿汇总
    public static String YBHZ_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    //收入汇总底稿汇总(聚合)
    public static String YBHZ_HZ_ACCOUNT_SUMMARY_SJJT = "tcvat_hz_account_sum_sjjt";
    //收入明细底稿
    public static String YBHZ_HZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_income";
    //收入发票明细底稿
    public static String YBHZ_HZ_INVOICE_DETAIL = "tcvat_hz_income_invoice";
    //普通发票认证抵扣汇总
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM = "tcvat_hz_taxdeduce_sum";
    // 普票抵扣勾选抵扣凭证汇总(聚合)
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM_SJJT = "tcvat_hz_taxdeduce_sum_jt";
    //差额抵减汇总
    public static String YBHZ_DIFF_SUMMARY = "tcvat_hz_diffdeduct_temp";
    //增值税专票抵扣汇总底稿
    public static String YBHZ_SJKCE_SUMMARY = "tcvat_hz_sjkce_summary";
    //差额抵减明细台账
    public static String YBHZ_DIFF_DETAIL = "tcvat_hz_accdetail_diff";
    //差额抵减汇总(聚合)
    public static String YBHZ_DIFF_SUMMARY_SJJT = "tcvat_hz_diffdeduct_sjjt";
    //增值税专票抵扣汇总底稿(聚合)
    public static String YBHZ_SJKCE_SUMMARY_SJJT = "tcvat_hz_sjkce_summ_sjjt";
    //分期转出底稿
    public static String YBHZ_ROLLOUT_SUMMARY = "tcvat_hz_roll_out_sum";
    //分期转出底稿(聚合)
    public static String YBHZ_ROLLOUT_SUMMARY_SJJT = "tcvat_hz_rollout_sum_sjjt";
    //分期转出累计台账
    public static String YBHZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_rout";
    //收入汇总底稿
    public static String YBHZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    //当期申报抵扣汇总
    public static String YBHZ_DEDUCTION_SUMMARY = "tcvat_hz_deduction_sum";
    //当期申报抵扣汇总（聚合）
    public static String YBHZ_DEDUCTION_SUMMARY_SJJT = "tcvat_hz_deduction_sum_jt";
    //增值税发票抵扣
    public static String YBHZ_DEDUCT_DETAIL = "tcvat_ybhz_deduct_detail";
    //增值税扣税凭证底稿
    public static String YBHZ_DEDUCTION_DETAIL = "tcvat_hz_deduct_detail";
    //进项不得抵扣底稿
    public static String YBHZ_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_hz_deduct_inpu_au";
    //减免税额汇总
    public static String YBHZ_TAX_REDUCTION_SUMMARY = "tcvat_hz_taxreduce_sum";
    //减免税额汇总(聚合)
    public static String YBHZ_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_hz_taxreduce_sum_jt";
    //减(免)税额来源明细底稿
    public static String YBHZ_TAX_REDUCTION_DETAIL = "tcvat_hz_taxreduce_deta";
    //本期减（免）税额汇总底稿
    public static String YBHZ_TAX_REDUCETION_SUM = "tcvat_hz_taxre_summary";
    //本期减（免）税额汇总底稿(聚合)
    public static String YBHZ_TAX_REDUCETION_SUM_SJJT = "tcvat_hz_taxre_summary_jt";
    //待抵扣汇总底稿
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM = "tcvat_hz_wait_deduct_sum";
    //待抵扣汇总底稿(聚合)
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT = "tcvat_hzwaitdeduct_sum_jt";
    //待抵扣明细底稿
    public static String YBHZ_HZ_WAIT_DEDUCT_DET = "tcvat_hz_wait_deduct_det";
    //一般纳税人加计抵减汇总底稿模板
    public static String YBHZ_HZ_INCOME_ADD_TEM = "tcvat_hz_income_add_tem";
    //一般纳税人加计抵减汇总底稿模板(聚合)
    public static String YBHZ_HZ_INCOME_ADD_TEM_SJJT = "tcvat_hz_income_add_sjjt";
    //预缴累计汇总底稿
    public static String YBHZ_PERPRE_SUM = "tcvat_hz_perpre_sum";
    //预缴累计汇总底稿(聚合)
    public static String YBHZ_PERPRE_SUM_SJJT = "tcvat_hz_perpre_sum_jt";
    //预缴累计明细底稿
    public static String YBHZ_PERPRE_DET = "tcvat_hz_perpre_det";

    //底稿目的
    //税金聚合
    public final static String DRAFT_PURPOSE_SJJT = "sjjt";
    //申报底稿
    public final static String DRAFT_PURPOSE_NSSB = "nssb";

}
