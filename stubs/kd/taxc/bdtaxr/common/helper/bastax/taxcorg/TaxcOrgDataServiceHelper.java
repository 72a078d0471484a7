// Stand-in for the shared tax library's tax organisation queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    private static final String TAX_ORG = "bastax_taxorg";

    /**
     * Loads the tax orgs (bastax_taxorg, whose id is the org id) with the given ids in the given
     * taxation system, with their entry rows (entryentity: entry_taxpayer, entry_unifiedsocialcode...).
     * A null taxation system id does not restrict the system.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIds(List<Long> orgIds, Long taxationsysId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", orgIds));
        if (taxationsysId != null) {
            filters.add(new QFilter("taxationsys.id", "=", taxationsysId));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_ORG, "id,org,taxpayer,taxationsys,entryentity",
                filters.toArray(new QFilter[0]));
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(rows)));
    }

    /** The tax org (bastax_taxorg) whose taxpayer name is nsrmc, in the taxation system when given; data null when none. */
    public static TaxResult<DynamicObject> queryTaxcOrgByNsrmc(String nsrmc, Long taxationsysId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxpayer", "=", nsrmc));
        if (taxationsysId != null) {
            filters.add(new QFilter("taxationsys.id", "=", taxationsysId));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_ORG, "id,org,taxpayer,taxationsys,entryentity",
                filters.toArray(new QFilter[0]), "id");
        return new TaxResult<>(true, null, rows.length == 0 ? null : rows[0]);
    }
}
