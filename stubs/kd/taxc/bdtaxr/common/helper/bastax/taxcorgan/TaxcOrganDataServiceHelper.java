// Stand-in for the shared tax library's tax authority queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorgan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrganDataServiceHelper {

    /** The ids of the first-level tax authorities: bastax_taxorgan rows without a parent. */
    public static TaxResult<List<Long>> queryFirstLevelTaxcOrganIds() {
        List<Long> ids = QueryServiceHelper.query("bastax_taxorgan", "id", new QFilter[]{QFilter.isNull("parent")}, "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        return new TaxResult<>(true, null, ids);
    }
}
