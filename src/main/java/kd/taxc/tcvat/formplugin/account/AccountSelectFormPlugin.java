/*
 * Plugin for a tabbed page that switches between ledger sub-pages. When data is created, it
 * decides from the policy confirmation record which tabs are visible and whether the quick-setting
 * controls show. It then loads the current tab's page through AccountSelectFormService.showPage
 * and records that tab's name in the grandparent view's page cache. Each later tab selection
 * repeats the load and the cache update, and first adjusts the quick-setting controls for the
 * chosen tab. The quick-setting button opens the rule configuration page in a new main tab.
 */
package kd.taxc.tcvat.formplugin.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.enums.TaxdataTabEnum;

/**
 * 台账选择页签表单插件：按规则控制页签显示并切换台账页面
 */

public class AccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener{

	/**
	 * Used only to log failures of the ledger-existence query.
	 */
	private static Log logger = LogFactory.getLog(AccountSelectFormPlugin.class);
	private static final String TABAP = "tabap";
	/** 快速设置增值税台账按钮 */
	private static final String BTN_FASTSETTING = "btnfastsetting";
	/** 快速设置按钮 */
	private static final String BTN_FASTSETTING_AP = "vectorap";
	/**
	 * Instance used for the policy lookup and the wait-deduction tab decision; showPage and
	 * setVisibleForFastSetting are called statically.
	 */
	private AccountSelectFormService accountSelectFormService = new AccountSelectFormService();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addTabSelectListener(this, TABAP);
		this.addClickListeners(new String[] { BTN_FASTSETTING });
	}

	/**
	 * Keys with no matching Tab control are skipped without error.
	 */
	private void addTabSelectListener(TabSelectListener form, String... tabName) {
		for (int i = 0; i < tabName.length; i++) {
			Tab control = this.getControl(tabName[i]);
			if (control != null) {
				control.addTabSelectListener(form);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only the quick-setting button is registered for clicks; the new page receives the org id
		// and a "private" rule type.
		if ((evt.getSource() instanceof Button) && ((Button) evt.getSource()).getKey().equals(BTN_FASTSETTING)) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			Map<String, Object> customParams = new HashMap<String, Object>();
			customParams.put("orgid", params.get("orgid"));
			customParams.put("ruletype", "private");
			PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_rule_configs", getView(), customParams, this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		setTabVisible(customParams);
		getView().setVisible(Boolean.TRUE, new String[] { BTN_FASTSETTING,BTN_FASTSETTING_AP });
		// "readonly" must be present as a boolean, because unboxing a missing value throws a
		// NullPointerException. When it is false, the buttons show only if no "from" parameter was
		// passed.
		boolean readonly = (boolean)customParams.get("readonly");
		if(readonly){
			getView().setVisible(Boolean.FALSE, new String[] { BTN_FASTSETTING,BTN_FASTSETTING_AP });
		}else{
			getView().setVisible(customParams.get("from") == null, new String[] { BTN_FASTSETTING,BTN_FASTSETTING_AP });
		}

		// The page for the tab already selected is loaded here, so the first sub-page appears
		// before any tab selection event fires.
		Tab tab = this.getControl(TABAP);
		if(null != tab){
			AccountSelectFormService.showPage("AccountSelectFormPlugin", getView(), getPageCache(), tab.getCurrentTab());
			setParenCache(tab.getCurrentTab());
		}
	}

	private void setTabVisible(Map<String, Object> customParams) {
		getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap"});
		DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		DynamicObject confirm = accountSelectFormService.queryPolicyConfirm(customParams, metaDataDTO);
		// Without a confirmation record, these four tabs are hidden and every other tab keeps its
		// default visibility.
		if(null == confirm){
			getView().setVisible(Boolean.FALSE, new String[] { "diff","decrease","deduct","perpre" });
			return;
		}
		String ruledata_tag = confirm.getString("ruledata_tag");
		// ruledata_tag holds one JSON array per RuleTypeEnum name, and a tab shows when its array
		// is non-empty. DIFF, ROLL_OUT, REDUCE and DEDUCT are read without null checks, so those
		// keys must exist; PERPRE may be absent.
		JSONObject object = JSONObject.parseObject(ruledata_tag);
		JSONArray diffs = object.getJSONArray(RuleTypeEnum.DIFF.name());
		getView().setVisible(diffs.size()>0, new String[] { "diff" });
		JSONArray rollout = object.getJSONArray(RuleTypeEnum.ROLL_OUT.name());
		getView().setVisible(rollout.size()>0, new String[] { "rollout" });
		JSONArray deduction = object.getJSONArray(RuleTypeEnum.REDUCE.name());
		getView().setVisible(deduction.size()>0, new String[] { "taxreduction" });
		Boolean existRecord = getJzjtJxseTabVisible(customParams,metaDataDTO);
		getView().setVisible(existRecord, new String[] { "jzjtjxse" });
		JSONArray deduct = object.getJSONArray(RuleTypeEnum.DEDUCT.name());
		// The DEDUCT rules feed exactly one of two tabs. With purpose "sjjt" and two deduct rules,
		// "deduct" shows and "deduction" hides; with any other purpose, the opposite happens.
		getView().setVisible("sjjt".equals(metaDataDTO.getDraftPurpose()) && deduct.size()>0, new String[] { "deduct" });
		getView().setVisible(!"sjjt".equals(metaDataDTO.getDraftPurpose()) && deduct.size()>0, new String[] { "deduction" });
		getView().setVisible(accountSelectFormService.isVisibleDeductTab(deduct), new String[] { "waitdeduction" });
		String deductionrate = confirm.getString("deductionrate");
		// "decrease" is hidden only when deductionrate is exactly "N"; a null rate leaves it
		// visible.
		getView().setVisible(!"N".equals(deductionrate), new String[] { "decrease" });
		JSONArray perpre = object.getJSONArray(RuleTypeEnum.PERPRE.name());
		getView().setVisible(null != perpre && perpre.size()>0, new String[] { "perpre" });

	}

	/**
	 * Checks the ledger entity named in the metadata for a record with the same org, tax period
	 * (first 7 characters of skssqq) and deadline. Any exception, such as a missing parameter, is
	 * logged and the tab stays visible.
	 */
	private Boolean getJzjtJxseTabVisible(Map<String, Object> customParams,DraftMetaDataDTO metaDataDTO) {
		try {
			String accountMetaDataName = metaDataDTO.getJzjtjxse().getAccountMetaDataName();
			QFilter org = new QFilter("org","=",Long.parseLong((String)customParams.get("orgid")));
			QFilter taxperiod = new QFilter("taxperiod","=",((String)customParams.get("skssqq")).substring(0, 7));
			QFilter deadLine = new QFilter("deadline","=",customParams.get("deadLine"));
			return QueryServiceHelper.exists(accountMetaDataName,new QFilter[]{org,taxperiod,deadLine});
		} catch (Exception e) {
			logger.error(e);
		}
		return Boolean.TRUE;
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		AccountSelectFormService.setVisibleForFastSetting(this.getView(),evt.getTabKey());
		AccountSelectFormService.showPage("AccountSelectFormPlugin", getView(), getPageCache(), evt.getTabKey());
		setParenCache(evt.getTabKey());
	}

	/**
	 * Writes to the grandparent view's cache, fetched through getService. The stored value is the
	 * name that TaxdataTabEnum maps from the tab key, not the key itself.
	 */
	private void setParenCache(String sheetName) {
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			parentView = parentView.getParentView();
			if (parentView != null) {
				IPageCache parentPageCache =  (IPageCache)parentView.getService(IPageCache.class);
				if(parentPageCache!=null){
					parentPageCache.put("sheetName", TaxdataTabEnum.getNameByValue(sheetName));
				}
			}
		}
	}

}
