// Stand-in for the shared tax library's taxable-list row constants (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

public class TaxableListDto {
    /** Draft status: no draft needs to be compiled (e.g. a zero declaration). */
    public static final String DRAFTSTATUS_WXBZ = "wxbz";
}
