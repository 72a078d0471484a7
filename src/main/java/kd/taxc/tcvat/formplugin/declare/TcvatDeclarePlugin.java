/*
 * Controls a tax declaration form: for the organization and period held in the page cache it
 * resolves a template type, caches that type with related plan values, embeds a matching
 * data-entry sub-form and switches which sheet panels of that sub-form are visible. Before
 * generation, checkOrgTaxConfig and its helpers block the run when an overlapping declaration of
 * another type or a conflicting draft exists, and in some cases they roll the organization field
 * back. When the fill method is "1" and no prefilled data is stored, recalc and re-fetch are
 * handed to a realtime background job, and the job's close callback resumes the base-class recalc
 * or re-fetch. The page cache is the shared state: getTemplateType writes keys such as
 * taxPayerType, declareType, hzOrgId and zlbid that the checks and getBizParams read later.
 * setDataFlex stores the sub-form's pageId, which clientCallBackMethod and the sheet-switching
 * methods need, so it has to run before them.
 */
package kd.taxc.tcvat.formplugin.declare;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.declare.TcvatDeclareBeforeLoadTask;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * Overrides several hooks of the shared declare-report plugin and adds checks, sub-form handling
 * and background-job dispatch on top of the base behaviour.
 */
public class TcvatDeclarePlugin extends AbstractDeclareReportPluginNew {

    private static final Log logger = LogFactory.getLog(TcvatDeclarePlugin.class);

    /**
     * One instance is reused by every isValidDates call; its org and dates are overwritten on each
     * call before validByTaxLimit reads them.
     */
    private final DraftDto draftDto = new DraftDto();

    /**
     * Used only for the repeat check after a change of taxpayer type; every other helper call in
     * this class goes through static methods or a fresh instance.
     */
    private final TaxDeclareHelper taxDeclareHelper = new TaxDeclareHelper();

    /**
     * Page cache key for the currently selected organization id, stored as a string.
     */
    private static final String ORGID_KEY = "orgid";

    /**
     * Page cache key for the previously accepted organization id, used to restore the organization
     * field when a check rejects a new selection.
     */
    protected static final String OLD_ORGID_KEY = "oldorgid";

    /**
     * Page cache key for the resolved template or taxpayer type; clientCallBackMethod switches on
     * it and getBizParams passes it on, so getTemplateType must have filled it first.
     */
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * Panel keys inside the ybnsr data-entry sub-form; zzsybnsr hides all eight and then shows the
     * one matching the current sheet.
     */
    private static final String ZB = "zb";
    private static final String FB1 = "fb1";
    private static final String FB2 = "fb2";
    private static final String FB3 = "fb3";
    private static final String FB4 = "fb4";
    private static final String FB5 = "fb5";
    private static final String JMS = "jms";
    private static final String ASSIGN = "assign";

    /**
     * Panel keys inside the xgmnsr data-entry sub-form; zzsxgmnsr hides all four and then shows
     * the one matching the current sheet.
     */
    private static final String XGMNSRZB = "xgmnsrzb";
    private static final String XGMNSRFLZL = "xgmnsrflzl";
    private static final String XGMNSRFLZL2 = "xgmnsrflzl2";
    private static final String XGMNSRMSXM = "xgmnsrmsxm";

    /**
     * Field shown on sheet "0" of either sub-form only when isNewTemplate is true.
     */
    private static final String FJSFYBTSE = "fjsfybtse";

