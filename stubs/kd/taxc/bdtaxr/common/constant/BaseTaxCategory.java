// Stand-in for the shared tax library's tax category ids (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {
    /** Id of the tax category VAT (zzs); the project filters taxtype = 1L for VAT. */
    public static final Long ZZS = 1L;
}
