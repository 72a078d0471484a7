/*
 * Drives a multi-step VAT prepayment declaration form. The user picks an accounting org, a prepay
 * project, a tax period and a declaration serial number; the code checks them, then opens numbered
 * step pages inside the "tabcontent" container. Most shared state lives in the page cache (orgid,
 * taxorg, skssqq/skssqz, projectid, declareserialno, cache_sbbid, focuspage), and later handlers
 * and the step pages read it. afterCreateNewData seeds the period, serial number, project and org,
 * then opens a page. propertyChanged re-runs orgCheck and reloads through loadData and
 * showInnerTbPage, and confirmCallBack carries out recalculation and serial-number regeneration.
 * submit and the button helpers act on the declaration bill found by its sbbid and then switch the
 * toolbar state.
 */
package kd.taxc.tcvat.formplugin.prepay.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.dao.prepay.PrepayDeclareDao;
import kd.taxc.tcvat.business.dao.prepay.project.PrepayProjectDao;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.prepay.PrepayAccountListService;
import kd.taxc.tcvat.business.service.prepay.declare.CheckDraftService;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 增值税预缴申报表编制插件
 */
public class PrepayDeclarationPlugin extends AbstractDeclarePlugin implements BeforeF7SelectListener {
    // 日志
    private static final Log logger = LogFactory.getLog(PrepayDeclarationPlugin.class);
    /**
     * Key used both as a custom parameter name and as a page cache key for the accounting org id;
     * ORG_SEL is the model field that holds the same org as a base data object.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_KEY = "cancel";
    private static final String SUBMIT_KEY = "submit";
    private static final String ORG_SEL = "org";

    /**
     * Action id of the rule check page; closedCallBack compares it to decide whether returned data
     * should open the prepay rule form.
     */
    private static final String check_page = "tcvat_check_rule";

    private static final String TAXPAYER_TYPE_KEY = "taxpayertype";

    /**
     * TAXPAYER_PROJECT_ID is the cache and parameter key for the project id, while
     * TAXPAYER_PROJECT is the base data field whose F7 list is filtered in beforeF7Select.
     */
    private static final String TAXPAYER_PROJECT_ID = "projectid";
    private static final String TAXPAYER_PROJECT = "prepayproject";

    /**
     * Serves as the model field name, the page cache key and the custom parameter name for the
     * declaration serial number passed to every step page.
     */
    private static final String DECLARESERIALNO = "declareserialno";

    /**
     * Form id of the read-only declaration page; openReadOnlyFormByType shows it and
     * getDeclarePageEntity reports it to the base class.
     */
    protected static final String DECLARE_PAGE_ENTITY = "bdtaxr_declare_old";

    // 预缴项目数据访问层
    private PrepayProjectDao prepayProjectDao = new PrepayProjectDao();
    // 预缴申报主表数据访问层
    private PrepayDeclareDao prepayDeclareDao = new PrepayDeclareDao();

    /**
     * Registers the prepay step page map and status service with the base class; later code reads
     * getDeclarePageMap().size() as the total step count, so this must run before any step bar is
     * reset.
     */
    @Override
    public void initialize() {
        // 设置申报表data
        super.setDeclarePageMap(TaxStepsConstant.getTcvatPrepay());
        // 设置状态位
        super.setStatusService(new PrepayStatusService());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks this plugin into the project field's F7 selection so beforeF7Select can restrict
        // the list to the current org's projects that are not closed.
        BasedataEdit prepayproject = getControl(TAXPAYER_PROJECT);
        prepayproject.addBeforeF7SelectListener(this);
    }

