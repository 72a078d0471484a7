/*
 * Keeps a rule config list and a tree of rule groups in step. getTreeModel builds the tree once
 * per plugin instance from the groups found on the rule rows, plus the node saved in the page
 * cache. treeNodeClick moves to a node, saves it in that cache and filters the list. addRule reads
 * the current node and the list filters to open a rule form. allocateSharePlan checks the
 * selection and opens the plan list, and closedCallBack writes the rules still selected into each
 * plan picked there and saves the plans.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 * Base of the rule collection lists (rule config rows: org, ruletype, group), shown beside a tree
 * of rule kinds: the root (named by the subclass) and one node per rule group, whose id is the
 * group id. Clicking a node limits the list to that group. "new" adds a rule of the current
 * node's kind in its own form, after the subclass's checkBeforeAddRule; "allocationshareplan"
 * adds the selected shared rules to a share plan of the subclass's plan form.
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    /**
     * Id of the tree's root. Choosing the root clears the group filter, and addGroup never adds a
     * child with this id.
     */
    private static final String ROOT_ID = "0";
    private static final String ALLOCATION = "allocationshareplan";
    /**
     * Page-cache key for the node the user last clicked. A tree model built again later reads it
     * to start on the same node.
     */
    private static final String CURRENT_NODE_CACHE = "currentNodeId";

    protected RuleService ruleService = new RuleService();

    /**
     * Built lazily by getTreeModel and kept for this plugin instance only; the chosen node
     * outlives it through the page cache.
     */
    private RuleTreeModel treeModel;

    /** The text of the tree's root. */
    public abstract String getRootNodeName();

    /** The share plan form the rules are allocated to; "" when this list has none. */
    protected abstract String sharePlanFormId();

    /**
     * Whether a rule of the form may be added for the creating org and rule type ("private" or
     * "public"). Subclasses refuse with their own message; here every rule may be added.
     */
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        return true;
    }

    protected RuleTreeModel getTreeModel() {
        if (treeModel == null) {
            // The root's parent id is "" and its children list is created empty by RuleTreeModel,
            // so groups can be appended below.
            treeModel = new RuleTreeModel(new TreeNode("", ROOT_ID, getRootNodeName()));
            // Reads the group of every rule row, so one group comes back once per rule; addGroup
            // drops the repeats.
            for (DynamicObject group : QueryServiceHelper.query(getRuleEntity(), "group.id as id,group.name as name", new QFilter[0])) {
                treeModel.addGroup(group.getString("id"), group.getString("name"));
            }
            String cachedNodeId = getPageCache().get(CURRENT_NODE_CACHE);
            if (StringUtils.isNotBlank(cachedNodeId)) {
                // A cached group may no longer have any rule row, so it is added here, named from
                // its rule form or its id. A cached root id "0" adds nothing but still becomes
                // current.
                treeModel.addGroup(cachedNodeId, null);
                treeModel.setCurrentNodeId(cachedNodeId);
            }
        }
        return treeModel;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click with no node id is treated as a click on the root.
        String nodeId = evt.getNodeId() == null ? ROOT_ID : evt.getNodeId().toString();
        RuleTreeModel model = getTreeModel();
        // The search depth 1 covers only the root's direct children. A group not found there, for
        // example one whose first rule was saved after the tree was built, is looked up by name
        // and added; if the lookup finds nothing, addGroup names it from its rule form.
        if (!ROOT_ID.equals(nodeId) && model.getRoot().getTreeNode(nodeId, 1) == null) {
            DynamicObject group = QueryServiceHelper.queryOne("tcvat_rule_group", "name", new QFilter[]{new QFilter("id", "=", nodeId)});
            model.addGroup(nodeId, group == null ? null : group.getString("name"));
        }
        model.setCurrentNodeId(nodeId);
        getPageCache().put(CURRENT_NODE_CACHE, nodeId);
        BillList billList = getControl("billlistap");
        if (billList != null) {
            // No filter on the root shows every rule; any other node shows only rules whose group
            // is that node's id. Without the billlistap control only the model and cache change.
            billList.setFilter(ROOT_ID.equals(nodeId) ? null : new QFilter("group", "=", nodeId));
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("new".equals(operateKey)) {
            // The list's own "new" is replaced by opening the rule form of the current node.
            args.setCancel(true);
            addRule();
        } else if (args.getSource() instanceof Donothing && ALLOCATION.equals(operateKey)) {
            allocateSharePlan();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the plan list opened by allocateSharePlan reports back under this action id. Any
        // other return type, such as a closed list with no choice, is ignored.
        if (!ALLOCATION.equals(evt.getActionId()) || !(evt.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection plans = (ListSelectedRowCollection) evt.getReturnData();
        // The rules are read from the list selection as it is now, not from the ids passed to the
        // plan list as ruleidarray.
        Object[] ruleIds = this.getSelectedRows().getPrimaryKeyValues();
        if (plans.isEmpty() || ruleIds.length == 0) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(plans.size());
        for (ListSelectedRow planRow : plans) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planRow.getPrimaryKeyValue(), sharePlanFormId());
            if (plan == null) {
                continue;
            }
            DynamicObjectCollection ruleEntity = plan.getDynamicObjectCollection("ruleentity");
            Set<Long> present = new HashSet<>();
            // Rule ids already in the plan are collected first. Adding to this set also rejects a
            // rule id repeated in the selection.
            ruleEntity.forEach(r -> present.add(r.getLong("rule")));
            for (Object ruleId : ruleIds) {
                if (present.add(Long.valueOf(ruleId.toString()))) {
                    DynamicObject row = ruleEntity.addNew();
                    row.set("rule", Long.valueOf(ruleId.toString()));
                    // seq is the size after addNew, so the row's 1-based position. For example, a
                    // plan with 2 rule rows numbers its new row 3.
                    row.set("seq", ruleEntity.size());
                }
            }
            // A plan that gained no rule is still saved; a plan that no longer loads is skipped.
            changed.add(plan);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(ResManager.loadKDString("分配共享方案成功。", "AbstractRuleCollectTreeListPlugin_3", "taxc-tcvat"));
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }

    private void addRule() {
        Object nodeId = getTreeModel().getCurrentNodeId();
        // The strategy is chosen by the current node's group id. The root, or a group with no rule
        // form, gives a blank form id, and the user is told to pick a rule type.
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(nodeId == null ? null : nodeId.toString()).getFormId();
        if (StringUtils.isBlank(formId)) {
            getView().showTipNotification(ResManager.loadKDString("请先在左侧树上选择规则类型。", "AbstractRuleCollectTreeListPlugin_4", "taxc-tcvat"));
            return;
        }
        String org = singleFilterValue("org.id");
        Long createOrgId = StringUtils.isBlank(org) ? Long.valueOf(0L) : Long.valueOf(org);
        // With no single rule type chosen in the filter, the new rule is "private".
        String ruleType = StringUtils.isBlank(singleFilterValue("ruletype")) ? "private" : singleFilterValue("ruletype");
        // Subclass hook; when it refuses, it shows its own message and no form opens.
        if (!checkBeforeAddRule(createOrgId, ruleType, formId)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("ruletype", ruleType);
        if (createOrgId != 0L) {
            parameter.setCustomParam("createorg", createOrgId);
        }
        getView().showForm(parameter);
    }

    private void allocateSharePlan() {
        if (StringUtils.isBlank(sharePlanFormId())) {
            getView().showTipNotification(ResManager.loadKDString("当前规则不支持分配共享方案。", "AbstractRuleCollectTreeListPlugin_5", "taxc-tcvat"));
            return;
        }
        Object[] ruleIds = this.getSelectedRows().getPrimaryKeyValues();
        if (ruleIds.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要分配共享方案的规则。", "AbstractRuleCollectTreeListPlugin_6", "taxc-tcvat"));
            return;
        }
        // Reads org and ruletype of every selected rule, to check that they can share one plan.
        DynamicObjectCollection rules = QueryServiceHelper.query(getRuleEntity(), "org,ruletype", new QFilter[]{new QFilter("id", "in", ruleIds)});
        Set<String> orgIds = new HashSet<>(4);
        for (DynamicObject rule : rules) {
            // One private rule among the selected rules stops the whole allocation.
            if ("private".equals(rule.getString("ruletype"))) {
                getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_2", "taxc-tcvat"));
                return;
            }
            orgIds.add(rule.getString("org"));
        }
        // Exactly one creating org is needed. If the query returns no rows, for example because
        // the selected rules were deleted, the size is 0 and this error is also shown.
        if (orgIds.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择相同的“创建组织”的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tcvat"));
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(sharePlanFormId(), true);
        parameter.setCustomParam("ruleidarray", Arrays.asList(ruleIds));
        // rules.get(0) is safe here because one org means at least one row. The plan list is
        // limited to plans created by that org.
        parameter.getListFilterParameter().setFilter(new QFilter("createorg", "=", rules.get(0).getLong("org")));
        // The choice made in the plan list comes back to closedCallBack under the ALLOCATION
        // action id.
        parameter.setCloseCallBack(new CloseCallBack(this, ALLOCATION));
        getView().showForm(parameter);
    }

    /** The one value chosen in the list filter of the field, or null. */
    private String singleFilterValue(String field) {
        ControlFilter filter = this.getControlFilters().getFilters().get(field);
        // Null when the field has no filter, no value, several values, or a null value. Only a
        // single definite choice counts.
        if (filter == null || filter.getValue() == null || filter.getValue().size() != 1 || filter.getValue().get(0) == null) {
            return null;
        }
        return String.valueOf(filter.getValue().get(0));
    }

    /** The rule config entity the list shows. */
    private String getRuleEntity() {
        // The list's own bill form is used when the view gives one; otherwise the combined rule
        // config entity.
        if (getView() instanceof ListView && StringUtils.isNotBlank(((ListView) getView()).getBillFormId())) {
            return ((ListView) getView()).getBillFormId();
        }
        return "tcvat_all_rule_config";
    }

    /**
     * The tree of rule kinds: its root and the node the user is on (the root at first).
     */
    protected static class RuleTreeModel {
        private final TreeNode root;
        private Object currentNodeId = ROOT_ID;

        RuleTreeModel(TreeNode root) {
            this.root = root;
            // Starts the root with an empty children list, so addGroup can always append to it.
            root.setChildren(new ArrayList<>());
        }

        public TreeNode getRoot() {
            return root;
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        void setCurrentNodeId(Object currentNodeId) {
            this.currentNodeId = currentNodeId;
        }

        /** Adds a node for the group unless there is one; it is named after the group or else its rule form. */
        void addGroup(String groupId, String name) {
            // Skips a blank id, the root's own id, and a group that already has a node; the first
            // name given for a group wins.
            if (StringUtils.isBlank(groupId) || "0".equals(groupId) || root.getTreeNode(groupId, 1) != null) {
                return;
            }
            String text = name;
            if (StringUtils.isBlank(text)) {
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(groupId).getFormId();
                // A group with no name gets the display name of its rule form. With no rule form
                // either, the node shows the group id itself.
                text = StringUtils.isBlank(formId) ? groupId : String.valueOf(EntityMetadataCache.getDataEntityType(formId).getDisplayName());
            }
            root.getChildren().add(new TreeNode(ROOT_ID, groupId, text));
        }
    }
}
