// Stand-in for the shared tax library's tax org / accounting org relations (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.OrgTakeRelationVo;

/**
 * Which accounting orgs a tax org takes its data from, kept in tctb_org_take_relation: taxorg,
 * accountorg, isdefault, startdate, enddate (a null date leaves that side open). A relation
 * counts for a period when it is in force on some day of it.
 */
public class TaxOrgTakeRelationServiceHelper {

    private static final String RELATION = "tctb_org_take_relation";

    /** The relation rows (taxorg, accountorg, isdefault) whose field ("taxorg" or "accountorg") is one of the orgs, in force for the period, in id order. */
    public static List<DynamicObject> relations(String field, List<Long> orgIds, Date startDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(field, "in", orgIds));
        if (endDate != null) {
            filters.add(QFilter.isNull("startdate").or(new QFilter("startdate", "<=", endDate)));
        }
        if (startDate != null) {
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", startDate)));
        }
        return QueryServiceHelper.query(RELATION, "taxorg,accountorg,isdefault", filters.toArray(new QFilter[0]), "id");
    }

    /** The accounting orgs of the tax org for the period. */
    public static List<OrgTakeRelationVo> getAccountingOrgByTaxOrg(Long taxOrgId, Date startDate, Date endDate) {
        List<OrgTakeRelationVo> result = new ArrayList<>();
        for (DynamicObject row : relations("taxorg", Collections.singletonList(taxOrgId), startDate, endDate)) {
            result.add(new OrgTakeRelationVo(row.getLong("taxorg"), row.getLong("accountorg"), row.getBoolean("isdefault")));
        }
        return result;
    }

    /** For each tax org (id as text), the ids of its accounting orgs for the period; an empty list when it has none. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        if (taxOrgIds == null || taxOrgIds.isEmpty()) {
            return map;
        }
        for (Long taxOrgId : taxOrgIds) {
            map.put(String.valueOf(taxOrgId), new ArrayList<>());
        }
        for (DynamicObject row : relations("taxorg", taxOrgIds, startDate, endDate)) {
            List<Long> accountOrgs = map.computeIfAbsent(String.valueOf(row.getLong("taxorg")), k -> new ArrayList<>());
            if (!accountOrgs.contains(row.getLong("accountorg"))) {
                accountOrgs.add(row.getLong("accountorg"));
            }
        }
        return map;
    }

    /** The tax orgs that take data from the accounting org on that date. */
    public static List<Long> getTaxOrgByAccountingOrg(Long accountOrgId, Date date) {
        return getOrgTakeRelation(Collections.singletonList(accountOrgId), date, date);
    }

    /** The tax orgs related to any of the given (accounting) orgs for the period. */
    public static List<Long> getOrgTakeRelation(List<Long> orgIds, Date startDate, Date endDate) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : relations("accountorg", orgIds, startDate, endDate)) {
            if (!result.contains(row.getLong("taxorg"))) {
                result.add(row.getLong("taxorg"));
            }
        }
        return result;
    }
}