    /**
     * Picks the embedded data-entry form for a template type, opens it inside the "dataflex"
     * container on sheet "0", and caches its page id under "pageId". A null type returns before
     * anything is shown, so any earlier cached page id stays in place.
     */
    private void setDataFlex(String templateType) {
        if (null == templateType) {
            return;
        }
        String formId;
        // Unlisted types fall to the ybnsr form. For example, "zzsxgmnsr" opens
        // tcvat_xgmnsr_dataflex, while "zzsybnsr_hz_fzjg", which has no case of its own, opens
        // tcvat_ybnsr_dataflex.
        switch (templateType) {
            case "zzsybnsr":
            case "ybnsr":
            case "zzsybnsr_ybhz":
            case "zzsybnsr_hz_zjg":
            case "zzsybnsr_yz_zjg":
            case "zzsybnsr_yz_fzjg":
                formId = "tcvat_ybnsr_dataflex";
                break;
            case "zzsxgmnsr":
            case "xgmnsr":
                formId = "tcvat_xgmnsr_dataflex";
                break;
            default:
                formId = "tcvat_ybnsr_dataflex";
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dataflex");
        parameter.setFormId(formId);
        parameter.setCustomParam("sheetid", "0");
        getView().showForm(parameter);
        // The cached page id is the only link that clientCallBackMethod, zzsybnsr and zzsxgmnsr
        // have to the embedded view.
        String pageId = parameter.getPageId();
        getPageCache().put("pageId", pageId);


    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is read before the base handler runs; the base handler may already cancel the
        // event, and the checks below can only add a cancellation.
        String key = evt.getItemKey();
        super.beforeItemClick(evt);
        if ("save".equals(key)) {
            // The save check runs only when an organization id is cached; with no id the save goes
            // ahead unchecked.
            String orgid = this.getPageCache().get(ORGID_KEY);
            if (null != orgid) {
                // The helper's data is unboxed as a Boolean, and a false value stops the save with
                // an error.
                if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData()) {
                    //当前税务组织未审核，不可用。
                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TcvatDeclarePlugin_7", "taxc-tcvat", new Object[]{}));
                    evt.setCancel(true);
                }
            }
        }


        if ("onekeygenerate".equals(key)) {
            // One-key generation is blocked only for step-summary groups. A failed or empty group
            // query lets the click through.
            String orgid = this.getPageCache().get(ORGID_KEY);
            if (null != orgid) {
                String startDate = this.getPageCache().get("skssqq");

                String endDate = this.getPageCache().get("skssqz");

                // Uses the cached period strings, parsed with stringToDate2, the tax type "zzs"
                // and the group-type argument "2" to find the organization's group rows valid in
                // that period.
                TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long.valueOf(orgid), "zzs", DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate), "2");
                if (taxResult.isSuccess() && ((DynamicObjectCollection) taxResult.getData()).size() > 0) {
                    // Only the first returned group row is inspected.
                    DynamicObject dynamicObject = ((DynamicObjectCollection) taxResult.getData()).get(0);
                    String stepsummary = dynamicObject.getString("stepsummary");
                    // The flag is compared as the text "true", so any other stored value,
                    // including null, lets generation proceed.
                    if ("true".equals(stepsummary)) {
                        //暂不支持逐级汇总的组织自动填报功能。
                        getView().showErrorNotification(ResManager.loadKDString("暂不支持逐级汇总的组织自动填报功能。", "TcvatDeclarePlugin_18", "taxc-tcvat", new Object[]{}));
                        evt.setCancel(true);
                    }
                }
            }
        }

    }

    /**
     * 检核当前组织的纳税申报参数
     *
     * @param orgid  当前组织
     * @param skssqq
     * @param skssqz
     * @return true: 检核通过；false: 检核不通过
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // getTemplateType returns the organization message text instead of a type code when one
        // exists. The pattern below accepts only letters and underscores, so such a message fails
        // it and is shown as the error.
        String templateType = this.getTemplateType();

        if (!Pattern.matches("[a-zA-Z\\_]+", templateType)) {
            getView().showErrorNotification(templateType);
            return false;
        }
        // The "viewdraft" button is hidden for the hz_fzjg type and shown for every other type.
        getView().setVisible(!"zzsybnsr_hz_fzjg".equalsIgnoreCase(templateType), new String[]{"viewdraft"});
        // The declaration head is looked up with the cached organization and period, not with the
        // method arguments. If nothing is found under the current type, the plain "zzsybnsr" head
        // is tried next.
        DynamicObject declareMain = this.getDeclareMain(this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), templateType);
        if (null == declareMain) {
            declareMain = this.getDeclareMain(this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), "zzsybnsr");
        }
        boolean zerodeclare;
        // The zero-declaration flag comes from the declaration head when one exists, otherwise
        // from the organization's system parameter.
        if (null != declareMain) {
            zerodeclare = declareMain.getBoolean("zerodeclare");
        } else {
            zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
        }

        // The form's custom template type is set to "zzsybnsr" whatever type was resolved above.
        this.getView().getFormShowParameter().setCustomParam("templatetype", "zzsybnsr");

        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);

        // Matches declarations of the same organization whose period covers the current one
        // completely and whose VAT type differs from the current one. For example, a one-month
        // zzsxgmnsr period inside an existing quarterly zzsybnsr declaration is found, and
        // generation is refused.
        QFilter filterList = new QFilter("org", "=", Long.valueOf(orgid))
                // 所属期起不晚于当前所属期起
                .and(new QFilter("skssqq", "<=", startDate))
                // 所属期止不早于当前所属期止
                .and(new QFilter("skssqz", ">=", endDate))
                .and(new QFilter("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg",
                        "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg")))
                .and(new QFilter("type", "!=", templateType));

        DynamicObjectCollection allDeclare = QueryServiceHelper.query("tcvat_zzs_declare_list", "type,skssqq,skssqz", new QFilter[]{filterList});

        //小规模转一般纳税人后 已生成申报表的检核操作
        taxDeclareHelper.checkXgmnsrChangeToYbnsrDeclareRepeat(orgid, startDate, templateType, allDeclare);

        String orgName = OrgUtils.getOrgNameById(orgid);
        // Only the first match is reported; its type code is turned into a display name through
        // TemplateTypeConstant.
        if (allDeclare.size() > 0) {
            String declareType = (String) TemplateTypeConstant.getMap().get(((DynamicObject) allDeclare.get(0)).getString("type"));
            //组织“{0}”已存在属期为“{1}至{2}”的“{3}”的申报表，无需生成。
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”已存在属期为“%2$s至%3$s”的“%4$s”的申报表，无需生成。", "TcvatDeclarePlugin_10", "taxc-tcvat", new Object[]{}), new Object[]{orgName, skssqq, skssqz, declareType}));
            return false;
        } else {
            // Draft conflicts are checked only for organizations that do not use zero declaration.
            if (!zerodeclare) {
                // Finds a draft of this organization whose start and end fall within the period,
                // widened to the first and last day.
                QFilter orgAndDateFilter = new QFilter("org", "=", Long.valueOf(orgid)).and(new QFilter("startdate", ">=", DateUtils.getDayFirst(startDate))).and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate))).and(new QFilter("drafttype", ">=", "zzs"));
                DynamicObject query = QueryServiceHelper.queryOne("tctb_draft_main", "templatetype", new QFilter[]{orgAndDateFilter});
                String hzOrgId = this.getPageCache().get("hzOrgId");
                // Draft template types carry a "draft_" prefix, which is stripped before
                // comparing. For example, "draft_zzsybnsr" against the current "zzsybnsr_ybhz"
                // differs, and the conflict rules below apply.
                if (query != null && !templateType.equals(query.getString("templatetype").replace("draft_", ""))) {
                    String draftType = query.getString("templatetype").replace("draft_", "");
                    // True when the existing draft is a standalone declaration draft, either
                    // general or small-scale.
                    boolean dl = "zzsybnsr".equals(draftType) || "zzsxgmnsr".equals(draftType);
                    String declareType = getPageCache().get("declareType");

                    // A standalone draft conflicts with summary declaration: declareType "2" from
                    // getTemplateType's cache, or a branch type that is pre-levied or summarized.
                    if (dl && ("2".equals(declareType) || "zzsybnsr_yz_fzjg".equals(templateType) || "zzsybnsr_hz_fzjg".equals(templateType))) {
                        //组织“{0}”已存在{1}至{2}的独立申报底稿，目前为汇总申报方式，请删除独立申报底稿后重新生成汇总底稿，或者调整汇总方案。
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”已存在%2$s至%3$s的独立申报底稿，目前为汇总申报方式，请删除独立申报底稿后重新生成汇总底稿，或者调整汇总方案。", "TcvatDeclarePlugin_3", "taxc-tcvat", new Object[]{}), new Object[]{orgName, skssqq, skssqz}));
                        return false;
                    }
                    // A non-standalone draft conflicts when the cached declareType is "3".
                    if (!dl && "3".equals(declareType)) {
                        //组织“{0}”在{1}至{2}期间存在汇总申报底稿，目前为分支机构无需编制底稿，请删除原有底稿或者调整汇总方案。
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”在%2$s至%3$s期间存在汇总申报底稿，目前为分支机构无需编制底稿，请删除原有底稿或者调整汇总方案。", "TcvatDeclarePlugin_4", "taxc-tcvat", new Object[]{}), new Object[]{orgName, skssqq, skssqz}));
                        return false;
                    }
                }
                else if (query == null && !StringUtils.equals(orgid, hzOrgId) && hzOrgId != null) {
                    QFilter filter = new QFilter("org", "=", Long.valueOf(hzOrgId)).and(new QFilter("startdate", ">=", DateUtils.getDayFirst(startDate))).and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate))).and(new QFilter("drafttype", ">=", "zzs"));
                    DynamicObject hzQuery = QueryServiceHelper.queryOne("tctb_draft_main", "templatetype", new QFilter[]{filter});
                    // Only standalone drafts of the summary organization block generation; summary
                    // drafts pass.
                    if (hzQuery != null && ("draft_zzsybnsr".equals(hzQuery.getString("templatetype")) || "draft_zzsxgmnsr".equals(hzQuery.getString("templatetype")))) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”的总机构生成了独立申报的底稿，请删除原有的总机构底稿，然后重新生成底稿或者调整汇总方案。", "TcvatDeclarePlugin_5", "taxc-tcvat", new Object[]{}), new Object[]{orgName}));
                        return false;
                    }
                }
                // The pre-levy check runs with the previous organization id, which it uses as the
                // rollback target; a null id makes it fail.
                Boolean checkResult = ybhzyzCheck(this.getPageCache().get(OLD_ORGID_KEY));
                if (!checkResult) {
                    return false;
                }
            }
        }

        // The hz_fzjg type always returns false. The tip and the possible rollback happen only
        // once for each organization, period and type combination.
        if ("zzsybnsr_hz_fzjg".equals(templateType)) {
            // The guard key concatenates organization id, both period strings and the type without
            // separators. It is set to "1" below, so repeated calls for the same combination
            // return false silently.
            if (this.getPageCache().get(orgid + skssqq + skssqz + templateType) == null) {
                String oldOrg = this.getPageCache().get(OLD_ORGID_KEY);
                String setOrg = this.getPageCache().get("setOrg");
                // If the organization was not chosen through the "setOrg" route, the tip is shown
                // and the organization field goes back to the previous organization, which is also
                // recorded as "setOrg".
                if (!StringUtils.equals(setOrg, orgid)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为“仅汇总，不分配不预征申报”的分支机构，无需生成申报表。", "TcvatDeclarePlugin_2", "taxc-tcvat", new Object[]{}), orgName));
                    this.getPageCache().put("setOrg", oldOrg);
                    this.getModel().setValue("org", oldOrg);
                } else {
                    this.getPageCache().remove("setOrg");
                }
                this.getPageCache().put(orgid + skssqq + skssqz + templateType, "1");
            }

            return false;
        }

        return true;
    }

    /**
     * Returns false for a null organization. For the two pre-levy types it runs isYzZjgDraftExist:
     * on a rollback result it shows the message, points the cached organization back to the given
     * one and re-runs the check. The organization field is reset only when that second check
     * passes. Non-rollback messages are shown while the method still returns true. Every other
     * type passes.
     */
    private boolean ybhzyzCheck(Object orgid) {
        if (null == orgid) {
            return false;
        }
        String templateType = this.getTemplateType();
        if ("zzsybnsr_yz_zjg".equals(templateType) || "zzsybnsr_yz_fzjg".equals(templateType)) {
            Map<String, String> checkMap = isYzZjgDraftExist();
            if ("true".equals(checkMap.get("rollback"))) {
                this.getView().showTipNotification(checkMap.get("msg"));
                // Re-pointing the cached organization id is needed because isYzZjgDraftExist reads
                // the organization from the cache, not from a parameter.
                this.getPageCache().put(ORGID_KEY, orgid.toString());
                Map<String, String> checkMap2 = isYzZjgDraftExist();
                if (!"true".equals(checkMap2.get("rollback"))) {
                    this.getModel().setValue("org", orgid);
                }
                return false;
            }
            if (null != checkMap.get("msg")) {
                this.getView().showTipNotification(checkMap.get("msg"));
            }
        }

        return true;
    }

    /**
     * 初始化适用月份数据
     *
     * @param orgChange
     */
    @Override
    protected void initStartAndEndDate(boolean orgChange) {
        // On an organization change the base initialization runs between beginInit and endInit,
        // and the two date controls are refreshed explicitly afterwards so the view shows the
        // dates written during init.
        if (orgChange) {
            this.getModel().beginInit();
            super.initStartAndEndDate(true);
            this.getModel().endInit();
            this.getView().updateView("skssqq");
            this.getView().updateView("skssqz");
        } else {
            super.initStartAndEndDate(false);
        }
    }

    /**
     * org 控制序列检核不通过的 特殊处理
     *
     * @param oldorgid
     * @param orgid
     * @param checkResult
     */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        // A true checkResult restores the previous organization in the cache and in the field; a
        // blank previous id clears the field. Otherwise the new organization is cached, the
        // rollback target is recomputed, the period is reinitialised and the data is reloaded for
        // the model's dates.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        if (checkResult) {
            this.getPageCache().put(ORGID_KEY, oldorgid);
            this.getPageCache().put(OLD_ORGID_KEY, oldorgid);
            this.getModel().setValue("org", StringUtils.isNotBlank(oldorgid) ? Long.valueOf(oldorgid) : null);
        } else {
            this.getPageCache().put(ORGID_KEY, orgid);
            if (oldorgid != null) {
                // When the previous organization still passes the organization control check for
                // this app's category, the new organization becomes the rollback target; otherwise
                // the previous one is kept.
                boolean check = OrgCheckUtil.check(this.getView(), oldorgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                oldorgid = check ? orgid : oldorgid;
            } else {
                oldorgid = orgid;
            }
            this.getPageCache().put(OLD_ORGID_KEY, oldorgid);
            this.initStartAndEndDate(true);
            loadData((java.util.Date) getModel().getValue("skssqq"), (java.util.Date) getModel().getValue("skssqz"), Boolean.FALSE);
        }
    }

    /**
     * Returns a map in which "msg" holds a message to show, "rollback" is "true" when the
     * organization may not produce a declaration, and "levelname" is the organization's level in
     * the declaration plan. An empty map means no objection.
     */
    private Map<String, String> isYzZjgDraftExist() {
        Map<String, String> checkMap = new HashMap<String, String>(8);
        String currentOrg = this.getPageCache().get(ORGID_KEY);
        String orgName = OrgUtils.getOrgNameById(currentOrg);
        String startDateStr = this.getPageCache().get("skssqq");
        String endDateStr = this.getPageCache().get("skssqz");
        java.util.Date startDate = DateUtils.stringToDate(startDateStr);
        java.util.Date endDate = DateUtils.stringToDate(endDateStr);
        // The tax-limit code for the period is passed to the existing-declaration lookup below.
        String taxlimit = DateUtils.getTaxLimit(startDate, endDate);
        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.valueOf(currentOrg), startDate, endDate);
        if (declarePlanObject == null) {
            //请先生成总机构纳税总览表。
            checkMap.put("msg", ResManager.loadKDString("请先生成总机构纳税总览表。", "TcvatDeclarePlugin_1", "taxc-tcvat", new Object[]{}));
            return checkMap;
        }
        // Finds the current organization's row in the plan; findFirst().get() requires that row to
        // exist in "orgrow".
        DynamicObject currentOrgPlanData = declarePlanObject.getDynamicObjectCollection("orgrow").stream().filter(c -> c.getDynamicObject("orgid").getString("id").equals(currentOrg)).findFirst().get();
        checkMap.put("levelname", currentOrgPlanData.getString("levelname"));
        // A level-"2" organization whose plan row does not issue declarations, and which has no
        // existing declaration for any of the tax type's templates in this period, is rejected
        // with a rollback.
        if ("2".equals(currentOrgPlanData.getString("levelname")) && !currentOrgPlanData.getBoolean("issuesbb") && !YbnsrService.isExistsSbbs(Collections.singletonList(currentOrg), Arrays.asList(TaxTypeEnum.TCVAT.getTemplates()), taxlimit, startDateStr, endDateStr)) {
            //%s不支持生成申报表，请确认所属的“汇总方案”的“出具申报表”开关是否打开。
            checkMap.put("msg", String.format(ResManager.loadKDString("%s不支持生成申报表，请确认所属的“汇总方案”的“出具申报表”开关是否打开。", "TcvatDeclarePlugin_6", "taxc-tcvat", new Object[]{}), orgName));
            checkMap.put("rollback", "true");
            return checkMap;
        }
        // A level-"3" organization is rejected when the plan's prelevyrate is "1", "2" or "3".
        if ("3".equals(currentOrgPlanData.getString("levelname")) && ("3".equals(declarePlanObject.getString("prelevyrate")) || "2".equals(declarePlanObject.getString("prelevyrate")) || "1".equals(declarePlanObject.getString("prelevyrate")))) {
            // “%s”为预征汇总申报的三级机构，无需生成申报表。
            checkMap.put("msg", String.format(ResManager.loadKDString("“%s”为预征汇总申报的三级机构，无需生成申报表。", "TcvatDeclarePlugin_11", "taxc-tcvat", new Object[]{}), orgName));
            checkMap.put("rollback", "true");
            return checkMap;
        }
        // The collecting organization of the row must already have a ybhz summary draft for the
        // period; without one the message asks for it, but no rollback is requested.
        String zjgOrg = currentOrgPlanData.getString("collectorg");
        DynamicObjectCollection zlbNsrxxData = YbnsrService.queryZzsSbb(Collections.singletonList(zjgOrg), "draft_zzsybnsr_ybhz", startDateStr, endDateStr);
        if (zlbNsrxxData.size() == 0) {
            checkMap.put("msg", ResManager.loadKDString("请先生成总机构纳税总览表。", "TcvatDeclarePlugin_1", "taxc-tcvat", new Object[]{}));
            return checkMap;
        } else {
            if (currentOrg.equals(zjgOrg)) {
                // When the current organization is itself the collector, collects the
                // organizations whose parent is the collector and compares their count with the
                // number of yz_fzjg declarations found. For example, three children and two
                // declarations produce the message.
                List<String> levelTwoOrgList = declarePlanObject.getDynamicObjectCollection("orgrow").stream().filter(d -> null != d.getDynamicObject("parentid") && zjgOrg.equals(d.getDynamicObject("parentid").getString("id"))).map(m -> m.getDynamicObject("orgid").getString("id")).collect(Collectors.toList());
                DynamicObjectCollection leveTwoOrgSBB = YbnsrService.queryZzsSbb(levelTwoOrgList, "zzsybnsr_yz_fzjg", startDateStr, endDateStr);
                if (levelTwoOrgList.size() != leveTwoOrgSBB.size()) {
                    checkMap.put("msg", ResManager.loadKDString("附表四的分支机构预征缴纳税款“本期发生额” 从分支机构申报表取数，请先生成全部分支机构申报表，再返回页面点击“重新计算”。", "TcvatDeclarePlugin_12", "taxc-tcvat", new Object[]{}));
                    return checkMap;
                }
            }
        }
        return checkMap;
    }


    public void init() {
        // The organization id in the cache may be empty, "0" or the text "null"; each of these
        // skips initialisation.
        String orgId = this.getPageCache().get("orgid");
        if (StringUtils.isEmpty(orgId) || Objects.equals(orgId, "0") || Objects.equals(orgId, "null")) {
            return;
        }
        // getTemplateType also refreshes many cache entries, including the confirmation message
        // read below, before the sub-form is chosen.
        this.setDataFlex(this.getTemplateType());

        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");

        // Calls the base isValidDates, not the override in this class, without messages; an
        // invalid period drops the cached confirmation for this organization.
        if (!super.isValidDates(startDate, endDate, false)) {
            this.getPageCache().remove("zzsybnsr_ybfz" + orgId);
        }
        String msg;
        // The confirmation text was cached by getTemplateType under a key containing the
        // organization id and is shown with a single OK button.
        if ((msg = this.getPageCache().get("zzsybnsr_ybfz" + orgId)) != null) {
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }
    }

    public String getTaxType() {
        return "zzs";
    }

    /**
     * 根据缓存信息获取模板类型
     *
     * @return
     */
    public String getTemplateType() {
        // Returns null when either period string is blank, and returns the organization message
        // text when the lookup supplies one. Otherwise it caches the lookup's values and returns
        // the cached taxpayer type if there is one, else the looked-up template type.
        String orgId = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");

        if (StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return null;
        }
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("declare", orgId, startDate, endDate, "nssb");
        //存在组织提示信息时直接返回该信息
        if (null != cache.get("orgmsg")) {
            return (String) cache.get("orgmsg");
        }

        String taxpayertype = (String) cache.get("taxpayertype");
        // The freshly looked-up type is kept under "nowTaxPayerType" so afterDoOperation and
        // setBtnStatus can compare it with the cached type.
        this.getPageCache().put("nowTaxPayerType", taxpayertype);
        // A type already cached for this page overrides the looked-up one, and the override is
        // written back under taxPayerType.
        String taxPayerType = getCachedTaxPayerType();
        if (taxPayerType != null) {
            taxpayertype = taxPayerType;
        }
        this.getPageCache().put(TAXPAYER_TYPE_KEY, taxpayertype);
        this.getPageCache().put("hzOrgId", (String) cache.get("hzOrgId"));
        this.getPageCache().put("declareType", (String) cache.get("declareType"));
        this.getPageCache().put("deadLine", (String) cache.get("deadLine"));
        this.getPageCache().put("planid", (String) cache.get("planid"));
        this.getPageCache().put("registerType", getTaxRegisterType(orgId));
        this.getPageCache().put("prelevyrate", (String) cache.get("prelevyrate"));
        // The taxpayer-type message is stored only for non-zero declarations, for types other than
        // the yz_fzjg and hz_fzjg branches, and only when no message is cached yet.
        if (!Boolean.TRUE.equals(cache.get("zerodeclare")) && !"zzsybnsr_yz_fzjg".equals(taxpayertype) && !"zzsybnsr_hz_fzjg".equals(taxpayertype) && null == this.getPageCache().get("zzsybnsr_ybfz" + orgId)) {
            this.getPageCache().put("zzsybnsr_ybfz" + orgId, (String) cache.get("taxpayertypemsg"));
        }

        // The message is kept only for declareType "3", so it survives only under that declare
        // type and the conditions above.
        if (!"3".equals(cache.get("declareType"))) {
            this.getPageCache().remove("zzsybnsr_ybfz" + orgId);
        }


        // The id of the matching "draft_" summary draft is cached as "zlbid", or "0" when there is
        // none.
        DynamicObject zlb = YbnsrService.queryYbnsr(orgId, "draft_" + taxpayertype, startDate, endDate, 0, null);
        this.getPageCache().put("zlbid", null == zlb ? "0" : zlb.getString("id"));

        String templatetype = (String) cache.get("templatetype");
        if (taxPayerType != null) {
            return taxPayerType;
        }
        return templatetype;
    }

    /**
     * Reads the cached type and strips "draft_" and "_sjjt". For example, "draft_zzsybnsr_sjjt"
     * becomes "zzsybnsr". On the first call with a type, it stores that type under a key built
     * from organization and period; later calls read the key rebuilt from the current organization
     * and period, which gives null for a combination never stored.
     */
    private String getCachedTaxPayerType() {
        String orgId = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        String taxPayerType = this.getPageCache().get(TAXPAYER_TYPE_KEY);
        if (taxPayerType != null) {
            taxPayerType = taxPayerType
                    .replace("draft_", "")
                    .replace("_sjjt", "");
            String templateTypeCachedKey = this.getPageCache().get("templateTypeCachedKey");
            if (templateTypeCachedKey == null) {
                templateTypeCachedKey = "templateType_" + orgId + "_" + startDate + "_" + endDate;
                this.getPageCache().put("templateTypeCachedKey", templateTypeCachedKey);
                this.getPageCache().put(templateTypeCachedKey, taxPayerType);
            } else {
                taxPayerType = this.getPageCache().get("templateType_" + orgId + "_" + startDate + "_" + endDate);
            }
        } else {
            // Without a cached type the marker is set to the non-null text "null", so later calls
            // take the lookup branch instead of storing a new key.
            this.getPageCache().put("templateTypeCachedKey", "null");
        }
        return taxPayerType;
    }

    private String getTaxRegisterType(String orgId) {
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgId);
        // Returns the registration type id from the organization's tax main record, or null when
        // there is none.
        return dynamicObject != null ? dynamicObject.getString("registertype.id") : null;
    }


    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // The helper is called with false as its last argument, and the two date fields are
        // refreshed afterwards so the view shows the initialised period.
        TaxDeclareHelper.initPeriod(model, pageCache, orgId, customParams, false);
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");
    }

    @Override
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // A period that is not a whole month or quarter fails first; the tax-limit check runs only
        // after this passes.
        if (!TaxDeclarationService.isNature(startDate, endDate)) {
            if (Boolean.TRUE.equals(needMsg)) {
                this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度。", "TcvatDeclarePlugin_13", "taxc-tcvat", new Object[]{}));
            }
            return Boolean.FALSE;
        }
        // The organization field must be filled, because its id is read without a null check.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        draftDto.setOrgId(org.getLong("id"));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        if (!TaxDeclareHelper.validByTaxLimit(draftDto)) {
            if (Boolean.TRUE.equals(needMsg)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "TcvatDeclarePlugin_16", "taxc-tcvat", new Object[]{}));
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * True when the cached period start is on or after a fixed cutoff date. The result chooses
     * between the panel layouts in zzsybnsr and zzsxgmnsr and decides whether the FJSFYBTSE field
     * appears.
     */
    private boolean isNewTemplate() {
        String startDate = this.getPageCache().get("skssqq");
        Date skssqq = DateUtils.stringToDate(startDate);
        return skssqq.compareTo(DateUtils.stringToDate("2021-07-01")) >= 0;
    }


    /**
     * 重写此方法，实现表单操作方式
     *
     * @param dataMap
     * @param sheetid
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // The data map, as JSON, and the sheet id are cached before the panels are switched.
        getPageCache().put("datamap", JsonUtil.toJson(dataMap));
        getPageCache().put("sheetid", sheetid);

        boolean isNewTemplate = isNewTemplate();

        // Runs for every type, so the xgmnsr panels always match the sheet; for small-scale types
        // it runs a second time below with the same result.
        zzsxgmnsr(sheetid, isNewTemplate);

        String taxpayertype = (String) this.getPageCache().get(TAXPAYER_TYPE_KEY);
        // The switch needs the cached taxpayer type to be present. Types outside both lists change
        // nothing beyond the call above.
        switch (taxpayertype) {
            case "ybnsr":
            case "zzsybnsr":
            case "zzsybnsr_ybhz":
            case "zzsybnsr_hz_zjg":
            case "zzsybnsr_yz_zjg":
            case "zzsybnsr_yz_fzjg":
                zzsybnsr(dataMap, sheetid, isNewTemplate);
                break;
            case "xgmnsr":
            case "zzsxgmnsr":
                zzsxgmnsr(sheetid, isNewTemplate);
                break;
            default:
                break;
        }
        // The client callback is registered on the embedded view, and the form action is sent for
        // that view after the visibility changes so they reach it together.
        this.getView().getView((String) this.getPageCache().get("pageId")).addClientCallBack(sheetid);
        this.getView().sendFormAction(this.getView().getView((String) this.getPageCache().get("pageId")));
    }


    /**
     * 插件开发规范  在此部门控制功能操作按钮的可见不可见
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // For "onekeygenerate", a non-empty pre-check result shows its organization message and
        // returns before the base handler runs, so the base handling of that operation is skipped.
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 页面操作 一键生成 前置校验
        if ("onekeygenerate".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> cache = TaxDeclareHelper.checkBeforeGetTemplateType(org.getString("id"), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            if (!cache.isEmpty()) {

                String orgmsg = (String) cache.get("orgmsg");
                this.getView().showErrorNotification(orgmsg);
                return;
            }

        }
        super.afterDoOperation(afterDoOperationEventArgs);
        // After "edit", recalc and one-key generation are hidden when the cached type differs from
        // the freshly looked-up type, and are shown only when the chosen form's datatype is "1".
        // One-key generation is also hidden for the yz_fzjg type.
        if ("edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            String cachedTaxPayerType = getCachedTaxPayerType();
            String nowTaxPayerType = (String) this.getPageCache().get("nowTaxPayerType");

            String templateType = StringUtil.isBlank((String) this.getPageCache().get(TAXPAYER_TYPE_KEY)) ? this.getTemplateType() : (String) this.getPageCache().get(TAXPAYER_TYPE_KEY);

            Map<String, Object> map = this.chooseDeclareFormByDataType(org.getString("id"), templateType, startDate, endDate);

            this.getView().setVisible(!(cachedTaxPayerType != null && !StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && StringUtils.equals("1", (String) map.get("datatype")), new String[]{"recalc"});
            this.getView().setVisible(!(cachedTaxPayerType != null && !StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && !"zzsybnsr_yz_fzjg".equals(nowTaxPayerType) && StringUtils.equals("1", (String) map.get("datatype")), new String[]{"onekeygenerate"});
        }
    }

    /**
     * Hides every ybnsr panel, then shows at most one for the sheet. Sheets "5" and "6" fall
     * through to "8" and "9" unless the sheet data's template id is one of two fixed ids, in which
     * case no panel is shown. Sheets without a case show nothing.
     */
    private void zzsybnsr(Map<String, String> dataMap, String sheetid, boolean isNewTemplate) {
        this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.FALSE, new String[]{ZB, FB1, FB2, FB3, FB4, FB5, JMS, ASSIGN,});
        List<String> ncpList = Arrays.asList("1388990221600714752", "1389922186361365504");
        switch (sheetid) {
            case "0":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{ZB});
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(isNewTemplate, new String[]{FJSFYBTSE});
                break;
            case "1":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{FB1});
                break;
            case "2":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{FB2});
                break;
            case "3":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{FB3});
                break;
            case "4":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{FB4});
                break;
            case "5":
                // Example: on sheet "5" with a template id outside the list, the new layout shows
                // FB5 and the old layout shows JMS. On sheet "6", the new layout shows JMS and the
                // old one ASSIGN.
                if (ncpList.contains(dataMap.get("tcvat_nsrxx#1#templateid"))) {
                    break;
                }
            case "8":
                if (isNewTemplate) {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{FB5});
                } else {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{JMS});
                }
                break;
            case "6":
                if (ncpList.contains(dataMap.get("tcvat_nsrxx#1#templateid"))) {
                    break;
                }
            case "9":
                if (isNewTemplate) {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{JMS});
                } else {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{ASSIGN});
                }
                break;
        }

    }

    /**
     * Hides every xgmnsr panel, then shows at most one. Sheet "2" shows XGMNSRFLZL2 under the new
     * layout and XGMNSRMSXM under the old; sheet "3" always shows XGMNSRMSXM.
     */
    private void zzsxgmnsr(String sheetid, boolean isNewTemplate) {
        this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.FALSE, new String[]{XGMNSRZB, XGMNSRFLZL, XGMNSRFLZL2, XGMNSRMSXM,});
        switch (sheetid) {
            case "0":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{XGMNSRZB});
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(isNewTemplate, new String[]{FJSFYBTSE});
                break;
            case "1":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{XGMNSRFLZL});
                break;
            case "2":
                if (isNewTemplate) {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{XGMNSRFLZL2});
                } else {
                    this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{XGMNSRMSXM});
                }
                break;
            case "3":
                this.getView().getView((String) this.getPageCache().get("pageId")).setVisible(Boolean.TRUE, new String[]{XGMNSRMSXM});
                break;
        }

    }

    /**
     * 获取纳税期限
     *
     * @return
     */
    protected String[] getTaxLimits() {
        // A missing organization id becomes "0". The period comes from PeriodService.preTaxPeriod
        // for the current date, and its single tax-limit code is returned in a one-element array.
        String orgId = this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0";
        Map<String, Date> map = PeriodService.preTaxPeriod(orgId, new Date());
        Date startDate = map.get("startDate");
        Date endDate = map.get("endDate");
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        return new String[]{taxLimit};
    }

    public Map<String, String> getBizParams() {
        // The taxpayer type, zlbid and registerType values come from the cache written by
        // getTemplateType; the fill method is looked up for the organization.
        HashMap<String, String> map = new HashMap<String, String>(4);
        map.put(TAXPAYER_TYPE_KEY, this.getPageCache().get(TAXPAYER_TYPE_KEY));
        map.put("zlbid", this.getPageCache().get("zlbid"));
        map.put("registerType", this.getPageCache().get("registerType"));
        String orgid = this.getPageCache().get(ORGID_KEY);
        // When no organization id is cached, the id is taken from the organization field, which
        // must then be filled.
        if (StringUtil.isBlank(orgid)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            orgid = org.getString("id");
        }
        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(orgid));
        map.put("fillmethod", declareFillMethod);
        return map;
    }


    /**
     * 构建纳税申报用途的取数引擎模型
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param templateType
     * @param pageCache
     * @return
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        // Both purpose keys are written into the given cache as "nssb" before the helper builds
        // the model with the same purpose.
        pageCache.put("rulePurpose", "nssb");
        pageCache.put("draftpurpose", "nssb");
        return TaxDeclareHelper.buildEngineModel(orgId, skssqq, skssqz, templateType, pageCache, "nssb");
    }

    @Override
    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        // The base statuses are applied first, and only the "edit" state adjusts recalc and
        // one-key generation.
        super.setBtnStatus(orgid, startDate, endDate, operationStatus);
        if ("edit".equals(operationStatus)) {
            String cachedTaxPayerType = getCachedTaxPayerType();
            String nowTaxPayerType = (String) this.getPageCache().get("nowTaxPayerType");

            String templateType = StringUtil.isBlank((String) this.getPageCache().get(TAXPAYER_TYPE_KEY)) ? this.getTemplateType() : (String) this.getPageCache().get(TAXPAYER_TYPE_KEY);
            Map<String, Object> map = this.chooseDeclareFormByDataType(orgid, templateType, startDate, endDate);
            // An empty datatype leaves one-key generation visible whenever the types agree and the
            // organization is not yz_fzjg; a non-empty datatype also has to be "1".
            if (StringUtil.isEmpty((String) map.get("datatype"))) {
                this.getView().setVisible(!(cachedTaxPayerType != null && !StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && !"zzsybnsr_yz_fzjg".equals(nowTaxPayerType), new String[]{"onekeygenerate"});
            } else {
                this.getView().setVisible(!(cachedTaxPayerType != null && !StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && !"zzsybnsr_yz_fzjg".equals(nowTaxPayerType) && StringUtils.equals("1", (String) map.get("datatype")), new String[]{"onekeygenerate"});
            }

            // Recalc stays hidden for an empty datatype, because it requires exactly "1".
            this.getView().setVisible(!(cachedTaxPayerType != null && !StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && StringUtils.equals("1", (String) map.get("datatype")), new String[]{"recalc"});

        }
    }

    protected boolean beforeLoadData(Date newValue) {
        // Looks up the deadline of the organization's "zzs" tax card at the chosen date. A blank
        // deadline shows an error and returns true; otherwise the period is reset and false is
        // returned.
        String deadLine = TaxBaseDataUtils.getDeadLine(Long.parseLong(this.getPageCache().get(ORGID_KEY)), "zzs", newValue);
        if (StringUtils.isBlank(deadLine)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该税务组织在此所属税期内未启用增值税税种卡片，请重新选择所属税期。", "TcvatDraftPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        } else {
            Map<String, Date> nssbDate = PeriodService.nowProvisionPeriod(newValue, deadLine);
            // The "dateChanged" flag is put before each of the two setValue calls and removed only
            // after both dates are written.
            this.getPageCache().put("dateChanged", "true");
            this.getModel().setValue("skssqq", nssbDate.get("startDate"));
            this.getPageCache().put("dateChanged", "true");
            this.getModel().setValue("skssqz", nssbDate.get("endDate"));
            this.getPageCache().remove("dateChanged");
        }
        return false;
    }

    @Override
    protected DynamicObject queryDraft(String orgid, String skssqq, String skssqz, String draftpurpose) {
        // With fill method "1" no existing draft is returned, so the base flow proceeds without a
        // stored draft.
        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(orgid));
        if ("1".equals(declareFillMethod)) {  //填报方式为“1”时不返回已有底稿
            return null;
        }
        return super.queryDraft(orgid, skssqq, skssqz, draftpurpose);
    }

    @Override
    protected void reGetData() {
        // Requires an organization, shown as a tip if missing, and both period dates.
        Object org = this.getModel().getValue("org");
        if (null == org) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvatDeclarePlugin_15", "taxc-tcvat", new Object[0]));
            return;
        }
        String orgid = ((DynamicObject) org).getString("id");
        java.util.Date startDate = (java.util.Date) getModel().getValue("skssqq");
        java.util.Date endDate = (java.util.Date) getModel().getValue("skssqz");
        if (StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return;
        }
        // When prefilled data must be downloaded, the re-fetch runs in a background job marked
        // "regetdata"; taskEndCallBack calls the base re-fetch after the job ends.
        if (needDownloadTaxFillData(orgid, startDate, endDate, true)) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("orgid", orgid);
            params.put("startdate", startDate);
            params.put("enddate", endDate);
            params.put("taxpayertype", this.getPageCache().get(TAXPAYER_TYPE_KEY));
            params.put("refresh", true);
            params.put("operationstatus", "edit");
            params.put("operation", "regetdata");
            dispatch(params);
        } else {
            super.reGetData();
        }

    }

    @Override
    public void createZeroDeclareParams(String orgid, String startDate, String endDate, String appid, Map<String, Object> customParams, DeclareRequestModel requestModel) {
        // Adds the sjyt values to the request's pre-data without replacing keys already present.
        // For example, pre-data {a:1} with sjyt {a:2, b:3} becomes {a:1, b:3}; null pre-data is
        // replaced by the sjyt map itself.
        super.createZeroDeclareParams(orgid, startDate, endDate, appid, customParams, requestModel);
        Map<String, String> sjytMap = new TaxDeclareHelper().querysjyt(Long.valueOf(orgid), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        Map<String, String> preDataMap = requestModel.getPreData();
        if (null == preDataMap) {
            requestModel.setPreData(sjytMap);
        } else {
            for (Map.Entry<String, String> sjyt : sjytMap.entrySet()) {
                if (!preDataMap.containsKey(sjyt.getKey())) {
                    preDataMap.put(sjyt.getKey(), sjyt.getValue());
                }
            }
        }
    }


    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        // The current map is ignored; the returned map is the sjyt query for the organization
        // field and period dates, and the organization must be filled.
        Object org = this.getModel().getValue("org");
        String orgid = ((DynamicObject) org).getString("id");
        java.util.Date startDate = (java.util.Date) getModel().getValue("skssqq");
        java.util.Date endDate = (java.util.Date) getModel().getValue("skssqz");
        Map<String, String> sjytMap = new TaxDeclareHelper().querysjyt(Long.valueOf(orgid), startDate, endDate);
        return sjytMap;
    }

    @Override
    public void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        // Any blank argument returns without showing the page.
        if (StringUtils.isBlank(orgid) || StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return;
        }
        // When prefilled data must be downloaded, the recalculation runs in a background job
        // marked "recalc", carrying the refresh flag and status; the base page is shown later by
        // taskEndCallBack.
        if (needDownloadTaxFillData(orgid, DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate), refresh)) { //重新计算。
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("orgid", orgid);
            params.put("startdate", startDate);
            params.put("enddate", endDate);
            params.put("taxpayertype", this.getPageCache().get(TAXPAYER_TYPE_KEY));
            params.put("refresh", refresh);
            params.put("operationstatus", operationStatus);
            params.put("operation", "recalc");
            dispatch(params);
        } else {
            super.showInnerPage(orgid, startDate, endDate, refresh, operationStatus);
        }
    }

    private boolean needDownloadTaxFillData(String orgid, java.util.Date startDate, java.util.Date endDate, boolean refresh) {
        // Both lookups run even when refresh is false. The result is true only when refresh is
        // requested, the fill method is "1" and no tax-fill data exists for the period.
        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(orgid));
        Boolean taxFillExist = new DeclareReportDao().checkTaxFillExist(Long.valueOf(orgid), startDate, endDate);
        return refresh && "1".equals(declareFillMethod) && !taxFillExist;
    }

    /**
     * Starts a realtime job that runs TcvatDeclareBeforeLoadTask as the current user, in the
     * current language, with a random id and the given parameters. A progress form, which may move
     * to the background, reports back through the "taxfilltaskcloseback" close action handled in
     * closedCallBack.
     */
    protected void dispatch(Map<String, Object> customParams) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("税局预填数据下载", "TcvatDeclarePlugin_0", "taxc-tcvat", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(TcvatDeclareBeforeLoadTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);

        CloseCallBack closeCallBack = new CloseCallBack(this, "taxfilltaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("税局预填数据下载进度", "TcvatDeclarePlugin_8", "taxc-tcvat", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(CalcTaskClick.class.getName());
        //使用任务类
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 监听弹窗关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handler runs first. This class acts only on its own action id, with return data
        // that is a Map holding a non-blank "taskinfo" JSON string for a task that has ended.
        super.closedCallBack(closedCallBackEvent);
        if (StringUtil.equals(closedCallBackEvent.getActionId(), "taxfilltaskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            this.taskEndCallBack(taskInfo);
                        }
                    }
                }
            }

        }
    }

    /**
     * The task's data JSON supplies message, operation, orgid, refresh and operationstatus. The
     * message is always shown; then the base recalc or base re-fetch resumes, which avoids this
     * class's download check and so does not dispatch the job again.
     */
    public void taskEndCallBack(TaskInfo taskInfo) {
        //加载预填数据
        String data = taskInfo.getData();
        Map<String, Object> customs = SerializationUtils.fromJsonString(data, Map.class);
        String message = (String) customs.get("message");
        String operation = (String) customs.get("operation");
        this.getPageCache().put("focuspage", "1");

        // A blank orgid from the task falls back to the organization field, which must then be
        // filled.
        String orgid = (String) customs.get("orgid");
        if (StringUtil.isBlank(orgid)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            orgid = org.getString("id");
        }
        // The period is read from the form's fields, not from the job parameters, so the resumed
        // page uses the dates on screen when the job ends.
        java.util.Date skssqq = (java.util.Date) getModel().getValue("skssqq");
        java.util.Date skssqz = (java.util.Date) getModel().getValue("skssqz");
        logger.info("taxfilltaskcloseback_customs:{}_{}_{}", JsonUtil.toJson(customs), DateUtils.format(skssqq), DateUtils.format(skssqz));
        getView().showMessage(String.format(ResManager.loadKDString("%s", "TcvatDeclarePlugin_17", "taxc-tcvat", new Object[0]), message));
        if ("recalc".equals(operation)) {
            // A missing refresh flag defaults to true and a missing status to "edit".
            super.showInnerPage(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz), (Boolean) customs.getOrDefault("refresh", Boolean.TRUE), (String) customs.getOrDefault("operationstatus", "edit"));
        }
        if ("regetdata".equals(operation)) {
            super.reGetData();
        }
    }

    //按当前所属期重新加载数据
    protected void extendLoadData(java.util.Date startDate, java.util.Date endDate, Boolean needMsg) {
        // The passed dates are ignored; the data is reloaded for the dates in the form's fields.
        loadData((java.util.Date) getModel().getValue("skssqq"), (java.util.Date) getModel().getValue("skssqz"), needMsg);
    }

    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        // Each "%1s" is a width of one, not an argument index, so the arguments go in order. For
        // example, organization "100" with type "zzsybnsr" gives "100_<start>_<end>_zzsybnsr".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
    }


}
