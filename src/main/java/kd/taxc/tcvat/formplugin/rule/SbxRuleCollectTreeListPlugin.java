/*
 * Handles the declaration item rule tree list. It checks taxpayer type before a rule is added, and
 * after operations it either offers to enable linked uninvoiced-income ledger rules or opens the
 * preset fetch rule list for downloading. checkBeforeAddRule blocks rule forms in ruleFormIdSet
 * unless ruleService.isybnsr accepts the organization's VAT category rows. afterDoOperation
 * returns early on any operation error, then branches on the operation key. The enable branch
 * shows a confirm whose answer is handled in confirmCallBack, which re-queries and enables the
 * linked disabled ledger rules.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.OrgService;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class SbxRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {

    // 仅适用于一般纳税人的规则表单
    private Set<String> ruleFormIdSet = new HashSet<String>() {{
        add("tcvat_rule_rollout");
        add("tcvat_rule_deduct");
        add("tcvat_rule_perpre");
        add("tcvat_rule_mdts");
        add("tcvat_rule_jjdj");
    }};


    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("申报项规则", "SbxRuleCollectTreeListPlugin_0", "taxc-tcvat");
    }

    @Override
    protected String sharePlanFormId() {
        return "tcvat_sbx_shareplan";
    }

    @Override
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        RuleService.loadTaxPayerTypeChangeRecord(String.valueOf(createOrgId), ruleType);
        // Stays null when the organization has no VAT tax subject record or no category rows, and
        // is passed to isybnsr as it is.
        DynamicObjectCollection list =null;
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
            list =result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        }
        boolean isybnsr = false;
        // Forms outside ruleFormIdSet skip the taxpayer check and are always allowed.
        if(ruleFormIdSet.contains(formId)){
            isybnsr = ruleService.isybnsr(list, ruleType, false);
            if(!isybnsr){
                // The currently selected tree node is looked up from the root so that its text can
                // name the rule kind in the error.
                String currentNodeId = (String) getTreeModel().getCurrentNodeId();
                TreeNode root = getTreeModel().getRoot();
                TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%1$s“不是一般纳税人，不适用%2$s，无法执行当前操作。", "SbxRuleCollectTreeListPlugin_1", "taxc-tcvat"),
                        EmptyCheckUtils.isNotEmpty(result.getData()) ? result.getData().get(0).getString("orgid.name") : "",currentNode.getText()));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // A missing result or any error or validation message ends processing, so follow-up
        // dialogs appear only after a clean run.
        if (null == args.getOperationResult() || args.getOperationResult().getAllErrorOrValidateInfo().size() != 0) {
            return;
        }
        if ("enable".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // Asks only when at least one ledger rule whose rulename is among the enabled ids is
            // still disabled, meaning enable equals "0".
            boolean exists = QueryServiceHelper.exists("tcvat_rule_wkpsr", new QFilter[] {new QFilter("rulename", "in", primaryKeyValues), new QFilter("enable", "=", "0")});
            if (exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enable", this);
                this.getView().showConfirm(ResManager.loadKDString("是否同时启用关联的未开票收入台账规则？", "IncomeRulePlugin_10", "taxc-tcvat"), MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
        if ("downloadrule".equals(operateKey)) {
            // The organization and rule type come from the list's control filters; an absent
            // filter yields an empty list, which the checks below reject.
            List<Object> orgList = this.getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0) : ((ControlFilter) this.getControlFilters().getFilters().get("org.id")).getValue();
            List<Object> ruletypeList = this.getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0) : ((ControlFilter) this.getControlFilters().getFilters().get("ruletype")).getValue();
            // Exactly one non-blank organization is required, because the download form is given a
            // single organization.
            if (CollectionUtils.isEmpty(orgList) || orgList.size() != 1 || StringUtil.isBlank(String.valueOf(orgList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件中只能选择一个“创建组织”。", "IncomeRulePlugin_18", "taxc-tcvat"));
                return;
            }
            if (CollectionUtils.isEmpty(ruletypeList) || ruletypeList.size() != 1 || StringUtil.isBlank(String.valueOf(ruletypeList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("请在过滤条件中选择“规则类型”。", "IncomeRulePlugin_19", "taxc-tcvat"));
                return;
            }
            String org = String.valueOf(orgList.get(0));
            // The organization qualifies only when the lookup succeeds and returns a tax subject
            // record.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
            boolean valiableOrg = result.isSuccess() && result.getData() != null;
            if (!valiableOrg) {
                this.getView().showTipNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。", "IncomeRulePlugin_20", "taxc-tcvat"));
                return;
            }
            String ruleType = String.valueOf(ruletypeList.get(0));
            // The preset rule list opens in multi-select mode with the organization, rule type and
            // VAT rule root id; its close callback carries the operation key downloadrule.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
            listShowParameter.setCustomParam("org", org);
            listShowParameter.setCustomParam("ruleType", ruleType);
            listShowParameter.setCustomParam("parent", RuleService.VAT_RULE_ROOT_ID);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(listShowParameter);
        }
        if ("batchdownloadrule".equals(operateKey)) {
            // The current request organization must be among the organizations where the user
            // holds the given permission on the preset rule form.
            List<Long> allPermOrgs =  OrgService.getAllPermOrgs("tpo", "tpo_rule", "47150e89000000ac");
            RequestContext instance = RequestContext.get();
            Long currentOrgId = instance.getOrgId();
            if (!allPermOrgs.contains(currentOrgId)){
                getView().showErrorNotification(ResManager.loadKDString("无“预制取数规则”的“查询”权限，请联系管理员。", "SbxRuleCollectTreeListPlugin_2", "taxc-tcvat"));
                return;
            }
            // Opens the preset rule list in a new main tab with filters hidden and no close
            // callback. It is tagged with the operation source and type, the current organization
            // and the VAT rule root id.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_rule");
            showParameter.setCustomParam("operateSource", "downloadFromBusiness");
            showParameter.setCustomParam("operateType", operateKey);
            showParameter.setCustomParam("org", currentOrgId);
            showParameter.setCustomParam("parent", RuleService.VAT_RULE_ROOT_ID);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Acts only on the enable confirmation answered with Yes; other callback ids are ignored
        // here.
        if ("enable".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            // Selected rows and disabled ledger rules are read again when the user answers, so the
            // set may differ from the one that triggered the prompt.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] wkpsrRule = BusinessDataServiceHelper.load("tcvat_rule_wkpsr", "id,enable", new QFilter[] {new QFilter("rulename", "in", primaryKeyValues), new QFilter("enable", "=", "0")});
            List<Long> wkpsrId = Arrays.stream(wkpsrRule).map(w -> w.getLong("id")).collect(Collectors.toList());
            // The enable operation runs through the operation service on the ledger rules' ids;
            // only success shows a notification, and a failure shows nothing here.
            OperationResult resultesult = OperationServiceHelper.executeOperate("enable", "tcvat_rule_wkpsr", wkpsrId.toArray(new Long[0]), OperateOption.create());
            if (resultesult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("未开票收入规则启用成功。", "IncomeRulePlugin_11", "taxc-tcvat"));
            }
        }
    }
}
