/*
 * Form plugin behind the general-taxpayer VAT policy-confirmation page. On new or loaded data,
 * initDatas fills the model from a saved policy-confirmation record or, when none is found, from
 * the tax subject, its change record and the org's rules filtered to the tax period, then opens
 * the rules sub-page with the rules as JSON. The deductionrate and bqsfsyjzzc values pass between
 * the model, this page's cache and the parent view's cache, where keys combine org, period, draft
 * purpose and taxpayer type. Property edits push values back to the parent and, outside the
 * unidraft edit page, reset the parent's draft and steps. The fastsetting toolbar item opens rule
 * configuration in a new tab.
 */
package kd.taxc.tcvat.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;

/**
 * 一般纳税人 - 纳税信息 - 政策确认
 */
public class PolicyConfirmation extends AbstractBillPlugIn {

    /**
     * Key for the org id string, used both when reading custom params and when passing params to
     * the rule-configuration page.
     */
    private static final String ORGID_KEY = "orgid";


    private static final String RULE_CONFIG = "tcvat_rule_configs";

    private static final String STATUS_KEY = "status";
    /**
     * Filled lazily by getParentPageCache and reused afterwards; it stays null while the view has
     * no parent.
     */
    private IPageCache parentPageCache;

    private static final String DEDUCTION_RATE = "deductionrate";

    /**
     * Supplies the date-range predicate that filters rules to the tax period and the validDate
     * check run on income rules.
     */
    private EngineService engineService = new EngineService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that itemClick receives clicks from the advcontoolbarap toolbar, even though
        // that toolbar is hidden after init.
        addItemClickListeners("advcontoolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom params come from the opening page: skssqq and skssqz period strings, orgid as a
        // string, and optional draftpurpose, taxpayertype, refresh, readonly and cache_sbbid
        // entries.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 初始化数据
        initDatas(customParams);
        // 隐藏规则配置
        getView().setVisible(Boolean.FALSE, "advcontoolbarap");

        // Marks the model as unchanged after all the setValue calls made during init, so that
        // opening the page does not count as an edit.
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // On load, setSelectValue runs here and runs again inside initDatas, so the combo items
        // are built twice.
        setSelectValue(customParams);
        // 控制编辑
        PolicyConfirmService.controlEdit(customParams, getView());
        // Runs before initDatas, so the parent receives the deductionrate read from the loaded
        // record, not the value initDatas finally settles on.
        writeToParentCache();
        // 初始化数据
        initDatas(customParams);

        // 隐藏规则配置
        getView().setVisible(Boolean.FALSE, "advcontoolbarap");

        getView().getModel().setDataChanged(false);
    }

