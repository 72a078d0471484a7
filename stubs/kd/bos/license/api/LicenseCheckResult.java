// Stand-in for the host platform's licence check answer (kd.bos): there is never a licence here.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final String msg;

    /** The answer is always "no licence", whatever flag is passed. */
    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.msg = msg;
    }

    /** Always false: the licence check refuses. */
    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }

    public String getMsg() {
        return msg;
    }
}
