// Stand-in for the shared tax library's provision share plan queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Provision share plans (tctb_provision_shareplan): enable, taxtype (tax category), taxationsys,
 * startdate, enddate (empty = open), orgentity (org), ruleentity (rule -> itp_proviston_plan
 * with provisiondimension and its business dimensions, businessdimension.fbasedataid).
 */
public class ProvisionSharePlanDataServiceHelper {

    /**
     * The enabled share plans of the tax category and taxation system that hold one of the orgs
     * and are in force over the whole period, newest first; one flat row per plan rule with id,
     * ruleentity.rule, ruleentity.rule.provisiondimension and
     * ruleentity.rule.businessdimension.fbasedataid.id.
     */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId,
                                                                                                           Long taxationsysId, Date startDate, Date endDate) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new TaxResult<>(true, null, new DynamicObjectCollection());
        }
        QFilter filter = new QFilter("enable", "=", "1");
        if (categoryId != null) {
            filter.and(new QFilter("taxtype", "=", categoryId));
        }
        if (taxationsysId != null) {
            filter.and(new QFilter("taxationsys", "=", taxationsysId));
        }
        if (startDate != null) {
            filter.and(new QFilter("startdate", "<=", startDate));
        }
        if (endDate != null) {
            filter.and(new QFilter("enddate", ">=", endDate).or(new QFilter("enddate", "=", QEmptyValue.value)));
        }
        DynamicObjectCollection plans = QueryServiceHelper.query("tctb_provision_shareplan", "id", new QFilter[]{
                filter, new QFilter("orgentity.org", "in", orgIds)}, "startdate desc");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Set<Object> seen = new HashSet<>();
        for (DynamicObject plan : plans) {
            if (!seen.add(plan.get("id"))) {
                continue;
            }
            rows.addAll(QueryServiceHelper.query("tctb_provision_shareplan",
                    "id,number,ruleentity.rule,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension.fbasedataid.id",
                    new QFilter[]{new QFilter("id", "=", plan.get("id"))}));
        }
        return new TaxResult<>(true, null, rows);
    }
}
