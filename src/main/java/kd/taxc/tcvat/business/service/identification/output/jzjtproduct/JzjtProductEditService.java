/*
 * Looks up the jzjt filings an org has in force on the current date, and walks the catalogue tree
 * below a filed project to collect its leaf items. The walk goes one level at a time with one
 * query per level, so the number of queries grows with the depth of the tree rather than with the
 * number of items.
 */
package kd.taxc.tcvat.business.service.identification.output.jzjtproduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Lookups of the jzjt product form: the org's jzjt qualification filings (tcvat_jzjt_filing: org,
 * filed project jmxmmc, filing validity bayxqq..bayxqz) and the catalogue items under a project
 * (tpo_tcvat_bizdef_entity, a tree by parent).
 */
public class JzjtProductEditService {

    private static final String FILING = "tcvat_jzjt_filing";
    private static final String BIZDEF_ENTITY = "tpo_tcvat_bizdef_entity";

    /**
     * The org's filings valid on the current system date, earliest first.
     */
    public DynamicObjectCollection queryJzjtProject(Long orgId) {
        return queryJzjtProject(orgId, null);
    }

    /**
     * The org's filings of the project (any project when null) valid on the current system date,
     * earliest first.
     */
    public DynamicObjectCollection queryJzjtProject(Long orgId, Long projectId) {
        // The date is truncated to the start of the day, so a filing whose validity ends on the
        // current date still matches.
        Date today = DateUtils.trunc(new Date());
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("bayxqq", "<=", today));
        filters.add(new QFilter("bayxqz", ">=", today));
        if (projectId != null) {
            filters.add(new QFilter("jmxmmc", "=", projectId));
        }
        return QueryServiceHelper.query(FILING, "id,org,jmxmmc,bayxqq,bayxqz", filters.toArray(new QFilter[0]), "bayxqq");
    }

    /**
     * The ids of the catalogue items below the project that have no items below them.
     */
    public List<Long> getBizdefLeafNodeIds(DynamicObject jzjtProject) {
        List<Long> leaves = new ArrayList<>();
        // visited keeps an item met twice, or a loop in the parent links, from being walked again,
        // which lets the loop end.
        Set<Long> visited = new HashSet<>();
        List<Long> level = new ArrayList<>();
        level.add(jzjtProject.getLong("id"));
        while (!level.isEmpty()) {
            DynamicObjectCollection children = QueryServiceHelper.query(BIZDEF_ENTITY, "id,parent",
                    new QFilter[]{new QFilter("parent", "in", level)});
            List<Long> next = new ArrayList<>();
            for (Long parentId : level) {
                boolean hasChild = false;
                for (DynamicObject child : children) {
                    // parentId is unboxed for the comparison, so the ids are compared by value.
                    if (child.getLong("parent") == parentId) {
                        hasChild = true;
                        if (visited.add(child.getLong("id"))) {
                            next.add(child.getLong("id"));
                        }
                    }
                }
                // A walked item with no children is a leaf, and the project itself is excluded.
                // For example, with project P having children A and B, and B having child C, the
                // result is [A, C]. A project with no items gives an empty list.
                if (!hasChild && parentId != jzjtProject.getLong("id")) {
                    leaves.add(parentId);
                }
            }
            level = next;
        }
        return leaves;
    }
}