    /**
     * The rule JSON goes to the tcvat_policy_rules form, which is shown inside the flexpanelap
     * container.
     */
    private void openRulesPage(String ruledata) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("ruledata", ruledata);
        //加载高级面板，右侧（收入规则、抵扣规则、抵减规则）
        PageShowCommon.showForm("flexpanelap", "tcvat_policy_rules", getView(), customParams);
    }

    /**
     * 设置下拉选项及默认值
     *
     * @param customParams
     */
    public void setSelectValue(Map<String, Object> customParams) {
        // 减免税额
        ComboEdit deductionRateComboEdit = this.getControl(DEDUCTION_RATE);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // draftpurpose defaults to nssb here, the same default used in propertyChanged and
        // initDatas.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        Map<String, Date> map = PeriodService.getPreTaxPeriod(draftpurpose,(String)customParams.get("orgid"),skssqq);
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        // When the previous period cannot be determined, no combo items are set and no bqsfsyjzzc
        // default is computed.
        if (null == preStart || null == preEnd) return;
        QFilter preDateFilter = new QFilter("reportperiod", ">=", DateUtils.getDayFirst(preStart)).and(new QFilter("reportperiod", "<=", DateUtils.getDayLast(preEnd)));
        // The same previous-period filter feeds both the deduction-rate options and the bqsfsyjzzc
        // default below.
        ArrayList<ComboItem> items = PolicyConfirmService.setDeductionRateSelectValue(draftpurpose, customParams, this.getView(), this.getModel(), this.getPageCache(), preDateFilter);
        deductionRateComboEdit.setComboItems(items);
        // A null or zero id means the record is not saved yet; only then is a default computed,
        // and a saved record keeps its stored value.
        Long id = (Long) getModel().getValue("id");
        if (id == null || id == 0) {
            // orgid is parsed with Long.parseLong, so a missing orgid fails here with
            // NumberFormatException.
            String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose, this.getView().getFormShowParameter().getFormId(),
                    Long.parseLong((String) customParams.get("orgid")), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), preDateFilter);
            getModel().setValue("bqsfsyjzzc", bqsfsyjzzc);
            // Also cached so that initDatas can read it from this page's cache when no saved
            // policy record is found.
            getPageCache().put("bqsfsyjzzc", bqsfsyjzzc);
        }
    }

    /**
     * 控件值改变时给父页面赋值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 单容重置
        if (!parentIsUnidraftEdit()) {
            // Any edit made outside the unidraft edit page clears the draft data and resets the
            // parent's declaration steps, sized by the general-taxpayer step list. With no parent
            // view, parentIsUnidraftEdit returns true and this is skipped.
            PolicyConfirmService.resetDraftData(this.getView().getFormShowParameter().getCustomParams());
            DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcvatDraftYbnsr().size(), "1", "1", this.getView());
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 身份信息缓存
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String) customParams.getOrDefault("draftpurpose", "nssb"), (String) customParams.getOrDefault("taxpayertype", "zzsybnsr"));
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        // Built in the same format as in initDatas, so both methods address the same parent
        // entries; for example org 100 with purpose nssb and type zzsybnsr gives
        // 100_<skssqq>_<skssqz>_nssb_zzsybnsr.
        String cacheKey = String.format("%s_%s_%s_%s_%s", orgid, skssqq, skssqz, metaData.getDraftPurpose(), metaData.getTaxPayerType());

        if (null == this.getView().getParentView()) {
            return;
        }
        String deductionrate = this.getView().getParentView().getPageCache().get("deductionrate" + cacheKey);
        // The refresh flag is set only when deductionrate itself changed and its new value differs
        // from the keyed parent entry; String.valueOf turns a null value into the text null.
        if (e.getProperty().getName().equals("deductionrate") && !String.valueOf(this.getModel().getValue("deductionrate")).equals(deductionrate)) {
            this.getView().getParentView().getPageCache().put("deductionrate_refresh", "1");
        }
        // Both values are written on every property change, under plain names without the cache
        // key.
        this.getView().getParentView().getPageCache().put("deductionrate", String.valueOf(this.getModel().getValue("deductionrate")));
        this.getView().getParentView().getPageCache().put("bqsfsyjzzc", String.valueOf(this.getModel().getValue("bqsfsyjzzc")));
    }

    /**
     * 点击
     *
     * @param evt {@link ItemClickEvent}
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 规则配置
        if (evt.getItemKey().equals("fastsetting")) {
            Map<String, Object> customParams = new HashMap<String, Object>();
            Object org = this.getModel().getValue("orgid");
            if (org != null) {
                // orgid holds a base-data object, so its id is passed on as a string.
                customParams.put(ORGID_KEY, ((DynamicObject) org).getString("id"));
            }
            //跳转规则配置-表单
            PageShowCommon.showForm(ShowType.MainNewTabPage, RULE_CONFIG, this.getView(), customParams, this);
        }
    }

    /**
     * 父页面是否为申报底稿编辑页面（无父页面时也视为是）
     *
     * @return
     */
    private boolean parentIsUnidraftEdit() {
        // Having no parent counts as the unidraft edit case, which keeps initDatas away from the
        // branch that reads the parent's page cache.
        if (null == this.getView().getParentView()) return true;
        String parentEntityId = this.getView().getParentView().getEntityId();
        boolean isUnidraftEdit = "tcvat_unidraft_edit".equals(parentEntityId);
        return isUnidraftEdit;
    }

    /**
     * 初始化数据
     *
     * @param customParams
     */
    public void initDatas(Map<String, Object> customParams) {
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String) customParams.getOrDefault("draftpurpose", "nssb"), (String) customParams.getOrDefault("taxpayertype", "zzsybnsr"));
        IDataModel dataModel = this.getModel();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        boolean refresh = false;
        // refresh accepts a Boolean or a String, where the String is parsed by
        // Boolean.parseBoolean; any other type fails on the cast.
        Object refreshObj = customParams.get("refresh");
        if (refreshObj == null) {
            refresh = false;
        } else {
            if (refreshObj instanceof Boolean) {
                refresh = (Boolean) refreshObj;
            } else if (refreshObj instanceof String) {
                refresh = Boolean.parseBoolean((String) refreshObj);
            } else {
                refresh = (Boolean) refreshObj;
            }
        }
        // A missing org id becomes 0, which later lookups then parse as org 0.
        String orgid = customParams.get(ORGID_KEY) != null ? (String) customParams.get(ORGID_KEY) : "0";
        dataModel.setValue("orgid", orgid);
        customParams.get(STATUS_KEY);
        // reportperiod is parsed from skssqq with a year-month pattern.
        getModel().setValue("reportperiod", DateUtils.stringToDate(skssqq, "yyyy-MM"));
        // Put into customParams before setSelectValue, which hands the whole map to
        // PolicyConfirmService.
        customParams.put("page", metaData.getPolicyConfirm().getAccountMetaDataName());
        setSelectValue(customParams);
        String cacheKey = String.format("%s_%s_%s_%s_%s", orgid, skssqq, skssqz, metaData.getDraftPurpose(), metaData.getTaxPayerType());
        // 缓存的申报表id
        Long sbbid = StringUtils.isNotBlank(customParams.get("cache_sbbid")) ? Long.valueOf(customParams.get("cache_sbbid").toString()) : null;
        // Stays null inside the unidraft edit page when there is no cached sbbid or a refresh was
        // requested, which forces a rebuild from base data.
        DynamicObject policyConfirm = null;
        //初始化
        if (!parentIsUnidraftEdit()) {
            // Outside the unidraft page the record is looked up by purpose, template type from the
            // parent cache, org and period; inside, it is looked up only by the cached sbbid.
            String templateType = this.getView().getParentView().getPageCache().get("templatetype" + orgid + metaData.getTaxPayerType() + skssqq + skssqz);
            policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaData.getDraftPurpose(), metaData.getPolicyConfirm().getAccountMetaDataName(), templateType, orgid, skssqq, skssqz);
        } else if (sbbid != null && !refresh) {
            //缓存
            policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaData.getPolicyConfirm().getAccountMetaDataName(), sbbid);
        }
        // Fallback values come from this page's cache; bqsfsyjzzc may have just been put there by
        // setSelectValue.
        String deductionrate = getPageCache().get(DEDUCTION_RATE);
        String bqsfsyjzzc = getPageCache().get("bqsfsyjzzc");
        String ruledata;
        // A record with id 0 is treated the same as no record.
        if (policyConfirm != null && policyConfirm.getLong("id") != 0) {
            // 取已保存的政策确认数据
            this.getModel().setValue("registertype", policyConfirm.get("registertype"));
            this.getModel().setValue("codeandname", policyConfirm.get("codeandname"));
            this.getModel().setValue("taxplayeraptitude", policyConfirm.get("taxplayeraptitude"));
            this.getModel().setValue("levytype", policyConfirm.get("levytype"));
            this.getModel().setValue("deadline", policyConfirm.get("deadline"));
            deductionrate = policyConfirm.getString("deductionrate");
            bqsfsyjzzc = policyConfirm.getString("bqsfsyjzzc");
            ruledata = policyConfirm.getString("ruledata_tag");
        } else {
            // 从税务主体及变更记录取值
            DynamicObject changetRecordObject = OrgChangeRecordUtil.loadChangeRecord(orgid,
                    DateUtils.stringToDate(skssqq, "yyyy-MM-dd"), DateUtils.stringToDate(skssqz, "yyyy-MM-dd"));
            // The zzs tax category's parent is the tax subject; if no category is found, the
            // subject-derived fields stay unset.
            DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "zzs");
            if (category != null) {
                DynamicObject taxMain = (DynamicObject) category.getParent();
                //登记类型
                this.getModel().setValue("registertype", taxMain.get("registertype"));
                //注册地址
                this.getModel().setValue("codeandname", taxMain.get("codeandname"));
                // Aptitude is the prefix zzs plus the taxpayer type taken from the change record
                // for the period.
                this.getModel().setValue("taxplayeraptitude", "zzs" + changetRecordObject.getString("taxpayertype"));
                this.getModel().setValue("levytype", changetRecordObject.getString("levytype"));
                // 申报期限
                this.getModel().setValue("deadline", TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
            }
            this.getModel().setValue("draftpurpose", metaData.getDraftPurpose());
            // Each rule type is filtered to the tax period on its own date field: deducttype,
            // rollouttype or deductiontype. Other types, such as INCOME, are kept unfiltered and
            // are checked further down.
            Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(orgid)), RuleTypeEnum.ALL, "ybnsr", metaData.getDraftPurpose());
            //按税款所属期过滤规则
            List<DynamicObject> deductRuleList = rules.get(RuleTypeEnum.DEDUCT).stream().filter(engineService.dateRangePredicate(DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), "deducttype")).collect(Collectors.toList());
            rules.put(RuleTypeEnum.DEDUCT, deductRuleList);
            List<DynamicObject> rolloutRuleList = rules.get(RuleTypeEnum.ROLL_OUT).stream().filter(engineService.dateRangePredicate(DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), "rollouttype")).collect(Collectors.toList());
            rules.put(RuleTypeEnum.ROLL_OUT, rolloutRuleList);
            List<DynamicObject> ReduceRuleList = rules.get(RuleTypeEnum.REDUCE).stream().filter(engineService.dateRangePredicate(DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), "deductiontype")).collect(Collectors.toList());
            rules.put(RuleTypeEnum.REDUCE, ReduceRuleList);
            // This JSON is what the validity check parses, looking up rule lists by enum name.
            ruledata = SerializationUtils.toJsonString(rules);
        }
        //如果是底稿页面存盘 使用父级页面缓存数据(还原父级页面还原时获取当前页面缓存值即可)
        if (parentIsUnidraftEdit()) {
            // 如果有暂存，则拿上级存盘
            if (null != this.getView().getParentView()) {
                // Non-blank values in the parent's keyed cache override the values from the record
                // or from this page's cache.
                String deductionrateCache = this.getView().getParentView().getPageCache().get(DEDUCTION_RATE + cacheKey);
                String bqsfsyjzzcCache = this.getView().getParentView().getPageCache().get("bqsfsyjzzc" + cacheKey);
                if (StringUtils.isNotBlank(deductionrateCache)) {
                    deductionrate = deductionrateCache;
                }
                if (StringUtils.isNotBlank(bqsfsyjzzcCache)) {
                    bqsfsyjzzc = bqsfsyjzzcCache;
                }
            }
            // readonly must be present as a Boolean on this path; a missing entry fails when it is
            // unboxed.
            boolean readonly = (boolean) customParams.get("readonly");
            if (readonly) {
                this.getView().setEnable(Boolean.FALSE, new String[]{DEDUCTION_RATE, "bqsfsyjzzc"});
            }
            //重新部分数据,需要重新从政策确认表中获取
            if (refresh) {
                getModel().setValue(DEDUCTION_RATE, "");
                getModel().setValue("bqsfsyjzzc", "");
            }
            // The border style is applied only in the unidraft edit context.
            updateViewStyle();
        }
        getModel().setValue(DEDUCTION_RATE, deductionrate);
        getModel().setValue("bqsfsyjzzc", bqsfsyjzzc);
        getModel().setValue("ruledata_tag", ruledata);
        getModel().setValue(STATUS_KEY, "1");

        //检查配置的数据是否合法
        JSONObject jsonObject = StringUtils.isBlank(ruledata) ? null : JSONObject.parseObject(ruledata);
        JSONArray jsonArray = jsonObject == null ? null : jsonObject.getJSONArray(RuleTypeEnum.INCOME.name());
        if (jsonArray != null) {
            Date skssqqDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
            Date skssqzDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");

            List<String> invalidRules = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject ruleObject = jsonArray.getJSONObject(i);
                // Income rules without a deductiontype entry carry no date range and are skipped.
                JSONObject deductiontype = ruleObject.getJSONObject("deductiontype");
                if (null == deductiontype) {
                    continue;
                }
                Date startDate = DateUtils.stringToDate(deductiontype.getString("startdate"), "yyyy-MM-dd");
                Date endDate = DateUtils.stringToDate(deductiontype.getString("enddate"), "yyyy-MM-dd");

                // A rule whose date range fails validDate against the tax period is listed as
                // number[zh_CN name], for example R01[name].
                if (!engineService.validDate(skssqqDate, skssqzDate, startDate, endDate)) {
                    String ruleCode = ruleObject.getString("number");
                    String ruleName = ruleObject.getJSONObject("name").getString("zh_CN");
                    invalidRules.add(String.format("%s[%s]", ruleCode, ruleName));
                }
            }
            //存在失效的收入规则
            if (!invalidRules.isEmpty()) {
                // All invalid rules are joined into a single message, so the user sees one prompt.
                String ruleList = String.join("、", invalidRules);
                this.getView().showMessage("", String.format(ResManager.loadKDString("当前纳税主体存在【免税项目及代码名称】失效的收入规则，请及时修改以下规则：%s", "PolicyConfirmation_1", "taxc-tcvat", new Object[0]), ruleList), MessageTypes.Default);
            }
        }

        //打开规则页面
        openRulesPage(ruledata);
    }

    /**
     * 更新控件边框样式
     */
    private void updateViewStyle() {
        // The metadata map nests s, then b, then l and r entries, setting left and right borders
        // to 0px solid in the given color on three containers.
        Map colorMap = new HashMap(10);
        // 形如: 0px_solid_#ebeef2
        String border = "0px_solid_#ebeef2";
        HashMap<String, Object> borderProperties = new HashMap(4);
        borderProperties.put("l", border);
        borderProperties.put("r", border);
        Map style = new HashMap(1);
        style.put("b", borderProperties);
        colorMap.put("s", style);

        this.getView().updateControlMetadata("fs_baseinfo", colorMap);
        this.getView().updateControlMetadata("flexpanelap1", colorMap);
        this.getView().updateControlMetadata("flexpanelap", colorMap);

    }

    private void writeToParentCache() {
        IPageCache parentPageCache = this.getParentPageCache();
        if (null != parentPageCache) {
            // Uses the same plain key that propertyChanged writes.
            parentPageCache.put("deductionrate", String.valueOf(this.getModel().getValue("deductionrate")));
        }
    }

    private IPageCache getParentPageCache() {
        // Once found, the cache is reused; while there is no parent the method returns null and
        // writeToParentCache does nothing.
        if (this.parentPageCache != null || null == this.getView().getParentView()) {
            return this.parentPageCache;
        } else {
            this.parentPageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
            return this.parentPageCache;
        }
    }
}
