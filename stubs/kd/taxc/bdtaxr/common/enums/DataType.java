// Stand-in for the shared tax library's rule data types (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

/** How a rule row turns fetched amounts into its value; the code is what rule rows store (datatype). */
public enum DataType {
    /** Cumulative settlement (direct fetch). */
    ZJQS("zjqs"),
    /** Tax-inclusive amount converted to tax: amount * rate / (1 + rate). */
    HSJHSSE("hsjhsse"),
    /** Tax-exclusive amount converted to tax: amount * rate. */
    BHSJHSSE("bhsjhsse");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
