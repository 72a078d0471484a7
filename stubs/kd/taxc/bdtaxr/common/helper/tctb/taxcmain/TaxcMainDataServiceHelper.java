// Stand-in for the shared tax library's tax main data queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * Loads the tax main data (tctb_tax_main) of the given tax orgs, with its VAT card rows in the
     * entry categoryentryentity (taxpayertype, deadline, enable...). Orgs with no main data give no row.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new TaxResult<>(false, "orgIds is empty", null);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "in", orgIds)});
        return new TaxResult<>(true, null, Arrays.asList(rows));
    }
}
