/*
 * Drives the edit form of an income data-collection rule: it narrows the lookup lists for business
 * type, taxation method, tax rate and data-source tables, and keeps dependent fields, visibility
 * and locks in step as values change. Picking business types in afterF7Select writes the comma
 * lists taxratestr and taxationstr, which beforeF7Select needs before it opens the rate and
 * taxation lookups, so an org must be chosen first, then business types. Choosing certain
 * data-source tables prefills that row's filter description and JSON from the head rate. The
 * setting operations open a modal filter dialog, and closedCallBack writes its result back to the
 * focused row. The page cache key oldRate, written at bind time and on each rate change, lets
 * setAdvanceConfig update only the advanced-config rows that still carry the previous rate, and
 * save is blocked by the service's entry check or by the zero-rate data-type check.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.IncomeRuleService;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * The plugin implements the three listener interfaces itself, so registerListener hands this
 * object to each control and every callback below branches on the field name it receives.
 */
public class IncomeRulePlugin extends AbstractBillPlugIn implements BasedataFuzzySearchListener,
		BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Supplies the lookup filters, the merged business-type data, the rate and taxation lists and
	 * the save-time entry check used by the handlers below.
	 */
	private IncomeRuleService incomeRuleService = new IncomeRuleService();

	/**
	 * Used only by setTaxPayerType to resolve the taxpayer type of the chosen org.
	 */
	private RuleService ruleService = new RuleService();
    /**
     * Maps a rate code to its decimal text, for example "13%" to "0.13"; getHeadTaxRateValue reads
     * it with a fallback of "0" for any code not listed, and the result replaces the
     * {taxratevalue} placeholder in the prefilled filter JSON.
     */
    public static final HashMap<String, String> percentageMap = new HashMap<>();

	static {
		// 税率编码与税率值的对应关系
		percentageMap.put("0%", "0");
		percentageMap.put("1%", "0.01");
		percentageMap.put("3%", "0.03");
		percentageMap.put("5%", "0.05");
		percentageMap.put("6%", "0.06");
		percentageMap.put("9%", "0.09");
		percentageMap.put("10%", "0.10");
		percentageMap.put("11%", "0.11");
		percentageMap.put("13%", "0.13");
		percentageMap.put("15%", "0.15");
		percentageMap.put("16%", "0.16");
		percentageMap.put("17%", "0.17");
		percentageMap.put("1.5%", "0.015");
	}

	/**
	 * Keyed by data-source table id as a string, each value holding field ids under "amount" and
	 * "taxamount"; a table whose id is a key gets its amount field and invoice filter prefilled on
	 * selection and has absolute1 locked on its row, and only the "amount" entry is read in this
	 * class.
	 */
	private static final Map<String, Map<String, String>> SIM_VAT = new HashMap<>(2);

	/**
	 * For each table field name, the two basedata ids whose rows in tctb_datasource_pkrules make
	 * up that field's lookup list; fields that share a pair, such as table2 and table12, offer the
	 * same sources.
	 */
	private static Map<String, List<Long>> ruleTypeIdMap = new HashMap<>(2);

	static {
		HashMap<String, String> simVatMap = new HashMap<>(2);
		simVatMap.put("amount", "1163062995136359509");
		simVatMap.put("taxamount", "1163062995136359510");
		SIM_VAT.put("1163062995127970816", simVatMap);

		HashMap<String, String> simVatJzjtMap = new HashMap<>(2);
		simVatJzjtMap.put("amount", "1835580806685626453");
		simVatJzjtMap.put("taxamount", "1835580806685626454");
		SIM_VAT.put("1835580761286481920", simVatJzjtMap);

		ruleTypeIdMap.put("table2", Arrays.asList(1043426415279747072L, 1916782356107445248L));
		ruleTypeIdMap.put("table12", Arrays.asList(1043426415279747072L, 1916782356107445248L));

		ruleTypeIdMap.put("table1", Arrays.asList(1043426415279747072L, 1916782639197675520L));
		ruleTypeIdMap.put("table11", Arrays.asList(1043426415279747072L, 1916782639197675520L));

		ruleTypeIdMap.put("table", Arrays.asList(1043426415279747072L, 1916782912498648064L));
		ruleTypeIdMap.put("table3", Arrays.asList(1043426415279747072L, 1916782912498648064L));


	}

	/**
	 * Taxation numbers that lock the head rate and hide jzjt, both when data is bound and when the
	 * taxation field changes.
	 */
	private static final ArrayList<String> export_taxation = Lists.newArrayList("Export_02", "Export_01");
	private static final String MS = "MS";
	private static final String BUSINESS_TYPE = "businesstype";
	/**
	 * Entry-to-field pairs walked by setAdvanceConfig: each row's rate in entryentityconfjson is
	 * moved to the new head rate when it equals the old one.
	 */
	private static final Map<String, String> VATRATEMAP = new HashMap<String, String>(){{
		put("entryentity", "entryentityconfjson");
	}};
	/**
	 * Entry-to-field pairs walked by validDataType at save: each row's datatype1 is checked
	 * against the conversion data types.
	 */
	private static final Map<String, String> entryMap = new HashMap<String, String>(2){{
		put("entryentity1", "datatype1");
	}};
	private static final Log LOGGER = LogFactory.getLog(IncomeRulePlugin.class);
	/**
	 * Wires fuzzy search and both F7 events on businesstype, and only the before-F7 event on
	 * taxation, taxrate and the six table fields; afterF7Select therefore fires only for
	 * business-type picks, while beforeF7Select serves all nine fields.
	 */
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit edit = (BasedataEdit) this.getView().getControl("businesstype");
		edit.addBasedataFuzzySearchListener(this);
		MulBasedataEdit businesstype = (MulBasedataEdit) this.getControl(BUSINESS_TYPE);
		businesstype.addBeforeF7SelectListener(this);
		businesstype.addAfterF7SelectListener(this);
		BasedataEdit taxation = (BasedataEdit) this.getControl("taxation");
		taxation.addBeforeF7SelectListener(this);
		BasedataEdit taxrate = (BasedataEdit) this.getControl("taxrate");
		taxrate.addBeforeF7SelectListener(this);
		BasedataEdit table = (BasedataEdit) this.getControl("table");
		BasedataEdit table1 = (BasedataEdit) this.getControl("table1");
		BasedataEdit table2 = (BasedataEdit) this.getControl("table2");
		BasedataEdit table3 = (BasedataEdit) this.getControl("table3");
		BasedataEdit table11 = (BasedataEdit) this.getControl("table11");
		BasedataEdit table12 = (BasedataEdit) this.getControl("table12");
		table.addBeforeF7SelectListener(this);
		table1.addBeforeF7SelectListener(this);
		table2.addBeforeF7SelectListener(this);
		table3.addBeforeF7SelectListener(this);
		table11.addBeforeF7SelectListener(this);
		table12.addBeforeF7SelectListener(this);
	}



	/**
	 * Empties the fuzzy-search result, so text typed into businesstype matches nothing and a value
	 * can only be picked through the F7 list, where afterF7Select rebuilds the rate and taxation
	 * lists.
	 */
	@Override
	public void handleData(BasedataFuzzySearchEvent evt) {
		evt.getQueryData().clear();
	}

	/**
	 * Does nothing when no org is set; otherwise resolves the taxpayer type from the org id and
	 * writes it to the head.
	 */
	public void setTaxPayerType() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(null == org) {
			return;
		}

		/* 根据组织查询组织纳税人类型 */
		String taxpayertype = ruleService.getTaxPayerTypeBYOrgId(org.getLong("id"));
		this.getModel().setValue("taxPayerType", taxpayertype);
	}

	/**
	 * Runs once for a new bill: ruletype defaults to "private" when the opener passed none, and
	 * createorg, if passed, becomes the org before setTaxPayerType reads it, after which both
	 * createorg and orgid are removed from the shared custom parameter map.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object ruletype = customParams.get("ruletype");
		if(null == ruletype) {
			this.getModel().setValue("ruletype", "private");
		}
		Object createorg = customParams.get("createorg");
		if(null != createorg) {
			this.getModel().setValue("org", createorg);
			customParams.remove("createorg");
			customParams.remove("orgid");
		}
		setTaxPayerType();
		// 默认隐藏简单过滤字段
		getView().setVisible(Boolean.FALSE, new String[] { "advconap11", "advconap3" });
	}

	/**
	 * Rebuilds view state from loaded data along the same lines as setMS and propertyChanged on
	 * edits: three taxation cases, the simple-filter visibility, per-row locks on absolute1 and
	 * the cached old rate.
	 */
	@Override
	public void afterBindData(EventObject e) {
		setNrjzjtjsVisible();
		String taxPayerType = (String) this.getModel().getValue("taxpayertype");
		DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
		// MS case: the rate is forced to a fixed entry and locked, deduction type becomes
		// mandatory and visible, and jzjt is hidden and set to "0".
		if(null != taxation && taxation.getString("number").equals(MS)) {
			this.getModel().setValue("taxrate",101);
			this.getView().setEnable(Boolean.FALSE, new String[] { "taxrate" });
			BasedataEdit control = (BasedataEdit) this.getView().getControl("deductiontype");
			control.setMustInput(true);
			getView().setVisible(Boolean.FALSE, new String[] { "jzjt" });
			this.getModel().setValue("jzjt", "0");
			getView().setVisible(Boolean.TRUE, new String[]{ "deductiontype" });
		} else if (null != taxation && export_taxation.contains(taxation.getString("number"))) {
			if (this.getModel().getValue("taxrate") != null) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"taxrate"});
				getView().setVisible(Boolean.FALSE, new String[]{"jzjt", "deductiontype"});
				this.getModel().setValue("jzjt", "0");
				this.getModel().setValue("deductiontype", null);
			}
		} else {
			// Any other taxation, or none: jzjt is hidden for xgmnsr payers, and deduction type is
			// cleared and hidden.
			if("xgmnsr".equals(taxPayerType)) {
				getView().setVisible(Boolean.FALSE, new String[] { "jzjt" });
			}
			this.getModel().setValue("deductiontype", null);
			getView().setVisible(Boolean.FALSE, new String[] { "deductiontype" });
		}
		// 简单过滤字段显示处理
		getView().setVisible((Boolean)getModel().getValue("qtfpseqs"),new String[] { "advconap11" });
		getView().setVisible((Boolean)getModel().getValue("wkpseqs"),new String[] { "advconap3" });

		DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
		// 使用传统for循环，获取索引
		for (int i = 0; i < entryentity1.size(); i++) {
			DynamicObject dynamicObject = entryentity1.get(i);
			if (!ObjectUtils.isEmpty(dynamicObject)) {
				if (!ObjectUtils.isEmpty(dynamicObject.getDynamicObject("table1"))) {
					if (dynamicObject.getDynamicObject("table1") != null) {
						if (SIM_VAT.containsKey(String.valueOf(dynamicObject.getDynamicObject("table1").getLong("id")))) {
							this.getView().setEnable(Boolean.FALSE, i, new String[]{"absolute1"});
						}
					}
				}
			}
		}

		// 设置更新税额的旧税率
		DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
		if (taxrate != null) {
			// The code without its percent sign is divided by 100, so "13%" gives 13 and then
			// 0.13; dividing by 100 always ends, so the unscaled divide cannot fail on a repeating
			// decimal. With no rate, "0" is cached.
			BigDecimal oldRate = BigDecimalUtil.toBigDecimal(taxrate.getString("number").replace("%", "")).divide(BigDecimalUtil.toBigDecimal(100));
			getPageCache().put("oldRate", oldRate.toString());
		} else {
			getPageCache().put("oldRate", "0");
		}
	}

	/**
	 * Shows nrjzjtjs only when the taxpayer type is ybnsr and the tcvat app parameter jzjttscl for
	 * the org is true, a missing parameter counting as false; with no org the current visibility
	 * is left unchanged. Called at bind time and on taxpayer type change.
	 */
	public void setNrjzjtjsVisible(){
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {

			String taxpayertype = (String) this.getModel().getValue("taxpayertype");
			long orgid = org.getLong("id");
			Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
			/* 仅一般纳税人适用 */
			// 按组织读取的参数可能为空，需判空
			boolean jzjttsclB = "ybnsr".equals(taxpayertype) && jzjttscl != null && (Boolean)jzjttscl;
			this.getView().setVisible(jzjttsclB, new String[] { "nrjzjtjs" });
			}
	}

	/**
	 * Each branch guards one lookup: missing prerequisites cancel the F7 with a message, otherwise
	 * the list filter or custom parameters are set before the list opens.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("taxation".equals(name)) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			String taxationstr = (String) this.getModel().getValue("taxationstr");
			// taxationstr is the comma list written by afterF7Select; with "YBJS,JYZS_3" only
			// those two numbers are listed, and when the service reports the exporting flag as
			// set, the service's export numbers are OR-ed into the filter.
			if (StringUtils.isNotBlank(taxationstr)) {
				QFilter qFilter = new QFilter("number", "in", taxationstr.split(","));
				if (incomeRuleService.isExporting(getModel().getValue("exporting"))){
					qFilter.or("number", "in", IncomeRuleService.export_taxation);
				}
				formShowParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收业务分类。", "IncomeRulePlugin_1", "taxc-tcvat", new Object[0]));
				evt.setCancel(true);
			}
		}
		
		if ("taxrate".equals(name)) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			String taxratestr = (String) this.getModel().getValue("taxratestr");
			// The rate filter comes from the service using both the allowed rate codes and the
			// current taxation, so the list can differ per taxation for the same business types.
			if (StringUtils.isNotBlank(taxratestr)) {
				DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
				formShowParameter.getListFilterParameter()
						.setFilter(incomeRuleService.getTaxRateNumberFilter(taxratestr, taxation));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收业务分类。", "IncomeRulePlugin_1", "taxc-tcvat", new Object[0]));
				evt.setCancel(true);
			}
		}
		// Business types depend on the org: without one the lookup is refused, otherwise the org
		// id is passed as a string under org_id.
		if (BUSINESS_TYPE.equals(name)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if(null == org) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“创建组织”。", "IncomeRulePlugin_2", "taxc-tcvat", new Object[0]));
				evt.setCancel(true);
				return;
			}
			evt.getFormShowParameter().setCustomParam("org_id", org.getString("id"));
		}

		/**
		 * 数据源为配置规则时过滤规则数据的分录项
		 */

		if (name.startsWith("table")) {
			// Covers table, table1, table2, table3, table11 and table12: the list is scoped to the
			// org when set, and restricted to ids of the data-source rules whose basedataid is in
			// the field's pair from ruleTypeIdMap, so table2 and table12 show the same list; the
			// query runs on every open.
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if(org != null){
				formShowParameter.setUseOrgId(org.getLong("id"));
			}
			QFilter filter = new QFilter("basedataid.id", "in", ruleTypeIdMap.get(name));
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
					collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		// Org cannot be null here in practice, since beforeF7Select refuses the business-type
		// lookup without an org; an empty selection changes nothing.
		ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
		if (!CollectionUtils.isEmpty(listSelectedRows)) {
			String taxPayerType = (String) this.getModel().getValue("taxpayertype");
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// 引用后重构规则数据
			Map<String, DynamicObject> taxrates = incomeRuleService.megerTaxBusinessType(listSelectedRows,
					org.getString("id"), taxPayerType);
			// 获取税率
			List<String> taxRateList = incomeRuleService.getTaxRateList(taxrates, taxPayerType);
			// 税率列表非空时才设置
			if (!CollectionUtils.isEmpty(taxRateList)) {
				// The head rate is kept when it is in the new list or is "0%", and otherwise
				// cleared together with all invoiceentity rows; with list "6%,9%" a head of "13%"
				// is cleared while "0%" stays. An empty list leaves taxratestr at its previous
				// value.
				this.getModel().setValue("taxratestr", String.join(",", taxRateList));
				DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
				// 原税率不在引用后的税率中且不为0%时，清空表头税率及发票分录
				if (null != taxrate
						&& (null == taxRateList || !taxRateList.contains(taxrate.get("number")))) {
					if (!"0%".equals(taxrate.get("number"))) {
						this.getModel().setValue("taxrate", null);
						this.getModel().deleteEntryData("invoiceentity");
					}
				}
			}
			// taxationstr is rewritten even when the list is empty, which makes the taxation
			// lookup refuse to open; a current taxation not in the list is cleared and a blank
			// invoiceentity row is appended.
			List<String> taxActionList = incomeRuleService.getTaxActionList(taxrates, taxPayerType, getModel().getValue("exporting"));
			this.getModel().setValue("taxationstr", String.join(",", taxActionList));
			DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
			if (taxation != null && !taxActionList.contains(taxation.get("number"))) {
				this.getModel().setValue("taxation", null);
				this.getModel().createNewEntryRow("invoiceentity");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only no-op operations open dialogs here, and only save runs validation; all other
		// operations pass through untouched.
		if (args.getSource() instanceof Donothing) {
			String operateKey = ((Donothing) args.getSource()).getOperateKey();
			// 打开取数条件设置
			if ("invoicesetting".equals(operateKey) || "setting2".equals(operateKey)) {
				// The grid's focus row picks which row's data source opens: invoicesetting uses
				// invoiceentity with table12, and setting2 uses entryentity2 with table2.
				EntryGrid entryentity = this.getControl("invoicesetting".equals(operateKey) ? "invoiceentity" : "entryentity2");
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("invoicesetting".equals(operateKey) ? "table12" : "table2", focusRow);
				// With no data source, setting2 is cancelled without a message, while
				// invoicesetting shows a tip before cancelling.
				if (tabletype == null && "setting2".equals(operateKey)){
					args.setCancel(true);
					return;
				}
				if (tabletype == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "IncomeRulePlugin_13", "taxc-tcvat", new Object[0]));
					args.setCancel(true);
					return;
				}

				openSettingPage(focusRow, tabletype, "invoicesetting".equals(operateKey) ? "12" : "2");

			}
			// The advanced-config operations only check that a data source is set; only the
			// invoice variant is blocked here when none is chosen.
			if ("invoicesetadvancedconf".equals(operateKey) || "setadvancedconf2".equals(operateKey)) {
				int focusRow = "invoicesetadvancedconf".equals(operateKey) ? ((EntryGrid) this.getControl("invoiceentity")).getEntryState().getFocusRow()
						: ((EntryGrid) this.getControl("entryentity2")).getEntryState().getFocusRow();
				DynamicObject tabletype = "invoicesetadvancedconf".equals(operateKey)
						? (DynamicObject) this.getModel().getValue("table12", focusRow) : (DynamicObject) this.getModel().getValue("table2", focusRow);
				if (tabletype == null) {
					if ("invoicesetadvancedconf".equals(operateKey)) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "IncomeRulePlugin_13", "taxc-tcvat", new Object[0]));
						args.setCancel(true);
						return;
					}
				}

			}
		} else if (args.getSource() instanceof Save) {

			// The service checks the three rule entries together, and the save is cancelled with
			// an error when it reports them empty.
			if (incomeRuleService.validateEntityEmpty(this.getModel().getEntryEntity("invoiceentity"),
					this.getModel().getEntryEntity("entryentity"), this.getModel().getEntryEntity("entryentity1"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("请至少配置一条增值税专用发票收入取数规则或其他发票不含税收入取数规则或未开票不含税收入取数规则。", "IncomeRulePlugin_14", "taxc-tcvat", new Object[0]));
				args.setCancel(true);
			}

			DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
			if (null != taxation) {
				DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
				// For MS or a "0%" head rate, rows that convert amounts through the rate are
				// rejected by validDataType, and any message cancels the save.
				if (taxation.getString("number").equals(MS) || (taxrate != null && "0%".equals(taxrate.get("number")))) {
					String msg = validDataType();
					if (!"".equals(msg)) {
						this.getView().showTipNotification(msg);
						args.setCancel(true);
					}
				}
			}
			// The model is handed to VatRateSetHandler with the income-rule entry enum after the
			// checks above.
			VatRateSetHandler.doSetVatRateWhileZJQS(getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_INCOME);
		}

	}

	/**
	 * 弹出取数规则维护界面
	 *
	 * @param focusRow
	 * @param tabletype
	 * @param suffix 后缀
	 */
	private void openSettingPage(int focusRow, DynamicObject tabletype, String suffix) {
		// Turns a suffix into field names: "12" maps to invoiceentity, invoiceconditionjson and
		// invoicesetting, while "2" gives entryentity2, conditionjson2 and setting2. The action id
		// comes back as the close-callback id in closedCallBack. The entity is subname when
		// ischild is "false" and subname is not blank, else name.
		String entityfield, conditionjson, actionId;
		if ("12".equals(suffix)) {
			entityfield = "invoiceentity";
			conditionjson = "invoiceconditionjson";
			actionId = "invoicesetting";
		} else {
			entityfield = "entryentity" + suffix;
			conditionjson = "conditionjson" + suffix;
			actionId = "setting" + suffix;
		}
		String ischild = tabletype.getString("ischild");
		String entityNumber = tabletype.getString("name");
		if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
			entityNumber = tabletype.getString("subname");
		}
		openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, entityfield, conditionjson, actionId, suffix);
	}


	/**
	 * 校验分录的取数方式，税率为0%或免税时不能按税率换算取数<br>
	 *
	 * @return
	 */
	private String validDataType() {
		// Walks each entry of entryMap; within an entry the first row whose data type is jsflqs or
		// cysldsqs sets the message and ends that entry's scan, and the first non-empty message is
		// returned. Rows "zjqs" then "cysldsqs" give the IncomeRulePlugin_9 text, while "" means
		// no row failed.
		String msg = "";
		for (Map.Entry<String, String> entry : entryMap.entrySet()) {
			for (int i = 0; i < this.getModel().getEntryRowCount(entry.getKey()); i++) {
				String datatype = this.getModel().getEntryRowEntity(entry.getKey(), i).get(entry.getValue()).toString();
				if ("jsflqs".equals(datatype)) {
					msg = ResManager.loadKDString("税率为0%，“取数方式”不能选择“含税价换算不含税价”。", "IncomeRulePlugin_7", "taxc-tcvat", new Object[0]);
					break;
				} else if ("cysldsqs".equals(datatype)) {
					msg = ResManager.loadKDString("税率为0%，“取数方式”不能选择“税额换算不含税价”。", "IncomeRulePlugin_9", "taxc-tcvat", new Object[0]);
					break;
				}
			}
			if (!"".equals(msg))
				return msg;
		}

		return msg;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Fills new rows after an add-row operation, sets the invoice row's rate code, and after a
		// successful enable may ask about the linked rule.
		String operateKey = args.getOperateKey();
		if (operateKey.startsWith("newentry") || operateKey.startsWith("newinvoiceentry")) {
			/**
			 * 增加inoviceentity快速填充名称字段
			 */
			String suffix = operateKey.replace("newentry", "");
			// The suffix is the operate key without "newentry", so "newentry2" gives "2",
			// entryentity2 and bizname2; "newinvoiceentry" has no "newentry" substring, so the
			// startsWith checks choose invoiceentity and invoicebizname instead. Each selected row
			// gets the head name.
			EntryGrid entryGrid = operateKey.startsWith("newinvoiceentry") ? (EntryGrid) this.getControl("invoiceentity") : (EntryGrid) this.getControl("entryentity" + suffix);
			int[] selectRows = entryGrid.getSelectRows();
			List<String> logs = new ArrayList<>();
			for (int selectRow : selectRows) {
				this.getModel().setValue(operateKey.startsWith("newinvoiceentry") ? "invoicebizname" : "bizname" + suffix,
						this.getModel().getValue("name"), selectRow);
                // Only the plain "newentry" key leaves an empty suffix, so only entryentity rows
                // get the config type "rate" and the head rate as a fraction, for example 9% as
                // 0.09.
                if ("".equals(suffix)) {
					BigDecimal rate = getHeadTaxRateBigdecimal();
					this.getModel().setValue("entryentityconf", "rate", selectRow);
					this.getModel().setValue("entryentityconfjson", rate, selectRow);
				}
			}
			LOGGER.info("IncomeRulePlugin NumberFormatException = {}", logs);
		}
		if ("newinvoiceentry".equals(operateKey)) {
			// The current new invoice row gets the head rate code, such as "13%"; with no head
			// rate it stays empty.
			int rowIndex = getModel().getEntryCurrentRowIndex("invoiceentity");
			DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
			if (taxrate != null) {
				this.getModel().setValue("invoicetaxrate", taxrate.getString("number"), rowIndex);
			}
		}
		/**
		 * 启用成功后，询问是否同时启用关联的未开票收入台账规则
		 */
		FormOperate operate = (FormOperate) args.getSource();
		// Only after an enable with no error or validation info, it checks for a disabled
		// tcvat_rule_wkpsr rule whose rulename refers to this rule, and asks the user; the answer
		// returns in confirmCallBack under the id "enable".
		if ("enable".equals(operate.getOperateKey()) && null != args.getOperationResult()
				&& args.getOperationResult().getAllErrorOrValidateInfo().size() == 0 ) {
				Object ruleId = getModel().getValue("id");
				boolean exists = QueryServiceHelper.exists("tcvat_rule_wkpsr",
						new QFilter[] { new QFilter("rulename", "in", ruleId), new QFilter("enable", "=", "0") });
				if (exists) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enable", this);
					getView().showConfirm(ResManager.loadKDString("是否同时启用关联的未开票收入台账规则？", "IncomeRulePlugin_10", "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel,
							confirmCallBacks);
				}
		}

	}

	/**
	 * Returns the head rate as a fraction, for example "6%" as 0.06, or zero when there is no rate
	 * or its code is not numeric; used to seed new entryentity rows.
	 */
	private BigDecimal getHeadTaxRateBigdecimal() {
		BigDecimal rate = BigDecimal.ZERO;
		DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
		if (taxrate != null) {
			try {
				// 获取显示的文本
				rate = BigDecimalUtil.toBigDecimal(taxrate.getString("number").replace("%", "")).divide(BigDecimal.valueOf(100));
			} catch (NumberFormatException e) {
				LOGGER.info("IncomeRulePlugin:" + taxrate.getString("number") + e.getMessage());
			}
		}
		return rate;
	}

	/**
	 * Looks the code up in percentageMap instead of parsing it, so "1.5%" gives "0.015"; an
	 * unlisted code or no rate gives "0".
	 */
	private String getHeadTaxRateValue() {
		DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
		if (taxrate != null) {
			try {
				// 获取显示的文本
				return percentageMap.getOrDefault(taxrate.getString("number"), "0");
			} catch (NumberFormatException e) {
				LOGGER.info("IncomeRulePlugin:" + taxrate.getString("number") + e.getMessage());
				return "0";
			}
		}else{
			return "0";
		}
	}
	/**
	 * Returns the raw code, such as "13%", or "" when no rate is set, for the {taxratename}
	 * placeholder in filter descriptions.
	 */
	private String getHeadTaxRateName() {
		String rateName = "";
		DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
		if (taxrate != null) {
			rateName=taxrate.getString("number");
		}
		return rateName;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Only the "enable" prompt is handled; on Yes the disabled wkpsr rule whose rulename
		// equals this rule's id is loaded and its enable operation run, with a success notice only
		// when the operation succeeds, and any other answer does nothing.
		String callBackId = evt.getCallBackId();
		if ("enable".equals(callBackId)) {
			Long ruleId = (Long) this.getModel().getValue("id");
			if (MessageBoxResult.Yes == evt.getResult()){
				DynamicObject wkpsrRule = BusinessDataServiceHelper.loadSingle("tcvat_rule_wkpsr", "id,enable",
						new QFilter[] { new QFilter("rulename", "=", ruleId),
								new QFilter("enable", "=", "0") });
				OperationResult resultesult = OperationServiceHelper.executeOperate("enable", "tcvat_rule_wkpsr", new Long[] {Long.valueOf(wkpsrRule.getLong("id"))}, OperateOption.create());
				if(resultesult.isSuccess()){
					this.getView().showSuccessNotification(ResManager.loadKDString("未开票收入规则启用成功。", "IncomeRulePlugin_11", "taxc-tcvat", new Object[0]));
				}
			}
		}
	}

	/**
	 * Applies a chosen taxation: MS forces a fixed rate, locks it, makes deduction type mandatory,
	 * visible and empty, and hides jzjt at "0". Otherwise jzjt is shown for any payer but xgmnsr,
	 * xgmnsr with JYZS_1 gets a fixed locked rate, and deduction type is cleared, hidden and
	 * optional.
	 */
	private void setMS(DynamicObject taxation){
		if (taxation.getString("number").equals(MS)) {
				this.getModel().setValue("taxrate",101);
				this.getView().setEnable(Boolean.FALSE, new String[] { "taxrate" });
				BasedataEdit control = (BasedataEdit) this.getView().getControl("deductiontype");
				control.setMustInput(true);
				getView().setVisible(Boolean.FALSE, new String[] { "jzjt" });
				this.getModel().setValue("jzjt", "0");
				this.getModel().setValue("deductiontype", null);
				getView().setVisible(Boolean.TRUE, new String[]{ "deductiontype" });
			} else {
			String typepayertype = (String) this.getModel().getValue("taxpayertype");
			if(!"xgmnsr".equals(typepayertype)) {
					getView().setVisible(Boolean.TRUE, new String[] { "jzjt" });
			}else  if (taxation.getString("number").equals("JYZS_1") ){
				this.getModel().setValue("taxrate", 1);
				this.getView().setEnable(Boolean.FALSE, new String[] { "taxrate" });
			}
			this.getModel().setValue("deductiontype", null);
			getView().setVisible(Boolean.FALSE, new String[] { "deductiontype" });
			BasedataEdit control = (BasedataEdit) this.getView().getControl("deductiontype");
			control.setMustInput(false);
			}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The blocks below are separate ifs, so one change can run several of them; a taxpayertype
		// change runs both its own branch and the reset block further down.
		String eventName = e.getProperty().getName();
		if("org".equals(eventName)) {
			setTaxPayerType();
		}
		// 根据选择的计税方式，设置后续页面展示样式
		if ("taxation".equals(eventName)) {
			// The rate is re-enabled first so that setMS and the export branch alone decide
			// whether to lock it again; a null new taxation leaves it enabled.
			this.getView().setEnable(Boolean.TRUE, new String[] { "taxrate" });
			DynamicObject taxation = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
			if (taxation == null) {
				return;
			}
			setMS(taxation);
			String taxationNumber = taxation.getString("number");
			// Export numbers lock the rate, hide jzjt at "0" and assign the fixed rate that
			// matches the number, then return before rate reconciliation.
			if (export_taxation.contains(taxationNumber)) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "taxrate" });
				getView().setVisible(Boolean.FALSE, new String[]{"jzjt"});
				this.getModel().setValue("jzjt", "0");
				if (taxationNumber.equals("Export_02")) {
					this.getModel().setValue("taxrate", 103);
				} else if (taxationNumber.equals("Export_01")) {
					this.getModel().setValue("taxrate", 102);
				}
				return;
			} else {
				// 切换计税方式，将不匹配的税率置空
                if (taxrate == null) {
					return;
				}
				String taxrateNumber = taxrate.getString("number");
				String taxratestr = (String) this.getModel().getValue("taxratestr");
				// Drops a head rate the new taxation cannot use: YBJS keeps only rates in
				// taxratestr, so "9%" stays with "6%,9%,13%", while JYZS_3 keeps only "3%" and
				// JYZS_5 only "5%".
				if (taxationNumber.equals("YBJS") && (taxratestr == null || !Arrays.asList(taxratestr.split(",")).contains(taxrateNumber))) {
					this.getModel().setValue("taxrate", null);
				} else if (taxationNumber.equals("JYZS_3") && !taxrateNumber.equals("3%")) {
					this.getModel().setValue("taxrate", null);
				} else if (taxationNumber.equals("JYZS_5") && !taxrateNumber.equals("5%")) {
					this.getModel().setValue("taxrate", null);
				} else if (taxationNumber.equals(MS) && !taxrateNumber.equals("%0")){
					this.getModel().setValue("taxrate", 101);
				}
			}
		} else if ("taxrate".equals(eventName)) {
			// The old code is cached before setAdvanceConfig reads it: a change from 13% to 9%
			// caches "13", so advanced rows at 0.13 become 0.09. With no old rate the cache keeps
			// its earlier value.
			DynamicObject taxrate = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldTaxrate = (DynamicObject) e.getChangeSet()[0].getOldValue();
			if (oldTaxrate != null) {
				String number = oldTaxrate.getString("number").replace("%", "");
				getPageCache().put("oldRate", number);
			}
			setInvoiceTaxTate(taxrate);
			setAdvanceConfig(taxrate);
		} else if ("taxpayertype".equals(eventName)) {
			// A small-scale payer is switched to non-exporting, which fires the exporting branch
			// in turn.
			if (Objects.equals(getModel().getValue("taxpayertype"), "xgmnsr")) {
				// 小规模纳税人默认非出口企业
				getModel().setValue("exporting", "0");
			}
			setNrjzjtjsVisible();
		} else if ("exporting".equals(eventName)) {
			// 一般纳税人切换为非出口企业时，清空计税方式、税率和扣除类型，并隐藏扣除类型
			if (Objects.equals( getModel().getValue("exporting"), "0") &&
					Objects.equals(getModel().getValue("taxpayertype"), "ybnsr")
			) {
				this.getModel().setValue("taxation", null);
				this.getModel().setValue("taxrate", null);
				this.getModel().setValue("deductiontype", null);
				getView().setVisible(Boolean.FALSE, new String[] { "deductiontype" });
			}
		}

		// 纳税人类型变更（非初次赋值）时，清空业务类型、计税方式、税率和扣除类型
		if ("" != e.getChangeSet()[0].getOldValue() && "taxpayertype".equals(eventName)) {
			// After the taxpayer type changes, the business type, taxation, rate and deduction
			// type are cleared and deduction type hidden, and jzjt is shown unless the new type is
			// xgmnsr.
			this.getModel().setValue(BUSINESS_TYPE, null);
			this.getModel().setValue("taxation", null);
			this.getModel().setValue("taxrate", null);
			this.getModel().setValue("deductiontype", null);
			getView().setVisible(Boolean.FALSE, new String[] { "deductiontype" });

			getView().setVisible("xgmnsr".equals(e.getChangeSet()[0].getNewValue()) ? Boolean.FALSE : Boolean.TRUE,
					new String[] { "jzjt" });
		}
		// Turning invoiceseqs off deletes all entryentity2 rows; turning it on changes nothing
		// here.
		if(Objects.equals("invoiceseqs", eventName)){
			Object qtfpseqs = getModel().getValue("invoiceseqs");
			if (Objects.equals(qtfpseqs, Boolean.FALSE)) {
				getModel().deleteEntryData("entryentity2");
			}
		}
		// 控制简单过滤字段显示
		if(Objects.equals("qtfpseqs", eventName)){
			// Turning qtfpseqs off deletes all entryentity11 rows, and advconap11 is visible only
			// when the value is exactly TRUE.
			Object qtfpseqs = getModel().getValue("qtfpseqs");
			if (Objects.equals(qtfpseqs, Boolean.FALSE)) {
				getModel().deleteEntryData("entryentity11");
			}
			getView().setVisible(Objects.equals(qtfpseqs, Boolean.TRUE),new String[] { "advconap11" });
		}
		// 控制简单过滤字段显示
		if(Objects.equals("wkpseqs", eventName)){
			// Same rule for wkpseqs: off deletes all entryentity3 rows, and advconap3 is visible
			// only when the value is exactly TRUE.
			Object qtfpseqs = getModel().getValue("wkpseqs");
			if (Objects.equals(qtfpseqs, Boolean.FALSE)) {
				getModel().deleteEntryData("entryentity3");
			}
			getView().setVisible(Objects.equals(qtfpseqs, Boolean.TRUE),new String[] { "advconap3" });
		}
		if (Objects.equals("table1", eventName) || Objects.equals("table11", eventName) || Objects.equals("table12", eventName) || Objects.equals("table2", eventName)) {
			// Prefills a row when a data source is chosen; a null choice leaves the row as it is.
			// The suffix comes from the field name, so table12 gives "12" and table1 gives "1",
			// and the head rate at this moment fills the placeholders; a later rate change does
			// not rewrite these conditions in this class.
			DynamicObject table1 = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (table1 == null) {
				return;
			}
			String suffix = eventName.replace("table", "");
			Object id = table1.get("id");
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String tableId = String.valueOf(table1.get("id"));
			DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
			if (SIM_VAT.containsKey(tableId)) {
				String amountId = SIM_VAT.get(tableId).get("amount");
				// Only suffixes "1" and "12" get their amount field set from the SIM_VAT entry.
				if ("1".equals(suffix) || "12".equals(suffix)) {
					getModel().setValue("amountfield" + suffix, Long.parseLong(amountId), rowIndex);
				}
				// Suffixes "1" and "11" take the first filter into filtercondition and
				// conditionjson plus the suffix; "2" and "12" take the one in the else branch.
				if (!"12".equals(suffix) && !"2".equals(suffix)) {
                    String filterDesc, conditionJson;
					if (taxrate == null) {
						filterDesc = ResManager.loadKDString("基础发票种类名称 在……中 增值税电子普通发票（通行费）;增值税普通发票;数电票（普通发票）;增值税普通发票（卷票）;增值税电子普通发票  并且            发票状态 在……中 正常;红冲  ", "IncomeRulePlugin_23", "taxc-tcvat", new Object[0]);
						conditionJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961634333825754112\",\"Id\":\"2OM051N+7IOB\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961639799666521088\",\"Id\":\"2OM051N+9K3L\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129501813207040\",\"Id\":\"2OM051N+7IOC\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961642468384760832\",\"Id\":\"2OM051N+9K3M\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640365939504128\",\"Id\":\"2OM051N+7IOD\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票（通行费）\",\"Id\":\"2OM051MWN4Y1\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票\",\"Id\":\"2OM051MWL3GU\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（普通发票）\",\"Id\":\"2OM051MWN4Y2\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票（卷票）\",\"Id\":\"2OM051N+7IOA\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票\",\"Id\":\"2OM051N+9K3K\"}],\"CompareType\":\"17\",\"Id\":\"2OM051MWL3GT\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"2OM051N+7IOE\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"2OM051N+9K3O\"}],\"CompareType\":\"17\",\"Id\":\"2OM051N+9K3N\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
					} else {
						filterDesc = ResManager.loadKDString("基础发票种类名称 在……中 增值税电子普通发票（通行费）;增值税普通发票;数电票（普通发票）;增值税普通发票（卷票）;增值税电子普通发票  并且            发票状态 在……中 正常;红冲      税率 等于 {taxratename}  ", "IncomeRulePlugin_24", "taxc-tcvat", new Object[0]);
						conditionJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961634333825754112\",\"Id\":\"2OM051N+7IOB\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961639799666521088\",\"Id\":\"2OM051N+9K3L\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129501813207040\",\"Id\":\"2OM051N+7IOC\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961642468384760832\",\"Id\":\"2OM051N+9K3M\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640365939504128\",\"Id\":\"2OM051N+7IOD\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票（通行费）\",\"Id\":\"2OM051MWN4Y1\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票\",\"Id\":\"2OM051MWL3GU\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（普通发票）\",\"Id\":\"2OM051MWN4Y2\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票（卷票）\",\"Id\":\"2OM051N+7IOA\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票\",\"Id\":\"2OM051N+9K3K\"}],\"CompareType\":\"17\",\"Id\":\"2OM051MWL3GT\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"2OM051N+7IOE\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"2OM051N+9K3O\"}],\"CompareType\":\"17\",\"Id\":\"2OM051N+9K3N\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"{taxratevalue}\",\"Id\":\"4UGYNM9G5UZ2\"}],\"CompareType\":\"105\",\"Id\":\"4UGYNM9G6AT9\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}]}";
						// With a 13% head rate, the description gets "13%" and the JSON value gets
						// "0.13" from percentageMap.
						filterDesc = filterDesc.replace("{taxratename}", getHeadTaxRateName());
						conditionJson = conditionJson.replace("{taxratevalue}", getHeadTaxRateValue());
					}
					getModel().setValue("filtercondition" + suffix, filterDesc, rowIndex);
					getModel().setValue("conditionjson" + suffix, conditionJson, rowIndex);
				} else {
					String filterDescription, conditionJson2;
					if (taxrate == null) {
						filterDescription = ResManager.loadKDString("发票类型.名称 在……中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在……中 正常;红冲  ", "IncomeRulePlugin_8", "taxc-tcvat", new Object[0]);
						conditionJson2 = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961639304377984000\",\"Id\":\"3PKLSCPZ04=T\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640097369875456\",\"Id\":\"3PKLSCPZ272K\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3PKLSCPZ04=U\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子专用发票\",\"Id\":\"3PKLSCPZ272I\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税专用发票\",\"Id\":\"3PKLSCPZ04=S\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3PKLSCPZ272J\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ04=R\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3PKLSCPZ04=V\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3PKLSCPZ272M\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ272L\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
					}else {
						filterDescription = ResManager.loadKDString("发票类型.名称 在……中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在……中 正常;红冲  并且    税率 等于 {taxratename}  ", "IncomeRulePlugin_22", "taxc-tcvat", new Object[0]);
						conditionJson2 = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961639304377984000\",\"Id\":\"3PKLSCPZ04=T\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640097369875456\",\"Id\":\"3PKLSCPZ272K\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3PKLSCPZ04=U\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子专用发票\",\"Id\":\"3PKLSCPZ272I\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税专用发票\",\"Id\":\"3PKLSCPZ04=S\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3PKLSCPZ272J\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ04=R\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3PKLSCPZ04=V\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3PKLSCPZ272M\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ272L\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"{taxratevalue}\",\"Id\":\"4UGYNM9G5UZ2\"}],\"CompareType\":\"105\",\"Id\":\"4UGYNM9G6AT9\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}]}";
						filterDescription = filterDescription.replace("{taxratename}", getHeadTaxRateName());
						conditionJson2 = conditionJson2.replace("{taxratevalue}", getHeadTaxRateValue());
					}
					// Suffix "12" writes the invoice fields of invoiceentity, and "2" writes
					// filtercondition2 and conditionjson2.
					getModel().setValue("12".equals(suffix) ? "invoicefiltercondition" : "filtercondition2", filterDescription, rowIndex);
					getModel().setValue("12".equals(suffix) ? "invoiceconditionjson" : "conditionjson2", conditionJson2, rowIndex);

				}
			}
			// Matches only when the stored id is a Long of the same value; suffixes "1" and "12"
			// get one amount field and the rest get the other, then a status filter, with a rate
			// condition when a head rate is set.
			if (Objects.equals(id, Long.parseLong("1543335746595744768"))) {
				if ("1".equals(suffix) || "12".equals(suffix)) {
					getModel().setValue("amountfield" + suffix, Long.parseLong("1543335746671242291"), rowIndex);
				} else {
					getModel().setValue("amountfield" + suffix, Long.parseLong("1543335746671242292"), rowIndex);
				}

				String filterDesc, conditionJson;
				if (taxrate == null) {
					filterDesc = ResManager.loadKDString("发票状态 在……中 正常;红冲" , "IncomeRulePlugin_17", "taxc-tcvat", new Object[0]);
					conditionJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"4UH32EYV==C7\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"4UH32EYV=A0G\"}],\"CompareType\":\"17\",\"Id\":\"2W/TO1/X2F1P\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
				} else {
					filterDesc = ResManager.loadKDString("发票状态 在……中 正常;红冲      税率 等于 {taxratename}", "IncomeRulePlugin_21", "taxc-tcvat", new Object[0]);
					conditionJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"4UH32EYV==C7\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"4UH32EYV=A0G\"}],\"CompareType\":\"17\",\"Id\":\"2W/TO1/X2F1P\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"{taxratevalue}\",\"Id\":\"4UH32EYV=A0H\"}],\"CompareType\":\"105\",\"Id\":\"4UH32EYV==C8\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}]}";
					filterDesc = filterDesc.replace("{taxratename}", getHeadTaxRateName());
					conditionJson = conditionJson.replace("{taxratevalue}", getHeadTaxRateValue());
				}
				// For "12" two spaces are appended to the description and the invoice fields are
				// written; other suffixes write filtercondition and conditionjson plus the suffix.
				if ("12".equals(suffix)) {
					filterDesc +=("  ");
					getModel().setValue("invoicefiltercondition", filterDesc, rowIndex);
					getModel().setValue("invoiceconditionjson", conditionJson, rowIndex);
				} else {
					getModel().setValue("filtercondition" + suffix, filterDesc, rowIndex);
					getModel().setValue("conditionjson" + suffix, conditionJson, rowIndex);

				}


			}


		}

		if (Objects.equals("amountfield1", eventName)) {
			// The row's table1 is read at the changed row's index; for SIM_VAT tables absolute1 is
			// locked and datatype1 follows the chosen field's name, "amount" giving zjqs and "tax"
			// giving cysldsqs, other names leaving it unchanged, while other tables re-enable
			// absolute1 and datatype1.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject table1 = (DynamicObject) this.getModel().getValue("table1", e.getChangeSet()[0].getRowIndex());
			if (table1 == null) {
				return;
			}
			if (SIM_VAT.containsKey(String.valueOf(table1.getLong("id")))) {
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"absolute1"});
				DynamicObject amount = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if (amount == null) {
					return;
				}
				String fieldname = amount.getString("fieldname");
				if ("amount".equals(fieldname)) {
					this.getModel().setValue("datatype1", "zjqs");
				}
				if ("tax".equals(fieldname)) {
					this.getModel().setValue("datatype1", "cysldsqs");
				}
			} else {
				this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"absolute1", "datatype1"});
			}
		}

	}

	/**
	 * 设置高级配置内的税率
	 *
	 * @param taxrate
	 */
	private void setAdvanceConfig(DynamicObject taxrate) {
		// With no rate it returns. The new rate is the code divided by 100, or zero with an error
		// logged when it is not numeric. Rows of each VATRATEMAP entry whose rate equals the
		// cached old rate divided by 100 take the new rate; compareTo ignores scale, so 0.13
		// equals 0.130, and other rows are left as edited. A missing cache gives "-1", that is
		// -0.01.
		if (taxrate == null) {
			return;
		}
		BigDecimal rate = BigDecimal.ZERO;
		try {
			rate = new BigDecimal(taxrate.getString("number").replace("%", "")).divide(new BigDecimal(100));
		} catch (NumberFormatException e) {
			LOGGER.error("IncomeRulePlugin:" + taxrate.getString("number"), e);
		}
		// 高级配置内的税率
		for (Map.Entry<String, String> entry : VATRATEMAP.entrySet()) {
			int entryentityCount = this.getModel().getEntryRowCount(entry.getKey());
			for (int i = 0; i < entryentityCount; i++) {
				BigDecimal rowRate = BigDecimalUtil.toBigDecimal(this.getModel().getValue(entry.getValue(), i));
				String oldRateStr = getPageCache().get("oldRate") != null ? getPageCache().get("oldRate") : "-1";
				BigDecimal oldRate = BigDecimalUtil.toBigDecimal(oldRateStr).divide(BigDecimalUtil.toBigDecimal(100));
				if (oldRate.compareTo(rowRate) == 0) {
					this.getModel().setValue(entry.getValue(), rate, i);
				}
			}
		}
	}

	/**
	 * 给发票信息表体增值税率赋值
	 *
	 * @param taxrate
	 */
	private void setInvoiceTaxTate(DynamicObject taxrate) {
		// 给发票信息表体增值税率赋值
		int invoiceentityCount = this.getModel().getEntryRowCount("invoiceentity");
		// Copies the head rate code into every invoiceentity row, or clears it in every row when
		// the rate was removed.
		for (int i = 0; i < invoiceentityCount; i++) {
			if (taxrate != null) {
				this.getModel().setValue("invoicetaxrate", taxrate.getString("number"), i);
			} else {
				this.getModel().setValue("invoicetaxrate", null, i);
			}
		}
	}

	/**
	 * Receives the dialog opened by openSettingPage; a null return means nothing was confirmed and
	 * is ignored. The map's filterdescription and filtervalue go to the current row of
	 * invoiceentity or entryentity2, chosen by the action id, and other ids are ignored.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		// 回填取数条件
				String actionId = evt.getActionId();
				Map<String,Object> filterData = (Map<String, Object>) evt.getReturnData();
				if (filterData == null) {
					return;
				}
				if ("invoicesetting".equals(actionId)) {
					int currentRowIndex = getModel().getEntryCurrentRowIndex("invoiceentity");
					getModel().setValue("invoicefiltercondition", filterData.get("filterdescription"), currentRowIndex);
					getModel().setValue("invoiceconditionjson", filterData.get("filtervalue"), currentRowIndex);
				} else if ("setting2".equals(actionId)) {
					int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity2");
					getModel().setValue("filtercondition2", filterData.get("filterdescription"), currentRowIndex);
					getModel().setValue("conditionjson2", filterData.get("filtervalue"), currentRowIndex);
				}
	}

	/**
	 * 打开数据项过滤
	 *
	 * @param rowIndex
	 * @param entityId
	 * @param entityNumber
	 * @param entryfield
	 * @param conditionjson
	 * @param actionId
	 * @param suffix
	 */
	protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entryfield, String conditionjson, String actionId, String suffix) {
		// Opens bdtaxr_filtercondition as a modal, preloaded with the row's current JSON so
		// existing conditions are edited, plus entity id and number, the opener's ruletype if any
		// and the org id. NO_SPECIAL is set for sim_vatinvoice_vehicles with suffix 1, 11 or 12,
		// and only_special for sim_vatinvoice with 2 or 12; within this class only suffixes "12"
		// and "2" reach it.
		DynamicObject selectedRow = (DynamicObject) this.getModel().getEntryRowEntity(entryfield, rowIndex);
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_filtercondition");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
		if (null != ruleType) {
			formshowParameter.setCustomParam("ruletype", ruleType);
		}
		if (org != null) {
			formshowParameter.setCustomParam("orgid", org.getString("id"));
		}
		// 判断entityNumber是否等于,sim_vatinvoice_vehicles
		if (Objects.equals(entityNumber, "sim_vatinvoice_vehicles")
			&& Lists.newArrayList("1", "11", "12" ).contains(suffix)) {
			formshowParameter.setCustomParam("NO_SPECIAL", "true");
		}
		// 判断 entityNumber='sim_vatinvoice' 并且 suffix 在集合2,12中，满足时，自定义参数 only_special=true
		boolean specialInvoiceSetting = "sim_vatinvoice".equals(entityNumber) && Lists.newArrayList("2", "12").contains(suffix);
		if (specialInvoiceSetting) {
			formshowParameter.setCustomParam("only_special", "true");
		}
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formshowParameter);

	}


}
