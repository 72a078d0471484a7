/*
 * Six fetch-type codes kept as text, so stored rows and page parameters compare them as strings.
 * Moving from a sales code to its tax code needs a parse: Integer.parseInt(GET_DATE_TYPE_QTSR) + 1
 * is 4, the value of GET_DATE_TYPE_QTSE.
 */
package kd.taxc.tcvat.common.constant;

/**
 * 收入规则取数常量
 *
 * The fetch type stored in the "type" field of income detail rows (tcvat_accdetail_income,
 * tcvat_income_invoice and their summary variants) and passed as the "type" parameter of the
 * detail pages. Values follow the column order of the return: special invoices, other invoices,
 * not invoiced, each as sales ("SR", odd) then tax ("SE", even), so a sales type plus one is its
 * tax type (1→2, 3→4, 5→6).
 */
public class RuleSettingConstant {

    /**
     * 开具增值税专用发票-销售额
     */
    public static final String GET_DATE_TYPE_ZYSR = "1";
    /**
     * 开具增值税专用发票-税额
     */
    public static final String GET_DATE_TYPE_ZYSE = "2";
    /**
     * 开具其他发票-销售额
     */
    public static final String GET_DATE_TYPE_QTSR = "3";
    /**
     * 开具其他发票-税额
     */
    public static final String GET_DATE_TYPE_QTSE = "4";
    /**
     * 未开具发票-销售额
     */
    public static final String GET_DATE_TYPE_WKPSR = "5";
    /**
     * 未开具发票-税额
     */
    public static final String GET_DATE_TYPE_WKPSE = "6";

    /**
     * Private, so the class is never instantiated; only its constants are used.
     */
    private RuleSettingConstant() {
    }
}