    /**
     * Sets the form up when it opens. It hides the toolbar, fixes the period, resolves the serial
     * number, then either takes the org and project from custom parameters or falls back to the
     * user's current org and its first project. It finally runs orgCheck and opens the first page.
     * Each early return leaves the form without a loaded step page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // 关闭编辑, 修改费用按钮
        getView().setVisible(Boolean.FALSE, new String[] {"forward", "edit", "submit", "save", "cancel", "audit"});

        // Custom parameters come from whoever opened the form; a missing orgid, applyid or
        // declareserialno simply reads as null here.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        String readNumber = (String) customParams.get(DECLARESERIALNO);
        // A non-empty applyid later locks org, project and period fields and makes getTaxOrgNew
        // take the tax org from the application bill instead of the project.
        String applyid = (String) customParams.get("applyid");

        // 如果是手动打开列表界面(不传配置向导参数，直接打开表单)，设置企业增值税缴款单默认启用期间为上一个月
        initPeriod(customParams);

        // 设置默认核算组织及所属期
        String orgid = null;

        // ObjectUtils.isEmpty treats both null and empty values as absent, so an empty orgid
        // parameter falls back to the org of the current request context.
        if (!ObjectUtils.isEmpty(customParams.get(ORGID_KEY))) {
            orgid = (String) customParams.get(ORGID_KEY);
        } else {
            orgid = String.valueOf(RequestContext.get().getOrgId());
        }
        // The zero-declaration system parameter is read per org; when true, this form refuses to
        // prepare a prepay declaration for that org.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
        // Only a fresh open (not a hyperlink and not from history) fetches a new serial number;
        // hyperlink or history opens keep the serial number passed in declareserialno.
        if (!"hyperlink".equals(customParams.get("datasource")) && !"history".equals(customParams.get("from"))) {// 不为超链接打开时,重新获取申报流水号(防止单据串)
            if (zerodeclare) {// 核定零申报控制
                getView().setVisible(!zerodeclare, new String[] {"edit", "recalc"});
                String orgName = OrgUtils.getOrgNameById(orgid);
                getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("“%s”为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat"),
                        orgName));
                // 设置申报步骤条
                DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
                // Returning here skips setting the serial number, project and org, so a
                // zero-declaration org gets an empty form with the step bar reset to zero.
                return;
            }
            // Only the application id is filled in; CheckDraftService derives the serial number
            // from it, so a null applyid still reaches the service.
            PrepayDeclareDTO prepayDeclareDTO = new PrepayDeclareDTO(null, null, null, null, applyid);
            readNumber = CheckDraftService.getDeclareSerialno(prepayDeclareDTO);
        } else {
            // On hyperlink or history opens a zero-declaration org only gets the warning and
            // hidden buttons; loading continues so the existing declaration can still be viewed.
            if (zerodeclare) {// 核定零申报控制
                getView().setVisible(!zerodeclare, new String[] {"edit", "recalc"});
                String orgName = OrgUtils.getOrgNameById(orgid);
                getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("“%s”为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat"),
                        orgName));
            }
        }
        // Written first so the bill lookup below can overwrite it with the serial number stored
        // against the given sbbid.
        getModel().setValue(DECLARESERIALNO, readNumber);
        if (!ObjectUtils.isEmpty(customParams.get(ORGID_KEY))) {
            orgid = (String) customParams.get(ORGID_KEY);
            // 判断是否传入项目ID
            Object projectid = customParams.get(TAXPAYER_PROJECT_ID);
            // Without a project id the project is found through the declaration bill whose sbbid
            // matches the parameter; if no bill matches, projectid stays null and the cache
            // receives the text produced by String.valueOf for null.
            if (projectid == null) {
                // 未传入项目ID时,按传入的申报主表ID查询
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "prepayproject,declareserialno",
                    new QFilter[] {new QFilter("sbbid", "=", customParams.get("sbbid"))});
                if (dynamicObject != null) {
                    projectid = dynamicObject.getLong("prepayproject");
                    getModel().setValue(DECLARESERIALNO, dynamicObject.getString("declareserialno"));
                }
            }
            // 设置默认预缴项目
            getModel().setValue(TAXPAYER_PROJECT, projectid);
            // Cached as text because the page cache only stores strings; confirmCallBack and
            // showInnerTbPage read this value back.
            getPageCache().put(TAXPAYER_PROJECT_ID, String.valueOf(projectid));
            // 设置默认组织
            Boolean checkResult = orgCheck(orgid, null, false);
            if (checkResult) {
                getModel().setValue(ORG_SEL, orgid);
                getPageCache().put(ORGID_KEY, orgid);
                // beforeOpenInnerPage reads the org id from the page cache, not its argument, in
                // most branches, so the cache put on the previous line is required.
                beforeOpenInnerPage(orgid);
            }
            // 由申请单打开时锁定组织、项目和所属期
            if (StringUtils.isNotEmpty(applyid)) {
                // Forms opened from an application keep the org, project and period that the
                // application fixed.
                getView().setEnable(Boolean.FALSE, new String[] {"org", TAXPAYER_PROJECT, "skssqq", "skssqz"});
            }
        } else {
            orgid = String.valueOf(RequestContext.get().getOrgId());
            // setDefaultProject picks the first project of the org and runs orgCheck on it; false
            // covers both "no project" and "check failed", and either stops loading.
            boolean haveProject = setDefaultProject(orgid);
            if (!haveProject) {// 当组织无预缴项目时不显示申报表(若显示申报表,则手工录入组织时可能报错崩溃)
                return;
            }
            if (StringUtils.isNotBlank(orgid)) {
                Boolean checkResult = orgCheck(orgid, null, false);
                if (checkResult) {
                    getModel().setValue(ORG_SEL, orgid);
                    getPageCache().put(ORGID_KEY, orgid);
                    beforeOpenInnerPage(orgid);
                }
            } else {
                // 设置申报步骤条
                DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
                getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。",
                    "PrepayDeclarationPlugin_8", "taxc-tcvat", new Object[] {}));
            }
        }

    }

    /**
     * 设置为各个页面是激活状态的按钮
     */
    @Override
    protected void setButtonVisible(String focuspage) {
        // Runs the base visibility rules first, then adjusts print: on step "1" it is hidden while
        // the root cache reports billstatus "A", and on every other step it is shown.
        super.setButtonVisible(focuspage);
        if ("1".equals(focuspage)) {
            if ("A".equals(getPageCache().get("cache_billstatus"))) {
                getView().setVisible(Boolean.FALSE, new String[] {"print"});
            }
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"print"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "print":
                print();
                break;
            case "fastsetting":
                openPrepayRule();
                break;
            case "unsubmit":
            case "unaudit":
                setBtnStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Applies only while the cached focus page is "1"; on other steps the print button is left as
     * it is.
     */
    private void setBtnStatus() {
        if ("1".equals(getPageCache().get("focuspage"))) {
            getView().setVisible(Boolean.FALSE, new String[] {"print"});
        }
    }

    /**
     * Opens the prepay rule form in edit mode on a new main tab, passing the org id only when an
     * org is selected, so the rule form may open without one.
     */
    private void openPrepayRule() {
        DynamicObject org = (DynamicObject)getModel().getValue(ORG_SEL);
        Map<String, Object> customParams = new HashMap<>();
        if (org != null) {
            customParams.put("orgid", org.getString("id"));
        }
        BillShowParameter billParam = new BillShowParameter();
        billParam.setFormId("tcvat_rule_prepay");
        billParam.setStatus(OperationStatus.EDIT);
        billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billParam.setCustomParams(customParams);
        getView().showForm(billParam);
    }

    /**
     * Opens the print dialog for the current declaration. The sbbid comes from the cache first and
     * otherwise from the declaration found by the model's serial number. If neither yields an id,
     * null is still passed as sbbid.
     */
    protected void print() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", TemplateUtils.getOldTemplateIdByType(getTemplateType()));
        params.put("templateType", getTemplateType());
        String sbbid = getPageCache().get("cache_sbbid");
        if (null == sbbid) {
            DynamicObject perpayDeclare =
                prepayDeclareDao.queryPerpayDeclareByDeclareSerialno((String)getModel().getValue(DECLARESERIALNO));
            if (null != perpayDeclare) {
                sbbid = perpayDeclare.getString("sbbid");
            }
        }
        params.put("sbbid", sbbid);
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
    }

    /**
     * 加载填报表单页
     */
    private void beforeOpenInnerPage(String orgid) {
        // The base method decides by org, template type and cached period whether an existing
        // declaration form applies. If it does, a declarestatus of "declared" opens it read-only
        // and any other status opens the editing form. Otherwise step "1" opens, and only that
        // path uses the orgid argument.
        Map<String, Object> map = chooseDeclareFormByDataType(getPageCache().get(ORGID_KEY), "zzsyjskb",
            getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if ((Boolean)map.get("flag")) {
            if (StringUtils.equals("declared", (String)map.get("declarestatus"))) {
                openReadOnlyFormByType(getPageCache().get(ORGID_KEY), "zzsyjskb", getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"));
            } else {
                openDeclareEditingForm(getPageCache().get(ORGID_KEY), "zzsyjskb", getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"));
            }
        } else {
            showInnerTbPage("1", orgid);
        }
    }

    /**
     * 根据申报表类型、组织、所属期打开申报表编辑界面
     */
    protected void openDeclareEditingForm(String orgid, String type, String startDate, String endDate) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(ORGID_KEY, orgid);
        params.put("type", type);
        params.put("skssqq", startDate);
        params.put("skssqz", endDate);
        params.put("templatetype", type);
        params.put("refresh", Boolean.FALSE);
        showDeclareEditingForm(type, "bdtaxr_declare_edit", getView(), params);
    }

    /**
     * 根据申报表类型、组织、所属期打开只读申报表
     *
     * @return 打开页面的pageId
     */
    protected String openReadOnlyFormByType(String orgid, String type, String startDate, String endDate) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID_KEY, orgid);
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", endDate);
        customParams.put("templatetype", type);

        Map<String, Object> formShowParas = getView().getFormShowParameter().getCustomParams();
        // 透传预征项目id
        customParams.put("apanage", formShowParas.get("apanage"));
        param.setFormId(DECLARE_PAGE_ENTITY);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabcontent");
        param.setCustomParams(customParams);
        getView().showForm(param);
        return param.getPageId();
    }

    /**
     * 设置默认预缴项目
     * 
     * @param orgid 核算组织id
     * @return 布尔 : 组织是否有可用项目
     */
    private boolean setDefaultProject(String orgid) {
        String projectid = getFirstProjectByAccOrg(orgid);
        if (null == projectid) {
            getView().showErrorNotification(
                ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目维护。", "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
            return false;
        }
        Boolean checkResult = orgCheck(orgid, projectid, false);
        if (checkResult) {
            getModel().setValue(TAXPAYER_PROJECT, projectid);
            getPageCache().put(TAXPAYER_PROJECT_ID, projectid);
        }
        return checkResult;
    }

    private String getFirstProjectByAccOrg(String orgid) {
        DynamicObjectCollection projectInfo = prepayProjectDao.queryProjectByOrg(Long.valueOf(orgid));
        // The first row from queryProjectByOrg becomes the default; an empty collection yields
        // null, which callers treat as "no project".
        String projectid = (projectInfo.size() > 0) ? projectInfo.get(0).getString("id") : null;
        return projectid;
    }

    /**
     * 组织被授权、经营主体校验
     * @param orgID 核算组织id
     * @param projectId 预缴项目id(栏位值)
     * @param isInit 是否直接以核算组织作为税务组织
     * @return 布尔 : 校验是否通过(true or false)
     */
    private Boolean orgCheck(String orgID, String projectId, boolean isInit) {
        String queryTaxOrg = null;
        if (isInit) {
            queryTaxOrg = orgID;
        } else {
            // 新取数架构, 直接取预缴项目上的税务组织
            DynamicObject taxOrg =
                getTaxOrgNew(projectId == null ? getIdValueOfBaseDataField(TAXPAYER_PROJECT) : projectId);
            if (null == taxOrg) {// 当税务组织为空时不能进行组织被授权,经营主体校验
                return Boolean.FALSE;
            }
            queryTaxOrg = taxOrg.getString("id");
        }

        logger.info("===orgCheck orgID:{},projectId:{},queryTaxOrg:{},isInit:{}", orgID, projectId, queryTaxOrg, isInit);
        // The tax org id is cached before any check runs, so even a failed check leaves the new
        // taxorg in the cache for later readers such as the recalc branch.
        if (Objects.nonNull(queryTaxOrg)) {
            // 当前税务组织
            getPageCache().put("taxorg", queryTaxOrg);

            // 税务组织信息
            DynamicObjectCollection taxOrg =
                TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", queryTaxOrg));

            // 用户有无licence
            if (LicenseCheckServiceHelper.check(queryTaxOrg, getView(), "tcvat")) {
                return Boolean.FALSE;
            }
            // 组织停用校验
            if (OrgCheckUtil.orgEnable(getView(), taxOrg, true)) {
                return Boolean.FALSE;
            }
            // 检验纳税主体信息
            if (!PrepayDeclareService.checkCard(queryTaxOrg, getView(), getPageCache())) {
                getView().showErrorNotification(ResManager.loadKDString("请先在“税务云>基础设置>纳税主体信息”中完善纳税主体的税务信息。",
                    "PrepayDeclarationPlugin_4", "taxc-tcvat", new Object[0]));
                return Boolean.FALSE;
            }
        }

        // 组织被授权,组织当前租户不存在
        DynamicObject accountOrg = QueryServiceHelper.queryOne("bos_org", "id,name",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(orgID))});
        if (OrgCheckUtil.orgAuth(accountOrg, getView(), true)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Returns the id of the base data object in the given field, or null when the field is empty.
     */
    private String getIdValueOfBaseDataField(String fieldKey) {
        DynamicObject project = (DynamicObject)getModel().getValue(fieldKey);
        if (project != null) {
            return project.getString("id");
        }
        return null;
    }

    /**
     * 预缴项目改造后取数逻辑(用税务组织)
     * 
     * @param projectId 预缴项目ID
     * @return 税务组织
     */
    private DynamicObject getTaxOrgNew(String projectId) {
        // An application id takes priority over the project: the tax org comes from the
        // application bill, and projectId is not read at all.
        Object applyid = getView().getFormShowParameter().getCustomParams().get("applyid");
        if (applyid != null) {
            DynamicObject tcvatPrepayApplication = BusinessDataServiceHelper.loadSingle(Long.valueOf(applyid.toString()),
                "tcvat_prepay_application");
            return tcvatPrepayApplication.getDynamicObject("taxorg");
        }
        // Reached only without an application; a missing project shows a prompt and returns null,
        // which makes orgCheck fail.
        if (null == projectId) {
            getView().showErrorNotification(
                ResManager.loadKDString("请先选择“预缴项目名称”。", "PrepayDeclarationPlugin_7", "taxc-tcvat", new Object[0]));
            return null;
        }
        // 加载预缴项目
        DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectId), "tcvat_prepay_project_info");
        DynamicObject taxorg = project.getDynamicObject("taxorg");
        if (null == taxorg) {// 若预缴项目还未维护所属税务组织时,应报错提醒
            getView().showErrorNotification(ResManager.loadKDString("该预缴项目没有税务组织, 请前往“增值税>预缴项目信息”进行维护。",
                "PrepayDeclarationPlugin_6", "taxc-tcvat", new Object[0]));
            return null;
        }
        return taxorg;
    }

