/*
 * Guards rule creation in the immediate-refund flag rule tree list. checkBeforeAddRule first runs
 * judgeHasRule, which checks these in turn: an organization is selected, the user has permission
 * on it, its tax subject is audited and usable, and its VAT data carries a social credit code and
 * an enabled VAT category. It then requires the organization to be a general taxpayer. Each failed
 * check shows its own notification and returns false, so the first failure stops the add.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

public class JzjtRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin
        implements TreeNodeClickListener {
    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("即征即退标识规则", "JzjtRuleCollectTreeListPlugin_0", "taxc-tcvat");
    }

    @Override
    protected String sharePlanFormId() {
        // Returns an empty id: this tree list supplies no share plan list form.
        return "";
    }

    @Override
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        // The base class check still runs, but its boolean result is not used; the decision rests
        // only on the checks below.
        super.checkBeforeAddRule(createOrgId, ruleType,formId);
        // Organization, permission and tax-subject problems are reported before the taxpayer-type
        // check, so one attempt shows one message.
        Boolean hasRule = judgeHasRule(createOrgId);
        if (!hasRule) {
            return false;
        }
        // 校验一般纳税人，校验失败提示
        Boolean success = TcvatCommonUtil.isYbnsr(createOrgId).getSuccess();
        if (!success) {
            String orgName = OrgUtils.getOrgNameById(String.valueOf(createOrgId));
            getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%1$s“为小规模纳税人，不适用即征即退规则，无法执行当前操作。", "JzjtRuleCollectTreeListPlugin_1", "taxc-tcvat"), orgName));
            return false;
        }
        return true;
    }

    /**
     * 验证是否可以新增规则 组织为空和没有创建组织权限都弹提示，跑马灯提示
     */
    private Boolean judgeHasRule(Long orgId) {
        // A zero id means no organization tree node is selected, and every later lookup is
        // skipped.
        if (orgId.compareTo(0L) == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "RuleInvoicePlugin_2", "taxc-tcvat"));
            return false;
        }
        String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        // 校验是否选中了有权限的组织
        if (!(hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(orgId))) {
            getView().showTipNotification(
                String.format(ResManager.loadKDString("无组织“%s”的权限，请联系管理员。", "RuleInvoicePlugin_3", "taxc-tcvat"), orgName));
            return false;
        }
        // The service result is cast to boolean; false leads to the message that the tax subject
        // is unaudited or unusable.
        if (!((boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData())) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核，或使用状态为不可用，无法执行当前操作。", "RuleInvoicePlugin_4", "taxc-tcvat"));
            return false;
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        // Passes only when the first returned tax subject record has at least one category entry
        // row; otherwise the user is sent to complete the tax information.
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(((DynamicObject)result.getData().get(0)).getDynamicObjectCollection("categoryentryentity"))){
            DynamicObjectCollection list =((DynamicObject)result.getData().get(0)).getDynamicObjectCollection("categoryentryentity");
            // Only the first category entry row is checked for the enable flag below.
            DynamicObject dy = list.get(0);
            // A null unified social credit code on the tax organization counts as missing
            // enterprise information, and it is checked before the enable flag.
            if (Objects.isNull(((DynamicObject)result.getData().get(0)).getString("taxorg.unifiedsocialcode"))){
                getView().showTipNotification(String.format(ResManager.loadKDString("“%s”尚未录入企业信息，请先到“税务云>基础设置>纳税主体信息”界面录入企业信息。",
                    "RuleInvoicePlugin_5", "taxc-tcvat"), orgName));
                return false;
            }
            if (Objects.equals("0",dy.getString("enable"))){
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%s”组织增值税税种尚未启用，如需操作,请前往“税务云>基础设置>纳税主体信息”中进行启用。", "RuleInvoicePlugin_6", "taxc-tcvat"),
                        orgName));
                return false;
            }
            return true;
        }else {
            getView().showErrorNotification(ResManager.loadKDString("请先前往“基础设置-纳税主体信息”中完善税务信息。", "RuleInvoicePlugin_7", "taxc-tcvat"));
            return false;
        }
    }

}
