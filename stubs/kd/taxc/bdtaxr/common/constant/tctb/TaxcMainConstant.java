// Stand-in for the shared tax library's tax main data constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {
    /** The tax main data entity. */
    public static final String ENTITYNAME = "tctb_tax_main";
    /** Fields of the tax main data with its tax category cards. */
    public static final String TAXC_MAIN_CARD_FILED = "id,taxorg,categoryentryentity";
}
