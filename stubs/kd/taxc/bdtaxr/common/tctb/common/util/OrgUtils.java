// Stand-in for the shared tax library's org helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Org names and summary filing plans. A plan is a tctb_org_group_latest row: status "2" (in
 * force), taxtype ("zzs"), effectdate, invaliddate (null = open), and the member orgs in the
 * entry orgrow (orgid, declaration: "2" the filing head org, "3" a branch; levelname, parentid,
 * issuesbb).
 */
public class OrgUtils {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    /** The name of the org (bos_org); "" when there is none. */
    public static String getOrgNameById(String orgId) {
        return OrgServiceHelper.getOrgNameById(orgId);
    }

    /** The VAT summary filing plan in force for the whole period that includes the org, or null. */
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date startDate, Date endDate) {
        DynamicObject plan = QueryServiceHelper.queryOne(ORG_GROUP, "id", new QFilter[]{
                new QFilter("orgrow.orgid", "=", orgId), new QFilter("status", "=", "2"), new QFilter("taxtype", "=", "zzs"),
                new QFilter("effectdate", "<=", startDate),
                QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", endDate))});
        return plan == null ? null : BusinessDataServiceHelper.loadSingle(plan.get("id"), ORG_GROUP);
    }

    /**
     * The member rows (orgid, declaration, levelname, parentid, issuesbb) of the plan of the tax
     * type in force on the date (yyyy-MM-dd) whose filing head org is orgId; empty when it heads none.
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String date) {
        Date day = DateUtils.stringToDate2(date);
        DynamicObject plan = QueryServiceHelper.queryOne(ORG_GROUP, "id", new QFilter[]{
                new QFilter("orgrow.orgid", "=", Long.parseLong(orgId)), new QFilter("orgrow.declaration", "=", "2"),
                new QFilter("status", "=", "2"), new QFilter("taxtype", "=", taxType),
                new QFilter("effectdate", "<=", day), QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", day))});
        if (plan == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ORG_GROUP, "orgrow.orgid as orgid,orgrow.declaration as declaration,orgrow.levelname as levelname,"
                + "orgrow.parentid as parentid,orgrow.issuesbb as issuesbb", new QFilter[]{new QFilter("id", "=", plan.get("id"))});
    }

    /** The id of the org view org structures are read in (the one default view here). */
    public static Long getLocalDefaultViewId() {
        return 1L;
    }

    /** Limits a tax org picker to the taxpayer orgs permitted to the current user (tax main data in force). */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent event, IFormView view, String appId, String entityId, String permItemId) {
        List<Long> orgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(null, appId, entityId, permItemId).getData();
        List<QFilter> filters = event.getCustomQFilters() == null ? new ArrayList<>() : new ArrayList<>(event.getCustomQFilters());
        filters.add(new QFilter("id", "in", orgIds));
        event.setCustomQFilters(filters);
    }
}
