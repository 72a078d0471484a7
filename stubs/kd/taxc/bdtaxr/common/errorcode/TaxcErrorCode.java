// Stand-in for the shared tax library's error codes (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    /** The tax org's status is not "usable". */
    TAXC_STATUS_CODE("taxc.status.unusable");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
