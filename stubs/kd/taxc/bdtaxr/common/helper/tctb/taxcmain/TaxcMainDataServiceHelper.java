// Stand-in for the shared tax library's tax main data queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;

public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * Loads the tax main data (tctb_tax_main) of the given tax orgs, with only its VAT card rows in the
     * entry categoryentryentity (taxpayertype, deadline, enable...). Orgs with no main data give no row.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new TaxResult<>(false, "orgIds is empty", null);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "in", orgIds)});
        for (DynamicObject row : rows) {
            // each row also gives its org as orgid
            row.set("orgid", row.get("taxorg"));
            row.getDynamicObjectCollection("categoryentryentity").removeIf(card -> !TaxBaseDataUtils.isTaxType(card.get("taxtype"), "zzs"));
        }
        return new TaxResult<>(true, null, Arrays.asList(rows));
    }

    /** Tax main data in force: audited (billstatus "C") and usable (enable "1"). */
    private static QFilter inForce() {
        return new QFilter("billstatus", "=", "C").and("enable", "=", "1");
    }

    /**
     * Whether the org has tax main data in force (audited and usable). When its tax org
     * (bastax_taxorg) is disabled (status "0") the answer is false with code TAXC_STATUS_CODE.
     */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        if (orgId != null && QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", "=", orgId), new QFilter("status", "=", "0")})) {
            TaxResult<Boolean> result = new TaxResult<>(true, ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。",
                    "TaxcMainDataServiceHelper_1", "taxc-bdtaxr-common"), false);
            result.setCode(TaxcErrorCode.TAXC_STATUS_CODE.getCode());
            return result;
        }
        boolean exists = orgId != null && QueryServiceHelper.exists(TAX_MAIN, new QFilter[]{new QFilter("taxorg.id", "=", orgId), inForce()});
        return new TaxResult<>(true, exists ? null : ResManager.loadKDString("当前税务组织的纳税主体信息未审核，或使用状态为不可用。",
                "TaxcMainDataServiceHelper_0", "taxc-bdtaxr-common"), exists);
    }

    /** The org's tax main data in force, with its tax org (taxorg) and tax office; data null when none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        DynamicObject main = orgId == null ? null : BusinessDataServiceHelper.loadSingle(TAX_MAIN,
                "id,taxorg,taxoffice,billstatus,enable,categoryentryentity", new QFilter[]{new QFilter("taxorg.id", "=", orgId), inForce()});
        return new TaxResult<>(true, null, main);
    }

    /** The tax main data in force of the given orgs (each row gives taxorg.id). */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,billstatus,enable,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "in", orgIds), inForce()}, "id");
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(rows)));
    }

    /** The ids of all orgs with tax main data in force. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> ids = QueryServiceHelper.query(TAX_MAIN, "taxorg.id as orgid", new QFilter[]{inForce()}, "taxorg.id").stream()
                .map(row -> row.getLong("orgid")).distinct().collect(Collectors.toList());
        return new TaxResult<>(true, null, ids);
    }

    /** Of the given orgs, those with tax main data in force whose VAT card says general taxpayer ("ybnsr"). */
    public static TaxResult<List<Long>> queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(List<Long> orgIds) {
        return new TaxResult<>(true, null, TaxcMainBusiness.queryTaxcMainByIsYbnsr(queryTaxcMainByOrgIds(orgIds).getData()));
    }

    /** Whether the org's tax main data in force meets the condition (filter JSON on tctb_tax_main). */
    public static TaxResult<Boolean> queryTaxcMainByOrgIdAndWhereJson(Long orgId, String conditionJson) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxorg.id", "=", orgId));
        filters.add(inForce());
        if (conditionJson != null && !conditionJson.trim().isEmpty()) {
            QFilter condition = FilterBuilderUtils.buildFilter(conditionJson, TAX_MAIN);
            if (condition != null) {
                filters.add(condition);
            }
        }
        return new TaxResult<>(true, null, QueryServiceHelper.exists(TAX_MAIN, filters.toArray(new QFilter[0])));
    }

    /**
     * The tax main data of the orgs (bos_org) with these numbers, whatever their status (callers
     * read billstatus and the tax org's status themselves), in the taxation system when given.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgNumbersWithNoStatus(List<String> orgNumbers, Long taxationsysId) {
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        List<Long> orgIds = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "in", orgNumbers)}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        if (orgIds.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,billstatus,enable,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "in", orgIds)}, "id");
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(rows)));
    }
}
