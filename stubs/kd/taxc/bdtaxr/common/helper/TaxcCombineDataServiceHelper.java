// Stand-in for the shared tax library's combined tax org queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Taxpayer orgs the user may work with. A taxpayer org is one with tax main data in force
 * (tctb_tax_main audited and usable). The store keeps no per-user permissions: every stored org
 * counts as permitted for every user, application and permission item.
 */
public class TaxcCombineDataServiceHelper {

    /** The ids of the taxpayer orgs permitted to the user. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId) {
        return TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
    }

    /** The ids of the taxpayer orgs on which the user holds the permission item of the entity. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityId, String permItemId) {
        return TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
    }

    /** The tax orgs (bastax_taxorg, with org) of the permitted taxpayer orgs in the taxation system. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIsTaxpayerWithPerm(Long userId, Long taxationsysId) {
        List<Long> orgIds = TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
        if (orgIds.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", orgIds));
        if (taxationsysId != null) {
            filters.add(new QFilter("taxationsys.id", "=", taxationsysId));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bastax_taxorg", "id,org,taxpayer,status,taxationsys",
                filters.toArray(new QFilter[0]), "id");
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(rows)));
    }
}
