/*
 * Shows the tax rules that apply to one organisation and month, read-only. Rules are grouped into
 * eight card lists, and selecting a card fills the detail grids below it with that rule's
 * data-fetch configuration. afterCreateNewData and propertyChanged both lead into refreshRules.
 * refreshRules decides between a declared-period history snapshot (loadHistory) and the live rules
 * (loadCurrent), then stores that choice in the page cache as "isDeclared". loadHistory also
 * caches each rule's JSON under its category key plus its id. selectRowsChange, setInvoiceEntry,
 * setAccEntry and setDiffSwitch read that cache when the flag is "true" and query the rule
 * entities otherwise. beforeDoOperation opens a read-only advanced-configuration page for the
 * focused detail row, using the category saved in the "ruletype" field.
 */
package kd.taxc.tcvat.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registers itself as the row-selection listener of every rule card list, so a card selection
 * drives which detail grids are filled and shown.
 */
public class RuleQueryPlugin extends AbstractFormPlugin implements SelectRowsEventListener {


    /**
     * Used only to log a failure to read the parent view's organisation in afterCreateNewData.
     */
    private static Log logger = LogFactory.getLog(RuleQueryPlugin.class);

    /**
     * Card list keys for the rule categories. The key of the selected card is also written into
     * the "ruletype" model field, which beforeDoOperation compares against these constants.
     */
    private static final String INCOMEENTRY = "incomeentry";
    private static final String ROLLOUTENTRY = "rolloutentry";
    private static final String DEDUCTENTRY = "deductentry";
    private static final String JZJTSEENTRY = "jzjtseentry";
    private static final String DIFFENTRY = "diffentry";

    /**
     * Card list for the category stored as "REDUCE" in the page cache and history JSON and as
     * RuleTypeEnum.REDUCE. It is separate from DEDUCTENTRY, which maps to "DEDUCT".
     */
    private static final String DEDUCTIONTRY = "deductionentry";
    /**
     * Detail grids filled per selected rule. Their keys also arrive as operate keys in
     * beforeDoOperation. They are all emptied on each new card selection because setAccEntry
     * writes rows by index starting at 0.
     */
    private static final String ACCTENTRYENTITY = "acctentryentity";
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    // 专用发票收入
    private static final String ZYFPSEENTRYENTITY = "zyfpseentryentity";
    // 其他发票不含税销售额
    private static final String QTFPBHSSRENTRYENTITY = "qtfpbhssrentryentity";
    // 其他发票金额
    private static final String QTFPSEENTRYENTITY = "qtfpseentryentity";
    // 普通发票销售额
    private static final String WKPFSEENTRYENTITY = "wkpseentryentity";
    /**
     * Card lists for the PERPRE and MDTS categories; like the others they are registered in
     * initialize and loaded by loadHistory or loadCurrent.
     */
    private static final String PERPREENTRY = "perpreentry";
    private static final String MDTSENTRY = "mdtsentry";

    /**
     * Flex panels that wrap the detail grids. selectRowsChange first shows them all, and then each
     * category branch hides the panels it does not use.
     */
    private static final String ACCTFLEX = "acctentryflex";
    private static final String INVOICEFLEX = "invoiceentryflex";
    private static final String ZYFPSEFLEX = "zyfpseentryflex";
    private static final String QTFPBHSSRFLEX = "qtfpbhssrentryflex";
    private static final String QTFPSEFLEX = "qtfpseentryflex";
    private static final String WKPFSEFLEX = "wkpseentryflex";

    /**
     * Header fields watched by propertyChanged; a change to any of the four reloads the rule
     * lists.
     */
    private static final String ORG = "org";
    private static final String RULE_PURPOSE = "rulepurpose";
    private static final String SHOWDISABLE = "showdisable";
    /**
     * Rule entity names that setAccEntry queries in live mode. TCVAT_N_ROLLOUTRULE is also the
     * metadata source of the "jzjt" combo texts, and TCVAT_N_MDTSRULE is the metadata source of
     * the "mdtype" combo.
     */
    private static final String TCVAT_N_INCOMERULE = "tcvat_rule_income";
    private static final String TCVAT_N_ROLLOUTRULE = "tcvat_rule_rollout";

    private static final String TCVAT_N_DEDUCTRULE = "tcvat_rule_deduct";
    private static final String TCVAT_N_JZJTSERULE = "tcvat_rule_jzjt_jxse";
    private static final String TCVAT_N_DIFFRULE = "tcvat_rule_diff";
    private static final String TCVAT_N_DEDUCTIONRULE = "tcvat_rule_deduction";
    private static final String TCVAT_N_PERPRERULE = "tcvat_rule_perpre";
    private static final String TCVAT_N_MDTSRULE = "tcvat_rule_mdts";
    /**
     * Month whose rules are shown. refreshRules derives the first and last day from it, so
     * propertyChanged skips the reload while it is empty.
     */
    private static final String SEARCHMONTH = "searchmonth";

    /**
     * Boolean switches on an income rule. Each one controls whether one of the income detail
     * panels is visible, and each is copied into a checkbox of the same key.
     */
    private static final String INVOICESEQS = "invoiceseqs";
    private static final String QTFPSEQS = "qtfpseqs";
    private static final String WKPSEQS = "wkpseqs";
    private static final String ISWKPWSCL = "iswkpwscl";


    /**
     * Adds this plugin as selection listener on all eight card lists, so a selection in any of
     * them reaches selectRowsChange.
     */
    @Override
    public void initialize() {
        CardEntry incomecardList = getView().getControl(INCOMEENTRY);
        incomecardList.addSelectRowsListener(this);
        CardEntry rolloutcardList = getView().getControl(ROLLOUTENTRY);
        rolloutcardList.addSelectRowsListener(this);
        CardEntry deductcardList = getView().getControl(DEDUCTENTRY);
        deductcardList.addSelectRowsListener(this);
        CardEntry jzjtsecardlist = getView().getControl(JZJTSEENTRY);
        jzjtsecardlist.addSelectRowsListener(this);
        CardEntry diffcardList = getView().getControl(DIFFENTRY);
        diffcardList.addSelectRowsListener(this);
        CardEntry deductionCardList = getView().getControl(DEDUCTIONTRY);
        deductionCardList.addSelectRowsListener(this);
        CardEntry perpreCardList = getView().getControl(PERPREENTRY);
        perpreCardList.addSelectRowsListener(this);
        CardEntry mdtsCardList = getView().getControl(MDTSENTRY);
        mdtsCardList.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view may be missing or may lack an org field. Any exception there is logged
        // and treated as no parent organisation, which falls back to the user's default
        // organisation.
        DynamicObject org = null;
        try {
            org = (DynamicObject) getView().getParentView().getModel().getValue(ORG);
        } catch (Exception ee) {
            logger.error(ee);
            org = null;
        }

        if (org != null) {
            // The parent's organisation is copied by id; refreshRules then reads it back from this
            // model.
            getModel().setValue(ORG, org.get("id"));
        } else {
            getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
        }
        // Loads the card lists. If the organisation is still null, refreshRules returns before
        // loading anything.
        refreshRules();
    }

