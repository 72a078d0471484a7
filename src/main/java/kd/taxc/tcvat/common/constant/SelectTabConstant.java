/*
 * Fixed lookup tables that turn a key into a page or list identifier with the tcvat_ prefix, one
 * table per form plugin, all reachable through one map keyed by plugin name. The static block
 * fills the eight inner maps first and only then registers each one under its plugin name. A
 * caller therefore looks up twice: getBranchPluginTab().get(pluginName).get(key). Either lookup
 * returns null when the name or the key is absent. The tables are plain HashMaps, filled once
 * during class initialization and handed out without copying.
 */
package kd.taxc.tcvat.common.constant;

import java.util.HashMap;
import java.util.Map;

public class SelectTabConstant {

    /**
     * Each inner map sends one key to exactly one identifier. Several keys may share an
     * identifier, as with most entries of the edit tables.
     */
    private static final Map<String,String> YBNSR_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> XGMNASR_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> MASTER_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> BRANCH_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> YBNSR_EDIT_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> HZ_EDIT_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> XGMNSR_EDIT_SELECT_TAB = new HashMap<>();
    private static final Map<String,String> YJSKB_EDIT_SELECT_TAB = new HashMap<>();
    /**
     * Assigned only in the static block, after the inner maps are filled. It holds references to
     * those same map objects, so a change to an inner map is also seen through this one.
     */
    private static final Map<String, Map<String,String>> BRANCH_PLUGIN_TAB ;
    static {

        // This table is registered for AccountSelectFormPlugin. Example lookup: key "income" gives
        // "tcvat_income_list".
        YBNSR_SELECT_TAB.put("income", "tcvat_income_list");
        YBNSR_SELECT_TAB.put("diff", "tcvat_diff_page");
        YBNSR_SELECT_TAB.put("deduction", "tcvat_deduction_list");
        YBNSR_SELECT_TAB.put("deduct", "tcvat_deduct_list");
        YBNSR_SELECT_TAB.put("jzjtjxse", "tcvat_jzjt_jxse_list");
        YBNSR_SELECT_TAB.put("rollout", "tcvat_roll_out_list");
        YBNSR_SELECT_TAB.put("decrease", "tcvat_income_add_deduct");
        YBNSR_SELECT_TAB.put("taxreduction", "tcvat_taxreduce_account");
        YBNSR_SELECT_TAB.put("waitdeduction", "tcvat_wait_deduction_list");
        YBNSR_SELECT_TAB.put("perpre", "tcvat_perpre_list");
        //小规模
        XGMNASR_SELECT_TAB.put("income", "tcvat_xgm_income_list");
        XGMNASR_SELECT_TAB.put("diff", "tcvat_xgm_diff_page");
        XGMNASR_SELECT_TAB.put("currenttaxpayment", "tcvat_xgm_current_pay");
        // Same identifier as the first table's taxreduction entry, so both plugins open one shared
        // page for that key.
        XGMNASR_SELECT_TAB.put("taxreduction", "tcvat_taxreduce_account");

        // Registered for HzAccountSelectFormPlugin. It adds ybhz_income, fzprepay and assign,
        // which the first table lacks, and maps shared keys to identifiers containing hz or ybhz.
        MASTER_SELECT_TAB.put("income", "tcvat_hz_income_list");
        MASTER_SELECT_TAB.put("ybhz_income", "tcvat_ybhz_income_list");
        MASTER_SELECT_TAB.put("diff", "tcvat_hz_diff_page");
        MASTER_SELECT_TAB.put("deduction", "tcvat_hz_deduction_list");
        MASTER_SELECT_TAB.put("deduct", "tcvat_hz_deduct_list");
        MASTER_SELECT_TAB.put("rollout", "tcvat_hz_roll_out_list");
        MASTER_SELECT_TAB.put("decrease", "tcvat_hz_income_add_ded");
        MASTER_SELECT_TAB.put("taxreduction", "tcvat_hz_taxreduce_accou");
        MASTER_SELECT_TAB.put("fzprepay", "tcvat_hz_fzjg_taxpay");
        MASTER_SELECT_TAB.put("assign", "tcvat_ybhz_assign_list");
        MASTER_SELECT_TAB.put("waitdeduction", "tcvat_hz_wait_deduct_list");
        MASTER_SELECT_TAB.put("perpre", "tcvat_hz_perpre_list");
        MASTER_SELECT_TAB.put("jzjtjxse", "tcvat_hz_jzjt_jxse_list");

        // Registered for BranchAccountSelectFormPlugin. It has a prepay key and none of deduct,
        // decrease, perpre, waitdeduction or jzjtjxse.
        BRANCH_SELECT_TAB.put("income", "tcvat_fz_income_list");
        BRANCH_SELECT_TAB.put("prepay", "tcvat_fz_prepay_list");
        BRANCH_SELECT_TAB.put("diff", "tcvat_fz_diff_page");
        BRANCH_SELECT_TAB.put("deduction", "tcvat_fz_deduction_list");
        BRANCH_SELECT_TAB.put("rollout", "tcvat_fz_roll_out_list");
        BRANCH_SELECT_TAB.put("taxreduction", "tcvat_fztaxreduce_account");
        // Table for EditSelectFormPlugin. Most keys lead to tcvat_accdetail_list. The exceptions
        // are count, amount and taxamount, which lead to tcvat_input_inv_dialog, and
        // inputtaxamount, jzjtrolloutamount and record, which each lead elsewhere.
        YBNSR_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("accountingamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("currentamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("deductamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("deductamount1", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("jzjtdeductamount", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("inputtax", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("count", "tcvat_input_inv_dialog");
        YBNSR_EDIT_SELECT_TAB.put("amount", "tcvat_input_inv_dialog");
        YBNSR_EDIT_SELECT_TAB.put("taxamount", "tcvat_input_inv_dialog");
        YBNSR_EDIT_SELECT_TAB.put("inputtaxamount", "tcvat_deduct_input_auth_l");
        YBNSR_EDIT_SELECT_TAB.put("jzjtrolloutamount", "tcvat_rollout_amount_list");
        YBNSR_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");
        YBNSR_EDIT_SELECT_TAB.put("waitdeduction", "tcvat_accdetail_list");
        // inputtax was already put above with the same value. HashMap keeps the later put, so if
        // the two values ever differ, this line decides the result.
        YBNSR_EDIT_SELECT_TAB.put("inputtax", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("exportsales", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("currentperiodsales", "tcvat_accdetail_list");
        YBNSR_EDIT_SELECT_TAB.put("currentdecrease", "tcvat_accdetail_list");
        // Table for Hz_EditSelectFormPlugin. Its keys split between two lists:
        // specialinvoiceamount goes to tcvat_ybhz_accdetail_list, while currentamount goes to
        // tcvat_hz_accdetail_list.
        HZ_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("noneinvoiceamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("currentamount", "tcvat_hz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("deductamount", "tcvat_hz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("jzjtdeductamount", "tcvat_hz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("inputtax", "tcvat_ybhz_accdetail_list");
        HZ_EDIT_SELECT_TAB.put("count", "tcvat_hz_input_inv_dialog");
        HZ_EDIT_SELECT_TAB.put("amount", "tcvat_hz_input_inv_dialog");
        HZ_EDIT_SELECT_TAB.put("taxamount", "tcvat_hz_input_inv_dialog");
        HZ_EDIT_SELECT_TAB.put("inputtaxamount", "tcvat_hz_deduct_inp_au_l");
        HZ_EDIT_SELECT_TAB.put("waitdeduction", "tcvat_ybhz_accdetail_list");
        // Here accountingamount goes to the rollout list, whereas EditSelectFormPlugin's table
        // sends the same key to tcvat_accdetail_list.
        HZ_EDIT_SELECT_TAB.put("accountingamount", "tcvat_hz_rollout_amo_list");
        HZ_EDIT_SELECT_TAB.put("jzjtrolloutamount", "tcvat_hz_rollout_amo_list");
        // record maps to tcvat_draft_edit_list in all four edit tables.
        HZ_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");


        // Table for Small_EditSelectFormPlugin. Every key except record leads to
        // tcvat_accdetail_list.
        XGMNSR_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("noneinvoiceamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("currentamount", "tcvat_accdetail_list");
        XGMNSR_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");



        // Table for Yjskb_EditSelectFormPlugin. Every key except record leads to
        // tcvat_pre_accdetail_list.
        YJSKB_EDIT_SELECT_TAB.put("salesamount", "tcvat_pre_accdetail_list");
        YJSKB_EDIT_SELECT_TAB.put("deductionamount", "tcvat_pre_accdetail_list");
        YJSKB_EDIT_SELECT_TAB.put("taxreductionamount", "tcvat_pre_accdetail_list");
        YJSKB_EDIT_SELECT_TAB.put("reductionamount", "tcvat_pre_accdetail_list");
        YJSKB_EDIT_SELECT_TAB.put("actualtaxamount", "tcvat_pre_accdetail_list");
        YJSKB_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");

        // Keys are plain strings, so a plugin name passed by a caller must match these spellings
        // exactly, including case and underscores. Any mismatch yields null.
        BRANCH_PLUGIN_TAB = new HashMap<>();
        BRANCH_PLUGIN_TAB.put("AccountSelectFormPlugin", YBNSR_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("SmallScaleAccountSelectFormPlugin", XGMNASR_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("BranchAccountSelectFormPlugin", BRANCH_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("HzAccountSelectFormPlugin", MASTER_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("EditSelectFormPlugin", YBNSR_EDIT_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("Hz_EditSelectFormPlugin", HZ_EDIT_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("Small_EditSelectFormPlugin", XGMNSR_EDIT_SELECT_TAB);
        BRANCH_PLUGIN_TAB.put("Yjskb_EditSelectFormPlugin", YJSKB_EDIT_SELECT_TAB);
    }

    /**
     * Returns the shared map itself, not a copy. Any put or remove by a caller changes the tables
     * that every later caller sees.
     */
    public static Map<String, Map<String,String>> getBranchPluginTab() {
        return BRANCH_PLUGIN_TAB;
    }
}
