// Stand-in for the shared tax library's org checks (kd.taxc.bdtaxr): working replacement written from the project's callers; its licence checks always refuse.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/**
 * Checks on an org before it is worked with. Every check answers true when it FAILS (and then,
 * when asked to, shows why on the view). The org checks read the store: the org (bos_org, not
 * disabled by enable "0"), the user's permission (every stored org is permitted), the tax main
 * data in force (tctb_tax_main audited and usable) and its tax card (categoryentryentity, not
 * disabled by enable "0"). The licence checks have no licence to find and always fail.
 */
public class OrgCheckUtil {

    private static final String RES = "taxc-bdtaxr-common";

    private static boolean fail(IFormView view, boolean show, String message) {
        if (show && view != null) {
            view.showErrorNotification(message);
        }
        return true;
    }

    private static Long toId(String orgId) {
        return orgId == null || !orgId.trim().matches("-?\\d+") ? null : Long.parseLong(orgId.trim());
    }

    /** The org checks for working with the application's data of the tax category: enabled, permitted, tax main data, tax card. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        Long id = toId(orgId);
        if (id == null || id == 0L) {
            return fail(view, true, ResManager.loadKDString("请选择组织。", "OrgCheckUtil_0", RES));
        }
        if (orgEnable(view, id, true)) {
            return true;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{new QFilter("id", "=", id)});
        if (orgAuth(org, view, true)) {
            return true;
        }
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(id).getData()) {
            return fail(view, true, ResManager.loadKDString("当前税务组织的纳税主体信息未审核，或使用状态为不可用，无法执行当前操作。", "OrgCheckUtil_1", RES));
        }
        return taxCategoryEnable(orgId, view, appId, categoryCode, true);
    }

    /** The org checks for an org whose declarations are assessed as zero: the same checks as check. */
    public static boolean zeroDeclareCheck(IFormView view, String orgId, String appId, String categoryCode) {
        return check(view, orgId, appId, categoryCode);
    }

    /** The licence check of the org for the application: no licence is held here, so it always fails. */
    public static Boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryCode) {
        return fail(view, true, ResManager.loadKDString("请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。", "OrgCheckUtil_2", RES));
    }

    /** The licence check of a draft product group (e.g. "tcdrs"): no licence is held here, so it always fails. */
    public static boolean draftLicenseCheck(IFormView view, String orgId, String group, String categoryCode) {
        return fail(view, true, ResManager.loadKDString("未购买底稿产品的许可，无法使用底稿功能。", "OrgCheckUtil_3", RES));
    }

    /** Whether the org is missing or disabled (bos_org enable "0"). */
    public static boolean orgEnable(IFormView view, Long orgId, boolean showMessage) {
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bos_org", "id,enable", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null || "0".equals(org.getString("enable"))) {
            return fail(view, showMessage, ResManager.loadKDString("组织不存在或尚未启用。", "OrgCheckUtil_4", RES));
        }
        return false;
    }

    /** Whether the first org of the collection is missing or disabled. */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection orgs, boolean showMessage) {
        return orgEnable(view, orgs == null || orgs.isEmpty() ? null : orgs.get(0).getLong("id"), showMessage);
    }

    /** Whether the current user lacks permission on the org. */
    public static boolean orgAuth(DynamicObject org, IFormView view, boolean showMessage) {
        Long id = org == null ? null : org.getLong("id");
        TaxResult<Boolean> permitted = PermDataServiceHelper.checkPermission(null, id, null, null, null);
        if (!permitted.getData()) {
            String name = org == null ? "" : org.getString("name");
            return fail(view, showMessage, String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                    "OrgCheckUtil_5", RES), name == null ? "" : name));
        }
        return false;
    }

    /** Whether the org's tax card of the category (e.g. "zzs") is missing or disabled. */
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appId, String categoryCode, boolean showMessage) {
        Long id = toId(orgId);
        List<DynamicObject> mains = id == null ? Collections.emptyList()
                : TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(id)).getData();
        if (mains == null || mains.isEmpty() || mains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            return fail(view, showMessage, ResManager.loadKDString("请先在“税务云>基础设置>纳税主体信息”中完善纳税主体的税务信息。", "OrgCheckUtil_6", RES));
        }
        if ("0".equals(mains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("enable"))) {
            return fail(view, showMessage, ResManager.loadKDString("当前组织税种卡片尚未启用，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中启用。", "OrgCheckUtil_7", RES));
        }
        return false;
    }

    /** The tax org of the page: the page cache's "orgid", else the model's org or taxorg; null when none. */
    public static String findTaxOrg(IFormView view, IPageCache pageCache) {
        if (pageCache != null && pageCache.get("orgid") != null && !pageCache.get("orgid").trim().isEmpty()) {
            return pageCache.get("orgid");
        }
        if (view != null && view.getModel() != null) {
            for (String key : new String[]{"org", "taxorg"}) {
                Object value;
                try {
                    value = view.getModel().getValue(key);
                } catch (RuntimeException noSuchField) {
                    value = null;
                }
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
            }
        }
        return null;
    }

    /**
     * The relation row (tctb_org_take_relation: taxorg, accountorg, isdefault) that gives the tax
     * org of the accounting org for the period: the default one first; null when there is none.
     */
    public static DynamicObject getTaxOrgInfo(Long accountOrgId, Date startDate, Date endDate) {
        List<DynamicObject> rows = TaxOrgTakeRelationServiceHelper.relations("accountorg", Collections.singletonList(accountOrgId),
                startDate, endDate);
        for (DynamicObject row : rows) {
            if (row.getBoolean("isdefault")) {
                return row;
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The VAT card (a categoryentryentity row, whose parent is the tax main data) of the tax org
     * that takes the data of the org (or of the org itself when it is a tax org) for the period;
     * null when there is none.
     */
    public static DynamicObject getTaxOrgNsrxx(Long orgId, Date startDate, Date endDate, String appId) {
        Long taxOrgId = orgId;
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            DynamicObject relation = getTaxOrgInfo(orgId, startDate, endDate);
            if (relation == null) {
                return null;
            }
            taxOrgId = relation.getLong("taxorg");
        }
        DynamicObject main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(taxOrgId).getData();
        if (main == null || main.getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            return null;
        }
        return main.getDynamicObjectCollection("categoryentryentity").get(0);
    }

    /** The default org of the current user: the given org when it passes the checks, else the first permitted org that does; null when none. */
    public static Long setDefaultOrg(Long orgId, long userId, IFormView view) {
        List<Long> permitted = TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
        if (orgId != null && permitted.contains(orgId) && !orgEnable(null, orgId, false)) {
            return orgId;
        }
        for (Long id : permitted) {
            if (!orgEnable(null, id, false)) {
                return id;
            }
        }
        return null;
    }

    /** The default org among the permitted orgs given: the given org when listed, else the first listed one that has tax main data in force; null when none. */
    public static Long setDefaultOrg(IFormView view, long orgId, DynamicObjectCollection permittedOrgs) {
        if (permittedOrgs == null || permittedOrgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : permittedOrgs) {
            if (org.getLong("id") == orgId && TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
                return orgId;
            }
        }
        for (DynamicObject org : permittedOrgs) {
            if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                return org.getLong("id");
            }
        }
        return null;
    }
}
