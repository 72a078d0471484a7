// Stand-in for the host platform's org-structure service (kd.bos): subordinates from the stored orgs' parent links.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;

public class OrgUnitServiceHelper {
    /** All orgs below the given ones (bos_org rows linked by "parent"), the given ones too if includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Object viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>(orgIds);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (DynamicObject org : MemoryStore.rows("bos_org")) {
                Object parent = org.get("parent");
                if (parent != null && found.contains(MemoryStore.key(parent)) && found.add(org.getLong("id"))) {
                    grew = true;
                }
            }
        }
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return new ArrayList<>(found);
    }
}
