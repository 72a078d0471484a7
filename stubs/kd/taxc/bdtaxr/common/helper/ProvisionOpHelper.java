// Stand-in for the shared tax library's provision bill helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

public class ProvisionOpHelper {

    /**
     * The source kind a provision bill records for the draft template it comes from: "rta" for
     * tax accounting (RTA) drafts (VAT_RTA, VAT_RTA_HZ), "sjjt" for accrual drafts, otherwise
     * "nssb" (declaration drafts).
     */
    public static String getTemplateType(String templateType) {
        if (templateType == null) {
            return "nssb";
        }
        if (templateType.startsWith("VAT_RTA")) {
            return "rta";
        }
        return templateType.contains("sjjt") ? "sjjt" : "nssb";
    }
}
