/*
 * Runs the VAT gate checks on an organisation (enabled, permission, tax card, summary-branch
 * status and filing period), each returning a small result map that callers test for failure.
 * checkOrg chains the first three, stops at the first failure and returns only its message.
 * Enablement and permission are answered remotely by OrgCheckService through
 * invokeOrgCheckService; the other checks use tax data helpers. pass and fail build a fresh map
 * each time.
 */
package kd.taxc.tcvat.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * VAT checks on a tax organisation that need no form view.
 *
 * The map checks return "code" "true" with the message under "failInfo" when the check fails, and
 * "code" "false" with an empty "failInfo" when it passes. licenseCheck returns the licence
 * service's result unchanged: data TRUE means no licence, with the reason as message.
 */
public final class ZzsOrgCheckUtil {

    /**
     * The sense is inverted: a "code" of "true" marks a failure, which is what isFail tests for.
     */
    private static final String CODE = "code";

    private static final String FAIL_INFO = "failInfo";

    private static final String ORG_CHECK_SERVICE = "OrgCheckService";

    private ZzsOrgCheckUtil() {
    }

    /**
     * The licence check of the organisation for the application (e.g. "tcvat"), done by the tax
     * licence service.
     */
    public static TaxResult<Boolean> licenseCheck(String orgId, String appId) {
        // orgId must be numeric text, since Long.parseLong throws NumberFormatException otherwise,
        // null included.
        return TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), appId);
    }

    /**
     * Whether the organisation found for the check is enabled. An empty or null collection fails;
     * otherwise the organisation service checks the first organisation's id.
     */
    public static Map<String, String> orgEnable(DynamicObjectCollection org) {
        if (org == null || org.isEmpty()) {
            return fail(ResManager.loadKDString("组织不存在或已被删除。", "ZzsOrgCheckUtil_0", "taxc-tcvat"));
        }
        // Only the first organisation is checked; any further elements are ignored.
        return orgEnable(org.get(0).getLong("id"));
    }

    /**
     * Whether the current user holds the calculation and declaration permission of the entity
     * (e.g. "tcvat_draft_page_sjjt") in the organisation, as the organisation service answers it.
     */
    public static Map<String, String> isTaxPayerAuth(String orgId, String entityName) {
        return invokeOrgCheckService("isTaxPayerAuth", orgId, entityName, true);
    }

    /**
     * Whether the organisation's taxpayer data carries the VAT card, and its first tax category
     * row is not disabled ("enable" "0").
     */
    public static Map<String, String> taxCategoryEnable(String orgId) {
        TaxResult<List<DynamicObject>> result =
                TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        // A null result gets the generic message, while a failed one passes on the service's own
        // message.
        if (result == null || !result.isSuccess()) {
            return fail(result == null ? ResManager.loadKDString("请完善税务信息。", "ZzsOrgCheckUtil_1", "taxc-tcvat")
                    : result.getMessage());
        }
        // Empty taxpayer data and an empty category entry both fail; only the first record and its
        // first category row are inspected below.
        if (EmptyCheckUtils.isEmpty(result.getData())
                || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            return fail(ResManager.loadKDString("请完善税务信息。", "ZzsOrgCheckUtil_1", "taxc-tcvat"));
        }
        DynamicObject category = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
        // Because Objects.equals takes the literal first, a missing enable value does not count as
        // disabled.
        if (Objects.equals("0", category.getString("enable"))) {
            return fail(ResManager.loadKDString("当前组织税种卡片尚未启用，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中启用增值税。",
                    "ZzsOrgCheckUtil_2", "taxc-tcvat"));
        }
        return pass();
    }

    /**
     * Whether the organisation applies on its own: a branch ("declaration" "3") of the VAT summary
     * plan in force today does not, its head office applies for it. An organisation without such a
     * plan, or not in it, passes.
     */
    public static Map<String, String> isSingleApply(Long orgId) {
        Date today = new Date();
        // Using today as both bounds selects the plan in force on this date.
        DynamicObject declarePlan = OrgUtils.getOrgDeclarePlan(orgId, today, today);
        if (declarePlan == null) {
            return pass();
        }
        DynamicObjectCollection orgRows = declarePlan.getDynamicObjectCollection("orgrow");
        if (orgRows == null) {
            return pass();
        }
        for (DynamicObject orgRow : orgRows) {
            DynamicObject rowOrg = orgRow.getDynamicObject("orgid");
            // Ids are compared as text because the row's org id is read with getString. Rows
            // without an org are skipped, and only rows with declaration "3" fail.
            if (rowOrg != null && String.valueOf(orgId).equals(rowOrg.getString("id"))
                    && "3".equals(orgRow.getString("declaration"))) {
                String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
                return fail(String.format(ResManager.loadKDString("组织（%s）为汇总纳税的分支机构，由总机构统一办理，不能单独申请。",
                        "ZzsOrgCheckUtil_3", "taxc-tcvat"), orgName));
            }
        }
        return pass();
    }

    /**
     * Whether the period matches the organisation's VAT filing period: a whole month for a monthly
     * filer ("aysb"), a whole quarter for a quarterly filer ("ajsb"). An organisation without a
     * filing period for these dates fails as well.
     */
    public static Map<String, String> checkTaxLimit(Long orgId, Date skssqq, Date skssqz) {
        String mismatch = ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "ZzsOrgCheckUtil_4", "taxc-tcvat");
        if (orgId == null || skssqq == null || skssqz == null) {
            return fail(mismatch);
        }
        String deadLine = TaxDeclareHelper.getDeadLine("nssb", String.valueOf(orgId), skssqq, skssqz);
        String taxLimit = null;
        // Only monthly and quarterly filers map to a range; any other or null deadline leaves
        // taxLimit null and fails with the same message. Example: "ajsb" gives "season", so a
        // range from the first day of a quarter to its last day passes.
        if ("aysb".equals(deadLine)) {
            taxLimit = "month";
        } else if ("ajsb".equals(deadLine)) {
            taxLimit = "season";
        }
        if (taxLimit == null || !DateUtils.validDateRange(taxLimit, skssqq, skssqz)) {
            return fail(mismatch);
        }
        return pass();
    }

    /**
     * The organisation checks before VAT data of the entity is handled: enabled, permission on
     * the entity, VAT card enabled, in that order. Returns the first failure's message, or ""
     * when all pass.
     */
    public static String checkOrg(String orgId, String entityName) {
        // The blank check runs before parsing, so a missing org yields the not-found message
        // rather than a parse error.
        if (StringUtils.isBlank(orgId)) {
            return ResManager.loadKDString("组织不存在或已被删除。", "ZzsOrgCheckUtil_0", "taxc-tcvat");
        }
        // This goes to the private long overload, which calls the service directly, not to the
        // collection variant.
        Map<String, String> result = orgEnable(Long.parseLong(orgId));
        if (isFail(result)) {
            return result.get(FAIL_INFO);
        }
        // Each later check runs only if the earlier one passed, so a disabled org never triggers
        // the permission or tax data lookups.
        result = isTaxPayerAuth(orgId, entityName);
        if (isFail(result)) {
            return result.get(FAIL_INFO);
        }
        result = taxCategoryEnable(orgId);
        if (isFail(result)) {
            return result.get(FAIL_INFO);
        }
        return "";
    }

    private static Map<String, String> orgEnable(long orgId) {
        return invokeOrgCheckService("orgEnable", orgId, true);
    }

    /**
     * Calls the tax organisation check service; an empty answer counts as passed.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> invokeOrgCheckService(String method, Object... params) {
        // The method name and parameters are forwarded as given to OrgCheckService of the
        // taxc/tctb app, and the answer is cast without checking its entry types.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                ORG_CHECK_SERVICE, method, params);
        return result == null ? pass() : result;
    }

    private static boolean isFail(Map<String, String> result) {
        // The comparison is case-insensitive, so "TRUE" also fails; a null map or a missing code
        // counts as passed.
        return result != null && StringUtils.equalsIgnoreCase(result.get(CODE), "true");
    }

    private static Map<String, String> pass() {
        // A new map is built per call, so callers may change the result without affecting others.
        Map<String, String> map = new HashMap<>(2);
        map.put(CODE, "false");
        map.put(FAIL_INFO, "");
        return map;
    }

    private static Map<String, String> fail(String failInfo) {
        Map<String, String> map = new HashMap<>(2);
        map.put(CODE, "true");
        map.put(FAIL_INFO, failInfo);
        return map;
    }
}
