/*
 * Drives a dimension-provision screen whose left tree panel ends up hidden and whose right side
 * shows an account tab form opened inside container accountselecttab. On new data it resolves the
 * tax plan for the org, period and draft purpose. It then writes a "true" flag into the custom
 * params for each provision dimension the plan lists, either accountorg or businessdimension.
 * Finally it focuses a node and triggers a click, and treeNodeClick opens the embedded form with
 * the current status and custom params.
 */
package kd.taxc.tcvat.formplugin.account.dimprovision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;

/**
 * <p>
 * 维度计提界面-账目树形插件
 * </p>
 */
public class AccountTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /**
     * Key of the tree control; both the click and the child-query listeners attach to it.
     */
    private static final String KEY_TREEVIEW = "treeviewap";
     /**
      * Used only to resolve the tax plan id in afterCreateNewData.
      */
     private TcvatDraftService tcvatDraftService = new TcvatDraftService();

    /*******************************服务端生命周期回调事件处理********************************/

    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView)getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeQueryListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

		// A missing orgid becomes "0"; a missing draftpurpose becomes the text "null" through
		// String.valueOf.
		String orgid = String.valueOf(customParams.getOrDefault("orgid", "0"));
		String startdate = (String)customParams.get("skssqq");
		String enddate = (String)customParams.get("skssqz");
		String draftPurpose = String.valueOf(customParams.get("draftpurpose"));

		// 获取计提方案
		Long accrualplanId = tcvatDraftService.getTaxPlan(String.valueOf(customParams.get("templatetype")), orgid, startdate,
				enddate, draftPurpose);

		// A plan id of 0 means no plan was found, so no dimension flags are set.
		if (accrualplanId.compareTo(0L) == 0) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.left, true);
		}else {
			//计提方案 
			TaxResult<List<DynamicObject>> provisionPlanResult=ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(accrualplanId));
			if(EmptyCheckUtils.isNotEmpty(provisionPlanResult.getData())) {
				// Only the first returned plan is read; its dimensions are stored as one
				// comma-separated string.
				String provisiondimension = provisionPlanResult.getData().get(0).getString("provisiondimension");
				// For example, "accountorg,businessdimension" sets both flags, "accountorg" sets
				// one, and any other token is ignored.
				String[] split = provisiondimension.split(",");
				for (String string : split) {
					if("accountorg".equals(string)) {
						customParams.put("accountorg", "true");
					}else if("businessdimension".equals(string)) {
						customParams.put("businessdimension", "true");
					}
				}
			}
		}

		// 隐藏树
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		// The panel is hidden whether or not a plan was found.
		splitContainer.hidePanel(SplitDirection.left, true);
		//初始化节点模拟第一次点击
		TreeView treeView = (TreeView)getView().getControl(KEY_TREEVIEW);
		// This node has id "node1" and an empty parent id, and it is never added to the tree.
		TreeNode node = new TreeNode("","node1","root node");
		treeView.focusNode(node);
		treeView.treeNodeClick(node.getParentid(),node.getId());

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView treeView = (TreeView)this.getControl(KEY_TREEVIEW);
        // Only one node can be selected at a time.
        treeView.setMulti(false);

        // The root gets id "0", an empty child list and is expanded at bind time.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]));
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand("0");
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        // Appends whatever loadChildNode returns for the expanded node's id.
        treeView.addNodes(loadChildNode(nodeId));
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Runs the interface's default handling before opening the form.
        TreeNodeClickListener.super.treeNodeClick(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter  param = new FormShowParameter();
		// The embedded tab reuses this form's status and the map from getCustomParams. That map is
		// where afterCreateNewData wrote the dimension flags, alongside the org and period values.
		param.setFormId(DeclarePageType.TCVAT_YBNSR_PAGE2_ACCOUNT_TAB.getEntity());
		param.setStatus(formShowParameter.getStatus());
		param.setCustomParams(formShowParameter.getCustomParams());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("accountselecttab");
        this.getView().showForm(param);
    }

    private List<TreeNode> loadChildNode(String parentId) {
        List<TreeNode> childNodes = new ArrayList<>();

        return childNodes;

    }
    
}
