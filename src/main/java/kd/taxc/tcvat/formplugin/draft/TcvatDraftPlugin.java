/*
 * Drives the multi-step VAT draft editing page. It works out the template type and taxpayer type
 * for the selected org and period, and keeps them in the page cache under composite keys. It also
 * gates every move between steps "1", "2" and "3" with validation, license, lock and rule checks.
 * Org and period changes flow through propertyChanged into setOrgType, getTaxpayerType, loadData,
 * checkDatas and showInnerTbPage, while step moves dispatch background tasks whose callbacks open
 * the next step. The shared draftDto and strategy fields are reassigned by many methods; strategy
 * is set in getTaxpayerType, which every method using strategy here calls first, directly or
 * through setOrgType.
 */
package kd.taxc.tcvat.formplugin.draft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvat.business.dao.draft.DraftDao;
import kd.taxc.tcvat.business.dao.draft.DraftEditDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.StrategyEnum;
import kd.taxc.tcvat.common.enums.TcvatDraftExportEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 编辑底稿 主页面 增值税编辑底稿插件
 */
public class TcvatDraftPlugin extends AbstractDraftPlugin {
    /**
     * Class-level logger used to trace template type lookups, income rule checks and multi-report
     * save failures.
     */
    private final static Log logger = LogFactory.getLog(TcvatDraftPlugin.class);

    /**
     * Holds the same id as YBQY_CHECK_PAGE. closedCallBack closes this whole view when a check
     * page with this action id returns data.
     */
    private static final String check_page = "tcvat_check_rule";
    /**
     * Used both as the custom parameter key for the incoming template type and as the prefix of
     * the composite cache key "templatetype" + org + taxpayer type + start + end.
     */
    private static final String TEMPLATE_TYPE = "templatetype";
    private static final String YBNSR_CHECK_PAGE = "tcvat_ybnsr_check_rule";
    private static final String YBQY_CHECK_PAGE = "tcvat_check_rule";
    private static final String REFRESH = "refresh";
    /**
     * This cache key differs only in letter case from the "taxpayertype" key also written by this
     * class, so the two values are stored and read separately.
     */
    protected static final String TAXPAYER_TYPE_KEY = "taxPayerType";
    private static final String INCOME_RULE_CHECK_PAGE = "tcvat_income_rule_check";
    /**
     * Key in the declare child page's cache that holds the map of updated cells, which itemClick
     * reads on save for the draft_zzsybnsr template.
     */
    private static final String CACHE_UPDATA_CELLID = "updata_cellid";
    /**
     * Holds the three action ids of check pages whose return data closedCallBack acts on; any
     * other returning page is ignored there. The double-brace form creates an anonymous HashSet
     * subclass per plugin instance.
     */
    private final Set<String> checkPageSet = new HashSet<String>(10) {{
        add(check_page);
        add(INCOME_RULE_CHECK_PAGE);
        add(YBNSR_CHECK_PAGE);
    }};

    /**
     * Chosen by TcvatDraftService.getStrategy from draftDto inside getTaxpayerType and null until
     * that first runs; it supplies the org change check, repeat-draft lookup and deduction
     * validation.
     */
    protected TcvatStrategy strategy;
    /**
     * Shared mutable holder passed to strategy and helper calls. Each caller overwrites only the
     * fields it needs, so fields set earlier (for example templateType from itemClick) stay in
     * place for later calls.
     */
    protected DraftDto draftDto = new DraftDto();
    protected DraftDao draftDao = new DraftDao();
    protected DraftEditDao draftEditDao = new DraftEditDao();

    /**
     * Service used for declare report updates, rule checks, tax plan lookup, invalid income
     * classification and job form info creation.
     */
    protected TcvatDraftService tcvatDraftService = new TcvatDraftService();

    /**
     * Runs before the page data exists. It takes the taxpayer type from the page cache, falling
     * back to the templatetype custom parameter, and strips "draft_" and "_sjjt" from it. For
     * example "draft_zzsybnsr_sjjt" becomes "zzsybnsr". The result selects the declare page map,
     * which defines the steps of this page.
     */
    @Override
    public void initialize() {
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        //1.设置申报映射规则
        String taxPayType = null == this.getPageCache().get(TAXPAYER_TYPE_KEY) ? (String) customParams1.get(TEMPLATE_TYPE) : this.getPageCache().get(TAXPAYER_TYPE_KEY);
        // rulePurpose receives the same value as draftpurpose. The purpose is also copied into
        // draftDto and the page cache, and later methods read it from there.
        customParams1.put("rulePurpose", customParams1.get("draftpurpose"));
        draftDto.setDraftPurpose((String) customParams1.get("draftpurpose"));
        if (taxPayType != null) {
            // Both replacements run on every value. A value without either part, such as an
            // already plain taxpayer type, passes through unchanged.
            taxPayType = taxPayType.replace("draft_", "").replace("_sjjt", "");
            this.getPageCache().put("taxpayertype", taxPayType);
        }
        this.getPageCache().put("draftpurpose", (String) customParams1.get("draftpurpose"));
        // The page map size is later compared with focuspage in setButtonVisible to detect the
        // last step.
        super.setDeclarePageMap(StrategyEnum.getByTaxPayerType(taxPayType).getStrategy().getDeclareMapAndStatusMap());

    }

    /**
     * When org and both period ends are passed in, a template type lookup runs first. A result
     * starting with "orgmsg" carries an org-related message, which is shown; base creation is then
     * skipped entirely.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();

        if (customParams1.get("orgid") != null && customParams1.get("skssqq") != null && customParams1.get("skssqz") != null) {
            String templateType = this.getTemplateType();
            if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
                // substring(6) drops the six-character "orgmsg" prefix, so only the message text
                // after it is displayed.
                this.getView().showErrorNotification(templateType.substring(6));
                return;
            }
        }
        super.afterCreateNewData(e);

    }

    /**
     * Hook returning false to stop the base flow when the template type lookup reports an org
     * message. In that case focuspage is also set to "1" so the page stays on the first step;
     * otherwise it returns true with no side effects.
     */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        // 组织校验未通过时提示并停止
        String templateType = this.getTemplateType();
        if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
            this.getView().showErrorNotification(templateType.substring(6));
            this.getPageCache().put("focuspage","1");

