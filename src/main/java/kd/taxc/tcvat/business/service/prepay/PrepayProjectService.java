/*
 * Static helpers used when output invoices are assigned to prepay projects. openProjectList looks
 * up the accounting orgs of the chosen invoices and builds a filtered list form of projects.
 * isSameProjects compares the project sets of the selected rows through projectIds, which turns
 * each row's comma list into a sorted set.
 */
package kd.taxc.tcvat.business.service.prepay;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴项目归集 service
 */
public class PrepayProjectService {

    private static final String PROJECT_ENTITY = "tcvat_prepay_project_info";

    /**
     * Static methods only; no instances.
     */
    private PrepayProjectService() {
    }

    /**
     * The single-select project list offered when output invoices are collected into a project:
     * audited, not closed projects of the invoices' accounting orgs.
     */
    public static ListShowParameter openProjectList(Object[] invoiceIds) {
        // A null id array becomes an empty array, so the query and therefore the org list come
        // back empty.
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice_output_sig", "id,orgid",
                new QFilter[]{new QFilter("id", "in", invoiceIds == null ? new Object[0] : invoiceIds)});
        List<Long> orgIds = invoices.stream().map(e -> e.getLong("orgid")).distinct().collect(Collectors.toList());
        // Only projects of the invoices' orgs pass, minus closed ones, and only with status C.
        QFilter projectFilter = new QFilter("org", "in", orgIds).and("projectstatus", "!=", "close")
                .and("status", "=", "C");
        ListShowParameter parameter = ShowFormHelper.createShowListForm(PROJECT_ENTITY, false, 0);
        parameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(projectFilter), null));
        return parameter;
    }

    /**
     * Whether every selected row carries the same set of projects. A row's "projectid" is a comma
     * list of ids; order, repeats and empty parts do not count, so "2,1" and "1,,2" are the same.
     * An empty selection counts as the same.
     */
    public static boolean isSameProjects(List<DynamicObject> rows) {
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        Set<String> first = projectIds(rows.get(0));
        // The first row is compared with itself too, which is harmless. Objects.equals compares
        // the sets' contents, so the order of ids does not matter.
        return rows.stream().allMatch(row -> Objects.equals(first, projectIds(row)));
    }

    private static Set<String> projectIds(DynamicObject row) {
        String projectid = row.getString("projectid");
        // A null value gives an empty set, so null, "" and "," all count as the same, empty set of
        // projects.
        if (projectid == null) {
            return new TreeSet<>();
        }
        return Arrays.stream(projectid.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
