/*
 * Shows the tax rules passed in as a JSON string under "ruledata", with one tab and entry grid per
 * rule type, and fills each tab lazily the first time it is selected. Income rules are loaded when
 * the form is created; tabSelected loads the others and records "loadtb-<tabKey>" in the page
 * cache so a tab is loaded at most once per page. loadRules reads the array stored under the rule
 * type's enum name, rebuilds the grid and writes each rule id into that type's field. A hyperlink
 * click in any grid checks the user's query permission on the rule configuration for the parent
 * form's org, then opens the rule in view mode in a new main tab.
 */
package kd.taxc.tcvat.formplugin.draft;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class TcvatPolicyRulesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * These tab keys are matched in tabSelected, and each maps to one entry grid and one
     * RuleTypeEnum value.
     */
    private static final String INCOME_RULE_TAB = "incomeruletab";
    private static final String ROLLOUT_RULE_TAB = "rolloutruletab";
    private static final String INPUT_DEDUCT_RULE_TAB = "inputdeductrulelab";
    private static final String JZJTJXSE_TAB = "jzjtjxsetab";
    private static final String DIFF_RULE_TAB = "diffruletab";
    private static final String PERPRE_RULE_TAB = "perpreruletab";
    private static final String DEDUCT_RULE_TAB = "deductruletab";
    private static final String MDTS_RULE_TAB = "mdtsruletab";
    private static final String JJDJ_RULE_TAB = "jjdjruletab";

    @Override
    public void registerListener(EventObject e) {
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);

        // 收入确认规则分录
        EntryGrid incomeentity = this.getControl("incomeentity");
        EntryGrid deductentity = this.getControl("deductentity");
        EntryGrid jzjtseentity = this.getControl("jzjtseentity");
        EntryGrid rolloutentity = this.getControl("rolloutentity");
        // 差额扣除规则分录
        EntryGrid diffentity = this.getControl("diffentity");
        EntryGrid perpreentity = this.getControl("perpreentity");
        EntryGrid deductionentity = this.getControl("deductionentity");
        EntryGrid mdtsentity = this.getControl("mdtsentity");
        EntryGrid jjdjentity = this.getControl("jjdjentity");

        // Every grid sends hyperlink clicks to hyperLinkClick, which works out the rule form from
        // the clicked field name.
        incomeentity.addHyperClickListener(this);
        deductentity.addHyperClickListener(this);
        jzjtseentity.addHyperClickListener(this);
        rolloutentity.addHyperClickListener(this);
        diffentity.addHyperClickListener(this);
        perpreentity.addHyperClickListener(this);
        deductionentity.addHyperClickListener(this);
        mdtsentity.addHyperClickListener(this);
        jjdjentity.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // For taxpayer type "xgmnsr" six tabs are hidden, so only the income, diff and deduct tabs
        // remain.
        getView().setVisible(!"xgmnsr".equals(params.get("taxpayertype")), "rolloutruletab", "inputdeductrulelab", "jzjtjxsetab", "perpreruletab", "mdtsruletab", "jjdjruletab");
        String datas = (String) params.get("ruledata");
        // No page cache flag is set here, so selecting the income tab later loads it again;
        // loadRules clears the grid first, so the reload does not duplicate rows.
        if (StringUtils.isNotBlank(datas)) {
            JSONObject ruledata = JSONObject.parseObject(datas);
            this.loadRules(ruledata,"incomeentity",RuleTypeEnum.INCOME);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // A blank key or a tab already flagged as loaded returns without touching the grid.
        if (StringUtils.isEmpty(tabKey) || this.isLoaded(tabKey)) {
            return;
        }
        // The flag is written before the data is parsed, so a tab is marked loaded even when
        // "ruledata" is blank, and it is not retried.
        String flag = "loadtb-" + tabKey;
        this.getPageCache().put(flag, tabKey);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String datas = (String) params.get("ruledata");
        if (StringUtil.isNotBlank(datas)) {
            JSONObject ruledata = JSON.parseObject(datas);
            // A tab key not listed here reaches default and loads nothing, but it still stays
            // flagged.
            switch (tabKey) {
                case INCOME_RULE_TAB:
                    loadRules(ruledata, "incomeentity", RuleTypeEnum.INCOME);
                    break;
                case ROLLOUT_RULE_TAB:
                    loadRules(ruledata,"rolloutentity",RuleTypeEnum.ROLL_OUT);
                    break;
                case INPUT_DEDUCT_RULE_TAB:
                    loadRules(ruledata,"deductentity",RuleTypeEnum.DEDUCT);
                    break;
                case JZJTJXSE_TAB:
                    loadRules(ruledata,"jzjtseentity",RuleTypeEnum.JZJTSE);
                    break;
                case DIFF_RULE_TAB:
                    loadRules(ruledata,"diffentity",RuleTypeEnum.DIFF);
                    break;
                case PERPRE_RULE_TAB:
                    loadRules(ruledata,"perpreentity",RuleTypeEnum.PERPRE);
                    break;
                case DEDUCT_RULE_TAB:
                    loadRules(ruledata,"deductionentity",RuleTypeEnum.REDUCE);
                    break;
                case MDTS_RULE_TAB:
                    loadRules(ruledata,"mdtsentity",RuleTypeEnum.MDTS);
                    break;
                case JJDJ_RULE_TAB:
                    loadRules(ruledata,"jjdjentity",RuleTypeEnum.JJDJ);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadRules(JSONObject ruledata,String entryentity, RuleTypeEnum type) {
        // Rules are looked up by the enum constant's name(), so ROLL_OUT reads the array under the
        // key "ROLL_OUT".
        JSONArray rules = ruledata.getJSONArray(type.name());
        // The grid is cleared before the null check, so a missing key leaves the grid empty.
        this.getModel().deleteEntryData(entryentity);
        if (null == rules) {
            return;
        }
        this.getModel().beginInit();
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = this.getModel().createNewEntryRow(entryentity);
            // JZJTSE rule ids go into the field "jzjtjxse" and all other types into the field
            // given by getName(); hyperLinkClick maps "jzjtjxse" back to "jzjtse".
            if (type.equals(RuleTypeEnum.JZJTSE)) {
                this.getModel().setValue("jzjtjxse",rule.get("id"),row);
            }else {
                this.getModel().setValue(type.getName(),rule.get("id"),row);
            }
            // Deduct and roll-out rules must carry a nested type object, whose id is copied into
            // the row.
            if (type.equals(RuleTypeEnum.DEDUCT)) {
                JSONObject deducttype = rule.getJSONObject("deducttype");
                this.getModel().setValue("deducttypeid",deducttype.get("id"),row);
            }
            if (type.equals(RuleTypeEnum.ROLL_OUT)) {
                JSONObject rollouttype = rule.getJSONObject("rollouttype");
                this.getModel().setValue("rolloutruletypeid",rollouttype.get("id"),row);
            }
            // For reduce rules and a taxpayer type other than "xgmnsr", the levy-refund flag, the
            // tax item (if present) and the deduction type id are filled; the column visibility is
            // then set once per row, with the same result each time.
            if (type.equals(RuleTypeEnum.REDUCE)) {
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                if (!"xgmnsr".equals(params.get("taxpayertype"))) {
                    String islevyrefund = rule.getString("islevyrefund");
                    this.getModel().setValue("islevyrefund",islevyrefund,row);
                    JSONObject taxitem = rule.getJSONObject("taxitem");
                    if (null != taxitem) {
                        this.getModel().setValue("taxitem",taxitem.get("id"),row);
                    }
                    JSONObject deducttype = rule.getJSONObject("deductiontype");
                    this.getModel().setValue("deductiontypeid",deducttype.get("id"),row);
                }
                getView().setVisible(!"xgmnsr".equals(params.get("taxpayertype")), "islevyrefund","taxitem","deductiontypeend","deductiontypestart");
            }
        }
        this.getView().updateView(entryentity);
        this.getModel().endInit();
    }

    /**
     * A tab counts as loaded exactly when the page cache holds its "loadtb-" flag.
     */
    private boolean isLoaded(String tabKey) {
        return null != this.getPageCache().get("loadtb-" + tabKey);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String fieldName = evt.getFieldName();
        // The value of the clicked field is taken from the grid's model and treated as the rule
        // object whose id is opened.
        Object entry = itemsEntity.getModel().getValue(fieldName);
        DynamicObject entryObj = (DynamicObject)entry;

        // Permission is checked against the rule configuration form "tcvat_sbx_rule_config" in app
        // "tcvat".
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tcvat", "tcvat_sbx_rule_config", "47150e89000000ac");
        // The org id comes from the parent view's custom parameters as a string and must be
        // present and numeric for parseLong.
        String orgid = (String) this.getView().getParentView().getFormShowParameter().getCustomParams().get("orgid");
        // Users with permission on all orgs pass; others need the parent's org among their
        // permitted orgs, or they get an error notification and no form opens.
        if (!allPermOrgs.hasAllOrgPerm() && !allPermOrgs.getHasPermOrgs().contains(Long.parseLong(orgid))) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有“申报项规则配置”的查询权限，请联系管理员。", "TcvatPolicyRulesPlugin_1", "taxc-tcvat", new Object[0]));
            return;
        }
        Long ruleid = entryObj.getLong("id");
        // This reverses the field renaming done in loadRules, so valueOfName finds the JZJTSE
        // type.
        if ("jzjtjxse".equals(fieldName)) {
            fieldName = "jzjtse";
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The form to open is the entry registered on the RuleTypeEnum matching the field name; it
        // opens in view mode on the rule id, with "pagesource" set to "draftfirststep".
        showParameter.setFormId(RuleTypeEnum.valueOfName(fieldName).getEntry());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(ruleid);
        showParameter.getCustomParams().put("pagesource","draftfirststep");
        this.getView().showForm(showParameter);
    }
}
