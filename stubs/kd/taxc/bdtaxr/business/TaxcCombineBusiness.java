// Stand-in for the shared tax library's combined tax-org business queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineBusiness {

    /**
     * Ids of the tax orgs (bastax_taxorg) in the given taxation system, in id order. The store holds
     * no per-user org permissions, so every tax org of the system counts as permitted for the user.
     */
    public static TaxResult<List<Long>> queryTaxcOrgIdByTaxationsysId(Long userId, Long taxationsysId) {
        QFilter[] filters = taxationsysId == null ? new QFilter[0]
                : new QFilter[]{new QFilter("taxationsys.id", "=", taxationsysId)};
        List<Long> ids = QueryServiceHelper.query("bastax_taxorg", "id", filters, "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        return new TaxResult<>(true, null, ids);
    }
}
