/*
 * Form plugin for a rule whose jzjtlx field decides which of two entry grids, with their advconap
 * and advconap1 panels, is shown and kept. afterBindData and every jzjtlx change call
 * controlEntryShow, which shows one panel and empties the other grid, or hides both. The table
 * pickers list only data-source records linked to this form's rule type. A setadvancedconf
 * operation opens tcvat_advance_config modally with the focused row's rate, and closedCallBack
 * writes the returned vatrate into the grid's current row; on save the model goes to
 * VatRateSetHandler with the TCVAT_RULE_JZJTSE entry set.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

public class JzjtjxseRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	/**
	 * Picker fields given this plugin as F7 listener; both names start with table, which is the
	 * prefix beforeF7Select checks.
	 */
	private static final List<String> pops = Lists.newArrayList("table", "table1");

	private static final String ENTRYENTITY = "entryentity";

	private static final String TCVAT_ADVANCE_CONFIG = "tcvat_advance_config";
	private static final String TCTB_DATASOURCE_PKRULES = "tctb_datasource_pkrules";

	/**
	 * Adds the listener to each field in pops, so a new picker only gets the data-source filter
	 * once it is listed there.
	 */
	public void registerListener(EventObject event) {
		pops.forEach(s -> {
			BasedataEdit object = this.getControl(s);
			object.addBeforeF7SelectListener(this);
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object createorg = customParams.get("createorg");
		// Seeds org from the caller's createorg when one is passed; the parameter stays in the
		// map.
		if(null != createorg) {
			getModel().setValue("org", createorg);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after binding so the panels also match the jzjtlx of a loaded record, not only
		// later edits.
		super.afterBindData(e);
		controlEntryShow();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("jzjtlx".equals(name)) {
			controlEntryShow();
		}
	}

	public void controlEntryShow() {
		String jzjtlx = (String) this.getModel().getValue("jzjtlx");
		// jzjt keeps entryentity and empties entryentity1, wfhf does the reverse; any other value,
		// including null, hides both panels and deletes no rows.
		if ("jzjt".equals(jzjtlx)) {
			getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
			getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
			if (this.getModel().getEntryRowCount("entryentity1") > 0) {
				this.getModel().deleteEntryData("entryentity1");
			}
		} else if ("wfhf".equals(jzjtlx)) {
			getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
			getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
			if (this.getModel().getEntryRowCount("entryentity") > 0) {
				this.getModel().deleteEntryData("entryentity");
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{"advconap", "advconap1"});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		// After e.g. newentry1, every selected row of entryentity1 gets bizname1 copied from the
		// header name, so new rows carry the rule's name.
		if (operateKey.startsWith("newentry")) {
			String suffix = operateKey.replace("newentry", "");
			EntryGrid entryGrid = this.getControl("entryentity" + suffix);
			int[] selectRows = entryGrid.getSelectRows();
			for (int selectRow : selectRows) {
				this.getModel().setValue("bizname" + suffix, this.getModel().getValue("name"), selectRow);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Donothing) {
			String operateKey = ((Donothing) args.getSource()).getOperateKey();
			String entitySuffix = "";
			// Same suffix rule as the other grids: setadvancedconf1 reads vatrate1 and datatype1
			// from the focused row of entryentity1.
			if (operateKey.startsWith("setadvancedconf")) {
				entitySuffix = operateKey.replace("setadvancedconf", "");
				EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
				int focusRow = entryentity.getEntryState().getFocusRow();
				BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate" + entitySuffix, focusRow);
				String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
				// Rows with the ZJQS datatype only get a tip; the dialog is not opened and the
				// operation is not cancelled.
				if (datatype.equals(DataType.ZJQS.getCode())) {
					this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需操作”高级配置“。", "JzjtjxseRulePlugin_0", "taxc-tcvat", new Object[0]));
					return;
				}
				// The rate is passed as plain text, e.g. 1E+2 becomes 100, and the operate key
				// becomes the close-callback action id.
				openAdvancedConfPage(vatrate.toPlainString(), operateKey);
			}
		}
		// Checked for every save, independent of the Donothing branch above.
		if (args.getSource() instanceof Save) {
			VatRateSetHandler.doSetVatRateWhileZJQS(getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_JZJTSE);
		}
	}

	/**
	 * Opens the dialog modally; the action id tells closedCallBack which suffixed grid and rate
	 * field to write.
	 */
	private void openAdvancedConfPage(String vatrate, String actionId) {
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId(TCVAT_ADVANCE_CONFIG);
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formshowParameter.getCustomParams().put("vatrate", vatrate);
		this.getView().showForm(formshowParameter);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		String name = evt.getProperty().getName();
		// For both pickers the list gets the chosen org, if any, and is limited to
		// tctb_datasource_pkrules ids whose basedataid billno equals the rule type mapped from
		// this form's id.
		if (name.startsWith("table")) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				formShowParameter.setUseOrgId(org.getLong("id")); // 传入组织id
			}
			String formId = getView().getFormShowParameter().getFormId();
			String ruleType = RuleCodeEnum.getRuleType(formId);
			QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
			DynamicObjectCollection collection = QueryServiceHelper.query(TCTB_DATASOURCE_PKRULES, "id", new QFilter[]{filter});
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if (actionId.startsWith("setadvancedconf")) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				String entitySuffix = actionId.replace("setadvancedconf", "");
				// Uses the model's current row of the suffixed grid, e.g. entryentity1 for
				// setadvancedconf1, rather than the grid control's focus row.
				int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY + entitySuffix);
				getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
			}
		}

	}
}
