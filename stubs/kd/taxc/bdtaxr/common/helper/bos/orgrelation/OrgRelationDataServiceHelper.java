// Stand-in for the shared tax library's org relation queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.OrgTakeRelationVo;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/** Accounting orgs of a tax org as of today (tctb_org_take_relation). */
public class OrgRelationDataServiceHelper {

    /** The ids of the tax org's accounting orgs in force today. */
    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        Date today = new Date();
        List<Long> ids = new ArrayList<>();
        for (OrgTakeRelationVo relation : TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrg(taxOrgId, today, today)) {
            if (!ids.contains(relation.getAccountOrgId())) {
                ids.add(relation.getAccountOrgId());
            }
        }
        return new TaxResult<>(true, null, ids);
    }

    /**
     * The tax org's default accounting org in force today: the one marked default, else the first
     * one; the tax org itself when it has none.
     */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        Date today = new Date();
        List<OrgTakeRelationVo> relations = TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrg(taxOrgId, today, today);
        for (OrgTakeRelationVo relation : relations) {
            if (relation.isDefaultOrg()) {
                return new TaxResult<>(true, null, relation.getAccountOrgId());
            }
        }
        return new TaxResult<>(true, null, relations.isEmpty() ? taxOrgId : relations.get(0).getAccountOrgId());
    }
}
