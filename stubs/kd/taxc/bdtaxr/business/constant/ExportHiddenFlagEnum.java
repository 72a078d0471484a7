// Stand-in for the shared tax library's export flag for hidden rows and columns (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.constant;

/** Which hidden parts of a report go into an export sheet. */
public enum ExportHiddenFlagEnum {
    /** Hidden rows and columns are exported as well. */
    ALL_EXIST
}
