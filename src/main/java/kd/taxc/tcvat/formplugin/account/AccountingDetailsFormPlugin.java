/*
 * Fills a pop-up detail grid ("entryentity") with the fetch-setting rows that
 * AccountingDetailFormService returns for the entity named by the "entry" custom parameter. It
 * also totals one amount per row and returns that total. queryRightList loads the rows, then shows
 * or hides columns by entry and fetch type, then calls diffDeductDetail. For two amount cells of
 * the difference entity, diffDeductDetail may replace the loaded rows with one summary row built
 * from parameters. afterBindData relabels column headers for two entries, and addCustomParams adds
 * rule-related parameters on top of the parent's.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.account.AccountingDetailFormService;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * 计算明细列表插件类
 *
 */
public class AccountingDetailsFormPlugin
		extends AbstractEditPopFormPlugin {
	/**
	 * These entity keys are compared against the "entry" parameter to decide which columns are
	 * visible and which amount each row adds to the total.
	 */
	private static final String DIFF_DETAIL_ENTITY = "tcvat_accdetail_diff";
	private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_accdetail_rollout";
	private static final String INCOME_INVOICE_DETAIL_ENTITY = "tcvat_income_invoice";
	private static final String INCOME_DETAIL_ENTITY = "tcvat_accdetail_income";
	private static final String TAX_REDUCTION_DETAIL_ENTITY = "tcvat_taxreduce_detail";
	private static final String WAIT_DEDUCTION_DETAIL_ENTITY = "tcvat_wait_deduction_det";

	private AccountingDetailFormService accountingDetailFormService = new AccountingDetailFormService();

	private RuleService ruleService = new RuleService();

	/**
	 * @param customParams
	 *            自定义参数
	 */
	@Override
	public BigDecimal queryRightList(Map<String, Object> customParams) {
		// This running total is returned; it stays zero when the query yields no rows.
		BigDecimal detailAmountSum = BigDecimal.ZERO;
		// Income-invoice rows differ from the others: their period is a "yyyy-MM" string and their
		// money value sits in "invoiceamount" rather than "amount".
		boolean isIncomeZyfp = INCOME_INVOICE_DETAIL_ENTITY.equals(customParams.get("entry"));
		Object taxperiod = customParams.get("taxperiod");
		Object type = customParams.get("type");
		String fieldName = String.valueOf(customParams.get("fieldName"));
		// The count column and the amountfield column are mutually exclusive, and both get the
		// same source value "amountfield" below.
		boolean countCell = "count".equals(fieldName);
		this.getView().setVisible(!countCell, new String[]{"amountfield"});
		this.getView().setVisible(countCell, new String[]{"count"});
		// 明细实体
		String entityName = (String) customParams.get("entry");

		// 获取数据
		DynamicObjectCollection dynamicObjects = accountingDetailFormService.querySetting(customParams, entityName);
		// With no rows the grid is left as is, but the visibility rules below still run and zero
		// is returned.
		if (dynamicObjects.size() > 0) {
			IDataModel model = this.getModel();
			model.beginInit();
			// All rows are created up front so that rowIndex can address them in the same order as
			// the query result.
			model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
			int rowIndex = 0;
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 属期起
				if (taxperiod == null) {
					// When no period parameter is given, each row shows its own period, parsed
					// from text for income-invoice rows and taken from "skssqq" for the rest.
					if (isIncomeZyfp) {
						model.setValue("taxperiod",
								DateUtils.stringToDate(dynamicObject.getString("taxperiod"), "yyyy-MM"), rowIndex);
					} else {
						model.setValue("taxperiod", dynamicObject.get("skssqq"), rowIndex);
					}
				} else {
					// A supplied period overrides every row with the same parsed month.
					model.setValue("taxperiod", DateUtils.stringToDate((String) customParams.get("taxperiod"), "yyyy-MM"), rowIndex);
				}
				model.setValue("id", dynamicObject.get("id"), rowIndex);
				// 表名
				model.setValue("table", dynamicObject.get("table"), rowIndex);
				// 金额字段
				model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
				// 次数字段
				model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
				// 数据类型
				model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
				// 取数方向
				model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
				// 绝对值
				model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
				// 取数数值
				model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
				// 自身金额
				model.setValue("currentamount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
				// 进项税额(与弹窗标题具有关联性)
				model.setValue("amount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
				// 价税合计
				model.setValue("invoiceamount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
				// 过滤条件
				model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
				// The tag field receives the raw condition text, which may be empty.
				model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
				model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);

				// 汇率
				if (dynamicObject.containsProperty("exrate")) {
					model.setValue("exrate", dynamicObject.get("exrate"), rowIndex);
				}
				// 未开票销项
				if (dynamicObject.containsProperty("differenceinvoice")) {
					model.setValue("differenceinvoice", dynamicObject.get("differenceinvoice"), rowIndex);
				}
				if (dynamicObject.containsProperty("bizname")){
					model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
				}

				// The large-text control's tag field is written separately, with a localized
				// placeholder when the condition is empty, so the grid never shows a blank
				// condition.
				LargeTextEdit largeTextEdit = this.getView().getControl("filtercondition");
				String tagPropName = largeTextEdit.getTagFieldKey();
				String largeText = (String) dynamicObject.get("filtercondition");
				if (StringUtil.isEmpty(largeText)) {
					largeText = ResManager.loadKDString("过滤条件为空。", "AccountingDetailsFormPlugin_1",
							"taxc-tcvat", new Object[0]);
				}
				this.getModel().setValue(tagPropName, largeText, rowIndex);
				// Picks the amount to total per row. For income entities with a tax-type fetch
				// (QTSE, WKPSE, ZYSE), taxamount is added; for other income fetches, amount is
				// added. The difference entity adds amount, and every other entity adds
				// currentamount. For example, two income rows with taxamount 13 and 6.5 under type
				// QTSE give 19.5.
				if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))
						|| Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
					//税率 收入的取数中新增税率字段
					model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
					// 新增增值税额字段
					model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
					// taxamount is copied into taxamount1 so that exactly one of the two can be
					// shown, depending on showTaxrate below.
					model.setValue("taxamount1", dynamicObject.get("taxamount"), rowIndex);
					if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
						// The value is read back from the model and cast to BigDecimal, so the
						// model field must hold a BigDecimal.
						detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("taxamount", rowIndex));
					}else {
						detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
					}
				} else if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry"))) {
					detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
				} else {
					detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("currentamount", rowIndex));
				}
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
		//默认隐藏 不需要的字段
		this.getView().setVisible(Boolean.FALSE,new String[]{"bizname","taxrate","taxamount","taxamount1","jshj","bqykce","bqsjkce","jzjtbqsjkce" });
		//不同明细表加载不同字段
		if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
			//汇率
			this.getView().setVisible(Boolean.TRUE,new String[]{"exrate"});
			//进项税额
			this.getView().setVisible(Boolean.FALSE,new String[]{"amount"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"currentamount"});
			// Only the flag that matches the current type counts, and it must be the string
			// "false". For example, type WKPSE with wkpseqs "false" shows taxrate, invoiceamount
			// and taxamount1 and hides taxamount. QTSE with wkpseqs "false" leaves taxrate hidden.
			if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
				//根据参数控制字段显示
				Object invoiceseqs = customParams.get("invoiceseqs");
				Object wkpseqs = customParams.get("wkpseqs");
				Object qtfpseqs = customParams.get("qtfpseqs");
				boolean wkpseFalse = Objects.equals(wkpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
				boolean qtseFalse = Objects.equals(qtfpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE);
				boolean zyseFalse = Objects.equals(invoiceseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
				boolean showTaxrate = wkpseFalse || qtseFalse || zyseFalse;
				this.getView().setVisible(showTaxrate,new String[]{"taxrate"});
				this.getView().setVisible(showTaxrate,new String[]{"invoiceamount"});
				this.getView().setVisible(!showTaxrate,new String[]{"taxamount"});
				this.getView().setVisible(showTaxrate,new String[]{"taxamount1"});
			} else if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSR) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSR) || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSR)) {
				// Income types that are not tax types only add the invoice amount column.
				this.getView().setVisible(Boolean.TRUE,new String[]{"invoiceamount"});
			}
			
		} else {
			this.getView().setVisible(Boolean.FALSE,new String[]{"exrate"});
		}
		// This runs after the income branch, which showed exrate, so income-invoice rows end with
		// the exchange rate hidden.
		if (Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"exrate"});
		}
		//隐藏控制
		if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry")) 
				|| Objects.equals(TAX_REDUCTION_DETAIL_ENTITY,customParams.get("entry"))
				|| Objects.equals(DraftConstant.YBNSR_PERPRE_DETAIL,customParams.get("entry")) ) {
			// The difference, tax-reduction and pre-payment detail entities total currentamount,
			// so the amount and invoice amount columns are hidden.
			this.getView().setVisible(Boolean.FALSE,new String[]{"amount"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"invoiceamount"});
		}
		//差异扣除情况第二行内容
		diffDeductDetail(customParams, this.getModel());
		//进项税额转出
		if(Objects.equals(ROLLOUT_DETAIL_ENTITY, customParams.get("entry"))
				|| Objects.equals(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL,customParams.get("entry"))){
			// Input-tax rollout entries, including the immediate-refund variant, keep only the
			// amount column among the three money columns.
			this.getView().setVisible(Boolean.FALSE, new String[]{"currentamount"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"invoiceamount"});
		}
		
		//待抵扣金额调整
		if(Objects.equals(WAIT_DEDUCTION_DETAIL_ENTITY, customParams.get("entry"))){
			this.getView().setVisible(Boolean.FALSE, new String[]{"amount"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"currentamount"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"invoiceamount"});
			//显示业务名称字段
			this.getView().setVisible(Boolean.TRUE, new String[]{"bizname"});
			// For pending-deduction adjustments the fetch value column gets a localized header;
			// bizname, which was hidden above, is shown again.
			EntryGrid entry = (EntryGrid) this.getControl("entryentity");
			entry.setColumnProperty("fetchamount", "header", ResManager.loadKDString("取数数值", "AccountingDetailsFormPlugin_0",
					"taxc-tcvat", new Object[0]));
		}
		// The total comes from the rows loaded in the loop, even if diffDeductDetail has since
		// replaced them.
		return detailAmountSum;
	}

	/**
	 * 差异扣除情况第二行内容
	 *
	 * @param customParams
	 * @param model
	 */
	public void diffDeductDetail(Map<String, Object> customParams, IDataModel model) {
		//判断是否是当期可抵扣金额计算明细  ---1.最小比例回退金额 ----2.当期可抵扣金额等于上期结存减当期初始化结存金额
		if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry"))) {
			// getOrDefault with "" keeps contains() from failing when a parameter is absent, but a
			// non-String value would still fail the cast.
			String fieldName = (String) customParams.getOrDefault("fieldName", "");
			String rulecheckbox = (String) customParams.getOrDefault("rulecheckbox", "");
			// Only two combinations trigger the summary view: deductamount with "minswitch" in the
			// checkbox string, or jzjtdeductamount with "equalsjkce".
			if (("deductamount".equals(fieldName) && rulecheckbox.contains("minswitch"))
					||
					("jzjtdeductamount".equals(fieldName) && rulecheckbox.contains("equalsjkce"))) {
				// Every column of the normal detail layout is hidden, because the single row built
				// below fills none of them.
				this.getView().setVisible(Boolean.FALSE, new String[]{"taxperiod", "table", "amountfield", "count", "datatype", "datadirection", "absolute", "fetchamount", "currentamount", "amount", "invoiceamount", "filtercondition", "filtercondition_tag", "conditionjson", "exrate", "differenceinvoice"});
				//先清空默认列表
				model.deleteEntryData("entryentity");
				model.beginInit();
				// One row replaces the rows loaded earlier. The setValue calls below pass no row
				// index, and missing parameters default to zero.
				model.createNewEntryRow("entryentity");
				//当期可抵扣金额
				if ("deductamount".equals(fieldName)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"jshj", "bqykce", "bqsjkce"});
					model.setValue("jshj", customParams.getOrDefault("jshj", BigDecimal.ZERO));
					model.setValue("bqykce", customParams.getOrDefault("bqykce", BigDecimal.ZERO));
					model.setValue("bqsjkce", customParams.getOrDefault("bqsjkce", BigDecimal.ZERO));
				}
				//即征即退当期可抵扣金额
				if ("jzjtdeductamount".equals(fieldName)) {
					// The immediate-refund case shows only the current-period actual deduction and
					// its immediate-refund counterpart.
					this.getView().setVisible(Boolean.TRUE, new String[]{"bqsjkce", "jzjtbqsjkce"});
					model.setValue("bqsjkce", customParams.getOrDefault("bqsjkce", BigDecimal.ZERO));
					model.setValue("jzjtbqsjkce", customParams.getOrDefault("jzjtbqsjkce", BigDecimal.ZERO));
				}
				model.endInit();
				this.getView().updateView("entryentity");
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The parent's binding runs first, and the column headers are then relabelled from the
		// same custom parameters.
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(Objects.equals(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))){
			String value = ResManager.loadKDString("即征即退进项税额", "AccountingDetailsFormPlugin_2",
					"taxc-tcvat", new Object[0]);
			// For the immediate-refund input-tax entry, the amount column is relabelled as
			// immediate-refund input tax.
			changeFiledName("amount",value);
		}
		if(Objects.equals(DraftConstant.YBNSR_TAX_REDUCTION_DETAIL, customParams.get("entry"))){
			String value = ResManager.loadKDString("填报金额", "AccountingDetailsFormPlugin_3",
					"taxc-tcvat", new Object[0]);
			// For the tax-reduction entry, currentamount is relabelled as the filled-in amount.
			changeFiledName("currentamount",value);
		}
	}

	/**
	 * Sets the column's header property on the entry grid directly, wrapping the text in a
	 * LocaleString.
	 */
	public void changeFiledName(String field,String newName){
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		entry.setColumnProperty(field,"header",new LocaleString(newName));
	}

	@Override
	protected void addCustomParams(Map<String, Object> customParams) {
		// Parameters from the parent are added first; the entries below only add keys on top of
		// them.
		super.addCustomParams(customParams);
		Object draftEntry = customParams.get("draftEntry");
		// draftEntry is cast to String before the RuleService check; for income summary entries,
		// the rule entity is pinned to tcvat_rule_income.
		if (ruleService.isIncomeRuleSumEntry((String) draftEntry)) {
			customParams.put("ruleEntry", "tcvat_rule_income");
		}
		if (ruleService.isPatialPerpayRuleSumEntry((String) draftEntry)) {
			// For partial pre-payment summary entries, the project number is copied from this
			// form's own show parameters into the map being built.
			Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
			customParams.put("perpreprojectnumber", customParam.get("perpreprojectnumber"));
		}
	}
}
