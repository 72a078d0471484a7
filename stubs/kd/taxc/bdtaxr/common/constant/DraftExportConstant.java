// Stand-in for the shared tax library's draft export constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

/** Which class exports a draft page: by the page's entity. */
public class DraftExportConstant {

    /**
     * The simple name of the export class of a draft page: the entity name in camel case, e.g.
     * "tcvat_deduct_summary" gives "TcvatDeductSummary". Null gives null.
     */
    public static String getClassName(String entityId) {
        if (entityId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : entityId.split("_")) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.toString();
    }
}
