/*
 * Runs the editor for share plans: the "planentity" entry lists plans as cards, and the current
 * plan's shared rules sit in "ruleentity" and its shared organizations in "orgentity". The
 * page-cache flag "createplan" controls when changing "createorg" or "taxpayertype" asks the user
 * to confirm clearing both entries. The flag is set to "false" around programmatic value changes
 * so they do not raise that prompt again. Saving drops blank entry rows, requires at least one
 * organization and one rule, and beforeSavePlan then checks duplicate plan names and conflicts
 * between difference-deduction rules. F7 lookups are narrowed by the user's permitted
 * organizations, the creating organization's subtree and the taxpayer type, and closing with
 * unsaved edits shows a summary of the changed fields.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tcvat.business.service.rule.DiffDeductionOpService;
import kd.taxc.tcvat.common.dto.SharePlanEntity;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;
import kd.taxc.tcvat.common.enums.SharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 共享方案
 */
public class SbxSharePlanFormPlugin extends AbstractSharePlanFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {
	
	/**
	 * Line break placed between messages when checkChangeData has more than one to join.
	 */
	private String SEPARATOR = System.getProperty("line.separator");
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("searchorg");
		BasedataEdit rule = (BasedataEdit)this.getView().getControl("rule");
		BasedataEdit createorg = (BasedataEdit)this.getView().getControl("createorg");
		rule.addBeforeF7ViewDetailListener(this::accept);
		createorg.addBeforeF7SelectListener(this);
	}


	@Override
	protected void initData() {
		super.initData();
		// planFieldMap pairs each plan field key with its card-entry column. confirmCallBack walks
		// these pairs to copy saved values back onto a card row when an edit is abandoned.
		planFieldMap.put("taxpayertype", "cartaxpayertype");
		planFieldMap.put("createorg", "carcreateorg");
		planFieldMap.put("autoshar", "entryautoshar");
	}
	
	@Override
	protected void planAdd(AfterDoOperationEventArgs args) {
		// Keeps the flag "false" while the base class adds the plan, so the values it sets do not
		// raise the clear-entries confirmation in propertyChanged. It is turned back to "true"
		// afterwards so later user edits do raise it.
		this.getPageCache().put("createplan", "false");
		super.planAdd(args);
		this.getPageCache().put("createplan", "true");
	}
	
	@Override
	protected void createNewPlan(int selectRow){
		super.createNewPlan(selectRow);
		//用户有权限的组织
		Long createOrg = null;
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        // Only queries the tax main data when the permission lookup returned a result with at
        // least one organization id.
        if (null != result && result.getData().size() > 0) {
            TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
            if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
            	createOrg = orgIdList.getData().get(0).getLong("taxorg.id");
            }
        }
		this.getModel().setValue("createorg", createOrg);
		setTaxPayerType(createOrg);
	}
	
	/**
	 * Derives the plan's taxpayer type from the organization's tax main data. It starts from
	 * "ybnsr" and is replaced by the taxpayertype of the first category entry of the first
	 * returned record, but only when both the record list and that entry collection are non-empty.
	 */
	protected void setTaxPayerType(Long createOrgId) {
		String taxPayerType = "ybnsr";
		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData()) &&
        		EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
        	 DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        	 if (EmptyCheckUtils.isNotEmpty(list)) {
        		 DynamicObject dy = list.get(0);
        		 taxPayerType = dy.getString("taxpayertype");
        	 }
        }
        this.getModel().setValue("taxpayertype", taxPayerType);
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        String key = e.getProperty().getName();
        //如果切换的是创建组织或纳税人类型，则弹框确认
        if("createorg".equals(key) || "taxpayertype".equals(key)){
        	String createplan = this.getPageCache().get("createplan");
        	if("true".equals(createplan)){
        		// Saves the previous value as text so confirmCallBack can restore it if the user
        		// declines: the string itself for taxpayertype, the organization's id for
        		// createorg, and an empty string when there was no value.
        		Object oldValue = e.getChangeSet()[0].getOldValue();
        		if(null == oldValue){
        			this.getPageCache().put("olddata","");
        		}else {
        			this.getPageCache().put("olddata","taxpayertype".equals(key)?oldValue.toString():((DynamicObject)oldValue).getString("id"));
        		}
        		// The field key is the callback id, which tells confirmCallBack which field to
        		// clear or restore.
        		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key,this);
				showConfirmCallBack(confirmCallBacks);
        	}
        }
    }
	
	/**
	 * Counts entry rows that actually hold a rule or an organization. When both counts are zero
	 * there is nothing to lose, so no dialog is shown and the new value stands without being
	 * confirmed.
	 */
	protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
		DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity("ruleentity");
		long rule = ruleEntity.stream().filter(r -> null != r.getDynamicObject("rule")).count();
		DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
		long org = orgEntity.stream().filter(r -> null != r.getDynamicObject("org")).count();
		if (rule == 0 && org == 0) {
			return;
		}
		// Custom captions replace the default Yes/No texts: No means return to editing, Yes means
		// confirm the change.
		Map<Integer, String> btnNameMaps = new HashMap<>(2);
		btnNameMaps.put(MessageBoxResult.No.getValue(),
				ResManager.loadKDString("返回编辑", "SbxSharePlanFormPlugin_1", "taxc-tcvat"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确认", "SbxSharePlanFormPlugin_2", "taxc-tcvat"));
		MessageBoxOptions options = MessageBoxOptions.YesNo;

		String callBackId = confirmCallBacks.getCallBackId();
		// The message names the field being changed, picked from the callback id: creating
		// organization for "createorg", taxpayer type otherwise.
		String msg = String.format(ResManager.loadKDString("修改%s将清空共享规则及共享组织，\r\n您确定要修改吗？",
				"SbxSharePlanFormPlugin_3", "taxc-tcvat"),
				"createorg".equals(callBackId) ? ResManager.loadKDString("创建组织",
						"SbxSharePlanFormPlugin_4", "taxc-tcvat") : ResManager
						.loadKDString("纳税人类型", "SbxSharePlanFormPlugin_8", "taxc-tcvat"));
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String fieldKey = messageBoxClosedEvent.getCallBackId();

		// 如果创建组织发生改变，则 清空规则分录与共享范围分录
		if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// On confirmation both entries are emptied and the "ruleadd" and "orgadd"
				// operations are invoked, so editing starts over for the new organization.
				this.getModel().deleteEntryData("ruleentity");
				this.getModel().deleteEntryData("orgentity");
				this.getView().invokeOperation("ruleadd");
				this.getView().invokeOperation("orgadd");
				DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
				if(null == createorg){
					 return;
				}
				// The taxpayer type is recomputed inside beginInit/endInit so this programmatic
				// change does not raise propertyChanged and a second confirmation. updateView is
				// then needed to show the value that was set in init mode.
				this.getModel().beginInit();
				this.setTaxPayerType(createorg.getLong("id"));
				this.getModel().endInit();
				this.getView().updateView("taxpayertype");
			}else{
				// On decline the old value is written back with the flag off, so the restore does
				// not prompt again. The flag is then turned on again. The cached value is an id
				// string, or empty when the field had no value before.
				this.getPageCache().put("createplan", "false");
				this.getModel().setValue("createorg", this.getPageCache().get("olddata"));
				this.getPageCache().put("createplan", "true");
			}
		}
		
		// 如果纳税人类型发生改变，则 清空规则分录与共享范围分录
		if (StringUtil.equalsIgnoreCase(fieldKey, "taxpayertype")) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.getModel().deleteEntryData("ruleentity");
				this.getModel().deleteEntryData("orgentity");
				this.getView().invokeOperation("ruleadd");
				this.getView().invokeOperation("orgadd");
			}else{
				this.getPageCache().put("createplan", "false");
				this.getModel().setValue("taxpayertype", this.getPageCache().get("olddata"));
				this.getPageCache().put("createplan", "true");
			}
		}

		// Confirming a card switch turns the flag off before the old row is reloaded. It is not
		// set back to "true" in this method.
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())
				&& StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
			this.getPageCache().put("createplan", "false");
		}
		// 如果放弃信息的变更，则需要还原方案数据
		if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// Yes discards edits to the card at cached index "oldRow" by reloading its saved
				// plan from the database. The field values are copied back through planFieldMap,
				// and the rule and organization rows are rebuilt: enabled rules only, all
				// organizations. If the plan was never saved, loadPlanData returns null and the
				// row is deleted. Either way the row at "newRow" is then selected, while No
				// reselects "oldRow".
				String oldRow = getPageCache().get("oldRow");
				DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
				DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
				DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
				if (null != planRow) {
					// Only rules whose rule.enable is "1" are restored, matching what
					// innerLoadData shows on first load.
					List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity").stream()
							.filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))
							.map(o -> o.getString("rule.id")).collect(Collectors.toList());
					List<String> orgList = planRow.getDynamicObjectCollection("orgentity").stream()
							.map(o -> o.getString("org.id")).collect(Collectors.toList());

					for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
						oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
					}
					// The old row must be current before the entries are cleared and refilled,
					// because ruleentity and orgentity belong to the current plan row.
					this.getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
					this.getModel().deleteEntryData("ruleentity");
					ruleList.stream().forEach(o -> {
						int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
						this.getModel().setValue("rule", Long.valueOf(o), subRowIndex);
					});
					this.getModel().deleteEntryData("orgentity");
					orgList.stream().forEach(o -> {
						int subRowIndex = this.getModel().createNewEntryRow("orgentity");
						this.getModel().setValue("org", Long.valueOf(o), subRowIndex);
					});
					getView().updateView("planentity");
				} else {
					this.getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
				}
				selectListRow(Integer.parseInt(getPageCache().get("newRow")));
			} else {
				selectListRow(Integer.parseInt(getPageCache().get("oldRow")));
			}
			return;
		}
		super.confirmCallBack(messageBoxClosedEvent);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// On "save", the current plan's card name is read first so the error messages below can
		// name it.
		String operateKey = ((FormOperate)args.getSource()).getOperateKey();
		if(StringUtil.equalsIgnoreCase(operateKey, "save")){
			String planName = ((DynamicObject)this.getModel().getEntryEntity("planentity").get(getSelectRows())).getString("carname");
			DynamicObjectCollection orgentiy = this.getModel().getEntryEntity("orgentity");
			// Seq is 1-based, and each earlier deletion shifts later rows up by one. Subtracting i
			// turns a seq into the current 0-based index. Example: blank rows at seq 2 and 4 give
			// indexes 2-1=1, then 4-2=2, which is where the former seq 4 sits after the first
			// deletion. This relies on seq ascending in row order.
			List<Integer> emptySeqList = orgentiy.stream().filter(o2 -> null == o2.getDynamicObject("org")).map(o2 -> o2.getInt("seq")).collect(Collectors.toList());
			for (int i = 1; i <= emptySeqList.size(); i++) {
				this.getModel().deleteEntryRow("orgentity", emptySeqList.get(i - 1) - i);
			}
			int orgentityCount = this.getModel().getEntryEntity("orgentity").getRowCount();
			// After pruning, a plan with no shared organization cancels the save with an error
			// that names the plan. The rule check below follows the same pattern.
			if (orgentityCount == 0) {
				String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误：请至少选择一个被共享组织。", "SharingPlanEdit_5", "taxc-tcvat"),planName);
				this.getView().showErrorNotification(errMsg);
				args.setCancel(true);
				return;
			}
			DynamicObjectCollection ruleentity = this.getModel().getEntryEntity("ruleentity");
			List<Integer> ruleEmptySeqList = ruleentity.stream().filter(o2 -> null == o2.getDynamicObject("rule")).map(o2 -> o2.getInt("seq")).collect(Collectors.toList());
			for (int i = 1; i <= ruleEmptySeqList.size(); i++) {
				this.getModel().deleteEntryRow("ruleentity", ruleEmptySeqList.get(i - 1) - i);
			}
			int ruleentityCount = this.getModel().getEntryEntity("ruleentity").getRowCount();
			if(ruleentityCount == 0){
				String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误：请至少选择一条共享规则。", "SharingPlanEdit_6", "taxc-tcvat"),planName);
				this.getView().showErrorNotification(errMsg);
				args.setCancel(true);
				return;
			}
		}
		// Deleting shared organizations is always cancelled here and replaced by an OK/Cancel
		// confirmation. Its "orgDeleteConform" callback passes through confirmCallBack to the base
		// class.
		if(args.getSource() instanceof DeleteEntry){
			DeleteEntry deleteEntry = ((DeleteEntry)args.getSource());
			if("deleteorg".equals(deleteEntry.getOperateKey())){
				args.setCancel(true);
				EntryGrid entrye = (EntryGrid)this.getControl("orgentity");
				entrye.getSelectRows();
				this.getModel().getEntryRowEntity("orgentity", entrye.getSelectRows()[0]).getString("orgid.name");
				
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform",this);
				Map<Integer, String> btnNameMaps = new HashMap<>();
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
						ResManager.loadKDString("取消", "SharingPlanEdit_8", "taxc-tcvat"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("确定", "SharingPlanEdit_9", "taxc-tcvat"));
				String msg=String.format(ResManager.loadKDString("删除选中的被共享组织后将无法恢复，是否确定删除？", "SharingPlanEdit_10", "taxc-tcvat"));
				this.getView().showConfirm(msg,"",MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			}
		}
		// The base class runs even when the operation was cancelled above.
		super.beforeDoOperation(args);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// For "plandel" and "save", writes an operation log entry under "zzs" with the user, plan
		// number, creating organization name and plan name. The entry is only written when
		// SharingPlanOperateEnum maps the operation key and a creating organization is set. All
		// these values are read before super runs.
		String operateKey = args.getOperateKey();
		// 获取当前登录用户
		String userName = RequestContext.get().getUserName();
		//获取单据编号
		Object number = this.getModel().getValue("number");
		//创建组织
		DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");

		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
			// After a plan is deleted the flag is turned off, so selecting another row does not
			// prompt to clear entries.
			this.getPageCache().put("createplan", "false");
			Map<String,String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
			if (!operateMap.isEmpty() && this.getModel().getValue("createorg")!=null){
				String msg = String.format(ResManager.loadKDString("用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案","SbxSharePlanFormPlugin_9", "taxc-tcvat"),
						userName,number,createorg.getString("name"),name.getLocaleValue());
				OperatorDialogUtils.operateDialog("zzs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), msg);
			}
		}
		if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
			OperationResult result = args.getOperationResult();
			// The flag is only turned off when the save succeeded. A failed save keeps the change
			// confirmation active.
			if(result.isSuccess()){
				this.getPageCache().put("createplan", "false");
			}
			Map<String,String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
			if (!operateMap.isEmpty() &&  this.getModel().getValue("createorg")!=null){
				String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案","SbxSharePlanFormPlugin_10", "taxc-tcvat"),
						userName,number,createorg.getString("name"),name.getLocaleValue());
				OperatorDialogUtils.operateDialog("zzs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), msg);
			}
		}
		super.afterDoOperation(args);
	}
	/*
	 * 添加按钮提示
	 * @see kd.bos.form.control.events.ItemClickListener#beforeItemClick(kd.bos.
	 * form.control.events.BeforeItemClickEvent)
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close")) {
			String resultMsg = checkChangeData();
			if (StringUtil.isNotBlank(resultMsg)) {
				evt.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.No.getValue(),
						ResManager.loadKDString("返回编辑", "SharingPlanEdit_14", "taxc-tcvat"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("直接退出", "SharingPlanEdit_15", "taxc-tcvat"));
				MessageBoxOptions options = MessageBoxOptions.YesNo;
				String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改。", "SharingPlanEdit_16", "taxc-tcvat");
				this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks,
						btnNameMaps);
			}
		}
	}
	
	/**
	 * Builds the unsaved-change summary for the selected card, where an empty string means nothing
	 * to report. If there are no plans the result is empty. If the model id is null or 0, a fixed
	 * "not saved" message is returned. Otherwise the card is compared field by field with its
	 * saved copy from loadPlanDatas.
	 */
	private String checkChangeData() {
		DynamicObjectCollection planCollection = this.getModel().getEntryEntity("planentity");
		if(planCollection.isEmpty()){
			return "";
		}
		DynamicObject newPlan = getPlanObject((DynamicObject)planCollection.get(this.getSelectRows()));
		StringBuilder msg = new StringBuilder();
		//若为新增方案且未保存
		Long planId = (Long)this.getModel().getValue("id");
		if(planId == null || planId == 0L){
			String name = ResManager.loadKDString("新增共享方案均未保存。", "SharingPlanEdit_17", "taxc-tcvat");	
			msg.append(name);
			return msg.toString();
		}
		//其余情况均为已保存方案
		DynamicObject[] planObject = loadPlanDatas();
		// Saved plans are keyed by id text. A card id missing from the map, meaning not visible
		// among the permitted organizations' plans, is reported as a new unsaved plan.
		Map<String, DynamicObject> oldPlanMap = Arrays.stream(planObject).collect(Collectors.toMap(a -> a.getString("id"), b -> b));
		StringBuilder words = new StringBuilder();
		String newName = newPlan.getLocaleString("name").getLocaleValue();
		String id = newPlan.getString("id");	
		//方案ID不在已保存方案中，为新增未保存的方案
		if (!oldPlanMap.containsKey(id)) {
			String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案，还未保存。",
					"SharingPlanEdit_18", "taxc-tcvat"), newName);
			if(StringUtil.isBlank(msg)){
				msg.append(name);
			}else{
				msg.append(SEPARATOR).append(name);
			}			
		}
		// 已保存的方案，比较变更字段
		else{
			DynamicObject oldPlan = oldPlanMap.get(id);
			// Saved-side lists: ids of enabled rules and of every organization row. The
			// current-side lists below skip rows without a rule or an organization, so blank new
			// rows do not count as a change.
			List<String> ruleEntityList = oldPlan.getDynamicObjectCollection("ruleentity").stream()
					.filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))
					.map(o -> o.getString("rule.id")).collect(Collectors.toList());
					List<String> orgEntityList = oldPlan.getDynamicObjectCollection("orgentity").stream()
							.map(o -> o.getString("org_id")).collect(Collectors.toList());
			String oldName = oldPlan.getLocaleString("name").getLocaleValue();
			String oldTaxPayerType = oldPlan.getString("taxpayertype");
			
			List<String> ruleList = new ArrayList<>();
			List<String> orgList = new ArrayList<>();
			DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
			ruleCol.stream()
			.filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))
			.forEach(ruleRow -> {
				ruleList.add(ruleRow.getString("rule.id"));
			});
					DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
					orgCol.stream()
					.filter(r -> null != r.getDynamicObject("org"))
					.forEach(orgRow -> {
						orgList.add(orgRow.getDynamicObject("org").getString("id"));
					});
		    String newTaxPayerType = newPlan.getString("taxpayertype");
            
            if (!StringUtil.equals(newName, oldName)) {
				String name = ResManager.loadKDString("方案名称", "SharingPlanEdit_19", "taxc-tcvat");
				words.append(name).append(",");
			}
			if (!StringUtil.equals(newTaxPayerType, oldTaxPayerType)) {
				String name = ResManager.loadKDString("适用纳税人类型", "SharingPlanEdit_20", "taxc-tcvat");
				words.append(name).append(",");
			}
			// Auto-share is compared only when both objects carry the property, so its absence on
			// either side is never reported.
			if (oldPlan.containsProperty("autoshar") && newPlan.containsProperty("autoshar")) {
				String newAutoshar = newPlan.getString("autoshar");
				String oldAutoshar = oldPlan.getString("autoshar");
				if(!newAutoshar.equals(oldAutoshar)) {
					String name = ResManager.loadKDString("自动共享", "SharingPlanEdit_21", "taxc-tcvat");
					words.append(name).append(",");
				}
			}
			// isEqualCollection ignores order but counts repeats, so reordering rows is not a
			// change, while adding a duplicate rule is.
			if(!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)){
				String name = ResManager.loadKDString("共享规则卡片", "SharingPlanEdit_22", "taxc-tcvat");
				words.append(name).append(",");
			}
			if(!CollectionUtils.isEqualCollection(orgList, orgEntityList)){
				String name = ResManager.loadKDString("被共享范围", "SharingPlanEdit_23", "taxc-tcvat");
				words.append(name).append(",");
			}
			String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "SharingPlanEdit_24", "taxc-tcvat"), newName);
			if(StringUtil.isNotBlank(words)){
				// Drops the trailing comma, e.g. "方案名称,被共享范围," becomes "方案名称,被共享范围", before the
				// list is appended after the plan heading.
				words.deleteCharAt(words.lastIndexOf(","));
				if(StringUtil.isBlank(msg)){
					msg.append(name).append(words);
				}else{
					msg.append(SEPARATOR).append(name).append(words);
				}		
			}
		}
		return msg.toString();
	}
	
	/**
	 * Reports whether a card differs from its saved plan: the five key fields, enabled rule ids or
	 * organization ids compared as unordered collections. It returns false when there is no saved
	 * plan. Unlike checkChangeData, organization rows here are not filtered for empty values.
	 */
	protected boolean isDataChange(DynamicObject newRowPlan,DynamicObject planRow) {
		if(ObjectUtils.isNotEmpty(planRow)){
			DynamicObject newRowObject = this.getPlanObject(newRowPlan);
			List<String> ruleEntityList = planRow.getDynamicObjectCollection("ruleentity").stream()
					.filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))
					.map(o -> o.getString("rule.id")).collect(Collectors.toList());
					List<String> orgEntityList = planRow.getDynamicObjectCollection("orgentity").stream()
							.map(o -> o.getString("org.id")).collect(Collectors.toList());
					List<String> planEntity = this.getPlanNeedChackFileds(planRow);
					
					List<String> ruleList = new ArrayList<>();
					List<String> orgList = new ArrayList<>();
					DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
					ruleCol.stream()
					.filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))
					.forEach(ruleRow -> {
						ruleList.add(ruleRow.getString("rule.id"));
					});
							DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection("orgentity");
							orgCol.stream().forEach(orgRow -> {
								orgList.add(orgRow.getString("org.id"));
							});
			
			//获取用于比较的方案数据
			List<String> plan = this.getPlanNeedChackFileds(newRowObject);
			if(!CollectionUtils.isEqualCollection(plan, planEntity) 
					|| !CollectionUtils.isEqualCollection(ruleList, ruleEntityList)
					|| !CollectionUtils.isEqualCollection(orgList, orgEntityList)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The five fields compared in isDataChange. Since isEqualCollection ignores order, two plans
	 * with the same values in different fields would compare equal.
	 */
	protected List<String> getPlanNeedChackFileds(DynamicObject planRow){
		return Arrays.asList(planRow.getString("number"),
				planRow.getString("name"),
				planRow.getString("taxpayertype"),
				planRow.getString("autoshar"),
				planRow.getString("createorg.id"));
	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		if(StringUtil.equalsIgnoreCase(event.getProperty().getName(), "createorg")){
			//过滤有权限的组织
			List<Long> createOrgList = new ArrayList<>(10);
			 TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
		        if (null != result && result.getData().size() > 0) {
		            TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
		            if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
		            	createOrgList = orgIdList.getData().stream().map(o -> o.getLong("taxorg.id")).collect(Collectors.toList());
		            }
		        }
			event.getCustomQFilters().add(new QFilter("id", "in", createOrgList));
		}
	}
	
	/**
	 * Limits the shared-organization lookup. A creating organization is required, and without one
	 * the lookup is cancelled with an error. The candidates are its subordinate organizations that
	 * have tax main data with the same taxpayer type, minus those already chosen. The list's
	 * existing filters are cleared first, so only these custom filters apply.
	 */
	protected void setOrgFilter(BeforeF7SelectEvent event) {
		DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
		if(org == null){
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "SbxSharePlanFormPlugin_5", "taxc-tcvat"));
			event.setCancel(true);
			return;
		}
		List<Long> orgList = new ArrayList<>();
		orgList.add(Long.valueOf(org.getLong("id")));
		List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList,
				true);
		
		//过滤创建组织下符合条件的组织
		subOrgIds = filterByCondition(subOrgIds);
		
		((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().clear();
		
		// 过滤出已选择的组织
		DynamicObjectCollection selectedOrgCollection = this.getModel().getEntryEntity("orgentity");
		// Rows without a primary key or without an organization are left out of the exclusion
		// list.
		List<Long> selectedOrgIds = selectedOrgCollection.stream()
		.filter(o -> o.getPkValue() != null && o.getDynamicObject("org") != null)
		.map(v -> v.getLong("org.id"))
		.collect(Collectors.toList());
		event.getCustomQFilters().add(new QFilter("id", "not in", selectedOrgIds));
		event.getCustomQFilters().add(new QFilter("id", "in", subOrgIds.toArray()));
		
		event.getCustomQFilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
	}

	/**
	 * Keeps an organization only when the first category entry of its tax main data is enabled
	 * ("1") and has the plan's taxpayer type. Records with no category entries are dropped. The
	 * returned values are the taxorg ids of the matching records.
	 */
	private List<Long> filterByCondition(List<Long> subOrgIds) {
		String synsrlx = (String)this.getModel().getValue("taxpayertype");
		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(subOrgIds);
		subOrgIds = result.getData().stream().filter(d -> {
			DynamicObjectCollection categoryentryentity = d.getDynamicObjectCollection("categoryentryentity");
			if (EmptyCheckUtils.isEmpty(categoryentryentity)) {
				return false;
			}
			DynamicObject object = categoryentryentity.get(0);
			return Objects.equals(object.getString("enable"), "1") && Objects.equals(object.getString("taxpayertype"), synsrlx);
		}).map(s-> s.getLong("taxorg.id")).collect(Collectors.toList());
		return subOrgIds;
	}
	
	/**
	 * Limits the rule lookup to rules that belong to the creating organization, are of type
	 * "public", have the plan's taxpayer type, are enabled and sit under the ruleGroupParentID
	 * group. Rules already chosen are excluded. The lookup is cancelled when no creating
	 * organization is set.
	 */
	protected void setRuleFilter(BeforeF7SelectEvent event){
		DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
		// 过滤出已选择的规则
		List<Long> ruleIds = rules.stream()
				.filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null)
				.map(v -> v.getLong("rule.id"))
				.collect(Collectors.toList());
		QFilter ruleIdsFilter = new QFilter("id","not in",ruleIds);
		DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
		if(createOrg == null){
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "SbxSharePlanFormPlugin_5", "taxc-tcvat"));
			event.setCancel(true);
			return;
		}
		QFilter orgFilter = new QFilter("org","=",createOrg.getLong("id"));
		QFilter ruletypeFilter = new QFilter("ruletype","=","public");
		QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", this.getModel().getValue("taxpayertype"));
		QFilter enableFilter = new QFilter("enable","=","1");
		QFilter groupIdFilter = new QFilter("group.parent","=",Long.valueOf(ruleGroupParentID()));
		event.getCustomQFilters().add(orgFilter);
		event.getCustomQFilters().add(ruletypeFilter);
		event.getCustomQFilters().add(taxpayertypeFilter);
		event.getCustomQFilters().add(groupIdFilter);
		event.getCustomQFilters().add(ruleIdsFilter);
		event.getCustomQFilters().add(enableFilter);
		// The group parent id is also passed to the list form as custom parameter "parent", and
		// approved-state display is switched off.
		event.getFormShowParameter().setCustomParam("parent", ruleGroupParentID());
		((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);
	}
	
	/**
	 * 所用规则的所属分组的父节点
	 * 
	 * @return
	 */
	protected String ruleGroupParentID() {
		return "1874049518841207808";
	}
	
	

	/**
	 * Appends a card row for a saved plan and makes it current, so the rule and organization rows
	 * added next belong to it. Creator and creation time come from the plan, but modifier and
	 * modify time are set to the current user and now. The saved entry ids are kept in ruleentryid
	 * and orgentryid.
	 */
	protected void innerLoadData(DynamicObject planRow) {
		int rowIndex = this.getModel().createNewEntryRow("planentity");
		this.getModel().setValue("id", planRow.get("id"), rowIndex);
		setCardViewField(planRow,rowIndex);
		this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
		this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
		this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
		this.getModel().setValue("modifytime", new Date(), rowIndex);
		this.getModel().setEntryCurrentRowIndex("planentity", rowIndex);
		
		DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
		// Disabled rules are not loaded into the card, which matches the enabled-only comparisons
		// in checkChangeData and isDataChange.
		ruleCol.stream().filter(r -> "1".equals(r.getString("rule.enable"))).forEach(ruleRow -> {
			int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
			this.getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
			this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
		});
		
		DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
		orgCol.stream().forEach(orgRow -> {
			int subRowIndex = this.getModel().createNewEntryRow("orgentity");
			this.getModel().setValue("org", orgRow.get("org"), subRowIndex);
			this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
		});
	}
	
	/**
	 * Loads every plan whose creating organization is among the user's permitted organizations,
	 * newest first, with the entry rows in seq order. If the permission query fails, the
	 * organization list stays empty.
	 */
	protected DynamicObject[] loadPlanDatas() {
		List<Long> orgIds = new ArrayList<>(10);
		TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (result != null && result.isSuccess()) {
        	orgIds = result.getData();
        }
		return BusinessDataServiceHelper.load(getSharePlanEntityName(), "id,status,enable,ruleentity.seq," +
				"orgentity.seq,autoshar,number,name,taxpayertype,createorg,autoshar,ruleentity.rule,orgentity.org," +
				"creator,createtime,modifier,modifytime", new QFilter[] {new QFilter("createorg", "in", orgIds)},"createtime desc,ruleentity.seq asc,orgentity.seq asc");
	}
	
	/**
	 * Loads one plan by id with the same field list as loadPlanDatas. A null result marks a plan
	 * that was never saved, and confirmCallBack deletes its row in that case.
	 */
	protected DynamicObject loadPlanData(Long id) {
		return BusinessDataServiceHelper.loadSingle(getSharePlanEntityName(), "id,status,enable,ruleentity.seq," +
				"orgentity.seq,autoshar,number,name,taxpayertype,createorg,autoshar,ruleentity.rule,orgentity.org," +
				"creator,createtime,modifier,modifytime", new QFilter[] {new QFilter("id","=",id)});
	}
	
	/**
	 * Entity whose records are the plans; loadPlanDatas and loadPlanData query it.
	 */
	protected String getSharePlanEntityName() {
		return "tcvat_sbx_shareplan";
	}
	
	/**
	 * An index of -1 falls back to the first row. createorg and taxpayertype stay editable only
	 * while the plan is unsaved (id 0), since changing them later would break the saved rules and
	 * organizations.
	 */
	protected void afterRestPlanName(Integer startRowIndex) {
		if (-1 == startRowIndex) {
			startRowIndex = 0;
		}
		// 查询方案分录的数据
		DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
		if (planentities != null && planentities.length > 0) {
			// 如果方案主键为空则是新增则可修改创建组织否则不可更改
			if (0L == planentities[0].getLong("id")) {
				this.getView().setEnable(true, new String[] { "createorg", "taxpayertype" });
			} else {
				this.getView().setEnable(false, new String[] { "createorg", "taxpayertype" });
			}
		}
	}
	
	/**
	 * 保存前校验
	 * @return
	 */
	protected boolean beforeSavePlan() {
		DynamicObjectCollection planentityCollection = this.getModel().getEntryEntity("planentity");
		int planCount = planentityCollection.getRowCount();
		if (planCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "SbxSharePlanFormPlugin_6", "taxc-tcvat"));
			return false;
		}
		if(planNameRepeat(planentityCollection)) {
			return false;
		}

		if (diffRuleShareRepeat()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 检验共享规则配置重复冲突
	 * @return 存在重复时返回 true
	 */
	private boolean diffRuleShareRepeat() {
		DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
		DynamicObjectCollection orgs = this.getModel().getEntryEntity("orgentity");
		//取共享规则中不同抵扣的规则id
		List<Long> diffRuleIds = rules.stream()
				.filter(r -> "diff".equals(r.getDynamicObject("rule").getString("group.number")) 
						&& "bqsjkce".equals(r.getDynamicObject("rule").getString("deductproject")))
				.map(r -> r.getDynamicObject("rule").getLong("id")).collect(Collectors.toList());
		// Full difference-rule records are loaded by id, because the DiffDeductionOpService checks
		// compare their entries.
		DynamicObject[] diffRules = BusinessDataServiceHelper.load(diffRuleIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_rule_diff"));
		List<Long> orgIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
		if (diffRules.length == 0) {
		    //无不同抵扣规则 不需要检验 直接返回
            return false;
        }
		//1.  检验：同一份方案下的共享规则之间是否重复
		if(diffRules.length > 1) {
			String errMsg = DiffDeductionOpService.diffPublicRuleEntryRepeat(diffRules, diffRules);
			if (StringUtil.isNotBlank(errMsg)) {
				this.getView().showErrorNotification(errMsg);
				return true;
			}
		}
		
		//2.  检验：共享规则是否与共享组织下已启用的私有不同抵扣规则重复
		DynamicObject[] privateRules = BusinessDataServiceHelper.load("tcvat_rule_diff", MetadataUtil.getAllFieldToQuery("tcvat_rule_diff"), new QFilter[]{new QFilter("org", "in", orgIds),
				new QFilter("enable", "in", "1"), new QFilter("ruletype", "in", "private")});
		if (privateRules.length > 0) {
			String errMsg = DiffDeductionOpService.diffPublicRuleRepeatWithPrivate(diffRules, privateRules);
			if (StringUtil.isNotBlank(errMsg)) {
				this.getView().showErrorNotification(errMsg);
				return true;
			}
		}
		//3.  检验：共享规则是否与其他包含相同共享组织的已保存方案的共享规则重复
		QFilter[] qFilters = {new QFilter("number", "!=", this.getModel().getValue("number")),
				new QFilter("orgentity.org", "in", orgIds),
				new QFilter("ruleentity.rule.deductproject", "=", "bqsjkce")};
		List<SharePlanEntity> plans = DiffDeductionOpService.querySharePlanByFilters(qFilters);
		if (CollectionUtils.isNotEmpty(plans)) {
			List<DynamicObject> orgObjs = orgs.stream().map(o -> o.getDynamicObject("org")).collect(Collectors.toList());
			String errMsg = DiffDeductionOpService.diffPublicRuleRepeatWithPublic(diffRules, orgObjs, plans);
			if (StringUtil.isNotBlank(errMsg)) {
				this.getView().showErrorNotification(errMsg);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 判断方案名称是否重复
	 * @param planentityCollection
	 * @return
	 */
	private boolean planNameRepeat(DynamicObjectCollection planentityCollection) {
		Set<String> planMap = new HashSet<>(planentityCollection.size());
		for (int row = 0; row < planentityCollection.size(); ++row) {
            String planName = ((DynamicObject)planentityCollection.get(row)).getString("carname");
            String planCreateOrg = ((DynamicObject)planentityCollection.get(row)).getDynamicObject("carcreateorg").getString("id");
            String uniqueFields = planName+planCreateOrg;
            if (planMap.contains(uniqueFields)) {
                String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SbxSharePlanFormPlugin_7", "taxc-tcvat"),planName);
                this.getView().showErrorNotification(errMsg);
                return true;
            }
            planMap.add(uniqueFields);
		}
		return false;
	}

	@Override
	protected void setVisible() {
		super.setVisible();
		int row = this.getModel().getEntryRowCount("planentity");
		if (row > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_save","bar_del" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save","bar_del" });
		}
	}

	@Override
	public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
		beforeF7ViewDetailEvent.setCancel(true);
		Object pkId = beforeF7ViewDetailEvent.getPkId();
		DynamicObject prepayRuleObject =
				QueryServiceHelper.queryOne("tcvat_all_rule_config","group",  new QFilter[] { new QFilter("id", "=", pkId) });
		String formId =  RuleTypeStrategyEnum.getStrategyByGroupId(prepayRuleObject.getString("group"))
				.getFormId();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPkId(pkId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}
}