    @Override
    public void afterBindData(EventObject e) {
        int count1 = getModel().getEntryRowCount(INCOMEENTRY);
        int count2 = getModel().getEntryRowCount(ROLLOUTENTRY);
        int count5 = getModel().getEntryRowCount(DEDUCTENTRY);
        int count8 = getModel().getEntryRowCount(JZJTSEENTRY);
        int count3 = getModel().getEntryRowCount(DIFFENTRY);
        int count4 = getModel().getEntryRowCount(DEDUCTIONTRY);
        int count6 = getModel().getEntryRowCount(PERPREENTRY);
        int count7 = getModel().getEntryRowCount(MDTSENTRY);

        if (count1 > 0) {
            initSelect(INCOMEENTRY, 0);
        } else if (count2 > 0) {
            initSelect(ROLLOUTENTRY, 0);
        } else if (count3 > 0) {
            initSelect(DIFFENTRY, 0);
        } else if (count4 > 0) {
            initSelect(DEDUCTIONTRY, 0);
        } else if (count5 > 0) {
            initSelect(DEDUCTENTRY, 0);
        } else if (count8 > 0) {
            initSelect(JZJTSEENTRY, 0);
        } else if (count6 > 0) {
            initSelect(PERPREENTRY, 0);
        } else if (count7 > 0) {
            initSelect(MDTSENTRY, 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (ORG.equals(name) || SHOWDISABLE.equals(name) || SEARCHMONTH.equals(name)
                || RULE_PURPOSE.equals(name)) {
            if (null == getModel().getValue(SEARCHMONTH)) {
                return;
            }
            refreshRules();
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        // Records which category is selected so beforeDoOperation can tell how to read the detail
        // row's rate and type columns.
        getModel().setValue("ruletype", cardEntry.getEntryKey());
        List<Integer> rows = evt.getNewRows();
        // "true" when refreshRules chose history mode; the detail methods then read cached
        // snapshot JSON instead of querying rule entities.
        String isDeclared = getPageCache().get("isDeclared");

        // When no row is newly selected, the grids and their visibility are left as they were.
        if (CollectionUtils.isNotEmpty(rows)) {
            // The grids must be empty before refilling, because the fill methods create rows in
            // bulk and address them as 0..n-1. Rows left from the previous selection would
            // otherwise remain below the new ones.
            clearEntry(ACCTENTRYENTITY, INVOICEENTRYENTITY, QTFPBHSSRENTRYENTITY, ZYFPSEENTRYENTITY,
                    QTFPSEENTRYENTITY, WKPFSEENTRYENTITY);
            // All detail panels and switches are shown first. Each category branch below hides
            // what it does not use, so the order of these two steps matters.
            getView().setVisible(Boolean.TRUE, ACCTFLEX, INVOICEFLEX, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX,
                    WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL); // 控制展示发票明细
            // Reads the rule id from the "<entry key>id" column of the first selected row, for
            // example "incomeentryid". Only that first row is used.
            Object id = getModel().getValue(cardEntry.getEntryKey() + "id", rows.get(0));
            // Diff-only switches start hidden. setDiffSwitch shows each one again when the diff
            // rule uses it.
            getView().setVisible(Boolean.FALSE, new String[] {"qzkceseqs", "minswitch", "equalsjkce"});
            // 如果选中收入取数规则
            if (INCOMEENTRY.equals(cardEntry.getEntryKey())) {
                // Clears the selection in the listed cards so that only the chosen card appears
                // selected.
                clearEntrySelectedStatus(ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                // Fills the invoice grid from the rule's invoice sub-entry before the account
                // grids are filled.
                setInvoiceEntry(id); // 发票取数
                Label labelap =  getControl("labelap");
                // Default heading for the first panel. It is replaced below by an older heading
                // when the cached snapshot lacks any of the three switches.
                String labelText = ResManager.loadKDString("未开票不含税收入取数配置", "RuleQueryPlugin_2", "taxc-tcvat", new Object[0]);
                // 已申报或查看历史时从页面缓存读取
                if ("true".equals(isDeclared)) {
                    // History snapshot of this income rule, cached by loadHistory under "INCOME"
                    // plus the rule id.
                    String json = getPageCache().get("INCOME" + id);
                    if (StringUtils.isNotBlank(json)) {
                        JSONObject object = JSONObject.parseObject(json);
                        Boolean wkpseqs = object.getBoolean(WKPSEQS);
                        Boolean iswkpwscl = object.getBoolean(ISWKPWSCL);
                        Boolean qtfpseqs = object.getBoolean(QTFPSEQS);
                        Boolean invoiceseqs = object.getBoolean(INVOICESEQS);

                        // A snapshot without any one of these switches uses the older layout. Only
                        // the account grid stays, and all the switch-controlled panels are hidden.
                        if (wkpseqs == null || qtfpseqs == null || invoiceseqs == null) {
                            labelText = ResManager.loadKDString("未开票收入取数规则", "RuleQueryPlugin_0", "taxc-tcvat", new Object[0]);
                            getView().setVisible(Boolean.FALSE, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                        } else {
                            // The un-invoiced tax panel and the ISWKPWSCL switch are both shown
                            // only when wkpseqs is true. Each switch value is also copied into its
                            // checkbox.
                            getView().setVisible(wkpseqs, new String[] {WKPFSEFLEX});
                            getModel().setValue(WKPSEQS, wkpseqs);
                            getView().setVisible(wkpseqs, new String[] {ISWKPWSCL});
                            getModel().setValue(ISWKPWSCL, iswkpwscl);

                            getView().setVisible(qtfpseqs, new String[] {QTFPSEFLEX});
                            getModel().setValue(QTFPSEQS, qtfpseqs);
                            getView().setVisible(invoiceseqs, new String[] {ZYFPSEFLEX});
                            getModel().setValue(INVOICESEQS, invoiceseqs);
                        }
                    }
                } else {
                    // In live mode the four switches are read from the income rule with this id.
                    DynamicObject obj = QueryServiceHelper.queryOne("tcvat_rule_income", "qtfpseqs,wkpseqs,iswkpwscl,invoiceseqs", new QFilter[] {new QFilter("id", "=", id)});
                    Boolean invoiceseqs = obj.getBoolean(INVOICESEQS);
                    getView().setVisible(invoiceseqs, new String[] {ZYFPSEFLEX});
                    getModel().setValue(INVOICESEQS, invoiceseqs);

                    Boolean qtfpseqs = obj.getBoolean(QTFPSEQS);
                    getView().setVisible(qtfpseqs, new String[] {QTFPSEFLEX});
                    getModel().setValue(QTFPSEQS, qtfpseqs);

                    Boolean wkpseqs = obj.getBoolean(WKPSEQS);
                    Boolean iswkpwscl = obj.getBoolean(ISWKPWSCL);
                    getView().setVisible(wkpseqs, new String[] {WKPFSEFLEX});
                    getModel().setValue(WKPSEQS, wkpseqs);
                    getView().setVisible(wkpseqs, new String[] {ISWKPWSCL});
                    getModel().setValue(ISWKPWSCL, iswkpwscl);
                }
                labelap.setText(labelText);

                // 会计科目取数配置
                for (EntityEnum entityEnum : EntityEnum.values())
                    setAccEntry("INCOME", id, TCVAT_N_INCOMERULE, entityEnum.ruleEntity, entityEnum.queryEntity, entityEnum.fieldSuffix);

                // Retitles the other three panels for income rules; the first panel's heading was
                // set above.
                Label labelap2 = (Label) getControl("labelap2");
                labelap2.setText(ResManager.loadKDString("其他发票不含税收入取数配置", "RuleQueryPlugin_10", "taxc-tcvat", new Object[0]));
                Label labelap3 = (Label) getControl("labelap3");
                labelap3.setText(ResManager.loadKDString("其他发票税额取数配置", "RuleQueryPlugin_3", "taxc-tcvat", new Object[0]));
                Label labelap4 = (Label) getControl("labelap4");
                labelap4.setText(ResManager.loadKDString("未开票税额取数配置", "RuleQueryPlugin_4", "taxc-tcvat", new Object[0]));
            } else if (ROLLOUTENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                // Rollout rules use only the account grid, so every invoice-related panel and
                // switch is hidden.
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap5 = (Label) getControl("labelap");
                labelap5.setText(ResManager.loadKDString("取数规则配置", "RuleQueryPlugin_1", "taxc-tcvat", new Object[0]));
                // Fills the account grid from the rollout rule's "entryentity" sub-entry. The
                // page-cache key is "ROLL_OUT" plus the id.
                setAccEntry("ROLL_OUT", id, TCVAT_N_ROLLOUTRULE, "entryentity", "acctentryentity", "");
            } else if (DIFFENTRY.equals(cardEntry.getEntryKey())) {
                // Diff rules take their layout from the "deductproject" value of the sbx rule
                // config with this id. "bqfse" shows the account grid only. "fseandkce" adds the
                // "entryentity1" grid and the qzkce switch. "bqsjkce" shows the "entryentity1" and
                // "entryentity11" grids with two switches and hides the account grid.
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY);
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                DynamicObject ruleConfig = BusinessDataServiceHelper.loadSingle(id, "tcvat_sbx_rule_config");
                String deductproject = ruleConfig.getString("deductproject");
                if("bqfse".equals(deductproject) || "fseandkce".equals(deductproject)){
                    Label labelap5 = (Label) getControl("labelap");
                    labelap5.setText(ResManager.loadKDString("发生额取数规则配置", "RuleQueryPlugin_11", "taxc-tcvat", new Object[0]));
                    setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity", "acctentryentity", "");
                    // Both "bqfse" and "fseandkce" hide the other-invoice tax panel. Only "bqfse"
                    // also hides the "entryentity1" panel, since "fseandkce" fills it next.
                    getView().setVisible(Boolean.FALSE, QTFPSEFLEX);
                    if ("bqfse".equals(deductproject)) {
                        getView().setVisible(Boolean.FALSE, QTFPBHSSRFLEX);
                    }
                }
                if("fseandkce".equals(deductproject)){
                    Label labelap2 = (Label) getControl("labelap2");
                    labelap2.setText(ResManager.loadKDString("本期实际扣除额取数规则配置", "RuleQueryPlugin_12", "taxc-tcvat", new Object[0]));
                    setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity1", "qtfpbhssrentryentity", "1");
                    // The switch named "qzkce" is shown and set through the control key
                    // "qzkceseqs".
                    setDiffSwitch(id, "qzkce");
                }
                if("bqsjkce".equals(deductproject)){
                    // Under "bqsjkce" the "minswitch" and "equalsjkce" switches are shown and set
                    // from the diff rule.
                    setDiffSwitch(id, "minswitch");
                    setDiffSwitch(id, "equalsjkce");

                    Label labelap2 = (Label) getControl("labelap2");
                    labelap2.setText(ResManager.loadKDString("本期实际扣除额取数规则配置", "RuleQueryPlugin_12", "taxc-tcvat", new Object[0]));
                    setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity1", "qtfpbhssrentryentity", "1");

                    Label labelap3 = (Label) getControl("labelap3");
                    labelap3.setText(ResManager.loadKDString("其中：即征即退本期实际扣除额取数规则配置", "RuleQueryPlugin_55", "taxc-tcvat", new Object[0]));
                    setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity11", "qtfpseentryentity", "11");

                    // "bqsjkce" has no occurrence-amount grid, so the account panel is hidden
                    // after the two deduction grids are filled.
                    getView().setVisible(Boolean.FALSE, ACCTFLEX);
                }
            } else if (DEDUCTIONTRY.equals(cardEntry.getEntryKey())) {
                // Deduction rules fill only the account grid, from the rule's "entryentity" under
                // cache key "REDUCE".
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap5 = (Label) getControl("labelap");
                labelap5.setText(ResManager.loadKDString("取数规则配置", "RuleQueryPlugin_1", "taxc-tcvat", new Object[0]));
                setAccEntry("REDUCE", id, TCVAT_N_DEDUCTIONRULE, "entryentity", "acctentryentity", "");
            } else if (DEDUCTENTRY.equals(cardEntry.getEntryKey())) {
                // Deduct rules map their sub-entries across grids. "entryentity" goes to the
                // other-invoice tax grid with suffix "11". "entryentity1" goes to the account grid
                // with suffix "". "entryentity11" goes to the un-invoiced grid with suffix "3".
                // For that last one, source field "bizname11" lands in target field "bizname3".
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, PERPREENTRY, JZJTSEENTRY);
                // Only the qtfpse and wkpse panels, plus the account panel, stay visible for
                // deduct rules.
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, INVOICESEQS, ZYFPSEFLEX, QTFPSEQS, WKPSEQS, QTFPBHSSRFLEX, ISWKPWSCL);
                Label labelap5 = (Label) getControl("labelap3");
                labelap5.setText(ResManager.loadKDString("进项抵扣金额取数配置", "RuleQueryPlugin_5", "taxc-tcvat", new Object[0]));
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity", "qtfpseentryentity", "11");
                Label labelap2 = (Label) getControl("labelap");
                labelap2.setText(ResManager.loadKDString("税额取数配置", "RuleQueryPlugin_6", "taxc-tcvat", new Object[0]));
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity1", "1", "acctentryentity", "");
                Label labelap4 = (Label) getControl("labelap4");
                labelap4.setText(ResManager.loadKDString("份数取数配置", "RuleQueryPlugin_7", "taxc-tcvat", new Object[0]));
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity11", "11", "wkpseentryentity", "3");
            } else if (JZJTSEENTRY.equals(cardEntry.getEntryKey())) {
                // Tax-refund-on-collection rules fill two grids. Only one of them stays visible,
                // depending on the rule's jzjtlx value.
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, PERPREENTRY, DEDUCTENTRY);
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap2 = (Label) getControl("labelap");
                labelap2.setText(ResManager.loadKDString("即征即退税额取数配置", "RuleQueryPlugin_15", "taxc-tcvat", new Object[0]));
                setAccEntry("JZJTSE", id, TCVAT_N_JZJTSERULE, "entryentity", "acctentryentity", "");
                Label labelap5 = (Label) getControl("labelap4");
                labelap5.setText(ResManager.loadKDString("无法划分的即征即退进项税额取数配置", "RuleQueryPlugin_16", "taxc-tcvat", new Object[0]));
                setAccEntry("JZJTSE", id, TCVAT_N_JZJTSERULE, "entryentity1", "1", "wkpseentryentity", "3"); // 无法划分的即征即退进项税额取数配置
                if ("true".equals(isDeclared)) {
                    String json = getPageCache().get("JZJTSE" + id);
                    if (StringUtils.isNotBlank(json)) {
                        JSONObject object = JSONObject.parseObject(json);
                        String jzjtlx = object.getString("jzjtlx");
                        // "jzjt" keeps the account grid and its label. "wfhf" keeps the
                        // un-invoiced grid and its label. Any other value leaves both visible.
                        if ("jzjt".equals(jzjtlx)) {
                            getView().setVisible(Boolean.FALSE, WKPFSEENTRYENTITY, "labelap4");
                            getView().setVisible(Boolean.TRUE, ACCTENTRYENTITY, "labelap");
                        } else if ("wfhf".equals(jzjtlx)) {
                            getView().setVisible(Boolean.TRUE, WKPFSEENTRYENTITY, "labelap4");
                            getView().setVisible(Boolean.FALSE, ACCTENTRYENTITY, "labelap");
                        }
                    }

                } else {
                    // In live mode the type is read from the selected card row, which
                    // loadJzjtseRule filled from the rule's jzjtlx.
                    String jzjtlx = (String) getModel().getValue("jzjtsejzjtlx", rows.get(0));
                    if("jzjt".equals(jzjtlx)) {
                        getView().setVisible(Boolean.FALSE, WKPFSEENTRYENTITY, "labelap4");
                        getView().setVisible(Boolean.TRUE, ACCTENTRYENTITY, "labelap");
                    }else if ("wfhf".equals(jzjtlx)){
                        getView().setVisible(Boolean.TRUE, WKPFSEENTRYENTITY, "labelap4");
                        getView().setVisible(Boolean.FALSE, ACCTENTRYENTITY, "labelap");
                    }
                }
            } else if (PERPREENTRY.equals(cardEntry.getEntryKey())) {
                // Period-prepayment rules use only the account grid, filled from the rule's
                // "entryentity" under cache key "PERPRE".
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY);
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap5 = (Label) getControl("labelap");
                labelap5.setText(ResManager.loadKDString("本期发生额取数配置", "RuleQueryPlugin_8", "taxc-tcvat", new Object[0]));
                setAccEntry("PERPRE", id, TCVAT_N_PERPRERULE, "entryentity", "acctentryentity", "");
            } else if (MDTSENTRY.equals(cardEntry.getEntryKey())) {
                // MDTS refund rules use only the account grid; setAccEntry also copies each row's
                // vatrate for this key.
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY);
                getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap5 = (Label) getControl("labelap");
                labelap5.setText(ResManager.loadKDString("退税取数配置", "RuleQueryPlugin_13", "taxc-tcvat", new Object[0]));
                setAccEntry("MDTS", id, TCVAT_N_MDTSRULE, "entryentity", "acctentryentity", "");
            }
        }
    }

    /**
     * Shows one diff switch and sets its checkbox value. The value comes from the cached diff
     * snapshot in history mode or from the tcvat_rule_diff record in live mode. The name "qzkce"
     * is translated to the control key "qzkceseqs" both for visibility and for the model value.
     * When the cached JSON is blank, the flag stays false.
     */
    private void setDiffSwitch(Object id, String switchName) {
        getView().setVisible(Boolean.TRUE, new String[] {"qzkce".equals(switchName) ? "qzkceseqs" : switchName });
        String isDeclared = getPageCache().get("isDeclared");
        Boolean flag = false;
        if ("true".equals(isDeclared)) {
            String json = getPageCache().get("DIFF" + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                // The snapshot may lack the key, in which case a null value is written to the
                // checkbox.
                flag = object.getBoolean(switchName);
            }
        } else {
            DynamicObject obj = QueryServiceHelper.queryOne("tcvat_rule_diff", switchName, new QFilter[] {new QFilter("id", "=", id)});
            flag = obj.getBoolean(switchName);
        }
        getModel().setValue("qzkce".equals(switchName) ? "qzkceseqs" : switchName, flag);
    }

    /**
     * Fills the invoice grid for one income rule. In history mode it reads the cached
     * "invoiceentity" array, where table12 and amountfield12 are nested objects and are read only
     * when present. In live mode it queries the rule's invoice sub-entry through dotted field
     * aliases. Each returned row becomes one grid row at the next index.
     */
    private void setInvoiceEntry(Object id) {
        String isDeclared = getPageCache().get("isDeclared");
        if ("true".equals(isDeclared)) {
            String json = getPageCache().get("INCOME" + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                JSONArray entryentity = object.getJSONArray("invoiceentity");
                if (entryentity != null && entryentity.size() > 0) {
                    IDataModel model = getModel();
                    // Rows are created in one batch and then addressed by array index, so row i of
                    // the grid always matches element i of the JSON array.
                    model.beginInit();
                    model.batchCreateNewEntryRow(INVOICEENTRYENTITY, entryentity.size());
                    for (int i = 0; i < entryentity.size(); i++) {
                        JSONObject entry = entryentity.getJSONObject(i);
                        getModel().setValue("invoicebizname", entry.getString("invoicebizname"), i);
                        if (entry.getJSONObject("table12") != null) {
                            getModel().setValue("table12", entry.getJSONObject("table12").getString("bizname"), i);
                        }
                        if (entry.getJSONObject("amountfield12") != null) {
                            getModel().setValue("amountfield12", entry.getJSONObject("amountfield12").getString("bizsubname"), i);
                        }
                        getModel().setValue("datatype12", entry.getString("datatype12"), i);
                        getModel().setValue("datadirection12", entry.getString("datadirection12"), i);
                        getModel().setValue("invoicefiltercondition", entry.getString("invoicefiltercondition"), i);
                        getModel().setValue("differenceinvoice12", entry.getString("differenceinvoice12"), i);
                        getModel().setValue("vatrate12", entry.getString("vatrate12"), i);
                    }
                    model.endInit();
                    // The grid is refreshed once after endInit, so the values written during the
                    // fill appear together.
                    getView().updateView(INVOICEENTRYENTITY);
                }
            }
        } else {
            String selectFields = "invoiceentity.vatrate12,invoiceentity.datatype12,invoiceentity.datadirection12,invoiceentity.amountfield12.bizsubname,invoiceentity.invoicebizname,invoiceentity.table12.bizname,invoiceentity.invoicetaxrate,invoiceentity.invoicefiltercondition,invoiceentity.differenceinvoice12";
            QFilter filter = new QFilter("id", "=", id);
            // The filter is by rule id only; each result row carries one invoice sub-entry's
            // columns under the selected aliases.
            DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_N_INCOMERULE, selectFields, new QFilter[] {filter});
            getModel().beginInit();
            for (DynamicObject object : query) {
                int index = getModel().createNewEntryRow(INVOICEENTRYENTITY);
                getModel().setValue("invoicebizname", object.getString("invoiceentity.invoicebizname"), index);
                getModel().setValue("table12", object.getString("invoiceentity.table12.bizname"), index);
                getModel().setValue("amountfield12", object.getString("invoiceentity.amountfield12.bizsubname"), index);
                getModel().setValue("datatype12", object.getString("invoiceentity.datatype12"), index);
                getModel().setValue("datadirection12", object.getString("invoiceentity.datadirection12"), index);
                getModel().setValue("invoicefiltercondition", object.getString("invoiceentity.invoicefiltercondition"), index);
                getModel().setValue("differenceinvoice12", object.getString("invoiceentity.differenceinvoice12"), index);
                getModel().setValue("vatrate12", object.getString("invoiceentity.vatrate12"), index);
            }
            getModel().endInit();
            getView().updateView(INVOICEENTRYENTITY);

        }

    }

    /**
     * Shorthand for the common case where the source field suffix is derived from the sub-entry
     * name.
     */
    private void setAccEntry(String key, Object id, String entityName, String ruleEntity, String queryEntity,
                             String fieldSuffix) {
        setAccEntry(key, id, entityName, ruleEntity, null, queryEntity, fieldSuffix);
    }

    /**
     * Copies one rule sub-entry into one detail grid. Source fields are named base plus suffix,
     * and target fields base plus fieldSuffix. suffix is ruleEntityFiledSuffix, or else ruleEntity
     * with "entryentity" removed, so "entryentity11" gives "11" and "entryentity" gives "". In
     * history mode rows come from the cached JSON under key plus id. In live mode they come from a
     * query on entityName. The key (INCOME, DEDUCT, REDUCE, JZJTSE, MDTS, and others) decides
     * which extra columns are copied.
     */
    private void setAccEntry(String key, Object id, String entityName, String ruleEntity, String ruleEntityFiledSuffix,
                             String queryEntity, String fieldSuffix) {
        String isDeclared = getPageCache().get("isDeclared");
        String suffix = ruleEntityFiledSuffix;
        if (suffix == null) {
            suffix = ruleEntity.replace("entryentity", "");
        }
        IDataModel model = getModel();
        if ("true".equals(isDeclared)) {
            // Looks up the snapshot cached by loadHistory, for example "DEDUCT" plus the rule id.
            // A blank value or a missing or empty array leaves the grid empty.
            String json = getPageCache().get(key + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                JSONArray entryentity = object.getJSONArray(ruleEntity);
                if (entryentity != null && entryentity.size() > 0) {
                    model.beginInit();
                    model.batchCreateNewEntryRow(queryEntity, entryentity.size());
                    for (int i = 0; i < entryentity.size(); i++) {
                        JSONObject entry = entryentity.getJSONObject(i);
                        model.setValue("bizname" + fieldSuffix, entry.getString("bizname" + suffix), i);
                        // In the snapshot, table and amount field are nested objects, so their
                        // display names are taken from "bizname" and "bizsubname".
                        model.setValue("table" + fieldSuffix, entry.getJSONObject("table" + suffix).getString("bizname"), i);
                        model.setValue("amountfield" + fieldSuffix, entry.getJSONObject("amountfield" + suffix).getString("bizsubname"), i);
                        model.setValue("datatype" + fieldSuffix, entry.getString("datatype" + suffix), i);
                        model.setValue("datadirection" + fieldSuffix, entry.getString("datadirection" + suffix), i);
                        model.setValue("filtercondition" + fieldSuffix, entry.getString("filtercondition" + suffix), i);
                        // DEDUCT rows from "entryentity11" copy the amount field into
                        // amountfield33. Other DEDUCT rows copy the conf JSON into the
                        // "<grid>json" column and the vatrate column, and copy the conf itself as
                        // well.
                        if (key.equals("DEDUCT")) {
                            if ("entryentity11".equals(ruleEntity)) {
                                model.setValue("amountfield33", entry.getJSONObject("amountfield" + suffix).getString("bizsubname"), i);
                            } else {
                                model.setValue(queryEntity + "json", entry.getString("entryentity" + suffix + "confjson"), i);
                                model.setValue("entryentityconf" + fieldSuffix, entry.getString("entryentityconf" + suffix), i);
                                model.setValue("vatrate" + fieldSuffix, entry.getString("entryentity" + suffix + "confjson"), i);
                            }
                        } else if ("INCOME".equals(key)) {
                            if (ruleEntity.equals("entryentity")) {
                                model.setValue("acctentryentityjson", entry.getString("entryentityconfjson"), i);
                            }
                            if (ruleEntity.equals("entryentity") || ruleEntity.equals("entryentity1") || ruleEntity.equals("entryentity2")
                                    || ruleEntity.equals("entryentity3") || ruleEntity.equals("entryentity11")) {
                                model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                            }
                            if (ruleEntity.equals("invoiceentity")) {
                                model.setValue("vatrate12", entry.getString("vatrate12"), i);
                            }
                        } else if ("REDUCE".equals(key)) {
                            if (ruleEntity.equals("entryentity") || ruleEntity.equals("entryentity3")
                                    || ruleEntity.equals("entryentity11")) {
                                model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                            }
                        } else if ("JZJTSE".equals(key)) {
                            model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                        }
                        // Every INCOME grid also receives the exchange-rate JSON and the
                        // difference-invoice value. openAdvancedConfPageNew later reads the rate
                        // JSON as "exratejson" plus the grid suffix.
                        if ("INCOME".equals(key)) {
                            model.setValue("exratejson" + fieldSuffix, entry.getString("exratejson" + suffix), i);
                            model.setValue("differenceinvoice" + fieldSuffix, entry.getString("differenceinvoice" + suffix), i);
                        }
                        if ("MDTS".equals(key)) {
                            model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                        }
                    }
                    model.endInit();
                    getView().updateView(queryEntity);
                }
            }
        } else {
            // 0.bizname 1.table1.bizname 2.amountfield1.bizsubname 3.datatype1
            // 4.Datadirection1 5.Filtercondition1
            String entryId = ruleEntity + ".id";
            // Builds dotted select aliases. For ruleEntity "entryentity3" with suffix "3", bizname
            // becomes "entryentity3.bizname3" and table becomes "entryentity3.table3.bizname".
            String bizname = ruleEntity + ".bizname" + suffix;
            String table = ruleEntity + ".table" + suffix + ".bizname";
            String amountfield = ruleEntity + ".amountfield" + suffix + ".bizsubname";
            String datatype = ruleEntity + ".datatype" + suffix;
            String datadirection = ruleEntity + ".datadirection" + suffix;
            String filtercondition = ruleEntity + ".filtercondition" + suffix;
            QFilter filter = new QFilter("id", "=", id);
            filter.and(QFilter.isNotNull(entryId));

            model.beginInit();
            // Base select list of six columns, extended below with the extra columns that each key
            // copies.
            String selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection
                    + "," + filtercondition;
            String entryentityconfjson = ruleEntity + ".entryentity" + suffix + "confjson";
            String entryentityconf = ruleEntity + ".entryentity" + suffix + "conf";
            String vatrate = ruleEntity + ".vatrate" + suffix;
            String exratejson = ruleEntity + ".exratejson" + suffix; // 换算汇率
            String differenceinvoice = ruleEntity + ".differenceinvoice" + suffix;
            // DEDUCT grids other than "entryentity11" also select the conf JSON and conf.
            // "entryentity11" needs only the amount field, which it copies into amountfield33.
            if (key.equals("DEDUCT")) {
                if (!"entryentity11".equals(ruleEntity)) {
                    selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection
                            + "," + filtercondition + "," + entryentityconfjson + "," + entryentityconf;
                }
            } else if ("INCOME".equals(key)) {
                // For the INCOME account grid, the select list is replaced so that it includes the
                // conf JSON instead of the rate column. The other income sub-entries append their
                // vatrate column.
                if (ruleEntity.equals("entryentity")) {
                    entryentityconfjson = ruleEntity + ".entryentityconfjson";
                    selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection
                            + "," + filtercondition + "," + entryentityconfjson;
                } else if (ruleEntity.equals("entryentity1") || ruleEntity.equals("entryentity2")
                        || ruleEntity.equals("entryentity3") || ruleEntity.equals("entryentity11")) {
                    selectFields = selectFields + "," + vatrate;
                }
            } else if ("REDUCE".equals(key)) {
                if (ruleEntity.equals("entryentity") || ruleEntity.equals("entryentity3")
                        || ruleEntity.equals("entryentity11")) {
                    selectFields = selectFields + "," + vatrate;
                }
            } else if ("JZJTSE".equals(key)) {
                selectFields = selectFields + "," + vatrate;
            }
            // Every INCOME grid selects the exchange-rate JSON and difference-invoice columns,
            // matching the history branch above.
            if ("INCOME".equals(key)) {
                selectFields = selectFields + "," + exratejson + "," + differenceinvoice;
            }
            if ("MDTS".equals(key)) {
                selectFields = selectFields + "," + vatrate;
            }
            DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, new QFilter[] {filter});
            // Rows are only created for a non-empty result. With zero results the loop does
            // nothing and the grid is refreshed empty.
            if (CollectionUtils.isNotEmpty(query)) {
                model.batchCreateNewEntryRow(queryEntity, query.size());
            }
            for (int i = 0; i < query.size(); i++) {
                DynamicObject object = query.get(i);
                model.setValue("bizname" + fieldSuffix, object.getString(bizname), i);
                // Table and amount field are read as raw values, since the aliases already point
                // at their display names.
                model.setValue("table" + fieldSuffix, object.get(table), i);
                model.setValue("amountfield" + fieldSuffix, object.get(amountfield), i);
                model.setValue("datatype" + fieldSuffix, object.getString(datatype), i);
                model.setValue("datadirection" + fieldSuffix, object.getString(datadirection), i);
                model.setValue("filtercondition" + fieldSuffix, object.getString(filtercondition), i);
                // The order of this chain matters. The INCOME "entryentity" branch comes before
                // the general INCOME rate branch, so the account grid's vatrate gets the conf
                // JSON, which is the only one of the two columns selected for it.
                if (key.equals("DEDUCT")) {
                    if ("entryentity11".equals(ruleEntity)) {
                        model.setValue("amountfield33", object.get(amountfield), i);
                    } else {
                        model.setValue(queryEntity + "json", object.getString(entryentityconfjson), i);
                        model.setValue("vatrate" + fieldSuffix, object.getString(entryentityconfjson), i);
                        model.setValue("entryentityconf" + fieldSuffix, object.getString(entryentityconf), i);
                    }
                } else if ("JZJTSE".equals(key)) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                } else if ("INCOME".equals(key) && ruleEntity.equals("entryentity")) {
                    model.setValue("acctentryentityjson", object.getString(entryentityconfjson), i);
                    model.setValue("vatrate" + fieldSuffix, object.getString(entryentityconfjson), i);
                } else if ("REDUCE".equals(key) && (ruleEntity.equals("entryentity")
                        || ruleEntity.equals("entryentity3") || ruleEntity.equals("entryentity11"))) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                } else if ("INCOME".equals(key) && (ruleEntity.equals("entryentity")
                        || ruleEntity.equals("entryentity1") || ruleEntity.equals("entryentity2")
                        || ruleEntity.equals("entryentity3") || ruleEntity.equals("entryentity11"))) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                }
                // INCOME and MDTS extras are checked separately from the chain above, so they
                // apply in addition to any branch taken there.
                if ("INCOME".equals(key)) {
                    model.setValue("exratejson" + fieldSuffix, object.getString(exratejson), i);
                    model.setValue("differenceinvoice" + fieldSuffix, object.getString(differenceinvoice), i);
                }
                if ("MDTS".equals(key)) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                }
            }
            model.endInit();
            getView().updateView(queryEntity);
        }
    }

    /**
     * Clears the selection of each named card by selecting row -1. The listener is added again on
     * each call.
     */
    private void clearEntrySelectedStatus(String... entrys) {
        for (String entry : entrys) {
            CardEntry cardEntry = getView().getControl(entry);
            cardEntry.addSelectRowsListener(this);
            cardEntry.selectRows(-1);
        }
    }

    /**
     * Reports whether the organisation already has a declared VAT filing covering the period that
     * contains skssq. It first checks monthly filings whose period lies inside skssq's month. Only
     * when none is found does it check quarterly filings inside skssq's season. orgId must be a
     * numeric string because it is parsed as a long.
     */
    private boolean isDeclared(String orgId, Date skssq) {
        boolean isDeclared = false;
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // 税款所属期在所属月内，按月申报
        QFilter monthFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(skssq))
                .and("skssqz", "<=", DateUtils.getLastDateOfMonth(skssq)).and("taxlimit", "=",
                        "month");
        // 税款所属期在所属季度内，按季申报
        QFilter seasonFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfSeason(skssq))
                .and("skssqz", "<=", DateUtils.getLastDateOfSeason(skssq)).and("taxlimit", "=",
                        "season");
        // 纳税人类型
        QFilter typeFilter = new QFilter("type", "in",
                Lists.newArrayList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg", "zzsybnsr_ybhz",
                        "zzsybnsr_hz_zjg", "zzsybnsr_ybfz"));
        QFilter dataTypeFilter = new QFilter("datatype", "=", "1");

        // 已申报
        QFilter declareStatusFilter = new QFilter("declarestatus", "=", "declared");
        // Both queries share the organisation, taxpayer-type, data-type and declared-status
        // filters; only the period window and period type differ.
        QFilter[] filters = new QFilter[] {orgFilter, monthFilter, typeFilter, dataTypeFilter, declareStatusFilter};
        DynamicObjectCollection monthCollection = QueryServiceHelper.query("tcvat_nsrxx",
                "id,declarestatus,taxlimit", filters);
        if (CollectionUtils.isNotEmpty(monthCollection)) {
            isDeclared = true;
        } else {
            filters = new QFilter[] {orgFilter, seasonFilter, typeFilter, dataTypeFilter, declareStatusFilter};
            DynamicObjectCollection seasonCollection = QueryServiceHelper.query("tcvat_nsrxx",
                    "id,declarestatus,taxlimit", filters);
            isDeclared = CollectionUtils.isNotEmpty(seasonCollection);
        }
        return isDeclared;
    }

    private void loadHistory(DynamicObject org2, Date startDate, Date endDate) {
        // Clears every card list and the account and invoice grids before rebuilding from the
        // snapshot.
        clearEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, ACCTENTRYENTITY, INVOICEENTRYENTITY, DEDUCTENTRY,
                JZJTSEENTRY, PERPREENTRY, MDTSENTRY);
        // The history window is widened to whole months, from the first day of startDate's month
        // to the last day of endDate's month.
        String skssqq = DateUtils.getFirstDateOfMonthStr(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.getLastDateOfMonthStr(endDate, "yyyy-MM-dd");
        String json = BaseDataHistoryService.queryBaseDataHistory(org2.getLong("id"), "tcvat_rule",
                DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        if (!StringUtils.isEmpty(json)) {
            // This is a plain substring test on the whole snapshot text. A snapshot without
            // "wkpseqs" anywhere is treated as the older income layout: its switch panels are
            // hidden, and the first panel takes the older heading.
            if (!json.contains(WKPSEQS)) { // 如果不存在新的取数规则，则表示旧的取数规则
                String labelText = ResManager.loadKDString("未开票收入取数规则", "RuleQueryPlugin_0", "taxc-tcvat", new Object[0]);
                getView().setVisible(Boolean.FALSE, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, ZYFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap =  getControl("labelap");
                labelap.setText(labelText);
            }
            JSONObject object = JSONObject.parseObject(json);
            // Each category has its own array in the snapshot. A missing array comes back null,
            // and that category then stays empty.
            JSONArray incomeRules = object.getJSONArray("INCOME");
            JSONArray rolloutRules = object.getJSONArray("ROLL_OUT");
            JSONArray diffRules = object.getJSONArray("DIFF");
            JSONArray reduceRules = object.getJSONArray("REDUCE");
            JSONArray deductRules = object.getJSONArray("DEDUCT");
            JSONArray jzjtseRules = object.getJSONArray("JZJTSE");
            JSONArray perpreRules = object.getJSONArray("PERPRE");
            JSONArray mdtsRules = object.getJSONArray("MDTS");
            // Combo texts for "jzjt", taken from the rollout rule metadata. They are used to show
            // the stored jzjt code as its display text in the income, rollout, diff and deduct
            // cards.
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_N_ROLLOUTRULE, "jzjt");
            if (incomeRules != null && incomeRules.size() > 0) {
                getModel().beginInit();
                for (int i = 0; i < incomeRules.size(); i++) {
                    JSONObject jsonObject = incomeRules.getJSONObject(i);
                    // Each rule's JSON is cached under category key plus id, for example "INCOME"
                    // plus the id. The detail methods look it up with the same key when the card
                    // is selected, so the prefixes here must match the key arguments passed to
                    // setAccEntry and setDiffSwitch.
                    getPageCache().put("INCOME" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(INCOMEENTRY);
                    getModel().setValue("incomeentryid", jsonObject.getLong("id"), index);
                    // Multilingual names are read from their "zh_CN" entry. The income
                    // organisation is read from a plain "name", while the other categories read a
                    // nested multilingual name.
                    getModel().setValue("incomerulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("incomeruletaxation", jsonObject.getJSONObject("taxation").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("taxrate", jsonObject.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("incomeorg", jsonObject.getJSONObject("org").getString("name"), index);
                    getModel().setValue("incomejzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    getModel().setValue("incomeruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("incomeenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(INCOMEENTRY);
            }
            if (rolloutRules != null && rolloutRules.size() > 0) {
                getModel().beginInit();
                for (int i = 0; i < rolloutRules.size(); i++) {

                    JSONObject jsonObject = rolloutRules.getJSONObject(i);
                    getPageCache().put("ROLL_OUT" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(ROLLOUTENTRY);
                    getModel().setValue("rolloutentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("rollouttype", jsonObject.getJSONObject("rollouttype").getString("value"), index);
                    getModel().setValue("rolloutrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("rolloutorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("rolloutjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    getModel().setValue("rolloutruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("rolloutenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(ROLLOUTENTRY);
            }
            if (diffRules != null && diffRules.size() > 0) {
                getModel().beginInit();
                for (int i = 0; i < diffRules.size(); i++) {
                    JSONObject jsonObject = diffRules.getJSONObject(i);
                    getPageCache().put("DIFF" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(DIFFENTRY);
                    getModel().setValue("diffentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("difftype", jsonObject.getJSONObject("difftype").getString("value"), index);
                    getModel().setValue("diffrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("difforg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("diffjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    getModel().setValue("diffruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("diffenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(DIFFENTRY);
            }
            if (reduceRules != null && reduceRules.size() > 0) {
                getModel().beginInit();
                for (int i = 0; i < reduceRules.size(); i++) {
                    JSONObject jsonObject = reduceRules.getJSONObject(i);
                    getPageCache().put("REDUCE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(DEDUCTIONTRY);
                    getModel().setValue("deductionentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("deductionrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    // Deduction rows take their type from the snapshot's "reductiontype" value.
                    getModel().setValue("deductiontype", jsonObject.getString("reductiontype"), index);
                    getModel().setValue("deductionruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("deductionenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(DEDUCTIONTRY);
            }
            if (deductRules != null && !deductRules.isEmpty()) {
                getModel().beginInit();
                for (int i = 0; i < deductRules.size(); i++) {
                    JSONObject jsonObject = deductRules.getJSONObject(i);
                    getPageCache().put("DEDUCT" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(DEDUCTENTRY);
                    getModel().setValue("deductentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("deductrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("deductorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("deducttype", jsonObject.getJSONObject("deducttype").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("deductjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    getModel().setValue("deductruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("deductenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(DEDUCTENTRY);
            }
            if (jzjtseRules != null && !jzjtseRules.isEmpty()) {
                getModel().beginInit();
                for (int i = 0; i < jzjtseRules.size(); i++) {
                    JSONObject jsonObject = jzjtseRules.getJSONObject(i);
                    getPageCache().put("JZJTSE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(JZJTSEENTRY);
                    getModel().setValue("jzjtseentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("jzjtserulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("jzjtseorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("jzjtsejzjtlx", jsonObject.getString("jzjtlx"), index);
                    getModel().setValue("jzjtseruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("jzjtseenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(JZJTSEENTRY);
            }
            if (perpreRules != null && perpreRules.size() > 0) {
                getModel().beginInit();
                for (int i = 0; i < perpreRules.size(); i++) {
                    JSONObject jsonObject = perpreRules.getJSONObject(i);
                    getPageCache().put("PERPRE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(PERPREENTRY);
                    getModel().setValue("perpreentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("perpreproject", jsonObject.getJSONObject("perpreproduct").getString("value"), index);
                    getModel().setValue("perprerulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("perpreruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("perpreenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(PERPREENTRY);
            }
            if (mdtsRules != null && mdtsRules.size() > 0) {
                // The mdtype column is filled with the combo item whose name matches the stored
                // value, taken from the MDTS rule metadata.
                ComboProp mdTypeProp = (ComboProp) MetadataServiceHelper.getDataEntityType(TCVAT_N_MDTSRULE).getProperty("mdtype");
                getModel().beginInit();
                for (int i = 0; i < mdtsRules.size(); i++) {
                    JSONObject jsonObject = mdtsRules.getJSONObject(i);
                    getPageCache().put("MDTS" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = getModel().createNewEntryRow(MDTSENTRY);
                    getModel().setValue("mdtsentryid", jsonObject.getLong("id"), index);
                    getModel().setValue("mdtsorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("mdtype",
                            mdTypeProp.getItemByName(jsonObject.getString("mdtype")), index);
                    getModel().setValue("mdtsrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    getModel().setValue("mdtsruletype", jsonObject.getString("ruletype"), index);
                    getModel().setValue("mdtsenable", jsonObject.getString("enable"), index);
                }
                getModel().endInit();
                getView().updateView(MDTSENTRY);
            }
            // Auto-selection after a history load checks only income, rollout, diff, perpre and
            // mdts, in that order, and selects row 0 of the first one that has rules.
            if (CollectionUtils.isNotEmpty(incomeRules)) {
                initSelect(INCOMEENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(rolloutRules)) {
                initSelect(ROLLOUTENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(diffRules)) {
                initSelect(DIFFENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(perpreRules)) {
                initSelect(PERPREENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(mdtsRules)) {
                initSelect(MDTSENTRY, 0);
            }
        }
        // Hides every card list that ended up with no rows and shows the rest. This also runs when
        // the snapshot is empty.
        visibleEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY,
                MDTSENTRY);
    }

    /**
     * Rebuilds the card lists. It clears the cards and all six grids and shows every panel again.
     * It takes the organisation and month from this form, or from the parent when the parent is
     * the declaration display form. It then stores the mode flag and loads either the history
     * snapshot or the live rules.
     */
    private void refreshRules() {
        clearEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, ACCTENTRYENTITY,
                INVOICEENTRYENTITY, QTFPBHSSRENTRYENTITY, ZYFPSEENTRYENTITY, QTFPSEENTRYENTITY, WKPFSEENTRYENTITY,
                PERPREENTRY, MDTSENTRY);
        getView().setVisible(Boolean.TRUE, ACCTFLEX, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX,
                ZYFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date searchMonth = (Date) getModel().getValue(SEARCHMONTH);
        Date skssqq = DateUtils.getFirstDateOfMonth(searchMonth);
        Date skssqz = DateUtils.getLastDateOfMonth(searchMonth);
        boolean isShowHis = false;
        // When the parent is "tcvat_declare_show", isShowHis is set inside the condition. The
        // organisation and period are then taken from the parent, and history mode is forced.
        if (null != getView().getParentView()
                && (isShowHis = "tcvat_declare_show".equals(getView().getParentView().getEntityId()))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap2");
            org = (DynamicObject) getView().getParentView().getModel().getValue(ORG);
            skssqq = (Date) getView().getParentView().getModel().getValue("skssqq");
            skssqz = (Date) getView().getParentView().getModel().getValue("skssqz");
        }
        // Without an organisation, nothing is loaded and the cleared lists stay empty.
        if (org == null) {
            return;
        }
        boolean isDeclared = false;
        // For rule purpose "sjjt" no declaration check is made, so live rules load unless the
        // parent forces history. The check uses this form's search month even when the period came
        // from the parent.
        if (!"sjjt".equals(getModel().getValue(RULE_PURPOSE))) {
            // 通过查询申报状态决定取历史还是当前规则
            isDeclared = isDeclared(org.getString("id"), searchMonth);
        }
        // Stored as the text "true" or "false". Every detail method compares against "true", so a
        // missing entry counts as live mode.
        getPageCache().put("isDeclared", String.valueOf(isDeclared || isShowHis));
        if (isDeclared || isShowHis) {
            loadHistory(org, skssqq, skssqz);
        } else {
            loadCurrent(org);
        }
    }

    private void loadCurrent(DynamicObject org2) {
        // showdisable and rule purpose are passed to the rule lookup, which returns the shared and
        // organisation-specific rules of every type, grouped by RuleTypeEnum.
        Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
        String rulePurpose = (String) getModel().getValue(RULE_PURPOSE);
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(
                Collections.singletonList(org2.getLong("id")), null,
                RuleTypeEnum.ALL, showdisable, null, rulePurpose);
        Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_N_ROLLOUTRULE, "jzjt");

        // Each category list goes to its own loader. A null or empty list adds no rows.
        List<DynamicObject> incomeRuleList = sharingAndOrgRules.get(RuleTypeEnum.INCOME);
        loadIncomeRule(incomeRuleList, jzjtMap);
        List<DynamicObject> rolloutRuleList = sharingAndOrgRules.get(RuleTypeEnum.ROLL_OUT);
        loadRollRule(rolloutRuleList, jzjtMap);
        List<DynamicObject> diffRuleList = sharingAndOrgRules.get(RuleTypeEnum.DIFF);
        loadDiffRule(diffRuleList, jzjtMap);
        List<DynamicObject> deductionRuleList = sharingAndOrgRules.get(RuleTypeEnum.REDUCE);
        loadDeductionRule(deductionRuleList);
        List<DynamicObject> deductRuleList = sharingAndOrgRules.get(RuleTypeEnum.DEDUCT);
        loadDeductRule(deductRuleList, jzjtMap);
        List<DynamicObject> jzjtseRuleList = sharingAndOrgRules.get(RuleTypeEnum.JZJTSE);
        loadJzjtseRule(jzjtseRuleList);
        List<DynamicObject> perpreRuleList = sharingAndOrgRules.get(RuleTypeEnum.PERPRE);
        loadPerpreRule(perpreRuleList);
        List<DynamicObject> mdtsRuleList = sharingAndOrgRules.get(RuleTypeEnum.MDTS);
        loadMdtsRule(mdtsRuleList);

        // Auto-selection checks income, rollout, diff, deduction, deduct, perpre and mdts, in that
        // order, and selects row 0 of the first non-empty list.
        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            initSelect(INCOMEENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(rolloutRuleList)) {
            initSelect(ROLLOUTENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(diffRuleList)) {
            initSelect(DIFFENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(deductionRuleList)) {
            initSelect(DEDUCTIONTRY, 0);
        } else if (CollectionUtils.isNotEmpty(deductRuleList)) {
            initSelect(DEDUCTENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(perpreRuleList)) {
            initSelect(PERPREENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(mdtsRuleList)) {
            initSelect(MDTSENTRY, 0);
        }
        visibleEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY,
                MDTSENTRY);
    }

    /**
     * Selects one card row programmatically. It reports a selection change from -1, as if nothing
     * was selected before, to the given row, and then highlights that card.
     */
    private void initSelect(String entry, int row) {
        List<Integer> newList = new ArrayList<>();
        newList.add(row);
        List<Integer> oldList = new ArrayList<>();
        oldList.add(-1);
        CardEntry cardEntry = getView().getControl(entry);
        cardEntry.selectRowsChanged(newList, oldList);
        cardEntry.selectCard(row);
    }

    /**
     * Adds one income card row per rule, resolving the referenced taxation, tax rate and
     * organisation to their names. An empty list hides the income card here; visibleEntry later
     * applies the same rule to every card.
     */
    private void loadIncomeRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(INCOMEENTRY);
                getModel().setValue("incomerulename", object.getString("name"), index);
                getModel().setValue("incomeruletaxation", object.getDynamicObject("taxation").getString("name"), index);
                getModel().setValue("taxrate", object.getDynamicObject("taxrate").getString("name"), index);
                getModel().setValue("incomeorg", object.getDynamicObject(ORG).getString("name"), index);
                // A jzjt code missing from the combo map leaves the column null.
                getModel().setValue("incomejzjt", jzjtMap.get(object.getString("jzjt")), index);
                getModel().setValue("incomeruletype", object.getString("ruletype"), index);
                getModel().setValue("incomeenable", object.getString("enable"), index);
                // The rule id is kept in the row so that selectRowsChange can pass it to the
                // detail loaders.
                getModel().setValue("incomeentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(INCOMEENTRY);
        } else {
            getView().setVisible(Boolean.FALSE, INCOMEENTRY);
        }
    }

    /**
     * Adds one rollout card row per rule; rollout type is read from the referenced object's
     * "value".
     */
    private void loadRollRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(ROLLOUTENTRY);
                getModel().setValue("rolloutrulename", object.getString("name"), index);
                getModel().setValue("rollouttype", object.getDynamicObject("rollouttype").getString("value"), index);
                getModel().setValue("rolloutorg", object.getDynamicObject(ORG).getString("name"), index);
                getModel().setValue("rolloutjzjt", jzjtMap.get(object.getString("jzjt")), index);
                getModel().setValue("rolloutruletype", object.getString("ruletype"), index);
                getModel().setValue("rolloutenable", object.getString("enable"), index);
                getModel().setValue("rolloutentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(ROLLOUTENTRY);
        }
    }

    /**
     * Adds one diff card row per rule. That row's id is later used by selectRowsChange to load the
     * sbx rule config.
     */
    private void loadDiffRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(DIFFENTRY);
                getModel().setValue("diffrulename", object.getString("name"), index);
                getModel().setValue("difftype", object.getDynamicObject("difftype").getString("value"), index);
                getModel().setValue("difforg", object.getDynamicObject(ORG).getString("name"), index);
                getModel().setValue("diffjzjt", jzjtMap.get(object.getString("jzjt")), index);
                getModel().setValue("diffruletype", object.getString("ruletype"), index);
                getModel().setValue("diffenable", object.getString("enable"), index);
                getModel().setValue("diffentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(DIFFENTRY);
        }
    }

    /**
     * Adds one deduction card row per rule, with its type taken from "reductiontype".
     */
    private void loadDeductionRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(DEDUCTIONTRY);
                getModel().setValue("deductionrulename", object.getString("name"), index);
                getModel().setValue("deductiontype", object.getString("reductiontype"), index);
                getModel().setValue("deductionruletype", object.getString("ruletype"), index);
                getModel().setValue("deductionenable", object.getString("enable"), index);
                getModel().setValue("deductionentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(DEDUCTIONTRY);
        }
    }

    /**
     * Adds one tax-refund card row per rule. jzjtlx is copied as is, because selectRowsChange
     * reads it back to choose which grid to show.
     */
    private void loadJzjtseRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(JZJTSEENTRY);
                getModel().setValue("jzjtserulename", object.getString("name"), index);
                getModel().setValue("jzjtseruletype", object.getString("ruletype"), index);
                getModel().setValue("jzjtseorg", object.getDynamicObject(ORG).getString("name"), index);
                getModel().setValue("jzjtseenable", object.getString("enable"), index);
                getModel().setValue("jzjtsejzjtlx", object.getString("jzjtlx"), index);
                getModel().setValue("jzjtseentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(JZJTSEENTRY);
        }
    }

    /**
     * Adds one deduct card row per rule. In live mode the deduct type name is read through the
     * dotted path "deducttype.name".
     */
    private void loadDeductRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(DEDUCTENTRY);
                getModel().setValue("deductrulename", object.getString("name"), index);
                getModel().setValue("deducttype", object.getString("deducttype.name"), index);
                getModel().setValue("deductruletype", object.getString("ruletype"), index);
                getModel().setValue("deductorg", object.getDynamicObject(ORG).getString("name"), index);
                getModel().setValue("deductjzjt", jzjtMap.get(object.getString("jzjt")), index);
                getModel().setValue("deductenable", object.getString("enable"), index);
                getModel().setValue("deductentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(DEDUCTENTRY);
        }
    }

    /**
     * Adds one period-prepayment card row per rule, with the project taken from the referenced
     * object's "value".
     */
    private void loadPerpreRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(PERPREENTRY);
                getModel().setValue("perprerulename", object.getString("name"), index);
                getModel().setValue("perpreproject", object.getDynamicObject("perpreproduct").getString("value"),
                        index);
                getModel().setValue("perpreruletype", object.getString("ruletype"), index);
                getModel().setValue("perpreenable", object.getString("enable"), index);
                getModel().setValue("perpreentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(PERPREENTRY);
        }
    }

    /**
     * Adds one MDTS card row per rule. The stored mdtype name is mapped to its combo item through
     * metadata, which is looked up once before the loop.
     */
    private void loadMdtsRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            ComboProp mdTypeProp = (ComboProp) MetadataServiceHelper.getDataEntityType(TCVAT_N_MDTSRULE).getProperty("mdtype");
            getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = getModel().createNewEntryRow(MDTSENTRY);
                getModel().setValue("mdtsrulename", object.getString("name"), index);
                getModel().setValue("mdtype", mdTypeProp.getItemByName(object.getString("mdtype")), index);
                getModel().setValue("mdtsruletype", object.getString("ruletype"), index);
                getModel().setValue("mdtsenable", object.getString("enable"), index);
                getModel().setValue("mdtsorg", object.getDynamicObject(ORG).getString("name"), index);
                getModel().setValue("mdtsentryid", object.get("id"), index);
            }
            getModel().endInit();
            getView().updateView(MDTSENTRY);
        }
    }

    /**
     * Shows each card list that has at least one row and hides the empty ones.
     */
    private void visibleEntry(String... entryNames) {
        for (String entry : entryNames) {
            int count = getModel().getEntryRowCount(entry);
            if (count == 0) {
                getView().setVisible(Boolean.FALSE, entry);
            } else {
                getView().setVisible(Boolean.TRUE, entry);
            }
        }
    }

    /**
     * Removes every row of each named entry.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            getModel().deleteEntryData(entry);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object ruletype = getModel().getValue("ruletype");
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            // The operate key doubles as the grid key. An operation without a matching grid
            // control is ignored.
            EntryGrid entryentity = getControl(operateKey);
            if (null == entryentity) {
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();// 当前点击行，也是选中行
            String datatype = "";
            String key = operateKey;
            String entitySuffix = "";
            String vatrate = "";
            // Each grid reads its own suffixed columns. For example, qtfpseentryentity reads
            // datatype11 and vatrate11 with suffix "11", and wkpseentryentity reads datatype3 and
            // vatrate3 with suffix "3".
            if (operateKey.equals(WKPFSEENTRYENTITY)) {
                vatrate = getModel().getValue("vatrate3", focusRow).toString();
                datatype = (String) getModel().getValue("datatype3", focusRow);
                entitySuffix = "3";
            } else if (operateKey.equals(QTFPBHSSRENTRYENTITY)) {
                datatype = (String) getModel().getValue("datatype1", focusRow);
                entitySuffix = "1";
                vatrate = getModel().getValue("vatrate1", focusRow).toString();
            } else if (operateKey.equals(QTFPSEENTRYENTITY)) {
                datatype = (String) getModel().getValue("datatype11", focusRow);
                entitySuffix = "11";
                vatrate = getModel().getValue("vatrate11", focusRow).toString();
            } else if (operateKey.equals(ACCTENTRYENTITY)) {
                if (ruletype != null && (ruletype.equals(DEDUCTENTRY) || ruletype.equals(JZJTSEENTRY)
                        || ruletype.equals(MDTSENTRY))) {
                    vatrate = getModel().getValue("vatrate", focusRow).toString();
                } else if (ruletype != null && ruletype.equals(INCOMEENTRY)) {
                    vatrate = (String) getModel().getValue(operateKey + "json", focusRow);
                    datatype = (String) getModel().getValue("datatype", focusRow);
                    entitySuffix = "";
                } else if (ruletype != null && ruletype.equals(DEDUCTIONTRY)) {
                    vatrate = getModel().getValue("vatrate", focusRow).toString();
                }
            } else if (operateKey.equals(INVOICEENTRYENTITY)) {
                // The invoice grid sets no data type; openAdvancedConfPageNew also skips the
                // exchange-rate JSON for its suffix "12".
                entitySuffix = "12";
                vatrate = getModel().getValue("vatrate12", focusRow).toString();
            } else if (operateKey.equals(ZYFPSEENTRYENTITY)) {
                datatype = (String) getModel().getValue("datatype2", focusRow);
                entitySuffix = "2";
                vatrate = getModel().getValue("vatrate2", focusRow).toString();
            } else {
                // Any other grid key reads the column named after the grid plus "json".
                vatrate = (String) getModel().getValue(operateKey + "json", focusRow);
            }
            // Only income selections use the template-based page. It also needs the data type,
            // suffix and focused row.
            if (INCOMEENTRY.equals(ruletype)) {
                openAdvancedConfPageNew(vatrate, operateKey, datatype, key, entitySuffix, focusRow);
            } else {
                openAdvancedConfPage(vatrate, operateKey);
            }

        }

    }

    /**
     * Builds a read-only configuration for the focused detail row and opens it through the rule
     * template service. The rate is zero when empty, otherwise it is parsed as a BigDecimal. The
     * exchange-rate JSON and table name come from the columns with the given suffix on the focused
     * row.
     */
    private void openAdvancedConfPageNew(String vatrate, String actionId, String datatype, String key,
                                         String entitySuffix, int focusRow) {
        AdvanceConfDto advanceConfDto = new AdvanceConfDto();
        advanceConfDto.setDatatype(datatype);
        advanceConfDto.setVatrate(StringUtil.isEmpty(vatrate) ? BigDecimal.ZERO : new BigDecimal(vatrate));
        advanceConfDto.setAdvanceconfKey(key);
        advanceConfDto.setOnlyRead(true);
        // The invoice grid (suffix "12") is not given an exchange-rate JSON; all other suffixes
        // pass "exratejson" plus the suffix.
        if(!"12".equals(entitySuffix)){
            String exratejson = (String) getModel().getValue("exratejson" + entitySuffix, focusRow);
            advanceConfDto.setConvertExrateJson(exratejson);
        }
        String tableName = (String) getModel().getValue("table" + entitySuffix, focusRow);
        advanceConfDto.setTableNumber(setTableName(tableName));
        RuleTemplateService.openAdvancedConfPage(advanceConfDto, getView(), 0, 0L, "", actionId, this, "");
    }

    /**
     * Maps the displayed table name to an entity number. A name containing either of the two
     * localized output-invoice labels becomes "sim_vatinvoice", and any other name is returned
     * unchanged.
     */
    private String setTableName(String tableName) {
        if (tableName.contains(ResManager.loadKDString("销项发票表", "RuleQueryPlugin_9", "taxc-tcvat", new Object[0])) ||
                tableName.contains(ResManager.loadKDString("销项即征即退标识", "RuleQueryPlugin_14", "taxc-tcvat", new Object[0]))) {
            return "sim_vatinvoice";
        }
        return tableName;
    }

    /**
     * Opens tcvat_advance_config as a modal in read mode, passing the rate string as is. The close
     * callback is keyed by the grid's operate key.
     */
    private void openAdvancedConfPage(String vatrate, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        formshowParameter.getCustomParams().put("type", "read");
        this.getView().showForm(formshowParameter);
    }
    /**
     * The five income sub-entries and the grids they fill. Each entry holds the source sub-entry,
     * the target grid and the target field suffix. For example, WKPSE copies "entryentity3" into
     * wkpseentryentity with suffix "3", and since the derived source suffix is also "3", field
     * names match one to one.
     */
    enum EntityEnum {
        QTFPBHSSR("entryentity1", QTFPBHSSRENTRYENTITY, "1"),
        QTFPSE("entryentity11", QTFPSEENTRYENTITY, "11"),
        WKFPBHSSR("entryentity", ACCTENTRYENTITY, ""),
        WKPSE("entryentity3", WKPFSEENTRYENTITY, "3"),
        ZYFPSE("entryentity2", ZYFPSEENTRYENTITY, "2");
        private String ruleEntity;
        private String queryEntity;
        private String fieldSuffix;
        EntityEnum(String ruleEntity, String queryEntity, String fieldSuffix){
            this.ruleEntity=ruleEntity;
            this.queryEntity=queryEntity;
            this.fieldSuffix=fieldSuffix;
        }
    }
}
