/*
 * Form plugin for a rule bill that keeps several suffixed entry grids (entryentity, entryentity1
 * to entryentity4) in step with header switches and drives an advanced-configuration step for a
 * grid row. On new data it applies defaults from the caller's custom parameters and looks up the
 * taxpayer type for the org, and later org changes repeat that lookup. The setadvancedconf
 * operations run in order: beforeDoOperation vets the focused row, afterDoOperation hands that
 * row's data to RuleTemplateService, and closedCallBack writes the returned vatrate back into the
 * grid's focused row. A confirm callback with id enable reactivates a linked disabled
 * tcvat_rule_wkpsr rule.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * Registered as F7 listener on its own picker fields, so beforeF7Select receives their
 * list-opening events.
 */
public class JjdjRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
	/**
	 * Builds a new RuleService on every call; no instance is kept between events.
	 */
	public RuleService getRuleService() {
		return new RuleService();
	}

	@Override
	public void initialize() {
		// Registers this plugin on the four amount/table picker pairs and on not_jjdj_type; only
		// not_jjdj_type gets extra parameters in beforeF7Select, so the other pickers open
		// unchanged.
		BasedataEdit amountfield1 = this.getControl("amountfield1");
		amountfield1.addBeforeF7SelectListener(this);
		BasedataEdit tablefield1 = this.getControl("table1");
		tablefield1.addBeforeF7SelectListener(this);
		BasedataEdit amountfield2 = this.getControl("amountfield2");
		amountfield2.addBeforeF7SelectListener(this);
		BasedataEdit tablefield2 = this.getControl("table2");
		tablefield2.addBeforeF7SelectListener(this);
		BasedataEdit amountfield3 = this.getControl("amountfield3");
		amountfield3.addBeforeF7SelectListener(this);
		BasedataEdit tablefield3 = this.getControl("table3");
		tablefield3.addBeforeF7SelectListener(this);
		BasedataEdit amountfield4 = this.getControl("amountfield4");
		amountfield4.addBeforeF7SelectListener(this);
		BasedataEdit tablefield4 = this.getControl("table4");
		tablefield4.addBeforeF7SelectListener(this);
		BasedataEdit not_jjdj_type = this.getControl("not_jjdj_type");
		not_jjdj_type.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object ruletype = customParams.get("ruletype");
		// Defaults ruletype to private only when the caller passed none; a passed ruletype is not
		// written to the model here.
		if(null == ruletype) {
			getModel().setValue("ruletype", "private");
		}
		Object createorg = customParams.get("createorg");
		// createorg seeds the org field, then createorg and orgid are removed so later reads of
		// the same custom params no longer see them.
		if(null != createorg) {
			getModel().setValue("org", createorg);
			customParams.remove("createorg");
			customParams.remove("orgid");
		}
		// Called after org is seeded so the taxpayer type matches that org.
		setTaxPayerType();
	}
	
	/**
	 * Writes the RuleService lookup for the org id into taxPayerType; with no org it returns early
	 * and leaves any earlier value in place.
	 */
	public void setTaxPayerType() {
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		if(null == org) {
			return;
		}
		String taxpayertype = this.getRuleService().getTaxPayerTypeBYOrgId(org.getLong("id"));
		getModel().setValue("taxPayerType", taxpayertype);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		// The list opened for not_jjdj_type gets a cell id and a caption map for its fvalue1 and
		// fstatus1 columns.
		if (name.startsWith("not_jjdj_type")) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.getCustomParams().put("cellId","tcvat_rule_jjdj#not_jjdj_type");
			Map<String, String> fieldNameMap = new HashMap<>(8);
			fieldNameMap.put("fvalue1", ResManager.loadKDString("不得计提的进项税额类型", "JjdjRulePlugin_0", "taxc-tcvat",new Object[0]));
			fieldNameMap.put("fstatus1", ResManager.loadKDString("申报表单独填报", "JjdjRulePlugin_1", "taxc-tcvat",new Object[0]));
			formShowParameter.getCustomParams().put("fieldNameMap",fieldNameMap);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Donothing operations are vetted; a true result cancels the operation, so
		// afterDoOperation never sees a rejected setadvancedconf.
		if (args.getSource() instanceof Donothing) {
			String key = ((Donothing) args.getSource()).getOperateKey();
			args.setCancel(beforeDoOperation(key));
		}
	}
	
	 public boolean beforeDoOperation(String key) {
		 boolean isCancel = false;
		 if (key.startsWith("setadvancedconf")) {
			 // The key suffix picks the grid and field set, e.g. setadvancedconf2 gives suffix 2,
			 // so entryentity2, table2 and datatype2 are read; a bare setadvancedconf gives the
			 // empty suffix and the unsuffixed names.
			 String entitySuffix = key.replace("setadvancedconf", "");
			 EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
			 int focusRow = entryentity.getEntryState().getFocusRow();
			 DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
			 // Cancels with a tip when the focused row has no data source, because
			 // afterDoOperation reads that table's entityname and id.
			 if (tabletype == null) {
				 this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "JjdjRulePlugin_2", "taxc-tcvat", new Object[0]));
				 return true;
			 }
			 String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
			 // Rows whose datatype is the ZJQS code need no advanced configuration, so the
			 // operation is cancelled with a tip.
			 if (datatype.equals(DataType.ZJQS.getCode())) {
				 this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。", "JjdjRulePlugin_3", "taxc-tcvat", new Object[0]));
				 return true;
			 }
		 }
		 return isCancel;
	 }
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		// Only setadvancedconf operations that beforeDoOperation let through reach this point, so
		// the focused row has a table set.
		if (operateKey.startsWith("setadvancedconf")) {
			String entitySuffix = operateKey.replace("setadvancedconf", "");
			EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
			int focusRow = entryentity.getEntryState().getFocusRow();
			String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
			DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield" + entitySuffix, focusRow);
			// The DTO carries the row's datatype, rate, operate key and the source table's
			// entityname; RuleTemplateService also gets the grid, amount field, table id, view,
			// focus row and this plugin.
			AdvanceConfDto advanceConfDto = new AdvanceConfDto();
			advanceConfDto.setDatatype(datatype);
			advanceConfDto.setAdvanceconfKey(operateKey);
			BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate" + entitySuffix, focusRow);
			advanceConfDto.setVatrate(vatrate);
		    // 高级配置的主体数据包
		    DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
		    advanceConfDto.setTableNumber(tabletype.getString("entityname"));
		    RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tabletype.getLong("id"),
		            this.getView(), focusRow, "entryentity", this);
		}
	}
	
	

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		// Only the enable callback is handled: on Yes it loads the disabled tcvat_rule_wkpsr rule
		// whose rulename equals this rule's id, runs its enable operation, and shows a success tip
		// only when that operation succeeds.
		if ("enable".equals(callBackId)) {
			Long ruleId = (Long) getModel().getValue("id");
			if (MessageBoxResult.Yes == evt.getResult()) {
				//是 取未开票收入规则id 并且取消禁用
				DynamicObject wkpsrRule = BusinessDataServiceHelper.loadSingle("tcvat_rule_wkpsr", "id,enable",
						new QFilter[]{new QFilter("rulename", "=", ruleId),
								new QFilter("enable", "=", "0")});
				OperationResult operationResult = OperationServiceHelper.executeOperate("enable","tcvat_rule_wkpsr",new Long[]{wkpsrRule.getLong("id")}, OperateOption.create());
				if (operationResult.isSuccess()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("未开票收入规则启用成功。", "IncomeRulePlugin_11", "taxc-tcvat", new Object[]{}));
				}
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String eventName = e.getProperty().getName();
		// Only the first entry of the change set is read; a change to null returns here, so
		// clearing a switch never empties a grid.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if(null == newValue) {
			return;
		}
		if("org".equals(eventName)) {
			setTaxPayerType();
		}
		// wfhf equal to 1 empties the main grid, and any other non-null value empties grids 1 to
		// 3, so only one side keeps rows.
		if("wfhf".equals(eventName)) {
			if("1".equals(e.getChangeSet()[0].getNewValue())) {
				this.getModel().deleteEntryData("entryentity");
			}else{
				this.getModel().deleteEntryData("entryentity1");
				this.getModel().deleteEntryData("entryentity2");
				this.getModel().deleteEntryData("entryentity3");
			}
		}
		// Turning any of these four switches on empties the main grid; turning them off keeps its
		// rows. The next block does the same for entryentity1 with the 1-suffixed switches.
		if("fromrollout".equals(eventName)||"fromjzjt".equals(eventName)||"fromdeduction".equals(eventName) || "fromdeduction_jzjt".equals(eventName)) {
			if((boolean)e.getChangeSet()[0].getNewValue()) {
				this.getModel().deleteEntryData("entryentity");
			}
		}
		
		if("fromrollout1".equals(eventName)||"fromjzjt1".equals(eventName)||"fromdeduction1".equals(eventName) || "fromdeduction_jzjt1".equals(eventName)) {
			if((boolean)e.getChangeSet()[0].getNewValue()) {
				this.getModel().deleteEntryData("entryentity1");
			}
		}
		// fromincome empties entryentity2 and fromincome1 empties entryentity3, again only when
		// switched on.
		if("fromincome".equals(eventName)) {
			if((boolean)e.getChangeSet()[0].getNewValue()) {
				this.getModel().deleteEntryData("entryentity2");
			}
		}
		if("fromincome1".equals(eventName)) {
			if((boolean)e.getChangeSet()[0].getNewValue()) {
				this.getModel().deleteEntryData("entryentity3");
			}
		}
		// Any configtype change empties all five grids, including entryentity4, which no other
		// switch touches.
		if("configtype".equals(eventName)) {
			this.getModel().deleteEntryData("entryentity");
			this.getModel().deleteEntryData("entryentity1");
			this.getModel().deleteEntryData("entryentity2");
			this.getModel().deleteEntryData("entryentity3");
			this.getModel().deleteEntryData("entryentity4");
		}
		
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// A dialog closed without returned data leaves the row unchanged.
		Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
		if (filterData == null) {
			return;
		}
		// 设置页面返回的税率
		String entitySuffix = actionId.replace("setadvancedconf", "");
	    // The suffix comes from the action id and the rate goes to the grid's current focus row,
	    // which is the row afterDoOperation used only if focus has not moved meanwhile.
	    EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
	    int currentRowIndex = entryentity.getEntryState().getFocusRow();
		if (evt.getActionId().startsWith("setadvancedconf")) {
			this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
		}
	}

}
