// Stand-in for the shared tax library's summary filing plan (org group) queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Summary filing plans (tctb_org_group_latest): status, billstatus, taxtype, effectdate,
 * invaliddate (null = open), stepsummary, and the member orgs in orgrow (orgid, declaration).
 * Results are flat rows, one per matching member row.
 */
public class TaxcOrgGroupDataServiceHelper {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    private static final String FIELDS = "id,number,status,billstatus,taxtype,effectdate,invaliddate,stepsummary,orgrow.orgid,orgrow.declaration";

    /** The plans of the tax type and status in which the org takes part with this declaration role. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgrow.orgid", "=", orgId));
        filters.add(new QFilter("orgrow.declaration", "=", declaration));
        if (taxType != null) {
            filters.add(new QFilter("taxtype", "=", taxType));
        }
        if (status != null) {
            filters.add(new QFilter("status", "=", status));
        }
        return new TaxResult<>(true, null, QueryServiceHelper.query(ORG_GROUP, FIELDS, filters.toArray(new QFilter[0]), "id"));
    }

    /** The member rows with this declaration role of the given plans. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        if (ids == null || ids.isEmpty()) {
            return new TaxResult<>(true, null, new DynamicObjectCollection());
        }
        return new TaxResult<>(true, null, QueryServiceHelper.query(ORG_GROUP, FIELDS, new QFilter[]{
                new QFilter("id", "in", ids), new QFilter("orgrow.declaration", "=", declaration)}, "id"));
    }

    /** The plans of the tax type and status that include the org and are in force over the whole period. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date startDate,
                                                                                               Date endDate, String status) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgrow.orgid", "=", orgId));
        filters.add(new QFilter("taxtype", "=", taxType));
        if (status != null) {
            filters.add(new QFilter("status", "=", status));
        }
        if (startDate != null) {
            filters.add(new QFilter("effectdate", "<=", startDate));
        }
        if (endDate != null) {
            filters.add(QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", endDate)));
        }
        return new TaxResult<>(true, null, QueryServiceHelper.query(ORG_GROUP, FIELDS, filters.toArray(new QFilter[0]), "id"));
    }
}
