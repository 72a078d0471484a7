// Stand-in for the host platform's numbering (code rule) service (kd.bos): the next free number of a form.
package kd.bos.servicehelper.coderule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;

public class CodeRuleServiceHelper {
    /** A number not yet used by the stored rows of the form: the form id's last part, then a running count. */
    public static String getNumber(String formId, DynamicObject data, String orgId) {
        Set<String> used = new HashSet<>();
        for (DynamicObject row : MemoryStore.rows(formId)) {
            used.add(row.getString("number"));
        }
        String prefix = formId.substring(formId.lastIndexOf('_') + 1).toUpperCase();
        int n = used.size() + 1;
        while (used.contains(prefix + String.format("%05d", n))) {
            n++;
        }
        return prefix + String.format("%05d", n);
    }
}