            return false;
        }
        return true;
    }

    /**
     * Every literal "X" in readNumber is replaced by the prefix, and draftpurpose plays no part.
     * Because replaceAll treats the replacement as a pattern replacement, a "$" or "\" in the
     * prefix is interpreted rather than copied.
     */
    @Override
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        return readNumber.replaceAll("X", draftNumberPrefix);
    }

    /**
     * 设置按钮可见性
     *
     * @param focuspage
     */
    @Override
    protected void setButtonVisible(String focuspage) {
        // After the base visibility rules, bill status B or C shows createsbb. If the declare
        // status is also B or C, the workflow buttons and createsbb are hidden, and createsbb
        // comes back only when focuspage is "3".
        super.setButtonVisible(focuspage);
        if ("B".equals(this.getPageCache().get("cache_billstatus")) || "C".equals(this.getPageCache().get("cache_billstatus"))) {
            this.getView().setVisible(true, "createsbb");
            if ("B".equals(this.getPageCache().get("cache_declarestatus")) || "C".equals(this.getPageCache().get("cache_declarestatus"))) {
                this.getView().setVisible(false, "submit", "unsubmit", "audit", "unaudit", "createsbb");
                if ("3".equals(focuspage)) {
                    this.getView().setVisible(true, "createsbb");
                }
            }
        }
        // exportsheet is shown on the last step. With a page map of size 3, only focuspage "3"
        // matches. focuspage must not be null here.
        if (focuspage.equals(String.valueOf(this.getDeclarePageMap().size()))) {
            this.getView().setVisible(true, "exportsheet");
        }
    }

    /**
     * Runs the base checks first, then stops when no org is selected. For edit, submit and recalc
     * it cancels on an org message from the template type lookup. It also cancels when an existing
     * draft for the same org, period, template type and purpose has left status "A".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();

        String operateKey = source.getOperateKey();

        if (this.getModel().getValue("org") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        }

        if ("edit".equals(operateKey) || "submit".equals(operateKey) || "recalc".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String templateType = this.getTemplateType();
            if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
                this.getView().showErrorNotification(templateType.substring(6));
                args.setCancel(true);
            }
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("org", "=", org.getLong("id")));

            // The period comes from the cache strings written by loadData and setOrgType, not from
            // the model fields, so the two can differ while a date change is in progress.
            Date startDate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
            Date endDate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
            filterList.add(new QFilter("startdate", "=", startDate));
            filterList.add(new QFilter("enddate", "=", endDate));

            filterList.add(new QFilter("templatetype", "=", templateType));
            filterList.add(new QFilter("draftpurpose", "=", getPageCache().get("draftpurpose")));
            DynamicObject draft = draftDao.queryOneDraft(filterList);
            // Only billstatus "A" allows changes. "C" is reported with the audit label and every
            // other status with the submit label. For example a draft in status "B" blocks the
            // operation with the submit wording.
            if (null != draft && !"A".equals(draft.getString("billstatus"))) {
                String orgName = org.getString("name");
                String statusName = "C".equals(draft.getString("billstatus")) ? ResManager.loadKDString("审核", "TcvatDraftPlugin_25", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("提交", "TcvatDraftPlugin_26", "taxc-tcvat", new Object[0]);
                String taxlimitStr = DateUtils.getTaxLimitTips(startDate, endDate);
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s,不支持修改。", "TcvatDraftPlugin_27", "taxc-tcvat", new Object[0]), orgName, taxlimitStr, ResManager.loadKDString("底稿", "TcvatDraftPlugin_28", "taxc-tcvat", new Object[0]), statusName);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
            }


        }

    }

    /**
     * Delegates period defaults to TaxDeclareHelper using the cached orgid and the custom
     * parameters. It then refreshes both date fields so the client shows whatever initPeriod wrote
     * to the model.
     */
    @Override
    protected void initStartAndEndDate(boolean orgChange) {
        //根据传参或默认初始化属期
        TaxDeclareHelper.initPeriod(this.getModel(), this.getPageCache(), this.getPageCache().get("orgid"), this.getView().getFormShowParameter().getCustomParams(), orgChange);
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");
    }

    /**
     * Acts only on the registered check pages and only when they return a non-empty map. The
     * income rule page moves to step 2, and focuspage is recorded only if that page was actually
     * shown. Other check pages open the rule configuration list in a new tab with the cached
     * orgid. A page with the check_page id also closes this view afterwards.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The return data is cast to a string map; a page returning some other type would fail
        // here before the set check.
        Map<String, String> map = (Map<String, String>) event.getReturnData();
        if (checkPageSet.contains(event.getActionId())) {
            if (map == null || map.isEmpty()) {
                return;
            }
            String orgId = this.getPageCache().get("orgid");
            String actionId = event.getActionId();
            Map customParams = new HashMap();
            customParams.put("orgid", orgId);
            // The parent value is passed as it stands to the template tree list; afterDoOperation
            // passes the same value for fastsetting.
            customParams.put("parent", "1874049518841207808");
            //收入规则检查页返回后跳转到第二步，其他检查页返回后打开规则配置
            if (INCOME_RULE_CHECK_PAGE.equals(actionId)) {
                if (this.showInnerTbPage("2", orgId)) {
                    this.getPageCache().put("focuspage", "2");
                }

            } else {
                PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_sbx_rule_config", this.getView(), customParams, null);
            }
            //规则检查返回数据后关闭当前页面
            if (check_page.equals(event.getActionId())) {

                this.getView().close();

            }
        }
    }


    /**
     * 获取模板类别
     *
     * @return 模板类别
     */
    @Override
    public String getTemplateType() {
        // Org and period come from the page cache and fall back to the custom parameters. If any
        // of the three is blank, the result is "" and nothing is cached.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = this.getPageCache().get("orgid");
        if (StringUtils.isBlank(orgId)) {
            orgId = (String) customParams.get("orgid");
        }

        String startDate = this.getPageCache().get("skssqq");
        if (StringUtils.isBlank(startDate)) {
            startDate = (String) customParams.get("skssqq");
        }

        String endDate = this.getPageCache().get("skssqz");
        if (StringUtils.isBlank(endDate)) {
            endDate = (String) customParams.get("skssqz");
        }
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return "";
        }

        // A hit from the per-period cache returns immediately, skipping both the composite key and
        // the remote lookup.
        String templateType = getCachedTemplateType(orgId, startDate, endDate);
        if (templateType != null) {
            return templateType;
        }

        // The key embeds the current TAXPAYER_TYPE_KEY value, so the same org and period map to a
        // different key once that cached taxpayer type changes.
        templateType = this.getPageCache().get(TEMPLATE_TYPE + orgId + this.getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate);
        logger.info("TcvatDraftPlugin getTemplateType templateType:{},orgId:{}",templateType,orgId);
        if (StringUtils.isEmpty(templateType)) {
            //获取模板类别
            Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate, (String) customParams.get("draftpurpose"));
            logger.info("TcvatDraftPlugin getTemplateType cache:{},orgId:{}",cache,orgId);

            // An org message is returned as "orgmsg" plus the text and is not cached, so every
            // later call repeats the lookup. Callers detect it by the prefix and show
            // substring(6).
            if (null != cache.get("orgmsg")) {

                return "orgmsg" + cache.get("orgmsg");
            }
            String taxPayerType = (String) cache.get("taxpayertype");
            templateType = (String) cache.get("templatetype");
            // TAXPAYER_TYPE_KEY is updated before the template type is stored, so the composite
            // key written on the next line matches what later lookups build.
            this.getPageCache().put(TAXPAYER_TYPE_KEY, (String) cache.get("taxpayertype"));
            this.getPageCache().put(TEMPLATE_TYPE + orgId + taxPayerType + startDate + endDate, templateType);
            this.getPageCache().put("deadLine", (String) cache.get("deadLine"));
        }
        return templateType;
    }

    /**
     * 通过 组织、开始日期、结束日期 来获取纳税人类型
     *
     * @param orgId     组织ID
     * @param skssqq    开始日期
     * @param skssqz    结束日期
     * @return          纳税人类型
     */
    protected String getTaxpayerType(String orgId, Date skssqq, Date skssqz) {
        // Reads fresh taxpayer data from TaxDeclareHelper, but a taxpayer type derived from the
        // cached template type takes precedence. The result is written to several cache keys and
        // into draftDto, and then strategy is chosen. setOrgType, checkDatas, checkBeforeNextStep,
        // beforeShowInnerTbPage and afterDoOperation all rely on this refresh.
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgId, skssqq, skssqz);
        String taxPayerType = (String) taxPayerTypeMap.get("taxpayertype");
        // nowTaxPayerType keeps the helper's own value before any cached override.
        // checkBeforeNextStep compares it with the returned value to detect a changed summary
        // plan.
        this.getPageCache().put("nowTaxPayerType", taxPayerType);
        String taxenddate = (String) taxPayerTypeMap.get("taxenddate");
        //缓存中取
        String cachedTaxPayerType = getCachedTaxPayerType(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
        this.getPageCache().put("taxenddate", taxenddate);

        // Example: cached template type "draft_zzsybnsr_ybhz" overrides a fresh helper value of
        // "zzsybnsr", so the method returns "zzsybnsr_ybhz" while nowTaxPayerType holds
        // "zzsybnsr".
        if (cachedTaxPayerType != null) {
            taxPayerType = cachedTaxPayerType;
        }
        this.getPageCache().put("taxpayertype", taxPayerType);
        this.getPageCache().put("deadLine", (String) taxPayerTypeMap.get("deadLine"));
        this.getPageCache().put("planid", (String) taxPayerTypeMap.get("planid"));
        String prelevyrate = (String) taxPayerTypeMap.get("prelevyrate");
        this.getPageCache().put("prelevyrate", prelevyrate);
        // A blank orgId becomes 0 in draftDto instead of failing in Long.parseLong.
        draftDto.setOrgId(StringUtils.isBlank(orgId) ? 0L : Long.parseLong(orgId));
        draftDto.setStartDate(skssqq);
        draftDto.setEndDate(skssqz);
        draftDto.setDraftPurpose(getPageCache().get("draftpurpose"));
        draftDto.setTaxPayerType(taxPayerType);
        draftDto.setPrelevyrate(prelevyrate);
        // Every later strategy call in this class uses the instance assigned here. A different
        // taxpayer type or purpose can therefore switch the strategy between steps.
        strategy = TcvatDraftService.getStrategy(draftDto);
        // The first message stored per org is kept across calls. The next check removes it unless
        // declareType is "3", so a message survives only for that declare type until loadData or
        // beforeShowInnerTbPage shows and removes it.
        if (null == this.getPageCache().get("zzsybnsr_ybfz" + orgId)) {
            this.getPageCache().put("zzsybnsr_ybfz" + orgId, (String) taxPayerTypeMap.get("taxpayertypemsg"));
        }
        if(!"3".equals(taxPayerTypeMap.get("declareType"))){
            this.getPageCache().remove("zzsybnsr_ybfz" + orgId);
        }
        return taxPayerType;
    }

    /**
     * Tries the composite key first. If it is missing, falls back to the plain "templatetype"
     * entry. The first fallback records the key "templateType_<org>_<start>_<end>" and copies that
     * plain value under it, so later fallbacks read the snapshot for their own org and period.
     */
    private String getCachedTemplateType(String orgId, String startDate, String endDate) {
        String templateType = this.getPageCache().get(TEMPLATE_TYPE + orgId + this.getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate);
        logger.info("getCachedTemplateType templateType:{}", templateType);
        if (templateType == null) {
            templateType = this.getPageCache().get(TEMPLATE_TYPE);
            String templateTypeCachedKey = this.getPageCache().get("templateTypeCachedKey");
            logger.info("getCachedTemplateType2 templateType:{},{}",templateType,templateTypeCachedKey);

            // templateTypeCachedKey is written once and never changed in this class. A later call
            // for another org reads a templateType_ key that nothing here writes, gets null, and
            // getTemplateType then does the remote lookup.
            if (templateTypeCachedKey == null) {
                templateTypeCachedKey = "templateType_" + orgId + "_" + startDate + "_" + endDate;
                this.getPageCache().put("templateTypeCachedKey", templateTypeCachedKey);
                this.getPageCache().put(templateTypeCachedKey, templateType);
            } else {
                templateType = this.getPageCache().get("templateType_" + orgId + "_" + startDate + "_" + endDate);
                logger.info("getCachedTemplateType3 templateType:{}", templateType);
            }
        }
        return templateType;
    }

    /**
     * Derives a taxpayer type from the cached template type by removing "draft_" and "_sjjt", and
     * writes it back under TAXPAYER_TYPE_KEY. For example "draft_zzsxgmnsr" yields "zzsxgmnsr".
     * Null means nothing is cached, and getTaxpayerType then keeps the helper's value.
     */
    private String getCachedTaxPayerType(String orgId, String startDate, String endDate) {
        String templateType = this.getCachedTemplateType(orgId, startDate, endDate);
        if (templateType != null) {
            templateType = templateType.replace("draft_", "").replace("_sjjt", "");
            this.getPageCache().put(TAXPAYER_TYPE_KEY, templateType);
        }
        return templateType;
    }

    /**
     * Purpose defaults to "nssb" when the cache has none. isTaxBureau and the zero-declare
     * messages depend on this default.
     */
    private String getDraftpurpose() {
        return null != this.getPageCache().get("draftpurpose") ? this.getPageCache().get("draftpurpose") : "nssb";
    }

    /**
     * Handles edits of org, skssqq and skssqz. The zero-declare parameter is re-read on every
     * change for the org now in the model, and the step buttons are hidden for such orgs. The
     * zero-declare message depends on whether the purpose is "sjjt".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData != null && changeData.length != 0) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null == org) {
                return;
            }
            String orgname = org.getString("name");
            // 核定零申报组织控制不让生成底稿
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
            String draftpurpose = this.getDraftpurpose();
            this.getView().setVisible(!zerodeclare, "recalc", "refetch", "next", "forward");
            if (e.getProperty().getName().equals("org")) {
                if (zerodeclare) {
                    if ("sjjt".equals(draftpurpose)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "TcvatDraftPlugin_41", "taxc-tcvat", new Object[0]), orgname));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("”%s”为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                    }
                    // For a zero-declare org the step indicator is reset to its start and the org
                    // is put back to its previous value, so no draft is built for it.
                    DraftStepsUtils.resetSteps(this.getDeclarePageMap().size(), "0", "0", this.getView());
                    this.getModel().setValue("org", changeData[0].getOldValue());
                } else {
                    Object object = changeData[0].getNewValue();
                    //组织被清空时恢复原组织
                    if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                        Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(this.getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
                        boolean hasLicense = OrgCheckUtil.draftLicenseCheck(this.getView(), "", "tcdrs", "");
                        if (checkResult || hasLicense) {
                            return;
                        }
                        this.getModel().setValue("org", changeData[0].getOldValue());
                    }
                    String orgid = org.getString("id");
                    Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(this.getView(), orgid, "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
                    boolean hasLicense = OrgCheckUtil.draftLicenseCheck(this.getView(), "", "tcdrs", "");
                    // setOrgType must run before strategy.propertyChangedCheck, because it calls
                    // getTaxpayerType, which assigns strategy for this org.
                    this.setOrgType(orgid);
                    DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                    String neworgid = newOrg.getString("id");
                    //授权受限
                    boolean notAuthorize = LicenseCheckServiceHelper.check(neworgid, this.getView(), this.getView().getFormShowParameter().getAppId());
                    // Loading proceeds only when none of the four checks objects: the tcvat
                    // license check, the tcdrs draft license check, the strategy's org check and
                    // the authorization check. orgid is cached before initStartAndEndDate and
                    // loadData, since both read it from the cache.
                    if (!checkResult && !hasLicense && !strategy.propertyChangedCheck(changeData[0].getNewValue(), this.getPageCache(), this.getView()) && !notAuthorize) {
                        this.getPageCache().put("orgid", orgid);
                        this.initStartAndEndDate(false);
                        this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
                    } else {
                        // Any failed check goes to setOrgid, which either restores the previous
                        // org or clears the field.
                        this.setOrgid(changeData[0]);
                    }
                }
            }
            if (e.getProperty().getName().equals("skssqq")) {
                // beforeLoadData sets dateChanged just before writing each date. The change caused
                // by that write lands here, clears the flag and returns instead of loading a
                // second time.
                if (StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))) {
                    this.getPageCache().remove("dateChanged");
                    return;
                }
                if (zerodeclare) {
                    if ("sjjt".equals(draftpurpose)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "TcvatDraftPlugin_41", "taxc-tcvat", new Object[0]), orgname));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("”%s”为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                    }
                    DraftStepsUtils.resetSteps(this.getDeclarePageMap().size(), "0", "0", this.getView());
                } else {
                    // A cleared date does nothing. Otherwise beforeLoadData snaps the chosen date
                    // to its declaration period and can stop the load.
                    if (Objects.isNull(changeData[0].getNewValue())) {
                        return;
                    }
                    boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                    if (noValid) {
                        return;
                    }
                    // Loads with the model's dates after beforeLoadData has rewritten both ends,
                    // not with the raw value the user entered.
                    this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
                }
            }

            // Same handling as the start date branch: a flagged change is skipped, zero-declare
            // orgs are blocked, and other changes are snapped to a period and loaded.
            if (e.getProperty().getName().equals("skssqz")) {
                if (StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))) {
                    this.getPageCache().remove("dateChanged");
                    return;
                }
                if (zerodeclare) {
                    if ("sjjt".equals(draftpurpose)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "TcvatDraftPlugin_41", "taxc-tcvat", new Object[0]), orgname));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("”%s”为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                    }
                    DraftStepsUtils.resetSteps(this.getDeclarePageMap().size(), "0", "0", this.getView());
                } else {
                    if (Objects.isNull(changeData[0].getNewValue())) {
                        return;
                    }
                    boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                    if (noValid) {
                        return;
                    }
                    this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
                }
            }

        }
    }

    /**
     * Called after a rejected org change. When the previous org exists, the period is filled in
     * first if missing. The previous org's taxpayer type is then looked up for the truncated end
     * date; it is restored unless that type is "zzsybnsr_hz_fzjg", in which case the field is
     * cleared. With no previous org or no dates the field is cleared.
     */
    private void setOrgid(ChangeData changeData) {
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if (oldValue != null) {
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            if (null == startDate || null == endDate) {
                this.initStartAndEndDate(false);
                startDate = (Date) this.getModel().getValue("skssqq");
                endDate = (Date) this.getModel().getValue("skssqz");
            }
            if (null != startDate && null != endDate) {
                String oldOrgId = oldValue.getString("id");
                // This call also re-caches taxpayer data and reselects strategy for the old org as
                // a side effect.
                String taxPayerType = this.getTaxpayerType(oldOrgId, startDate, DateUtils.trunc(endDate));
                if (!"zzsybnsr_hz_fzjg".equals(taxPayerType)) {
                    this.getModel().setValue("org", oldValue);
                } else {
                    this.getModel().setValue("org", null);
                }
            } else {
                this.getModel().setValue("org", null);
            }
        } else {
            this.getModel().setValue("org", null);
        }
    }

    /**
     * Requires an org. accountorg is cached from the model org, but showInnerTbPage and
     * registerType use the cached orgid, which propertyChanged sets before calling here.
     */
    @Override
    protected void loadData(Date startDate, Date endDate) {
        if (null == this.getModel().getValue("org")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        this.getPageCache().put("accountorg", org.getString("id"));
        // 先判断生成条件
        if (this.checkDatas(startDate, endDate)) {
            this.getPageCache().put("skssqq", DateUtils.format(startDate));
            this.getPageCache().put("skssqz", DateUtils.format(endDate));

            this.showInnerTbPage("1", this.getPageCache().get("orgid"));
            this.getPageCache().put("registerType", TaxDeclareHelper.getTaxRegisterType(this.getPageCache().get("orgid")));
        } else {
            this.lightenForStatus("1", "0");
            // checkDatas keeps this message only on the path where setOrgType reports a
            // non-drafting taxpayer type, so it appears for those types and not for date or tax
            // limit failures.
            if (null != this.getPageCache().get("zzsybnsr_ybfz" + org.getString("id"))) {
                this.getView().showConfirm(this.getPageCache().get("zzsybnsr_ybfz" + org.getString("id")), MessageBoxOptions.OK, ConfirmTypes.Save, null);
                this.getPageCache().remove("zzsybnsr_ybfz" + org.getString("id"));
                // recalc, refetch and next stay visible unless the cached type is
                // "zzsybnsr_yz_fzjg" or "zzsybnsr_hz_fzjg"; the second comparison ignores case.
                this.getView().setVisible(!("zzsybnsr_yz_fzjg".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY)) || "zzsybnsr_hz_fzjg".equalsIgnoreCase(this.getPageCache().get(TAXPAYER_TYPE_KEY))), "recalc", "refetch", "next");

            }
            this.getView().setVisible(Boolean.FALSE, "fastsetting");
        }
    }

    /**
     * Dates come from the model and fall back to the cached strings. The end date is truncated
     * before the taxpayer lookup. The result hides recalc and refetch for the two fzjg types,
     * updates cache entries and the declare page map, and stores registerType, preferring the
     * cached orgid over the argument.
     */
    public boolean setOrgType(String orgId) {
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        if (null == startDate || null == endDate) {
            startDate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
            endDate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
        }
        Date trunc = endDate != null ? DateUtils.trunc(endDate) : null;
        String taxPayerType = this.getTaxpayerType(orgId, startDate, trunc);
        this.getView().setVisible(!"zzsybnsr_hz_fzjg".equalsIgnoreCase(taxPayerType) && !"zzsybnsr_yz_fzjg".equalsIgnoreCase(taxPayerType), "recalc", "refetch");
        this.getPageCache().put("taxpayertype" + orgId, taxPayerType);
        this.getPageCache().put(TAXPAYER_TYPE_KEY, taxPayerType);
        super.setDeclarePageMap(StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy().getDeclareMapAndStatusMap());

        this.getPageCache().put("skssqq", DateUtils.format(startDate));
        this.getPageCache().put("skssqz", DateUtils.format(endDate));

        this.getPageCache().put("registerType", TaxDeclareHelper.getTaxRegisterType(null == this.getPageCache().get("orgid") ? orgId : this.getPageCache().get("orgid")));

        // True for the four taxpayer types that get no draft. checkDatas treats true as a silent
        // failure. For example "zzsybnsr_ybfz" returns true and "zzsybnsr" returns false.
        return "othertype".equals(taxPayerType) || "zzsybnsr_ybfz".equals(taxPayerType) || "zzsybnsr_yz_fzjg".equals(taxPayerType) || "zzsybnsr_hz_fzjg".equals(taxPayerType);

    }


    /**
     * toolbar控制
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Requires an org. The template type here is read straight from the composite cache key,
        // so it is null when getTemplateType has not cached one for the current taxpayer type and
        // period.
        String itemKey = evt.getItemKey();
        if (this.getModel().getValue("org") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        String templateType = this.getPageCache().get("templatetype" + org.getString("id") + this.getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate);
        // Save repeats the lock check from beforeDoOperation, but queries with getTemplateType and
        // returns before any save when the draft is no longer in status "A".
        if ("save".equals(itemKey)) {
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("org", "=", org.getLong("id")));

            Date startdate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
            Date enddate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
            filterList.add(new QFilter("startdate", "=", startdate));
            filterList.add(new QFilter("enddate", "=", enddate));

            filterList.add(new QFilter("templatetype", "=", this.getTemplateType()));
            filterList.add(new QFilter("draftpurpose", "=", getPageCache().get("draftpurpose")));
            DynamicObject draft = draftDao.queryOneDraft(filterList);
            if (null != draft && !"A".equals(draft.getString("billstatus"))) {
                String orgName = org.getString("name");
                String statusName = "C".equals(draft.getString("billstatus")) ? ResManager.loadKDString("审核", "TcvatDraftPlugin_25", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("提交", "TcvatDraftPlugin_26", "taxc-tcvat", new Object[0]);
                String taxlimitStr = DateUtils.getTaxLimitTips(startdate, enddate);
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s,不支持修改。", "TcvatDraftPlugin_27", "taxc-tcvat", new Object[0]), orgName, taxlimitStr, ResManager.loadKDString("底稿", "TcvatDraftPlugin_28", "taxc-tcvat", new Object[0]), statusName);
                this.getView().showTipNotification(msg);
                return;
            }
        }
        // For the three summary types, edit, save and cancel are handled by ybhzItemClick after
        // date validation, and the base itemClick is not called for them.
        boolean edit = "zzsybnsr_ybhz".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY)) || "zzsybnsr_hz_zjg".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY)) || "zzsybnsr_yz_zjg".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY));
        if (edit && (itemKey.equals("edit") || itemKey.equals("save") || itemKey.equals("cancel"))) {
            if (!this.isValidDates((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"))) {
                return;
            }
            ybhzItemClick(itemKey);

        } else {
            this.getView().getPageCache().put("edit", "false");
            // For a draft_zzsybnsr save, the updated-cell map is read from the declare child page
            // before the base save runs, then passed to updateDeclareReport along with the org,
            // period and template type. The page id cached under declarepageid must refer to an
            // open view.
            if ("save".equals(itemKey) && "draft_zzsybnsr".equals(templateType)) {
                String pageid = this.getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
                Map<String, String> updateMap = (Map) TreeUtils.getCache(childPageCache, CACHE_UPDATA_CELLID, Map.class);
                super.itemClick(evt);
                draftDto.setOrgId(org.getLong("id"));
                draftDto.setStartDate((Date) this.getModel().getValue("skssqq"));
                draftDto.setEndDate((Date) this.getModel().getValue("skssqz"));
                draftDto.setTemplateType(templateType);
                tcvatDraftService.updateDeclareReport(draftDto, updateMap);

            } else {
                super.itemClick(evt);
            }
        }

        // Runs after every handled click except the early returns above.
        exportBtnVisibleControl(itemKey);
    }

    /**
     * edit hides exportsheet; cancel, save and submit show it again. Other keys leave it
     * unchanged.
     */
    private void exportBtnVisibleControl(String itemKey) {
        if (itemKey.equals("edit")) {
            this.getView().setVisible(false, "exportsheet");
        } else if (itemKey.equals("cancel") || itemKey.equals("save") || itemKey.equals("submit")) {
            this.getView().setVisible(true, "exportsheet");
        }
    }

    /**
     * Child table views are found in two steps: the declare page id from this cache, then that
     * page's cache entry "loadtb-<table>" holding the child page id. A table that is not loaded
     * yields null and is skipped. Every change to a child view is followed by sendFormAction so it
     * reaches that view's client.
     */
    private void ybhzItemClick(String itemKey) {
        switch (itemKey) {
            //编辑
            case "edit":
                // Marks edit mode in the view cache and swaps edit for save and cancel.
                this.getView().getPageCache().put("edit", "true");
                this.getView().setVisible(Boolean.FALSE, "edit");
                this.getView().setVisible(Boolean.TRUE, "save", "cancel");

                //销售额计算表编辑
                IFormView calculateView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateView) {
                    // Only the listed row indexes of the calculate table become editable, each for
                    // its listed columns; all other rows stay locked.
                    calculateView.setEnable(Boolean.TRUE, 2, new String[]{"ybxm"});
                    calculateView.setEnable(Boolean.TRUE, 6, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 10, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 11, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 15, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 20, new String[]{"ybxm"});
                    calculateView.setEnable(Boolean.TRUE, 23, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 26, new String[]{"jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 29, new String[]{"ybxm", "jzjtxm"});
                    this.getView().sendFormAction(calculateView);
                }

                //分配表编辑
                IFormView assignView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                if (null != assignView) {
                    // In the assign table every entryentity row gets dktaxamount and jzse enabled,
                    // so the loop bound follows the current row count.
                    int assignIndex = assignView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < assignIndex; i++) {
                        assignView.setEnable(Boolean.TRUE, i, "dktaxamount", "jzse");
                    }
                    this.getView().sendFormAction(assignView);
                }

                //分摊表编辑
                IFormView apportionView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionView) {
                    int index = apportionView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        apportionView.setEnable(Boolean.TRUE, i, "ynse");
                    }
                    this.getView().sendFormAction(apportionView);
                }

                //附加税费分配表
                IFormView fjsfassigntableView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-fjsfassigntable"));

                if (null != fjsfassigntableView) {
                    // The fee assign table is put into edit mode through its own cached operation
                    // flag and its edit operation, not by enabling fields here.
                    fjsfassigntableView.getPageCache().put("operation", "edit");
                    fjsfassigntableView.invokeOperation("edit");
                    this.getView().sendFormAction(fjsfassigntableView);
                }
                break;

            //保存
            case "save":
                //分配表
                IFormView assignSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                // Save locks fields on each table, but invokes the save operation only on the two
                // apportion tables and the fee assign table.
                if (null != assignSaveView) {
                    int index = assignSaveView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        assignSaveView.setEnable(Boolean.FALSE, i, "dktaxamount", "jzse");
                    }
                    int assIndex = assignSaveView.getModel().getEntryRowCount("assentryentity");
                    for (int i = 0; i < assIndex; i++) {
                        assignSaveView.setEnable(Boolean.FALSE, i, "fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
                    }

                    this.getView().sendFormAction(assignSaveView);
                }

                //销售额计算表
                IFormView calculateSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateSaveView) {
                    int index = calculateSaveView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        calculateSaveView.setEnable(Boolean.FALSE, i, "ybxm", "jzjtxm");
                    }
                    this.getView().sendFormAction(calculateSaveView);
                }

                //分摊表
                IFormView apportionSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionSaveView) {
                    int index = apportionSaveView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        apportionSaveView.setEnable(Boolean.FALSE, i, "ynse");
                    }
                    // Besides the per-row ynse lock, the header field zjgsqqbljxse is locked
                    // before this table saves.
                    apportionSaveView.setEnable(Boolean.FALSE,"zjgsqqbljxse");

                    apportionSaveView.invokeOperation("save");

                    this.getView().sendFormAction(apportionSaveView);
                }

                //分摊表3
                IFormView apportionSaveView3 = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable3"));
                if (null != apportionSaveView3) {
                    int index = apportionSaveView3.getModel().getEntryRowCount("treeentryentity");
                    for (int i = 0; i < index; i++) {
                        apportionSaveView3.setEnable(Boolean.FALSE, i, "fpbl1", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
                    }
                    // A business exception from saving the third apportion table is shown and ends
                    // the method. The fee assign table is then not saved, and the edit flag and
                    // buttons stay in edit mode.
                    try {
                        //执行保存
                        apportionSaveView3.invokeOperation("save");
                        this.getView().sendFormAction(apportionSaveView3);
                    } catch (KDBizException ee) {
                        this.getView().showConfirm(ee.getMessage(), MessageBoxOptions.OK);
                        return;
                    }
                }

                //附加税费分配表
                IFormView fjsfassigntableSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-fjsfassigntable"));

                if (null != fjsfassigntableSaveView) {
                    fjsfassigntableSaveView.invokeOperation("save");
                    this.getView().sendFormAction(fjsfassigntableSaveView);
                }

                // Reached only when every save above completed; returns the page to read mode.
                this.getView().getPageCache().put("edit", "false");
                this.getView().setVisible(Boolean.TRUE, "edit");
                this.getView().setVisible(Boolean.FALSE, "save", "cancel");
                break;

            //取消
            case "cancel":
                // Cancel leaves edit mode, locks fields and refreshes each loaded table from
                // stored data, discarding edits. A three-second loading mask with the cancel
                // message covers the refresh.
                this.getView().getPageCache().put("edit", "false");

                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "TcvatDraftPlugin_30", "taxc-tcvat", new Object[0]));
                //销售额计算表
                IFormView calculateCancelView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateCancelView) {
                    int index = calculateCancelView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        calculateCancelView.setEnable(Boolean.FALSE, i, "ybxm", "jzjtxm");
                    }
                    calculateCancelView.invokeOperation("refresh");
                    this.getView().sendFormAction(calculateCancelView);
                }

                //分配表
                IFormView assignCancelView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                if (null != assignCancelView) {
                    // Here the refresh runs before the rows are locked, while the calculate and
                    // apportion tables lock first and refresh afterwards.
                    assignCancelView.invokeOperation("refresh");
                    int index = assignCancelView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        assignCancelView.setEnable(Boolean.FALSE, i, "dktaxamount", "jzse");
                    }
                    this.getView().sendFormAction(assignCancelView);
                }

                //分摊表
                IFormView apportionCancelView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionCancelView) {
                    int index = apportionCancelView.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < index; i++) {
                        apportionCancelView.setEnable(Boolean.FALSE, i, "ynse");
                    }
                    apportionCancelView.invokeOperation("refresh");
                    this.getView().sendFormAction(apportionCancelView);
                }

                //分摊表3
                IFormView apportionCancelView3 = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable3"));
                if (null != apportionCancelView3) {
                    apportionCancelView3.invokeOperation("refresh");
                    this.getView().sendFormAction(apportionCancelView3);
                }
                //附加税费分配表
                IFormView fjsfassigntableCancelView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-fjsfassigntable"));
                if (null != fjsfassigntableCancelView) {
                    // Setting operation to "read" before refresh puts the fee assign table back
                    // into read mode.
                    fjsfassigntableCancelView.getPageCache().put("operation", "read");
                    fjsfassigntableCancelView.invokeOperation("refresh");
                    this.getView().sendFormAction(fjsfassigntableCancelView);
                }
                this.getView().showLoading(cancelMsg, 3000);
                this.getView().setVisible(Boolean.TRUE, "edit");
                this.getView().setVisible(Boolean.FALSE, "save", "cancel");
                break;
            default:
                break;
        }
    }

    //生成传参
    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        draftDto.setOrgId(Long.parseLong(orgId));
        draftDto.setStartDate(DateUtils.stringToDate(startdate));
        draftDto.setEndDate(DateUtils.stringToDate(enddate));
        return createCustomParams(draftDto, customParams1);
    }

    /**
     * Builds the parameters passed to step pages. Taxpayer type comes from the cache and falls
     * back to the org change record at the period end. Template type, plan, rates and the declare
     * map come from the cache, and needwarn is fixed to "false".
     */
    private Map<String, Object> createCustomParams(DraftDto draftDto, Map<String, Object> customParams1) {
        Map<String, Object> customParams = new HashMap(4);
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(draftDto.getOrgId().toString(),draftDto.getEndDate());
        customParams.put("rulePurpose", customParams1.get("draftpurpose"));
        customParams.put("draftpurpose", customParams1.get("draftpurpose"));
        customParams.put("deadLine", TaxDeclareHelper.getDeadLine((String) customParams.get("draftpurpose"), draftDto.getOrgId().toString(), draftDto.getStartDate(), draftDto.getEndDate()));
        // The change record is loaded on every call, but it is used only when the cache has no
        // taxpayer type.
        customParams.put(TAXPAYER_TYPE_KEY, null == this.getPageCache().get(TAXPAYER_TYPE_KEY) ? (null != dynamicObject ? dynamicObject.getString("taxPayerType") : null) : this.getPageCache().get(TAXPAYER_TYPE_KEY));
        customParams.put(TEMPLATE_TYPE, this.getTemplateType());
        customParams.put("planid", this.getPageCache().get("planid"));
        customParams.put("deductionrate", this.getPageCache().get("deductionrate"));
        customParams.put("declaremap", this.getPageCache().get("declaremap"));
        customParams.put("prelevyrate", this.getPageCache().get("prelevyrate"));



        customParams.put("needwarn", "false");
        String draftnumber = (String) this.getModel().getValue("draftnumber");
        if (null != draftnumber) {
            customParams.put("draftnumber", draftnumber);
            QFilter qFilter = new QFilter("draftnumber", "=", draftnumber);
            QFilter isRushModifyFilter = new QFilter("isrefreshmodify", "=", Boolean.FALSE);
            // If any edit record for this draft number is not yet flagged isrefreshmodify, a
            // strategy chosen from the current draftDto recalculates first. markEditStatus sets
            // that flag, so later calls skip the recalculation.
            if (QueryServiceHelper.exists(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter, isRushModifyFilter})) {
                TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);
                strategy.calculate(draftDto.getOrgId().toString(), DateUtils.format(draftDto.getStartDate()), DateUtils.format(draftDto.getEndDate()), (String) customParams.get(TEMPLATE_TYPE), this.getPageCache());
            }
        }
        return customParams;
    }


    @Override
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        String focusPage = draftPluginDto.getFocusPage();
        String status = draftPluginDto.getStatus();
        String startdate = draftPluginDto.getStartDate();
        String enddate = draftPluginDto.getEndDate();
        String orgId = draftPluginDto.getOrgId();
        Map<String, Object> params;
        DynamicObjectCollection draftTaskInfo = this.draftDao.queryRunninSchTaskByJobId(this.getJobId());
        if (Integer.parseInt(status) == 1 && "2".equals(focusPage) && draftTaskInfo.size() == 0) {
            params = new HashMap(12);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            //组装后台执行参数
            params.put("orgid", org.getString("id"));
            params.put("orgname", org.getString("name"));
            params.put("startdate", startdate);
            params.put("enddate", enddate);
            params.put("taxenddate", this.getPageCache().get("taxenddate"));
            params.put("taxpayertype", this.getPageCache().get(TAXPAYER_TYPE_KEY));
            params.put("sbbid", this.getPageCache().get("sbbid"));
            params.put("datastatus", "1");
            params.put("deadline", this.getPageCache().get("deadLine"));
            params.put("planid", this.getPageCache().get("planid"));
            params.put("prelevyrate", this.getPageCache().get("prelevyrate"));
            String draftpurpose = this.getPageCache().get("draftpurpose");
            params.put("draftpurpose", draftpurpose);
            // This reads the cache key "focusPage", which is separate from the "focuspage" key
            // used elsewhere in this class.
            params.put("focusPage", this.getPageCache().get("focusPage"));
            params.put("refetch", "recalc");
            params.put("jobid", this.getJobId());
            // asyn "1" marks the step as continuing asynchronously.
            draftPluginDto.setAsyn("1");
            this.dispatch(params);

            // 根据 模板类型、组织ID、税款属期 获取默认的风险等级值 和 完成时间 并设置在底稿主表
            new DraftService().setDefaultRiskInfoNoZlb(draftpurpose, orgId, startdate, enddate, getTemplateType());

        } else if ("3".equals(focusPage)) {
            params = new HashMap(16);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            params.put("orgid", org.getString("id"));
            params.put("orgname", org.getString("name"));
            params.put("startdate", startdate);
            params.put("enddate", enddate);
            params.put("taxpayertype", this.getPageCache().get(TAXPAYER_TYPE_KEY));
            params.put("deadline", this.getPageCache().get("deadLine"));
            params.put("planid", this.getPageCache().get("planid"));
            params.put("prelevyrate", this.getPageCache().get("prelevyrate"));

            String draftpurpose = this.getPageCache().get("draftpurpose");
            params.put("draftpurpose", draftpurpose);
            params.put("focusPage", focusPage);
            params.put("refetch", "recalc");
            params.put("jobid", this.getJobId());
            // pageId lets the task refer back to this page; the operate key below is the one
            // declareTaskFinish matches.
            params.put("templateType", this.getTemplateType());
            params.put("pageId", this.getPageCache().getPageId());
            draftPluginDto.setAsyn("1");
            this.dispatchDeclareTask(this.getView(), "runEngineBeforeNextStep", getSecondDraftReportTaskService(), params);
        }
    }

    @Override
    public void declareTaskFinish(IFormView view, String operateKey, TaskInfo taskInfo) {
        super.declareTaskFinish(view, operateKey, taskInfo);
        if ("runEngineBeforeNextStep".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String orgId = org.getString("id");
            if (this.showInnerTbPage("3", orgId)) {
                this.getPageCache().put("focuspage", "3");
                // 标记为已修改
                markEditStatus();
            }
        }
    }

    /**
     * 增加自定义参数
     *
     * @param params
     */
    @Override
    protected void addCustomParams(Map<String, Object> params) {
        params.put("draftpurpose", this.getPageCache().get("draftpurpose"));
        params.put("taxpayertype", this.getPageCache().get("taxpayertype"));
        params.put("prelevyrate", this.getPageCache().get("prelevyrate"));
        params.put("planid", this.getPageCache().get("planid"));
        params.put("orgname", null == this.getModel().getValue("org") ? "" : ((DynamicObject) this.getModel().getValue("org")).getString("name"));
        String draftnumber = (String) this.getModel().getValue("draftnumber");
        params.put("draftnumber", draftnumber);
        String draftId = this.getPageCache().get("draftId");
        params.put("sbbid", draftId);
        params.put("datastatus", "1");
        //清除申报页缓存
        this.getPageCache().remove("declarepageid");
    }

    @Override
    protected String getJobName() {
        String draftpurpose = this.getPageCache().get("draftpurpose");

        return String.format(ResManager.loadKDString("增值税%1$s底稿计算任务", "TcvatDraftPlugin_34", "taxc-tcvat", new Object[0]), "nssb".equals(draftpurpose) ? ResManager.loadKDString("申报", "TcvatDraftPlugin_35", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("计提", "TcvatDraftPlugin_36", "taxc-tcvat", new Object[0]));

    }

    /**
     * The caption matches the job name, so the progress form and the job share one title.
     */
    @Override
    protected String getCaption() {
        return this.getJobName();
    }

    /**
     * The draft number doubles as job id. Running-task lookups in showCalTaskProcess and
     * runEngineBeforeNextStep filter on it, so without a draft number they search with null.
     */
    @Override
    protected String getJobId() {
        return (String) this.getModel().getValue("draftnumber");
    }

    /**
     * Class run by the scheduled job that the base dispatch creates.
     */
    @Override
    protected String getTaskClassName() {
        return TcvatDraftEngineCalcTask.class.getName();
    }

    @Override
    public void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        Map<String, String> customs = (Map) SerializationUtils.fromJsonString(data, Map.class);
        String message = customs.get("message");
        this.getPageCache().put("status", "2");
        this.getPageCache().put("focuspage", "1");
        String orgid = customs.get("orgid");
        if (StringUtil.isBlank(orgid)) {
            orgid = customs.get("orgId");
        }
        this.showInnerTbPage("2", orgid);
        this.getView().showMessage(String.format(ResManager.loadKDString("%s取数完成", "TcvatDraftPlugin_38", "taxc-tcvat", new Object[0]), message));
    }

    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {

        // Reads the declare page's data for the rule check, so the page id cached under
        // declarepageid must refer to an open view.
        String policypageid = this.getPageCache().get("declarepageid");
        DynamicObject dataEntity = this.getView().getView(policypageid).getModel().getDataEntity(true);

        // 提交和审核不允许跳转
        boolean readonly = this.isSubmitOrAudit(this.getView().getPageId(), orgId, startdate, enddate, this.getDraftpurpose());
        if ("zzsybnsr".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY)) && !readonly && "2".equals(focusPage)) {
            // 规则校验
            Map<String, String> jjdJRuleCheckResult = tcvatDraftService.checkJjdJRule(dataEntity, orgId, enddate, this.getPageCache().get(TAXPAYER_TYPE_KEY), this.getDraftpurpose());
            String success = jjdJRuleCheckResult.get("success");
            if ("false".equals(success)) {
                getView().showErrorNotification(jjdJRuleCheckResult.get("msg"));
                return false;
            }
        }

        // A prefilled org records the target page and blocks the move; isTaxBureau has already
        // shown its message.
        if (isTaxBureau(orgId)) {
            this.getPageCache().put("focuspage", focusPage);
            return false;
        }

        String lastpage = this.getPageCache().get("focuspage");
        // Moving from step 2 to 3 while the draft's task is still running shows the progress form
        // instead.
        if ("3".equals(focusPage) && "2".equals(lastpage)) {
            if (this.showCalTaskProcess()) {
                return false;
            }
        }
        String orgName = OrgUtils.getOrgNameById(orgId);
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // Refreshes taxpayer data, strategy and nowTaxPayerType before the checks below use them.
        String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));


        //税务组织需已审核且可用
        boolean taxXStatus = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).getData();
        if (!taxXStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TcvatDraftPlugin_23", "taxc-tcvat", new Object[0]));
            return false;
        }
        // These two cached types are blocked before any period or license check, with the message
        // keyed TcvatDraftPlugin_13.
        if ("zzsybnsr_zjg".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY)) || "zzsybnsr_fzjg".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY))) {
            this.getView().showTipNotification(ResManager.loadKDString("航空运输企业暂不支持汇总申报。", "TcvatDraftPlugin_13", "taxc-tcvat", new Object[0]), null);
            return false;
        } else {
            // 校验通过才允许跳转
            if (!this.checkDatas((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"))) {
                return false;
            }
            // 许可校验
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), orgId, "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode())) {
                return false;
            }
            Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
            Object draftpurpose = customParams1.get("draftpurpose");
            Object deadline = this.getPageCache().get("deadLine");
            // 收入类规则检查
            if (!this.checkIncomeRuleData(orgId, startdate, enddate, focusPage, draftpurpose, taxPayerType, String.valueOf(deadline))) {
                return false;
            }
            // 汇总纳税人需校验汇总方案是否存在且未变更
            if (!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) && !"zzs".equals(taxPayerType)) {
                // For summary types a missing planid, or a returned type that differs from the
                // helper's fresh value, blocks the move. For example cached "zzsybnsr_ybhz" with a
                // fresh "zzsybnsr" is treated as a changed plan.
                if ((getPageCache().get("planid") == null || !StringUtils.equals(taxPayerType, this.getPageCache().get("nowTaxPayerType")))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”期间所属的汇总方案状态发生变更，请重新生成底稿或者修改汇总方案。", "TcvatDraftPlugin_31", "taxc-tcvat", new Object[0]), orgName, startDate, endDate));
                    return false;
                }
            }

            if ("3".equals(focusPage)) {

                // 编辑底稿 - 本年已抵减校验
                draftDto.setOrgId(Long.valueOf(orgId));
                draftDto.setStartDate((Date) this.getModel().getValue("skssqq"));
                // The end date is moved to the last day of its month before the deduction check,
                // unlike beforeShowInnerTbPage, which passes the model date unchanged.
                draftDto.setEndDate(DateUtils.getLastDateOfMonth((Date) this.getModel().getValue("skssqz")));
                draftDto.setDraftPurpose(this.getPageCache().get("draftpurpose"));
                draftDto.setTaxPayerType(taxPayerType);
                String draftId = this.getPageCache().get("draftId");
                draftDto.setSbbid(draftId);
                // A non-empty result holds the deduction messages and blocks the move.
                StringBuilder stringBuilder = strategy.validDeductionDraft(draftDto);
                if (stringBuilder != null && stringBuilder.length() > 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s", "TcvatDraftPlugin_24", "taxc-tcvat", new Object[0]), stringBuilder.toString()));
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    protected void recale() {
        String orgId = null == this.getModel().getValue("org") ? "0" : ((DynamicObject) this.getModel().getValue("org")).getString("id");
        if (isTaxBureau(orgId)) return;
        if (this.showCalTaskProcess()) {
            return;
        }
        super.recale();
    }

    @Override
    protected void refetch() {
        String orgId = null == this.getModel().getValue("org") ? "0" : ((DynamicObject) this.getModel().getValue("org")).getString("id");
        if (isTaxBureau(orgId)) return;
        super.refetch();
    }

    /**
     * 检查是否存在执行中任务，如果存在显示长操作页面并返回true
     */
    private boolean showCalTaskProcess() {
        // Only the first running task row for this job id is examined. A task id with no result or
        // an ended task yields false.
        DynamicObjectCollection draftTaskInfo = this.draftDao.queryRunninSchTaskByJobId(this.getJobId());
        // 获取任务信息
        if (draftTaskInfo.size() == 0) {
            return false;
        }
        String taskId = ((DynamicObject) draftTaskInfo.get(0)).getString("id");
        // 获取任务
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 当前任务是否结束
        if (null != taskInfo.getId() && !taskInfo.isTaskEnd()) {
            // 任务未结束，弹出长操作页面
            showProgressForm(taskInfo);
            return true;
        }
        return false;
    }

    /**
     * 展示任务进度形态表单
     *
     * @param taskInfo
     */
    private void showProgressForm(final TaskInfo taskInfo) {
        // 判断当前任务是否存在进度条容器，存在不重复弹出
        if (isExistProgressForm(taskInfo.getId())) {
            return;
        }
        // 任务还未结束，展示进度条容器
        String appId = getView().getFormShowParameter().getAppId();

        FormShowParameter showParameter = createFormShowParameter(taskInfo, appId);
        this.getView().showForm(showParameter);
        this.getView().sendFormAction(this.getView());
        // Writes into the progress page's own cache by its page id. The id is then registered with
        // TaskClientProxy so isExistProgressForm can find this form for the same task.
        PageCache sonCache = new PageCache(showParameter.getPageId());
        sonCache.put("isstart", "true");
        TaskClientProxy.setProgressPageId(taskInfo.getId(), showParameter.getPageId());

    }

    /**
     * 判断之前是否已经显示进度形态，避免重复弹出进度页面
     *
     * @param taskId
     * @return
     */
    protected boolean isExistProgressForm(String taskId) {
        // True only when a progress page id is registered for the task and that view still exists;
        // a closed form allows a new one.
        String progressPageId = TaskClientProxy.getProgressPageId(taskId);
        if (StringUtils.isNotBlank(progressPageId)) {
            IFormView progressView = this.getView().getViewNoPlugin(progressPageId);
            if (progressView != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建长操作页面
     *
     * @param taskInfo
     * @param appId
     * @return
     */
    private FormShowParameter createFormShowParameter(TaskInfo taskInfo, String appId) {
        // Builds the modal schedule progress form. The job info is serialized to JSON, carries
        // this page as parent and the current root page, and travels in sch_clientjobinfo together
        // with the task id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(getJobName());
        showParameter.getCustomParams().put("ServiceAppId", appId);
        JobFormInfo jobFormInfo = tcvatDraftService.createJobFormInfo(appId, getJobName(), getJobId(),
                getTaskClassName(), getClickClassName(), null, null);
        jobFormInfo.setParentPageId(this.getView().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", taskInfo.getId());
        return showParameter;
    }

    private boolean checkIncomeRuleData(String orgId, String startdate, String enddate, String focusPage, Object draftpurpose, String taxPayerType, String deadline) {
        // Acts only when moving from step 2 to 3 with a known purpose. It queries income data for
        // the period, sorts rows into invalid lists, and opens the income rule page when any list
        // is non-empty. It returns true on every path, so it never blocks by return value.
        logger.info("checkIncomeRuleData value orgId:{},startdate:{},enddate:{},focusPage:{},draftpurpose:{},taxPayerType:{},deadline:{}", orgId, startdate, enddate, focusPage, draftpurpose, taxPayerType, deadline);
        String lastpage = this.getPageCache().get("focuspage");
        if ("3".equals(focusPage) && "2".equals(lastpage)) {
            if (null != draftpurpose) {
                String metaDataName = DraftMetaDataDTO.getMetaData(String.valueOf(draftpurpose), taxPayerType).getIncome().getAccountMetaDataName();
                List<String> periodList = PeriodService.getPeriodList(DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
                QFilter taxperiod = new QFilter("taxperiod", "in", periodList);
                QFilter orgid = new QFilter("org", "=", Long.parseLong(orgId));
                int monthDiff2 = DateUtils.getMonthDiff2(startdate, enddate);
                // The deadline argument is replaced by one derived from the period: a month
                // difference of 2 gives "ajsb" and any other difference gives "aysb".
                deadline = monthDiff2 == 2 ? "ajsb" : "aysb";
                QFilter deadlineFilter = new QFilter("deadline", "=", deadline);
                String fieldKey = "";
                String orderBy = "";
                boolean isFwdHszzFlag = false;
                boolean isFwdYwwdFlag = false;
                // Queried columns, filters and ordering depend on the taxpayer type. For other
                // types no extra columns are added and the ordering is empty.
                if ("zzsybnsr".equals(taxPayerType)) {
                    fieldKey = ",taxperiod,accountorg,bizdimension,taxplan";
                    // The accrual plan lookup uses the sjjt template when the purpose is "sjjt"
                    // and the plain template otherwise. A null or zero id leaves both flags false.
                    Long accrualplanId = tcvatDraftService.getTaxPlan(
                            "sjjt".equals(draftpurpose) ? "draft_zzsybnsr_sjjt" : "draft_zzsybnsr",
                            orgId, startdate, enddate, draftpurpose.toString());
                    if (accrualplanId != null && !accrualplanId.equals(0L)) {
                        // 查询计提方案
                        TaxResult<List<DynamicObject>> provisionPlanResult = ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(accrualplanId));
                        if (null != provisionPlanResult && provisionPlanResult.isSuccess() && CollectionUtils.isNotEmpty(provisionPlanResult.getData())) {
                            String provisiondimension = provisionPlanResult.getData().get(0).getString("provisiondimension");
                            // provisiondimension is a comma list. For example
                            // "accountorg,businessdimension" sets both flags, while an unknown
                            // entry is ignored.
                            String[] split = provisiondimension.split(",");
                            for (String s : split) {
                                if("accountorg".equals(s)){
                                    isFwdHszzFlag = true;
                                }else if("businessdimension".equals(s)){
                                    isFwdYwwdFlag = true;
                                }

                            }
                        }
                    }
                    orderBy = "taxperiod asc,description desc";
                }else if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) {
                    fieldKey = ",suborg,suborg.id as suborgid,declaretype,serialno,startdate,levelname";
                    // For the three summary types the taxperiod filter is replaced by a start/end
                    // range plus a taxpayertype match, and results are ordered by level and sub
                    // org.
                    taxperiod = new QFilter("startdate", ">=", DateUtils.stringToDate2(startdate)).and("enddate", "<=", DateUtils.stringToDate2(enddate));
                    taxperiod = taxperiod.and(new QFilter("taxpayertype", "=", taxPayerType));
                    orderBy = "levelname, suborg";
                } else if ("zzsxgmnsr".equals(taxPayerType)) {
                    fieldKey = ",taxperiod,noneinvoiceamount";
                    orderBy = "taxperiod,description desc";
                }
                DynamicObjectCollection entryentity = QueryServiceHelper.query(metaDataName, "specialinvoiceamount,specialtaxamount,otherinvoiceamount,othertaxamount,accountingamount,nonetaxamount,taxrate,description,taxmethod,jzjt" + fieldKey, new QFilter[]{taxperiod, orgid, deadlineFilter}, orderBy);
                if (entryentity != null && entryentity.size() > 0) {
                    List<Map<String, Object>> invalidSpecial = new ArrayList(entryentity.size());
                    List<Map<String, Object>> invalidOther = new ArrayList(entryentity.size());
                    List<Map<String, Object>> invalidNone = new ArrayList(entryentity.size());
                    // Fills the three lists in place from the queried rows; they are then handed
                    // to the check page together with the two dimension flags.
                    tcvatDraftService.getInvalidNone(entryentity, taxPayerType, orgId, invalidOther, invalidNone, invalidSpecial);
                    if (invalidOther.size() > 0 || invalidNone.size() > 0 || invalidSpecial.size() > 0) {
                        Map<String, Object> customParams = new HashMap();
                        customParams.put("orgid", orgId);
                        customParams.put("startdate", startdate);
                        customParams.put("enddate", enddate);
                        customParams.put("invalidSpecial", invalidSpecial);
                        customParams.put("invalidOther", invalidOther);
                        customParams.put("invalidNone", invalidNone);
                        customParams.put(TAXPAYER_TYPE_KEY, taxPayerType);
                        customParams.put("isFwdHszzFlag",isFwdHszzFlag);
                        customParams.put("isFwdYwwdFlag",isFwdYwwdFlag);
                        PageShowCommon.showForm(ShowType.Modal, INCOME_RULE_CHECK_PAGE, this.getView(), customParams, this);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 切换页面前置检查
     * @param focuspage 跳转页面
     * @param orgId     组织id
     * @return
     */
    @Override
    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        // For a prefilled org only focuspage is recorded and the checks continue. The stored
        // message for the org is shown once, when page 1 opens, and then removed.
        if (isTaxBureau(orgId)) {
            this.getPageCache().put("focuspage", focuspage);
        }
        String msg;
        if ("1".equals(focuspage) && null != (msg = this.getPageCache().get("zzsybnsr_ybfz" + orgId))) {
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Save, null);
            this.getPageCache().remove("zzsybnsr_ybfz" + orgId);
        }
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // Refreshes taxpayer data, strategy and the declare page map before deciding. The two
        // zjg/fzjg types return true here, skipping the checks below.
        String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        super.setDeclarePageMap(StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy().getDeclareMapAndStatusMap());
        if ("zzsybnsr_zjg".equals(taxPayerType) || "zzsybnsr_fzjg".equals(taxPayerType)) {
            return true;
        }
        String lastpage = this.getPageCache().get("focuspage");
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        // Moving from step 1 to 2 with a running task or status "1" returns true without the
        // check-result lookup.
        if ("2".equals(focuspage) && "1".equals(lastpage)) {
            if (this.showCalTaskProcess()) {
                return true;
            }
            if ("1".equals(this.getPageCache().get("status"))) {
                return true;
            }
            // 存在规则或发票检查结果时弹出检查页面
            QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
            // Matches check results whose period falls within the first day of the start date and
            // the last day of the end date, for the same org and purpose.
            QFilter q2 = new QFilter("skssqq", ">=", DateUtils.getDayFirst(DateUtils.stringToDate(startdate)));
            QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
            QFilter q4 = new QFilter("draftpurpose", "=", this.getPageCache().get("draftpurpose"));
            // zzsybnsr and zzsxgmnsr use the ybnsr result entities and the ybnsr check page; every
            // other type uses the general ones. Either kind of result opens the modal check page.
            boolean ruleFlag = QueryServiceHelper.exists(!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) ? "tcvat_checkdata_rule" : "tcvat_ybnsr_repeat_invoic", new QFilter[]{q1, q2, q3, q4});
            boolean invoiceFlag = QueryServiceHelper.exists(!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) ? "tcvat_checkdata_invoice" : "tcvat_ybnsr_rule_invoice", new QFilter[]{q1, q2, q3, q4});
            if (ruleFlag || invoiceFlag) {
                Map<String, Object> customParams = new HashMap();
                customParams.put("ruleFlag", ruleFlag);
                customParams.put("invoiceFlag", invoiceFlag);
                customParams.put("orgid", orgId);
                customParams.put("startdate", startdate);
                customParams.put("enddate", enddate);
                customParams.put("taxpayertype", taxPayerType);
                customParams.put("draftpurpose", this.getPageCache().get("draftpurpose"));
                PageShowCommon.showForm(ShowType.Modal, !"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) ? check_page : YBNSR_CHECK_PAGE, this.getView(), customParams, this);
            }
        }
        // Entering step 3 runs the deduction validation. Here the taxpayer type comes from the
        // "taxpayertype" cache key and the end date is the model value unchanged.
        if ("3".equals(focuspage)) {
            // 编辑底稿 - 本年已抵减校验
            draftDto.setOrgId(Long.valueOf(orgId));
            draftDto.setStartDate((Date) this.getModel().getValue("skssqq"));
            draftDto.setEndDate((Date) this.getModel().getValue("skssqz"));
            draftDto.setDraftPurpose(this.getPageCache().get("draftpurpose"));
            draftDto.setTaxPayerType(this.getPageCache().get("taxpayertype"));
            String draftId = this.getPageCache().get("draftId");
            draftDto.setSbbid(draftId);
            StringBuilder stringBuilder = strategy.validDeductionDraft(draftDto);
            if (stringBuilder != null && stringBuilder.length() > 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s", "TcvatDraftPlugin_24", "taxc-tcvat", new Object[0]), stringBuilder.toString()));
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isSubmitOrAudit(String rootPageId, String orgId, String startdate, String enddate, String draftpurpose) {
        boolean readonly = super.isSubmitOrAudit(rootPageId, orgId, startdate, enddate, draftpurpose);
        if (!readonly) {
            readonly = isTaxBureau(orgId);
        }
        return readonly;
    }

    /**
     * Purpose "sjjt" skips the test. Otherwise fill method "1" shows the error and returns true.
     * Every true result shows the message again, and orgId must parse as a long.
     */
    private boolean isTaxBureau(String orgId) {
        // 计提底稿不校验
        if ("sjjt".equals(getDraftpurpose())) {
            return false;
        }
        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(orgId));
        if ("1".equals(declareFillMethod)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织系统参数“申报填报方式”设置为“税局预填”，不用生成申报底稿，若需要生成底稿，请修改参数值为“按规则填报”。", "TcvatDraftPlugin_44", "taxc-tcvat", new Object[0]));
            return true;
        }
        return false;
    }


    /**
     * 校验所选属期能否生成底稿
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public Boolean checkDatas(Date startDate, Date endDate) {
        // Returns false on invalid dates, a tax limit mismatch, a non-drafting taxpayer type, or
        // an existing draft for the period. On the first two paths the org's stored message is
        // removed, so loadData shows it only for non-drafting types.
        Boolean success = Boolean.TRUE;
        if (!this.isValidDates(startDate, endDate)) {
            this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get("orgid"));
            return Boolean.FALSE;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Org and period in draftDto come from the model, while setOrgType below uses the cached
        // orgid; both must refer to the same org.
        draftDto.setOrgId(org.getLong("id"));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        if (!TaxDeclareHelper.validByTaxLimit(draftDto)) {
            this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get("orgid"));
            this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与该税务组织的缴纳期限不符，请重新选择。", "TcvatDraftPlugin_8", "taxc-tcvat", new Object[0]));
            return Boolean.FALSE;
        } else {
            //不生成底稿的纳税人类型直接返回
            if (setOrgType(this.getPageCache().get("orgid"))) {
                return Boolean.FALSE;
            }
            // The variable taxpayertype holds the template type here, and that is what
            // getRepeadDraft receives.
            String taxpayertype = this.getTemplateType();
            List<DraftDto> repeadDraftList = strategy.getRepeadDraft(draftDto.getDraftPurpose(), org.getString("id"), startDate, endDate, taxpayertype);
            if (repeadDraftList.size() > 0) {
                success = Boolean.FALSE;
                String orgName = OrgUtils.getOrgNameById(this.getPageCache().get("orgid"));
                // The message uses the first duplicate's period and its template type mapped
                // through TemplateTypeConstant to a readable name.
                String draftType = (String) TemplateTypeConstant.getNsrtypemap().get(repeadDraftList.get(0).getTemplateType());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”已存在属期为%2$s至%3$s的“%4$s”底稿,无需生成。", "TcvatDraftPlugin_19", "taxc-tcvat", new Object[0]), orgName, DateUtils.format(repeadDraftList.get(0).getStartDate()), DateUtils.format(repeadDraftList.get(0).getEndDate()), draftType));
            }
            return success;
        }
    }

    @Override
    protected String[] getTaxLimits() {
        String[] taxLimitsToArray = new String[]{"season", "month"};
        return taxLimitsToArray;
    }

    /**
     * step1 查询底稿信息
     *
     * @param focuspage   跳转页面
     * @param templateType 模板类型
     * @param orgId       组织id
     * @return
     */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        // 查询底稿信息
        if ("1".equals(focuspage)) {
            // Only step "1" loads the policy confirmation record, refreshing taxpayer data first.
            // The purpose passed is fixed to "nssb" regardless of the cached purpose, and other
            // steps get null.
            String taxpayerType = getTaxpayerType(orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            return TcvatDraftService.queryPolicyConfirmId("nssb", taxpayerType, templateType, orgId, startdate, enddate, this.getPageCache().get("planid"));
        }
        return null;
    }


    @Override
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
        String draftpurpose = this.getPageCache().get("draftpurpose");

        // 重置底稿之后 设置风险等级为默认值
        new DraftService().setDefaultRiskInfoNoZlb(draftpurpose, orgId, startdate, enddate, templateType);
    }

    @Override
    protected String getMsg() {
        // Confirmation text shown before a reset.
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，确定要执行此操作？", "TcvatDraftPlugin_33", "taxc-tcvat", new Object[0]);
    }

    @Override
    protected String getReFetchMsg() {
        // Confirmation text shown before a refetch.
        return ResManager.loadKDString("重新取数会【保留手工调整数值】，取数规则及单元格间计算公式将重新计算，是否要执行此操作？", "TcvatDraftPlugin_40", "taxc-tcvat", new Object[0]);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (this.getModel().getValue("org") == null) {
            return;
        }
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("recalc".equals(itemKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String orgId = org.getString("id");
            String orgName = OrgUtils.getOrgNameById(orgId);
            String startDate = this.getPageCache().get("skssqq");
            String endDate = this.getPageCache().get("skssqz");
            String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            if (!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) && !"zzs".equals(taxPayerType) && this.getPageCache().get("planid") == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”期间所属的汇总方案状态发生变更，请重新生成底稿或者修改汇总方案。", "TcvatDraftPlugin_31", "taxc-tcvat", new Object[0]), orgName, startDate, endDate));
                return;
            }
        }

        // fastsetting opens the rule configuration list and then falls through to the base
        // handling in the final branch.
        if ("fastsetting".equals(itemKey)) {
            String orgId = this.getPageCache().get("orgid");
            Map customParams = new HashMap();
            customParams.put("orgid", orgId);
            customParams.put("parent", "1874049518841207808");
            PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_sbx_rule_config", this.getView(), customParams, null);
        }
        if ("exportsheet".equals(itemKey)) {
            // The export type comes from the entity of the page registered for the current
            // focuspage. An entity with no export mapping goes to the base export.
            DeclarePageType declarePageType = (DeclarePageType) this.getDeclarePageMap().get(this.getPageCache().get("focuspage"));
            TcvatDraftExportEnum exportEnum = TcvatDraftExportEnum.getByFormId(declarePageType.getEntity());
            if (exportEnum == null) {
                super.afterDoOperation(afterDoOperationEventArgs);
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Export takes a fresh taxpayer type from the helper using the data entity's org and
            // dates, bypassing the cached override used elsewhere.
            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(dataEntity.getString("org.id"), dataEntity.getDate("skssqq"), dataEntity.getDate("skssqz"));
            String taxPayerType = (String) taxPayerTypeMap.get("taxpayertype");
            TcvatDraftPluginHelper tcvatDraftPluginHelper = new TcvatDraftPluginHelper(this.getView());
            tcvatDraftPluginHelper.export(exportEnum, getTemplateType(), taxPayerType, taxPayerTypeMap);
        } else {
            super.afterDoOperation(afterDoOperationEventArgs);
        }

    }

    @Override
    public String getAttachmentFieldName() {
        // Field key of the attachment panel.
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        // Container key of the attachment panel.
        return "flexpanelapat";
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers only the base listeners.
        super.registerListener(e);
    }


    /**
     * 标记编辑状态
     */
    protected void markEditStatus() {
        // Flags every edit record of this draft number that still has isrefreshmodify false.
        // createCustomParams checks this flag to decide whether to recalculate, so once flagged no
        // recalculation runs until unflagged records appear. An empty result simply updates
        // nothing.
        QFilter qFilter = new QFilter("draftnumber", "=", this.getModel().getValue("draftnumber"));
        // 尚未标记为刷新后修改的记录
        QFilter isRushModifyFilter = new QFilter("isrefreshmodify", "=", Boolean.FALSE);
        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(qFilter);
        filterList.add(isRushModifyFilter);
        // 查出所有需要变更的记录
        DynamicObject[] updateData = this.draftEditDao.loadAllDraft(filterList);
        Arrays.stream(updateData).forEach(e -> e.set("isrefreshmodify", Boolean.TRUE));
        // 批量修改
        SaveServiceHelper.update(updateData);
    }

    /**
     * Returns true to stop the load. The deadline is looked up for tax type "zzs" on the new date.
     * A blank deadline means no VAT card for that period and shows an error. Otherwise the date is
     * snapped to the declaration period containing it.
     */
    protected boolean beforeLoadData(Date newValue) {
        String deadLine = TaxBaseDataUtils.getDeadLine(Long.parseLong(this.getPageCache().get("orgid")), "zzs", newValue);
        if (StringUtils.isBlank(deadLine)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该税务组织在此所属税期内未启用增值税税种卡片，请重新选择所属税期。", "TcvatDraftPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        } else {
            // 匹配申报期
            Map<String, Date> nssbDate = PeriodService.nowProvisionPeriod(newValue, deadLine);
            // The flag is set before each write so the change event for that date returns early in
            // propertyChanged. The final removal clears any flag left unconsumed.
            this.getPageCache().put("dateChanged", "true");
            this.getModel().setValue("skssqq", nssbDate.get("startDate"));
            this.getPageCache().put("dateChanged", "true");
            this.getModel().setValue("skssqz", nssbDate.get("endDate"));
            this.getPageCache().remove("dateChanged");
            // A template type lookup for the new period can still stop the load with an org
            // message.
            String templateType = this.getTemplateType();
            if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
                this.getView().showErrorNotification(templateType.substring(6));
                return true;
            }
        }
        return false;
    }

    @Override
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = super.getEngineModel(orgId, startdate, enddate, draftpurpose);
        TcvatEngineModel tcvatEngineModel = new TcvatEngineModel(orgId, startdate, enddate);
        tcvatEngineModel.getCustom().putAll(model.getCustom());
        tcvatEngineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(draftpurpose, getPageCache().get(TAXPAYER_TYPE_KEY)));
        return tcvatEngineModel;
    }

    @Override
    public void save() {
        // 添加保存时多报表处理
        super.save();
        this.saveMultiReport();
    }

    public void saveMultiReport() {
        // 未配置方案时不保存多报表
        if (this.beforeSave()) {
            return;
        }

        String zlbPageid = this.getPageCache().get("zlbpageid");
        IFormView zlbPageView = this.getView().getView(zlbPageid);
        String pageid = zlbPageView == null ? null : zlbPageView.getPageCache().get("multideclarereportpageid");
        // If the summary page (the last step) or its multi-report page is not open, there is nothing to save.
        if (null == pageid) {
            return;
        }
        IFormView multiPageView = zlbPageView.getView(pageid);
        // 获取底稿申报模块的保存方法
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) multiPageView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache) multiPageView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // The save target is the first plugin whose name ends with "DeclarePlugin". Its
        // saveClick(IPageCache, DeclareRequestModel) is called through reflection, so a renamed or
        // re-typed method surfaces as an exception caught below.
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
                Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
                String draftpurpose = this.getPageCache().get("draftpurpose");
                // Purpose "nssb" uses the multi template; any other purpose uses the sjjt multi
                // template.
                String zlbTemplateType = "nssb".equals(draftpurpose) ? "draft_zzsybnsr_multi" : "draft_zzsybnsr_sjjt_multi";
                DynamicObject dyo = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), org.getLong("id"), zlbTemplateType, DateUtils
                        .format(skssqq), DateUtils.format(skssqz), null);

                // 初始化申报请求对象，按已有id修改
                declareRequestModel.setCustomEvent("save");
                declareRequestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel()));
                declareRequestModel.setId(dyo.getLong("id"));
                declareRequestModel.setOrgId(org.getLong("id"));
                declareRequestModel.setTemplateType(zlbTemplateType);
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation("edit");
                declareRequestModel.setSkssqq(DateUtils
                        .format(skssqq));
                declareRequestModel.setSkssqz(DateUtils
                        .format(skssqz));

                BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);

                // 提示保存信息
                if (500 == resultMap.getCode()) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败,原因：%s", "TcvatDraftPlugin_43", "taxc-tcvat", new Object[0]), resultMap.getMessage()));
                }
            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "TcvatDraftPlugin_42", "taxc-tcvat", new Object[0]);
                // A business exception thrown inside saveClick arrives wrapped in
                // InvocationTargetException, and its message is appended. Any other failure shows
                // the generic text.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    getView().showErrorNotification(msg + "," + targetException.getMessage());
                } else {
                    getView().showErrorNotification(msg);
                }
            }
        }
    }

    /**
     * True means no plan: getTaxPlan returned 0 for the current template type, org, formatted
     * period and purpose from the custom parameters.
     */
    private boolean beforeSave() {
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
        Long accrualplanId = tcvatDraftService.getTaxPlan(this.getTemplateType(), org.getString("id"),
                DateUtils.format(skssqq),
                DateUtils.format(skssqz),
                String.valueOf(customParams1.get("draftpurpose")));
        return accrualplanId.compareTo(0L) == 0;
    }

    @Override
    protected String getSecondDraftReportTaskService() {
        return "kd.taxc.tcvat.business.service.engine.task.TcvatSecondDraftReportTaskService";
    }
}