    /**
     * 根据核算组织匹配日期取出税务组织
     *
     * @param orgID 核算组织
     * @return 税务组织信息
     */
    private DynamicObject getTaxOrg(String orgID) {

        // Maps the accounting org to a tax org valid for the cached period. When none exists it
        // loads the org's name for the message, using an empty string if the org itself is not
        // found, and returns null.
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgInfo(Long.parseLong(orgID),
            DateUtils.stringToDate(getPageCache().get("skssqq")), DateUtils.stringToDate(getPageCache().get("skssqz")));

        if (Objects.isNull(taxOrgObject)) {
            QFilter orgIdFilter = new QFilter("id", "in", Long.valueOf(orgID));

            DynamicObject[] ordDynamicObjects = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[] {orgIdFilter});
            getView()
                .showErrorNotification(String.format(ResManager.loadKDString(
                    "%s当前申报属期内不存在有效的取数关系，请配置，路径:“税务云>基础设置>税务组织管理>税务组织映射关系”。",
                    "PrepayDeclarationPlugin_1", "taxc-tcvat", new Object[0]),
                    ordDynamicObjects.length > 0 ? ordDynamicObjects[0].getString("name") : ""));
            return null;
        }
        return taxOrgObject;
    }

    /**
     * 只读打开时按传入参数设置界面所属期; 否则设置所属期默认上一个月
     */
    private void initPeriod(Map<String, Object> customParams) {
        Date startDate;
        Date endDate;
        // Only a Boolean true counts; a string "true" or a missing flag falls through to the
        // previous-month default.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            // 以传入的参数为准
            startDate = DateUtils.stringToDate((String)customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String)customParams.get("skssqz"));
        } else {
            // One month is subtracted from today and that month's bounds are taken; a day in March
            // gives the first and last day of February.
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            startDate = DateUtils.getFirstDateOfMonth(lastMonth);
            endDate = DateUtils.getLastDateOfMonth(lastMonth);
        }
        getModel().setValue("skssqq", startDate);
        getModel().setValue("skssqz", endDate);
        getPageCache().put("skssqq", DateUtils.format(startDate));
        getPageCache().put("skssqz", DateUtils.format(endDate));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The changed field name is cached so that cancelling the regenerate-serial prompt in
        // confirmCallBack knows which field to clear.
        getPageCache().put("propertychanged", name);
        ChangeData[] changeData = e.getChangeSet();
        // Empty change sets are ignored.
        if (changeData == null || 0 == changeData.length) {
            return;
        }
        // 核算组织
        DynamicObject org = (DynamicObject)getModel().getValue(ORG_SEL);
        if (null == org) {
            return;
        }
        String orgname = org.getString("name");
        // The zero-declaration parameter is checked against the org now on the model, so choosing
        // a zero-declaration org reverts the field to its old value.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));

        // 核算组织标签
        if (name.equals(ORG_SEL)) {
            if (zerodeclare) {// 核定零申报控制
                getView().showErrorNotification(String.format(ResManager
                    .loadKDString("“%s”为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat"), orgname));
                getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                return;
            }
            Object object = changeData[0].getNewValue();
            // 组织被清空时恢复原组织
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                String oldOrgId = ((DynamicObject)changeData[0].getOldValue()).get("id").toString();
                String projectid = getFirstProjectByAccOrg(oldOrgId);
                if (null != projectid) {
                    Boolean checkResult = orgCheck(oldOrgId, projectid, false);
                    if (checkResult) {
                        getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                    }
                }
                return;
            }
            String orgid = org.getString("id");
            // An org without a usable project, or one that fails orgCheck, is reverted to the
            // previous org so the form never shows a declaration for it.
            boolean haveProject = setDefaultProject(orgid);
            if (!haveProject) {// 当组织无预缴项目时不显示申报表(若显示申报表,则手工录入组织时可能报错崩溃)
                getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                return;
            }
            // After an accepted org switch, PrepayDeclareService.deletePrepayDeclareAccount is
            // called with the current serial number before anything reloads.
            PrepayDeclareService.deletePrepayDeclareAccount((String)getModel().getValue(DECLARESERIALNO));
        }
        if (name.equals("skssqq")) {
            if (null == org) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                return;
            }
            // A start date change pairs the new start with the model's current end date; the end
            // date branch below mirrors this.
            checkDate((Date)changeData[0].getNewValue(), (Date)getModel().getValue("skssqz"));
        }
        if (name.equals("skssqz")) {
            // 组织没选择报错
            if (null == org) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                return;
            }
            checkDate((Date)getModel().getValue("skssqq"), (Date)changeData[0].getNewValue());
        }
        // A project or serial number change re-runs orgCheck against the project now on the model.
        // If the check passes, the project id and org are cached again, account data for the
        // serial number is deleted, and the page reloads for the model's period.
        if (name.equals(TAXPAYER_PROJECT) || name.equals(DECLARESERIALNO)) {
            // 组织没选择报错
            if (null == org) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                return;
            }

            // Clearing the project or serial number does nothing here; only a non-null new value
            // triggers a reload.
            if (changeData[0].getNewValue() != null) {
                String orgid = org.getString("id");
                Boolean checkResult = orgCheck(orgid, null, false);
                if (checkResult) {
                    getPageCache().put(TAXPAYER_PROJECT_ID, String.valueOf(getIdValueOfBaseDataField(TAXPAYER_PROJECT)));
                    PrepayDeclareService.deletePrepayDeclareAccount((String)getModel().getValue(DECLARESERIALNO));
                    getPageCache().put("orgid", orgid);
                    loadData((Date)getModel().getValue("skssqq"), (Date)getModel().getValue("skssqz"));
                }
            }
        }
    }

    /**
     * 点击所属期时间变动时
     */
    private void checkDate(Date startDate, Date endDate) {
        // TaxDeclarationService.isNature accepts only whole months or whole quarters; any other
        // range shows a tip and skips the reload.
        if (!TaxDeclarationService.isNature(startDate, endDate)) {
            getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度。", "PrepayDeclarationPlugin_9",
                "taxc-tcvat", new Object[0]));
            return;
        }
        loadData(startDate, endDate);

    }

    /**
     * Reloads the step page for a new period, project or org. If checkDeclareSerialno reports that
     * the current serial number is already used, it asks to regenerate the number instead, and
     * confirmCallBack finishes the flow. Otherwise it caches the period and opens step "1".
     */
    public void loadData(Date startDate, Date endDate) {
        // 核定期限是否存在已生成申报表
        if (PrepayDeclareService.checkDeclareSerialno((String)getModel().getValue(DECLARESERIALNO))) {
            // 配置询问界面按钮
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recreateserialno");
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "PrepayDeclarationPlugin_13", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "PrepayDeclarationPlugin_14", "taxc-tctb-formplugin", new Object[0]));
            // OKCancel is paired with labels for the Cancel and Yes results; confirmCallBack
            // treats only Yes as confirmation.
            MessageBoxOptions options = MessageBoxOptions.OKCancel;

            getView().showConfirm(
                String.format(
                    ResManager.loadKDString("已生成编码为%s的申报表, 将重新生成编码。", "PrepayDeclarationPlugin_15", "taxc-tcvat",
                        new Object[0]),
                    getModel().getValue(DECLARESERIALNO)),
                "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            getPageCache().put("skssqq", DateUtils.format(startDate));
            getPageCache().put("skssqz", DateUtils.format(endDate));
            // showInnerTbPage runs its own required-field checks, so a missing project or period
            // still stops here.
            showInnerTbPage("1", ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Recalc runs only on Yes. It checks the org, zero declaration, cached project and
        // orgCheck in that order, then deletes the status and report data, refreshes the period
        // from the application if there is one, and reopens step "1".
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String orgid = "0";
            if (getModel().getValue(ORG_SEL) == null) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tctb-common", new Object[0]));
                return;
            } else {
                orgid = ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id");
            }
            boolean zerodeclare =
                SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
            if (zerodeclare) {// 核定零申报控制
                String orgName = OrgUtils.getOrgNameById(orgid);
                getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("“%s”为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat"),
                        orgName));
                return;
            }
            if (null == getPageCache().get(TAXPAYER_PROJECT_ID)) {
                getView().showErrorNotification(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目维护。",
                    "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
                return;
            }
            Boolean checkResult = orgCheck(orgid, null, false);
            if (checkResult) {
                // orgCheck just refreshed the cached taxorg, and the report deletion below parses
                // that value; the status service deletes by org, cached period, project and serial
                // number.
                PrepayStatusService service = new PrepayStatusService();
                service.delete(orgid, getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                    getPageCache().get(TAXPAYER_PROJECT_ID), (String)getModel().getValue(DECLARESERIALNO));
                String taxorg = getPageCache().get("taxorg");
                TemplateUtils.deleteReport(Boolean.valueOf(true), (String)getModel().getValue(DECLARESERIALNO),
                    Long.valueOf(Long.parseLong(taxorg)), getTemplateType(),
                    DateUtils.stringToDate(getPageCache().get("skssqq")),
                    DateUtils.stringToDate(getPageCache().get("skssqz")));
                // Runs before showInnerTbPage so that, for a form opened from an application, the
                // new page uses the application's period.
                doRecalcFromApplyBill();
                showInnerTbPage("1", orgid);
                return;
            }
        }

        // Yes replaces the serial number with a freshly created code, and any other answer clears
        // the field that triggered the prompt.
        if ("recreateserialno".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String readNumber = PrepayDeclareService.createCodeNumber();
                // 重新生成新编码
                getModel().setValue(DECLARESERIALNO, readNumber);
            } else {
                // 取消修改，字段变回原来值
                String propertychanged = getPageCache().get("propertychanged");
                if (propertychanged != null) {
                    // The field named by the cached propertychanged value is set to null, not
                    // restored to an earlier value.
                    getModel().setValue(propertychanged, null);
                }
            }
        }
        // A successful recalc returns before this line, so only the base handler's other callbacks
        // and the serial-number prompt reach it.
        super.confirmCallBack(e);
    }

    /**
     * 发起申请单编制时,预缴根据所属期起始日期、结束日期重新计算申报表数据,重新计算后进入填报
     */
    private void doRecalcFromApplyBill() {
        // Writes the application's start and end dates into this form's own custom parameters.
        // initPeriod uses those values only when the readonly parameter is Boolean true; otherwise
        // it falls back to the previous month.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object applyid = customParams.get("applyid");
        // Without an application id nothing changes and the cached period stays as it was.
        if (EmptyCheckUtils.isNotEmpty(applyid)) {
            DynamicObject tcvatPrepayApplication =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(applyid.toString()), "tcvat_prepay_application");
            Date startdate = tcvatPrepayApplication.getDate("startdate");
            Date enddate = tcvatPrepayApplication.getDate("enddate");
            customParams.put("skssqq", DateUtils.format(startdate));
            customParams.put("skssqz", DateUtils.format(enddate));
            initPeriod(customParams);
        }
    }

    /**
     * 规则检查页面关闭后打开预缴规则设置
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The returned data is cast unchecked to a string map; only the rule check page is
        // handled, and an empty result leaves the form open.
        Map<String, String> map = (Map<String, String>)event.getReturnData();

        if (check_page.equals(event.getActionId())) {
            if (map == null || map.isEmpty()) {
                return;
            }
            String orgId = ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgid", orgId);
            // The selected org is required here; the rule form opens on a new tab with its id and
            // this declaration form then closes itself.
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_rule_prepay", getView(), customParams, this);
            getView().close();
        }
    }

    /**
     * 获取税种类型
     *
     * @return 预缴类型
     */
    @Override
    public String getTemplateType() {
        // This template type is used when looking up the print template, deleting reports, finding
        // the declaration in submit and choosing the declaration form.
        return "zzsyjskb";
    }

    @Override
    public String getDeclarePageEntity() {
        return DECLARE_PAGE_ENTITY;
    }

    /**
     * Builds the base parameters for a step page: taxpayer type and tax org come from the cache.
     * Step "2" also gets templatetype, ParentCache and refresh, which is "true" unless status is
     * "2"; status "1" gives "true", status "2" gives "false".
     */
    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status,
        String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(TAXPAYER_TYPE_KEY, getPageCache().get((TAXPAYER_TYPE_KEY)));
        customParams.put(ORGID_KEY, orgId);
        customParams.put("taxorg", getPageCache().get("taxorg"));
        if ("2".equals(focuspage)) {
            customParams.put("templatetype", getTemplateType());
            customParams.put("ParentCache", "true");
            // 刷新数据标记
            customParams.put("refresh", String.valueOf(!"2".equals(status)));
        }
        // 底稿中存在该编码且未手工调整时,刷新数据
        String declareserialno = (String)getModel().getValue(DECLARESERIALNO);
        // A draft with this serial number whose isrefreshmodify flag is false forces refresh to
        // "true", on any step and even after step "2" set it to "false".
        if (declareserialno != null) {
            QFilter qFilter = new QFilter("draftnumber", "=", declareserialno);
            QFilter isRushModifyFilter = new QFilter("isrefreshmodify", "=", false);
            if (QueryServiceHelper.exists(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[] {qFilter, isRushModifyFilter})) {
                customParams.put("refresh", "true");
            }
        }
        return customParams;
    }

    /**
     * Gate for moving to the next step: the required fields must be filled and orgCheck must pass
     * for the model's org.
     */
    @Override
    public boolean checkBeforeNextStep(String taxOrgId, String startdate, String enddate, String status,
        String focusPage) {
        // 校验必填项
        if (!checkBaseData()) {
            return false;
        }
        getView().getFormShowParameter().getCustomParams().get("selected_taxorgid");
        String accountOrgId = ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id");
        Boolean orgCheckFlag = !orgCheck(accountOrgId, null, false);
        if (orgCheckFlag) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to CheckDraftService with the serial number, org, period and application id. A
     * success result passes; an error code of "warning" shows a tip, and any other failure shows
     * an error, both returning false.
     */
    public boolean checkBeforeNextStep(Date startdate, Date enddate, String accountOrgId) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String applyid = (String)customParams.get("applyid");
        PrepayDeclareDTO prepayDeclareDTO =
            new PrepayDeclareDTO(Long.parseLong(accountOrgId), null, startdate, enddate, applyid);
        ApiResult apiResult =
            CheckDraftService.checkBeforeNextStep((String)getModel().getValue(DECLARESERIALNO), prepayDeclareDTO,
                getModel());
        if (apiResult.getSuccess()) {
            return true;
        } else {
            if ("warning".equals(apiResult.getErrorCode())) {
                getView().showTipNotification(apiResult.getMessage());
                return false;
            }
            getView().showErrorNotification(apiResult.getMessage());
            return false;
        }
    }

    /**
     * 校验基础数据是否为空
     *
     * @return 是否通过校验
     */
    public boolean checkBaseData() {
        // 核算组织为空校验
        if (getModel().getValue(ORG_SEL) == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("请先选择“税务组织”。", "PrepayDeclarationPlugin_19", "taxc-tcvat", new Object[0]));
            return false;
        }
        // 预缴项目为空校验
        if (getModel().getValue(TAXPAYER_PROJECT) == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("请先选择“预缴项目”。", "PrepayDeclarationPlugin_20", "taxc-tcvat", new Object[0]));
            return false;
        }
        // 所属期为空校验
        if (getModel().getValue("skssqq") == null || getModel().getValue("skssqz") == null) {
            getView()
                .showErrorNotification(ResManager.loadKDString("请先选择“所属税期”。", "PrepayDeclarationPlugin_21", "taxc-tcvat", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject)getModel().getValue(ORG_SEL);
        if (null != org && TAXPAYER_PROJECT.equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.setCaption(
                ResManager.loadKDString("预缴项目信息", "PrepayDeclarationPlugin_10", "taxc-tcvat", new Object[0]));
            // 过滤条件
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getLong("id"))
                .and(new QFilter("projectstatus", "!=", "close")));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Step controls are keyed "step" plus the step number; any other control only gets its
        // status looked up here.
        String key = ((Control)evt.getSource()).getKey();
        DynamicObject org = (DynamicObject)getModel().getValue(ORG_SEL);
        if (org == null) {
            return;
        }
        String orgId = org.getString("id");
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        String declareSerialno = (String)getModel().getValue(DECLARESERIALNO);
        DynamicObject project = (DynamicObject)getModel().getValue(TAXPAYER_PROJECT);
        String projectid = null != project ? project.getString("id") : null;
        if (startdate.isEmpty() || enddate.isEmpty()) {
            return;
        }
        PrepayStatusService service = new PrepayStatusService();
        // The status is the furthest reached step as a numeric string, looked up by org, cached
        // period, project and serial number.
        String status = service.getStatus(orgId, startdate, enddate, projectid, declareSerialno);
        if (key.startsWith("step")) {
            String step = key.replace("step", "");
            String focuspage = getPageCache().get("focuspage");
            // Clicking the step already shown does nothing.
            if (step.equals(focuspage)) {
                return;
            }
            // Only steps up to the reached status can be opened; with status "2", step1 and step2
            // open but step3 does not.
            if ((Integer.parseInt(status) >= Integer.parseInt(step))) {
                showInnerTbPage(step, orgId);
            }
        }
    }

    /**
     * Opens the given step page in the "tabcontent" container and returns whether it was shown. It
     * checks required fields, the draft when moving to step "2", and step order. It then fills the
     * child's parameters and page cache and finally blocks zero-declaration orgs.
     */
    public boolean showInnerTbPage(String focuspage, String orgId) {
        // 校验必填项
        if (!checkBaseData()) {
            return false;
        }
        // 下一步时校验当前数据是否可继续往下流转
        if ("2".equals(focuspage)) {
            String accountOrgId = ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id");
            Date startdate = (Date)getModel().getValue("skssqq");
            Date enddate = (Date)getModel().getValue("skssqz");
            if (!checkBeforeNextStep(DateUtils.trunc(startdate), DateUtils.trunc(enddate), accountOrgId)) {
                return false;
            }
        }
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        DynamicObject project = (DynamicObject)getModel().getValue(TAXPAYER_PROJECT);
        if (null == project) {
            getView().showErrorNotification(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目维护。",
                "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
            return false;
        }
        orgId = ((DynamicObject)getModel().getValue(ORG_SEL)).getString("id");
        String projectid = project.getString("id");
        String declareSerialno = (String)getModel().getValue(DECLARESERIALNO);
        // The application id comes from the form show parameter serialized in the page cache, not
        // from the custom parameter map that doRecalcFromApplyBill edits.
        FormShowParameter parameter = FormShowParameter.fromJsonString(getPageCache().get("FormShowParameter"));
        String applyid = (String)parameter.getCustomParams().get("applyid");
        PrepayStatusService service = new PrepayStatusService();
        // 查询当前申报进度
        String status = service.getStatus(orgId, startdate, enddate, projectid, declareSerialno);
        getPageCache().put("status", status);
        // No step may be skipped: with status "0", step "1" is allowed (1 - 0 = 1) but step "2" is
        // refused (2 - 0 = 2).
        if (Integer.parseInt(focuspage) - Integer.parseInt(status) > 1) {
            getView().showErrorNotification(
                ResManager.loadKDString("此步骤未进行完毕或失败，不能进行下一步操作。", "PrepayDeclarationPlugin_11", "taxc-tcvat", new Object[0]));
            return false;
        }

        setButtonStyle(focuspage);
        FormShowParameter param = createShowParameter(focuspage, orgId, startdate, enddate, false);
        // createCustomParams supplies the shared keys; the puts below add the step-specific values
        // the child page receives.
        Map<String, Object> customParams = createCustomParams(orgId, startdate, enddate, status, focuspage);
        customParams.put(DECLARESERIALNO, declareSerialno);
        customParams.put("sblx", "2");
        customParams.put("applyid", applyid);
        customParams.put("projectid", projectid);

        // These cache entries are read later by submit (sblx, apanage, declareserialno) and
        // clientCallBack (applyid, declareserialno); apanage holds the project id.
        getPageCache().put("projectid", projectid);
        getPageCache().put("applyid", applyid);
        getPageCache().put("apanage", projectid);
        getPageCache().put(DECLARESERIALNO, declareSerialno);
        getPageCache().put("billno", declareSerialno);
        getPageCache().put("sblx", "2");

        // The project's prepaytype is sent to the child and kept in the cache so both sides agree
        // on it.
        getPageCache().put("prepaytype", project.getString("prepaytype"));
        customParams.put("prepaytype", project.getString("prepaytype"));

        customParams.put("status", status);
        String rootPageId = getView().getPageId();
        customParams.put("rootPageId", rootPageId);

        customParams.put("skssqq", startdate);
        customParams.put("skssqz", enddate);

        // The status service class name, total step count, focus page and this plugin's class name
        // are passed so the child page receives the step context.
        customParams.put("statusclass", ((Object)getStatusService()).getClass().getName());
        customParams.put("totalsteps", getDeclarePageMap().size());
        customParams.put("focuspage", focuspage);
        customParams.put("curruentclass", this.getClass().getName());

        boolean readonly = false;

        // isDeclared also writes cache_billstatus and cache_sbbid into the root cache, which
        // print, setButtonVisible and submit rely on.
        boolean isDeclare = isDeclared(rootPageId, orgId, startdate, enddate, declareSerialno, projectid);
        // 申报表已不是生成状态时,不能重新计算
        if (isDeclare) {
            readonly = true;
        }
        // A declaration past its initial bill status opens read-only and hides recalc; otherwise
        // recalc is shown.
        getView().setVisible(!readonly, new String[] {"recalc"});
        customParams.put("readonly", readonly);

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabcontent");

        // The page id is taken and cached before showForm so later code can address the step page.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);

        lightenForStatus(focuspage, status);

        // The zero-declaration check comes after the cache writes and step lighting, so those stay
        // in place even though the form is not shown.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgId));
        if (zerodeclare) {// 核定零申报控制
            getView().setVisible(!zerodeclare, new String[] {"recalc", "submit", "edit"});
            String orgName = OrgUtils.getOrgNameById(orgId);
            getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("“%s”为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat"),
                    orgName));
            // 设置申报步骤条
            DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
            return false;
        }

        getView().showForm(param);
        return true;
    }

    /**
     * 判断当前申报表是否已不是生成状态,此类申报表不可再编辑、重新计算
     *
     * @return 是否不可修改
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate,
        String declareSerialno, String projectid) {
        // 查询该申报表,用来判断申报表是否允许编辑和重新计算
        DynamicObject declare =
            PrepayDeclareService.queryNsrxx(orgId, startdate, enddate, declareSerialno, projectid);
        // 父界面view
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        // The cache defaults to "A" before the lookup, so when no declaration exists the status
        // stays "A" and cache_sbbid is set to null.
        rootCache.put("cache_billstatus", "A");

        if (declare != null) {
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put("cache_billstatus", billstatus);
            rootCache.put("cache_sbbid", id);
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject)rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                // getStatusLocaleName turns the declare status and bill status into the localized
                // status name shown in the message.
                String statusName = getStatusLocaleName(status, billstatus);
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报编码为%3$s的申报表已%4$s，不支持修改。",
                    "PrepayDeclarationPlugin_12", "taxc-tcvat", new Object[0]), orgName, startdate, declareSerialno,
                    statusName);
                rootView.showTipNotification(msg, 5000);
                // sendFormAction pushes the tip queued on the root view to the client during this
                // request.
                getView().sendFormAction(rootView);
                return true;
            }
        } else {
            rootCache.put("cache_sbbid", null);
        }
        return false;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {

        // 获取申请单标识(有值则表示是发起申请单生成,否则为手工生成)
        String applyid = getPageCache().get("applyid");
        String declareserialno = getPageCache().get(DECLARESERIALNO);
        boolean exists = QueryServiceHelper.exists("tcvat_prepay_declare_bill",
            new QFilter[] {new QFilter("declareserialno", "=", declareserialno)});
        if (applyid != null && exists) {
            PrepayAccountListService.setPrepareNumber(applyid, declareserialno);
        }
    }

    /**
     * Runs submit, audit, unaudit or another bill operation on the declaration identified by
     * sbbid. On success it hides the editing buttons and sets the toolbar state for that
     * operation; without an sbbid it only shows an error.
     */
    public void submit(String key) {
        String sbbid = getPageCache().get("cache_sbbid");
        // 如果sbbid为空则取申报主表id
        if (StringUtils.isEmpty(sbbid)) {
            Map<String, Object> extraParams = new HashMap<>(16);
            extraParams.put("serialno", getPageCache().get(DECLARESERIALNO));
            extraParams.put("sblx", getPageCache().get("sblx"));
            extraParams.put("apanage", getPageCache().get("apanage"));

            // Falls back to a YbnsrService lookup by tax org, template type, serial number, sblx
            // and apanage over whole months: the first day of the start month to the last day of
            // the end month. A found id is cached for the next call.
            DynamicObject declare =
                YbnsrService.queryYbnsrDateRange(getPageCache().get("taxorg"), getTemplateType(),
                    DateUtils
                        .format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(getPageCache().get("skssqq")))),
                    DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(getPageCache().get("skssqz")))),
                    0, extraParams);
            if (declare != null) {
                sbbid = declare.getString("id");
                getPageCache().put("cache_sbbid", sbbid);
            }
        }

        // 检查申报主表
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            boolean flag = false;
            // Submit goes through DeclareUtils; every other key loads the bills and runs the named
            // operation through OperationServiceHelper.
            if (SUBMIT_KEY.equals(key)) {
                flag = DeclareUtils.submit(getView(), pklist, key, "tcvat_prepay_declare_bill", false);
            } else {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_prepay_declare_bill");
                DynamicObject[] declare = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
                // Ids come from the loaded bills, so the operation runs only on declarations that
                // still exist.
                List<Object> ids = Arrays.stream(declare).map(a -> a.getLong("id")).collect(Collectors.toList());
                OperationResult result = OperationServiceHelper.executeOperate(key, "tcvat_prepay_declare_bill",
                    ids.toArray(), OperateOption.create());
                flag = result.isSuccess();
                if (flag) {
                    // The success message is chosen by key: audit and unaudit have their own, and
                    // every other key, such as unsubmit, gets the revoke message.
                    String msg = "audit".equals(key)
                        ? ResManager.loadKDString("审核成功。", "PrepayDeclarationPlugin_22", "taxc-tcvat", new Object[0])
                        : "unaudit".equals(key)
                            ? ResManager.loadKDString("反审核成功。", "PrepayDeclarationPlugin_23", "taxc-tcvat",
                                new Object[0])
                            : ResManager.loadKDString("撤销成功。", "PrepayDeclarationPlugin_24", "taxc-tcvat", new Object[0]);
                    getView().showSuccessNotification(msg);
                    // 审核后刷新相关数据
                    if ("audit".equals(key)) {
                        // Only a successful audit calls PrepayDeclareService.refreshElement with
                        // the affected ids.
                        PrepayDeclareService.refreshElement(ids, key);
                    }
                } else {
                    getView().showOperationResult(result);
                }
            }
            // 操作成功后隐藏编辑类按钮
            if (flag) {
                // Any successful operation first hides edit, submit, save, recalc and cancel;
                // setBtnStatus then shows or enables the buttons that fit the new state.
                getView().setVisible(Boolean.FALSE, new String[] {EDIT_KEY, SUBMIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY});
                // 刷新按钮状态
                setBtnStatus(key);
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请生成申报表再提交。", "PrepayDeclarationPlugin_18",
                "taxc-tctb-common", new Object[0]));
        }
    }

    /**
     * Sets the buttons for submit, unsubmit/unaudit and audit; any other key leaves the toolbar as
     * submit left it. The revoke branch also depends on whether step "1" or "2" is in focus.
     */
    private void setBtnStatus(String itemKey) {
        String focuspage = getPageCache().get("focuspage");
        // 提交.
        if (itemKey.equals(SUBMIT_KEY)) {
            // After submit the workflow buttons stay visible, but only unsubmit and audit are
            // enabled.
            getView().setVisible(Boolean.TRUE, new String[] {SUBMIT_KEY, "unsubmit", "audit", "unaudit"});
            getView().setVisible(Boolean.FALSE, new String[] {EDIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY, "fastsetting"});
            getView().setEnable(Boolean.TRUE, new String[] {"unsubmit", "audit"});
            getView().setEnable(Boolean.FALSE, new String[] {SUBMIT_KEY, "unaudit"});
        }
        // 撤销.
        if (itemKey.equals("unsubmit") || itemKey.equals("unaudit")) {
            getView().setEnable(Boolean.TRUE, new String[] {SUBMIT_KEY});
            getView().setEnable(Boolean.FALSE, new String[] {"unsubmit"});
            // After revoking on step "1" the form returns to recalc and fastsetting; on step "2"
            // the submit and edit buttons come back and audit is hidden.
            if ("1".equals(focuspage)) {
                getView().setVisible(Boolean.TRUE, new String[] {"recalc", "fastsetting"});
                getView().setVisible(Boolean.FALSE, new String[] {SUBMIT_KEY, "unsubmit", "audit", "unaudit", EDIT_KEY});
            } else if ("2".equals(focuspage)) {
                getView().setVisible(Boolean.TRUE, new String[] {SUBMIT_KEY, "unsubmit", EDIT_KEY, "recalc"});
                getView().setVisible(Boolean.FALSE, new String[] {"audit", "unaudit"});
            }
        }
        // 审核.
        if (itemKey.equals("audit")) {
            // After audit only unaudit stays enabled; the editing buttons and fastsetting are
            // hidden.
            getView().setVisible(Boolean.TRUE, new String[] {SUBMIT_KEY, "unsubmit", "audit", "unaudit"});
            getView().setVisible(Boolean.FALSE, new String[] {EDIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY, "fastsetting"});
            getView().setEnable(Boolean.TRUE, new String[] {"unaudit"});
            getView().setEnable(Boolean.FALSE, new String[] {SUBMIT_KEY, "unsubmit", "audit"});
        }
    }

    /**
     * Finds the declaration bill by the model's serial number rather than by its arguments, then
     * reads id and billstatus from tctb_declare_main for the bill's sbbid; a missing bill or blank
     * sbbid returns null.
     */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
            "sbbid", new QFilter[] {new QFilter("declareserialno", "=", getModel().getValue("declareserialno"))});
        if (dynamicObject != null) {
            String sbbid = dynamicObject.getString("sbbid");
            if (StringUtils.isNotBlank(sbbid)) {
                return QueryServiceHelper.queryOne("tctb_declare_main", "id,billstatus",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(sbbid))});
            }
        }
        return null;
    }

}
