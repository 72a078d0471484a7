/*
 * Decides whether an organization may file a VAT retained-credit refund application for a tax
 * period, and returns the message of the first check it fails. commonValid runs the licence,
 * product-enable, permission, tax-category and single-apply checks from ZzsOrgCheckUtil in that
 * order, then hands off to validTaxAccount, which checks the tax-period limit and then
 * isQualified. The result maps are read the same way throughout: "code" equal to "true" (ignoring
 * case) means failure, and "failInfo" holds the text. An empty string from the String methods
 * means every check passed.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

public class RefundApplyVerifyService {

    private static final String FAILINFO = "failInfo";

    private static final String CODE = "code";

    private static final String ID = "id";


    //一般企业的退税企业类型
    private static final Set<String> TSQYLX = new HashSet<>(Arrays.asList("nlmyy", "zzy", "kxyjhjsfwy"
            , "dlrlrqjsschgyy", "rjhxxjsfwy", "stbhhhjzly", "jtyscchyzy", "pfhlsy", "zshcyy"
            , "jmfwxlhqtfwy", "jy", "wshshgz", "whtyhyly"));

    /**
     * orgId must be a numeric string, since it is parsed with Long.valueOf for the single-apply
     * check and again in validTaxAccount. The organization collection looked up by id is used only
     * by the product-enable check.
     */
    public static String commonValid(String orgId, String entityName, Date skssqq, Date skssqz) {
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam(ID, orgId));
        //1、配额判断
        TaxResult<Boolean> result = ZzsOrgCheckUtil.licenseCheck(orgId, "tcvat");
        // The licence check reports failure as TaxResult data equal to TRUE rather than as a map.
        // A null result counts as a pass.
        if (result != null && Boolean.TRUE.equals(result.getData())) {
            return result.getMessage();
        }
        //判断组织云产品是否启用
        Map<String, String> orgEnableMap = ZzsOrgCheckUtil.orgEnable(org);
        if (StringUtils.equalsIgnoreCase(orgEnableMap.get(CODE), "true")) {
            return orgEnableMap.get(FAILINFO);
        }

        //判断计税和申报权限
        Map<String, String> authMap = ZzsOrgCheckUtil.isTaxPayerAuth(orgId, "tcvat_draft_page_sjjt");
        if (StringUtils.equalsIgnoreCase(authMap.get(CODE), "true")) {
            // Swaps the localized "计税和申报" wording in the permission failure text for "留抵退税申报", so
            // the message names the refund declaration.
            return authMap.get(FAILINFO).replace(ResManager.loadKDString("计税和申报", "RefundApplyVerifyService_7", "taxc-tcvat", new Object[0]), ResManager.loadKDString("留抵退税申报", "RefundApplyVerifyService_8", "taxc-tcvat", new Object[0]));
        }
        //判断税种税目是否启用
        Map<String, String> categoryEnableMap = ZzsOrgCheckUtil.taxCategoryEnable(orgId);
        if (StringUtils.equalsIgnoreCase(categoryEnableMap.get(CODE), "true")) {
            return categoryEnableMap.get(FAILINFO);
        }

        //判断是否分户企业
        Map<String, String> singleApplyMap = ZzsOrgCheckUtil.isSingleApply(Long.valueOf(orgId));
        if (StringUtils.equalsIgnoreCase(singleApplyMap.get(CODE), "true")) {
            return singleApplyMap.get(FAILINFO);
        }

        // Reached only when every earlier check passed, so its result decides the outcome.
        return validTaxAccount(orgId, skssqq, skssqz);
    }


    public static String validTaxAccount(String orgId, Date skssqq, Date skssqz) {
        //判断开账标识
        Map<String, String> taxLimitCheck = ZzsOrgCheckUtil.checkTaxLimit(Long.valueOf(orgId), skssqq, skssqz);
        if (StringUtils.equalsIgnoreCase(taxLimitCheck.get(CODE), "true")) {
            return taxLimitCheck.get(FAILINFO);
        }

        //判断是否符合留抵退税申报条件校验
        Map<String, String> qualifiedMap = isQualified(Long.valueOf(orgId), skssqq, skssqz);
        if (StringUtils.equalsIgnoreCase(qualifiedMap.get(CODE), "true")) {
            return qualifiedMap.get(FAILINFO);
        }
        return "";
    }


    /**
     * 校验数据初始化以及申报表审批状态
     */
    public static Map<String, String> checkDataInit(Long orgId, DynamicObject accountData) {
        Map<String, String> map = new HashMap<>();
        // A null ledger row means there is no data for the period. The code tells apart an
        // organization that has never been initialized (no total data) from one whose return for
        // the period is not yet approved. A non-null row yields an empty map, which isQualified
        // reads as "continue".
        if (null == accountData) {
            String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
            boolean existTotalData = AccountServiceHelper.existTotalData(orgId);
            if (!existTotalData) {
                map.put(CODE, "true");
                map.put(FAILINFO, String.format(ResManager.loadKDString("已完成留抵退税初始化的组织才能办理退税申请，初始化路径:“税务云>增值税>基础设置>留抵退税初始化”。", "RefundApplyVerifyService_6", "taxc-tcvat", new Object[0]), orgName));
                return map;
            }
            map.put(CODE, "true");
            map.put(FAILINFO, String.format(ResManager.loadKDString("组织（%s）当前税期增值税申报表未审批通过，请先完成审批。", "RefundApplyVerifyService_5", "taxc-tcvat", new Object[0]), orgName));
            return map;
        }

        return map;
    }

    public static Map<String, String> isQualified(Long orgId, Date skssqq, Date skssqz) {
        String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
        DynamicObject accountData = AccountServiceHelper.getAccountDataWithDate(orgId, skssqq, skssqz);
        //1. 判断组织是否存在初始化数据、当期的增值税申报表是否审批通过
        Map<String, String> map = checkDataInit(orgId, accountData);
        if (!map.isEmpty()) {
            return map;
        }
        // Pass values set in advance. They are returned unchanged only by the else branch, when
        // the refundable amount is positive.
        map.put(CODE, "false");
        map.put(FAILINFO, "");
        BigDecimal bqksqthldtse = accountData.getBigDecimal("bqksqthldtse");
        // A positive refundable amount means the organization qualifies. Zero or less enters a
        // search for a specific reason, and if none is found the code still ends at the generic
        // failure below.
        if (bqksqthldtse.compareTo(BigDecimal.ZERO) <= 0) {
            String nsxydj = accountData.getString("nsxydj");//增值税纳税信用等级
            // The credit grade must be exactly A or B; any other value, including null, fails.
            if (!"A".equals(nsxydj) && !"B".equals(nsxydj)) {
                map.put(CODE, "true");
                map.put(FAILINFO, String.format(ResManager.loadKDString("组织（%s）当前纳税信用等级不满足留抵退税申请条件。（留抵退税申请条件：纳税信用等级为A或B。）", "RefundApplyVerifyService_4", "taxc-tcvat", new Object[0]), orgName));
                return map;
            }
            //退税企业类型
            String tsqylx = accountData.getString("tsqylx");
            BigDecimal bqqmldse = accountData.getBigDecimal("amount");//本期期末留抵税额
            // For the enterprise types in TSQYLX, a negative period-end credit balance fails here.
            if (TSQYLX.contains(tsqylx) && bqqmldse.compareTo(BigDecimal.ZERO) < 0) {
                map.put(CODE, "true");
                map.put(FAILINFO, ResManager.loadKDString("本期期末留抵税额为0，无需办理留抵退税申请。", "RefundApplyVerifyService_3", "taxc-tcvat", new Object[0]));
                return map;
            }

            if (("ybqy".equals(tsqylx) || "xxqy".equals(tsqylx) || "wxqy".equals(tsqylx))) {
                // General, small and micro types ("ybqy", "xxqy", "wxqy") need a period-end amount
                // of at least 500000. For example, 499999.99 fails, while 500000 passes this step.
                if (bqqmldse.compareTo(BigDecimal.valueOf(500000)) < 0) {
                    map.put(CODE, "true");
                    map.put(FAILINFO, String.format(ResManager.loadKDString("组织（%s）为一般企业，本期增量留抵税额小于50万元，不满足留抵退税申请条件。", "RefundApplyVerifyService_2", "taxc-tcvat", new Object[0]), orgName));
                    return map;
                }
            }

            //增量留抵税额所属税期
            String zlldtserq = accountData.getString("zlldtserq");
            // The same three types also fail when no period is recorded for the incremental
            // credit.
            if (("ybqy".equals(tsqylx) || "xxqy".equals(tsqylx) || "wxqy".equals(tsqylx))) {
                if (StringUtils.isBlank(zlldtserq)) {
                    map.put(CODE, "true");
                    map.put(FAILINFO, String.format(ResManager.loadKDString("%1$s组织为一般企业，在%2$s税期的增量留抵税额小于0，不满足留抵退税申请条件。", "RefundApplyVerifyService_1", "taxc-tcvat", new Object[0]), orgName, zlldtserq));
                    return map;
                }
            }

        } else {
            return map;
        }
        // For example, a zero refundable amount with grade A, type ybqy, amount 600000 and a
        // period recorded passes every step above and still lands here, with a message pointing to
        // the ledger.
        map.put(CODE, "true");
        map.put(FAILINFO, String.format(ResManager.loadKDString("组织（%s）不满足留抵退税申请条件，详情请查看留抵退税管理台账数据。", "RefundApplyVerifyService_0", "taxc-tcvat", new Object[0]), orgName));
        return map;
    }


}
