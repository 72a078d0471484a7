/*
 * Loads the income accounting rows stored for the organisation, tax periods and deadline given in
 * the form's custom parameters into the entryentity grid, and opens a modal detail list when a
 * user clicks an amount hyperlink in a row. The click handler packs the row's keys, rule flags and
 * period into parameters for the tcvat_income_invoice_tab form and registers this plugin as its
 * callback. When that form closes, closedCallBack re-queries the income rows, deletes the saved
 * tax-deduction summary for the first period and saves regrouped summaries on a thread pool. The
 * form's custom parameters are the state shared by the three handlers.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * The plugin is its own hyperlink listener for the grid, and relies on its parent for
 * markEditCell, buildHyperLinkClickParam and the closed-callback handling it extends.
 */
public class IncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
	@Override
	public void registerListener(EventObject e) {
		// Without this registration hyperLinkClick never receives clicks on entryentity cells.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 加载工作底稿模板数据，并显示在页面上
		IDataModel model = this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		Object orgid = customParams.get("orgid");
		// Period bounds arrive as strings; orgid must be present, since calling toString on a
		// missing value throws a NullPointerException.
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// The deadline depends on draft purpose, organisation and both period bounds, and is used
		// both as a query filter and to decide whether the taxperiod column is shown.
		String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
		// An absent draft number becomes an empty string; it is the first part of the key passed
		// to markEditCell.
		String draftnumber = (String) customParams.getOrDefault("draftnumber","");
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
		// Every period PeriodService lists between the two bounds is matched, so a range covering
		// several periods can yield one row per stored period record.
		QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
		QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
		// All subfields of the account entity are loaded, and the sort on taxperiod ascending then
		// description descending fixes the order of the grid rows.
		DynamicObject[] genericObjects = BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(),
				MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()),
				new QFilter[] { orgFilter, taxPeriodFilter ,deadLineFilter}, "taxperiod asc,description desc");
		// Tax methods whose rows show the null-data string in the rate column instead of the
		// stored rate.
		ArrayList<String> strings = Lists.newArrayList(
				TaxRateConstant.getExcludeTaxCN(),
				TaxRateConstant.getExportMsTaxCN(), 
				TaxRateConstant.getExportTsTaxCN());
		// With no matching rows the grid stays empty, but the column visibility below is still
		// applied.
		if (genericObjects.length > 0) {
			// Rows are created in one batch and then filled by index inside beginInit/endInit, so
			// rowIndex must advance exactly once per loaded record.
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", genericObjects.length);
			int rowIndex = 0;
			for (DynamicObject dynamicObject : genericObjects) {
				model.setValue("id", dynamicObject.get("id"), rowIndex);
				model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
				model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
				model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
				model.setValue("description", dynamicObject.get("description"), rowIndex);
				model.setValue("taxmethod", dynamicObject.get("taxmethod"), rowIndex);
				// A row whose taxmethod text equals any of the three constants gets the null-data
				// string in taxrate; every other row copies its stored rate.
				if (strings.contains(dynamicObject.getString("taxmethod"))) {
					model.setValue("taxrate", TaxRateConstant.getNullDataString(), rowIndex);
				}else {
					model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
				}
				model.setValue("jzjt", dynamicObject.get("jzjt"), rowIndex);
				model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
				model.setValue("invoiceamount", dynamicObject.get("invoiceamount"), rowIndex);
				model.setValue("businessamount", dynamicObject.get("businessamount"), rowIndex);
				model.setValue("accountingamount", dynamicObject.get("accountingamount"), rowIndex);
				model.setValue("specialinvoiceamount", dynamicObject.get("specialinvoiceamount"), rowIndex);
				model.setValue("specialtaxamount", dynamicObject.get("specialtaxamount"), rowIndex);
				model.setValue("otherinvoiceamount", dynamicObject.get("otherinvoiceamount"), rowIndex);
				model.setValue("othertaxamount", dynamicObject.get("othertaxamount"), rowIndex);
				// The two unbilled-amount columns are filled from initaccountingamount and
				// accountingamount, which is why the noneinvoiceamount hyperlink later sends
				// accountingamount as its field name.
				model.setValue("initnoneinvoiceamount", dynamicObject.get("initaccountingamount"), rowIndex);
				model.setValue("noneinvoiceamount", dynamicObject.get("accountingamount"), rowIndex);
				model.setValue("nonetaxamount", dynamicObject.get("nonetaxamount"), rowIndex);
				model.setValue("totaltaxamount", dynamicObject.get("totaltaxamount"), rowIndex);
				model.setValue("pricetaxamount", dynamicObject.get("pricetaxamount"), rowIndex);
				// totalinvoiceamount repeats taxamount rather than a separate stored value.
				model.setValue("totalinvoiceamount", dynamicObject.get("taxamount"), rowIndex);
				// Reference fields are reduced to ids: a missing taxplan becomes an empty string,
				// and a missing bizdimension or accountorg becomes 0L, which then enters the
				// unique key as "0".
				model.setValue("taxplan", dynamicObject.getDynamicObject("taxplan")!=null?
						dynamicObject.getDynamicObject("taxplan").getString("id"):"", rowIndex);
				Long bizdimension =dynamicObject.getDynamicObject("bizdimension")!=null? 
											dynamicObject.getDynamicObject("bizdimension").getLong("id") : 0L;
				model.setValue("bizdimension", bizdimension, rowIndex);
				Long accountorg =dynamicObject.getDynamicObject("accountorg")!=null? 
											dynamicObject.getDynamicObject("accountorg").getLong("id") : 0L;
				model.setValue("accountorg", accountorg, rowIndex);
				model.setValue("buttonstatus", dynamicObject.get("buttonstatus"), rowIndex);
				// The key combines draft number, organisation, period, account org, business
				// dimension and rule id, so rows that differ in any one of these are marked under
				// separate keys.
				String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
						String.valueOf(orgid),
										  dynamicObject.getString("taxperiod"),
										  String.valueOf(accountorg),
										  String.valueOf(bizdimension),
										  dynamicObject.getString("ruleid"));
				markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, "entryentity");
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
		String accountOrg = (String)customParams.get("accountorg");
		String businessdimension = (String)customParams.get("businessdimension");
		// Only the exact string "true" shows the account org or business dimension column; any
		// other value or an absent parameter hides it.
		this.getView().setVisible("true".equals(accountOrg),"accountorg");
		this.getView().setVisible("true".equals(businessdimension),"bizdimension");
		// The taxperiod column is shown only when the deadline equals "ajsb", ignoring case.
		this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),"taxperiod");
		// The parent's afterCreateData runs with a null event after the grid has been filled.
		super.afterCreateData(null);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The parent handles the callback first, whatever the action id.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The test passes when the action id is a suffix of this form name, including the full
		// name used when hyperLinkClick opens the modal.
		if ("tcvat_income_invoice_tab".endsWith(actionId)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String orgidStr = (String)customParams.get("orgid");
			String skssqqStr = (String)customParams.get("skssqq");
			String skssqzStr = (String)customParams.get("skssqz");
			Date skssqq = DateUtils.stringToDate(skssqqStr);
			Date skssqz = DateUtils.stringToDate(skssqzStr);
			String taxpayerType = (String)customParams.get("taxpayertype");
			// The engine model is rebuilt from the custom parameters, with draftpurpose defaulting
			// to "nssb"; its custom map supplies the deadline and its draft metadata supplies the
			// entity names used below.
			TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr, taxpayerType, null,(String)customParams.getOrDefault("draftpurpose","nssb"));
			QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
			QFilter deadLineFilter = new QFilter("deadline", "=", model.getCustom().get("deadLine"));
			QFilter taxPeriodFilter = new QFilter("taxperiod","in",PeriodService.getPeriodList(skssqq,skssqz));
			// The queried rows are used only to test for existence and as input to the grouping
			// step.
			DynamicObjectCollection genericObjects = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
					"id,description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,"
							+ "nonetaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount",
					new QFilter[] { orgFilter, taxPeriodFilter, deadLineFilter});
			// Old summaries are deleted and replaced only when at least one income row exists.
			if(genericObjects.size()>0) {
				// 删除已保存的结果

				String taxperiod = skssqqStr.substring(0, 7);

				String templateType = "IncomeEngine";
				// The period key is the first seven characters of the start-date string, for
				// example its year-month prefix when the string is in year-month-day form, so
				// deletion covers that single period.
				QFilter periodFilter = new QFilter("taxperiod", "=", taxperiod);
				// Deleting the deduction-sum rows for this organisation, period and deadline
				// before saving means a repeated close replaces the summary instead of adding a
				// second copy.
				DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM),
						new QFilter[]{orgFilter, periodFilter,deadLineFilter});

				List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(templateType, model, genericObjects);
				// 保存抵扣金额
				if (!groupSummaryDataList.isEmpty()) {
					// The save runs asynchronously through PartitionSaveTask, so this callback
					// returns before the rows are written and does not see whether saving
					// succeeded.
					ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
				}
			}
		}
	}
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataInfo incomeDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getIncome();
		int rowIndex = evt.getRowIndex();
		// Identifiers of the clicked row are read back from the model; the grid has to have been
		// filled by afterCreateNewData first.
		String serialno =(String)this.getModel().getValue("serialno",rowIndex);
		Long ruleid =(Long)this.getModel().getValue("ruleid",rowIndex);
		// The grid returns account org and business dimension as referenced objects, not the ids
		// written at load time; a missing reference becomes "0".
		String accoutorg =this.getModel().getValue("accountorg",rowIndex)!= null? 
				            ((DynamicObject)this.getModel().getValue("accountorg",rowIndex)).getString("id") : "0";
		String bizdimensionid =this.getModel().getValue("bizdimension",rowIndex)!= null? 
		            ((DynamicObject)this.getModel().getValue("bizdimension",rowIndex)).getString("id") : "0";
		String fieldName = evt.getFieldName();
		HashMap<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("orgid", customParamMap.get("orgid"));
		customParams.put("billstatus",customParamMap.get("billstatus"));
		customParams.put("id",this.getModel().getValue("id",rowIndex));
		customParams.put("ruleid",String.valueOf(ruleid));
		customParams.put("fieldName",fieldName);
		customParams.put("taxaccountserialno",serialno);
		// The rule is loaded from the income rule entity by the row's rule id; if no rule is
		// found, all three sequence flags are sent as "false".
		DynamicObject  rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
		customParams.put("invoiceseqs", rule != null && rule.getBoolean("invoiceseqs") ? "true" : "false");
		customParams.put("wkpseqs", rule != null && rule.getBoolean("wkpseqs") ? "true" : "false");
		customParams.put("qtfpseqs", rule != null && rule.getBoolean("qtfpseqs") ? "true" : "false");
		customParams.put("description", this.getModel().getValue("description",rowIndex));
		customParams.put("updateDraft",incomeDraftMetaData.getAccountMetaDataName());
		// The amount sent is the value of whichever cell was clicked, looked up by that cell's
		// field name.
		customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
		customParams.put("draftnumber", customParamMap.get("draftnumber"));
		customParams.put("drafttype", customParamMap.get("drafttype"));
		customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
		customParams.put("taxPayerType", customParamMap.get("taxpayertype"));
		// The detail form is scoped to the row's single period through skssqq and skssqz, while
		// the page's full range travels separately as startDate and endDate.
		String currentSkssq =(String)this.getModel().getValue("taxperiod",rowIndex);
		customParams.put("skssqq", currentSkssq);
		customParams.put("skssqz", currentSkssq);
		customParams.put("startDate", customParamMap.get("skssqq"));
		customParams.put("endDate", customParamMap.get("skssqz"));
		// A business dimension of "0" is sent as a single space.
		customParams.put("bizdimensionid", "0".equals(bizdimensionid)? " ":bizdimensionid);
		customParams.put("accountorg", accoutorg);
		customParams.put("buttonstatus", this.getModel().getValue("buttonstatus",rowIndex));
		// The switch below runs after the parent call, so any key the parent sets with the same
		// name as a case key is overwritten.
		buildHyperLinkClickParam(customParams,rowIndex, "");
		// Each of the five amount fields sets a caption, cell label, detail entity and data type,
		// then opens the same modal with this plugin as callback, which later triggers
		// closedCallBack; the two special-invoice fields use the invoice detail entity and the
		// rest use the income detail entity.
		switch (fieldName) {
			case "specialtaxamount":
				customParams.put("cellName", ResManager.loadKDString("税额", "IncomeFormPlugin_6", "taxc-tcvat",new Object[0]));
				customParams.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表", "IncomeFormPlugin_00", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSE);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			case "specialinvoiceamount":
				customParams.put("cellName",  ResManager.loadKDString("销售额",
	            "IncomeFormPlugin_5", "taxc-tcvat",new Object[0]));
				customParams.put("customCaption",ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表", "IncomeFormPlugin_0", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSR);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			case "otherinvoiceamount":
				customParams.put("cellName",  ResManager.loadKDString("销售额",
		        "IncomeFormPlugin_5", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
				customParams.put("customCaption", ResManager.loadKDString("开具其他发票销售额取数明细列表", "IncomeFormPlugin_1", "taxc-tcvat",new Object[0]));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSR);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			case "othertaxamount":
				customParams.put("cellName", ResManager.loadKDString("税额",
				"IncomeFormPlugin_6", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
				customParams.put("customCaption", ResManager.loadKDString("开具其他发票税额取数明细列表", "IncomeFormPlugin_2", "taxc-tcvat",new Object[0]));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSE);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			case "noneinvoiceamount":
				customParams.put("cellName",  ResManager.loadKDString("销售额",
				"IncomeFormPlugin_5", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
				// The field name is replaced with accountingamount because the noneinvoiceamount
				// column was filled from accountingamount when the grid was loaded.
				customParams.put("fieldName","accountingamount");
				customParams.put("customCaption", ResManager.loadKDString("未开票销售额取数明细列表", "IncomeFormPlugin_3", "taxc-tcvat",new Object[0]));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			case "nonetaxamount":
				customParams.put("cellName",   ResManager.loadKDString("税额",
				"IncomeFormPlugin_6", "taxc-tcvat",new Object[0]));
				customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
				customParams.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表", "IncomeFormPlugin_4", "taxc-tcvat",new Object[0]));
				customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
				PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", getView(), customParams, this);
				break;
			// Clicks on any other field open nothing.
			default:
				break;
		}
	}
}
