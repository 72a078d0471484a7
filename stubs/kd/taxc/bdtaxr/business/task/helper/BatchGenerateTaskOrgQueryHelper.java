// Stand-in for the shared tax library's batch task org selection (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.task.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class BatchGenerateTaskOrgQueryHelper {

    /**
     * The orgs (ids as text) a scheduled batch runs for: those listed in the task parameters under
     * "orgids" or "orgs" (a collection, or ids separated by commas), else every org with tax main
     * data in force.
     */
    public static List<String> getOrgList(Map<String, Object> taskParams) {
        List<String> orgs = new ArrayList<>();
        Object listed = taskParams == null ? null : (taskParams.get("orgids") != null ? taskParams.get("orgids") : taskParams.get("orgs"));
        if (listed instanceof Collection) {
            for (Object org : (Collection<?>) listed) {
                if (org != null && !org.toString().trim().isEmpty()) {
                    orgs.add(org.toString().trim());
                }
            }
        } else if (listed != null) {
            for (String org : listed.toString().split(",")) {
                if (!org.trim().isEmpty()) {
                    orgs.add(org.trim());
                }
            }
        }
        if (orgs.isEmpty()) {
            for (Long id : TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()) {
                orgs.add(String.valueOf(id));
            }
        }
        return orgs;
    }
}
