/*
 * Intercepts the share-plan allocation action in the prepayment item rule tree list and opens the
 * prepayment share plan list for the selected rules. beforeDoOperation checks the selected rules
 * in order: none may be private, each must have a distinct prepayment type, and all must share one
 * creating organization. Any failure shows an error and returns without calling the base handler.
 * Other operations fall through to the base class.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrepayRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {
    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("预缴项规则", "PrepayRuleCollectTreeListPlugin_0", "taxc-tcvat");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only no-op operations keyed allocationshareplan are handled here; everything else
        // reaches super.beforeDoOperation.
        if (args.getSource() instanceof Donothing) {
            String operationKey = ((Donothing)args.getSource()).getOperateKey();
            if ("allocationshareplan".equals(operationKey)) {
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("tcvat_all_rule_config", "org,ruletype,prepayproject.prepaytype as prepaytype", new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
                Set<String> orgidSet = new HashSet<>(8);
                boolean hasPrivateRule = false;
                Set<String> prepayTypeSet = new HashSet<>(ruleCollection.size());
                // The loop stops at the first private rule, since that alone rejects the
                // selection.
                for (DynamicObject dynamicObject : ruleCollection) {
                    orgidSet.add(dynamicObject.getString("org"));
                    prepayTypeSet.add(dynamicObject.getString("prepaytype"));
                    if ("private".equals(dynamicObject.getString("ruletype"))) {
                        hasPrivateRule = true;
                        break;
                    }
                }
                if (hasPrivateRule) {
                    this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_2", "taxc-tcvat"));
                    return;
                }
                // Fewer distinct types than rules means a type repeats: three rules with types A,
                // A and B give a set of two, so the selection is refused.
                if (prepayTypeSet.size() != ruleCollection.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepayRuleF7Plugin_0", "taxc-tcvat"));
                    return;
                }
                if (orgidSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择相同的“创建组织”的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tcvat"));
                    return;
                }
                // The share plan list opens in multi-select mode and receives the rule ids and
                // prepay types. It is filtered to plans of the creating organization; after the
                // check above, the first rule's organization stands for all of them.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(this.sharePlanFormId(), true);
                listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
                listShowParameter.setCustomParam("prepaytypeset", prepayTypeSet);
                QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
                listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "allocationshareplan"));
                this.getView().showForm(listShowParameter);
                // Returning here skips the base class handling for this operation.
                return;
            }
        }
        super.beforeDoOperation(args);
    }
    @Override
    protected String sharePlanFormId() {
        return "tcvat_prepay_shareplan";
    }

}
