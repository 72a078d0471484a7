// Stand-in for the shared tax library's accrual constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {
    /** Id of the taxation system "mainland China" (the project passes 1L for it elsewhere). */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
